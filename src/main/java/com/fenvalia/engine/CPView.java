/*
 * GL surface view that passes lifecycle events and every touch to the native library, and owns the
 * accelerometer listener its renderer reads each frame. Pause and resume work runs first on the UI
 * thread, then a second native call is queued onto the render thread.
 */
package com.fenvalia.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.fenvalia.engine.jni.CPJNILib;
import com.fenvalia.engine.jni.CPJNIMessageBox;

@SuppressLint("ClickableViewAccessibility")
public class CPView extends EngineSurfaceView implements View.OnTouchListener {
    public static boolean allowScreenDim = true;
    AccelerometerListener sensors;
    private EngineRenderer renderer;

    @SuppressLint("ClickableViewAccessibility")
    public CPView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        CPJNILib.getInstance().setView(this);

        Log.v("Fenvalia Engine", "View onCreate()");

        this.setKeepScreenOn(true);
        this.setDebugFlags(0);

        final SurfaceHolder holder = this.getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);

        // Requests 8 bits each for red, green, blue and alpha, with no depth or stencil buffer.
        this.setEGLConfigChooser(8, 8, 8, 8, 0, 0);

        super.setPreserveEGLContextOnPause(true);
        // Created before the renderer, whose onDrawFrame locks and reads sensors.
        sensors = new AccelerometerListener(context);
        this.renderer = new EngineRenderer(this);
        this.setRenderer(this.renderer);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();

        this.setOnTouchListener(this);
    }

    @Override
    public void onPause() {
        CPJNILib.getSoundManager().onPause();
        CPJNIMessageBox.onPause();
        // Native pause runs twice: here with false on the UI thread, then with true from the
        // render-thread queue.
        CPJNILib.onPause(false);
        CPJNILib.getInstance().setKeyboardVisibility(false);
        sensors.stop();
        super.onPause();

        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                CPJNILib.onPause(true);
            }
        });
    }

    @Override
    public void onResume() {
        CPJNILib.getSoundManager().onResume();
        super.onResume();
        CPJNIMessageBox.onResume();
        sensors.start();

        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                CPJNILib.onResume();
            }
        });
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        CPJNILib.onTouch(event);
        // Returning true consumes every touch, so no further touch handling runs for this view.
        return true;
    }
}
