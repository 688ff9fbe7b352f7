/*
 * Contract for drawable objects that update, paint to a Canvas, report a MovingObjectType and
 * expose positions.
 */
package to.jumps.ascape.callback;

import android.graphics.Canvas;

import to.jumps.ascape.utils.MovingObjectType;

public interface MovingObjects {
    public void update();
    public void draw(Canvas canvas);
    public MovingObjectType getType();
    public int getX();
    public void setX(int x);
    public void setY(int y);
}
