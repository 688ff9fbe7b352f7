/*
 * Represents one positional sound in a scene, played either by its own MediaPlayer or, when the
 * scene has a JsAudioMixer, as decoded mono samples that the mixer pulls through mix. JSON
 * parameters set a fixed yaw, volume and ghost or a list of time-keyed nodes. update interpolates
 * those at the video time and turns the listener's tracking yaw into left and right gains. The
 * usual order is construct, load, start, then update each frame, with discard at the end; after
 * discard no WAV data is returned or reloaded.
 */
package com.quavinex.ascapeplayer;

import android.media.MediaPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class JsAudioTrack
{
    MediaPlayer player;
    JsScene scene;
    String path;

    JsAudioTrack( JsScene scene, String path )
    {
    	this.scene = scene;
    	this.path = path;
    }
    
    JsAudioTrack( JsScene scene, JSONObject jtrack )
    {
        this.scene = scene;

        try
        {
            Util.logEnter("JsAudioTrack");

            // download
            final String url = jtrack.optString("filename", "");
            // An empty filename returns before path is set or any parameters are applied.
            if (url == null || url.length() == 0)
                return;
            Util.log("url " + url);
            // path is the download task's local file, known as soon as the task is built.
            JsDownloadTask task = new JsDownloadTask(url);
            scene.taskMan.push(task);
            path = task.path;

            // apply all parameters
            apply( jtrack );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            player = null;
        }
        finally
        {
            Util.logLeave();
        }
    }

    class Node
    {
        public float time = 0; // node time in the video, in seconds
        public float yaw = 0; // rotation around up axis
        public float volume = 1;
        public float ghost = 0;

        public void set( Node node )
        {
            this.time = node.time;
            this.yaw = node.yaw;
            this.volume = node.volume;
            this.ghost = node.ghost;
        }

        public void setLerp( Node node1, Node node2, float lerp )
        {
            this.time = Util.lerp( node1.time, node2.time, lerp );
            this.yaw = Util.lerpAngle( node1.yaw, node2.yaw, lerp );
            this.volume = Util.lerpAngle( node1.volume, node2.volume, lerp );
            this.ghost = Util.lerp( node1.ghost, node2.ghost, lerp );
        }

        /**
         * Before the first key this copies the first node, inside a pair [node1.time, node2.time)
         * it interpolates, and past every usable pair it copies the last node. A null or empty
         * list leaves the node unchanged.
         */
        public void setTime( float time, ArrayList<Node> nodes )
        {
            if ( nodes == null || nodes.size() == 0 )
                return;

            try
            {
                if ( time < nodes.get( 0 ).time )
                {
                    set( nodes.get( 0 ) );
                    return;
                }

                // get node1 and node2 pair
                for ( int i = 0; i < nodes.size() - 1; i++ )
                {
                    final Node node1 = nodes.get( i ); // first node
                    final Node node2 = nodes.get( i + 1 ); // second node

                    // ignore skewed nodes
                    if ( node1.time >= node2.time )
                        continue;

                    // skip pairs that do not bracket the time
                    if ( node1.time > time || time >= node2.time )
                        continue;

                    // Example: keys at 4 s and 12 s with time 6 s give lerp (6 - 4) / (12 - 4) =
                    // 0.25.
                    final float lerp = ( time - node1.time ) / ( node2.time - node1.time );
                    setLerp( node1, node2, lerp );
                    return;
                }

                set( nodes.get( nodes.size() - 1 ) );
            }
            finally
            {
            }
        }
    }

    /**
     * Current state read by update; apply fills it with the track-level values, which stay in
     * force when there is no node list.
     */
    Node node = new Node();

    ArrayList<Node> nodes;

    public float left = 0;
    public float right = 0;

    public boolean discarded = false;

    /*
    "videoYaw" : [ {"time": 23424, "value": 18} ]
    */

    public void load()
    {
        // With a mixer, the decoded WAV takes the place of a MediaPlayer, so none is created.
        if ( scene.mixer != null )
            getWavFile();

        else if ( player != null )
            Util.log( "JsAudioTrack.load - already loaded! skip" );

        else try
        {
            Util.logEnter( "JsAudioTrack.load" );
            Util.log( path );
            player = new MediaPlayer();
            player.setDataSource( path );
            // prepare runs synchronously, so the player is ready for start once load returns.
            player.setLooping( true );
            player.prepare();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            if ( player != null )
                player.release();
            player = null;
        }
        finally
        {
            Util.logLeave();
        }
    }

    public void apply( JSONObject jtrack )
    {
    	// A scalar videoYaw gives a fixed yaw; when videoYaw is an array, optDouble falls back to
    	// 0 and the array is parsed into nodes below.
    	node.yaw = (float) jtrack.optDouble( "videoYaw", 0 ) * Util.degToRad;
    	node.volume = (float) jtrack.optDouble( "volume", 1 );
    	node.ghost = (float) jtrack.optDouble( "ghost", 0 );

        // Reset so that reapplying JSON without a videoYaw array drops any earlier keyframes.
        nodes = null;
        JSONArray jnodes = jtrack.optJSONArray( "videoYaw" );
        if ( jnodes != null && jnodes.length() > 0 )
        {
            Util.logEnter( "parse videoYaw array" );

            nodes = new ArrayList<Node>();

            for ( int i = 0; i < jnodes.length(); i++ )
            {
                JSONObject jnode = jnodes.optJSONObject( i );
                if ( jnode != null )
                {
                    // Shadows the field node; this.node below reaches the track-level defaults.
                    Node node = new Node();
                    node.time = (float) jnode.optDouble( "time", 0 );
                    node.yaw = (float) jnode.optDouble( "value", 0 ) * Util.degToRad;
                    // A node's "yaw" wins; if it is absent, its "value" is kept.
                    node.yaw = (float) jnode.optDouble( "yaw", node.yaw * Util.radToDeg ) * Util.degToRad;
                    // A node's own volume and ghost win; the track's values are the defaults.
                    node.volume = (float) jnode.optDouble( "volume", this.node.volume );
                    node.ghost = (float) jnode.optDouble( "ghost", this.node.ghost );
                    nodes.add( node );

                    Util.log( "node time=" + node.time + " yaw=" + node.yaw * Util.radToDeg );
                }
            }

            Util.logLeave();
        }
    }

    /**
     * start, pause, resume and stop act only when there is no mixer, since mixed playback has no
     * MediaPlayer to drive.
     */
    public void start()
    {
        if ( scene.mixer == null )
        {
            Util.log( "JsAudioTrack.start" );
            if ( player != null )
                player.start();
        }
    }

    public void pause()
    {
        if ( scene.mixer == null )
        {
            Util.log( "JsAudioTrack.pause" );
            if ( player != null )
                player.pause();
        }
    }

    public void resume()
    {
        if ( scene.mixer == null )
        {
            Util.log( "JsAudioTrack.resume" );
            if ( player != null )
                player.start();
        }
    }

    public void update( double time, boolean synchronize )
    {
        // linear lerp between time nodes
        node.setTime( (float) time, nodes );

        // calculate audio panning based on ear axis (ears at +/- 81 degrees)
        JsTracking t = scene.tracking;
        left = node.volume * Util.earDot( node.yaw, t.yaw - 1.4137167f );
        right = node.volume * Util.earDot( node.yaw, t.yaw + 1.4137167f );
        // Gains are floored at 0.01, so a source behind an ear stays faintly audible.
        left = Math.max( left, 0.01f );
        right = Math.max( right, 0.01f );

        if ( synchronize && player != null )
        {
            // current player time
            int video_ms = (int) ( 1000 * time + 0.5 );
            int player_ms = player.getCurrentPosition();

            // resync when the player drifts by more than 50 ms
            if ( Math.abs( player_ms - video_ms ) > 50 )
            {
                player.seekTo( video_ms );
            }
        }

        // update volume
        if ( player != null )
            player.setVolume( left, right );
    }

    public void stop()
    {
        if ( scene.mixer == null )
        {
            Util.log( "JsAudioTrack.stop" );
            if ( player != null )
                player.stop();
        }
    }

    public void discard()
    {
    	// Set first, so getWavFile, getFreq and getData stop loading or returning samples from
    	// here on.
    	discarded = true;
    	
        Util.logEnter( "JsAudioTrack.discard" );

        if ( player != null )
        {
            Util.logEnter( "MediaPlayer purge" );

            player.stop();
            player.reset();
            player.release();
            player = null;

            Util.logLeave();
        }

        wavLoaded = false;
        wav = null;

        Util.logLeave();
    }

    private boolean wavLoaded = false;
    private WavFile wav;

    WavFile getWavFile()
    {
        if ( discarded )
            return null;
        if ( !wavLoaded )
        {
            // Marked before decoding, so a WavFile constructor that throws is not retried, and
            // later calls return wav unchanged.
            wavLoaded = true;
            wav = new WavFile( path );
            // Reduces the sound to mono, then resamples it to the mixer rate current at first
            // load.
            wav = wav.convertMono();
            wav = wav.convertFreq( JsConfig.AUDIO_FREQ );
        }
        return wav;
    }
    
    int getFreq()
    {
    	if ( discarded )
    		return JsConfig.AUDIO_FREQ;
    	getWavFile();
    	if ( wav == null )
    		return JsConfig.AUDIO_FREQ;
    	return wav.freq;
    }
    
    short[] getData()
    {
    	if ( discarded )
    		return null;
    	getWavFile();
        return ( wav != null ) ? wav.data16 : null;
    }
    
    /**
     * Uses the already decoded wav without loading it, so nothing is mixed until a getWavFile call
     * has decoded it.
     */
    void mix( int[] buffer, int offset, int l, int r )
    {
    	if ( wav != null )
    		wav.mix( buffer, offset, l, r );
    }
}
