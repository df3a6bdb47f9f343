/*
 * Sends a single media play/pause key event, toggling playback.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.view.KeyEvent;

import com.x1y9.app.util.ActivityUtils;

import java.util.Map;

public class MediaPlay extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        ActivityUtils.sendKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }
}
