/*
 * Draws an X as two thin boxes crossing at the centre at +45 and -45 degrees with OpenGL ES 2.0,
 * spinning and sliding in depth like Circle3D but over a different depth range. The constructor
 * compiles and links the shared shaders and needs a current GL context. onSurfaceChanged must run
 * before draw, since bar length follows the surface aspect. draw builds one matrix and passes it
 * to drawCrossLine for each bar, which refills that bar's vertex buffer and reuses the shared
 * index and colour data.
 */
package com.tortevia.tictactoenew.graphics;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Cross3D {

    private int gLProgram;
    private FloatBuffer line1VertexBuffer;
    private FloatBuffer line2VertexBuffer;
    private ByteBuffer indexBuffer;
    private FloatBuffer colorBuffer;
    private int pMatrixHandle;
    private float[] rotationMatrix = new float[16];
    /**
     * Depth offset in hundredths of a unit, swinging between -200 and 100, i.e. -2.0 to +1.0 units
     * along z.
     */
    private int moveAwayCount;
    private boolean moveAway = true;
    private boolean freeze = false;
    private int width, height;
    /**
     * 8 vertices x RGBA, shared by both bars: on each bar vertices 0-3 (the z=-0.05 face) take
     * line1Color and 4-7 (the z=+0.05 face) take line2Color, so each bar shows both colours.
     */
    private float[] vertexColors = new float[32];

    private static final int COORDINATES_PER_VERTEX = 3;
    private static final int VERTEX_COUNT = 8;

    private static final byte INDICES[] = {0,4,5, 0,5,1, 1,5,6, 1,6,2, 2,6,7, 2,7,3,
            3,7,4, 3,4,0, 4,7,6, 4,6,5, 3,0,1, 3,1,2};

    public Cross3D(float[] line1Color, float[] line2Color) {

        ByteBuffer bb1 = ByteBuffer.allocateDirect(VERTEX_COUNT * COORDINATES_PER_VERTEX * 4);
        bb1.order(ByteOrder.nativeOrder());
        this.line1VertexBuffer = bb1.asFloatBuffer();

        ByteBuffer bb2 = ByteBuffer.allocateDirect(VERTEX_COUNT * COORDINATES_PER_VERTEX * 4);
        bb2.order(ByteOrder.nativeOrder());
        this.line2VertexBuffer = bb2.asFloatBuffer();

        indexBuffer = ByteBuffer.allocate(INDICES.length);

        ByteBuffer cb = ByteBuffer.allocateDirect(VERTEX_COUNT * 4 * 4);
        cb.order(ByteOrder.nativeOrder());
        this.colorBuffer = cb.asFloatBuffer();

        int vertexShader = GraphicsUtils.loadShader(GLES20.GL_VERTEX_SHADER,
                GraphicsUtils.VERTEX_SHADER_CODE);
        int fragmentShader = GraphicsUtils.loadShader(GLES20.GL_FRAGMENT_SHADER,
                GraphicsUtils.FRAGMENT_SHADER_CODE);

        gLProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(gLProgram, vertexShader);
        GLES20.glAttachShader(gLProgram, fragmentShader);
        GLES20.glLinkProgram(gLProgram);
        setColor(line1Color, line2Color);
        initAnimationParams();
    }

    public void onSurfaceChanged(int surfaceHeight, int surfaceWidth) {
        height = surfaceHeight;
        width = surfaceWidth;
    }

    public void draw(float[] translateVector, float[] rotateParams, float[] vpMatrix) {
        float[] mMatrix = new float[16];
        // rotateParams holds the axis in [0..2] and degrees per millisecond in [3]. The angle wraps
        // at whole turns.
        if(!freeze) {
            long rotationTime = System.currentTimeMillis();
            float rotationAngle = (float) (((double) rotateParams[3] * rotationTime) % 360);
            Matrix.setRotateM(rotationMatrix, 0, rotationAngle,
                    rotateParams[0], rotateParams[1], rotateParams[2]);
            updateMoveAwayCount();
        }

        // As in Circle3D the result is VP * R * T, so translation is applied before rotation and
        // the cross orbits the world origin.
        Matrix.multiplyMM(mMatrix, 0, vpMatrix, 0, rotationMatrix, 0);
        Matrix.translateM(mMatrix, 0, translateVector[0],
                translateVector[1], translateVector[2] + moveAwayCount*0.01f);
        // The two angles differ by 90 degrees, giving the two strokes of the X.
        drawCrossLine((float)(Math.PI/4), line1VertexBuffer, mMatrix);
        drawCrossLine(-(float)(Math.PI/4), line2VertexBuffer, mMatrix);
    }

    protected void drawCrossLine(float angle, FloatBuffer vertexBuffer, float[] mMatrix) {
        vertexBuffer.clear();
        vertexBuffer.put(getLinePoints(angle));
        vertexBuffer.position(0);

        indexBuffer.clear();
        indexBuffer.put(INDICES);
        indexBuffer.position(0);

        colorBuffer.clear();
        colorBuffer.put(vertexColors);
        colorBuffer.position(0);

        GLES20.glUseProgram(gLProgram);
        int vertexPositionParam = GLES20.glGetAttribLocation(gLProgram, "vPosition");
        GLES20.glEnableVertexAttribArray(vertexPositionParam);
        int vertexColorParam = GLES20.glGetAttribLocation(gLProgram, "aColor");
        GLES20.glEnableVertexAttribArray(vertexColorParam);
        pMatrixHandle = GLES20.glGetUniformLocation(gLProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, mMatrix, 0);
        GLES20.glVertexAttribPointer(vertexPositionParam, COORDINATES_PER_VERTEX,
                GLES20.GL_FLOAT, false, COORDINATES_PER_VERTEX*4, vertexBuffer);
        GLES20.glVertexAttribPointer(vertexColorParam, 4,
                GLES20.GL_FLOAT, false, 4*4, colorBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length, GLES20.GL_UNSIGNED_BYTE, indexBuffer);
        GLES20.glDisableVertexAttribArray(vertexPositionParam);
        GLES20.glDisableVertexAttribArray(vertexColorParam);
    }

    // Eight vertices (front and back faces) of a bar through the centre at the given angle
    private float[] getLinePoints(float angle) {
        // Half-lengths follow the aspect: for a 1080x1920 portrait surface a = 0.4 and b =
        // 0.4*1080/1920 = 0.225.
        float a = 0, b = 0, thickness = 0.06f;
        if(height > width) {
            a = 0.4f;
            b = a*width/height;
        } else {
            b = 0.4f;
            a = b*height/width;
        }
        float firstMinorX, firstMinorY, secondMinorX, secondMinorY,
                firstMajorX, firstMajorY, secondMajorX, secondMajorY;
        // The two major corners sit at one end of the bar, offset by half the thickness in
        // opposite directions; negating them gives the other end, so the bar passes through the
        // centre. At +45 degrees with a = b = 0.4, firstMajor is about (0.304, 0.262) and
        // secondMajor about (0.262, 0.304).
        firstMajorX = (float)((a + thickness/2) * Math.cos(angle));
        firstMajorY = (float)((b - thickness/2) * Math.sin(angle));
        secondMajorX = (float)((a - thickness/2) * Math.cos(angle));
        secondMajorY = (float)((b + thickness/2) * Math.sin(angle));
        firstMinorX = -secondMajorX;
        firstMinorY = -secondMajorY;
        secondMinorX = -firstMajorX;
        secondMinorY = -firstMajorY;
        // Corners run first major, first minor, second minor, second major around each face, so
        // INDICES closes the same box as in Circle3D; depth here is 0.1.
        float coordinates[] = {
                firstMajorX,    firstMajorY,    -0.05f,
                firstMinorX,    firstMinorY,    -0.05f,
                secondMinorX,   secondMinorY,   -0.05f,
                secondMajorX,   secondMajorY,   -0.05f,

                firstMajorX,    firstMajorY,    0.05f,
                firstMinorX,    firstMinorY,    0.05f,
                secondMinorX,   secondMinorY,   0.05f,
                secondMajorX,   secondMajorY,   0.05f
        };
        return coordinates;
    }

    /**
     * Counts up to 100, then down to -200, then up again: 600 steps per full cycle, one per
     * unfrozen draw.
     */
    private void updateMoveAwayCount() {
        if(moveAway) {
            moveAwayCount++;
            if(moveAwayCount >= 100) {
                moveAway = false;
            }
        } else {
            moveAwayCount--;
            if(moveAwayCount <= -200) {
                moveAway = true;
            }
        }
    }

    public void onTouch() {
        freeze = !freeze;
        initAnimationParams();
    }

    private void initAnimationParams() {
        Matrix.setIdentityM(rotationMatrix, 0);
        // An unfrozen start is random from -200 to 99; frozen sets 0 so the cross rests at its
        // translation without rotation.
        moveAwayCount = freeze ? 0: (int)(Math.random() * 300) - 200;
    }

    /**
     * Each colour is expected to have at most 4 components; line1Color fills vertices 0-3 and
     * line2Color vertices 4-7.
     */
    public void setColor(float[] line1Color, float[] line2Color) {
        for(int i = 0; i < line1Color.length; i++) {
            for(int j = 0; j < 4; j++) {
                vertexColors[i + (4*j)] = line1Color[i];
            }
        }
        for(int i = 0; i < line2Color.length; i++) {
            for(int j = 4; j < 8; j++) {
                vertexColors[i + (4*j)] = line2Color[i];
            }
        }
    }
}
