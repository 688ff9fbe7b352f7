/*
 * Owns one GL texture name and, for video, the SurfaceTexture, Surface and MediaPlayer that feed
 * it. load decodes an image from a file path or, failing that, from an asset into a GL_TEXTURE_2D;
 * loadVideo instead wraps the name in a SurfaceTexture that a looping MediaPlayer renders into.
 * New frames are signalled through onFrameAvailable, which only raises frameAvailable under the
 * object's lock; the static set, run on the GL thread, consumes that flag under the same lock and
 * latches the frame with updateTexImage when the texture becomes current. discard frees player,
 * surfaces and texture name and clears the scene's currentVideo link.
 */
package com.quavinex.ascapeplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/////////////////////////////////////////////////////////////////////////////////

class glTexture implements SurfaceTexture.OnFrameAvailableListener
{
    ////////////////////////////////////////////////////////////////////////////////

    JsScene scene;

    /**
     * Logs the error code and returns true, which tells MediaPlayer the error was handled, so it
     * does not go on to call a completion listener.
     */
    class VideoErrorListener implements MediaPlayer.OnErrorListener
    {
        @Override        
        public boolean onError( MediaPlayer player, int what, int extra )
        {
            Util.log( "MediaPlayer error "+what );
            return true;
        }
    }

    /**
     * GL texture name; 0 means none, and discard deletes only a positive name.
     */
    private        int handle = 0;
    
    public  MediaPlayer player;

    ////////////////////////////////////////////////////////////////////////////////
    // Video stuff

    private SurfaceTexture videoTexture;
    private Surface        videoSurface;
    /**
     * 16-float matrix that getTransformMatrix fills after each latched frame, mapping texture
     * coordinates onto the video image.
     */
    private float[]        videoTextureTransform;
    /**
     * Written by onFrameAvailable and read and cleared by set, each under this object's lock,
     * because the frame callback can come from another thread.
     */
    boolean                frameAvailable = false;

    ////////////////////////////////////////////////////////////////////////////////
    // methods
 
    glTexture( JsScene parent )
    {
        // Scene link is needed by startVideo and discard, which read and write scene.currentVideo.
        scene = parent;
    }

    private glTexture()
    {
    }

    /**
     * Because of the early return, a video frame is latched only when the current texture changes;
     * setting the same video texture again does not pull a newer frame.
     */
    public static void set( JsScene parent, glTexture texture )
    {
        // Nothing to do if this texture is already current.
        if( parent.currentTexture == texture )
        {
            return;
        }

        Util.glCheckError();

        // Recorded before binding, so the null case still clears the scene's current texture.
        parent.currentTexture = texture;

        if( parent.currentTexture != null )
        {
            // The lock keeps the check and clear of frameAvailable from interleaving with
            // onFrameAvailable; updateTexImage must run on the thread that owns the GL context,
            // which is why the latch happens here and not in the callback.
            synchronized( parent.currentTexture )
            {
                if( parent.currentTexture.videoTexture != null )
                {
                    if( parent.currentTexture.frameAvailable )
                    {
                        Util.glCheckError();

                        // Latches the newest decoded frame into the external texture; the flag is
                        // cleared after, and a frame arriving meanwhile blocks on the lock and
                        // then sets it again, so it is latched on a later set.
                        parent.currentTexture.videoTexture.updateTexImage();
                        
                        Util.glCheckError();

                        parent.currentTexture.videoTexture.getTransformMatrix( parent.currentTexture.videoTextureTransform );
                        
                        Util.glCheckError();

                        parent.currentTexture.frameAvailable = false;
                        
                        Util.glCheckError();

                    }
                }
            }
            
            // A SurfaceTexture's name must be bound to GL_TEXTURE_EXTERNAL_OES to reach the
            // samplerExternalOES of the video shader.
            if( parent.currentTexture.videoTexture != null )
            {
                GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.handle );
                Util.glCheckError();
            }
            else
            {
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, parent.currentTexture.handle );
                Util.glCheckError();
            }
        }
        else
        {
            // Null unbinds only the 2D target.
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
            Util.glCheckError();
        }

        Util.glCheckError();
    }

    /**
     * Tries assetOrFileName as a filesystem path first; if no such file exists or decoding returns
     * null, it opens the same name as an asset. An IOException from the asset open returns null
     * instead of throwing, so callers must check the result.
     */
    public static glTexture load( JsScene parent, String assetOrFileName )
    {
        glTexture result = new glTexture( parent );
        Context context = Util.context;

        final int[] textureHandle = new int[1];
        GLES20.glGenTextures( 1, textureHandle, 0 );
        
        if( textureHandle[0] == 0 )
        {
            throw new RuntimeException( "Error creating texture handle." );
        }

        result.handle = textureHandle[0];

        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;   // No pre-scaling

        boolean doAssets = false;
        if( !doAssets )
        {
            File imgFile = new  File( assetOrFileName );
            
            if( imgFile.exists() )
            {
                bitmap = BitmapFactory.decodeFile( imgFile.getAbsolutePath() );
            }
        }
            
        if( bitmap == null )
        {
            AssetManager assets = context.getAssets();

            try
            {
                InputStream istr = assets.open( assetOrFileName );
                bitmap = BitmapFactory.decodeStream( istr );
                istr.close();
            }
            catch( IOException ex )
            {
                return null;
            }
        }

        // Linear filtering without mipmaps is set explicitly because the default minification
        // filter expects mipmap levels, which this texture never gets, and would leave it
        // incomplete.
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureHandle[0] );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
       
        // Uploads the bitmap as level 0 in its own format and size; GL then holds a copy of the
        // pixels, so the bitmap is recycled right away.
        GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );
        bitmap.recycle();

        Util.glCheckError();

        return result;
    }

    /**
     * Must run on the GL thread: it generates and binds the texture name, builds the
     * SurfaceTexture on it and registers this object as frame listener before the player starts,
     * so the first frame is reported. The result is then stored as both the scene's current
     * texture and current video, so a following glTexture.set with this same texture returns early
     * and latches nothing until another texture has been set in between.
     */
    public static glTexture loadVideo( JsScene parent, String filename, boolean audio )
    {
        Context context = Util.context;
        final glTexture result = new glTexture( parent );
            
        final int[] textureHandle = new int[1];
        GLES20.glGenTextures( 1, textureHandle, 0 );
        if( textureHandle[0] == 0 )
        {
            throw new RuntimeException( "Error creating texture handle." );
        }
        result.handle = textureHandle[0];

        GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, result.handle );
        
        result.videoTextureTransform = new float[ 16 ];
        result.videoTexture = new SurfaceTexture( result.handle );
        
        result.videoTexture.setOnFrameAvailableListener( result );

        Util.glCheckError();

        //////////////////////////////////////////////////
        // hand over to player
        
        result.startVideo( filename, audio );

        parent.currentTexture = result;
        parent.currentVideo = result;

        return result;
    }

    /**
     * Like startVideo but reads from an asset through its file descriptor, passing start offset
     * and length because the asset is a slice of a larger file; it sets neither volume nor
     * currentVideo.
     */
    private void startVideoAsset( String filename )
    {
        Util.logEnter( "startVideoAsset "+filename );

        try
        {
            Util.log( "new MediaPlayer" );
            this.player = new MediaPlayer();
            
            Util.log( "setOnErrorListener" );
            player.setOnErrorListener( new VideoErrorListener() );

            try
            {
                Util.log( "openFd" );
                AssetFileDescriptor afd = Util.context.getAssets().openFd( filename );
                
                Util.log( "player.setDataSource" );
                player.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );

                Util.log( "player.setSurface" );
                player.setSurface( videoSurface = new Surface( this.videoTexture ) );

                Util.log( "player.setLooping" );
                player.setLooping( true );

                Util.log( "player.prepare" );
                player.prepare();

                Util.log( "player.start" );
                player.start();

                Util.log( "done" );
            }
            catch( java.io.IOException ex )
            {
                Util.log( "IOException in startVideo" );
                Util.log( "Exception = "+ex.getLocalizedMessage() );
                ex.printStackTrace();
                throw new RuntimeException( "Could not open input video!" );
            }
        }
        finally
        {
            Util.logLeave();
        }
    }

    /**
     * Sets currentVideo first, then configures the player in the order MediaPlayer requires: data
     * source, output surface, looping, a blocking prepare, volume, start. An IOException is logged
     * and rethrown as a RuntimeException, and the finally block closes the log scope on every
     * path.
     */
    private void startVideo( String filename, boolean audio )
    {
        Util.logEnter( "startVideo "+filename );
        
        try
        {
            this.scene.currentVideo = this;
            
            Util.log( "new MediaPlayer" );
            this.player = new MediaPlayer();
            
            Util.log( "setOnErrorListener" );
            player.setOnErrorListener( new VideoErrorListener() );
            
            try
            {
                Util.log( "player.setDataSource "+filename );
                player.setDataSource( filename );

                Util.log( "player.setSurface" );
                // Decoded frames go to a Surface wrapping videoTexture, which fires
                // onFrameAvailable; the Surface is kept in a field so discard can release it.
                player.setSurface( videoSurface = new Surface( this.videoTexture ) );

                Util.log( "player.setLooping" );
                player.setLooping( true );

                Util.log( "player.prepare" );
                player.prepare();

                // audio true plays at full volume on both channels, false sets both channels to 0.
                if( audio )
                {
                    Util.log( "player.setVolume (muted)" );
                    player.setVolume( 1f, 1f );
                }
                else
                {
                    Util.log( "player.setVolume (muted)" );
                    player.setVolume( 0f, 0f );
                }

                Util.log( "player.start" );
                player.start();

                Util.log( "done" );
            }
            catch( java.io.IOException ex )
            {
                Util.log( "IOException in startVideo" );
                Util.log( "Exception = "+ex.getLocalizedMessage() );
                ex.printStackTrace();
                throw new RuntimeException( "Could not open input video!" );
            }
        }
        finally
        {
            Util.logLeave();
        }
    }

    // Returns time in seconds
    public double getVideoTime()
    {
        if( player != null )
        {
            // getCurrentPosition reports milliseconds, so 2500 becomes 2.5 seconds; without a
            // player the result is 0.
            return 0.001 * player.getCurrentPosition();
        }

        return 0.0;
    }

    /////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onFrameAvailable( SurfaceTexture surfaceTexture ) 
    { 
        // May run on a thread other than the GL thread, so only the flag is set here, under the
        // lock that set also takes; the GL work waits for set.
        synchronized(this)
        {
            this.frameAvailable = true;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////

    public void discard()
    {
        // Release runs from producer to consumer: the player stops writing, then the Surface and
        // SurfaceTexture it wrote into are freed, then the GL texture name. Each reference is
        // nulled after release, so a second call releases nothing again and only rechecks
        // currentVideo.
        synchronized( this )
        {
            Util.logEnter( "glTexture.discard" );
            
            if( player != null )
            {
                Util.log( "player.stop" );
                // stop, reset and release take the player back to idle and then free it; the
                // object cannot be used after release, hence the null.
                player.stop();

                Util.log( "player.reset" );
                player.reset();

                Util.log( "player.release" );
                player.release();

                player = null;
            }
            
            if( videoSurface != null )
            {
                videoSurface.release();
                videoSurface = null;
            }

            if( videoTexture != null )
            {
                videoTexture.release();
                videoTexture = null;
            }
            
            if( handle > 0 )
            {
                final int[] textureHandle = new int[ 1 ];
                textureHandle[ 0 ] = handle;
                GLES20.glDeleteTextures( 1, textureHandle, 0);
                handle = 0;
            }
            
            // Clears the link only when this texture is still the scene's video, so discarding an
            // older texture leaves a newer one registered.
            if( this.scene.currentVideo == this )
            {
                this.scene.currentVideo = null;
            }
            
            Util.logLeave();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////

    public void pause()
    {
        // pause and resume do nothing without a player, so they have no effect on image textures
        // or after discard; start resumes from the paused position.
        if( player != null )
        {
            Util.log( "glTexture.pause" );
            player.pause();
        }
    }

    public void resume()
    {
        if( player != null )
        {
            Util.log( "glTexture.resume" );
            player.start();
        }
    }
}
