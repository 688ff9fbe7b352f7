/*
 * Mixes the scene's audio tracks into one stereo 16-bit AudioTrack on a worker thread and keeps
 * the mix position in step with the current video. A new mixer registers itself as scene.mixer and
 * flags any earlier mixer to stop. play starts a thread that polls every 10 ms: it rebuilds the
 * AudioTrack when startFlag is set, follows pauseFlag, and otherwise generates and writes one
 * buffer per pass. The volatile flags are the only channel between callers and that thread, which
 * alone creates, plays and releases the track.
 */
package com.quavinex.ascapeplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class JsAudioMixer implements AudioTrack.OnPlaybackPositionUpdateListener
{
    static final String logPrefix = "JSMIX: ";

    JsAudioMixer( JsScene scene )
    {
        logEnter( "JsAudioMixer" );
        this.scene = scene;
        if ( scene.mixer != null )
            scene.mixer.killFlag = true;
        scene.mixer = this;
        logLeave();
    }

    public void discard()
    {
        logEnter( "JsAudioMixer.discard" );
        killFlag = true;
        // The scene slot is cleared only while it still points here, so discarding a replaced
        // mixer leaves its successor registered.
        if ( scene.mixer == this )
            scene.mixer = null;
        logLeave();
    }

    public boolean flag = false;

    AudioTrack track;
    int bufferSizeBytes;
    int offset;
    JsScene scene;
    volatile boolean startFlag = true;
    volatile boolean killFlag = false;
    volatile boolean pauseFlag = false;
    volatile boolean syncFlag = true;
    volatile Thread thread;
	
    public void play()
    {
        logEnter( "JsAudioMixer.play" );

        thread = new Thread(new Runnable()
        {
            public void run()
            {
            	// Local copy of the last applied pause state; the track is paused or played only
            	// when pauseFlag changes.
            	boolean paused = false;
            	while ( !killFlag )
            	{
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch ( InterruptedException ex ) {
                    }

                    // startFlag starts out true, so the first pass builds and starts the track;
                    // setFrequency sets it again to rebuild the track at a new rate.
                    if ( startFlag )
                    {
                        startFlag = false;
                        setup();
                        start();
                    }

                    if ( paused != pauseFlag )
                    {
                        paused = pauseFlag;
                        if ( paused )
                            track.pause();
                        else
                            track.play();
                    }

                    if ( !pauseFlag )
            		    generate();
            	}

            	// Once killFlag is seen, the thread releases the track itself and then clears
            	// thread.
            	purge();
            	thread = null;
            }
        });
    	
   		thread.start();

        logLeave();
    }
    
    public void pause()
    {
        log( "JsAudioMixer.pause" );
        pauseFlag = true;
    }

    public void resume()
    {
        log( "JsAudioMixer.resume" );
        pauseFlag = false;
    }
    
    public void update()
    {
    }

    void setup()
    {
        logEnter( "JsAudioMixer.setup" );

        // Releases any previous track first, because a rate change rebuilds it here.
        purge();

        // The size is in bytes; generate sizes its arrays as half of it, one short per channel
        // sample.
        bufferSizeBytes = AudioTrack.getMinBufferSize( JsConfig.AUDIO_FREQ,
            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT );

        log( "bufferSizeBytes " + bufferSizeBytes );

        log( "new AudioTrack" );
        track = new AudioTrack( AudioManager.STREAM_MUSIC,
            JsConfig.AUDIO_FREQ,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSizeBytes,
            AudioTrack.MODE_STREAM );

        logLeave();
    }

    void purge()
    {
        logEnter( "JsAudioMixer.purge" );

        if ( track != null )
        {
            log( "track stop and release" );
            track.stop();
            track.release();
            track = null;
        }

        logLeave();
    }

    void setFrequency( int freq )
    {
        logEnter( "JsAudioMixer.setFrequency " + freq );

        // Zero or a negative rate keeps the current one; other values are clamped, so 96000
        // becomes 88200 and 4000 becomes 8000. JsConfig.AUDIO_FREQ is static, so the change
        // applies globally.
        if ( freq <= 0 )
            freq = JsConfig.AUDIO_FREQ;
        freq = Util.clamp( freq, 8000, 88200 );
        if ( JsConfig.AUDIO_FREQ != freq )
        {
            log( "change frequency and restart" );
            JsConfig.AUDIO_FREQ = freq;
            startFlag = true;
        }

        logLeave();
    }

    void start()
    {
        logEnter( "JsAudioMixer.start" );

        // Fills the track with one buffer before play, so playback starts with data already
        // queued.
        generate();
        log( "play" );
        track.play();

        logLeave();
    }

    double videoTime = 0;
    double lastVideoTime = 0;

    private Vec3f sync = new Vec3f();

    short[] buffer = null;
    int mixBuffer[] = null;

    void generate()
    {
        if ( buffer == null || mixBuffer == null )
        {
            buffer = new short[ bufferSizeBytes / 2 ];
            mixBuffer = new int[ bufferSizeBytes / 2 ];
        }

        // clear mixBuffer
        for ( int i = 0; i < buffer.length; i++ )
            mixBuffer[ i ] = 0;

        // Nothing is written while the scene is paused, and setting syncFlag forces a resync
        // against the video on resume.
        if ( scene.isPlaybackPaused() )
        {
            syncFlag = true;
        }
        else
        {
            if ( scene.audioTracks.size() > 0 )
            {
            	lastVideoTime = videoTime;
            	videoTime = 0;
            	
	            // check synchronization with video
                double offsetTime = 1.0 * offset / JsConfig.AUDIO_FREQ;
                if ( scene.currentVideo != null )
	            {
	                // read media player for current time
	                videoTime = scene.currentVideo.getVideoTime();
                	
                    // if desync is too great, then sync to video
                    if ( videoTime < lastVideoTime ) // video looped?
                    {
                        log( "video loop, reset audio" );
                        syncFlag = true;
                    }
	                else if ( Math.abs( videoTime - offsetTime ) > 0.25 )
	                {
	                    log( String.format( "video (%.2fs) audio (%.2fs) desync (%.2fs), reset", videoTime, offsetTime, videoTime - offsetTime ) );
	                    syncFlag = true;
	                }
	
	                // resynchronize to video
	                if ( syncFlag && videoTime > 0 )
	                {
	                    log( "sync to video " + videoTime + "s" );
	                    syncFlag = false;
	                    offset = (int) ( videoTime * JsConfig.AUDIO_FREQ );
	                }
            	}

                // generate audio
                synchronized ( scene.audioTracks )
                {
                for ( int i = 0; i < scene.audioTracks.size(); i++ )
                {
                	JsAudioTrack audioTrack = scene.audioTracks.get( i );
	                // Gains become 0..256 fixed point (0.5 gives 128), and the >> 8 below divides
	                // back, so a gain of 1 passes a sample unchanged.
	                int l = (int) ( 256 * Util.clamp( audioTrack.left, 0, 1 ) + 0.5f );
	                int r = (int) ( 256 * Util.clamp( audioTrack.right, 0, 1 ) + 0.5f );
	                audioTrack.mix( mixBuffer, offset, l, r );
                }
                }
	        }

            // convert 32 bits to 16 clamped short
            int n = mixBuffer.length;
            // This runs even when there are no tracks, so silence is written and offset keeps
            // advancing.
            for ( int i = 0; i < n; i++ )
            {
                int s = mixBuffer[ i ] >> 8;

                // Clamping stops the sum of several tracks from wrapping around when it is cast to
                // short.
                if ( s < Short.MIN_VALUE )
                    s = Short.MIN_VALUE;
                if ( s > Short.MAX_VALUE )
                    s = Short.MAX_VALUE;

                buffer[ i ] = (short) s;
            }

            int written = track.write( buffer, 0, buffer.length );

            // write returns the shorts written, two per stereo frame, so 4096 shorts advance
            // offset by 2048 frames.
            offset += written / 2;

            int marker = buffer.length / 2;

            track.setNotificationMarkerPosition( marker );
        }
    }

	@Override
    public void onPeriodicNotification( AudioTrack track )
    {
    }

	@Override
    public void onMarkerReached( AudioTrack track )
    {
        log( "onMarkerReached" );
    }

	void logEnter( String text )
	{
		Util.logEnter( logPrefix + text );
	}

	void log( String text )
	{
		Util.log( logPrefix + text );
	}
	
	void logLeave()
	{
		Util.logLeave();
	}
}
