/*
 * Keeps a started background service running while any of the unlock, shake-lock or floating-lock
 * preferences is on. updateService reads those flags and either starts the service or stops it.
 * Each onStartCommand rereads the flags and, unless "pro_is_off" is stored, registers the
 * accelerometer for shake handling and runs a silent looping player, releasing whichever feature
 * is disabled. A static reference to the constructed instance lets other classes stop the service
 * without binding to it. onDestroy releases the player, the sensor listener and the floating
 * button, and removing the app's task schedules a restart one second later.
 */
package com.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import ara.android.unlockscreenpro.R;

import com.talvelor.FloatingButton;
import com.talvelor.PrefsStorage;
import com.talvelor.ShakeDetector;

public class ScreenLockService extends Service implements SensorEventListener {

    private static final String TAG = ScreenLockService.class.getSimpleName();
    /**
     * Assigned in the constructor and read by stopSelfIfRunning, so other components can stop the
     * service without a binding.
     */
    private static ScreenLockService instance;

    private MediaPlayer player;
    private SensorManager sensorManager;

    public ScreenLockService() {
        instance = this;
    }

    /**
     * Does nothing when no instance has been constructed, and any exception from stopSelf is
     * swallowed.
     */
    public static void stopSelfIfRunning() {
        try {
            if (instance != null) {
                instance.stopSelf();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the service if at least one of the three feature flags is stored as true, otherwise
     * stops any instance. Calling startService on a service that is already running just delivers
     * another onStartCommand, which reapplies the current flags.
     */
    public static void updateService(Context context) {
        boolean isEnabled = PrefsStorage.getBoolean(context, "pro_unlock", false) ||
                    PrefsStorage.getBoolean(context, "pro_shake_lock", false) ||
                    PrefsStorage.getBoolean(context, "pro_floating_lock", false);
        if (isEnabled) {
            Intent intent = new Intent(context, ScreenLockService.class);
            context.startService(intent);
        } else {
            stopSelfIfRunning();
        }
    }

    /**
     * Clears the field after releasing, so the next start with "pro_unlock" set creates a new
     * player.
     */
    private void stopPlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    private void unregisterSensors() {
        if (sensorManager != null) {
            // On KitKat and later, pending sensor events are flushed to this listener before it is
            // unregistered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                sensorManager.flush(this);
                sensorManager.unregisterListener(this);
            } else {
                sensorManager.unregisterListener(this);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        unregisterSensors();
        FloatingButton.removeFloatingView();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every sensor event goes to ShakeDetector, which keeps its own timing state and reads the
        // preferences on each event.
        ShakeDetector.handleSensorEvent(this, event);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While the off state is stored, no feature is registered or released here, and the
        // service only stays sticky.
        final boolean isOff = PrefsStorage.getBoolean(this, "pro_is_off", false);
        if (!isOff) {
            if (PrefsStorage.getBoolean(this, "pro_shake_lock", false)) {
                if (sensorManager == null) {
                    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                }
                final Sensor inertialSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(this, inertialSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                // Shake lock is disabled, so accelerometer events stop.
                unregisterSensors();
            }
            if (PrefsStorage.getBoolean(this, "pro_unlock", false)) {
                // Silent looping playback
                if (player == null) {
                    // Created once and reused by later starts until it is stopped.
                    player = MediaPlayer.create(this, R.raw.sound);
                    player.setVolume(0.0f, 0.0f);
                    player.setLooping(true);
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                if (!player.isPlaying()) {
                    player.start();
                }
            } else {
                stopPlayer();
            }
            // This method only removes the button when the floating flag is off; it does not add
            // it.
            if (!PrefsStorage.getBoolean(this, "pro_floating_lock", false)) {
                FloatingButton.removeFloatingView();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedule a restart of the service one second after the task is removed
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        // FLAG_ONE_SHOT makes this pending intent usable for a single send.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so the restart may wait
        // until the device is next awake.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }
}
