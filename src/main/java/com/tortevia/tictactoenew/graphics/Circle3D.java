/*
 * Draws an elliptical ring as 36 thin box segments with OpenGL ES 2.0, spinning it about an axis
 * and sliding it in depth on every unfrozen draw. The constructor compiles and links the shared
 * shaders, so it needs a current GL context. onSurfaceChanged must supply the surface size before
 * draw, because every segment's radii come from it. draw builds one matrix, then refills one
 * vertex buffer per segment and issues a draw call for each. onTouch toggles a frozen pose with no
 * rotation and no depth offset.
 */
package com.tortevia.tictactoenew.graphics;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Circle3D {

    private int gLProgram;
    private FloatBuffer[] vertexBuffers;
    private FloatBuffer colorBuffer;
    private ByteBuffer indexBuffer;
    private int pMatrixHandle;
    /**
     * Keeps the last computed rotation, so a frozen ring keeps using it; initAnimationParams
     * resets it to identity.
     */
    private float[] rotationMatrix = new float[16];
    /**
     * Depth offset in hundredths of a unit added to the translation's z; it swings between -100
     * and 200, i.e. -1.0 to +2.0 units.
     */
    private int moveAwayCount;
    private boolean moveAway = true;
    private boolean freeze = false;
    private int width, height;
    /**
     * RGBA for each of the 8 vertices (32 floats), copied into colorBuffer before each segment is
     * drawn.
     */
    private float[] vertexColors;

    private static final int NUM_OF_CIRCLE_BLOCKS = 36;
    private static final int COORDINATES_PER_VERTEX = 3;
    private static final int NUM_OF_VERTICES = 8;

    /**
     * Twelve triangles closing a box: vertices 0-3 form the z=-0.03 face and 4-7 the z=+0.03 face;
     * the first eight triangles join the faces around the sides and the last four cap them.
     */
    private static final byte INDICES[] = {0,4,5, 0,5,1, 1,5,6, 1,6,2, 2,6,7, 2,7,3,
            3,7,4, 3,4,0, 4,7,6, 4,6,5, 3,0,1, 3,1,2};

    public Circle3D(float[] color) {
        vertexColors = new float[NUM_OF_VERTICES * 4];
        vertexBuffers = new FloatBuffer[NUM_OF_CIRCLE_BLOCKS];
        for(int i = 0; i < NUM_OF_CIRCLE_BLOCKS; i++) {
            ByteBuffer bb = ByteBuffer.allocateDirect(NUM_OF_VERTICES * COORDINATES_PER_VERTEX * 4);
            bb.order(ByteOrder.nativeOrder());
            this.vertexBuffers[i] = bb.asFloatBuffer();
        }

        ByteBuffer cb = ByteBuffer.allocateDirect(NUM_OF_VERTICES * 4 * 4);
        cb.order(ByteOrder.nativeOrder());
        this.colorBuffer = cb.asFloatBuffer();

        indexBuffer = ByteBuffer.allocate(INDICES.length);

        int vertexShader = GraphicsUtils.loadShader(GLES20.GL_VERTEX_SHADER,
                GraphicsUtils.VERTEX_SHADER_CODE);
        int fragmentShader = GraphicsUtils.loadShader(GLES20.GL_FRAGMENT_SHADER,
                GraphicsUtils.FRAGMENT_SHADER_CODE);

        gLProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(gLProgram, vertexShader);
        GLES20.glAttachShader(gLProgram, fragmentShader);
        GLES20.glLinkProgram(gLProgram);
        setColor(color);
        initAnimationParams();
    }

    public void onSurfaceChanged(int surfaceHeight, int surfaceWidth) {
        height = surfaceHeight;
        width = surfaceWidth;
    }

    public void draw(float[] translateVector, float[] rotateParams, float[] vpMatrix) {
        float[] mMatrix = new float[16];
        if(!freeze) {
            // The angle wraps at whole turns. rotateParams holds the axis in [0..2] and degrees
            // per millisecond in [3], so 0.06 turns 6 degrees every 100 ms.
            long rotationTime = System.currentTimeMillis();
            float rotationAngle = (float) (((double) rotateParams[3] * rotationTime) % 360);
            Matrix.setRotateM(rotationMatrix, 0, rotationAngle,
                    rotateParams[0], rotateParams[1], rotateParams[2]);
            updateMoveAwayCount();
        }

        // The result is VP * R * T, so each vertex is translated first and then rotated about the
        // world origin, making the ring orbit the axis rather than spin in place.
        Matrix.multiplyMM(mMatrix, 0, vpMatrix, 0, rotationMatrix, 0);
        Matrix.translateM(mMatrix, 0, translateVector[0],
                translateVector[1], translateVector[2] + moveAwayCount*0.01f);
        // Each segment spans PI/18 (10 degrees), so 36 segments cover the full turn.
        float angle = 0;
        for(int i = 0; angle < (float) (2*Math.PI) && i < NUM_OF_CIRCLE_BLOCKS;
            i++, angle += (float) (Math.PI/18)) {
            vertexBuffers[i].clear();
            vertexBuffers[i].put(getCircleBlockVertices(angle, (float) (Math.PI/18)));
            vertexBuffers[i].position(0);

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
                    GLES20.GL_FLOAT, false, COORDINATES_PER_VERTEX*4, vertexBuffers[i]);
            GLES20.glVertexAttribPointer(vertexColorParam, 4,
                    GLES20.GL_FLOAT, false, 4*4, colorBuffer);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length,
                    GLES20.GL_UNSIGNED_BYTE, indexBuffer);
            GLES20.glDisableVertexAttribArray(vertexPositionParam);
        }
    }

    /*
    Returns a float array with three dimensional coordinates of the eight vertices
    (front and back faces) of a block in the Circle3D
    */
    private float[] getCircleBlockVertices(float angle, float stepSize) {
        // Semi-axes follow the aspect: for a 1080x1920 portrait surface a = 0.3 and b =
        // 0.3*1080/1920 = 0.16875, giving radii 0.27 and 0.33 along x.
        float a = 0, b = 0, thickness = 0.06f;
        if(height > width) {
            a = 0.3f;
            b = a*width/height;
        } else {
            b = 0.3f;
            a = b*height/width;
        }
        float minorRadiusA = (a - thickness/2),
                minorRadiusB = (b - thickness/2),
                majorRadiusA = (a + thickness/2),
                majorRadiusB = (b + thickness/2);
        float firstMinorX, firstMinorY, firstMajorX, firstMajorY,
                secondMinorX, secondMinorY, secondMajorX, secondMajorY;
        firstMinorX = (float) (minorRadiusA * Math.cos(angle));
        firstMinorY = (float) (minorRadiusB * Math.sin(angle));
        firstMajorX = (float) (majorRadiusA * Math.cos(angle));
        firstMajorY = (float) (majorRadiusB * Math.sin(angle));
        secondMinorX = (float) (minorRadiusA * Math.cos(angle+stepSize));
        secondMinorY = (float) (minorRadiusB * Math.sin(angle+stepSize));
        secondMajorX = (float) (majorRadiusA * Math.cos(angle+stepSize));
        secondMajorY = (float) (majorRadiusB * Math.sin(angle+stepSize));

        // Per face the order is inner start, outer start, outer end, inner end, matching the quads
        // in INDICES.
        float coordinates[] = {
                firstMinorX,    firstMinorY,    -thickness/2,
                firstMajorX,    firstMajorY,    -thickness/2,
                secondMajorX,   secondMajorY,   -thickness/2,
                secondMinorX,   secondMinorY,   -thickness/2,

                firstMinorX,    firstMinorY,    thickness/2,
                firstMajorX,    firstMajorY,    thickness/2,
                secondMajorX,   secondMajorY,   thickness/2,
                secondMinorX,   secondMinorY,   thickness/2
        };
        return coordinates;
    }

    /**
     * Counts up to 200, then down to -100, then up again; at one step per unfrozen draw a full
     * cycle takes 600 frames.
     */
    private void updateMoveAwayCount() {
        if(moveAway) {
            moveAwayCount++;
            if(moveAwayCount >= 200) {
                moveAway = false;
            }
        } else {
            moveAwayCount--;
            if(moveAwayCount <= -100) {
                moveAway = true;
            }
        }
    }

    public void onTouch() {
        freeze = !freeze;
        initAnimationParams();
    }

    /**
     * Freezing puts the ring exactly at its translation without rotation; unfreezing picks a
     * random start offset from -100 to 199.
     */
    private void initAnimationParams() {
        Matrix.setIdentityM(rotationMatrix, 0);
        moveAwayCount = freeze ? 0: (int)(Math.random() * 300) - 100;
    }

    /**
     * Copies each component of color into the same slot of all 8 vertices, so one RGBA array
     * colours the whole ring; color is expected to have at most 4 entries.
     */
    public void setColor(float[] color) {
        for(int i = 0; i < color.length; i++) {
            for(int j = 0; j < NUM_OF_VERTICES; j++) {
                vertexColors[i + (4*j)] = color[i];
            }
        }
    }
}
