/*
 * Keeps a sliding window of up to 40 recent accelerometer samples and turns it into a smoothed
 * gravity or up direction. pushGravity appends a sample only when its length is near 9.8 and
 * clears the window otherwise. readGravity averages the stored samples and returns how full the
 * window is as a confidence from 0 to 1. clear, pushGravity and readGravity are synchronized, so
 * they can share the array across threads.
 */
package com.quavinex.ascapeplayer;

public class JsAccelTracker
{
    final int N = 40;
    Vec3f[] array;

    private Vec3f g = new Vec3f( );

    JsScene scene;

    JsAccelTracker( JsScene scene )
    {
        this.array = new Vec3f[ N ];
        this.scene = scene;
    }

    public synchronized void clear()
    {
        for ( int i = 0; i < N; i++ )
            array[ i ] = null;
    }

    public synchronized void pushGravity( float x, float y, float z )
    {
        // The oldest vector object is reused as the newest sample, because the shift below drops
        // it from slot 0.
        Vec3f node = array[ 0 ];
        if ( node == null )
            node = new Vec3f();

        if ( scene.landscape )
            node.set(y, -x, z);
        else
            node.set(y, -x, z);

        float magn = node.length();

        // discard history when the magnitude is far from gravity
        if ( magn < 9 || magn > 11 )
            clear();

        // shift the history and append the new sample
        else
        {
            for ( int i = 0; i < N - 1; i++ )
                array[ i ] = array[ i + 1 ];

            array[ N - 1 ] = node;
        }
    }

    public synchronized float readGravity( Vec3f out )
    {
        float alpha = 0;
        if ( out != null )
            out.set( 0, 0, 0 );

        for ( int i = 0; i < N; i++ )
        {
            if ( array[ i ] != null )
            {
                if ( out != null )
                {
                    out.x += array[i].x;
                    out.y += array[i].y;
                    out.z += array[i].z;
                }
                // Each filled slot adds 1/40, so ten samples give 0.25 and a full window gives 1.
                alpha += 1.0f / N;
            }
        }

        // normalize output
        if ( out != null && alpha > 0 )
            out.setNormalize();

        return Util.clamp( alpha, 0, 1 );
    }

    public float readUp( Vec3f out )
    {
        float alpha = readGravity( out );
        if ( out != null )
        {
            out.x *= -1;
            out.y *= -1;
            out.z *= -1;
        }

        return alpha;
    }

    /**
     * Transforms each stored sample in place with m, so later averages use the transformed
     * directions.
     */
    public void xform( Matrix44f m )
    {
        for ( int i = 0; i < N; i++ )
        {
            if ( array[ i ] != null )
                m.xformVector( array[ i ], array[ i ] );
        }
    }
}
