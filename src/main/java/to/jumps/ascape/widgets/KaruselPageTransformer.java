/*
 * Page transformer that shrinks pages vertically the further they sit from the center, pivoting a
 * quarter of the way down each page.
 */
package to.jumps.ascape.widgets;

import android.support.v4.view.ViewPager;
import android.view.View;

public class KaruselPageTransformer implements ViewPager.PageTransformer {

    public static final float MIN_SCALE = 0.9f;
    public static final float PIVOT_RATIO = 0.25f;

    @Override public void transformPage(View page, float position) {
        int pageHeight = page.getHeight();

        page.setPivotY(pageHeight * PIVOT_RATIO);

        // Scale moves linearly from 1 at the center to MIN_SCALE one page away. For example,
        // position 0.5 gives 0.9 + 0.5 × 0.1 = 0.95.
        float scale = MIN_SCALE + (1 - Math.abs(position)) * (1 - MIN_SCALE);

        if (position < 0) {
            page.setScaleY(scale);
        } else if (position == 0) {
            page.setScaleY(1f);
        } else {
            if (position <= 1f) {
                page.setScaleY(scale);
            } else {
                // Pages more than one page to the right are held at MIN_SCALE and fully opaque.
                page.setScaleY(MIN_SCALE);
                page.setAlpha(1f);
            }
        }
    }
}
