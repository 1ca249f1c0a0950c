/*
 * Seeds stored preferences, launches the settings screen through Host and checks that each control
 * shows those values. All writes come before Host.launch, because the assertions expect the values
 * on the newly created screen. The floating switch is the one stored setting expected to show
 * differently, and the turn-off time is expected to show a placeholder because no value is stored
 * for it.
 */
package com.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.ContextCompat;
import android.widget.CompoundButton;
import android.widget.TextView;

import ara.android.unlockscreenpro.R;

import com.Host;
import com.VApp;
import com.talvelor.PrefsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSettingsShowingStoredValues() {
        // The assertions that follow expect the check box and a green status text reading the
        // enabled string for this setting.
        PrefsStorage.putBoolean(Host.app(), "pro_unlock", true);
        PrefsStorage.putBoolean(Host.app(), "pro_VOLUME_LOCK_ENABLE", true);
        PrefsStorage.putBoolean(Host.app(), "pro_shake_unlock", true);
        PrefsStorage.putBoolean(Host.app(), "pro_auto_on_off", true);
        PrefsStorage.putBoolean(Host.app(), "pro_floating_lock", true);
        PrefsStorage.putString(Host.app(), "pro_time_on", "07:05");

        MainActivity activity = Host.launch();

        assertTrue(activity.getApplication() instanceof VApp);
        assertTrue(checked(activity, R.id.check_box));
        TextView status = activity.findViewById(R.id.status_text);
        assertEquals(activity.getString(R.string.enabled_str), status.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.green), status.getCurrentTextColor());
        assertTrue(checked(activity, R.id.volume_key_switch));
        assertTrue(checked(activity, R.id.shake_unlock_switch));
        assertTrue(checked(activity, R.id.autoOnOff));
        // No value is stored for the notification or shake-lock switches, so both are expected to
        // show off.
        assertFalse(checked(activity, R.id.notification_switch));
        assertFalse(checked(activity, R.id.shake_lock_switch));
        // Stored on, but shown off without device admin.
        assertFalse(checked(activity, R.id.floating_switch));
        assertEquals("07:05", ((TextView) activity.findViewById(R.id.textTimeTurnOn)).getText().toString());
        // No turn-off time is stored, so the field is expected to show the "_ _" placeholder
        // rather than a time.
        assertEquals("_ _", ((TextView) activity.findViewById(R.id.textTimeTurnOff)).getText().toString());
    }

    /**
     * Casts to CompoundButton so one helper reads both the check box and the switches; any other
     * view type throws ClassCastException.
     */
    static boolean checked(MainActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }
}
