/*
 * Draws an animated splash of scrolling star and city bitmaps on a SurfaceView. On surfaceCreated
 * it reads the surface size, decodes both images, and places two tiles of each as moving objects.
 * It then starts or resumes AnimationThread, which locks the canvas, updates every object, draws
 * and posts, looping while mIsThreadRunning is set. surfaceDestroyed clears that flag and joins
 * the thread before recycling the bitmaps, so no frame draws a recycled bitmap. mObjects is shared
 * between the UI thread, which fills and clears it, and the animation thread, which reads it.
 */
package to.jumps.ascape.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import to.jumps.ascape.R;
import to.jumps.ascape.callback.MovingObjects;
import to.jumps.ascape.model.CityMovingObject;
import to.jumps.ascape.model.StarsMovingObject;
import to.jumps.ascape.utils.MovingObjectType;

public class SplashView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "SplashView";

    private Bitmap bmpCity;
    private Bitmap bmpStars;
    private int mSurfaceHeight;
    private int mSurfaceWidth;

    public AnimationThread mAnimationThread;
    /**
     * Objects drawn each frame, in insertion order: stars first, then city, so the city is painted
     * over the stars.
     */
    private volatile ArrayList<MovingObjects> mObjects = new ArrayList<>();
    /**
     * Loop condition for AnimationThread. It is written by setRunning from the UI thread.
     */
    private volatile boolean mIsThreadRunning;
    private Context mContext;
    private SurfaceHolder mSurfaceHolder;

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        mAnimationThread = new AnimationThread(holder);
    }

    /**
     * The first tile starts at x 0. The second is placed one bitmap width plus 2 pixels to the
     * left. For example, a width of 500 gives x = -502.
     */
    private void addStars(boolean isFirst) {
        StarsMovingObject stars = new StarsMovingObject();
        stars.setBmp(bmpStars);

        if (isFirst) {
            stars.setX(0);
        } else {
            stars.setX((bmpStars.getWidth() + 2) * -1);
        }

        synchronized (this) {
            mObjects.add(stars);
        }
    }

    /**
     * The second tile sits directly to the right of the first. For example, a width of 800 gives x
     * = 800. y aligns the bitmap's bottom with the surface bottom, so a surface height of 1920 and
     * a bitmap height of 600 give 1320. This needs mSurfaceHeight to be set first.
     */
    private void addCity(boolean isFirst) {
        CityMovingObject city = new CityMovingObject();
        city.setBmp(bmpCity);

        if (isFirst) {
            city.setX(0);
        } else {
            city.setX(bmpCity.getWidth());
        }
        city.setY(mSurfaceHeight - bmpCity.getHeight());
        synchronized (this) {
            mObjects.add(city);
        }
    }

    /**
     * Order matters here: the size is read before addCity uses the height, and the bitmaps are
     * decoded before addStars and addCity read their dimensions.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHeight = holder.getSurfaceFrame().height();
        mSurfaceWidth = holder.getSurfaceFrame().width();

        bmpCity = BitmapFactory.decodeStream(
                mContext.getResources().openRawResource(R.raw.img_city_new));
        bmpStars = BitmapFactory.decodeStream(
                mContext.getResources().openRawResource(R.raw.img_stars));
        holder.setFormat(PixelFormat.RGBA_8888);

        // Clear objects added for a previous surface
        mObjects.clear();

        addStars(true);
        addStars(false);

        addCity(true);
        addCity(false);

        // The constructor creates the first thread. After a surfaceDestroyed the field is null, so
        // a fresh thread is built in the else branch.
        if (mAnimationThread != null) {
            if (!mAnimationThread.isAlive()) {
                mAnimationThread.setRunning(true);

                // A thread that is not NEW can't be started again, so it is run directly
                if (mAnimationThread.getState() == Thread.State.NEW) {
                    mAnimationThread.start();
                } else {
                    mAnimationThread.run();
                }
            }
        } else {
            mAnimationThread = new AnimationThread(holder);
            mAnimationThread.setRunning(true);
            mAnimationThread.start();
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The running flag is cleared first so the loop ends after its current frame. join waits for
     * that before the bitmaps are recycled. If join is interrupted, the loop retries it.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        if (mAnimationThread != null) {
            mAnimationThread.setRunning(false);

            while (retry) {
                try {
                    mAnimationThread.join();
                    retry = false;
                    mAnimationThread = null;

                    // Recycle bitmaps
                    bmpCity.recycle();
                    bmpStars.recycle();

                    mObjects.clear();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Log.d(TAG, "surfaceDestroyed " + ex.toString());
                }
            }
        }
    }

    /**
     * Inner class that reads the view's mObjects and mIsThreadRunning directly. Its holder is the
     * one it was built with.
     */
    public class AnimationThread extends Thread {

        private SurfaceHolder mSurfaceHolder;

        public AnimationThread(SurfaceHolder holder) {
            mSurfaceHolder = holder;
        }

        @Override public void run() {
            // mIsThreadRunning is volatile, so a stop request from another thread is seen on the
            // next pass.
            while (mIsThreadRunning) {
                Canvas canvas = null;
                try {
                    // lockCanvas can return null when the surface is not valid. draw skips a null
                    // canvas, and the finally block only posts a non-null one.
                    canvas = mSurfaceHolder.lockCanvas(null);
                    synchronized (mSurfaceHolder) {
                        update();
                        draw(canvas);
                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (canvas != null) {
                        try {
                            mSurfaceHolder.unlockCanvasAndPost(canvas);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
        }

        /**
         * Each object runs its own update, then the move of its concrete type. The casts rely on
         * getType matching the object's class.
         */
        private void update() {
            synchronized (mObjects) {
                int size = mObjects.size();
                for (int i = 0; i < size; i++) {
                    MovingObjects object = mObjects.get(i);
                    object.update();
                    if (object.getType() == MovingObjectType.City) {
                        ((CityMovingObject) object).move();
                    } else if (object.getType() == MovingObjectType.Stars) {
                        ((StarsMovingObject) object).move();
                    }
                }
            }
        }

        private void draw(Canvas canvas) {
            if (canvas != null) {
                // Each frame starts from fully transparent pixels, because a locked canvas is not
                // guaranteed to hold the previous frame.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                synchronized (mObjects) {
                    int size = mObjects.size();
                    for (int i = 0; i < size; i++) {
                        MovingObjects movingObject = mObjects.get(i);
                        movingObject.draw(canvas);
                    }
                }
            }
        }

        /**
         * Writes the view's shared flag. The flag belongs to the view rather than to the thread.
         */
        public void setRunning(boolean isRunning) {
            mIsThreadRunning = isRunning;
        }
    }
}
