/*
 * Holds a 4x4 float matrix in column-major order (row r, column c sits at m[c*4+r], translation in
 * m[12..14]) and builds projection, translation, scale and rotation transforms by multiplying into
 * itself. Most operations fill the shared static scratch matrix temp and post-multiply this by it,
 * so each new transform acts in the matrix's local frame; the preRotate methods multiply on the
 * left instead. Every use of the static scratch objects is guarded by the lock on sync, which is
 * reentrant, so nested calls such as translate into multiply don't deadlock. Axis getters return
 * cached per-instance vectors that the next call overwrites.
 */
package com.quavinex.ascapeplayer;

class Matrix44f
{
	/**
	 * Single lock for all the static scratch matrices and vectors below; they are shared by every
	 * instance.
	 */
	private static final Matrix44f sync = new Matrix44f(); 
	private static Matrix44f temp = new Matrix44f();
	private static Matrix44f ma = new Matrix44f();
	private static Matrix44f mb = new Matrix44f();
	private static Vec3f normalize_x = new Vec3f();
	private static Vec3f normalize_y = new Vec3f();
	private static Vec3f normalize_z = new Vec3f();
	private static Vec3f normalize_w = new Vec3f();
	private static Matrix44f tempRoll = new Matrix44f();
	
	/**
	 * Lazily created return buffers for the axis getters, one set per instance, so two matrices'
	 * getters don't overwrite each other (roll relies on this).
	 */
	private Vec3f wtmp, xtmp, ytmp, ztmp;
	
	public float m[] = new float[16];
	
	Matrix44f()
	{
		identity();
	}
	
	public void set( Matrix44f rh )
	{
		for( int i=0; i<16; i++ )
			m[i] = rh.m[i];
	}
	
	/**
	 * Transposes the upper-left 3x3 of rh and leaves translation at zero, which inverts rh only
	 * when that block is a pure orthonormal rotation.
	 */
	public void setInverse( Matrix44f rh )
	{
		identity();
		m[0] = rh.m[0];
		m[1] = rh.m[4];
		m[2] = rh.m[8];
		m[4] = rh.m[1];
		m[5] = rh.m[5];
		m[6] = rh.m[9];
		m[8] = rh.m[2];
		m[9] = rh.m[6];
		m[10] = rh.m[10];
	}
	
	public void zero()
	{
		for( int i=0; i<16; i++ )
			m[i] = 0.0f;
	}
	
	public void identity()
	{
		zero();
		m[0] = m[5] = m[10] = m[15] = 1.0f;
	}
	
	/**
	 * Stores lh * rh in this. Both operands are copied to ma and mb before zeroing, so this may be
	 * lh or rh; without the copies zero() would wipe an aliased input. Result(row j, col i) sums
	 * lh(row j, col k) * rh(row k, col i).
	 */
	public void multiply( Matrix44f lh, Matrix44f rh )
	{
		synchronized( sync )
		{
			ma.set( lh );
			mb.set( rh );
			zero();
			for( int i=0; i<4; i++ )
				for( int j=0; j<4; j++ )
					for( int k=0; k<4; k++ )
						m[i*4+j] += ma.m[k*4+j] * mb.m[i*4+k];
		}
	}
	
	public void multiply( Matrix44f rh )
	{
		multiply( this, rh );
	}
	
	/**
	 * Post-multiplies by the transpose of rh's rotation, so rh must be a rotation for this to undo
	 * it.
	 */
	public void multiplyInverse( Matrix44f rh )
	{
		synchronized( sync )
		{
			temp.setInverse( rh );
			multiply( this, temp );
		}
	}
	
	/**
	 * Equal left/right, bot/top or near/far divides by zero. Example: left 0, right 800 gives m[0]
	 * 0.0025 and m[12] -1, mapping x 0..800 onto -1..1.
	 */
	public void ortho( float left, float right, float bot, float top, float near, float far )
	{
		zero();
		m[0] = 2.0f / (right-left);
		m[5] = 2.0f / (top-bot);
		m[10] = -2.0f / (far-near);
		m[12] = -(right+left) / (right-left);
		m[13] = -(top+bot) / (top-bot);
		m[14] = -(far+near) / (far-near);
		m[15] = 1;
	}
	
	public void ortho( float left, float right, float bot, float top )
	{
		ortho( left, right, bot, top, -1.0f, 1.0f );
	}
	
	/**
	 * fov is the vertical field of view in degrees, converted to radians before tan. Example: fov
	 * 90 gives f 1, so aspect 2 gives m[0] 0.5. m[11] -1 copies -z into w for the perspective
	 * divide.
	 */
	public void perspective( float fov, float aspect, float near, float far )
	{
		float f = 1.0f / (float)Math.tan( 0.5f * fov * 0.017453292519943295 );
		zero();
		m[0] = f/aspect;
		m[5] = f;
		m[10] = (far+near)/(near-far);
		m[14] = (2.0f*far*near)/(near-far);
		m[11] = -1.0f;
	}
	
	public void translate( float x, float y, float z )
	{
		synchronized( sync )
		{
			temp.identity();
			temp.m[12] = x;
			temp.m[13] = y;
			temp.m[14] = z;
			multiply( temp );
		}
	}
	
	public void scale( float s )
	{
		synchronized( sync )
		{
			temp.identity();
			temp.m[0] = s;
			temp.m[5] = s;
			temp.m[10] = s;
			multiply( temp );
		}
	}
	
	public void rotate( float[] r )
	{
		synchronized( sync )
		{
			temp.identity();
			temp.m[0] = r[0];
			temp.m[1] = r[1];
			temp.m[2] = r[2];
			temp.m[4] = r[3];
			temp.m[5] = r[4];
			temp.m[6] = r[5];
			temp.m[8] = r[6];
			temp.m[9] = r[7];
			temp.m[10] = r[8];
			multiply( temp );
		}
	}
	
	/**
	 * Angle is in radians; post-multiplied, so the rotation acts in the matrix's local frame.
	 */
	public void rotateX( float rad )
	{
		synchronized( sync )
		{
			temp.identity();
			temp.m[5] = (float)Math.cos( rad );
			temp.m[6] = (float)Math.sin( rad );
			temp.m[9] = -(float)Math.sin( rad );
			temp.m[10] = (float)Math.cos( rad );
			multiply( temp );
		}
	}
	
	public void rotateY( float rad )
	{
		synchronized( sync )
		{
			temp.identity();
			temp.m[0] = (float)Math.cos( rad );
			temp.m[2] = -(float)Math.sin( rad );
			temp.m[8] = (float)Math.sin( rad );
			temp.m[10] = (float)Math.cos( rad );
			multiply( temp );
		}
	}
	
	public void rotateZ( float rad )
	{
		synchronized( sync )
		{
			temp.identity();
			temp.m[0] = (float)Math.cos( rad );
			temp.m[1] = (float)Math.sin( rad );
			temp.m[4] = -(float)Math.sin( rad );
			temp.m[5] = (float)Math.cos( rad );
			multiply( temp );
		}
	}
	
	/**
	 * Left-multiplies (temp * this), so the rotation acts in the parent frame rather than the
	 * local one.
	 */
	public void preRotateX( float rad )
	{
		synchronized( sync )
		{
			temp.identity();
			temp.m[5] = (float)Math.cos( rad );
			temp.m[6] = (float)Math.sin( rad );
			temp.m[9] = -(float)Math.sin( rad );
			temp.m[10] = (float)Math.cos( rad );
			multiply( temp, this );
		}
	}
	
	public void preRotateY( float rad )
	{
		synchronized( sync )
		{
			temp.identity();
			temp.m[0] = (float)Math.cos( rad );
			temp.m[2] = -(float)Math.sin( rad );
			temp.m[8] = (float)Math.sin( rad );
			temp.m[10] = (float)Math.cos( rad );
			multiply( temp, this );
		}
	}
	
	public void preRotateZ( float rad )
	{
		synchronized( sync )
		{
			temp.identity();
			temp.m[0] = (float)Math.cos( rad );
			temp.m[1] = (float)Math.sin( rad );
			temp.m[4] = -(float)Math.sin( rad );
			temp.m[5] = (float)Math.cos( rad );
			multiply( temp, this );
		}
	}
	
	public boolean validateRotation()
	{
		return true;
	}
	
	/**
	 * Re-orthonormalizes the rotation part, keeping the direction of the z column and rebuilding x
	 * and y by cross products so accumulated float drift can't skew the basis; translation is
	 * reset to zero.
	 */
	public void normalize()
	{
		boolean error = true;
		synchronized( sync )
		{
			if( validateRotation())
			{
				error = false;
			}

			if( error )
			{
				Util.log( "Matrix44f reboot!" );
				debug( "bad matrix" );
				throw new RuntimeException( "MATRIX IS BROKEN" );
			}
			else
			{	
				Vec3f x = normalize_x;
				Vec3f y = normalize_y;
				Vec3f z = normalize_z;
				Vec3f w = normalize_w;
				
				x.set( m[0], m[1], m[2] );
				y.set( m[4], m[5], m[6] );
				z.set( m[8], m[9], m[10] );
				w.set( m[12], m[13], m[14] );
				
				// use third column to seed math!
				z.setNormalize();
				// Order matters: x needs the normalized z, and y is then rebuilt from z and the
				// new x.
				x.setCrossProdN( y, z );
				y.setCrossProdN( z, x );
				
				m[0] = x.x;
				m[1] = x.y;
				m[2] = x.z;
				m[3] = 0;
				m[4] = y.x;
				m[5] = y.y;
				m[6] = y.z;
				m[7] = 0;
				m[8] = z.x;
				m[9] = z.y;
				m[10] = z.z;
				m[11] = 0;
				m[12] = 0;
				m[13] = 0;
				m[14] = 0;
				m[15] = 1;
			}
		}
	}
	
	/**
	 * Prints four entries per line in storage order, so each printed line is one column.
	 */
	public void debug( String name )
	{
		String s = name;
		for( int i=0; i<16; i++ )
		{
			if( i%4 == 0 )
				s += "\n.    ";
			s += String.format( "%+5.2f  ", m[i] );
		}
		Util.log( s );
	}
	
	public void setX( Vec3f x )
	{
		m[0] = x.x;
		m[1] = x.y;
		m[2] = x.z;
	}
	
	public void setY( Vec3f y )
	{
		m[4] = y.x;
		m[5] = y.y;
		m[6] = y.z;
	}
	
	public void setZ( Vec3f z )
	{
		m[8] = z.x;
		m[9] = z.y;
		m[10] = z.z;
	}
	
	public void setW( Vec3f w )
	{
		m[12] = w.x;
		m[13] = w.y;
		m[14] = w.z;
	}

	/**
	 * The returned vector is overwritten by the next getX on this instance; copy it if an earlier
	 * value must survive.
	 */
	public Vec3f getX()
	{
		synchronized( sync )
		{
			if( xtmp == null )
				xtmp = new Vec3f();
			
			xtmp.set( m[0], m[1], m[2] );
			return xtmp;
		}
	}
	
	public Vec3f getY()
	{
		synchronized( sync )
		{			
			if( ytmp == null )
				ytmp = new Vec3f();
			
			ytmp.set( m[4], m[5], m[6] );
			return ytmp;
		}
	}
	
	public Vec3f getZ()
	{
		synchronized( sync )
		{
			if( ztmp == null )
				ztmp = new Vec3f();
			
			ztmp.set( m[8], m[9], m[10] );
			return ztmp;
		}
	}
  
	public Vec3f getW()
	{
		synchronized( sync )
		{
			if( wtmp == null )
				wtmp = new Vec3f();
				
			wtmp.set( m[12], m[13], m[14] );
			return wtmp;
		}
	}
	
	/**
	 * Replaces the matrix with yaw about y, then pitch about x, then roll about z, each in the
	 * frame left by the previous step; pitch and roll are negated first.
	 */
	public void setYawPitchRoll( float yaw, float pitch, float roll )
	{
		identity();
		rotateY( yaw );
		rotateX( -pitch );
		rotateZ( -roll );
	}
	
	public float yaw()
	{
		return getZ().yaw();
	}
	
	public float pitch()
	{
		return getZ().pitch();
	}
	
	/**
	 * Builds a roll-free matrix with the same yaw and pitch, then measures this matrix's y axis
	 * against that matrix's x and y axes; atan2 of the two is the roll. With zero roll on an
	 * orthonormal matrix dx is 0 and dy is 1, giving 0.
	 */
	public float roll()
	{
		synchronized( sync ) 
		{
			float y = yaw();
			float p = pitch();
			tempRoll.setYawPitchRoll( y, p, 0 );
			// yv is this instance's buffer, separate from tempRoll's, so the next two getter calls
			// don't overwrite it.
			Vec3f yv = getY();
			float dx = tempRoll.getX().dotProduct( yv );
			float dy = tempRoll.getY().dotProduct( yv );
			return (float)Math.atan2( dx, dy );
		}
	}
	
	/**
	 * Components of s are read into locals first, so d and s may be the same vector.
	 */
	void xformVector( Vec3f d, Vec3f s )
	{
		// rotate only, translation is ignored
		float x = s.x, y = s.y, z = s.z;
		d.x = m[0]*x + m[4]*y + m[8]*z;
		d.y = m[1]*x + m[5]*y + m[9]*z;
		d.z = m[2]*x + m[6]*y + m[10]*z;
	}

	public static void unitTest()
	{
	}

}
