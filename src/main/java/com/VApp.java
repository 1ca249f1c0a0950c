/*
 * Keeps process-wide handles to the system device policy service and this app's admin component.
 * onCreate fills them once, before any activity, service or receiver of the app runs, so other
 * code reads them without null checks.
 */
package com;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.services.AdminReceiver;

/**
 * Holds the device-admin handles that DeviceAdminHelper reads.
 */
public class VApp extends Application {

    public static DevicePolicyManager devicePolicyManager;
    public static ComponentName adminComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, AdminReceiver.class);
    }
}
