/*
 * Reads the accelerometer and keeps the latest reading in g in three public fields, which other
 * threads read while holding this object's lock. The constructor checks once for a sensor, and
 * start and stop register and unregister at game rate only when one exists.
 */
package com.fenvalia.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerListener implements SensorEventListener {

    public boolean enabled;
    public float accelX;
    public float accelY;
    public float accelZ;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    public AccelerometerListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer, enabled stays false and the readings stay at zero.
        enabled = accelerometer != null;
        accelX = 0;
        accelY = 0;
        accelZ = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Locking on this matches readers that synchronize on this listener, so all three axes
        // they read come from one event.
        synchronized (this) {
            // Readings are scaled to units of g
            accelX = event.values[0] / 9.8F;
            // For example, 19.6 m/s² becomes 2.0; values are divided, not clamped.
            accelY = event.values[1] / 9.8F;
            accelZ = event.values[2] / 9.8F;
        }
    }

    public void stop() {
        // start and stop do nothing unless enabled is true, that is, unless the device has an accelerometer.
        if (enabled) {
            sensorManager.unregisterListener(this);
        }
    }

    public void start() {
        if (enabled) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }
}
