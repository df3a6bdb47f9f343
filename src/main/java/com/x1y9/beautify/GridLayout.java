/*
 * Performs no work when run; it only shows an environment-error toast carrying the action's label.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.widget.Toast;

import com.x1y9.app.App;

import java.util.Map;

public class GridLayout extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        Toast.makeText(App.getAppContext(), App.format(R.string.action_env_error, getLabel()), Toast.LENGTH_SHORT).show();
    }
}
