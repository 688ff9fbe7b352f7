/*
 * ViewPager that ignores touch input while its adapter is missing or empty. Any exception from the
 * base class's touch handling is dropped, and the event is reported as unhandled.
 */
package to.jumps.ascape.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false without calling the base class when there is no adapter or it has no pages.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        return getAdapter() != null && getAdapter().getCount() != 0 && super
                .onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (getAdapter() != null && getAdapter().getCount() != 0) {
            try {
                // If the base handler throws, handled stays false.
                handled = super.onTouchEvent(ev);
            } catch (Exception ignored) {
            }
        }
        return handled;
    }
}
