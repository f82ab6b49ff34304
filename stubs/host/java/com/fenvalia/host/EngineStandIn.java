/*
 * Stand-in for the native engine (libc++_shared, fmod and libengine), which is not rebuilt: a
 * Robolectric shadow of CPJNILib, registered in src/test/resources/robolectric.properties. It
 * replaces the static library loading and answers each native method plainly, logging the call
 * and its arguments through android.util.Log under the tag "libengine", so that a run shows what
 * reached the engine.
 */
package com.fenvalia.host;

import android.util.Log;
import android.view.MotionEvent;

import com.fenvalia.engine.jni.CPJNILib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CPJNILib.class)
public class EngineStandIn {
    public static final String TAG = "libengine";

    private static void log(String call) {
        Log.i(TAG, call);
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String getParseAppId() {
        log("getParseAppId()");
        return "";
    }

    @Implementation
    protected static String getParseAppKey() {
        log("getParseAppKey()");
        return "";
    }

    @Implementation
    protected static String getParseUri() {
        log("getParseUri()");
        return "";
    }

    @Implementation
    protected static void onKeyDown(int keyCode) {
        log("onKeyDown(" + keyCode + ")");
    }

    @Implementation
    protected static void onKeyUp(int keyCode) {
        log("onKeyUp(" + keyCode + ")");
    }

    @Implementation
    protected static void onPause(boolean isTerminating) {
        log("onPause(" + isTerminating + ")");
    }

    @Implementation
    protected static void onOrientationChanged(boolean isLandscape) {
        log("onOrientationChanged(" + isLandscape + ")");
    }

    @Implementation
    protected static void onResume() {
        log("onResume()");
    }

    @Implementation
    protected static int onDrawFrame() {
        log("onDrawFrame()");
        return 0;
    }

    @Implementation
    protected static void onCreate() {
        log("onCreate()");
    }

    @Implementation
    protected static void onTouch(MotionEvent event) {
        log("onTouch(" + MotionEvent.actionToString(event.getAction()) + " " + event.getX() + "," + event.getY() + ")");
    }

    @Implementation
    protected static void onPushRecieved(String message) {
        log("onPushRecieved(" + message + ")");
    }

    @Implementation
    protected static void onSurfaceCreated() {
        log("onSurfaceCreated()");
    }

    @Implementation
    protected static void onSurfaceChanged(int w, int h) {
        log("onSurfaceChanged(" + w + "," + h + ")");
    }

    @Implementation
    protected static void setAcceleration(boolean useZ, float x, float y, float z) {
        log("setAcceleration(" + useZ + "," + x + "," + y + "," + z + ")");
    }
}
