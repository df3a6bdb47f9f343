package com.x1y9.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import com.x1y9.app.util.ActivityUtils;
import com.x1y9.beautify.R;

/**
 * Help screen that shows the FAQ preferences and hides the main layout content under them.
 */
public class FaqActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.faq);
        ActivityUtils.setupActivity(this,true, R.string.help_ack, R.layout.activity_main);
        // The shared main layout is only used for its frame here, so its content area is hidden.
        findViewById(R.id.main_content).setVisibility(View.GONE);
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
}
