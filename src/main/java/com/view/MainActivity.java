/*
 * Settings screen that turns preference-backed switches into screen-lock behaviour. Each switch
 * listener writes a "pro_" key through PrefsStorage and then calls ScreenLockService.updateService
 * or NotificationHelper so that running components pick up the change. Features that need
 * device-admin rights store true only while DeviceAdminHelper.isAdminActive() holds, and otherwise
 * start an admin request with a request code. Request code 7 comes back through onActivityResult
 * to resync the floating switch. The on and off time pickers save an "HH:mm" string and schedule a
 * daily repeating alarm to AlarmReceiver, and onResume re-runs refreshState so the screen matches
 * the admin state after the user returns from system settings.
 */
package com.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ara.android.unlockscreenpro.R;

import com.help.HelpDialogs;
import com.talvelor.AppShare;
import com.talvelor.DeviceAdminHelper;
import com.talvelor.FloatingButton;
import com.talvelor.PrefsStorage;
import com.notification.NotificationHelper;
import com.services.AlarmReceiver;
import com.services.ScreenLockService;
import com.crashlytics.android.Crashlytics;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    public static String FACEBOOK_URL = "https://www.facebook.com/ExamplePage-100000000000000";
    public static String FACEBOOK_PAGE_ID = "ExamplePage-100000000000000";

    private CheckBox enableCheckBox;
    private TextView statusText;
    private View deviceAdminButton;
    private Switch notificationSwitch;
    private Switch volumeKeySwitch;
    private Switch shakeLockSwitch;
    private Switch shakeUnlockSwitch;
    private Switch floatingSwitch;
    private Switch autoOnOffSwitch;
    private TextView turnOnTimeText;
    private TextView turnOffTimeText;

    /**
     * Recomputes admin-dependent UI from stored prefs. The floating switch is shown as on only if
     * the pref and admin rights are both true, so revoking admin outside the app turns it off
     * here. setChecked notifies the floating listener only when the value actually changes, and
     * during onCreate that listener is not yet attached.
     */
    private void refreshState() {
        boolean isFloating = PrefsStorage.getBoolean(this, "pro_floating_lock", false);
        floatingSwitch.setChecked(isFloating && DeviceAdminHelper.isAdminActive());
        if (DeviceAdminHelper.isAdminActive()) {
            deviceAdminButton.setVisibility(View.VISIBLE);
        } else {
            deviceAdminButton.setVisibility(View.GONE);
        }

        // Called on every refresh so the service state follows the current prefs even if nothing
        // on screen changed.
        ScreenLockService.updateService(this);
    }

    /**
     * Asks for confirmation before building a send intent. The "message/rfc822" type limits the
     * chooser to apps that claim to handle email. If no app can take it, the chooser launch throws
     * ActivityNotFoundException, which is turned into a short toast instead of a crash.
     */
    private void showFeedbackDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.choose_email))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                new String[] {"feedback@mail.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback App Volume Unlock Pro");
                        try {
                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(MainActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                });

        dialog.create().show();
    }

    private void openForumPage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getFacebookUrl()));
            startActivity(intent);
        } catch (Exception exception) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/ExamplePage-100000000000000/")));
        }
    }

    private void showExitDialog() {
        // A null tag is allowed, so each back press adds a new dialog instance with no lookup by
        // tag.
        new ExitDialog(this).show(getSupportFragmentManager(), null);
    }

    public String getFacebookUrl() {
        String url = FACEBOOK_URL; // fallback url for other app (browser, etc)
        final PackageManager packageManager = getPackageManager();

        try {
            final int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0)
                    .versionCode;

            if (versionCode >= 3002850) {
                url = "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else {
                url = "fb://page/" + FACEBOOK_PAGE_ID;
            }

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return url;
    }

    /**
     * Dispatches a menu item by id. Ids not matched here, including any added to main_menu later,
     * do nothing.
     */
    public void menuClick(MenuItem item) {
        if (item.getItemId() == R.id.share_btn) {
            AppShare.shareApp(this);
        } else if (item.getItemId() == R.id.rate_btn) {
            AppShare.rateApp(this);
        } else if (item.getItemId() == R.id.feedback) {
            showFeedbackDialog();
        } else if (item.getItemId() == R.id.forum) {
            openForumPage();
        } else if (item.getItemId() == R.id.about) {
            HelpDialogs.showAbout(this);
        }
    }

    /**
     * Only the floating switch's admin request is handled here. After the user accepts or
     * declines, the switch and the stored pref are both set to the real admin state. If that makes
     * the switch go from off to on, its listener runs again and tries to add the floating view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7 is the request code used by the floating switch
        if (requestCode == 7) {
            // Guards against a result arriving before onCreate has looked up the views.
            if (floatingSwitch != null) {

                floatingSwitch.setChecked(DeviceAdminHelper.isAdminActive());
                PrefsStorage.putBoolean(this, "pro_floating_lock", DeviceAdminHelper.isAdminActive());

                ScreenLockService.updateService(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Starts crash reporting before the rest of setup, so failures while building the screen
        // are captured.
        Fabric.with(this, new Crashlytics());

        enableCheckBox = findViewById(R.id.check_box);
        statusText = findViewById(R.id.status_text);
        deviceAdminButton = findViewById(R.id.device_admin_btn);
        notificationSwitch = findViewById(R.id.notification_switch);
        volumeKeySwitch = findViewById(R.id.volume_key_switch);
        shakeLockSwitch = findViewById(R.id.shake_lock_switch);
        shakeUnlockSwitch = findViewById(R.id.shake_unlock_switch);
        floatingSwitch = findViewById(R.id.floating_switch);
        autoOnOffSwitch = findViewById(R.id.autoOnOff);

        turnOnTimeText = findViewById(R.id.textTimeTurnOn);

        turnOffTimeText = findViewById(R.id.textTimeTurnOff);

        // The status text is only overwritten when the feature is stored as enabled. When disabled
        // it keeps whatever text and colour the layout defines until the checkbox is toggled.
        boolean isEnable = PrefsStorage.getBoolean(this, "pro_unlock", false);
        if (isEnable) {
            enableCheckBox.setChecked(isEnable);
            final String statusStr = getString(R.string.enabled_str);
            final int textColor = ContextCompat.getColor(this, R.color.green);
            statusText.setText(statusStr);
            statusText.setTextColor(textColor);
        }
        // Initial values are applied before any listener is attached, so restoring state here
        // writes nothing back and starts no admin requests.
        volumeKeySwitch.setChecked(PrefsStorage.getBoolean(this, "pro_VOLUME_LOCK_ENABLE", false));
        notificationSwitch.setChecked(PrefsStorage.getBoolean(this, "pro_NOTIF_LOCK_ENABLE", false));
        floatingSwitch.setChecked(PrefsStorage.getBoolean(this, "pro_floating_lock", false));
        shakeLockSwitch.setChecked(PrefsStorage.getBoolean(this, "pro_shake_lock", false));
        shakeUnlockSwitch.setChecked(PrefsStorage.getBoolean(this, "pro_shake_unlock", false));
        autoOnOffSwitch.setChecked(PrefsStorage.getBoolean(this, "pro_auto_on_off", false));
        // "_ _" is shown until a time has been picked, because the pickers are the only writers of
        // these keys.
        turnOnTimeText.setText(PrefsStorage.getString(this, "pro_time_on", "_ _"));
        turnOffTimeText.setText(PrefsStorage.getString(this, "pro_time_off", "_ _"));
        // Runs after the raw floating pref was applied above, so the floating switch is corrected
        // to off when admin rights are missing.
        refreshState();
        // The master toggle is stored as-is, with no admin check, and the status label switches
        // between the enabled/green and disabled/red pair.
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStorage.putBoolean(MainActivity.this, "pro_unlock", isChecked);
                ScreenLockService.updateService(MainActivity.this);
                final String statusStr = isChecked ? getString(R.string.enabled_str) : getString(R.string.disabled_str);
                final int textColor = isChecked ? ContextCompat.getColor(MainActivity.this, R.color.green) : ContextCompat.getColor(MainActivity.this, R.color.red);
                statusText.setText(statusStr);
                statusText.setTextColor(textColor);
            }
        });
        // The pref is written before the admin check, so it ends up false whenever admin is
        // inactive. The help dialog is shown on every check, even when an admin request follows.
        // Unchecking the switch here re-enters this listener with false, which writes false again.
        volumeKeySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStorage.putBoolean(MainActivity.this, "pro_VOLUME_LOCK_ENABLE", isChecked && DeviceAdminHelper.isAdminActive());
                if (isChecked) {
                    HelpDialogs.showVolumeKeyHelp(MainActivity.this);
                }
                if (isChecked && !DeviceAdminHelper.isAdminActive()) {
                    volumeKeySwitch.setChecked(false);
                    DeviceAdminHelper.enableAdminForResult(MainActivity.this, 3);
                }
            }
        });
        // When admin is missing, the request starts and the switch is reset. That reset re-enters
        // this listener with false, which takes the else branch, stores false and refreshes the
        // notification. So the notification always matches the stored value.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked && !DeviceAdminHelper.isAdminActive()) {
                    DeviceAdminHelper.enableAdminForResult(MainActivity.this, 4);
                    notificationSwitch.setChecked(false);
                } else {
                    PrefsStorage.putBoolean(MainActivity.this, "pro_NOTIF_LOCK_ENABLE", isChecked && DeviceAdminHelper.isAdminActive());
                    NotificationHelper.updateNotification(MainActivity.this);
                }
            }
        });
        // Stores true only when admin is already active. Without admin, it stores false, leaves
        // the switch checked and requests admin with code 7, and onActivityResult later sets the
        // switch to the outcome. The floating view is only added once admin is active.
        floatingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStorage.putBoolean(MainActivity.this, "pro_floating_lock", isChecked && DeviceAdminHelper.isAdminActive());
                if (isChecked && !DeviceAdminHelper.isAdminActive()) {
                    DeviceAdminHelper.enableAdminForResult(MainActivity.this, 7);
                }
                ScreenLockService.updateService(MainActivity.this);

                if (isChecked && DeviceAdminHelper.isAdminActive()) {
                    // Adding the floating view can throw, for example when drawing over other apps
                    // is not permitted. In that case the user is told why, the switch is turned
                    // off and the pref is forced to false.
                    try {
                        FloatingButton.addFloatingView(MainActivity.this);
                    } catch (Exception e) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                        dialog.setMessage(MainActivity.this.getString(R.string.dialog_permission_on_top))
                                .setCancelable(false)
                                .setNegativeButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.cancel();
                                    }
                                });

                        dialog.create().show();
                        floatingSwitch.setChecked(false);
                        PrefsStorage.putBoolean(MainActivity.this, "pro_floating_lock", false);
                    }
                }
            }
        });
        // Unlock by shake needs no admin rights, so the checked state is stored directly.
        shakeUnlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsStorage.putBoolean(MainActivity.this, "pro_shake_unlock", isChecked);
                if (isChecked) {
                    HelpDialogs.showShakeHelp(MainActivity.this);
                }
                ScreenLockService.updateService(MainActivity.this);
            }
        });
        // Same pattern as the notification switch. Without admin, the request starts and
        // setChecked(false) re-enters this listener, so the final stored value and service update
        // reflect false. With admin, checking shows the shake help.
        shakeLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !DeviceAdminHelper.isAdminActive()) {
                    DeviceAdminHelper.enableAdminForResult(MainActivity.this, 6);
                    shakeLockSwitch.setChecked(false);
                } else if (isChecked) {
                    HelpDialogs.showShakeHelp(MainActivity.this);
                }
                PrefsStorage.putBoolean(MainActivity.this, "pro_shake_lock", isChecked && DeviceAdminHelper.isAdminActive());
                ScreenLockService.updateService(MainActivity.this);
            }
        });
        // Turning auto mode off also clears "pro_is_off" before the service update. That keeps a
        // previous scheduled off state from outliving the feature.
        autoOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    PrefsStorage.putBoolean(MainActivity.this, "pro_is_off", false);
                }
                PrefsStorage.putBoolean(MainActivity.this, "pro_auto_on_off", isChecked);
                ScreenLockService.updateService(MainActivity.this);
            }
        });
        // The picker opens at the current time in 24-hour mode. On confirm, the chosen time is
        // formatted, saved and used to (re)schedule the daily "on" alarm under request code
        // 435452.
        turnOnTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();

                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
                        String hourStr;
                        String minuteStr;
                        // Zero-pads both parts. For example, hour 7 and minute 5 give "07" and
                        // "05", stored as "07:05", while 13 and 45 give "13:45".
                        if (hour < 10) {
                            hourStr = "0" + hour;
                        } else {
                            hourStr = hour + "";
                        }
                        if (minute < 10) {
                            minuteStr = "0" + minute;
                        } else {
                            minuteStr = minute + "";
                        }
                        String result = hourStr + ":" + minuteStr;
                        turnOnTimeText.setText(result);
                        PrefsStorage.putString(MainActivity.this, "pro_time_on", result);

                        // PendingIntent matching ignores extras. So this bare intent and
                        // alarmIntent below resolve to the same PendingIntent for code 435452, and
                        // both cancels clear any alarm scheduled by an earlier pick.
                        Intent intent = new Intent(MainActivity.this, AlarmReceiver.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this,
                                435452, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        alarmManager.cancel(pendingIntent);

                        // Builds today's date at the picked hour and minute with seconds zeroed.
                        // Milliseconds keep whatever the current time had.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);

                        Intent alarmIntent = new Intent(MainActivity.this, AlarmReceiver.class);
                        // The request code travels as an extra so AlarmReceiver can tell the on
                        // alarm (435452) from the off alarm (87645), since both target the same
                        // receiver.
                        alarmIntent.putExtra("requestCode", 435452);
                        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(MainActivity.this,
                                435452, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(alarmPendingIntent);
                        // RTC_WAKEUP fires on wall-clock time even if the device is asleep.
                        // INTERVAL_DAY repeats it every 24 hours from the first trigger.
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(),
                                AlarmManager.INTERVAL_DAY, alarmPendingIntent);
                    }
                }, now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        true);
                timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_2);
                timePickerDialog.show(MainActivity.this.getFragmentManager(), "TimePickerDialog");
            }
        });

        // Mirrors the on picker but writes "pro_time_off" and schedules under request code 87645.
        // The two schedules stay independent: cancelling one PendingIntent leaves the other in
        // place.
        turnOffTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar now = Calendar.getInstance();
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view,
                                         int hour,
                                         int minute, int second) {
                        String hourStr;
                        String minuteStr;
                        // Same zero-padding as the on picker. For example, 9 and 0 become "09:00".
                        if (hour < 10) {
                            hourStr = "0" + hour;
                        } else {
                            hourStr = hour + "";
                        }
                        if (minute < 10) {
                            minuteStr = "0" + minute;
                        } else {
                            minuteStr = minute + "";
                        }
                        String result = hourStr + ":" + minuteStr;
                        turnOffTimeText.setText(result);
                        PrefsStorage.putString(MainActivity.this, "pro_time_off", result);

                        // This must use the same request code as alarmPendingIntent below,
                        // otherwise the cancel would not reach the scheduled alarm.
                        Intent intent = new Intent(MainActivity.this, AlarmReceiver.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this,
                                87645, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        alarmManager.cancel(pendingIntent);

                        // Targets today at the chosen time. The alarm then repeats daily from this
                        // instant.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);

                        Intent alarmIntent = new Intent(MainActivity.this, AlarmReceiver.class);
                        alarmIntent.putExtra("requestCode", 87645);
                        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(MainActivity.this,
                                87645, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(alarmPendingIntent);
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(),
                                AlarmManager.INTERVAL_DAY, alarmPendingIntent);
                    }
                }, now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        true);
                timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_2);
                timePickerDialog.show(MainActivity.this.getFragmentManager(), "TimePickerDialog");
            }
        });

        // Opens the app's system details screen. When the user comes back, onResume calls
        // refreshState, so any admin change made there shows up.
        deviceAdminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceAdminHelper.openAppDetails(MainActivity.this);
            }
        });

        // Lets other components open this screen and ask for admin rights directly. getInt returns
        // 0 when the key is absent, so only an explicit value of 2 triggers the request.
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                int requestFor = getIntent().getExtras().getInt("pro_REQUEST_FOR");
                if (requestFor == 2) {
                    DeviceAdminHelper.enableAdmin(this);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and replaced by the exit dialog. The activity only finishes through
        // that dialog's exit button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume covers returns from the admin prompt, app details or other settings
        // screens. The floating switch listener only fires here if the recomputed value differs
        // from what is shown.
        refreshState();
    }
}
