/*
 * Sets or reads volume as a percentage of a stream's maximum. run scales the percent from opts
 * onto one stream, or onto call, ring, music and alarm together; query reports the current
 * percent, using music when no stream is given.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.NumberUtils;

import java.util.Map;

public class VolumeSlider extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        // The fallback is 50 percent; a negative value only shows an error toast and changes
        // nothing.
        int input = NumberUtils.toInt(opts.get("input"), 50);
        if (input < 0) {
            Toast.makeText(App.getAppContext(), App.format(R.string.action_env_error, getLabel()), Toast.LENGTH_SHORT).show();
            return;
        }
        int stream = NumberUtils.toInt(args.get("stream"), -1);
        // Only -1 or 0 to 4 pass; anything else returns without any message.
        if (stream < -1 || stream > 4)
            return;
        AudioManager am = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        int[] streams = {stream};
        if (stream == -1) {// -1 applies the volume to several streams at once
            streams = new int[]{AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM};
        }
        for (int s : streams) {
            // Integer division floors the level, e.g. a maximum of 15 at 50 percent gives
            // 15*50/100 = 7.
            am.setStreamVolume(s, am.getStreamMaxVolume(s) * input / 100, 0);
        }
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        int stream = NumberUtils.toInt(args.get("stream"), -1);
        if (stream == -1) stream = AudioManager.STREAM_MUSIC;
        try {
            AudioManager am = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            return am.getStreamVolume(stream) * 100 / am.getStreamMaxVolume(stream);
        } catch (Exception e) {
            // Any failure, such as a zero maximum dividing by zero, reports 50.
            return 50;
        }
    }
}
