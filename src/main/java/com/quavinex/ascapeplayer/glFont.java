package com.quavinex.ascapeplayer;

import android.opengl.GLES20;

/**
 * Fixed-cell bitmap font: the image is a 16x16 grid of glyph cells indexed by character code,
 * row by row from the top left (cell 65 is 'A'). Text is drawn in HUD units through
 * glMatrixStack.m.
 */
class glFont
{
	private static final int GRID = 16;
	private static final int MAX_CHARS = 256;	// longer strings are cut off

	// glyph cell size and advance in HUD units; the HUD is 30 units tall
	private static final float SIZE = 1.5f;

	private JsScene scene;
	private glTexture texture;
	private glVertexBuffer vb;

	/**
	 * Private. Instances come from load.
	 */
	private glFont( JsScene parent, glTexture tex )
	{
		scene = parent;
		texture = tex;
		// six vertices a character, plus one because glVertexBuffer asserts count < capacity
		vb = new glVertexBuffer( parent, MAX_CHARS * 6 + 1 );
	}

	/**
	 * Loads the glyph image through glTexture.load (file path, then asset). Never returns null; if
	 * the image is missing, draw() does nothing.
	 */
	static glFont load( JsScene parent, String name )
	{
		glTexture tex = glTexture.load( parent, name );
		if( tex == null )
			Util.log( "glFont: cannot load " + name );
		return new glFont( parent, tex );
	}

	/**
	 * Draws text in white with its top-left corner at ( x, y ), in the units of the current
	 * glMatrixStack.m (HUD: y down). Spaces and control characters only advance.
	 */
	void draw( float x, float y, String text )
	{
		if( texture == null || text == null )
			return;

		int n = Math.min( text.length(), MAX_CHARS );
		float cell = 1.0f / GRID;

		scene.setDefaultMaterial( texture );
		vb.reset( GLES20.GL_TRIANGLES );
		vb.color( 1.0f, 1.0f, 1.0f, 1.0f );

		int quads = 0;
		for( int i=0; i<n; i++ )
		{
			int ch = text.charAt( i );
			// x comes from the index, so skipped characters still take a cell. The third character
			// starts at x + 3.0.
			float x0 = x + i * SIZE;
			float x1 = x0 + SIZE;
			float y1 = y + SIZE;
			if( ch <= ' ' )
				continue;
			// Codes past 255 have no cell and are shown as '?'.
			if( ch >= GRID * GRID )
				ch = '?';

			// texCoord (0,0) is the image's top-left, as in JsScene.drawSprite
			float u0 = ( ch % GRID ) * cell;
			// 'A' (65) is column 1, row 4: u0 = 0.0625, v0 = 0.25.
			float v0 = ( ch / GRID ) * cell;
			float u1 = u0 + cell;
			float v1 = v0 + cell;

			// Two triangles per glyph: top-left, top-right, bottom-left, then top-right,
			// bottom-right, bottom-left.
			vb.texCoord( u0, v0 );
			vb.vertex( x0, y );
			vb.texCoord( u1, v0 );
			vb.vertex( x1, y );
			vb.texCoord( u0, v1 );
			vb.vertex( x0, y1 );

			vb.texCoord( u1, v0 );
			vb.vertex( x1, y );
			vb.texCoord( u1, v1 );
			vb.vertex( x1, y1 );
			vb.texCoord( u0, v1 );
			vb.vertex( x0, y1 );
			quads++;
		}

		// A string made only of spaces draws nothing.
		if( quads > 0 )
			vb.draw();
	}

}
