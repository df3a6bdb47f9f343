/*
 * Stores two quick-tile entries before each test, then drives the tile services and the tile
 * long-press activity under Robolectric. show builds a service, starts listening and taps only
 * Tile2, then returns the tile it displays. The tests check ringer mode, state, label and icon,
 * and that a long press either runs the entry's long-click action or starts the shortcut editor
 * for that entry.
 */
package com.x1y9.app.tile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.media.AudioManager;
import android.service.quicksettings.*;

import com.x1y9.app.*;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

/** Quick tiles. */
@RunWith(RobolectricTestRunner.class)
public class TileTest {
    /**
     * B is the class-name prefix of built-in actions, and COUNTER names the action whose "Taps"
     * parameter the long-press test reads.
     */
    static final String B = "com.x1y9.beautify.", COUNTER = B + "Counter";
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void store() {
        // The tests expect the first entry (Counter, labelled Taps) behind Tile1 and the second
        // (MuteSwitch, icon check) behind Tile2, with no entry for Tile3.
        App.saveList("quick_tiles", Arrays.asList(
                ObjectUtils.mapOf("action", App.getAction(COUNTER), "label", "Taps"),
                ObjectUtils.mapOf("action", App.getAction(B + "MuteSwitch"), "icon", ObjectUtils.mapOf("id", "check"))));
    }

    Tile show(Class<? extends TileService> cls) {
        TileService service = Robolectric.buildService(cls).create().get();
        service.onStartListening();
        // Only Tile2 is clicked, so the mute action has run before its tile is read, while other
        // tiles are only shown.
        if (cls == Tile2.class) service.onClick();
        return service.getQsTile();
    }

    @Test
    public void tileShowsItsEntryAndATapRunsIt() {
        Tile tile = show(Tile2.class);
        // The tap on Tile2 ran the MuteSwitch entry, so the shadow ringer is silent and the tile
        // reports itself active.
        assertEquals(AudioManager.RINGER_MODE_SILENT, app.getSystemService(AudioManager.class).getRingerMode());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("Silent mode", tile.getLabel());
        assertEquals(R.drawable.check, tile.getIcon().getResId());
        // Tile3 has no stored entry, so it is unavailable and shows the generic "Quick tiles"
        // label.
        tile = show(Tile3.class);
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getState());
        assertEquals("Quick tiles", tile.getLabel());
    }

    void longPress(Class<?> cls) {
        // Only create() runs, and EXTRA_COMPONENT_NAME tells the activity which tile service was
        // long-pressed.
        Robolectric.buildActivity(TileLongClickActivity.class, new Intent().putExtra(Intent.EXTRA_COMPONENT_NAME, new ComponentName(app, cls))).create();
    }

    @Test
    public void longPressRunsTheLongClickActionElseOpensTheEditor() {
        // Setting Taps to 5 first makes the reset visible, because a long press on Tile1 runs the
        // counter's long-click action and takes it from 5 to 0.
        App.updateActionParam(COUNTER, "Taps", "5");
        longPress(Tile1.class);
        assertEquals("0", App.getActionParam(COUNTER, "Taps"));
        longPress(Tile2.class);
        // Tile2's long press instead starts ShortcutEditActivity with the entry's id "2" and the
        // list name as its source.
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(ShortcutEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("2", editor.getStringExtra("id"));
        assertEquals("quick_tiles", editor.getStringExtra("source"));
    }
}
