/*
 * Toggles auto-rotate after the write-settings check passes, writing 0 when query reads it as on
 * and 1 otherwise. A missing setting reads as off, so the first run enables it.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.provider.Settings;

import com.x1y9.app.App;
import com.x1y9.app.util.NumberUtils;

import java.util.Map;

public class RotationSwitch extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        if(App.checkWriteSettings(null, getLabel(), true)) {
            int value = 1;
            if (NumberUtils.toBoolean(query(args, opts))) {
                value = 0;
            }
            Settings.System.putInt(App.getAppContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, value);
        }
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        return Settings.System.getInt(App.getAppContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
}
