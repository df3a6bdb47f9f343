/*
 * Sets and reads screen brightness as a percentage of the device maximum. run scales the "input"
 * option (default 50) from 0–100 into the raw range returned by getBrightnessOn and writes it to
 * system settings. Unless "keep_auto" is set, run first turns automatic brightness off. query does
 * the inverse conversion, and both share getBrightnessOn, which reads a hidden PowerManager field
 * and falls back to 255.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.ContentResolver;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.NumberUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

public class BrightnessSlider extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        // Nothing is read or written unless the write-settings permission check passes.
        if(App.checkWriteSettings(null, getLabel(), true)) {
            int inputValue = NumberUtils.toInt(opts.get("input"), 50);
            boolean keepAuto = NumberUtils.toBoolean(args.get("keep_auto"));
            // A missing brightness-mode setting counts as automatic.
            boolean useAuto = Settings.System.getInt(App.getAppContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            // A negative input is reported as an environment error instead of being written.
            if(inputValue >= 0) {
                ContentResolver resolver = App.getAppContext().getContentResolver();
                // With keep_auto set, the level is written while automatic mode stays on.
                if(useAuto && !keepAuto) {
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
                // Multiplying before dividing keeps integer precision: an input of 50 with a
                // maximum of 255 gives 50*255/100 = 127.
                inputValue = inputValue * getBrightnessOn() / 100;
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, inputValue);
            } else {
                Toast.makeText(App.getAppContext(), App.format(R.string.action_env_error, getLabel()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        // Stays 50 when the setting cannot be read.
        int result = 50;
        try {
            int brightness = Settings.System.getInt(App.getAppContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // Inverse scaling: a raw 127 with a maximum of 255 gives 100*127/255 = 49, so a round
            // trip can lose a point.
            result = 100 * brightness / getBrightnessOn();
        } catch (Exception e) {
        }
        return result;
    }

    // Reads the hidden BRIGHTNESS_ON maximum through reflection, falling back to 255
    public static int getBrightnessOn() {
        PowerManager powerManager = (PowerManager)App.getAppContext().getSystemService(Context.POWER_SERVICE);
        if(powerManager != null) {
            // Only fields declared on the concrete runtime class are searched, not its
            // superclasses.
            Field[] fields = powerManager.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (Objects.equals(field.getName(), "BRIGHTNESS_ON")) {
                    field.setAccessible(true);
                    try {
                        return (int) field.get(powerManager);
                    } catch (IllegalAccessException e) {
                        return 255;
                    }
                }
            }
        }
        return 255;
    }
}
