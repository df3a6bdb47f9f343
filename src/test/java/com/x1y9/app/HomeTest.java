/*
 * Checks both home entry points. The home_menu list saved through App.saveList becomes the dynamic
 * shortcuts, and an icon added from ShortcutsActivity becomes a pinned shortcut. The Counter
 * action's stored param, kept per label, shows whether the action ran. Entries whose action is
 * Gone show what happens when there is no action to run.
 */
package com.x1y9.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;

import com.x1y9.app.util.*;
import com.x1y9.beautify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

/** Home menu and home icons. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The prefix of the action ids that App.getAction looks up.
     */
    static final String B = "com.x1y9.beautify.", COUNTER = B + "Counter";
    ShortcutManager sm = App.getAppContext().getSystemService(ShortcutManager.class);

    static Map<String, Object> entry(String id, String label) {
        return ObjectUtils.mapOf("action", App.getAction(B + id), "label", label);
    }

    static void click(Class<? extends Activity> cls, ShortcutInfo shortcut) {
        Robolectric.buildActivity(cls, shortcut.getIntent()).create();
    }

    @Test
    public void savedHomeMenuIsPublishedAndItsShortcutRunsTheEntryOrRemovesOneWithoutAction() {
        App.saveList("home_menu", Arrays.asList(entry("Counter", "A"), entry("MuteSwitch", ""), entry("Gone", "C")));
        List<ShortcutInfo> menu = sm.getDynamicShortcuts();
        // The entry saved with an empty label is published with its action's own label.
        assertEquals("Silent mode", menu.get(1).getShortLabel());
        click(HomeMenuClick.class, menu.get(0));
        // One run of Counter leaves "1" under its entry's label A.
        assertEquals("1", App.getActionParam(COUNTER, "A"));
        click(HomeMenuClick.class, menu.get(2));
        // Clicking the Gone entry drops it from the published menu, leaving two shortcuts.
        assertEquals(2, sm.getDynamicShortcuts().size());
    }

    @Test
    public void addedHomeIconAsksToPinAndRunsTheEntryOrIsDisabledWithoutAction() {
        ShortcutsActivity a = Robolectric.buildActivity(ShortcutsActivity.class,
                ActivityUtils.createIntent(App.getAppContext(), ShortcutsActivity.class, 0, "source", "home_icon")).setup().get();
        shadowOf(a).clickMenuItem(R.id.shortcuts_add);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("meta", ActivityUtils.toJson(App.getAction(COUNTER), "")));
        // Adding asks to pin; the shadow keeps the request as a pinned shortcut labelled like the
        // action.
        ShortcutInfo icon = sm.getPinnedShortcuts().get(0);
        assertEquals("Counter", icon.getShortLabel());
        click(HomeIconClick.class, icon);
        assertEquals("1", App.getActionParam(COUNTER, "Counter"));
        // Replaces the stored icon entry with one that has no action, so the next click disables
        // icon "1".
        App.saveList("home_icon", Arrays.asList(entry("Gone", "C")));
        click(HomeIconClick.class, icon);
        // The disabled pins are read from the shortcut manager shadow's static field by
        // reflection.
        assertTrue(((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowShortcutManager.class, "disabledPinnedShortcuts")).containsKey("1"));
    }
}
