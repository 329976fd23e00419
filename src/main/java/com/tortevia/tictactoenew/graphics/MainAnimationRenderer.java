/*
 * Drives a GLSurfaceView scene of two rings and three crosses. onSurfaceCreated builds the shapes;
 * onSurfaceChanged sets the viewport, camera and projection and passes the size on. onDrawFrame
 * clears the screen, advances the auto-freeze timer and draws each shape with its position and
 * rotation settings. onTouch toggles a frozen pose in the renderer and all shapes together:
 * freezing picks a random layout and its colours, and unfreezing restores the original colours.
 */
package com.tortevia.tictactoenew.graphics;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainAnimationRenderer implements GLSurfaceView.Renderer {
    private Circle3D circle3Ds[];
    private Cross3D cross3Ds[];

    private float[] projectionMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] viewProjectionMatrix = new float[16];

    /**
     * Indexed [layout][0 for circles, 1 for crosses][shape][x, y, z]; each layout needs 2 circle
     * and 3 cross positions.
     */
    private float[][][][] translateParams = {
            {   {{-0.5f, 0.5f, 2.0f}, {0.5f, 0.5f, 2.0f}},
                {{-0.8f, -0.4f, 3.0f}, {0f, -0.7f, 3.0f}, {0.8f, -0.4f, 3.0f}}},
            {   {{-0.5f, 0.5f, 2.0f}, {0.5f, 0.5f, 2.0f}},
                {{-0.8f, -0.7f, 3.0f}, {0f, -0.4f, 3.0f}, {0.8f, -0.7f, 3.0f}}},
            {   {{-0.5f, 0.5f, 2.0f}, {0.5f, 0.5f, 2.0f}},
                {{-0.8f, -0.4f, 3.0f}, {0f, -0.4f, 3.0f}, {0.8f, -0.4f, 3.0f}}},
            {   {{-0.5f, 0.5f, 1.5f}, {0.5f, 0.5f, 1.5f}},
                {{0f, -0.1f, 3.0f}, {-0.8f, -0.3f, 3.0f}, {0f, -0.7f, 3.0f}}},
            {   {{-0.4f, -0.7f, 1.5f}, {0.4f, -0.7f, 1.5f}},
                {{0f, 0.7f, 3.0f}, {-0.4f, 0f, 3.0f}, {0.4f, 0f, 3.0f}}}
    };

    /**
     * Per shape: rotation axis x, y, z, then degrees per millisecond; the second circle spins the
     * other way.
     */
    private float[][] circle3DRotateParams = {{-0.1f, 0.1f, 2.0f, 0.06f}, {0.1f, 0.1f, 2.0f, -0.06f}};
    private float[][] cross3DRotateParams = {{0.1f, 0.1f, 3.0f, 0.06f}, {-0.1f, -0.1f, 2.0f, -0.06f},
            {-0.1f, -0.1f, 2.0f, 0.06f}};

    /**
     * Indexed [layout][circle colour, cross colour for vertices 0-3, cross colour for vertices
     * 4-7], used only while frozen.
     */
    private float[][][] colors = {
            {GraphicsUtils.YELLOW_COLOR, GraphicsUtils.WHITE_COLOR, GraphicsUtils.DARK_GREY_COLOR},
            {GraphicsUtils.YELLOW_COLOR, GraphicsUtils.WHITE_COLOR, GraphicsUtils.DARK_GREY_COLOR},
            {GraphicsUtils.YELLOW_COLOR, GraphicsUtils.WHITE_COLOR, GraphicsUtils.DARK_GREY_COLOR},
            {GraphicsUtils.YELLOW_COLOR, GraphicsUtils.WHITE_COLOR, GraphicsUtils.DARK_GREY_COLOR},
            {GraphicsUtils.YELLOW_COLOR, GraphicsUtils.WHITE_COLOR, GraphicsUtils.DARK_GREY_COLOR}
    };

    private int selectedTranslateIndex = 0;

    private boolean freeze = false;

    /**
     * Holds the wall-clock time of the last toggle, which handleAutoFreeze compares against.
     */
    private long timeSinceLastFreeze = 0;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        circle3Ds = new Circle3D[]{
                new Circle3D(GraphicsUtils.RED_COLOR),
                new Circle3D(GraphicsUtils.YELLOW_COLOR)
        };
        cross3Ds = new Cross3D[]{
                new Cross3D(GraphicsUtils.BLUE_COLOR, GraphicsUtils.DARK_BLUE_COLOR),
                new Cross3D(GraphicsUtils.WHITE_COLOR, GraphicsUtils.DARK_GREY_COLOR),
                new Cross3D(GraphicsUtils.GREEN_COLOR, GraphicsUtils.DARK_GREEN_COLOR)
        };
        timeSinceLastFreeze = System.currentTimeMillis();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        float ratio = (float) width / height;
        // Near 3 and far 10: with the camera at z = -3 looking toward +z, visible depth runs from
        // world z = 0 to z = 7.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 3, 10);
        // Looking along +z with y up puts world +x on the left of the screen.
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, -3f, 0f, 0f, 0f, 0f, 1f, 0.0f);
        Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        for(Circle3D ball : circle3Ds) {
            ball.onSurfaceChanged(height, width);
        }
        for(Cross3D cross : cross3Ds) {
            cross.onSurfaceChanged(height, width);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClearColor(GraphicsUtils.CYAN_SHADE_COLOR[0], GraphicsUtils.CYAN_SHADE_COLOR[1],
                GraphicsUtils.CYAN_SHADE_COLOR[2], GraphicsUtils.CYAN_SHADE_COLOR[3]);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        handleAutoFreeze();

        // Shape i takes entry i of its row in translateParams and its rotation row, so those
        // lengths must match the shape counts.
        int circleIndex = 0;
        for(Circle3D circle3D : circle3Ds) {
            circle3D.draw(translateParams[selectedTranslateIndex][0][circleIndex],
                    circle3DRotateParams[circleIndex++], viewProjectionMatrix);
        }
        int crossIndex = 0;
        for(Cross3D cross3D : cross3Ds) {
            cross3D.draw(translateParams[selectedTranslateIndex][1][crossIndex],
                    cross3DRotateParams[crossIndex++], viewProjectionMatrix);
        }
    }

    /**
     * Frozen for over 2 seconds unfreezes; moving for over 10 seconds freezes, through the same
     * toggle as a touch.
     */
    private void handleAutoFreeze() {
        if(freeze) {
            if(System.currentTimeMillis() - timeSinceLastFreeze > 2000) {
                onTouch();
            }
        } else {
            if(System.currentTimeMillis() - timeSinceLastFreeze > 10000) {
                onTouch();
            }
        }
    }

    public void onTouch() {
        // Touches before onSurfaceCreated are ignored because there are no shapes to update yet.
        if(circle3Ds == null || cross3Ds == null) {
            return;
        }
        // The flag flips first so the layout and colour updates below see the new state; each
        // shape then toggles its own flag, which stays in step since all start unfrozen and toggle
        // together.
        freeze = !freeze;
        timeSinceLastFreeze = System.currentTimeMillis();
        updateSelectedTranslateIndex();
        updateColor();
        for(Circle3D ball : circle3Ds) {
            ball.onTouch();
        }
        for(Cross3D cross : cross3Ds) {
            cross.onTouch();
        }
    }

    private void updateSelectedTranslateIndex() {
        if(!freeze) {
            return;
        }
        // Only a freeze picks a new layout; Math.random() is below 1, so the index lies in 0 to 4,
        // and the check below keeps it in range regardless.
        selectedTranslateIndex = (int)(Math.random() * translateParams.length);
        if(selectedTranslateIndex >= translateParams.length) {
            selectedTranslateIndex = translateParams.length - 1;
        }
    }

    /**
     * When frozen all circles share one colour and all crosses one pair; unfreezing restores the
     * colours from onSurfaceCreated.
     */
    private void updateColor() {
        if(freeze) {
            for(Circle3D ball : circle3Ds) {
                ball.setColor(colors[selectedTranslateIndex][0]);
            }
            for(Cross3D cross : cross3Ds) {
                cross.setColor(colors[selectedTranslateIndex][1],
                        colors[selectedTranslateIndex][2]);
            }
        } else {
            circle3Ds[0].setColor(GraphicsUtils.RED_COLOR);
            circle3Ds[1].setColor(GraphicsUtils.YELLOW_COLOR);
            cross3Ds[0].setColor(GraphicsUtils.BLUE_COLOR, GraphicsUtils.DARK_BLUE_COLOR);
            cross3Ds[1].setColor(GraphicsUtils.WHITE_COLOR, GraphicsUtils.DARK_GREY_COLOR);
            cross3Ds[2].setColor(GraphicsUtils.GREEN_COLOR, GraphicsUtils.DARK_GREEN_COLOR);
        }
    }
}
