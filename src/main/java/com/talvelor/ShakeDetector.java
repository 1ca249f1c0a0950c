/*
 * Turns accelerometer readings into shake gestures. It samples at most once every 100 ms and
 * measures how much the summed axes changed since the previous sample, per elapsed millisecond.
 * When that exceeds the stored threshold, it locks the screen if the screen is on and
 * "pro_shake_lock" is set, or briefly wakes it if the screen is off and "pro_shake_unlock" is set.
 * All state is static, so every caller shares the last sample and a 2 second cooldown between
 * shakes.
 */
package com.talvelor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Build;
import android.os.PowerManager;

public class ShakeDetector {

    private static final String TAG = ShakeDetector.class.getSimpleName();

    private static long lastShakeTime = -1;
    private static long lastSampleTime = -1;
    private static float accelX;
    private static float accelY;
    private static float accelZ;
    private static float prevAccelX;
    private static float prevAccelY;
    private static float prevAccelZ;

    public static void handleSensorEvent(Context context, SensorEvent event) {
        final int MIN_THRESHOLD = 500;
        final int SHAKE_COOLDOWN = 2000;
        final int SAMPLE_INTERVAL = 100;
        // The threshold comes from preferences with a default of 1000 and is raised to at least
        // 500.
        int threshold = PrefsStorage.getInt(context, "pro_shake_thresold", 1000);
        if (threshold < MIN_THRESHOLD) {
            threshold = MIN_THRESHOLD;
        }
        Sensor sensor = event.sensor;
        float[] values = event.values;
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final long currentTime = System.currentTimeMillis();
            // lastSampleTime starts at -1, so the first event passes and divides by roughly the
            // whole current time, which gives a speed near zero.
            if (currentTime - lastSampleTime > SAMPLE_INTERVAL) {
                final long diffTime = currentTime - lastSampleTime;
                lastSampleTime = currentTime;

                accelX = values[0];
                accelY = values[1];
                accelZ = values[2];

                // For example, summed axes going from 9.8 to 29.8 over 125 ms give 20 / 125 *
                // 10000 = 1600, which is above the default 1000.
                final float speed = Math.abs(accelX + accelY + accelZ - prevAccelX - prevAccelY - prevAccelZ) / diffTime * 10000;
                if (speed > threshold) {
                    final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if(isScreenInteractive(pm)) {
                        if (currentTime - lastShakeTime > SHAKE_COOLDOWN && PrefsStorage.getBoolean(context, "pro_shake_lock", false)) {
                            lastShakeTime = currentTime;
                            DeviceAdminHelper.lockScreen();
                        }
                    } else {
                        // A wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
                        // releasing it at once leaves the normal screen timeout in charge.
                        if (currentTime - lastShakeTime > SHAKE_COOLDOWN && PrefsStorage.getBoolean(context, "pro_shake_unlock", false)) {
                            lastShakeTime = currentTime;
                            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "pro_wake");
                            wakeLock.acquire();
                            wakeLock.release();
                        }
                    }
                }

                // The previous values are updated for every processed sample, shake or not, so the
                // next speed compares against this reading.
                prevAccelX = accelX;
                prevAccelY = accelY;
                prevAccelZ = accelZ;
            }
        }
    }

    /**
     * isInteractive exists from KitKat Watch onward, and older versions use isScreenOn.
     */
    private static boolean isScreenInteractive(PowerManager pm) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
    }
}
