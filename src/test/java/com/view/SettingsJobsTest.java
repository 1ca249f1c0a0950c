/*
 * Drives MainActivity's settings controls and checks the work they set off: starting
 * ScreenLockService, a silent looping sound, stored flags, a draggable floating lock button,
 * accelerometer listening, daily on and off alarms and a restart alarm. Robolectric never starts
 * services on its own, so each test takes the intent the app sent and runs the service by hand.
 * Static state in FloatingButton and ShakeDetector is reset before every test because statics can
 * outlive a single test.
 */
package com.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ara.android.unlockscreenpro.R;

import com.Host;
import com.VApp;
import com.services.AlarmReceiver;
import com.services.ScreenLockService;
import com.talvelor.FloatingButton;
import com.talvelor.PrefsStorage;
import com.talvelor.ShakeDetector;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talvelor")
public class SettingsJobsTest {

    /**
     * Each test sets this from Host.launch, and the helpers below read views and the shadow queue
     * through it, so they must not run before it is assigned.
     */
    private MainActivity activity;

    @Before
    public void freshStatics() {
        // Clears any view kept from an earlier test; the floating-button test also plants its own
        // view here, so every test has to start from null.
        ReflectionHelpers.setStaticField(FloatingButton.class, "floatingView", null);
        // -1 for both times puts the detector in its first-sample state; the cooldown counts from
        // lastShakeTime, which is why the shake test first moves the clock by 2 s.
        ReflectionHelpers.setStaticField(ShakeDetector.class, "lastShakeTime", -1L);
        ReflectionHelpers.setStaticField(ShakeDetector.class, "lastSampleTime", -1L);
    }

    private CompoundButton button(int id) {
        // The generic findViewById casts to the expected type, and every id passed here is a
        // switch or check box.
        return activity.findViewById(id);
    }

    private View floatingButton() {
        WindowManager windows = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager records every view added as a window; the floating button is
        // the only ImageView among them, so null means no floating window is attached.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view instanceof ImageView) {
                return view;
            }
        }
        return null;
    }

    /** The host starts the service that the app asked for. */
    private ServiceController<ScreenLockService> startedService() {
        // getNextStartedService removes the intent from the queue, so a second call looks at the
        // next startService request.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // startCommand(0, 1) delivers flags 0 and start id 1, as a first start would; later
        // commands in a test use ids 2 and 3.
        return Robolectric.buildService(ScreenLockService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void volumeUnlockPlaysTheSilentLoopUntilUnchecked() {
        MediaPlayer[] player = new MediaPlayer[1];
        // The listener keeps whichever player the service creates so the test can inspect it, and
        // the one-slot array lets the lambda write to it.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        activity = Host.launch();
        TextView status = activity.findViewById(R.id.status_text);
        // setChecked runs the box's listener at once: the status text and colour change and a
        // service start is queued.
        button(R.id.check_box).setChecked(true);
        assertEquals(activity.getString(R.string.enabled_str), status.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.green), status.getCurrentTextColor());
        ServiceController<ScreenLockService> service = startedService();
        // The player was built from the raw sound resource, with the left volume at 0, and set to
        // loop.
        assertEquals(R.raw.sound, shadowOf(player[0]).getSourceResId());
        assertEquals(0f, shadowOf(player[0]).getLeftVolume(), 0f);
        assertTrue(player[0].isLooping());
        assertTrue(player[0].isPlaying());

        button(R.id.check_box).setChecked(false);
        assertEquals(activity.getString(R.string.disabled_str), status.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.red), status.getCurrentTextColor());
        // Unchecking makes the service stop itself, but the player only stops once the host
        // destroys the service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(player[0].isPlaying());
    }

    @Test
    public void volumeUnlockPlaysAgainWhenCheckedAgainWhileTheServiceRuns() {
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        activity = Host.launch();
        // With the floating lock also on, the test keeps the same service instance and feeds it
        // the later start commands, ids 2 and 3, as the host would after each toggle.
        PrefsStorage.putBoolean(activity, "pro_floating_lock", true);
        button(R.id.check_box).setChecked(true);
        ServiceController<ScreenLockService> service = startedService();
        // A device's player throws when it is started in a state that does not allow it.
        shadowOf(player[0]).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        button(R.id.check_box).setChecked(false);
        service.startCommand(0, 2);
        button(R.id.check_box).setChecked(true);
        service.startCommand(0, 3);
        // Playing at the end means that the toggle off and back on, with the service never
        // destroyed, passed only through allowed player states.
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void volumeKeyLockIsStoredOnlyWithAdmin() {
        activity = Host.launch();
        button(R.id.volume_key_switch).setChecked(true);
        assertEquals(activity.getString(R.string.device_administrator_permission), Host.message(Host.dialog()));
        // Without admin the listener turns the switch back off and shows the admin request instead
        // of storing the flag.
        assertFalse(button(R.id.volume_key_switch).isChecked());
        assertFalse(PrefsStorage.getBoolean(activity, "pro_VOLUME_LOCK_ENABLE", true));

        Host.grantAdmin();
        button(R.id.volume_key_switch).setChecked(true);
        assertEquals(activity.getString(R.string.volume_key_help), Host.message(Host.dialog()));
        assertTrue(PrefsStorage.getBoolean(activity, "pro_VOLUME_LOCK_ENABLE", false));
    }

    @Test
    public void floatingButtonLocksOnTapMovesOnDragAndNeedsAdmin() {
        Host.grantAdmin();
        activity = Host.launch();
        button(R.id.floating_switch).setChecked(true);
        assertTrue(PrefsStorage.getBoolean(activity, "pro_floating_lock", false));
        ServiceController<ScreenLockService> service = startedService();
        View floating = floatingButton();
        // A drag: down at (10,10), then a move to (60,40), which shifts the window by (50,30); the
        // up comes 250 ms later and does not lock.
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 40, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 40, 0));
        assertEquals(50, ((WindowManager.LayoutParams) floating.getLayoutParams()).x);
        assertEquals(30, ((WindowManager.LayoutParams) floating.getLayoutParams()).y);
        assertFalse(Host.locked());
        // A tap with no movement and no clock advance between down and up locks the screen.
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 40, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 40, 0));
        assertTrue(Host.locked());

        button(R.id.floating_switch).setChecked(false);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service removes the floating view from the window manager.
        assertNull(floatingButton());

        // An add that fails, as without the overlay permission.
        ImageView attached = new ImageView(activity);
        // Giving the view a parent first makes its later add to the window manager fail.
        new FrameLayout(activity).addView(attached);
        ReflectionHelpers.setStaticField(FloatingButton.class, "floatingView", attached);
        button(R.id.floating_switch).setChecked(true);
        assertEquals(activity.getString(R.string.dialog_permission_on_top), Host.message(Host.dialog()));
        assertFalse(button(R.id.floating_switch).isChecked());
        assertFalse(PrefsStorage.getBoolean(activity, "pro_floating_lock", true));

        // Without admin the switch waits for the admin result (code 7).
        VApp.devicePolicyManager.removeActiveAdmin(VApp.adminComponent);
        button(R.id.floating_switch).setChecked(true);
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Result code 0 is RESULT_CANCELED, so the switch stays off.
        shadowOf(activity).receiveResult(request, 0, null);
        assertFalse(button(R.id.floating_switch).isChecked());
        button(R.id.floating_switch).setChecked(true);
        Host.click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Host.grantAdmin();
        // -1 is RESULT_OK, and admin is granted before the result arrives, so the switch turns
        // back on and the flag is stored.
        shadowOf(activity).receiveResult(request, -1, null);
        assertTrue(button(R.id.floating_switch).isChecked());
        assertTrue(PrefsStorage.getBoolean(activity, "pro_floating_lock", false));
    }

    /** An accelerometer sample, 150 ms after the last one. */
    private static void shake(SensorManager sensors, float sum) {
        // 150 ms keeps each sample above the 100 ms gap below which the detector drops samples.
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The event goes to every registered listener, including the service registered for the
        // accelerometer.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {sum, 0, 0}).build());
    }

    @Test
    public void shakeLocksWithScreenOnAndWakesWithScreenOff() {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager has no accelerometer until one is added, so getDefaultSensor
        // would return null.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = Host.launch();
        // Without admin the switch turns back off and nothing listens.
        button(R.id.shake_lock_switch).setChecked(true);
        assertEquals(activity.getString(R.string.device_administrator_permission), Host.message(Host.dialog()));
        assertFalse(button(R.id.shake_lock_switch).isChecked());
        assertFalse(PrefsStorage.getBoolean(activity, "pro_shake_lock", false));
        // No service start is queued because the shake flag was never stored.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        Host.grantAdmin();
        button(R.id.shake_lock_switch).setChecked(true);
        assertEquals(activity.getString(R.string.shake_help), Host.message(Host.dialog()));
        ScreenLockService service = startedService().get();
        // The service itself is the sensor listener.
        assertTrue(shadowOf(sensors).hasListener(service));
        // The host's clock starts near zero, and the cooldown counts from -1.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The first sample, at 0, sets the baseline; 300 after 150 ms is a speed of 300/150*10000
        // = 20000, far above the default threshold of 1000.
        shake(sensors, 0);
        shake(sensors, 300);
        assertTrue(Host.locked());

        // With shake unlock on and the screen reported non-interactive, a shake wakes the device
        // instead of locking it.
        button(R.id.shake_unlock_switch).setChecked(true);
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        // Another 2 s clears the cooldown from the lock, and the drop from 300 to 0 gives the same
        // speed of 20000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shake(sensors, 0);
        // The wake is done by acquiring a wake lock tagged pro_wake.
        assertEquals("pro_wake", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
    }

    @Test
    public void pickedTimesAreShownStoredAndScheduledDaily() {
        activity = Host.launch();
        // Index 0 is the turn-on time and index 1 the turn-off time; each has its own label, key
        // and alarm request code, and the codes are the ones AlarmReceiver acts on.
        int[] labels = {R.id.textTimeTurnOn, R.id.textTimeTurnOff};
        String[] keys = {"pro_time_on", "pro_time_off"};
        int[] codes = {435452, 87645};
        for (int i = 0; i < 2; i++) {
            activity.findViewById(labels[i]).performClick();
            // The picker is shown through the platform FragmentManager, whose commit is
            // asynchronous, so pending transactions run before the lookup.
            activity.getFragmentManager().executePendingTransactions();
            TimePickerDialog picker = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag("TimePickerDialog");
            assertTrue(picker.is24HourMode());
            View dial = picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker);
            ((RadialPickerLayout) dial).setTime(new Timepoint(7, 5));
            picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
            assertEquals("07:05", ((TextView) activity.findViewById(labels[i])).getText().toString());
            assertEquals("07:05", PrefsStorage.getString(activity, keys[i], ""));
            AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            // A daily RTC_WAKEUP alarm fires at wall-clock time and wakes the device; the distinct
            // request codes keep the on and off alarms as separate PendingIntents.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            assertEquals(codes[i], shadowOf(alarm.operation).getRequestCode());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
            // The same code also travels as an extra, since the receiver reads it from the intent.
            assertEquals(codes[i], fired.getIntExtra("requestCode", 0));
        }
        // Enabling auto on/off keeps pro_is_off as it was, while disabling it clears the flag.
        PrefsStorage.putBoolean(activity, "pro_is_off", true);
        button(R.id.autoOnOff).setChecked(true);
        assertTrue(PrefsStorage.getBoolean(activity, "pro_is_off", false));
        button(R.id.autoOnOff).setChecked(false);
        assertFalse(PrefsStorage.getBoolean(activity, "pro_is_off", true));
    }

    @Test
    public void removingTheTaskSchedulesARestartOneSecondLater() {
        activity = Host.launch();
        // With the shake flag set, updateService queues a start of the service.
        PrefsStorage.putBoolean(activity, "pro_shake_lock", true);
        ScreenLockService.updateService(activity);
        ScreenLockService service = startedService().get();
        // The task removal is delivered directly, as the system does when the app's task is
        // removed.
        service.onTaskRemoved(null);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // The clock does not move between the call and this check, so the trigger is exactly now
        // plus 1000 ms; an ELAPSED_REALTIME alarm does not wake the device.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        // The pending intent starts ScreenLockService again directly rather than going through a
        // receiver.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(ScreenLockService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
