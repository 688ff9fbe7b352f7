/*
 * Provides a clickable tab container that hosts at most one custom content view, sized to fill it.
 * Every constructor funnels into the four-argument one, which reads the tabCustomView attribute,
 * inflates that layout and installs it through setCustomView. Subclasses learn of each replacement
 * through onCustomViewChange. The widget refuses to attach to any parent other than TabView.
 */
package to.jumps.ascape.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import to.jumps.ascape.R;

public class TabWidget extends FrameLayout {



    // Data

    private View customView;



    // Constructor

    public TabWidget(Context context) {
        this(context, null);
    }

    public TabWidget(Context context, AttributeSet attrs) {
        // Falls back to the theme's tabWidgetStyle attribute, so tabs declared in XML can be
        // styled by the theme without an explicit style.
        this(context, attrs, R.attr.tabWidgetStyle);
    }

    public TabWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Runs initWidget during construction, so an overriding onCustomViewChange is called before
     * the subclass constructor body runs.
     */
    protected TabWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        // Initialize layout
        initWidget(context, attrs, defStyleAttr, defStyleRes);
    }



    @Override
    protected void onAttachedToWindow() {
        // Checked at attach time because the parent is not known in the constructor. It throws an
        // Error, so catch blocks for Exception do not swallow it.
        if (!(this.getParent() instanceof TabView)) {
            throw new Error("Tab is intended to be used within the TabView only.");
        }
        super.onAttachedToWindow();
    }



    // Listeners

    protected void onCustomViewChange(@Nullable View customView) {
        // Do nothing in base class
    }



    // Behavior

    public void setCustomView(@Nullable View customView) {
        // Compares by identity, so passing the current view again neither re-adds it nor fires
        // onCustomViewChange.
        if (this.customView != customView) {
            if (this.customView != null) {
                // The old view is removed first, so the frame never holds two custom views.
                this.removeView(this.customView);
            }
            this.customView = customView;
            if (this.customView != null) {
                this.addView(this.customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT)
                );
            }
            // Fires for null too, and only after the child list is updated, so subclasses see the
            // view already in place.
            onCustomViewChange(customView);
        }
    }

    public void setCustomView(int layoutResId) {
        View view = null;
        // A zero id means no layout, which clears any current custom view through
        // setCustomView(null).
        if (layoutResId != 0) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // attachToRoot is false because setCustomView adds the view itself with MATCH_PARENT
            // params.
            view = layoutInflater.inflate(layoutResId, this, false);
        }
        setCustomView(view);
    }



    // Other

    private void initWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Parse the attributes
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.TabWidget,
                    defStyleAttr,
                    defStyleRes
            );
            assert a != null;
            // Custom view layout
            setCustomView(a.getResourceId(
                    R.styleable.TabWidget_tabCustomView,
                    0
            ));
            // Recycled only after the resource id is read and the layout already inflated.
            a.recycle();
        }
        // Allow clicking
        this.setClickable(true);
    }

}
