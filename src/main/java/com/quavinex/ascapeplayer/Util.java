/*
 * Static helpers shared across the player: angle wrapping and interpolation, clamping and
 * deadzones, indented and mutable logging to the Android log, a status message pushed to the UI
 * thread, GL error checks, path and file-name parsing, file I/O in the app's files directory with
 * JSON loading, and assertion helpers for unit tests. Indent depth and mute depth are global, so
 * enter/leave and mute/unmute calls must be paired. File helpers swallow errors and return 0, null
 * or nothing instead of throwing, and context must be set before any path helper runs.
 */
package com.quavinex.ascapeplayer;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Util
{
	/**
	 * Must be assigned before getDocPath or cleanupDownloads, which read the files directory
	 * through it.
	 */
	public static Context context;
	
	public static final float pi = (float)Math.PI;
	public static final float degToRad = 0.017453292f;
	public static final float radToDeg = 57.295776f;
	
	private static String LOG_TAG = "jumps";
	private static int logDepth = 0;
	private static int logMuteDepth = 0;
	
	public static String statusString = "";
	
	/**
	 * Each of the four passes moves phi by at most one full turn toward -pi..pi, so inputs up to
	 * about 9pi in magnitude come back in range. Example: 7pi becomes 5pi, 3pi, then pi.
	 */
	public static float wrapAngle( float phi )
	{
		for( int i=0; i<4; i++ )
		{
			if( phi < -Math.PI )
				phi += pi*2;
			if( phi > Math.PI )
				phi -= pi*2;
		}
		return phi;
	}
	
	public static float lerp( float a, float b, float t )
	{
		return a + (b-a)*t;
	}
	
	/**
	 * Interpolates along the shorter arc. Example: a 3, b -3 gives b-a -6, wrapped to about 0.28,
	 * so t 0.5 returns about 3.14 instead of passing through 0.
	 */
	public static float lerpAngle( float a, float b, float t )
	{
		return a + wrapAngle(b-a)*t;
	}

	/**
	 * Adds four spaces per open logEnter level and the calling thread id; drops the message
	 * entirely while any logMute is outstanding.
	 */
	public static void log( String s )
	{
		if( logMuteDepth > 0 )
			return;
		for( int i=0; i<logDepth; i++ )
			s = "    " + s;
		String threadString = "[" + android.os.Process.myTid() + "]";
		Log.i( LOG_TAG, threadString + s );
	}
	
	public static void logEnter()
	{
		logDepth++;
	}
	
	/**
	 * Throws when called more often than logEnter, so an unbalanced pair surfaces at once.
	 */
	public static void logLeave()
	{
		logDepth--;
		if( logDepth < 0 )
			throw new RuntimeException( "Util.logLeave hit wall" );
	}
	
	public static void logEnter( String msg )
	{
		log( msg );
		logEnter();
	}
	
	/**
	 * Mutes nest: each logMute needs its own logUnmute before output resumes.
	 */
	public static void logMute()
	{
		logMuteDepth++;
	}
	
	public static void logUnmute()
	{
		logMuteDepth--;
	}
	
	/**
	 * Logs and stores msg on the calling thread, then hands it to the interface on the UI thread;
	 * msg is final so the Runnable can capture it.
	 */
	public static void status( final String msg )
	{
		log( "JUMPS-STATUS: "+msg );
		statusString = msg;
		AscapePlayer.activity.runOnUiThread( new Runnable() {
			public void run()
				{ AscapePlayer.iface.status( msg ); }
			} );

	}
	
	/**
	 * Seconds from the monotonic nanoTime clock; only differences between calls are meaningful.
	 */
	public static double clock()
	{
		return System.nanoTime() * 1.0e-9;
	}
	
	private static Random random = new Random();
	public static float frand()
	{
		return random.nextFloat();
	}
	
	/**
	 * Adds 0.5 then truncates: 2.5 becomes 3, 2.4 becomes 2.
	 */
	public static int round( float a )
	{
		return (int)(0.5f+a);
	}
	
	public static int round( double a )
	{
		return (int)(0.5+a);
	}
	
	public static int clamp( int number, int min, int max )
	{
		return number<min ? min : number>max ? max : number;
	}
	
	public static float clamp( float number, float min, float max )
	{
		return number<min ? min : number>max ? max : number;
	}
		
	/**
	 * Negative inputs go through the positive branch and are negated, so the curve is symmetric;
	 * magnitudes at or below low return 0.
	 */
	public static float deadzone( float number, float low, float high )
	{
		if( number < 0.0f )
			return -deadzone( -number, low, high );
		else if( number <= low )
			return 0.0f;
		else if( number >= high )
			return number;
		else
		{
			float p = (number-low)/(high-low);
			return lerp( low, high, p );
		}
	}
	
	/**
	 * Maps magnitude low..high onto 0..1 and keeps the sign. Example: low 0.2, high 0.6, input
	 * -0.4 gives -0.5; 0.7 gives 1.
	 */
	public static float deadzoneNormalized( float number, float low, float high )
	{
		if( number < 0.0f )
			return -deadzoneNormalized( -number, low, high );
		else if( number <= low )
			return 0.0f;
		else if( number >= high )
			return 1.0f;
		else
		{
			return ( number-low ) / ( high-low );
		}
	}
	
	/**
	 * Reads one pending error for the current thread's GL context, logs its code and throws.
	 */
	public static void glCheckError()
	{
		int e = GLES20.glGetError();
		if( e != GLES20.GL_NO_ERROR )
		{
			log( "glGetError " + e );
			throw new RuntimeException( "fuck" );
		}
	}
	
	/**
	 * Compares only the part after the last slash, ignoring case, so dir/A.png matches b/a.PNG.
	 */
	public static boolean matchName( String a, String b )
	{
		a = getFileName( a );
		b = getFileName( b );
		return a.compareToIgnoreCase( b ) == 0;
	}
	
	/**
	 * With no slash lastIndexOf is -1, so the whole string comes back.
	 */
	public static String getFileName( String url )
	{
		return url.substring( url.lastIndexOf('/')+1, url.length() );
	}
	
	/**
	 * The extension keeps its dot: a/b.png gives .png; no dot gives an empty string.
	 */
	public static String getFileExt( String url )
	{
		String ext = "";
		int dot = url.lastIndexOf('.');
		if( dot >= 0 )
			ext = url.substring( dot, url.length() );
		log( "getFileExt " + url + " -> " + ext );
		return ext;
	}
	
	public static String fileNameFromURL( String url )
	{
		String fn = getFileName( url );
		// trim get parameters
		int i = fn.indexOf('?');
		// Requires i > 0, so a name starting with '?' stays whole. Example: dir/a.mp3?x=1 gives
		// a.mp3.
		if( i > 0 )
			fn = fn.substring( 0, i );
		logEnter( "fileNameFromURL" );
		log( url );
		log( fn );
		logLeave();
		return fn;
	}
	
	
	public static String getDocPath()
	{
		String s = context.getFilesDir().getAbsolutePath();
		log( "getFilesDir: " + s );
		return s;
	}
	
	public static String getDocPath( String fileName )
	{
		String s = getDocPath() + File.separator + fileName;
		log( "getDocPath["+fileName+"]: " + s );
		return s;
	}
	
	/**
	 * A missing file reports length 0, and any exception also leaves 0.
	 */
	public static long getFileSize( String path )
	{
		long size = 0;
		try
		{
			File f = new File( path );
			size = f.length();
		}
		catch( Exception e ) {}
		return size;
	}

	/**
	 * Keeps a file only if it is non-empty and ".json" appears nowhere in its path.
	 */
	public static boolean keepFile( String path )
	{
		return getFileSize( path ) > 0 &&
			path.indexOf( ".json" ) < 0;
	}

	public static void removeFile( String path )
	{
		try
		{
			File f = new File( path );
			// The delete result is ignored, so a failed delete passes silently.
			f.delete();
		}
		catch( Exception e ) {}
	}
	
	public static void renameFile( String src, String dst )
	{
		try
		{
			File srcFile = new File( src );
			File dstFile = new File( dst );
			// renameTo's result is ignored, so callers can't tell whether the move happened.
			srcFile.renameTo( dstFile );
		}
		catch( Exception e ) {}
	}
	
	/**
	 * Sizes the buffer from available() and reads once, then decodes UTF-8; returns null on any
	 * I/O error and logs the whole text on success.
	 */
	public static String loadData( String path )
	{
		String text;
		try
		{
			InputStream is = new FileInputStream( path );
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read( buffer );
			is.close();
			text = new String(buffer, "UTF-8");
		}
		catch( IOException ex )
		{
			ex.printStackTrace();
			return null;
		}
		log( text );
		return text;
	}
	
	/**
	 * Null for a missing file, an empty file or text that doesn't parse as an array.
	 */
	public static JSONArray loadJSONArray( String path )
	{
		String data = loadData( path );
		JSONArray j;
		if( data == null || data.length() == 0 )
		{
			j = null;
		}
		else
		{
			try
			{
				j = new JSONArray( data );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
				j = null;
			}
		}
		return j;
	}
	
	/**
	 * Null for a missing file, an empty file or text that doesn't parse as an object.
	 */
	public static JSONObject loadJSONObject( String path )
	{
		String data = loadData( path );
		JSONObject j;
		if( data == null || data.length() == 0 )
		{
			j = null;
		}
		else
		{
			try
			{
				j = new JSONObject( data );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
				j = null;
			}
		}
		return j;
	}
	
	
	/**
	 * Weight is 1 while the wrapped difference stays within pi/2, then falls linearly to 0 at pi/2
	 * plus one radian. Example: delta pi gives d about 1.57, 1 - d about -0.57, clamped to 0.
	 */
	public static float earDot( float a, float b )
	{
		// map delta angle to a weight clamped to 0..1
		float delta = Util.wrapAngle( a ) - Util.wrapAngle( b );
		float d = Math.abs( Util.wrapAngle( delta )) - pi * 0.5f;
		return Util.clamp( 1.0f - d, 0, 1 );
	}
	
	public static void jsassert( boolean passes )
	{
		if( !passes )
			throw new RuntimeException( "ASSERTION FAILURE" );
	}
	
	/**
	 * Always logs value and expected, then fails when they differ by 0.001 or more; NaN also
	 * fails, since the negated comparison is then true.
	 */
	public static void jsassertEqual( float a, float b, String name )
	{
		float err = a-b;
		Util.logEnter( "jsassertEqual" );
		if( name.length() > 0 )
			Util.log( name );
		Util.log( "value " + a );
		Util.log( "expected " + b );
		Util.logLeave();
		if( !( Math.abs(err) < 0.001f ) )
			jsassert( false );
	}
	
	public static void jsassertEqual( float a, float b )
	{
		jsassertEqual( a, b, "" );
	}
	
	/**
	 * Compares the wrapped difference, so angles near -pi and pi count as equal; the tolerance is
	 * one tenth of degToRad, 0.1 degree.
	 */
	public static void jsassertEqualAngle( float a, float b, String name )
	{
		float d = wrapAngle( a-b );
		Util.logEnter( "jsassertEqualAngle" );
		if( name.length() > 0 )
			Util.log( name );
		Util.log( "value " + a );
		Util.log( "expected " + b );
		Util.logLeave();
		if( !( Math.abs(d) < 0.0017453292f ) )
			jsassert( false );
	}
	
	public static void jsassertEqualAngle( float a, float b )
	{
		jsassertEqualAngle( a, b, "" );
	}
	
	public static void unitTest()
	{
		Vec3f.unitTest();
		Matrix44f.unitTest();
	}
	
	/**
	 * Optionally deletes each .temp file in the files directory, then while free space is below
	 * minFreeBytes deletes the oldest file by lastModified, for at most four rounds. The round
	 * limit also stops the loop if a delete keeps failing, since the same oldest file would be
	 * chosen again.
	 */
	public static void cleanupDownloads( boolean removeTemps, long minFreeBytes )
	{
		logEnter( "cleanupDownloads" );

		String dirPath = getDocPath();
		if( removeTemps )
		{
			logEnter( "remove .temp files" );
			File folder = new File( dirPath );
			File[] fs = folder.listFiles();
			for( File f : fs )
			{
				log( f.getName() + " " + f.length() + " " + f.lastModified() );
				if( f.getName().endsWith( ".temp" ))
				{
					log( "    delete..." );
					removeFile( f.getAbsolutePath() );
				}
			}
			logLeave();
		}
		
		// delete the oldest file until enough space is free, at most 4 times
		for( int safety=4; safety>0; safety-- )
		{
			File f = new File( dirPath );
			long n = f.getFreeSpace();
			if( n >= minFreeBytes )
				break;
		
			logEnter( "free up space" );
			f = null;
			File folder = new File( dirPath );
			File[] fs = folder.listFiles();
			// Linear scan for the smallest lastModified; f stays null only for an empty folder,
			// which ends the loop.
			for( File ff : fs )
				if( f == null )
					f = ff;
				else if( ff.lastModified() < f.lastModified() )
					f = ff;
			if( f != null )
			{
				log( "delete " + f.getName() );
				removeFile( f.getAbsolutePath() );
			}
			logLeave();
			if( f == null )
				break;
		}
		
		logLeave();
	}
}
