/*
 * Opens a volume control screen: the floating volume panel on Android 10 (Q) and later, the full
 * sound settings page on older versions.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.os.Build;
import android.provider.Settings;

import com.x1y9.app.util.ActivityUtils;

import java.util.Map;

public class VolumePad extends ActionBase {

    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        ActivityUtils.startSettings(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Settings.Panel.ACTION_VOLUME : Settings.ACTION_SOUND_SETTINGS);
    }
}
