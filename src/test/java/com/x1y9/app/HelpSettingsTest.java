/*
 * Follows the help and preview links between screens. Each step takes the intent an activity
 * started, checks its target class and builds that activity from the same intent. The texts shown
 * on the result are then read through Screens.texts.
 */
package com.x1y9.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.x1y9.beautify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The help screen and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpSettingsTest {

    private static Activity open(Class<? extends Activity> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Reusing the started intent passes its extras on to the activity that is opened.
     */
    private static Activity next(Activity from, Class<? extends Activity> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /**
     * Finds the preference with key help_ack by scanning the list rows, clicks it and expects the
     * FAQ to open.
     */
    private static Activity clickHelp(Activity a) {
        ListView list = a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if ("help_ack".equals(((Preference) list.getItemAtPosition(i)).getKey())) list.performItemClick(null, i, i);
        }
        return next(a, FaqActivity.class);
    }

    @Test
    public void helpEntriesOfLauncherAndSettingsOpenTheFaq() {
        // Both screens are opened with no intent and must each lead to the FAQ.
        for (Class<? extends Activity> from : List.of(MainEditActivity.class, MainActivity.class)) {
            Activity faq = clickHelp(open(from, null));
            assertEquals("Help", faq.getTitle().toString());
            List<String> texts = Screens.texts(faq.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(faq.getString(R.string.faq_tiles_q)));
            assertTrue(texts.contains(faq.getString(R.string.faq_panel_a)));
        }
    }

    @Test
    public void previewOfShortcutsAndPanelSettingsOpensSettingsWithVersionAndHelp() {
        // The shortcuts list needs a source extra; here it is the popup panel list.
        Activity list = open(ShortcutsActivity.class, new Intent().putExtra("source", "popup_panel"));
        shadowOf(list).clickMenuItem(R.id.shortcuts_preview);
        Activity panel = open(PanelSettingActivity.class, null);
        shadowOf(panel).clickMenuItem(R.id.panel_preview);
        for (Activity from : List.of(list, panel)) {
            Activity main = next(from, MainActivity.class);
            List<String> texts = Screens.texts(main.getWindow().getDecorView());
            // The settings screen reached by preview shows the version 1.0.0 and a Help entry.
            assertTrue(texts.toString(), texts.containsAll(List.of("1.0.0", "Help")));
        }
    }
}
