/*
 * Drives the action, app, shortcut and widget pickers against a fake package manager and widget
 * manager. Each test installs fake components, opens a picker through open, waits until its list
 * holds the expected row count, then clicks a row and checks the intent the picker returned. The
 * fields a and list are shared by open, label and pick, so open must run before the other two.
 */
package com.x1y9.app;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.view.ViewGroup;
import android.widget.*;

import com.x1y9.action.*;
import com.x1y9.app.util.*;
import com.x1y9.beautify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.function.BooleanSupplier;

/** The pickers. */
@RunWith(RobolectricTestRunner.class)
public class SelectTest {
    /**
     * Components added through this shadow are what the pickers find when they query the package
     * manager.
     */
    ShadowPackageManager pm = shadowOf(App.packageManager);
    Activity a;
    ListView list;

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms between tries, so lists
     * filled off the main thread get about 10 seconds; the test fails if done is still false after
     * that.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Installs an app with an activity answering action. */
    ActivityInfo app(String pkg, String label, String action) {
        ComponentName cn = new ComponentName(pkg, pkg + ".A");
        ActivityInfo info = pm.addActivityIfNotPresent(cn);
        // Both the application and the activity label are set, so the picker shows label whichever
        // one it reads.
        info.applicationInfo.nonLocalizedLabel = info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(action);
        // The launcher category lets the activity match queries that require it as well as the
        // action.
        filter.addCategory(CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, filter);
        return info;
    }

    void open(Class<? extends Activity> cls, int count, String... extras) throws Exception {
        a = Robolectric.buildActivity(cls, ActivityUtils.createIntent(App.getAppContext(), cls, 0, extras)).setup().get();
        // The picker's list is taken as the first child of the content frame, so this relies on
        // the ListView being the root of the picker's layout.
        list = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> list.getCount() == count);
    }

    Object label(int i) {
        // Each row is a map; its shown text is under the label key.
        return ((Map<?, ?>) list.getItemAtPosition(i)).get("label");
    }

    Intent pick(int i) {
        shadowOf(list).performItemClick(i);
        // Returns the intent the picker set as its result after the click.
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void pickActionListsBuiltInOnesThenThoseOfPluginServices() throws Exception {
        ComponentName bare = new ComponentName("o.b", "o.b.S"), plug = new ComponentName("o.p", "o.p.S");
        // bare is a plugin service with no meta data; plug carries meta listing one action, Hi,
        // with id o.p.Hi.
        pm.addServiceIfNotPresent(bare);
        (pm.addServiceIfNotPresent(plug).metaData = new Bundle()).putString("meta", "[{\"id\":\"o.p.Hi\",\"label\":\"Hi\"}]");
        for (ComponentName cn : new ComponentName[]{bare, plug}) pm.addIntentFilterForService(cn, new IntentFilter("com.x1y9.beautify"));
        // Row 0 is the built-in App shortcut, while row 28, the last of 29, resolves to plug's Hi
        // action, so plugin actions come after the built-in ones.
        open(SelectActionActivity.class, 29, "source", "quick_tiles");
        assertEquals("App shortcut", label(0));
        // The meta extra is JSON that Action.resolve turns back into an action.
        Action action = Action.resolve(ActivityUtils.parseJson(pick(28).getStringExtra("meta")));
        assertTrue(action instanceof ServiceAction);
        assertEquals("Hi", action.getLabel());
    }

    @Test
    public void pickAppListsLaunchableAppsSortedByLabel() throws Exception {
        app("o.z", "Zeta", ACTION_MAIN);
        app("o.a", "alpha", ACTION_MAIN);
        // Only two apps are installed here; the third row, Beautify, comes from outside the test.
        open(SelectAppActivity.class, 3, "id", "2");
        // The order alpha, Beautify, Zeta shows the sort ignores case; a case-sensitive sort would
        // put Beautify and Zeta before alpha.
        assertEquals(Arrays.asList("alpha", "Beautify", "Zeta"), Arrays.asList(label(0), label(1), label(2)));
        Intent result = pick(0);
        assertEquals("o.a", result.getStringExtra("value"));
        assertEquals("alpha", result.getStringExtra("label"));
        // The id passed in when the picker is opened comes back unchanged, so the caller can match
        // the answer to its request.
        assertEquals("2", result.getStringExtra("id"));
    }

    @Test
    public void pickShortcutRunsItsCreatorAndReturnsTheIntentAsUri() throws Exception {
        app("o.d", "Dial", ACTION_CREATE_SHORTCUT);
        open(SelectShortcutActivity.class, 1, "source", "popup_panel");
        shadowOf(list).performItemClick(0);
        // Clicking a creator row does not finish the picker; it starts the creator's activity for
        // a result.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("o.d.A", started.getComponent().getClassName());
        Intent call = new Intent(ACTION_DIAL, Uri.parse("tel:123"));
        // The creator answers with the shortcut intent under EXTRA_SHORTCUT_INTENT; the picker is
        // expected to return it as a URI string in value, together with the source it was opened
        // with.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(EXTRA_SHORTCUT_INTENT, call));
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("popup_panel", result.getStringExtra("source"));
        // the AppShortcut action starts what the URI names
        new TileEntry(ObjectUtils.mapOf("action", App.getAction("com.x1y9.beautify.AppShortcut"),
                "para", ObjectUtils.mapOf("shortcut", result.getStringExtra("value")))).perform("popup_panel", "click");
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // URI only has to keep the dial action and the tel data.
        assertTrue(call.filterEquals(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }

    @Test
    public void shortcutCreatorCancelledReturnsNothingAndOneThatCannotStartShowsError() throws Exception {
        app("o.d", "Dial", ACTION_CREATE_SHORTCUT);
        open(SelectShortcutActivity.class, 1);
        shadowOf(list).performItemClick(0);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(list).performItemClick(0);
        // A cancelled reply and an OK reply without a shortcut intent must both leave the picker
        // open, which the following assert covers for both clicks.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertFalse(a.isFinishing());
        pm.removePackage("o.d");
        // With activity checking on, starting an activity that no longer resolves fails, so the
        // third click on the removed creator shows select_shortcut_error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(list).performItemClick(0);
        assertEquals(a.getString(R.string.select_shortcut_error), ShadowToast.getTextOfLatestToast());
    }

    void widget(String pkg, String appLabel, String label) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".W");
        // The provider's info is a fake activity answering action none; it only supplies the app
        // label, and its own label is then replaced by the widget label.
        info.providerInfo = app(pkg, appLabel, "none");
        info.providerInfo.nonLocalizedLabel = label;
        shadowOf(App.widgetManager).addInstalledProvider(info);
    }

    @Test
    public void pickWidgetFiltersByAppLabelOrWidgetLabel() throws Exception {
        widget("o.n", "Notes", "List");
        widget("o.c", "Clock", "Big clock");
        widget("o.m", "Memo", "Note pad");
        open(SelectWidgetActivity.class, 3);
        a.findViewById(R.id.icon_search).performClick();
        ((TextView) a.findViewById(a.getResources().getIdentifier("search_src_text", "id", "android"))).setText("Note");
        // Note matches Notes by its app label and Note pad by its widget label, while Clock and
        // Big clock match neither, leaving 2 rows.
        assertEquals(2, list.getCount());
        Intent result = pick(1);
        // The widget is returned as the provider's component name in package/class form.
        assertEquals("o.m/o.m.W", result.getStringExtra("value"));
    }
}
