/*
 * Handles a long press on a quick tile. It reads the tile's component name from the launching
 * intent and takes the digits matched after "Tile" in the class name as the slot number. It then
 * either performs that slot's stored entry as a "longclick" or opens the entry editor for the
 * slot, and finishes without showing anything of its own.
 */
package com.x1y9.app.tile;

import com.x1y9.action.Action;
import com.x1y9.action.TileEntry;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.x1y9.app.App;
import com.x1y9.app.util.NumberUtils;
import com.x1y9.app.util.ObjectUtils;

import java.util.List;

public class TileLongClickActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentName cn = getIntent().getParcelableExtra(Intent.EXTRA_COMPONENT_NAME);
        String number = ObjectUtils.findGroup(cn.getClassName(), "Tile([0-9]+)");
        int index = NumberUtils.toInt(number);
        // Slot numbers outside 1 to 10 skip all work and only finish.
        if(index > 0 && index <= 10) {
            List<TileEntry> entryList = App.loadEntries("quick_tiles", index);
            // The entry list is zero-based, so slot 7 is element 6.
            TileEntry entry = entryList.get(index - 1);
            Action action = Action.create(entry.toMap());
            // The entry is performed only when its action defines a long click; otherwise the user
            // is sent to edit the slot.
            if(action != null && action.hasLongClick()) {
                entry.perform("quick_tiles", "longclick");
            } else {
                App.openEntryEditor("quick_tiles", number);
            }
        }
        finish();
    }
}
