/*
 * Holds the GLSL source shared by Circle3D and Cross3D, the RGBA colour constants they and the
 * renderer use, and a helper that compiles one shader.
 */
package com.tortevia.tictactoenew.graphics;

import android.opengl.GLES20;

public class GraphicsUtils {
    /**
     * Multiplies each position by uMVPMatrix and passes the per-vertex aColor on as vColor; these
     * names must match the lookups in the shape classes.
     */
    public static final String VERTEX_SHADER_CODE =
            "uniform mat4 uMVPMatrix;"
            + "attribute vec4 vPosition;"
            + "attribute vec4 aColor;"
            + "varying vec4 vColor;"
            + "void main() {"
            + "  gl_Position = uMVPMatrix * vPosition;"
            + "  vColor = aColor;"
            + "}";
    /**
     * Writes the interpolated vColor unchanged, so colours blend across a face between its
     * vertices.
     */
    public static final String FRAGMENT_SHADER_CODE =
            "precision mediump float;"
            + "varying vec4 vColor;"
            + "void main() {"
            + "    gl_FragColor = vColor;"
            + "}";

    /**
     * RGBA components in the 0 to 1 range.
     */
    public static final float RED_COLOR[] = new float[] {1f, 0.5f, 0.5f, 1f};
    public static final float YELLOW_COLOR[] = new float[] {1f, 1f, 0.3f, 1f};
    public static final float WHITE_COLOR[] = new float[] {1f, 1f, 1f, 1f};
    public static final float BLUE_COLOR[] = new float[] {0.49f, 0.56f, 0.98f, 1f};
    public static final float DARK_BLUE_COLOR[] = new float[] {0f, 0f, 0.5f, 1f};
    public static final float GREEN_COLOR[] = new float[] {0.5f, 1f, 0.5f, 1f};
    public static final float DARK_GREEN_COLOR[] = new float[] {0.046f, 0.0186f, 0.24f, 1f};
    public static final float DARK_GREY_COLOR[] = new float[] {0.5f, 0.5f, 0.5f, 1f};
    public static final float CYAN_SHADE_COLOR[] = new float[] {0.0f, 0.502f, 0.525f, 1f};

    public static int loadShader(int type, String shaderCode){
        // Create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);
        // Add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        // Returns the handle after compiling; callers must be on a thread with a current GL
        // context.
        GLES20.glCompileShader(shader);
        return shader;
    }
}
