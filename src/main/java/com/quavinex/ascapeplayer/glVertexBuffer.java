/*
 * Collects vertices into a direct, native-order float buffer in immediate-mode style and draws
 * them with glDrawArrays through the scene's current shader. Each vertex is 9 interleaved floats
 * (position, color, texture coordinate): color and texCoord only store pending values in
 * tempVertex, which vertex() writes out with the new position, so they must come before the vertex
 * they apply to and carry over to later ones. reset picks the primitive and empties the batch, and
 * draw points the attributes at float offsets 0, 3 and 7 with a 36-byte stride.
 */
package com.quavinex.ascapeplayer;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class glVertexBuffer
{
    JsScene scene;
    
    public class Vertex
    {
        public Vec3f     pos = new Vec3f();
        public Color4f   color = new Color4f();
        public Vec2f     texCoord = new Vec2f();
    };
	
    /**
     * Default capacity of 4096 vertices, which init turns into 4096 × 9 × 4 = 147456 bytes.
     */
    public final int MAX_VERTEX        = 1024 * 4;
    public final int FLOATS_PER_VERTEX = 3 + 4 + 2; // 3 pos + 4 color + 2 texCoord
    public final int BYTES_PER_FLOAT   = 4;
	
    private FloatBuffer floatBuffer;

    private int primitiveType = 0;
    private int maxVertex     = 0;
    private int vertexCount   = 0;

    private Vertex tempVertex = new Vertex();

    public final int POSITION_HANDLE = 0;
    public final int COLOR_HANDLE    = 0;

    public glVertexBuffer( JsScene parent )
    {
        init( parent, MAX_VERTEX );
    }

    public glVertexBuffer( JsScene parent, int count )
    {
        init( parent, count );
    }

    private void init( JsScene parent, int count )
    {
        scene = parent;
        maxVertex = count;
        vertexCount = 0;
        // Direct, native-order storage is used because glVertexAttribPointer with a Buffer hands
        // GL memory outside the Java heap in the byte order the GPU expects.
        floatBuffer = ByteBuffer.allocateDirect( count * FLOATS_PER_VERTEX * BYTES_PER_FLOAT ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
    }

    /**
     * Starts a new batch; old floats stay in the buffer and are overwritten as vertices are added
     * again.
     */
    public void reset( int primitive )
    {
        primitiveType = primitive;
        vertexCount = 0;
    }

    /**
     * Needs a current shader on the scene; it first uploads the matrix from glMatrixStack.m. The
     * Buffer form of glVertexAttribPointer reads from the buffer's current position, which is why
     * the position is moved to 0, 3 and 7 before each attribute.
     */
    public void draw()
    {
        Util.glCheckError();
        assert primitiveType != 0;

        glShader shader = scene.currentShader;

        shader.setMatrix( glMatrixStack.m );

        floatBuffer.position( 0 );
        GLES20.glVertexAttribPointer( shader.posLocation, 3, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * BYTES_PER_FLOAT, floatBuffer );
        GLES20.glEnableVertexAttribArray( shader.posLocation );
         
        Util.glCheckError();
        
        floatBuffer.position( 3 );
        GLES20.glVertexAttribPointer( shader.colorLocation, 4, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * BYTES_PER_FLOAT, floatBuffer );
        GLES20.glEnableVertexAttribArray( shader.colorLocation );

        Util.glCheckError();

        // Programs without a texCoord attribute, such as the diffuse one, report -1, so this array
        // is enabled only when the program uses it.
        if( shader.texCoordLocation >= 0 )
        {
            floatBuffer.position( 7 );
            GLES20.glVertexAttribPointer( shader.texCoordLocation, 2, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * BYTES_PER_FLOAT, floatBuffer );
            GLES20.glEnableVertexAttribArray( shader.texCoordLocation );
            
            Util.glCheckError();
        }

        GLES20.glDrawArrays( primitiveType, 0, vertexCount );

        Util.glCheckError();
    }

    public void vertex( Vec3f v ) { vertex( v.x, v.y, v.z ); }
    public void vertex( float x, float y ) { vertex( x, y, 0 ); }
    public void vertex( float x, float y, float z )
    {
        tempVertex.pos.set( x, y, z );

        // Absolute puts are used, so the buffer position set by draw does not matter; for example
        // the third vertex (vertexCount 2) fills floats 18 to 26.
        int offset = FLOATS_PER_VERTEX * vertexCount;

        ++vertexCount;

        assert vertexCount < maxVertex;

        floatBuffer.put( offset + 0, tempVertex.pos.x );
        floatBuffer.put( offset + 1, tempVertex.pos.y );
        floatBuffer.put( offset + 2, tempVertex.pos.z );

        floatBuffer.put( offset + 3, tempVertex.color.r );
        floatBuffer.put( offset + 4, tempVertex.color.g );
        floatBuffer.put( offset + 5, tempVertex.color.b );
        floatBuffer.put( offset + 6, tempVertex.color.a );

        floatBuffer.put( offset + 7, tempVertex.texCoord.x );
        floatBuffer.put( offset + 8, tempVertex.texCoord.y );
    }

    public void color( float r, float g, float b )
    {
        tempVertex.color.set( r, g, b );
    }

    public void color( float r, float g, float b, float a )
    {
        tempVertex.color.set( r, g, b, a );
    }

    public void texCoord( float x, float y )
    {
        tempVertex.texCoord.set( x, y );
    }

};
