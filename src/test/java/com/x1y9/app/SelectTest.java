package com.x1y9.app;

import static android.app.Activity.RESULT_OK;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.*;
import java.util.function.BooleanSupplier;

/** Jobs 13 to 16: the pickers. */
@RunWith(RobolectricTestRunner.class)
public class SelectTest {
    PackageManager pm = App.packageManager;
    Activity a;
    ListView list;

    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    ApplicationInfo install(String pkg, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(p);
        return p.applicationInfo;
    }

    /** An app whose activity answers action. */
    ComponentName app(String pkg, String label, String action) {
        install(pkg, label);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(cn, f);
        return cn;
    }

    void open(Class<? extends Activity> cls, int count, String... extras) throws Exception {
        a = Robolectric.buildActivity(cls, ActivityUtils.createIntent(App.getAppContext(), cls, 0, extras)).setup().get();
        list = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> list.getCount() == count);
    }

    Object item(int i, String key) {
        return ((Map<?, ?>) list.getItemAtPosition(i)).get(key);
    }

    Intent pick(int i) {
        shadowOf(list).performItemClick(i);
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void pickActionListsBuiltInOnesThenThoseOfPluginServices() throws Exception {
        for (String pkg : new String[]{"org.bare", "org.plug"}) {
            ServiceInfo s = shadowOf(pm).addServiceIfNotPresent(new ComponentName(pkg, pkg + ".S"));
            if (pkg.equals("org.plug")) {
                s.metaData = new Bundle();
                s.metaData.putString("meta", "[{\"id\":\"org.plug.Hello\",\"label\":\"Hello\"}]");
                shadowOf(pm).addOrUpdateService(s);
            }
            shadowOf(pm).addIntentFilterForService(new ComponentName(pkg, pkg + ".S"), new IntentFilter("com.x1y9.beautify"));
        }
        open(SelectActionActivity.class, App.getActions().size() + 1, "source", "quick_tiles");
        assertEquals("com.x1y9.beautify.AppShortcut", item(0, "id"));
        Action action = Action.resolve(ActivityUtils.parseJson(pick(list.getCount() - 1).getStringExtra("meta")));
        assertTrue(action instanceof ServiceAction);
        assertEquals("Hello", action.getLabel());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pickAppListsLaunchableAppsSortedByLabel() throws Exception {
        app("org.z", "Zeta", Intent.ACTION_MAIN);
        app("org.a", "alpha", Intent.ACTION_MAIN);
        open(SelectAppActivity.class, 3, "id", "2");
        assertEquals(Arrays.asList("alpha", "Beautify", "Zeta"), Arrays.asList(item(0, "label"), item(1, "label"), item(2, "label")));
        Intent result = pick(0);
        assertEquals("org.a", result.getStringExtra("value"));
        assertEquals("alpha", result.getStringExtra("label"));
        assertEquals("2", result.getStringExtra("id"));
    }

    @Test
    public void pickShortcutRunsItsCreatorAndReturnsTheIntentAsUri() throws Exception {
        ComponentName creator = app("org.dial", "Dial", Intent.ACTION_CREATE_SHORTCUT);
        open(SelectShortcutActivity.class, 1, "source", "popup_panel");
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(creator, started.getComponent());
        Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"));
        shadowOf(a).receiveResult(started, RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, call));
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("popup_panel", result.getStringExtra("source"));
        // the AppShortcut action starts what the URI names
        new TileEntry(ObjectUtils.mapOf("action", App.getAction("com.x1y9.beautify.AppShortcut"),
                "para", ObjectUtils.mapOf("shortcut", result.getStringExtra("value")))).perform("popup_panel", "click");
        Intent run = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, run.getAction());
        assertEquals("tel:123", run.getDataString());
    }

    @Test
    public void shortcutCreatorThatCannotStartShowsErrorAndOneCancelledReturnsNothing() throws Exception {
        app("org.dial", "Dial", Intent.ACTION_CREATE_SHORTCUT);
        open(SelectShortcutActivity.class, 1);
        shadowOf(list).performItemClick(0);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(a.isFinishing());
        shadowOf(pm).removePackage("org.dial");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(list).performItemClick(0);
        assertEquals(App.getStringRes(R.string.select_shortcut_error), ShadowToast.getTextOfLatestToast());
    }

    void widget(String pkg, String appLabel, String label) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".W");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = pkg;
        info.providerInfo.nonLocalizedLabel = label;
        info.providerInfo.applicationInfo = install(pkg, appLabel);
        shadowOf(App.widgetManager).addInstalledProvider(info);
    }

    @Test
    public void pickWidgetFiltersByAppLabelOrWidgetLabel() throws Exception {
        widget("org.notes", "Notes", "List");
        widget("org.clock", "Clock", "Big clock");
        widget("org.memo", "Memo", "Note pad");
        open(SelectWidgetActivity.class, 3, "id", "3", "source", "popup_panel");
        a.findViewById(R.id.icon_search).performClick();
        ((TextView) a.findViewById(a.getResources().getIdentifier("search_src_text", "id", "android"))).setText("Note");
        assertEquals(2, list.getCount());
        Intent result = pick(1);
        assertEquals("org.memo/org.memo.W", result.getStringExtra("value"));
        assertEquals("Memo", result.getStringExtra("label"));
        assertEquals("3", result.getStringExtra("id"));
        assertEquals("popup_panel", result.getStringExtra("source"));
    }
}
