/*
 * Generates sustained GPU load by drawing a full-screen quad on every frame of the GLSurfaceView's
 * continuous render loop, with a fragment shader that runs 256 iterations of sin and cos for each
 * pixel. The view is its own renderer. The constructor asks for an OpenGL ES 2 context and
 * registers itself. onSurfaceCreated compiles, links and binds the program and points the pos
 * attribute at the quad. onSurfaceChanged sizes the viewport, and onDrawFrame advances the time
 * uniform and draws. The program, attribute and uniform set up once in onSurfaceCreated stay bound
 * for every later frame.
 */
package app.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the GPU busy: renders continuously a full-screen quad whose fragment shader runs a long
 * loop of trigonometry for every pixel.
 */
public class LoadSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String VERTEX_SHADER =
            "attribute vec2 pos;\n"
            + "void main() { gl_Position = vec4(pos, 0.0, 1.0); }\n";
    private static final String FRAGMENT_SHADER =
            "precision highp float;\n"
            + "uniform float time;\n"
            + "void main() {\n"
            + "  float v = 0.0;\n"
            + "  for (int i = 0; i < 256; i++) {\n"
            + "    v += sin(gl_FragCoord.x * 0.01 + time + float(i)) * cos(gl_FragCoord.y * 0.01 - time);\n"
            + "  }\n"
            + "  gl_FragColor = vec4(0.5 + 0.5 * sin(v), 0.3, 0.6, 1.0);\n"
            + "}\n";
    /**
     * Four corners in clip space as x,y pairs, in triangle-strip order: (-1,-1), (1,-1), (-1,1),
     * (1,1) form two triangles that cover the whole viewport.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private int timeUniform;
    private int frame;

    public LoadSurfaceView(Context context) {
        super(context);
        // Has to come before setRenderer, because the GLES20 calls and the GLSL ES 1.0 shaders
        // need an ES 2 context.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);

        // A direct buffer in native byte order, as glVertexAttribPointer reads client memory; 8
        // floats at 4 bytes each take 32 bytes.
        FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds after the put so that GL reads from the first float rather than from the end of
        // the buffer.
        quad.put(QUAD).position(0);
        int pos = GLES20.glGetAttribLocation(program, "pos");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad);
        timeUniform = GLES20.glGetUniformLocation(program, "time");
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Time rises by 0.05 per frame, so frame 20 sends 1.0 and the pattern shifts a little on
        // each draw.
        GLES20.glUniform1f(timeUniform, ++frame * 0.05f);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
