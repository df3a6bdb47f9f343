/*
 * Toggles the ringer between silent and normal, and query reports true only for silent. Vibrate
 * counts as not silent, so a run from vibrate switches to silent. Leaving silent always goes to
 * normal.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.Context;
import android.media.AudioManager;

import com.x1y9.app.App;

import java.util.Map;

public class MuteSwitch extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        AudioManager audioManager = (AudioManager)App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_SILENT);
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        AudioManager audioManager = (AudioManager)App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }
}
