/*
 * Runs every built-in action the way a stored entry does: each row becomes the only popup_panel
 * entry, is loaded back as a TileEntry and performed, and the action's state is read before and
 * after. run folds that state pair into one comma-joined string with the latest toast, the next
 * started activity, dispatched media keys and the keyguard lock, and compares it with the row's
 * expected text. The first test grants permissions and hardware so actions act. The second
 * withholds them or passes bad parameters, so actions open a settings screen or show their error.
 */
package com.x1y9.beautify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;

import com.x1y9.action.Action;
import com.x1y9.action.TileEntry;
import com.x1y9.app.AdminReceiver;
import com.x1y9.app.App;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.ObjectUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each built-in action run from a stored entry (TileEntry.perform) and its state read back
 * through invoke, before > after, with the toast, started screen and media keys it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same AudioManager whose shadow records the media keys that run clears between rows.
     */
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    /** Runs each row {id, para, event, expected}: "state before>after" and the toast, started screen, media keys, lock it leaves. */
    private void run(String... rows) {
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        for (String line : rows) {
            // A row splits on '|' into id, relaxed-JSON para, event name and expected text, so no
            // field may itself contain '|'.
            String[] row = line.split("\\|");
            // Saving and then reloading with loadEntries sends each row through the stored form an
            // entry really takes, and index 0 is the only entry.
            App.saveList("popup_panel", Collections.singletonList(ObjectUtils.mapOf("label", "L",
                    "action", App.getAction("com.x1y9.beautify." + row[0]), "para", ActivityUtils.parseJson(row[1]))));
            TileEntry entry = App.loadEntries("popup_panel", 0).get(0);
            // This separately built Action is only used to read state through invoke, both before
            // and after perform.
            Action action = Action.create(entry.toMap());
            List<Object> seen = new ArrayList<>();
            seen.add(action.invoke(ObjectUtils.mapOf("label", "L"), entry.getActionPara()));
            // Toasts, media keys and the lock are reset after the before-read, so only what
            // perform leaves is recorded.
            ShadowToast.reset();
            shadowOf(audio).clearDispatchedMediaKeyEvents();
            shadowOf(keyguard).setKeyguardLocked(false);
            entry.perform("popup_panel", row[2]);
            // Idling the main looper lets work that perform posted, such as a toast or dialog,
            // finish before state is read again.
            shadowOf(Looper.getMainLooper()).idle();
            // Element 0 becomes "before>after"; for example, Counter on click turns "0" into
            // "0>1".
            seen.set(0, seen.get(0) + ">" + action.invoke(ObjectUtils.mapOf("label", "L"), entry.getActionPara()));
            if (ShadowToast.getTextOfLatestToast() != null) seen.add(ShadowToast.getTextOfLatestToast());
            Intent i = shadowOf(app).getNextStartedActivity();
            // An explicit intent shows as its short component, such as a.b/.C, and an implicit one
            // as action plus data, with "null" when there is no data, as in "A null".
            if (i != null) seen.add(i.getComponent() != null ? i.getComponent().flattenToShortString() : i.getAction() + " " + i.getDataString());
            // Each key adds "code/action", so one press gives a down (0) then an up (1) pair, such
            // as 85/0, 85/1.
            for (KeyEvent key : shadowOf(audio).getDispatchedMediaKeyEvents()) seen.add(key.getKeyCode() + "/" + key.getAction());
            if (keyguard.isKeyguardLocked()) seen.add("locked");
            // The whole row is the failure message, so a mismatch names the row that failed.
            assertEquals(line, row[3], TextUtils.join(", ", seen));
        }
    }

    @Test
    public void everyBuiltInActionRunsAndReportsItsState() throws Exception {
        // Granting notification policy access, device admin, overlay drawing, and the GPS and NFC
        // features lets the switches act instead of taking the permission or error paths the
        // second test expects.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        CameraManager camera = app.getSystemService(CameraManager.class);
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Turning the torch off on camera "0" gives FlashlightSwitch a torch to toggle from a
        // known off state.
        camera.setTorchMode("0", false);

        // Rows run in order and share stored state: the second Counter row starts from the 1 left
        // by the first, and its long click takes it back to 0. RandChoice drops blank lines and
        // trims spaces, so '\n  one \n\n' yields "one". ShellCmd trims ' echo hi ' and shows the
        // output "hi".
        run("AppShortcut|{shortcut: 'intent:#Intent;component=a.b/.C;end'}|click|null>null, a.b/.C",
                "AppWidget|{}|click|null>null, App widget cannot run here.",
                "BrightnessSlider|{}|click|50>49",
                "BrightnessSwitch|{}|click|false>true",
                "Counter|{}|click|0>1",
                "Counter|{}|longclick|1>0",
                "DNDSwitch|{}|click|false>true",
                "DataSwitch|{}|click|false>false, android.settings.panel.action.INTERNET_CONNECTIVITY null",
                "FlashlightSwitch|{}|click|false>true",
                "FlightSwitch|{}|click|false>true",
                "GridLayout|{}|click|null>null, Grid cannot run here.",
                "IMEChange|{}|click|null>null",
                "IntentAction|{url: 'https://x.org/a'}|click|null>null, android.intent.action.VIEW https://x.org/a",
                "IntentAction|{url: '#Intent;action=A;end'}|click|null>null, A null",
                "IntentAction|{url: 'android-app://a.b'}|click|null>null, android.intent.action.MAIN null",
                "LocationSwitch|{}|click|true>false",
                "LockScreen|{}|click|null>null, locked",
                "MediaPlay|{}|click|null>null, 85/0, 85/1",
                "MediaTrack|{}|click|null>null, 88/0, 88/1",
                "MediaTrack|{}|longclick|null>null, 87/0, 87/1",
                "MuteSwitch|{}|click|false>true",
                "NFCSwitch|{}|click|false>true",
                "OpenActivity|{activity: 'a.b;a.b.D', window: true}|click|null>null, a.b/.D",
                "PlaceHolder|{}|click|null>null",
                "RandChoice|{choices: '\\n  one \\n\\n'}|click|null>null, one",
                "RotationSwitch|{}|click|false>true",
                "ShellCmd|{cmd: ' echo hi ', show: true}|click|null>null, hi",
                "SimpleText|{}|click|null>null",
                "StartFaces|{}|click|null>null, com.x1y9.beautify/com.x1y9.app.MainEditActivity",
                "VibrateSwitch|{}|click|false>true",
                "VolumePad|{}|click|null>null, android.settings.panel.action.VOLUME null",
                "VolumeSlider|{stream: '3'}|click|0>46");
        // The latest dialog is the note left open by the SimpleText row, and pressing its positive
        // button must store the typed text as SimpleText's "default" parameter.
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(note).getView()).setText("milk");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("milk", App.getActionParam(SimpleText.class.getName(), "default"));
    }

    @Test
    public void withoutPermissionHardwareOrGoodParametersActionsOpenTheSettingsScreenOrShowTheirError() {
        // torchState is static, so it is set explicitly here, and with -1 the FlashlightSwitch row
        // expects its cannot-be-used toast.
        FlashlightSwitch.torchState = -1; // no torch callback yet
        // Denying WRITE_SETTINGS keeps BrightnessSlider at 50 and makes it open the write-settings
        // screen for this package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // None of the first test's grants are made here, so DND, LockScreen and SimpleText fall
        // back to their settings screen or error, and the missing NFC and GPS features make those
        // states null. The last three rows pass malformed parameters: a non-numeric launch flag,
        // an activity with no ';' before the class, and choices that are only whitespace.
        run("BrightnessSlider|{}|click|50>50, android.settings.action.MANAGE_WRITE_SETTINGS package:com.x1y9.beautify",
                "DNDSwitch|{}|click|false>false, android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS null",
                "LockScreen|{}|click|null>null, android.app.action.ADD_DEVICE_ADMIN null",
                "SimpleText|{}|click|null>null, Note needs the permission to draw over other apps.",
                "FlashlightSwitch|{}|click|false>false, The flashlight cannot be used.",
                "NFCSwitch|{}|click|null>null, NFC is not available on this device.",
                "LocationSwitch|{}|click|null>null, Location is not available on this device.",
                "AppShortcut|{shortcut: 'intent:#Intent;launchFlags=z;end'}|click|null>null, App shortcut: wrong parameters.",
                "OpenActivity|{activity: 'a.b.D'}|click|null>null, Open activity: wrong parameters.",
                "RandChoice|{choices: ' \\n '}|click|null>null, Random choice: wrong parameters.");
    }
}
