package to.jumps.ascape.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import to.jumps.ascape.callback.MovingObjects;
import to.jumps.ascape.utils.MovingObjectType;

public class CityMovingObject implements MovingObjects {

    private Bitmap bmp;
    private int mX = 0;
    private int mY = 0;

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }

    /**
     * Scrolls left 4px per call and wraps to the right once the image has fully left the screen;
     * bmp must be set before the first move or draw.
     */
    public void move() {
        // If the background is at the far left side, reset X
        if (mX <= (-bmp.getWidth())) {
            // With width 100 this wraps from -100 to 96, the same value the 4px step would give
            // after a wrap to 100.
            mX = bmp.getWidth() - 4;
        } else {
            // Otherwise move it to the left by 4px
            mX -= 4;
        }
    }

    public MovingObjectType getType() {
        return MovingObjectType.City;
    }

    public void update() {
        // stub for interface
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(bmp, mX, mY, null);
    }

    public int getX() {
        return mX;
    }

    public void setX(int x) {
        mX = x;
    }

    public void setY(int y) {
        mY = y;
    }
}
