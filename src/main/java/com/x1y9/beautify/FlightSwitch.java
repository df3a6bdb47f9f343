/*
 * Toggles airplane mode by writing the opposite of the current global setting. When the write is
 * refused with a SecurityException, it opens the airplane-mode settings screen instead. query
 * treats a missing setting as off.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.provider.Settings;

import com.x1y9.app.App;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.NumberUtils;

import java.util.Map;

public class FlightSwitch extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        boolean setAirplaneMode = !NumberUtils.toBoolean(query(args, opts));
        try {
            Settings.Global.putInt(App.getAppContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, setAirplaneMode ? 1 : 0);
        } catch(SecurityException e) {
            ActivityUtils.startSettings(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        }
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        return Settings.Global.getInt(App.getAppContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }
}
