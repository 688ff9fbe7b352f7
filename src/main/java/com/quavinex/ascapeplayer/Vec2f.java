/*
 * Two-float vector; set(Vec3f) copies x and y, dropping z.
 */
package com.quavinex.ascapeplayer;

class Vec2f
{
	public float x = 0.0f;
	public float y = 0.0f;

	public void set( float x2, float y2 )
	{
		x = x2;
		y = y2;
	}
	
	public void set( Vec3f v )
	{
		x = v.x;
		y = v.y;
	}
	
}
