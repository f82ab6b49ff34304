package com.fenvalia.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view the engine draws into. Its Renderer runs on GLSurfaceView's GL thread; the value
 * onDrawFrame returns is the engine's own and is not used here.
 */
public class EngineSurfaceView extends GLSurfaceView {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        int onDrawFrame(GL10 gl);
    }

    public EngineSurfaceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(final Renderer renderer) {
        super.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
            }
        });
    }

    /**
     * Declared in this package so that CPActivity can stop the GL thread of a view it replaces.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
