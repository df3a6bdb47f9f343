/*
 * Starts an activity from the "url" argument, accepting intent: URIs, android-app: URIs and bare
 * fragments beginning with "#Intent". Any parse or launch failure shows a parameter-error toast.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.Intent;
import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.ObjectUtils;

import java.util.Map;

public class IntentAction extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        try {
            String uri = ObjectUtils.asText(args.get("url"));
            // A bare "#Intent;action=..." becomes "intent:#Intent;action=..." so parseUri sees the
            // intent scheme; the check ignores case.
            if(uri.toLowerCase().startsWith("#intent")) {
                uri = "intent:" + uri;
            }
            // The parse flag must match the scheme, or parseUri rejects android-app: URIs.
            Intent intent = Intent.parseUri(uri, uri.toLowerCase().startsWith("android-app:") ? Intent.URI_ANDROID_APP_SCHEME : Intent.URI_INTENT_SCHEME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getAppContext().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(App.getAppContext(), App.format(R.string.action_para_error, getLabel()), Toast.LENGTH_SHORT).show();
        }
    }
}
