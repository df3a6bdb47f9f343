/*
 * Toggles the ringer between vibrate and normal and reports whether vibrate is on, reading the
 * ringer mode from the system AudioManager on each call.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.Context;
import android.media.AudioManager;

import com.x1y9.app.App;

import java.util.Map;

public class VibrateSwitch extends ActionBase {

    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        AudioManager am = (AudioManager)App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // Only vibrate goes to normal; any other mode, silent included, becomes vibrate.
        am.setRingerMode(am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_VIBRATE);
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        AudioManager am = (AudioManager)App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }
}
