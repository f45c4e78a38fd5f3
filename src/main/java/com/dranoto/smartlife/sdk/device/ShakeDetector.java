/*
 * Detects shakes from the accelerometer and reports them through OnShakeListener. start looks up
 * the sensor service and accelerometer on first use and registers this object at game rate; stop
 * unregisters it. Each accepted reading is compared with the previous one, and a large enough
 * change per millisecond fires onShake.
 */
package com.dranoto.smartlife.sdk.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class ShakeDetector
        implements SensorEventListener {

    /**
     * Compared with the scaled speed from onSensorChanged, not with raw acceleration.
     */
    private static final int FORCE_THRESHOLD = 3000;
    private static final int TIME_THRESHOLD = 70;
    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Called without a null check, so it has to be set before start once readings can pass the
     * threshold.
     */
    public OnShakeListener listener;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastShakeTime;

    public interface OnShakeListener {
        void onShake();
    }

    public ShakeDetector(Context context) {
        this.context = context;
    }

    public final void start() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (accelerometer == null && sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // With no accelerometer, nothing is registered and no shake is ever reported.
        if (accelerometer != null && sensorManager != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public final void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public final void onSensorChanged(SensorEvent event) {
        long timeInMillis = System.currentTimeMillis();
        long diffTime = timeInMillis - lastShakeTime;
        // Drops readings less than 70 ms after the last accepted one; the first reading always
        // passes, since lastShakeTime starts at 0 and the gap is huge.
        if (diffTime < TIME_THRESHOLD) {
            return;
        }

        lastShakeTime = timeInMillis;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // Example: deltas 3, 4 and 0 over 100 ms give sqrt(25) = 5, then 5 / 100 * 10000 = 500,
        // below 3000. At the smallest 70 ms gap, a change of magnitude 21 or more is needed (21 /
        // 70 * 10000 = 3000).
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
                / diffTime * 10000;
        if (speed >= FORCE_THRESHOLD) {
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
