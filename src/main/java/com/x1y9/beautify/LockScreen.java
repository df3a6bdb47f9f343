/*
 * Locks the screen at once through the device policy manager, but only when the device-admin check
 * for this action passes.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.x1y9.app.App;

import java.util.Map;

public class LockScreen extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) App.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if(App.checkDeviceAdmin(null, getLabel(), true)) {
            devicePolicyManager.lockNow();
        }
    }
}
