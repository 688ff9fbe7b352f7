/*
 * Keeps the last 300 x, y and z samples, each clamped to [-1,1], and draws them as red, green and
 * blue line strips with sample index as the horizontal axis. push shifts every array one slot
 * toward index 0 and writes the new sample at N-1, so the newest value sits at the right end and
 * the graph scrolls leftward.
 */
package com.quavinex.ascapeplayer;

import android.opengl.GLES20;

class JsHistory
{
	static final int N=300;
	float [] xdata = new float[N];
	float [] ydata = new float[N];
	float [] zdata = new float[N];
	JsScene scene;
	glVertexBuffer vb;
	JsHistory( JsScene scene )
	{
		this.scene=scene;
		vb=new glVertexBuffer(scene);
	}
	void push( float x, float y, float z )
	{
		for( int i=0; i<N-1; i++ )
		{
			this.xdata[i]=this.xdata[i+1];
			this.ydata[i]=this.ydata[i+1];
			this.zdata[i]=this.zdata[i+1];
		}
		this.xdata[N-1] = Util.clamp(x,-1,1);
		this.ydata[N-1] = Util.clamp(y,-1,1);
		this.zdata[N-1] = Util.clamp(z,-1,1);
	}
	void draw()
	{
		this.scene.setDefaultMaterial();
		Matrix44f m= new Matrix44f();
		m.ortho(0, N-1, -1, 1);
		this.scene.currentShader.setMatrix(m);
		
		vb.reset(GLES20.GL_LINE_STRIP);
		vb.color(1,0,0);
		for( int i=0; i<N; i++ )
		{
			vb.vertex(i, this.xdata[i]);
		}
		vb.draw();
		vb.reset(GLES20.GL_LINE_STRIP);
		vb.color(0,1,0);
		for( int i=0; i<N; i++ )
		{
			vb.vertex(i, this.ydata[i]);
		}
		vb.draw();
		vb.reset(GLES20.GL_LINE_STRIP);
		vb.color(0,0,1);
		for( int i=0; i<N; i++ )
		{
			vb.vertex(i, this.zdata[i]);
		}
		vb.draw();
	}
}
