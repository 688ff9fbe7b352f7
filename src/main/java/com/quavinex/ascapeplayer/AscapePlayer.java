/*
 * Wraps an OpenGL ES 2 surface and its JsScene renderer into a player that a host drives through
 * AscapeInterface. The constructor records the host and its Activity in static fields, then builds
 * the view and the scene. Every other method forwards to that scene or view, so none may run
 * before construction. resume and pause keep the view, head tracking and scene in step, and
 * destroy pauses first only when the player is running. Touches on the view toggle side-by-side
 * mode, raise the host's onTap, or drag the view's yaw and pitch.
 */
package com.quavinex.ascapeplayer;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;

public class AscapePlayer
{
    /**
     * Static, so the most recently constructed player replaces any earlier one here, as it does in
     * iface and activity.
     */
    static AscapePlayer instance;
	static AscapeInterface iface;

    final String WAKE_LOCK_TAG = "JumpsWakeLock";
    static Activity activity;
	PowerManager.WakeLock wakeLock;
    private GLSurfaceView view;
    JsScene scene;

    /**
     * Upper-cases Build.MODEL and returns true when it starts with any listed prefix; the other
     * Build fields are only logged.
     */
    public static boolean is4K()
    {
        final String[] MODEL_PREFIXES = new String[]{
                "SCL23", "SM-G90", "SAMSUNG-SM-G90",
                "SAMSUNG-SM-G87", "SM-G87",
                "SM-G92", "SM-G925",
                "SAMSUNG-SM-G89", "SAMSUNG-SM-G92",
                "SCV31", "404SC",
                "Nexus 6P", "Nexus 5X",
                "Motorola Moto Turbo", "XT1225",
                "E6853",
                "SO-03H", "E6833", "E6883",
                "LG G4", "LG-H735", "LG-H731",
                "AS986", "LG-AS811",
                "LG-AS991",
                "LG-F500K", "LG-F500L", "LG-F500S",
                "LG-H810", "LG-H811", "LG-H812",
                "LG-H815",
                "LG-H818", "LG-H819",
                "LGLS991", "LGUS991", "LGV32", "VS986",
                "LG-H736", "LG-H735",
                "LG-H540", "LG-H542",
                "LG-H525", "LG-H525n",
                "LG-H734",
                "LG-F600K", "LG-F600L", "LG-F600S",
                "LG-H900", "LG-H901",
                "LG-H960", "LG-H961AN", "LG-H961N",
                "LG-H961S", "LG-H962",
                "LG-H968", "VS990"
        };

        final String DEVICE = android.os.Build.DEVICE.toUpperCase();
        final String BRAND = android.os.Build.BRAND.toUpperCase();
        final String DISPLAY = android.os.Build.DISPLAY.toUpperCase();
        final String PRODUCT = android.os.Build.PRODUCT.toUpperCase();
        final String MODEL = android.os.Build.MODEL.toUpperCase();
        final String BOARD = android.os.Build.BOARD.toUpperCase();
        Log.i("BMH", "device = " + BOARD);
        Log.i("BMH", "brand = " + BRAND);
        Log.i("BMH", "device = " + DEVICE);
        Log.i("BMH", "display = " + DISPLAY);
        Log.i("BMH", "model = " + MODEL);
        Log.i("BMH", "product = " + PRODUCT);

        // The loop does not stop at the first hit, so every matching prefix is logged, but the
        // result is the same.
        boolean prefixed = false;
        for (int i = 0; i < MODEL_PREFIXES.length; i++)
        {
            String prefix = MODEL_PREFIXES[i];
            // This is a prefix test, so "SM-G92" also matches "SM-G925". Both sides are upper-cased.
            if (MODEL.startsWith(prefix.toUpperCase()))
            {
                Log.i("BMH", "matches model prefix " + MODEL_PREFIXES[i]);
                prefixed = true;
            }
        }

        Log.i("BMH", "is4K() = " + prefixed);
        return prefixed;
    }

    public AscapePlayer( AscapeInterface _iface, boolean LANDSCAPE, boolean SIDE_BY_SIDE )
    {
    	destroy();

        // These assignments come before glSetup because the surface view is built from the static
        // activity.
        instance = this;
        this.iface = _iface;
        activity = iface.getActivity();

        Util.logEnter( "AscapePlayer" );
        Util.log( "LANDSCAPE " + LANDSCAPE );
        Util.log( "SIDE_BY_SIDE " + SIDE_BY_SIDE );
        Util.unitTest();
        Util.context = activity.getApplicationContext();
        glSetup( LANDSCAPE, SIDE_BY_SIDE );
        Util.logLeave();
    }

    public void destroy()
    {
        // pause dereferences view and scene, so it runs only after a resume has set running.
        if ( running )
            pause();
    	if ( scene != null )
    		scene.destroy();
    }

    boolean running;
    public void resume()
    {
        Util.logEnter( "AscapePlayer.resume" );

        // destroy reads this flag to decide whether a pause is still owed.
        running = true;

        view.onResume();

        scene.tracking.resume();
        scene.onResume();

        Util.logLeave();
    }

    public void pause()
    {
        Util.logEnter("AscapePlayer.pause");
        running = false;

        view.onPause();

        Util.log("unregister sensor listener");
        scene.tracking.pause();

        scene.onPause();

        Util.logLeave();
    }

    public void setShowFPS(boolean showFPS)
    {
        scene.showFPS = showFPS;
    }

    public void setFOV(float deg)
    {
        scene.fov = deg;
    }

    public float getFOV()
    {
        return scene.fov;
    }

    public void setDevelopment(boolean b)
    {
        scene.development = b;
    }

    public boolean isPlaybackPaused()
    {
        Util.log("AscapePlayer.isPlaybackPaused");
        return scene.isPlaybackPaused();
    }

    public void setPlaybackPaused( boolean b )
    {
        Util.log("AscapePlayer.setPlaybackPaused " + b);
        scene.setPlaybackPaused(b);
    }

    /**
     * Static, so the debug flag is shared by every player instance.
     */
    static boolean DRAW_COMPASS = false;

    public boolean getDebug()
    {
        return DRAW_COMPASS;
    }

    public void setDebug( boolean b )
    {
        DRAW_COMPASS = b;
    }

    static final boolean VECTOR_ACCEL = false;

    public void showPhoto( String jpegPath )
    {
        scene.showPhoto( jpegPath );
    }

    public void downloadFeed()
    {
        scene.downloadFeed();
    }

    public void play( JsVideo video )
    {
        Util.log( "PlayVideoListener " + video.url );
        // The local path is taken from the download task before anything else is queued, so the
        // handler task pushed below gets that same path.
        JsDownloadTask task = new JsDownloadTask( video.url );
        video.path = task.path;
        scene.taskMan.push( task );

        // detect extension
        String ext = Util.getFileExt( video.path ).toLowerCase();

        if ( ext.matches( ".jpg" ) || ext.matches( ".jpeg" ) || ext.matches( ".png" ) )
        {
            showPhoto( video.path );
        }
        else if ( ext.matches( ".mp4" ) )
        {
            scene.taskMan.push( new JsPlayVideoTask( scene, video.path, true ) );
        }
        else if ( ext.matches( ".json" ) )
        {
            scene.taskMan.push( new JsParseSceneTask( scene, video.path ) );
        }
        else
        {
            // The download stays queued for an unknown extension; only the follow-up task is
            // skipped.
            Util.log( "unknown extension for " + video.path );
        }
    }

    public void resetAudioTracks()
    {
        // The mixer thread walks audioTracks under this same lock while mixing, so clearing cannot
        // interleave with a mix pass.
        synchronized ( scene.audioTracks )
        {
            scene.audioTracks.clear();
        }
    }

    public void addAudioTrack( String path )
    {
        JsAudioTrack track = new JsAudioTrack( scene, path );
        // Same lock as the mixer's pass, so a track is never added halfway through a mix.
        synchronized ( scene.audioTracks )
        {
            scene.audioTracks.add( track );
        }
    }

    public void applyScene( String path )
    {
        scene.applyScene( path );
    }

    public void playVideo( String path, boolean audio )
    {
        scene.taskMan.push( new JsPlayVideoTask( scene, path, audio ) );
    }

	public GLSurfaceView getView()
	{
		return view;
	}

    private void glSetup( boolean LANDSCAPE, boolean SIDE_BY_SIDE )
    {
    	view = new JumpsGLSurfaceView( activity );
    	
    	// setup renderer
        scene = new JsScene( LANDSCAPE, SIDE_BY_SIDE );

        // This must follow the EGL settings made in the view's constructor, because GLSurfaceView
        // rejects config changes once a renderer is set.
        view.setRenderer( scene );
    }

	private class JumpsGLSurfaceView extends GLSurfaceView
	{
	    int lastX = 0;
	    int lastY = 0;
	    
		Activity activity;
		
		JumpsGLSurfaceView( Activity activity )
        {
			super( activity );

			this.activity = activity;
			
            // Requests an ES 2 context with 8 bits per RGBA channel, a 16-bit depth buffer and no
            // stencil, kept across pause so GL resources survive.
            setEGLContextClientVersion( 2 );
            setPreserveEGLContextOnPause( true );
            setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
        }

	    public boolean onTouchEvent( final MotionEvent event )
	    {
	        final int x = (int) event.getX();
	        final int y = (int) event.getY();
	        final int dx = x - lastX;
	        final int dy = y - lastY;
	        // One full screen height of drag turns the view by pi radians; with mHeight 1080, a
	        // 540-pixel drag changes yaw or pitch by pi/2.
	        final float TUNING = Util.pi / scene.mHeight;
	        float hudX = x * scene.hudWidth / scene.mWidth;
	        float hudY = y * scene.hudHeight / scene.mHeight;
	        // In side-by-side mode each half of the screen maps onto the whole HUD: with hudWidth
	        // 40, hudX 30 becomes 60 % 40 = 20, the same spot that hudX 10 gives on the left half.
	        if ( scene.sideBySide )
	        {
	            hudX *= 2;
	            hudX %= scene.hudWidth;
	        }

            float hud2X = x * scene.hud2Width / scene.mWidth;
            float hud2Y = y * scene.hud2Height / scene.mHeight;
	        if ( event.getAction( ) == MotionEvent.ACTION_DOWN ) try
	        {
                Util.logEnter( "pressed" );

	            // While paused, a press within 3 units of hud2's horizontal centre and inside its
	            // bottom 4 units toggles side-by-side; every other press goes to the host.
	            if (scene.isPlaybackPaused() && Math.abs(hud2X - scene.hud2Width / 2) < 3 && hud2Y > scene.hud2Height - 4)
                {
                    Util.log("toggle side by side");
                    scene.sideBySide = !scene.sideBySide;
                }
                else
                {
                    Util.log("onTap");
                    iface.onTap();
                }
	        }
	        finally
            {
                Util.logLeave();
            }
	        else if ( event.getAction( ) == MotionEvent.ACTION_MOVE ) try
	        {
	    		// Dragging right lowers yaw and dragging down raises pitch, by the pixel deltas
	    		// since the previous event.
	    		scene.tracking.yaw -= dx * TUNING;
	    		scene.tracking.pitch += dy * TUNING;
	        }
	        finally
            {
            }
	        
	        // Updated on every event, ACTION_DOWN included, so the first move of a gesture
	        // measures from the press point and not from the end of the last gesture.
	        lastX = x;
	        lastY = y;
	        // Returning true consumes every touch, so the view keeps receiving the move events of
	        // a gesture.
	        return true;
	    }
	}
}
