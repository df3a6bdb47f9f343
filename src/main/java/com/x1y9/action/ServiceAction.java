package com.x1y9.action;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.beautify.R;

import java.util.Map;

/**
 * Action carried out by a service in another package, addressed through the id as component class
 * name.
 */
public class ServiceAction extends Action {
    public ServiceAction(Map<String, Object> data) {
        this.data = data;
    }

    private void sendToService(Map<String, Object> env, Map<String, Object> para, boolean quiet) {
        // The package is derived from the id, so the id must be a fully qualified class name
        // inside that package.
        if (ActivityUtils.isPackageInstalled(App.getAppContext(), getPackageName())) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getPackageName(), getId()));
            // Both maps are sent as JSON text, with "{}" standing in when serialization gives
            // nothing.
            intent.putExtra("para", ActivityUtils.toJson(para, "{}"));
            intent.putExtra("env", ActivityUtils.toJson(env, "{}"));
            App.getAppContext().startService(intent);
        } else if (!quiet) {
            // Shown when the target package is not installed, instead of failing on startService;
            // the quiet variant shows nothing.
            Toast.makeText(App.getAppContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void start(Map<String, Object> env, Map<String, Object> para) {
        sendToService(env, para, false);
    }

    @Override
    public void startQuiet(Map<String, Object> env, Map<String, Object> para) {
        sendToService(env, para, true);
    }

}
