/*
 * Specializes the tab so its custom view must contain an icon ImageView and may contain a title
 * TextView, both found by the platform ids icon and title. The base constructor installs the
 * custom view first, which triggers onCustomViewChange to look up both children. This class's own
 * initWidget then reads tabText and tabIcon and pushes them into those children. Accessors return
 * the found views directly.
 */
package to.jumps.ascape.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import to.jumps.ascape.R;

public class TabWidgetIcon extends TabWidget {



    // Data

    private TextView tvTitle;
    private ImageView ivIcon;



    // Constructor

    public TabWidgetIcon(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.TabWidgetIcon);
    }

    public TabWidgetIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.TabWidgetIcon);
    }

    /**
     * By the time the initWidget below runs, the base constructor has already installed the custom
     * view and found its children.
     */
    protected TabWidgetIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Initialize layout
        initWidget(context, attrs, defStyleAttr, defStyleRes);
    }



    @Override
    protected void onCustomViewChange(@Nullable View customView) {
        // Runs from the base constructor when tabCustomView is applied, before this constructor's
        // initWidget. A null view keeps the previously found references.
        if (customView != null) {
            ivIcon = customView.findViewById(android.R.id.icon);
            tvTitle = customView.findViewById(android.R.id.title);
        }
        // Only the icon is required. A missing title leaves tvTitle null, and setText then does
        // nothing. A view without an icon throws here after it has already been added as a child.
        if (ivIcon == null) {
            throw new Error(
                    "Custom view MUST contain a TextView with id android.R.id.title "+
                    "end ImageView with id android.R.id.icon!"
            );
        }
    }



    // Behavior

    public void setText(CharSequence titleText) {
        if (tvTitle != null) {
            tvTitle.setText(titleText);
        }
    }



    /**
     * Returns null when the custom view has no title child.
     */
    public TextView getTitle() {
        return tvTitle;
    }

    public ImageView getIcon() {
        return ivIcon;
    }

    public void setIcon(Drawable icon) {
        if (ivIcon != null) {
            ivIcon.setImageDrawable(icon);
        }
    }



    // Other

    private void initWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Parse the attributes
        if (attrs != null) {
            // This initWidget is private, so it does not override the base one. Both run, base
            // first. With attrs null, text and icon stay as the layout defines them.
            final TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.TabWidgetIcon,
                    defStyleAttr,
                    defStyleRes
            );
            // Both setters ignore their value when the matching view is missing.
            assert a != null;
            // Text
            setText(a.getString(R.styleable.TabWidgetIcon_tabText));
            // Icon
            setIcon(a.getDrawable(R.styleable.TabWidgetIcon_tabIcon));
            // Recycling
            a.recycle();
        }
    }

}
