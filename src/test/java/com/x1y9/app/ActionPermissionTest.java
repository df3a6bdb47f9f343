/*
 * Adds five actions to the popup panel one by one through the add menu and the action picker's
 * result. After each add, the test checks which system settings screen, if any, was opened for
 * result with request code 8. It then grants the permissions step by step and delivers results for
 * code 8. Each result makes the activity go over the stored entries again, so exactly one screen
 * opens while a permission is still lacking, and none once all are granted.
 */
package com.x1y9.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.x1y9.app.util.ActivityUtils;
import com.x1y9.beautify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** The permissions an added or applied action needs open their settings screen for result 8. */
@RunWith(RobolectricTestRunner.class)
public class ActionPermissionTest {

    @Test
    public void addingOrApplyingAnActionOpensTheSettingsScreenOfTheFirstMissingPermission() {
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // Denies the write-settings app op for this package, so the brightness slider lacks it.
        // The rows below show that the other three permissions are also missing at first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.x1y9.beautify", AppOpsManager.MODE_ERRORED);
        ShortcutsActivity activity = Robolectric.buildActivity(ShortcutsActivity.class, new Intent().putExtra("source", "popup_panel")).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Each row pairs an action name with the expected settings action followed by the code,
        // e.g. ACTION_MANAGE_WRITE_SETTINGS + "8". PlaceHolder needs nothing, so it expects null.
        String[][] rows = {{"BrightnessSlider", Settings.ACTION_MANAGE_WRITE_SETTINGS + 8}, {"DNDSwitch", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS + 8},
                {"LockScreen", DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN + 8}, {"SimpleText", Settings.ACTION_MANAGE_OVERLAY_PERMISSION + 8}, {"PlaceHolder", null}};
        Intent first = null;
        for (String[] row : rows) {
            shadow.clickMenuItem(R.id.shortcuts_add);
            // Answers the picker started by the add menu with the action's meta JSON, as if the
            // user had picked it.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("meta", ActivityUtils.toJson(App.getAction("com.x1y9.beautify." + row[0]), "")));
            ShadowActivity.IntentForResult opened = shadow.getNextStartedActivityForResult();
            // Concatenates the opened action and its request code so the pair matches the row's
            // single string.
            assertEquals(row[1], opened == null ? null : opened.intent.getAction() + opened.requestCode);
            // Keeps the first settings intent, so that its result can be delivered after the
            // grants below.
            if (first == null) first = opened.intent;
        }
        // All five entries are saved even though four of them opened a permission screen.
        assertEquals(5, App.loadList("popup_panel", 0).size());

        // the settings screen's result applies the stored entries again, stopping at the first missing permission
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.x1y9.beautify", AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        shadow.receiveResult(first, Activity.RESULT_CANCELED, null);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadow.getNextStartedActivityForResult().intent.getAction());
        assertNull(shadow.getNextStartedActivityForResult());
        shadowOf(activity.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(activity, AdminReceiver.class));
        ShadowSettings.setCanDrawOverlays(true);
        // Calling onActivityResult directly with code 8 after every permission is granted must
        // open nothing.
        activity.onActivityResult(8, Activity.RESULT_OK, null);
        assertNull(shadow.getNextStartedActivityForResult());
    }
}
