/*
 * Drives the export row (0) and the import row (1) of MainEditActivity end to end. Zips are built
 * in memory and served through the shadow content resolver. Widget providers, the ids to allocate
 * and the bind permission are faked on App.widgetManager and App.widgetHost. Results that arrive
 * later are awaited by polling with until. Export checks read faces.json back from the written
 * zip. Import checks look at the prefs, at files in App.getStorageDir() and at how panel widgets
 * are rebound through request 15 (bind) and request 14 (configure).
 */
package com.x1y9.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.x1y9.action.TileEntry;
import com.x1y9.app.util.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

/** Export to and import from a zip picked through the document picker. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * A JSON fragment whose popup_panel value is itself a JSON string of three entries: a with
     * provider p/p.A, b with none, and c with p/p.C. The doubled escapes keep the inner quotes
     * escaped inside the outer JSON.
     */
    static final String PANELS = "\"popup_panel\":\"[{\\\"label\\\":\\\"a\\\",\\\"provider\\\":\\\"p/p.A\\\"},{\\\"label\\\":\\\"b\\\"},{\\\"label\\\":\\\"c\\\",\\\"provider\\\":\\\"p/p.C\\\"}]\"";

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each time, so about 10 s at
     * most. The final assert makes a timeout fail the test.
     */
    static void until(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Gives null when no alert dialog has been shown yet, so until can keep waiting.
     */
    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Clicks a preference row (0 export, 1 import), picks item in the dialog that follows and answers the picker with uri. */
    static MainEditActivity run(int row, int item, Uri uri) {
        MainEditActivity a = Robolectric.buildActivity(MainEditActivity.class).setup().get();
        a.getListView().performItemClick(null, row, 0);
        if (row == 0) choose(item);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Export must use CREATE_DOCUMENT and import GET_CONTENT.
        assertEquals(row == 0 ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        if (row == 1) choose(item);
        return a;
    }

    static void choose(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        // The item click only selects a choice; the positive button confirms it, and idling runs
        // what was posted.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes faces.json with the given text when it is not null, plus each named file holding the
     * single byte 1.
     */
    static Uri zip(String faces, String... files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            if (faces != null) {
                z.putNextEntry(new ZipEntry("faces.json"));
                z.write(faces.getBytes());
            }
            for (String f : files) {
                z.putNextEntry(new ZipEntry(f));
                z.write(1);
            }
        }
        // The uri is named after the zip's byte count, and the shadow resolver returns the zip's
        // bytes for it.
        Uri uri = Uri.parse("content://docs/" + out.size());
        shadowOf(App.getAppContext().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
        return uri;
    }

    static void provider(String cls, String configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("p", "p" + cls);
        // With configure set, restoring this provider's widget also starts its configure activity.
        if (configure != null) info.configure = new ComponentName("p", "p" + configure);
        shadowOf(App.widgetManager).addInstalledProvider(info);
    }

    static List<TileEntry> panels() {
        return App.loadEntries("popup_panel", 0);
    }

    @Test
    public void exportZipHoldsSettingsAndOnlyWithTheSecondScopeActions() throws Exception {
        provider(".A", null);
        // Widget 7 is bound to p.A, and the stored panel refers only to that id.
        shadowOf(App.widgetManager).bindAppWidgetId(7, new ComponentName("p", "p.A"));
        App.getPrefs().edit().putString("actions", "{\"Counter\":{}}").putString("popup_panel", "[{\"widget\":7}]").commit();
        // Scope 0 exports without actions and scope 1 with them; both omit install_ts and write
        // ver 40004.
        for (int scope = 0; scope < 2; scope++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Uri uri = Uri.parse("content://docs/out" + scope);
            shadowOf(App.getAppContext().getContentResolver()).registerOutputStream(uri, out);
            run(0, scope, uri);
            until(() -> out.size() > 0 && "Exported.".equals(message()));
            ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
            while (!z.getNextEntry().getName().equals("faces.json")) ;
            Map<String, Object> faces = ActivityUtils.parseJson(new String(z.readAllBytes()));
            assertEquals(scope == 1, faces.containsKey("actions"));
            assertFalse(faces.containsKey("install_ts"));
            assertEquals(40004, faces.get("ver"));
            // The exported panel stores the bound widget's provider, not the id 7.
            assertEquals("p/p.A", ActivityUtils.parseList((String) faces.get("popup_panel")).get(0).get("provider"));
        }
    }

    @Test
    public void importAllRebindsPanelWidgetsThroughBindConfigureAndCancel() throws Exception {
        provider(".A", ".Conf");
        provider(".C", null);
        // The host hands out id 7. Because binding is not allowed, the activity has to ask through
        // a bind request (15).
        shadowOf(App.widgetHost).setAppWidgetIdToAllocate(7);
        shadowOf(App.widgetManager).setAllowedToBindAppWidgets(false);
        MainEditActivity a = run(1, 0, zip("{\"quick_tiles\":\"[]\"," + PANELS + "}", "popup_panel-bg.jpg"));
        until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult bind = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(15, bind.requestCode);
        assertEquals(new ComponentName("p", "p.A"), bind.intent.getParcelableExtra("appWidgetProvider"));
        // Allowing the bind of p.A leads to its configure activity p.Conf with request 14, since
        // that provider declares one.
        shadowOf(a).receiveResult(bind.intent, Activity.RESULT_OK, bind.intent);
        IntentForResult conf = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(14, conf.requestCode);
        assertEquals(new ComponentName("p", "p.Conf"), conf.intent.getComponent());
        shadowOf(a).receiveResult(conf.intent, Activity.RESULT_OK, conf.intent);
        bind = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(new ComponentName("p", "p.C"), bind.intent.getParcelableExtra("appWidgetProvider"));
        // Cancelling the bind for c leaves it without a widget (-1) and names it in the toast.
        shadowOf(a).receiveResult(bind.intent, Activity.RESULT_CANCELED, null);
        assertEquals("c: the widget was not restored.", ShadowToast.getTextOfLatestToast());
        assertEquals("Imported.", message());
        assertEquals("[]", App.getPrefs().getString("quick_tiles", null));
        List<TileEntry> p = panels();
        assertEquals(7, p.get(0).getWidgetId());
        // A restored entry drops its provider once its widget is bound.
        assertNull(p.get(0).getProvider());
        // b had no provider, so it gets no widget.
        assertEquals(-1, p.get(1).getWidgetId());
        assertEquals("b", p.get(1).getLabel());
        assertEquals(-1, p.get(2).getWidgetId());
        assertTrue(new File(App.getStorageDir(), "popup_panel-bg.jpg").isFile());
    }

    @Test
    public void importOfOnePartKeepsOnlyItsKeysAndFilesAndBindsEachPanelOnce() throws Exception {
        provider(".A", null);
        provider(".C", null);
        shadowOf(App.widgetHost).setAppWidgetIdToAllocate(9);
        shadowOf(App.widgetManager).setAllowedToBindAppWidgets(true);
        // Item 4 restores panel_background and popup_panel plus the panel's files. quick_tiles,
        // home_menu and quick_tiles-x are left out.
        MainEditActivity a = run(1, 4, zip("{\"quick_tiles\":\"[]\",\"panel_background\":\"picture\",\"home_menu\":\"[]\"," + PANELS + "}",
                "popup_panel-bg.jpg", "quick_tiles-x"));
        until(() -> "Imported.".equals(message()));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("picture", App.getPrefs().getString("panel_background", null));
        assertFalse(App.getPrefs().contains("quick_tiles") || App.getPrefs().contains("home_menu"));
        assertTrue(new File(App.getStorageDir(), "popup_panel-bg.jpg").isFile());
        assertFalse(new File(App.getStorageDir(), "quick_tiles-x").exists());
        List<TileEntry> p = panels();
        assertEquals(9, p.get(0).getWidgetId());
        assertEquals(9, p.get(2).getWidgetId());
        assertNull(p.get(2).getProvider());
        // importing quick tiles alone keeps the panels
        run(1, 1, zip("{\"quick_tiles\":\"[]\"}"));
        until(() -> "Imported.".equals(message()));
        assertEquals(3, panels().size());
    }

    @Test
    public void badZipShowsItsErrorAndChangesNothing() throws Exception {
        run(1, 0, zip(null, "quick_tiles-x"));
        until(() -> "This file holds no settings.".equals(message()));
        Uri broken = Uri.parse("content://docs/broken");
        // A stream that fails on its first read drives the generic failure message.
        shadowOf(App.getAppContext().getContentResolver()).registerInputStream(broken, new InputStream() {
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        });
        run(1, 0, broken);
        until(() -> "Import failed.".equals(message()));
        assertFalse(new File(App.getStorageDir(), "quick_tiles-x").exists());
    }
}
