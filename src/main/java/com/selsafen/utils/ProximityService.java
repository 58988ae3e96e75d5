/*
 * Watches the proximity sensor while the service runs and holds a screen-off wake lock while
 * something is near. It drops the lock when the sensor reads clear and when the service is
 * destroyed.
 */
package com.selsafen.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

/** Runs while a call is connected: turns the screen off while the phone is held at the ear. */
public final class ProximityService extends Service implements SensorEventListener {
    private SensorManager sensorManager;
    private PowerManager.WakeLock screenOff;

    @Override
    public void onCreate() {
        super.onCreate();
        screenOff = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityService");
        // Not reference-counted, so repeated near readings don't stack: one release undoes them
        // all.
        screenOff.setReferenceCounted(false);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Without a proximity sensor nothing is registered, and the lock is never taken.
        if (proximity != null) {
            sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Near means a reading below the sensor's maximum range; a sensor that reports only 0 or
        // its maximum, say 5, reads near at 0.
        if (event.values[0] < event.sensor.getMaximumRange()) {
            screenOff.acquire();
        } else {
            screenOff.release();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        screenOff.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
