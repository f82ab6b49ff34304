/*
 * Keeps a static reference to the running application and, on creation, passes it to the native
 * library before starting the library. getInstance returns null until onCreate runs.
 */
package com.fenvalia.engine;

import android.app.Application;

import com.fenvalia.engine.jni.CPJNILib;

public class EngineApplication extends Application {
    static private EngineApplication instance;

    static public EngineApplication getInstance() {
        return instance;
    }

    public String getServerUrl() {
        throw null;
    }

    public String getApiKey() {
        throw null;
    }

    public String getClientId() {
        throw null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        CPJNILib.setApplication(this);

        CPJNILib.onCreate();
    }
}
