package com.x1y9.app;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver that lets LockScreen lock the device (force-lock policy).
 */
public class AdminReceiver extends DeviceAdminReceiver {}
