/*
 * Checks the popup panel settings: the colour dialog, a picked picture, the position reset and the
 * preview. A fresh activity is built for each test. Native graphics mode is set so that real
 * bitmaps can be encoded and decoded. Pictures are served through the shadow content resolver and
 * delivered as the activity's result.
 */
package com.x1y9.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.TextView;

import com.x1y9.beautify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;

/** Popup panel settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelSettingTest {
    PanelSettingActivity a = Robolectric.buildActivity(PanelSettingActivity.class).setup().get();

    void click(String key) {
        // Clicks a preference as if it had been chosen on the activity's preference screen.
        a.findPreference(key).performClick(a.getPreferenceScreen());
    }

    /** Switches to a picture background and picks one of these bytes. */
    void pick(byte[] bytes) {
        ((ListPreference) a.findPreference("panel_background")).setValue("picture");
        // The picture preference only exists once the background type is picture; the value is set
        // just before this line.
        click("panel_bg_picture");
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://pictures/1");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void backgroundColourOrPictureResetAndPreview() throws Exception {
        // The colour background comes first, so the picture preference is absent.
        assertNull(a.findPreference("panel_bg_picture"));
        click("panel_bg_color");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        // The last child of the dialog's first row is taken as the hex field.
        TextView hex = (TextView) rows.getChildAt(rows.getChildCount() - 1);
        assertTrue(hex.isShown());
        hex.setText("#80123456");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // "#80123456" is stored as the int 0x80123456, with 0x80 as alpha.
        assertEquals(0x80123456, App.getPrefs().getInt("panel_bg_color", 0));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        pick(png.toByteArray());
        // Switching to a picture removes the colour preference.
        assertNull(a.findPreference("panel_bg_color"));
        byte[] saved = Files.readAllBytes(new File(App.getPrefs().getString("panel_bg_picture", "")).toPath());
        // The second byte, 0xD8, belongs to the JPEG start marker FF D8, so the 8x8 PNG was saved
        // re-encoded as JPEG.
        assertEquals((byte) 0xD8, saved[1]);

        App.getPrefs().edit().putString("panel_pos_port", "1,2").commit();
        click("panel_reset_pos");
        assertFalse(App.getPrefs().contains("panel_pos_port"));
        // Resetting confirms with a toast that uses the preference's own string.
        assertEquals(a.getString(R.string.panel_reset_pos), ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.panel_preview);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void undecodablePictureShowsItsErrorAndKeepsThePrevious() {
        pick("not a picture".getBytes());
        // Bytes that cannot be decoded as a picture show the invalid-picture dialog.
        assertEquals(a.getString(R.string.select_picture_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No picture path is stored when decoding fails.
        assertFalse(App.getPrefs().contains("panel_bg_picture"));
    }
}
