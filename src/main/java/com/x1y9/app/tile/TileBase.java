package com.x1y9.app.tile;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.x1y9.action.Action;
import com.x1y9.action.TileEntry;
import com.x1y9.app.App;
import com.x1y9.app.util.NumberUtils;
import com.x1y9.app.util.ObjectUtils;

/**
 * Quick tile N shows entry N of "quick_tiles", N being the number in the class name, and runs it
 * on a tap.
 */
public class TileBase extends TileService {

    private TileEntry getEntry() {
        // The number in the class name counts from 1: Tile3 reads index 3 and takes the element at
        // position 2.
        int index = NumberUtils.toInt(ObjectUtils.findGroup(getClass().getSimpleName(), "Tile([0-9]+)"));
        return App.loadEntries("quick_tiles", index).get(index - 1);
    }

    /**
     * Label and icon of the entry; the state is active when the action reports TRUE, unavailable
     * without an action.
     */
    private void refresh() {
        Tile tile = getQsTile();
        // There is no tile to update when none is bound.
        if (tile == null) return;
        TileEntry entry = getEntry();
        Action action = Action.create(entry.toMap());
        tile.setLabel(entry.getDisplayLabel("quick_tiles"));
        tile.setIcon(entry.toIcon());
        if (action == null) {
            tile.setState(Tile.STATE_UNAVAILABLE);
        } else {
            // Only Boolean.TRUE counts as active. Null or any other value shows as inactive.
            tile.setState(Boolean.TRUE.equals(action.invoke(ObjectUtils.mapOf("source", "quick_tiles", "label", entry.getLabel()), entry.getActionPara()))
                    ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        }
        tile.updateTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        refresh();
    }

    @Override
    public void onClick() {
        getEntry().perform("quick_tiles", "click");
        // The tile is refreshed after the action runs, so it shows the state the action left.
        refresh();
    }
}
