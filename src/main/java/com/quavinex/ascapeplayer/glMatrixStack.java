package com.quavinex.ascapeplayer;

import java.util.ArrayList;

/**
 * The one current transform, uploaded by every glVertexBuffer.draw(). push() saves a copy and
 * pop() copies it back into the same m, so references to m stay valid. GL thread only.
 */
class glMatrixStack
{
	public static final Matrix44f m = new Matrix44f();

	// saved copies, kept for reuse so push does not allocate each frame
	private static final ArrayList<Matrix44f> saved = new ArrayList<Matrix44f>();
	private static int depth = 0;

	public static void push()
	{
		// Grows only at a new maximum depth. Later pushes to that depth reuse the matrix.
		if( depth == saved.size() )
			saved.add( new Matrix44f() );
		saved.get( depth ).set( m );
		depth++;
	}

	public static void pop()
	{
		depth--;
		// depth indexes the copy saved by the matching push.
		m.set( saved.get( depth ));
	}

}
