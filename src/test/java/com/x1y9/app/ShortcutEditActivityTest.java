/*
 * Exercises ShortcutEditActivity and the editors it opens: the action parameter editor, the SVG
 * icon picker, the tint dialogs and the menu that copies UI settings. Tests seed the popup_panel
 * list, open the editor on a 1-based id, act on its preferences, then read back what was saved
 * through stored. Child editors are built from the intent the editor started, and their result is
 * fed back with receiveResult, so each answer takes the same route as on a device. press idles the
 * main looper after a button so the test reads state only after the listener has run.
 */
package com.x1y9.app;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.view.*;
import android.widget.*;
import com.sun.net.httpserver.HttpServer;
import com.x1y9.action.TileEntry;
import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;
import iconserver.IconServer;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** Editing a shortcut, its parameters, icon, tint and UI settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutEditActivityTest {
    /**
     * popup_panel is the one source for which all three of icon_tint, ui_para and continuous are
     * shown.
     */
    static final String P = "popup_panel";

    static Map<String, Object> entry(String label, String action) {
        return ObjectUtils.mapOf("label", label, "action", App.getAction("com.x1y9.beautify." + action));
    }

    static Map<String, Object> stored(int i) {
        // Reads entry i, 0-based, from the saved list, so assertions check what was persisted
        // rather than what the screen shows.
        return App.loadList(P, 0).get(i);
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Started as ShortcutsActivity starts it. */
    static ShortcutEditActivity edit(String source, String id) {
        return start(ShortcutEditActivity.class, new Intent().putExtra("source", source).putExtra("id", id));
    }

    /** Taps the preference; returns what it started, if anything. */
    static Intent click(ShortcutEditActivity a, String key) {
        // Preference keys are shortcut_ followed by key; performClick needs the screen that holds
        // the preference.
        a.findPreference("shortcut_" + key).performClick(a.getPreferenceScreen());
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Each call takes the next started intent off the queue, so it sees only what this tap
        // started; null means the tap opened a dialog or changed the value in place.
        return r == null ? null : r.intent;
    }

    static View content(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void await(BooleanSupplier ok) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper so results of
        // background icon loads can be delivered.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ok.getAsBoolean());
    }

    static String shownPrefs(String source) {
        ShortcutEditActivity a = edit(source, "1");
        String s = "";
        for (String k : new String[]{"icon_tint", "ui_para", "continuous"}) {
            // Each shown key is appended with a trailing space and the result trimmed, so
            // popup_panel gives "icon_tint ui_para continuous".
            s += a.findPreference("shortcut_" + k) == null ? "" : k + " ";
        }
        return s.trim();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog; its listener runs on the main looper. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editorShowsEntryChangesActionLabelContinuousAndHidesPrefsPerSource() {
        App.saveList(P, Arrays.asList(entry("Mine", "Counter")));
        ShortcutEditActivity a = edit(P, "1");
        // The preview shows the entry's own label.
        assertEquals(Arrays.asList("Mine"), Screens.texts(a.findViewById(R.id.shortcut_preview)));
        assertEquals("Counter", a.findPreference("shortcut_action").getSummary());

        Intent pick = click(a, "action");
        assertEquals(P, pick.getStringExtra("source"));
        // The picked action comes back as single-quoted JSON in meta.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("meta", "{'id':'com.x1y9.beautify.VolumeSlider'}"));
        Preference label = a.findPreference("shortcut_label");
        // The label listener is called directly instead of going through the text dialog; it saves
        // the new label at once.
        label.getOnPreferenceChangeListener().onPreferenceChange(label, "Vol");
        // Tapping continuous toggles it in place; the stored value is Boolean true, not a string.
        click(a, "continuous");
        assertEquals("Volume slider", a.findPreference("shortcut_action").getSummary());
        assertEquals(Arrays.asList("Vol"), Screens.texts(a.findViewById(R.id.shortcut_preview)));
        // These reads show that each change was saved as it happened, with no separate save step.
        assertEquals("com.x1y9.beautify.VolumeSlider", ObjectUtils.getValue(stored(0), "action", "id"));
        assertEquals("Vol", stored(0).get("label"));
        assertEquals(true, stored(0).get("continuous"));

        // Only popup_panel shows all three preferences; quick_tiles keeps only continuous and both
        // home sources keep only the tint.
        assertEquals("icon_tint ui_para continuous", shownPrefs(P));
        assertEquals("continuous", shownPrefs("quick_tiles"));
        assertEquals("icon_tint", shownPrefs("home_menu"));
        assertEquals("icon_tint", shownPrefs("home_icon"));

        // Bad starts: id 0 below the 1-based range, an id that is not a number, and a missing
        // source; each must finish at once with para_meta_error.
        for (String[] bad : new String[][]{{P, "0"}, {P, "x"}, {null, "1"}}) {
            // Resetting first keeps a toast from the previous case from satisfying the assert.
            ShadowToast.reset();
            assertTrue(edit(bad[0], bad[1]).isFinishing());
            assertEquals(a.getString(R.string.para_meta_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void paraEditorEditsEachTypeAsksToSaveAndRejectsAChoiceWithoutValues() {
        // The seed is one plugin entry whose action declares one parameter of each type, plus a
        // choice e with no choices; c and s already have saved values b and false.
        App.getPrefs().edit().putString(P, "[{'label':'Plug','action':{'id':'org.plug.Act','para':["
                + "{'name':'t','type':'text'},{'name':'n','type':'number'},{'name':'s','type':'switch'},{'name':'c','type':'choice',"
                + "'choices':{'label':['A','B'],'value':['a','b']}},{'name':'p','type':'app'},{'name':'e','type':'choice'}]},"
                + "'para':{'c':'b','s':'false'}}]").commit();
        ShortcutEditActivity a = edit(P, "1");
        Intent paraIntent = click(a, "action_para");
        ParaEditActivity p = start(ParaEditActivity.class, paraIntent);
        ListView list = (ListView) content(p);
        shadowOf(Looper.getMainLooper()).idle();
        // Saved values show as the choice's label B and as Off for the false switch.
        assertTrue(Screens.texts(list).containsAll(Arrays.asList("B", "Off")));

        String[] typed = {"hi", "7"};
        // Rows 0 and 1 are the text and number parameters; each opens a dialog whose view is an
        // EditText.
        for (int i = 0; i < 2; i++) {
            list.performItemClick(null, i, 0);
            ((EditText) shadowOf(dialog()).getView()).setText(typed[i]);
            press(BUTTON_POSITIVE);
        }
        // The switch row flips on tap with no dialog; the choice row opens a list where item 0, A,
        // is checked.
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 3, 0);
        dialog().getListView().setItemChecked(0, true);
        press(BUTTON_POSITIVE);
        list.performItemClick(null, 4, 0);
        // The app parameter opens SelectAppActivity for a result; the reply echoes its id extra,
        // as that picker does, with value org.x and label X.
        Intent app = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(SelectAppActivity.class.getName(), app.getComponent().getClassName());
        shadowOf(p).receiveResult(app, Activity.RESULT_OK,
                new Intent().putExtra("id", app.getStringExtra("id")).putExtra("value", "org.x").putExtra("label", "X"));
        list.performItemClick(null, 5, 0);
        // A choice without choices shows para_meta_error instead of a list.
        assertEquals(p.getString(R.string.para_meta_error), shadowOf(dialog()).getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.texts(list).containsAll(Arrays.asList("hi", "7", "On", "A", "X")));

        // Leaving with changes asks save_all_para; confirming finishes with the parameters as the
        // result.
        p.onBackPressed();
        assertEquals(p.getString(R.string.save_all_para), shadowOf(dialog()).getMessage());
        press(BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
        shadowOf(a).receiveResult(paraIntent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        // Every value is saved as a string: the switch as true, the choice as its value a rather
        // than its label A, the app as its package, and e, never set, as an empty string.
        assertEquals(ObjectUtils.mapOf("t", "hi", "n", "7", "s", "true", "c", "a", "p", "org.x", "e", ""), stored(0).get("para"));
    }

    @Test
    public void iconPickerShowsRenderedCachedSearchedRefreshedIconsAndThePickIsPreviewed() throws Exception {
        // Two 9 by 9 SVGs, each filled with one colour, are served from a temp directory by a
        // local server on a free port, and icon_url points the picker at it.
        File dir = Files.createTempDirectory("icons").toFile();
        for (String c : new String[]{"blue", "red"}) {
            Files.write(new File(dir, c + ".svg").toPath(), ("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 9 9'>"
                    + "<rect width='9' height='9' fill='" + c + "'/></svg>").getBytes());
        }
        HttpServer server = IconServer.start(dir, 0);
        System.setProperty("icon_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            App.saveList(P, Arrays.asList(entry("Mine", "Counter")));
            ShortcutEditActivity a = edit(P, "1");
            Intent iconIntent = click(a, "icon");
            SelectSvgIconActivity s = start(SelectSvgIconActivity.class, iconIntent);
            GridView grid = (GridView) content(s);
            await(() -> grid.getCount() == 2);
            ImageView red = (ImageView) grid.getAdapter().getView(1, null, grid);
            // Pixel (48, 48) of the red icon's bitmap must be opaque red, 0xFFFF0000, which shows
            // the SVG was actually rendered.
            assertEquals(0xFFFF0000, ((BitmapDrawable) red.getDrawable()).getBitmap().getPixel(48, 48));

            // blue.svg is deleted on the server, yet searching and then clearing the search still
            // reach 2 icons, so they come from the picker's cache.
            new File(dir, "blue.svg").delete();
            s.onQueryTextChange("re");
            await(() -> grid.getCount() == 1);
            s.onQueryTextChange("");
            await(() -> grid.getCount() == 2);
            // Refresh reloads from the server, which now holds only red.
            shadowOf(s).clickMenuItem(R.id.icon_refresh);
            await(() -> grid.getCount() == 1);
            new File(dir, "red.svg").delete();
            // With no icons left on the server, refresh shows icon_load_error and keeps the last
            // list of 1 instead of emptying it.
            shadowOf(s).clickMenuItem(R.id.icon_refresh);
            await(() -> s.getString(R.string.icon_load_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, grid.getCount());

            grid.performItemClick(null, 0, 0);
            // The pick goes back to the editor, whose preview then shows the red icon and whose
            // summary names the SVG icon type.
            shadowOf(a).receiveResult(iconIntent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
            ImageView preview = a.findViewById(R.id.shortcut_icon);
            assertEquals(0xFFFF0000, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(48, 48));
            assertEquals(a.getString(R.string.icon_type_svg), a.findPreference("shortcut_icon").getSummary());
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            server.stop(0);
        }
    }

    static String tint() {
        // Reads the tint through TileEntry from the saved entry; an empty string means no tint is
        // stored.
        return new TileEntry(stored(0)).getTint();
    }

    @Test
    public void tintButtonsNoneAndOtherColourSetTheIconTint() {
        App.saveList(P, Arrays.asList(entry("Mine", "Counter")));
        ShortcutEditActivity a = edit(P, "1");
        click(a, "icon_tint");
        ViewGroup rows = (ViewGroup) shadowOf(dialog()).getView();
        // Preset colours in dialog order: 8 swatches in rows of 4, so swatch i sits at row i / 4,
        // column i % 4; swatch 5, 00FFFF, is row 1, column 1.
        String[] colours = "FF0000 00FF00 0000FF FFFF00 FF00FF 00FFFF 000000 FFFFFF".split(" ");
        // Going from 7 down to 0 makes each click differ from the previous one and ends on swatch
        // 0, red, which the summary then shows as #FFFF0000.
        for (int i = 7; i >= 0; i--) {
            ((ViewGroup) rows.getChildAt(i / 4)).getChildAt(i % 4).performClick();
            assertEquals("#FF" + colours[i], tint());
        }
        assertEquals("#FFFF0000", a.findPreference("shortcut_icon_tint").getSummary());

        // The positive button opens a second dialog of colour rows; in the row at index 3, child 1
        // is the seek bar, and raising it to 255 turns red #FFFF0000 into #FFFFFF00.
        press(BUTTON_POSITIVE);
        ViewGroup green = (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(3);
        ((SeekBar) green.getChildAt(1)).setProgress(255);
        press(BUTTON_POSITIVE);
        assertEquals("#FFFFFF00", tint());

        click(a, "icon_tint");
        // The negative button clears the tint: it is stored as empty and summarised as tint_none.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", tint());
        assertEquals(a.getString(R.string.tint_none), a.findPreference("shortcut_icon_tint").getSummary());
        click(a, "icon_tint");
        // Confirming the second dialog unchanged while no tint is stored saves #FFFFFFFF, so white
        // is the starting colour in that case.
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        assertEquals("#FFFFFFFF", tint());
    }

    /** Copies the edited entry's "rows" UI setting to the entries at the given positions. */
    static void copyRows(ShortcutEditActivity a, int... targets) {
        shadowOf(a).clickMenuItem(R.id.shortcut_copy);
        // Item 1 of the setting list is rows; the positive button then opens the list of target
        // entries.
        dialog().getListView().performItemClick(null, 1, 0);
        press(BUTTON_POSITIVE);
        // Target t is the entry at stored index t, and each tap checks it.
        for (int t : targets) dialog().getListView().performItemClick(null, t, 0);
        press(BUTTON_POSITIVE);
    }

    @Test
    public void uiParasOfAPanelEntryAreSetAndChosenOnesCopiedToChosenEntries() {
        // Entry 0 is a GridLayout panel; its UI editor's meta offers horizontal, rows and columns
        // in that order.
        App.saveList(P, Arrays.asList(entry("G", "GridLayout"), entry("C", "Counter"), entry("D", "Counter")));
        ShortcutEditActivity a = edit(P, "1");
        Intent ui = click(a, "ui_para");
        assertTrue(ui.getStringExtra("meta").matches(".*horizontal.*rows.*columns.*"));
        // The UI editor returns JSON of strings; horizontal true turns the preview into a
        // horizontal LinearLayout.
        shadowOf(a).receiveResult(ui, Activity.RESULT_OK, new Intent().putExtra("value", "{'horizontal':'true','rows':'2'}"));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) a.findViewById(R.id.shortcut_preview)).getOrientation());

        copyRows(a, 2);
        assertEquals(a.getString(R.string.copy_setting_finish), ShadowToast.getTextOfLatestToast());
        // Only rows was chosen, so entry 2 gets exactly rows 2 and not horizontal.
        assertEquals(ObjectUtils.mapOf("rows", "2"), stored(2).get("ui"));
        // With no target picked, copy_setting_none is shown and entry 1 still has no ui map.
        copyRows(a);
        assertEquals(a.getString(R.string.copy_setting_none), ShadowToast.getTextOfLatestToast());
        assertNull(stored(1).get("ui"));
    }

    @Test
    public void everyStoredKeyOfAnEntrySurvivesTheEditorsSaveAndLoad() {
        // The entry sets every stored key: label, action, icon with tint, action and UI
        // parameters, widget id and provider.
        TileEntry t = new TileEntry(entry("L", "GridLayout"));
        t.setIcon(ObjectUtils.mapOf("type", "internal", "id", "text", "tint", "#FF112233"));
        t.setActionPara(ObjectUtils.mapOf("x", "1"));
        t.setUiPara(ObjectUtils.mapOf("rows", 2));
        t.setWidgetId(7);
        t.setProvider(new ComponentName("p.q", "p.q.W"));
        App.saveEntries(P, Arrays.asList(t));
        // One change in place makes the editor load and save the whole entry; continuous is set on
        // t too, so only a dropped or altered key can make toMap differ.
        click(edit(P, "1"), "continuous");
        t.setContinuous(true);
        assertEquals(t.toMap(), stored(0));
    }
}
