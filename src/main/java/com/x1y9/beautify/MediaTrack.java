/*
 * Skips media tracks: a secondary invocation sends the next-track key and a primary one sends the
 * previous-track key.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.view.KeyEvent;

import com.x1y9.app.util.ActivityUtils;

import java.util.Map;

public class MediaTrack extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        ActivityUtils.sendKey(isSecondary(opts) ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }
}
