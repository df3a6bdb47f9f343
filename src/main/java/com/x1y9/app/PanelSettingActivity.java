/*
 * Runs the popup panel settings screen. Only one background preference is shown at a time: the
 * colour one or the picture one, chosen by MainActivity.isColorBackground and chosen again when
 * panel_background changes while the screen is resumed. Resetting the position clears both stored
 * panel positions. Picking a picture (request 9) saves it as a JPEG in app storage and stores its
 * path under panel_bg_picture. The options menu opens MainActivity as a preview.
 */
package com.x1y9.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.x1y9.app.util.ActivityUtils;
import com.x1y9.beautify.R;

import java.io.File;

public class PanelSettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static String resetPosKey = "panel_reset_pos";
    /**
     * Both are looked up in onCreate while still attached, because refreshBgPrefs then removes one
     * and findPreference could no longer find it.
     */
    private Preference bgColorPref, bgPicturePref;

    private void refreshBgPrefs() {
        PreferenceScreen screen = getPreferenceScreen();
        // Removes the preference that does not apply and adds the one that does.
        if (MainActivity.isColorBackground()) {
            screen.removePreference(bgPicturePref);
            screen.addPreference(bgColorPref);
        } else {
            screen.removePreference(bgColorPref);
            screen.addPreference(bgPicturePref);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only panel_background changes swap the background preferences; all other keys are
        // ignored.
        if ("panel_background".equals(key)) {
            refreshBgPrefs();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.panel_setting);
        ActivityUtils.setupActivity(this, true, R.string.panel_setting, -1);
        setContentView(R.layout.activity_pref);

        findViewById(R.id.main_content).setVisibility(View.GONE);

        bgColorPref = findPreference("panel_bg_color");
        bgPicturePref = findPreference("panel_bg_picture");

        findPreference(resetPosKey).setOnPreferenceClickListener(this);
        // The listener is set before refreshBgPrefs may detach this preference.
        findPreference("panel_bg_picture").setOnPreferenceClickListener(this);

        refreshBgPrefs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.panel_preview) {
            startActivity(new Intent(this, MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.panel_setting, menu);
        return true;
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        if (res == RESULT_OK && req == 9) {
            Bitmap bitmap = ActivityUtils.loadBitmap(data.getData());
            int emsg = R.string.select_picture_invalid;
            if (bitmap != null) {
                // The name starts with "popup_panel", so a popup_panel-scoped import in
                // MainEditActivity copies this file too.
                File destFile = new File(App.getStorageDir(), "popup_panel-bg.jpg");
                // JPEG quality 70; on success the path is stored and no message is shown,
                // otherwise save_error, and a bitmap that could not be loaded gives
                // select_picture_invalid.
                if (ActivityUtils.saveBitmap(bitmap, destFile, Bitmap.CompressFormat.JPEG, 70)) {
                    App.getPrefs().edit().putString("panel_bg_picture", destFile.getPath()).apply();
                    return;
                }
                emsg = R.string.save_error;
            }
            ActivityUtils.showMessage(this, emsg);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (resetPosKey.equals(key)) {
            // Clears the stored portrait and landscape positions together.
            App.getPrefs().edit().remove("panel_pos_port").remove("panel_pos_land").apply();
            ActivityUtils.showToast(this, R.string.panel_reset_pos);
        } else if ("panel_bg_picture".equals(key)) {
            // Request 9 picks any image; onActivityResult saves it into storage.
            startActivityForResult(ActivityUtils.buildPickIntent("android.intent.action.GET_CONTENT", "image/*"), 9);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        App.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
}
