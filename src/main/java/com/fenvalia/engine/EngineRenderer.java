/*
 * Renderer that, each frame, passes the latest accelerometer reading to native code and draws.
 * After each landscape resize, it applies the screen-dim setting once on the UI thread.
 */
package com.fenvalia.engine;

import com.fenvalia.engine.jni.CPJNILib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineRenderer implements EngineSurfaceView.Renderer {
    private final CPView view;
    /**
     * 0 before any landscape size, 1 after onSurfaceChanged accepts one, and 2 once the next frame
     * has posted the keep-screen-on update.
     */
    private int surfaceState = 0;

    public EngineRenderer(CPView view) {
        this.view = view;
    }

    @Override
    public int onDrawFrame(final GL10 gl) {
        synchronized (view.sensors) {
            CPJNILib.setAcceleration(view.sensors.enabled, view.sensors.accelX, view.sensors.accelY, view.sensors.accelZ);
        }

        final int ret = CPJNILib.onDrawFrame();

        // Set keep screen on once the surface has been sized
        // This has to occur from the UI thread
        if (surfaceState == 1) {
            surfaceState = 2;
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setKeepScreenOn(!CPView.allowScreenDim);
                }
            });
        }

        return ret;
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        // Only landscape sizes reach native code: 1920x1080 is passed, while 1080x1920 is ignored
        // and leaves surfaceState unchanged.
        if (width > height) {
            CPJNILib.onSurfaceChanged(width, height);
            surfaceState = 1;
        }

    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        CPJNILib.onSurfaceCreated();
    }
}
