package com.quavinex.ascapeplayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * PCM WAV file (8 or 16 bit, any channel count) decoded into interleaved 16-bit samples.
 * Errors, IO ones included, are thrown as RuntimeException.
 */
class WavFile
{
	public int freq;			// sample rate in Hz
	public short[] data16;		// samples, interleaved when channels > 1

	/**
	 * Interleave stride of data16. It is read from fmt, and convertMono sets it to 1.
	 */
	private int channels;

	WavFile( String path )
	{
		InputStream in = null;
		try
		{
			File file = new File( path );
			// Bytes not yet read, so chunk sizes can be checked against the end of the file.
			long remain = file.length();
			in = new BufferedInputStream( new FileInputStream( file ), 65536 );
			DataInputStream din = new DataInputStream( in );

			// RIFF header: a tag, a 32-bit size that is not used, then the WAVE form type.
			byte[] head = new byte[ 12 ];
			din.readFully( head );
			remain -= 12;
			if( !isTag( head, 0, "RIFF" ) || !isTag( head, 8, "WAVE" ))
				throw new RuntimeException( "WavFile: not a WAV file " + path );

			// walk the chunks until the samples are read; fmt must come before data
			int bits = 0;
			byte[] chunk = new byte[ 8 ];
			// The loop ends once readSamples sets data16, and chunks after data are never read.
			while( data16 == null )
			{
				// Fewer than 8 bytes left cannot hold another chunk header.
				if( remain < 8 )
					throw new RuntimeException( "WavFile: no data chunk in " + path );
				din.readFully( chunk );
				remain -= 8;
				// a size past the end (truncated or still-streaming file) is cut to what is there
				long size = Math.min( le32( chunk, 4 ) & 0xffffffffL, remain );

				if( isTag( chunk, 0, "fmt " ))
				{
					// 16 bytes is the smallest fmt body that holds format, channels, rate and bits
					// at the offsets read below.
					if( size < 16 )
						throw new RuntimeException( "WavFile: bad fmt chunk in " + path );
					byte[] fmt = new byte[ (int)size ];
					din.readFully( fmt );
					int format = le16( fmt, 0 );
					// WAVE_FORMAT_EXTENSIBLE keeps the real format at the start of its sub-format
					if( format == 0xfffe && size >= 26 )
						format = le16( fmt, 24 );
					channels = le16( fmt, 2 );
					freq = le32( fmt, 4 );
					bits = le16( fmt, 14 );
					// Only integer PCM (format 1) is decoded.
					if( format != 1 || ( bits != 8 && bits != 16 ) || channels < 1 || freq <= 0 )
						throw new RuntimeException( "WavFile: unsupported format " + format + ", " + bits + " bits, "
							+ channels + " channels, " + freq + " Hz in " + path );
				}
				else if( isTag( chunk, 0, "data" ))
				{
					// bits stays 0 until a fmt chunk has passed the checks above.
					if( bits == 0 )
						throw new RuntimeException( "WavFile: data before fmt in " + path );
					readSamples( din, size, bits );
				}
				else
				{
					skip( din, size );
				}
				remain -= size;

				// chunks are padded to an even size
				if( ( size & 1 ) != 0 && remain > 0 && data16 == null )
				{
					skip( din, 1 );
					remain--;
				}
			}
		}
		catch( IOException ex )
		{
			// EOFException from readFully or skip ends up here too.
			throw new RuntimeException( "WavFile: cannot read " + path, ex );
		}
		finally
		{
			if( in != null )
				try { in.close(); } catch( IOException ex ) {}
		}
	}

	/**
	 * Reads whole frames only; 8-bit samples are unsigned and are moved to signed 16-bit.
	 */
	private void readSamples( DataInputStream din, long size, int bits ) throws IOException
	{
		int bytesPerSample = bits / 8;
		long count = size / bytesPerSample;
		// Drops a trailing partial frame. For example, 10 bytes of 16-bit stereo is 5 samples,
		// which is cut to 4.
		count -= count % channels;
		if( count > Integer.MAX_VALUE )
			throw new RuntimeException( "WavFile: too large" );
		data16 = new short[ (int)count ];

		byte[] block = new byte[ 65536 ];
		int n = 0;
		while( n < data16.length )
		{
			// At most 65536 bytes per pass: 32768 16-bit samples or 65536 8-bit ones.
			int samples = Math.min( data16.length - n, block.length / bytesPerSample );
			din.readFully( block, 0, samples * bytesPerSample );
			if( bits == 16 )
			{
				// Little-endian. The low byte is masked to unsigned, and the high byte keeps its
				// sign.
				for( int i=0; i<samples; i++ )
					data16[ n++ ] = (short)( ( block[ 2*i ] & 0xff ) | ( block[ 2*i+1 ] << 8 ));
			}
			else
			{
				// 0 becomes -32768, 128 becomes 0 and 255 becomes 32512.
				for( int i=0; i<samples; i++ )
					data16[ n++ ] = (short)( ( ( block[ i ] & 0xff ) - 128 ) << 8 );
			}
		}
	}

	/**
	 * Averages the channels of each frame into one sample. Returns this.
	 */
	WavFile convertMono()
	{
		if( channels > 1 )
		{
			int frames = data16.length / channels;
			short[] mono = new short[ frames ];
			int j = 0;
			for( int i=0; i<frames; i++ )
			{
				int sum = 0;
				for( int c=0; c<channels; c++ )
					sum += data16[ j++ ];
				// Division truncates toward zero, so ( 3 + -4 ) / 2 is 0. The sum fits an int even
				// for 65535 channels of -32768.
				mono[ i ] = (short)( sum / channels );
			}
			data16 = mono;
			channels = 1;
		}
		return this;
	}

	/**
	 * Resamples to f Hz by linear interpolation and sets freq. Returns this.
	 */
	WavFile convertFreq( int f )
	{
		// A rate of f <= 0, or the current rate, leaves the data unchanged.
		if( f <= 0 || f == freq )
			return this;

		int frames = data16.length / channels;
		// The long product avoids overflow. 44100 frames going from 44100 Hz to 22050 Hz give
		// 22050.
		int outFrames = (int)( (long)frames * f / freq );
		short[] out = new short[ outFrames * channels ];
		// Source frames per output frame, for example 2.0 when the rate is halved.
		double step = (double)freq / f;
		for( int i=0; i<outFrames; i++ )
		{
			double pos = i * step;
			// Clamped so the last output frames reuse the final source frame instead of reading
			// past it.
			int i0 = Math.min( (int)pos, frames - 1 );
			int i1 = Math.min( i0 + 1, frames - 1 );
			float t = (float)( pos - i0 );
			for( int c=0; c<channels; c++ )
			{
				int a = data16[ i0*channels + c ];
				int b = data16[ i1*channels + c ];
				// The result lies between a and b, so it stays in short range.
				out[ i*channels + c ] = (short)Math.round( a + ( b - a ) * t );
			}
		}
		data16 = out;
		freq = f;
		return this;
	}

	/**
	 * Adds mono samples offset, offset+1, ... times the 0..256 gains l and r into the interleaved
	 * stereo buffer, one frame per sample. Samples outside data16 add silence.
	 */
	void mix( int[] buffer, int offset, int l, int r )
	{
		short[] d = data16;
		// Number of stereo frames. An odd trailing int is left untouched.
		int n = buffer.length / 2;
		// A negative offset leaves the first -offset frames untouched.
		for( int k=Math.max( 0, -offset ); k<n; k++ )
		{
			int i = offset + k;
			if( i >= d.length )
				break;
			int s = d[ i ];
			// One product is at most 32768*256 = 8388608 in size, which leaves room in the int for
			// many added tracks.
			buffer[ 2*k ] += s * l;
			buffer[ 2*k+1 ] += s * r;
		}
	}

	private static boolean isTag( byte[] b, int at, String tag )
	{
		for( int i=0; i<4; i++ )
			if( b[ at+i ] != tag.charAt( i ))
				return false;
		return true;
	}

	private static int le16( byte[] b, int at )
	{
		return ( b[ at ] & 0xff ) | ( ( b[ at+1 ] & 0xff ) << 8 );
	}

	private static int le32( byte[] b, int at )
	{
		// If bit 31 is set the int is negative, so callers mask the result with 0xffffffffL.
		return le16( b, at ) | ( le16( b, at+2 ) << 16 );
	}

	private static void skip( InputStream in, long n ) throws IOException
	{
		while( n > 0 )
		{
			// skip may return 0 before the end. A single read() then tells a stall apart from end
			// of file.
			long k = in.skip( n );
			if( k <= 0 )
			{
				if( in.read() < 0 )
					throw new EOFException();
				k = 1;
			}
			n -= k;
		}
	}

}
