/*
 * Toggles automatic screen brightness. run reads the current mode through query and writes the
 * opposite value to the standard brightness-mode setting. It mirrors that value to a
 * vendor-specific key only when the key already exists, and query treats a missing mode setting as
 * automatic.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.provider.Settings;

import com.x1y9.app.App;
import com.x1y9.app.util.NumberUtils;

import java.util.Map;

public class BrightnessSwitch extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        if(App.checkWriteSettings(null, getLabel(), true)) {
            // 1 selects automatic and 0 selects manual, so automatic is chosen when the mode is
            // currently manual.
            int value = 1;
            if (NumberUtils.toBoolean(query(args, opts))) {
                value = 0;
            }
            Settings.System.putInt(App.getAppContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, value);
            // The -1 default detects an absent key, so the extra key is never created on devices
            // that lack it.
            if (Settings.System.getInt(App.getAppContext().getContentResolver(), "hw_screen_brightness_mode_value", -1) >= 0) {
                Settings.System.putInt(App.getAppContext().getContentResolver(), "hw_screen_brightness_mode_value", value);
            }
        }
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        return Settings.System.getInt(App.getAppContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }
}
