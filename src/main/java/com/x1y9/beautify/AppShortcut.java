/*
 * Launches a stored shortcut by parsing the "shortcut" argument as an intent: URI and starting it
 * from the application context. Any parse or launch failure shows a parameter-error toast naming
 * this action.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.Intent;
import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.ObjectUtils;

import java.util.Map;

public class AppShortcut extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        try {
            Intent intent = Intent.parseUri(ObjectUtils.asText(args.get("shortcut")), Intent.URI_INTENT_SCHEME);
            // A start from the application context rather than an activity needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getAppContext().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(App.getAppContext(), App.format(R.string.action_para_error, getLabel()), Toast.LENGTH_SHORT).show();
        }
    }
}
