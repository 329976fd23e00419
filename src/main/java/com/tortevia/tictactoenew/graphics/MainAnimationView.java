/*
 * Shows an OpenGL ES 2.0 animation that is redrawn continuously by a MainAnimationRenderer. Each
 * finger-down touch is forwarded to the renderer and adds one to a click counter kept in the
 * Datastore singleton. Both constructors share the same setup.
 */
package com.tortevia.tictactoenew.graphics;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tortevia.tictactoenew.Datastore;

public class MainAnimationView extends GLSurfaceView implements View.OnTouchListener{

    private MainAnimationRenderer renderer;

    public MainAnimationView(Context context) {
        super(context);
        init();
    }

    public MainAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // GLSurfaceView rejects these EGL settings once setRenderer has been called, so they must
        // stay ahead of it.
        setEGLContextClientVersion(2);
        // Drawing above the window together with an EGL config that has alpha bits and the
        // RGBA_8888 format lets transparent pixels show the views beneath.
        setZOrderOnTop(true);
        // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no stencil
        // buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        renderer = new MainAnimationRenderer();
        setRenderer(renderer);
        // Frames are drawn over and over, not only on requestRender, so the animation keeps moving
        // without any touch.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN counts, so a tap adds exactly one however long it lasts or however far
        // it moves. Returning true claims the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            renderer.onTouch();
            Datastore ds = Datastore.getInstance();
            ds.setMainAnimationClickCount(ds.getMainAnimationClickCount() + 1);
            return true;
        }
        return false;
    }
}
