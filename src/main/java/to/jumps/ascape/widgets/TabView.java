/*
 * Tab strip that holds only TabWidget children with ids and marks the selected one with a
 * highlight drawable. Each child added gets its own StateListDrawable background. That background
 * shows the highlight only in the selected state and trims it to a strip along one edge, with the
 * strip's side set by the layout's orientation. A click selects the tab and clears the previous
 * one. dispatchTabSelected then reports unselect, select or reselect to the listener, which falls
 * back to a no-op stub. Children inflated from XML get TabView.LayoutParams, which make fixed-size
 * tabs share the space equally and centers every tab.
 */
package to.jumps.ascape.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import to.jumps.ascape.R;

/**
 * A LinearLayout of tab labels that draws a highlight marker
 * (like an 'underline' or something else) for the selected tab.
 */
public class TabView extends LinearLayout {

    /**
     * No-op listener, so the dispatch code never needs a null check.
     */
    private static final OnTabSelectedListener TAB_SELECTED_LISTENER_STUB =
            new OnTabSelectedListener() {
                @Override public void onTabSelected(int id) {}

                @Override public void onTabUnselected(int id) {}

                @Override public void onTabReselected(int id) {}
            };

    /**
     * A size of 0 leaves the drawable bounds untrimmed, so the highlight fills the whole tab.
     */
    public static final int TAB_HIGHLIGHT_SIZE_UNSPECIFIED = 0;

    public interface OnTabSelectedListener {
        void onTabSelected(int id);
        void onTabUnselected(int id);
        void onTabReselected(int id);
    }

    /**
     * setBackground exists only from Jelly Bean onward, so earlier releases use the deprecated
     * call.
     */
    private static void setViewBackgroundDrawable(View v, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            v.setBackgroundDrawable(drawable);
        } else {
            v.setBackground(drawable);
        }
    }

    /**
     * Non-static, so it can read this TabView's orientation at the moment the params are built
     * from XML.
     */
    public class LayoutParams extends android.widget.LinearLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            this.initializeDimensions(getOrientation());
        }

        /**
         * Horizontal example: a layout_width of 50dp or match_parent becomes width 0 with weight
         * 1, and height becomes match_parent. A wrap_content width is left as it is. A width that
         * is already 0 keeps whatever weight was given. The vertical case mirrors this for height.
         */
        private void initializeDimensions(final int orientation) {
            boolean checkWeight = false;
            switch (orientation) {
                case LinearLayout.HORIZONTAL:
                    if (width != WRAP_CONTENT && width != 0) {
                        width = 0;
                        checkWeight = true;
                    }
                    height = MATCH_PARENT;
                    break;
                case LinearLayout.VERTICAL:
                    if (height != WRAP_CONTENT && height != 0) {
                        height = 0;
                        checkWeight = true;
                    }
                    width = MATCH_PARENT;
                    break;
            }
            this.gravity = Gravity.CENTER;

            // Weight is filled in only when none was given, so an explicit layout_weight is kept.
            if (checkWeight == true && this.weight == 0) {
                this.weight = 1;
            }
        }
    }

    private int tabHighlightSize;
    private Drawable tabHighlightDrawable;
    private boolean isHighlightOnTop;

    /**
     * The currently selected tab label, or null when none is selected.
     */
    private View tabLabelCurrent;
    private OnTabSelectedListener tabSelectedListener = TAB_SELECTED_LISTENER_STUB;
    /**
     * One listener shared by all tabs. It selects the clicked view.
     */
    private final View.OnClickListener tabClickListener = new OnClickListener() {
        @Override public void onClick(View v) {
            setSelectedTab(v);
        }
    };

    public TabView(Context context) {
        this(context, null);
    }

    /**
     * Uses the tabViewStyle theme attribute as the default style.
     */
    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initStyleable(context, attrs, R.attr.tabViewStyle);
    }

    /**
     * The three-argument LinearLayout constructor needs Honeycomb.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public TabView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        this.initStyleable(context, attrs, defStyle);
    }

    /**
     * A highlight drawable is required. When attrs is null, which includes the one-argument
     * constructor, or when no tabHighlightDrawable is set, construction ends with an Error.
     */
    private void initStyleable(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = context
                    .obtainStyledAttributes(attrs, R.styleable.TabView, defStyle, 0);
            assert a != null;

            this.isHighlightOnTop = a.getBoolean(R.styleable.TabView_tabHighlightOnTop, false);
            this.tabHighlightSize = a.getDimensionPixelSize(R.styleable.TabView_tabHighlightBarSize, TAB_HIGHLIGHT_SIZE_UNSPECIFIED);
            this.tabHighlightDrawable = a.getDrawable(R.styleable.TabView_tabHighlightDrawable);

            // The TypedArray is recycled once all values have been read.
            a.recycle();
        }

        if (this.tabHighlightDrawable == null) {
            throw new Error("tabHighlightDrawable shouldn't be 'null'");
        }
    }

    /**
     * XML-inflated children get TabView.LayoutParams, so their size and weight rules apply.
     */
    @Override public TabView.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new TabView.LayoutParams(getContext(), attrs);
    }

    /**
     * A new selector is built for each tab, so each tab caches its own orientation and marker
     * size. The selector shows the highlight only while selected and is transparent otherwise.
     */
    private Drawable getTabHighlightStateDrawable(Drawable tabHighlightDrawable) {
        final StateListDrawable selector = new StateListDrawable() {
            int highlightMarkerWidth;
            int highlightMarkerHeight;

            // -1 matches no orientation, so the first setBounds always computes the marker size.
            int orientationLast = -1;

            boolean orientationChanged() {
                int orientation = TabView.this.getOrientation();

                if (orientationLast != orientation) {
                    orientationLast = orientation;
                    return true;
                }
                return false;
            }

            // A horizontal strip gets a height-sized strip along the top or bottom. A vertical
            // strip gets a width-sized strip along the left or right. Any other value leaves the
            // bounds untrimmed.
            void calculateMarkerSize(int tabHighlightSize) {
                switch (orientationLast) {
                    case LinearLayout.HORIZONTAL:
                        this.highlightMarkerWidth = 0;
                        this.highlightMarkerHeight = tabHighlightSize;
                        break;
                    case LinearLayout.VERTICAL:
                        this.highlightMarkerWidth = tabHighlightSize;
                        this.highlightMarkerHeight = 0;
                        break;
                    default:
                        this.highlightMarkerWidth = 0;
                        this.highlightMarkerHeight = 0;
                        break;
                }
            }

            // Height example: with top 0 and bottom 60, a size of 4 gives 56..60, or 0..4 when on
            // top. A negative size of -4 gives 4..60 on top and 0..4 otherwise. The min and max
            // calls keep the result inside the original bounds. For example, a size of 100 still
            // gives 0..60.
            @Override public void setBounds(int left, int top, int right, int bottom) {
                if (orientationChanged() == true) {
                    calculateMarkerSize(TabView.this.tabHighlightSize);
                }

                // For example, left=0, right=100 and width=8 gives a strip 92..100 on the right,
                // or 0..8 on the left when on top.
                if (this.highlightMarkerWidth > 0) {
                    if (TabView.this.isHighlightOnTop) {
                        right = Math.max(left + this.highlightMarkerWidth, left);
                    } else {
                        left = Math.max(right - this.highlightMarkerWidth, left);
                    }
                } else if (this.highlightMarkerWidth < 0) {
                    if (TabView.this.isHighlightOnTop) {
                        left = Math.min(left - this.highlightMarkerWidth, right);
                    } else {
                        right = Math.min(left - this.highlightMarkerWidth, right);
                    }
                }

                if (this.highlightMarkerHeight > 0) {
                    if (TabView.this.isHighlightOnTop) {
                        bottom = Math.max(top + this.highlightMarkerHeight, top);
                    } else {
                        top = Math.max(bottom - this.highlightMarkerHeight, top);
                    }
                } else if (this.highlightMarkerHeight < 0) {
                    if (TabView.this.isHighlightOnTop) {
                        top = Math.min(top - this.highlightMarkerHeight, bottom);
                    } else {
                        bottom = Math.min(top - this.highlightMarkerHeight, bottom);
                    }
                }

                super.setBounds(left, top, right, bottom);
            }
        };
        // StateListDrawable picks the first matching state, and the empty state set matches
        // everything, so the selected state must be added first.
        selector.addState(new int[] { android.R.attr.state_selected }, tabHighlightDrawable);
        selector.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));

        return selector;
    }

    public void setTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
        // Passing null restores the no-op stub.
        this.tabSelectedListener =
                tabSelectedListener == null ? TAB_SELECTED_LISTENER_STUB : tabSelectedListener;
    }

    /**
     * Example: tapping tab 5 again gives onTabReselected(5). Moving from 5 to 7 gives
     * onTabUnselected(5), then onTabSelected(7). A first selection comes from NO_ID and only
     * reports onTabSelected.
     */
    protected void dispatchTabSelected(int tabIdCurrent, int tabIdSelected) {
        if (tabIdCurrent == tabIdSelected) {
            this.tabSelectedListener.onTabReselected(tabIdCurrent);
        } else {
            if (tabIdCurrent != View.NO_ID) {
                this.tabSelectedListener.onTabUnselected(tabIdCurrent);
            }
            this.tabSelectedListener.onTabSelected(tabIdSelected);
        }
    }

    /**
     * Clears the selection without telling the listener, so the next selection reports no
     * onTabUnselected.
     */
    public void deselected() {
        if (this.tabLabelCurrent != null) {
            this.tabLabelCurrent.setSelected(false);
            this.tabLabelCurrent = null;
        }
    }

    /**
     * The previous id is read before tabLabelCurrent is replaced. Selecting the current tab again
     * briefly clears it, then sets it, and reports a reselect.
     */
    private void setSelectedTab(View tabLabelSelected) {
        int selectedTabId = View.NO_ID;

        if (this.tabLabelCurrent != null) {
            this.tabLabelCurrent.setSelected(false);
            selectedTabId = this.tabLabelCurrent.getId();
        }
        this.tabLabelCurrent = tabLabelSelected;
        this.tabLabelCurrent.setSelected(true);

        this.dispatchTabSelected(selectedTabId, tabLabelSelected.getId());
    }

    public int getSelectedTabId() {
        return this.tabLabelCurrent != null ? this.tabLabelCurrent.getId() : View.NO_ID;
    }

    public @Nullable TabWidget getSelectedTab() {
        // The cast holds because addView accepts only TabWidget children. The result is null when
        // nothing is selected.
        return (TabWidget) this.tabLabelCurrent;
    }

    public void setSelectedTab(final int tabLabelId) {
        // findViewById also searches descendants. If no view has the id, the call does nothing and
        // the listener is not told.
        View tabLabelSelected = findViewById(tabLabelId);
        if (tabLabelSelected != null) {
            this.setSelectedTab(tabLabelSelected);
        }
    }

    /**
     * The other ViewGroup addView overloads, including those used during inflation, funnel into
     * this one, so the checks cover every child. The child's own background and click listener are
     * replaced.
     */
    @Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if ((child instanceof TabWidget) == false) {
            throw new Error("Only tab labels allowed to be hosted here!");
        }
        if (child.getId() == View.NO_ID) {
            throw new Error("Tab label must have an ID!");
        }
        super.addView(child, index, params);

        setViewBackgroundDrawable(child,
                getTabHighlightStateDrawable(this.tabHighlightDrawable));

        child.setOnClickListener(this.tabClickListener);
    }
}
