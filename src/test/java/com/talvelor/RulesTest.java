/*
 * Pins down the rules that PrefsStorage, ShakeDetector and AlarmReceiver keep, apart from any
 * screen. It checks how stored values fall back to defaults, that reads release their files, how
 * an accelerometer sample turns into a lock, and which alarm codes act. Each test sets the
 * preferences and statics it depends on before acting.
 */
package com.talvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;

import com.Host;
import com.services.AlarmReceiver;
import com.services.ScreenLockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The rules that the jobs rest on. ShakeDetector runs on the host's clock here. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talvelor")
public class RulesTest {

    @Test
    public void prefsStorageFallsBackOnMissingEmptyOrUnparsableValues() {
        Context context = Host.app();
        // A key that was never written returns each caller's default.
        assertEquals(7, PrefsStorage.getInt(context, "key", 7));
        assertEquals("d", PrefsStorage.getString(context, "key", "d"));
        assertTrue(PrefsStorage.getBoolean(context, "key", true));
        // An empty string counts as missing for every getter, not only for getString.
        PrefsStorage.putString(context, "key", "");
        assertEquals("d", PrefsStorage.getString(context, "key", "d"));
        assertEquals(7, PrefsStorage.getInt(context, "key", 7));
        assertTrue(PrefsStorage.getBoolean(context, "key", true));
        // A non-empty value that is not a number falls back for getInt, but getBoolean reads it as
        // false rather than as the default.
        PrefsStorage.putString(context, "key", "x");
        assertEquals(7, PrefsStorage.getInt(context, "key", 7));
        assertFalse(PrefsStorage.getBoolean(context, "key", true));
        // Typed writes then read back as written, over the earlier string.
        PrefsStorage.putInt(context, "key", 42);
        assertEquals(42, PrefsStorage.getInt(context, "key", 7));
        PrefsStorage.putBoolean(context, "key", true);
        assertTrue(PrefsStorage.getBoolean(context, "key", false));
    }

    @Test
    public void prefsStorageReadsLeaveNoFileOpen() {
        PrefsStorage.putBoolean(Host.app(), "key", true);
        // Counts this process's open file descriptors through Linux procfs after one write, so the
        // loop's reads are measured on their own.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 200; i++) {
            PrefsStorage.getBoolean(Host.app(), "key", false);
        }
        // A leak in each read would add about 200 descriptors; the margin of 50 absorbs unrelated
        // files that the runtime opens.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    private static final Sensor ACCELEROMETER = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /** A sample whose axes add up to sum, after millis; true when it locked the screen. */
    private static boolean sample(long millis, float sum) {
        KeyguardManager keyguard = (KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE);
        // Unlocking before each sample makes the returned state show only whether this one sample
        // locked.
        shadowOf(keyguard).setKeyguardLocked(false);
        // The clock moves before the event, so the detector sees a gap of exactly millis since the
        // previous sample.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        ShakeDetector.handleSensorEvent(Host.app(),
                SensorEventBuilder.newBuilder(ACCELEROMETER, new float[] {sum / 2, sum / 2, 0}).build());
        return Host.locked();
    }

    @Test
    public void shakeNeedsTheThresholdTheSamplingGapAndTheCooldown() {
        // Admin is granted because locking needs it, and the shake flag is set so that the
        // detector acts at all.
        Host.grantAdmin();
        PrefsStorage.putBoolean(Host.app(), "pro_shake_lock", true);
        // -1 marks that there is no earlier sample, so the first call below only records a
        // baseline sum of 0.
        ReflectionHelpers.setStaticField(ShakeDetector.class, "lastSampleTime", -1L);
        sample(5000, 0);
        // Threshold 1000 by default, to be passed: the change per 200 ms times 50.
        assertFalse(sample(200, 20));
        assertTrue(sample(200, 40.5f));
        // Cooldown: no second lock within 2 s.
        assertFalse(sample(200, 80));
        // A change of 450 over 2000 ms gives 450*5 = 2250, now 2200 ms after the lock, so it
        // locks.
        assertTrue(sample(2000, 530));
        // Samples less than 100 ms apart are dropped.
        assertFalse(sample(2100, 530));
        // Dropped at 50 ms, and its 630 is not kept: the next sample still compares with 530, a
        // change of 100 that locks.
        assertFalse(sample(50, 630));
        assertTrue(sample(200, 630));
        // A stored threshold is taken, but never below 500.
        PrefsStorage.putInt(Host.app(), "pro_shake_thresold", 2000);
        // With 2000 as the threshold, no change and then 30*50 = 1500 both stay below it.
        assertFalse(sample(2100, 630));
        assertFalse(sample(200, 660));
        PrefsStorage.putInt(Host.app(), "pro_shake_thresold", 100);
        // 100 is raised to 500, so a change of 9 gives 450 and does not lock, while 11 gives 550
        // and does.
        assertFalse(sample(200, 669));
        assertTrue(sample(200, 680));
    }

    @Test
    public void alarmReceiverActsOnItsTwoCodesOnlyWhileScheduled() {
        Application app = (Application) Host.app();
        PrefsStorage.putBoolean(app, "pro_unlock", true);
        // The created service is the instance whose stopSelf the turn-off code is expected to
        // trigger, and it is read back below.
        ScreenLockService service = Robolectric.buildService(ScreenLockService.class).create().get();
        AlarmReceiver receiver = new AlarmReceiver();
        // While pro_auto_on_off is unset, even the turn-off code changes nothing.
        receiver.onReceive(app, new Intent().putExtra("requestCode", 87645));
        assertFalse(PrefsStorage.getBoolean(app, "pro_is_off", false));
        assertFalse(shadowOf(service).isStoppedBySelf());

        PrefsStorage.putBoolean(app, "pro_auto_on_off", true);
        // Code 1 is neither alarm code and is ignored.
        receiver.onReceive(app, new Intent().putExtra("requestCode", 1));
        assertFalse(PrefsStorage.getBoolean(app, "pro_is_off", false));
        // 87645 is the turn-off alarm: it sets pro_is_off and stops the running service without
        // starting another.
        receiver.onReceive(app, new Intent().putExtra("requestCode", 87645));
        assertTrue(PrefsStorage.getBoolean(app, "pro_is_off", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedService());
        // 435452 is the turn-on alarm: it clears pro_is_off and queues a service start.
        receiver.onReceive(app, new Intent().putExtra("requestCode", 435452));
        assertFalse(PrefsStorage.getBoolean(app, "pro_is_off", true));
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
