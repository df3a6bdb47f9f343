/*
 * Runs a tapped home-icon shortcut without showing a screen. It reads the "id" extra, loads the
 * stored "home_icon" entries and picks the entry at that one-based position. It runs that entry's
 * action, or removes the entry when Action.create gives no action for it.
 */
package com.x1y9.app;

import com.x1y9.action.Action;
import com.x1y9.action.TileEntry;

import android.app.Activity;
import android.os.Bundle;

import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.NumberUtils;

import java.util.List;

public class HomeIconClick extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String id = ActivityUtils.getExtra(this, "id");

        int index = NumberUtils.toInt(id);
        // Only ids of 1 or more are used, and they count from 1, so id 3 selects entries.get(2).
        if (index > 0) {
            List<TileEntry> entries = App.loadEntries("home_icon", index);
            TileEntry entry = entries.get(index - 1);
            if (Action.create(entry.toMap()) == null) {
                // remove missing action
                App.removeEntry("home_icon", id);
            } else {
                // invoke action
                entry.perform("home_icon", "click");
            }
        }
        // The activity finishes on every path, including an id that is not positive.
        finish();
    }
}
