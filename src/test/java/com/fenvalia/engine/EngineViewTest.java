/*
 * Drives the running game's CPView through an EngineRenderer, touch events and the GameCase pause
 * and resume. It then checks the engine calls reported by engineCalls, the view's keep-screen-on
 * flag, sensor registration, the multicast lock, the keyboard and an open dialog.
 */
package com.fenvalia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;

import com.fenvalia.engine.jni.CPJNILib;
import com.fenvalia.engine.jni.CPJNIMessageBox;
import com.fenvalia.host.GameCase;
import com.fenvalia.puzzle.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Frames, touch, and pause and resume, as the started game's view hands them to the engine. */
public class EngineViewTest extends GameCase {

    @Test
    public void framesHandLandscapeSizesAndAccelerationToTheEngine() {
        CPView view = CPActivity.view;
        EngineRenderer renderer = new EngineRenderer(view);
        CPView.allowScreenDim = true;
        // Clearing the log first makes the expected list start at onSurfaceCreated.
        ShadowLog.clear();
        renderer.onSurfaceCreated(null, null);
        // Only the landscape 800x400 size shows up in the expected calls; this portrait size does
        // not.
        renderer.onSurfaceChanged(null, 400, 800);
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // The raw values (2.45, 0, 9.8) reach the engine as (0.25, 0.0, 1.0), each divided by 9.8:
        // 2.45 / 9.8 = 0.25.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{2.45f, 0, 9.8f}).build());
        renderer.onDrawFrame(null);
        idle();
        // With allowScreenDim true throughout, keep-screen-on is expected set after the first
        // frame and cleared after the second.
        assertTrue(view.getKeepScreenOn());

        renderer.onSurfaceChanged(null, 800, 400);
        renderer.onDrawFrame(null);
        idle();
        assertFalse(view.getKeepScreenOn());
        assertEquals(Arrays.asList("onSurfaceCreated()", "setAcceleration(true,0.25,0.0,1.0)", "onDrawFrame()",
                "onSurfaceChanged(800,400)", "setAcceleration(true,0.25,0.0,1.0)", "onDrawFrame()"), engineCalls());

        // Pausing must remove the view's sensor listener, and resuming must add it back.
        game.pause();
        assertFalse(sensors.hasListener(view.sensors));
        game.resume();
        assertTrue(sensors.hasListener(view.sensors));
    }

    @Test
    public void touchReachesTheEngineAndIsConsumed() {
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
        assertTrue(CPActivity.view.dispatchTouchEvent(touch));
        assertTrue(engineCalls().contains("onTouch(ACTION_DOWN 10.0,20.0)"));
    }

    @Test
    public void pauseAndResumeReachTheEngine() throws Exception {
        // The keyboard and a message box are opened first, so the pause below can be seen closing
        // them.
        CPJNILib.getInstance().setKeyboardVisibility(true);
        CPJNIMessageBox.showMessageBox("Title", "Message", false);
        idle();
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        WifiManager.MulticastLock multicast = ReflectionHelpers.getField(activity, "multicastLock");
        assertTrue(multicast.isHeld());
        ShadowLog.clear();

        // Pausing must release the multicast lock, and resuming takes it again.
        game.pause();
        assertFalse(multicast.isHeld());
        // The pause reaches the engine as two calls, onPause(false) and then onPause(true). The
        // second comes later, hence the await.
        await(() -> engineCalls().contains("onPause(true)"));
        assertEquals(Arrays.asList("onPause(false)", "onPause(true)"), engineCalls());
        assertFalse(CPJNILib.getInstance().isKeyboardActive());
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardView).getVisibility());
        assertFalse(box.isShowing());

        game.resume();
        await(() -> engineCalls().contains("onResume()"));
        assertTrue(multicast.isHeld());
    }
}
