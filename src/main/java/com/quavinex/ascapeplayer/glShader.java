/*
 * Wraps an OpenGL ES 2.0 program built from a vertex and fragment shader source pair, and keeps
 * the locations of its pos, color and texCoord attributes and its tex and matrix uniforms for the
 * drawing code. The constructor compiles both sources, links them and only then queries the
 * locations, so a failed compile or link ends in a RuntimeException before any location is read.
 * Three built-in programs (flat vertex color, 2D texture times color, external video texture times
 * color) are built on first request and cached on the JsScene. The static set makes a program
 * current on both the scene and the GL context and pushes its sampler unit and stored matrix,
 * while setMatrix reaches the GPU only while its own program is the scene's current one.
 */
package com.quavinex.ascapeplayer;

import android.opengl.GLES20;

class glShader
{
    /**
     * Compile-time switch read by the three built-in getters; when it is false they leave the
     * vertex source empty.
     */
    static final boolean useMatrix = true;

    JsScene scene;
    /**
     * CPU-side copy of the last matrix given to setMatrix; set re-sends it whenever this program
     * becomes current, because a uniform value belongs to the program object and is not shared
     * between programs.
     */
    Matrix44f matrix = new Matrix44f();
    float angle = 0;

    /**
     * Locations start at -1, the value GL returns for a name the program does not use, so callers
     * test for >= 0 before relying on one.
     */
    public         int posLocation = -1;
    public         int colorLocation = -1;
    public         int texCoordLocation = -1;

    public         int textureUniform = -1;
    public         int matrixUniform = -1;

    /**
     * GL object names filled by compile and link; link reads both shader handles, so the
     * constructor has to compile before it links.
     */
    private        int vertexShaderHandle;
    private        int fragmentShaderHandle;

    private        int programHandle;

    /////////////////////////////////////////////////////////////////////////////////
    
    glShader( JsScene parent )
    {
        // Only attaches the scene; no program is built, so programHandle stays 0 and every
        // location stays -1.
        scene = parent;
    }
    
    /**
     * The order is fixed: link reads the two shader handles set just before it, and attribute and
     * uniform queries need a linked program. Any compile or link failure throws from inside those
     * calls, so a constructed object always holds a linked program.
     */
    public glShader( JsScene parent, String vertex, String fragment )
    {
        Util.logEnter( "glShader" );

        scene             = parent;

        vertexShaderHandle = compile( GLES20.GL_VERTEX_SHADER  , vertex );
        Util.log( "vertex = "+vertexShaderHandle );
        
        fragmentShaderHandle = compile( GLES20.GL_FRAGMENT_SHADER, fragment );
        Util.log( "fragment = "+fragmentShaderHandle );
        
        programHandle = link();
        Util.log( "program = "+programHandle );

        // A location is -1 if the name is absent from the linked program; the diffuse program, for
        // example, declares no texCoord, so texCoordLocation stays -1 and glVertexBuffer.draw
        // skips that array.
        posLocation      = GLES20.glGetAttribLocation( programHandle, "pos" );
        colorLocation    = GLES20.glGetAttribLocation( programHandle, "color" );
        texCoordLocation = GLES20.glGetAttribLocation( programHandle, "texCoord" );
        
        Util.log( "posLocation = "+posLocation );
        Util.log( "colorLocation = "+colorLocation );
        Util.log( "texCoordLocation = "+texCoordLocation );

        // A result of -1 here makes set skip the sampler assignment for this program.
        textureUniform = GLES20.glGetUniformLocation( programHandle, "tex" );

        Util.log( "textureUniform = "+textureUniform );

        matrixUniform = GLES20.glGetUniformLocation( programHandle, "matrix" );

        Util.log( "matrixUniform = "+matrixUniform );

        Util.logLeave();
    }

    /**
     * Records the shader on the scene before touching GL, because setMatrix uploads only when
     * scene.currentShader is itself. Passing null clears the record but issues no glUseProgram, so
     * whatever program was bound stays bound in GL.
     */
    public static void set( JsScene parent, glShader shader )
    {
        Util.glCheckError();

        parent.currentShader = shader;

        if( parent.currentShader != null )
        {
            GLES20.glUseProgram( parent.currentShader.programHandle );
            Util.glCheckError();

            if( parent.currentShader.textureUniform >= 0 )
            {
                // Points the sampler uniform at texture unit 0, where glTexture.set's bind lands
                // if no other unit has been made active.
                GLES20.glUniform1i( parent.currentShader.textureUniform, 0 );
                Util.glCheckError();
            }

            if( parent.currentShader.matrixUniform >= 0 )
            {
                // Re-sends the stored matrix; the upload goes through now because currentShader
                // was updated above.
                parent.currentShader.setMatrix( parent.currentShader.matrix );
                Util.glCheckError();
            }
        }

        Util.glCheckError();    }

    /**
     * Creates a shader object of the given type, compiles the source and reads GL_COMPILE_STATUS.
     * On failure the info log goes to Util.log, the object is deleted and a RuntimeException is
     * thrown, so the caller never receives 0.
     */
    public final int compile( int shaderType, String source )
    {
        Util.log( "shader compile:\n"+source );

        int result = GLES20.glCreateShader( shaderType );

        if( result != 0 )
        {
            GLES20.glShaderSource( result, source );
            GLES20.glCompileShader( result );
            
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv( result, GLES20.GL_COMPILE_STATUS, compileStatus, 0 );
            
            if ( compileStatus[0] == 0 )
            {
                Util.log(GLES20.glGetShaderInfoLog(result));
                GLES20.glDeleteShader(result);
                result = 0;
            }
        }

        if( result == 0 )
        {
            throw new RuntimeException( "Error creating vertex shader." );
        }

        return result;
    }

    /**
     * Attaches both compiled shaders to a new program and links it; a zero link status logs the
     * info log, deletes the program and throws, so any returned handle is nonzero and linked.
     */
    public int link()
    {
        // This local shadows the field of the same name; the constructor stores the returned value
        // into the field.
        int programHandle = GLES20.glCreateProgram();
            
        if ( programHandle != 0 ) 
        {
            // Bind the vertex shader to the program.
            GLES20.glAttachShader( programHandle, vertexShaderHandle );             
                
            // Bind the fragment shader to the program.
            GLES20.glAttachShader( programHandle, fragmentShaderHandle );
                
            // Link the two shaders together into a program.
            GLES20.glLinkProgram( programHandle ); 
                
            // Get the link status.
            final int[] linkStatus = new int[1]; 
            GLES20.glGetProgramiv( programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0 );  
                
            // If the link failed, delete the program.
            if ( linkStatus[0] == 0 )
            {                 
                Util.log( GLES20.glGetProgramInfoLog( programHandle ) );
                GLES20.glDeleteProgram( programHandle );
                programHandle = 0;
            }
        }
            
        if ( programHandle == 0 )
        {
            throw new RuntimeException( "Error creating program." );
        }
        
        return programHandle;
    }

    /**
     * Always keeps a copy in matrix, but calls glUniformMatrix4fv only while this program is the
     * scene's current one, because a uniform upload applies to the program in use. A matrix set on
     * an inactive program waits until set re-sends the copy.
     */
    public void setMatrix( Matrix44f value )
    {
        this.matrix.set( value );

        if( scene != null && scene.currentShader == this )
        {
            // GL reads the 16 floats of matrix.m as column-major since transpose is false (GLES
            // 2.0 accepts only false); with matrixUniform at -1 GL ignores the call.
            GLES20.glUniformMatrix4fv( matrixUniform, 1, false, matrix.m, 0 );
        }
    }

    /**
     * Each setX fetches the matching cached program, building it on first use, and makes it
     * current.
     */
    public static void setDiffuse( JsScene parent )
    {
        set( parent, getDiffuse( parent ) );
    }

    public static void setTexture( JsScene parent )
    {
        set( parent, getTexture( parent ) );
    }
		
    public static void setVideo( JsScene parent )
    {
        set( parent, getVideo( parent ) );
    }

    /**
     * The source strings are assembled on each call but compiled only the first time; afterwards
     * the program cached in parent.defaultDiffuse is returned. Fragment color is the interpolated
     * per-vertex color, with no texture.
     */
    public static glShader getDiffuse( JsScene parent )
    {
        String vertex = "";

        if( useMatrix )
        {
            vertex += "uniform mat4 matrix;\n";
            vertex += "attribute vec3 pos;\n";
            vertex += "attribute vec4 color;\n";
            vertex += "varying vec4 v_color;\n";
                
            vertex += "void main()";
            vertex += "{\n";
            vertex += "    gl_Position = matrix * vec4( pos, 1.0 );\n";
            vertex += "    v_color = color;\n";
            vertex += "}\n";
        }
            
        String fragment = "";
        // GLSL ES fragment shaders have no default float precision, so one has to be declared
        // before any float is used.
        fragment += "precision mediump float;\n";
        fragment += "varying vec4 v_color;\n";
        fragment += "void main()";
        fragment += "{\n";
        fragment += "    gl_FragColor = v_color;\n";
        fragment += "}\n";
        
        if( parent.defaultDiffuse != null )
        {
            return parent.defaultDiffuse;
        }

        parent.defaultDiffuse = new glShader( parent, vertex, fragment );

        return parent.defaultDiffuse;
    }

    /**
     * Fragment color is the 2D texture sample at the interpolated coordinate multiplied by the
     * vertex color, so a vertex color of (1,1,1,1) shows the texture unchanged and an alpha of 0.5
     * halves its opacity. The program is cached in parent.defaultTexture.
     */
    public static glShader getTexture( JsScene parent )
    {
        String vertex = "";

        if( useMatrix )
        {
            vertex += "uniform mat4 matrix;\n";
            vertex += "attribute vec3 pos;\n";
            vertex += "attribute vec4 color;\n";
            vertex += "attribute vec2 texCoord;\n";
            vertex += "varying vec4 v_color;\n";
            vertex += "varying vec2 v_texCoord;\n";
                
            vertex += "void main()";
            vertex += "{\n";
            vertex += "    gl_Position = matrix * vec4( pos, 1.0 );\n";
            vertex += "    v_color = color;\n";
            vertex += "    v_texCoord = texCoord;\n";
            vertex += "}\n";
        }
            
        String fragment = "";
        fragment += "precision mediump float;\n"; 
        fragment += "uniform sampler2D texture;\n";
        fragment += "varying vec4 v_color;\n";
        fragment += "varying vec2 v_texCoord;\n";

        fragment += "void main()";
        fragment += "{\n";

        fragment += "    gl_FragColor = texture2D(texture, v_texCoord) * v_color;\n";
        fragment += "}\n";
        
        if( parent.defaultTexture != null )
        {
            return parent.defaultTexture;
        }

        parent.defaultTexture = new glShader( parent, vertex, fragment );

        return parent.defaultTexture;
    }

    /**
     * Same vertex stage as getTexture, but the sampler is a samplerExternalOES, the sampler type
     * that reads a texture filled by a SurfaceTexture, matching glTexture's video binding to
     * GL_TEXTURE_EXTERNAL_OES. The program is cached in parent.defaultVideo.
     */
    public static glShader getVideo( JsScene parent )
    {
        String vertex = "";

        if( useMatrix )
        {
            vertex += "uniform mat4 matrix;\n";
            vertex += "attribute vec3 pos;\n";
            vertex += "attribute vec4 color;\n";
            vertex += "attribute vec2 texCoord;\n";
            vertex += "varying vec4 v_color;\n";
            vertex += "varying vec2 v_texCoord;\n";
                
            vertex += "void main()";
            vertex += "{\n";
            vertex += "    gl_Position = matrix * vec4( pos, 1.0 );\n";
            vertex += "    v_color = color;\n";
            vertex += "    v_texCoord = texCoord;\n";
            vertex += "}\n";
        }
            
        String fragment = "";
        // An #extension directive must come before any other tokens in the shader, so it is
        // emitted first.
        fragment += "#extension GL_OES_EGL_image_external : require\n";
        fragment += "precision mediump float;\n";  
        fragment += "uniform samplerExternalOES texture;\n";
        fragment += "varying vec4 v_color;\n";
        fragment += "varying vec2 v_texCoord;\n";
        fragment += "void main()";
        fragment += "{\n";
        fragment += "    gl_FragColor = texture2D(texture, v_texCoord) * v_color;\n";
        fragment += "}\n";
        
        if( parent.defaultVideo != null )
        {
            return parent.defaultVideo;
        }

        parent.defaultVideo = new glShader( parent, vertex, fragment );

        return parent.defaultVideo;
    }
}
