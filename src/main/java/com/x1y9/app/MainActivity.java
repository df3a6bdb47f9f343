package com.x1y9.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.x1y9.beautify.R;

/**
 * Settings screen with a link to the help screen.
 */
public class MainActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * The popup panel shows a colour unless its background is set to a picture.
     */
    public static boolean isColorBackground() {
        return !"picture".equals(App.getPrefs().getString("panel_background", "color"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        setContentView(R.layout.activity_main);
        findPreference("app_version").setSummary("1.0.0");
        findPreference("help_ack").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("help_ack".equals(preference.getKey())) {
            startActivity(new Intent(MainActivity.this, FaqActivity.class));
        }
        // Returning false lets the preference continue its default click handling after the
        // activity is started.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records when this screen starts, which isRecentStart compares against.
        App.markStartTime();
    }

}
