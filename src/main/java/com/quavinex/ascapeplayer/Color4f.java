package com.quavinex.ascapeplayer;

/**
 * RGBA colour, 0..1 per channel; opaque white at first.
 */
class Color4f
{
	public float r = 1.0f;
	public float g = 1.0f;
	public float b = 1.0f;
	public float a = 1.0f;

	/**
	 * Also resets alpha to 1, so an alpha from an earlier set( r, g, b, a ) does not carry over.
	 */
	public void set( float r2, float g2, float b2 )
	{
		set( r2, g2, b2, 1.0f );
	}

	/**
	 * Values are stored as given, and nothing clamps them to 0..1.
	 */
	public void set( float r2, float g2, float b2, float a2 )
	{
		r = r2;
		g = g2;
		b = b2;
		a = a2;
	}

}
