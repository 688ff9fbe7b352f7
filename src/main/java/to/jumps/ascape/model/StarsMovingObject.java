package to.jumps.ascape.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import to.jumps.ascape.callback.MovingObjects;
import to.jumps.ascape.utils.MovingObjectType;

public class StarsMovingObject implements MovingObjects {

    private Bitmap bmp;
    private int mX = 0;
    private int mY = 0;

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }

    public void move() {
        // If the background is at the far right side, reset X
        if (mX >= bmp.getWidth()) {
            // With width 100 this wraps from 100 to -102; the next step gives -100, so the image
            // restarts exactly one width to the left.
            mX = -(bmp.getWidth() + 2);
        } else {
            // Otherwise move it to the right by 2px
            mX += 2;
        }
    }

    public MovingObjectType getType() {
        return MovingObjectType.Stars;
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
