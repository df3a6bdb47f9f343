/*
 * Opens this app's MainEditActivity as a new task from the application context; args and opts are
 * ignored.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.ComponentName;
import android.content.Intent;

import com.x1y9.app.App;
import com.x1y9.app.MainEditActivity;

import java.util.Map;

public class StartFaces extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        Intent intent = new Intent().setComponent(new ComponentName(App.getAppContext(), MainEditActivity.class));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(intent);
    }
}
