/*
 * Checks the plug-in case of a home menu click. An entry whose action id names a service that the
 * package manager knows gets that service started, with the entry's para and a description of the
 * click passed as JSON text. An entry whose service is unknown starts nothing and shows the
 * not-found toast instead.
 */
package com.x1y9.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.x1y9.app.App;
import com.x1y9.app.HomeMenuClick;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.ObjectUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** A plug-in action from the home menu starts the plug-in's service with para and env. */
@RunWith(RobolectricTestRunner.class)
public class ServiceActionTest {

    @Test
    public void pluginActionStartsItsServiceWithParaAndEnvAndAMissingPluginShowsItsToast() {
        Application app = RuntimeEnvironment.getApplication();
        // Only org.plug/.Dim is registered, so the second entry's org.gone.Dim stays unknown to
        // the package manager.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName("org.plug", "org.plug.Dim"));
        // The first entry carries para {level: 3}; the second has no para and serves only the
        // missing case.
        App.saveList("home_menu", Arrays.asList(
                ObjectUtils.mapOf("label", "Dim", "action", ObjectUtils.mapOf("id", "org.plug.Dim"), "para", ObjectUtils.mapOf("level", "3")),
                ObjectUtils.mapOf("label", "Gone", "action", ObjectUtils.mapOf("id", "org.gone.Dim"))));

        // The id extra selects the entry by position from 1: "1" is Dim here, and "2" below is
        // Gone.
        Robolectric.buildActivity(HomeMenuClick.class, new Intent().putExtra("id", "1")).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("org.plug/.Dim", started.getComponent().flattenToShortString());
        // Both extras are JSON strings, so they are parsed back into maps before being compared
        // with the expected maps.
        assertEquals(ObjectUtils.mapOf("level", "3"), ActivityUtils.parseJson(started.getStringExtra("para")));
        assertEquals(ObjectUtils.mapOf("source", "home_menu", "event", "click", "label", "Dim"), ActivityUtils.parseJson(started.getStringExtra("env")));

        Robolectric.buildActivity(HomeMenuClick.class, new Intent().putExtra("id", "2")).setup();
        // Nothing may be started for the unknown plug-in; the toast is the only visible effect.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(com.x1y9.beautify.R.string.app_not_found), ShadowToast.getTextOfLatestToast());
    }
}
