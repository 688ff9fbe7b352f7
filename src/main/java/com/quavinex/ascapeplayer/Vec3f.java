package com.quavinex.ascapeplayer;

/**
 * Mutable three-component float vector. The set methods write the result into this vector.
 */
class Vec3f
{
	public float x = 0.0f;
	public float y = 0.0f;
	public float z = 0.0f;

	Vec3f()
	{
	}

	Vec3f( float x, float y, float z )
	{
		set( x, y, z );
	}

	public void set( float x2, float y2, float z2 )
	{
		x = x2;
		y = y2;
		z = z2;
	}

	/**
	 * this = v*s; returns this so that add() calls can be chained.
	 */
	public Vec3f set( Vec3f v, float s )
	{
		set( v.x*s, v.y*s, v.z*s );
		return this;
	}

	/**
	 * this += v. Returns this so that calls can be chained.
	 */
	public Vec3f add( Vec3f v )
	{
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}

	/**
	 * this += v*s
	 */
	public Vec3f add( Vec3f v, float s )
	{
		x += v.x*s;
		y += v.y*s;
		z += v.z*s;
		return this;
	}

	public float length()
	{
		return (float)Math.sqrt( x*x + y*y + z*z );
	}

	/**
	 * A zero vector is left unchanged rather than turned into NaNs.
	 */
	public void setNormalize()
	{
		float len = length();
		if( len > 0.0f )
			setScale( 1.0f / len );
	}

	/**
	 * this = normalize( a x b ), right-handed. a and b are read into locals first, so either may
	 * be this.
	 */
	public void setCrossProdN( Vec3f a, Vec3f b )
	{
		float cx = a.y*b.z - a.z*b.y;
		float cy = a.z*b.x - a.x*b.z;
		float cz = a.x*b.y - a.y*b.x;
		set( cx, cy, cz );
		// Parallel or zero inputs give a zero cross product, which stays zero here instead of
		// becoming NaN.
		setNormalize();
	}

	/**
	 * this = a + (b-a)*t, component by component, so a or b may be this.
	 */
	public void setLerp( Vec3f a, Vec3f b, float t )
	{
		set( Util.lerp( a.x, b.x, t ), Util.lerp( a.y, b.y, t ), Util.lerp( a.z, b.z, t ));
	}

	/**
	 * Scales in place. Unlike set( v, s ) it returns nothing, so it cannot be chained.
	 */
	public void setScale( float s )
	{
		x *= s;
		y *= s;
		z *= s;
	}

	/**
	 * For two unit vectors this is the cosine of the angle between them.
	 */
	public float dotProduct( Vec3f v )
	{
		return x*v.x + y*v.y + z*v.z;
	}

	/**
	 * Heading around the y axis, 0 along +z. For the z axis of setYawPitchRoll( yaw, pitch, roll ),
	 * which is ( sin yaw cos pitch, sin pitch, cos yaw cos pitch ), this gives yaw back.
	 */
	public float yaw()
	{
		// atan2 takes the sine side first, so ( 1, 0, 0 ) gives pi/2. The result lies in -pi..pi.
		return (float)Math.atan2( x, z );
	}

	/**
	 * Elevation of a unit vector, -pi/2..pi/2; y is clamped so rounding past 1 gives no NaN.
	 */
	public float pitch()
	{
		return (float)Math.asin( Util.clamp( y, -1.0f, 1.0f ));
	}

	/**
	 * Checks the vector helpers and that Matrix44f.yaw/pitch/roll undo setYawPitchRoll. Runs from
	 * every AscapePlayer constructor, so it uses neither Util.context nor GL.
	 */
	public static void unitTest()
	{
		Util.logEnter( "Vec3f.unitTest" );

		Vec3f a = new Vec3f( 1, 0, 0 );
		Vec3f b = new Vec3f( 0, 2, 0 );
		Vec3f c = new Vec3f();
		c.setCrossProdN( a, b );
		// x cross y is +z, and the normalize removes the length 2 of b.
		Util.jsassertEqual( c.z, 1.0f, "x cross y" );
		Util.jsassertEqual( c.length(), 1.0f, "cross length" );
		Util.jsassertEqual( c.dotProduct( a ), 0.0f, "cross dot" );
		// b*0.5 = ( 0, 1, 0 ), plus 2a gives ( 2, 1, 0 ), plus a gives ( 3, 1, 0 ).
		c.set( b, 0.5f ).add( a, 2.0f ).add( a );
		Util.jsassertEqual( c.x, 3.0f, "set add x" );
		Util.jsassertEqual( c.y, 1.0f, "set add y" );
		// c is both input and output. Halfway from ( 3, 1, 0 ) to ( 1, 0, 0 ) is ( 2, 0.5, 0 ).
		c.setLerp( c, a, 0.5f );
		Util.jsassertEqual( c.x, 2.0f, "lerp x" );
		Util.jsassertEqual( c.y, 0.5f, "lerp y" );

		// yaw, pitch, roll; pitch stays inside +-pi/2, where yaw is defined
		float[][] cases = {
			{ 0.0f, 0.0f, 0.0f },
			{ 0.3f, 1.2f, -1.4f },
			{ -0.7f, -1.4f, 2.5f },
			{ 2.5f, 0.5f, -3.0f },
			{ -3.0f, -0.2f, 0.3f },
		};
		Matrix44f m = new Matrix44f();
		for( float[] ypr : cases )
		{
			m.setYawPitchRoll( ypr[0], ypr[1], ypr[2] );
			Util.jsassertEqualAngle( m.yaw(), ypr[0], "yaw" );
			Util.jsassertEqualAngle( m.pitch(), ypr[1], "pitch" );
			Util.jsassertEqualAngle( m.roll(), ypr[2], "roll" );
		}

		Util.logLeave();
	}

}
