/*
 * Tests ShortcutsActivity, the list of entries of one source. Each test seeds the source's list
 * through open, starts the activity on it and drives its add menu, long-press menu or touch drag,
 * then checks the saved labels, the adapter count and, for home_menu, the dynamic shortcuts. The
 * sources follow different rules: quick_tiles allows at most 10 entries and deletes only from the
 * end, home_menu is capped by the shortcut manager, and home_icon needs pin support and a
 * permission.
 */
package com.x1y9.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.x1y9.app.util.ObjectUtils;
import com.x1y9.beautify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The shortcut list of a source, adding, deleting and reordering its entries. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    private static Map<String, Object> entry(String label, String action) {
        return ObjectUtils.mapOf("label", label, "action", App.getAction("com.x1y9.beautify." + action));
    }

    private static ShortcutsActivity open(String source, String... labels) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Every label becomes a Counter entry, so tests that care only about order need just
        // labels.
        for (String label : labels) list.add(entry(label, "Counter"));
        return open(source, list);
    }

    private static ShortcutsActivity open(String source, List<Map<String, Object>> list) {
        // The list is saved before the activity is built, so the activity starts on the seeded
        // entries.
        App.saveList(source, list);
        return Robolectric.buildActivity(ShortcutsActivity.class, new Intent().putExtra("source", source)).setup().get();
    }

    private static ShortcutManager sm() {
        return App.getAppContext().getSystemService(ShortcutManager.class);
    }

    private static ListView list(Activity a) {
        // The list is the first child of the content frame.
        return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> stored(String source) {
        List<String> labels = new ArrayList<>();
        // Labels come from saved preferences, so a change counts only once it is persisted.
        for (Map<String, Object> e : App.loadList(source, 0)) labels.add(ObjectUtils.asText(e.get("label")));
        return labels;
    }

    private static void longPress(ListView lv, int row) {
        // The listener is called directly with the row as both position and id, instead of timing
        // a real long press.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, row);
    }

    private static void touch(ListView lv, int action, int row) {
        // A one-pointer event at x 5, 5 px below the row's top, lands inside that row; idling then
        // runs any work the event posts.
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, lv.getChildAt(row).getTop() + 5, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDelete() {
        // Item 0 of the long-press menu is delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    @Test
    public void listShowsLabelActionLabelAndIconWithGroupMembersIndented() {
        Map<String, Object> grid = entry("Taps", "GridLayout"), member = entry("Member", "Counter");
        // One row by one column gives the grid one slot, so Member is indented as its member and
        // After, beyond the slot, is not.
        grid.put("ui", ObjectUtils.mapOf("rows", 1, "columns", 1));
        member.put("icon", ObjectUtils.mapOf("type", "internal", "id", "check"));
        ListView lv = list(open("popup_panel", List.of(grid, member, entry("After", "Counter"))));
        // Each row shows the entry label then its action's label; GridLayout's action label is
        // Grid.
        assertEquals(List.of("Taps", "Grid"), Screens.texts(lv.getChildAt(0)));
        assertEquals(List.of("Member", "Counter"), Screens.texts(lv.getChildAt(1)));
        assertEquals(0, lv.getChildAt(0).getPaddingLeft());
        assertTrue(lv.getChildAt(1).getPaddingLeft() > 0);
        assertEquals(0, lv.getChildAt(2).getPaddingLeft());
        ImageView icon = lv.getChildAt(1).findViewById(R.id.list_icon);
        // The internal icon id check maps to R.drawable.check.
        assertEquals(R.drawable.check, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The grid entry has no icon set yet still shows a drawable.
        assertNotNull(((ImageView) lv.getChildAt(0).findViewById(R.id.list_icon)).getDrawable());
    }

    @Test
    public void emptyListShowsHelpAndUnsupportedSourceANoticeThatCloses() {
        open("home_menu");
        // An empty home_menu list shows home_menu_add_tip.
        assertEquals(App.getStringRes(R.string.home_menu_add_tip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // With pinning unsupported, home_icon shows android_version_not_support, and the notice's
        // OK button closes the activity.
        shadowOf(sm()).setIsRequestPinShortcutSupported(false);
        Activity a = open("home_icon");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(App.getStringRes(R.string.android_version_not_support), shadowOf(notice).getMessage());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void addPicksAnActionAppendsSavesAndAppliesIt() throws Exception {
        ShortcutsActivity a = open("quick_tiles", "First");
        // Add starts SelectActionActivity for a result; the test runs that picker itself and feeds
        // its result back.
        shadowOf(a).clickMenuItem(R.id.shortcuts_add);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SelectActionActivity.class.getName(), pick.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(SelectActionActivity.class, pick).setup().get();
        ListView actions = list(select);
        // Waits up to 5 seconds for the picker's list to fill, idling between 20 ms sleeps.
        for (long end = System.currentTimeMillis() + 5000; actions.getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        int row = 0;
        while (!"Note".equals(((Map) actions.getItemAtPosition(row)).get("label"))) row++;
        actions.performItemClick(null, row, row);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals(List.of("First", "Note"), stored("quick_tiles"));
        // Note is the label of the SimpleText action.
        assertEquals("com.x1y9.beautify.SimpleText", ObjectUtils.getValue(App.loadList("quick_tiles", 0).get(1), "action", "id"));
        assertEquals(2, list(a).getAdapter().getCount());
        // After an entry is added to quick_tiles, the overlay permission screen is started next.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void addRefusedAtTheLimitsAndWithoutHomeIconPermission() {
        ShortcutsActivity a = open("quick_tiles", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        shadowOf(a).clickMenuItem(R.id.shortcuts_add);
        // With 9 entries add still starts the picker; with 10 it is refused with
        // max_shortcuts_limit.
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
        a = open("quick_tiles", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
        shadowOf(a).clickMenuItem(R.id.shortcuts_add);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(App.getStringRes(R.string.max_shortcuts_limit), ShadowToast.getTextOfLatestToast());
        // home_menu's cap comes from the shortcut manager: with a maximum of 2 and 2 entries, add
        // starts nothing.
        shadowOf(sm()).setMaxShortcutCountPerActivity(2);
        a = open("home_menu", "1", "2");
        shadowOf(a).clickMenuItem(R.id.shortcuts_add);
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Setting this app-op to ignored for the app makes add on home_icon ask with
        // home_icon_permission_miui, and OK opens the app's details settings.
        shadowOf(App.getAppContext().getSystemService(AppOpsManager.class)).setMode(10017, Process.myUid(), App.getAppContext().getPackageName(), AppOpsManager.MODE_IGNORED);
        a = open("home_icon", "1");
        shadowOf(a).clickMenuItem(R.id.shortcuts_add);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(App.getStringRes(R.string.home_icon_permission_miui), shadowOf(ask).getMessage());
        ShadowApplication app = shadowOf((Application) App.getAppContext());
        // Earlier starts are cleared so the next started activity is the one the button caused.
        app.clearNextStartedActivities();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getNextStartedActivity().getAction());
    }

    @Test
    public void deleteLastHomeIconSavesAndShowsItsTip() {
        ShortcutsActivity a = open("home_icon", "A", "B");
        // Deleting B, the last home_icon entry, saves [A], leaves 1 row and shows
        // home_icon_delete_tip.
        longPress(list(a), 1);
        pickDelete();
        assertEquals(List.of("A"), stored("home_icon"));
        assertEquals(1, list(a).getAdapter().getCount());
        assertEquals(App.getStringRes(R.string.home_icon_delete_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOnlyFromTheEndForQuickTilesButAnywhereInThePanel() {
        ShortcutsActivity a = open("quick_tiles", "A", "B");
        // In quick_tiles, deleting row 0 of two is refused with delete_from_end and nothing is
        // saved.
        longPress(list(a), 0);
        pickDelete();
        assertEquals(List.of("A", "B"), stored("quick_tiles"));
        assertEquals(App.getStringRes(R.string.delete_from_end), ShadowToast.getTextOfLatestToast());
        a = open("popup_panel", "A", "B");
        longPress(list(a), 0);
        // An ACTION_UP on the pressed row ends the long press without moving anything; deleting
        // row 0 then works, so panel entries can go from any position.
        touch(list(a), MotionEvent.ACTION_UP, 0);
        pickDelete();
        assertEquals(List.of("B"), stored("popup_panel"));
    }

    @Test
    public void dragReordersHomeMenuAndSavesOnDrop() {
        ShortcutsActivity a = open("home_menu", "A", "B", "C");
        ListView lv = list(a);
        longPress(lv, 0);
        // Moving over row 2 changes nothing in storage; only the drop saves.
        touch(lv, MotionEvent.ACTION_MOVE, 2);
        assertEquals(List.of("A", "B", "C"), stored("home_menu"));
        touch(lv, MotionEvent.ACTION_UP, 2);
        // Dropping A on row 2 moves it to the end: A, B, C becomes B, C, A.
        assertEquals(List.of("B", "C", "A"), stored("home_menu"));
        List<String> labels = new ArrayList<>();
        for (ShortcutInfo s : sm().getDynamicShortcuts()) labels.add(s.getId() + s.getShortLabel());
        Collections.sort(labels);
        // Dynamic shortcut ids are the 1-based positions, so after the drop they pair as 1B, 2C,
        // 3A; sorting removes any dependence on the manager's order.
        assertEquals(List.of("1B", "2C", "3A"), labels);
    }
}
