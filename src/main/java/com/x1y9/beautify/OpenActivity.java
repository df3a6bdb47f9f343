/*
 * Launches an activity named in the "activity" argument as "package;class". Without the "window"
 * argument it starts normally as a new task. With it, the activity gets a separate task plus a
 * freeform window request, made by reflection on ActivityOptions. If that reflective call fails,
 * it is dropped silently and the launch goes ahead with basic options.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.NumberUtils;
import com.x1y9.app.util.ObjectUtils;

import java.lang.reflect.Method;
import java.util.Map;

public class OpenActivity extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        boolean newWin = NumberUtils.toBoolean(args.get("window"));
        String activity = ObjectUtils.asString(args.get("activity"), "");
        // A value without a class part after ";" is a parameter error.
        if(activity.split(";").length > 1) {
            // "com.example;com.example.Main" yields the package and class; any parts after the
            // second are ignored.
            String[] comp = activity.split(";");
            Intent intent = new Intent().setComponent(new ComponentName(comp[0], comp[1]));
            if(newWin) {
                ActivityOptions options = ActivityOptions.makeBasic();
                // MULTIPLE_TASK together with NEW_TASK lets another instance open in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // Ask for a freeform window through the hidden ActivityOptions API
                final String methodName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "setLaunchWindowingMode" : "setLaunchStackId";
                try {
                    Method m = ActivityOptions.class.getMethod(methodName, int.class);
                    m.invoke(options, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 5 : 2);
                } catch(Throwable e) {
                }
                // If the reflective call failed, these options are still the makeBasic defaults.
                App.getAppContext().startActivity(intent, options.toBundle());
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getAppContext().startActivity(intent);
            }
        } else {
            Toast.makeText(App.getAppContext(), App.format(R.string.action_para_error, getLabel()), Toast.LENGTH_SHORT).show();
        }
    }
}
