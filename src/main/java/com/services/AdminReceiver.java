package com.services;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component that VApp.adminComponent names, so that lockNow is allowed.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
