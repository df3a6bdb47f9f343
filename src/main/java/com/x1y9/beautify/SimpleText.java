/*
 * Lets the user edit one stored text in a system overlay dialog. The dialog is prefilled from the
 * action parameter saved under this class name and the key from defaultKey. OK writes the edited
 * text back and cancel discards it. Without overlay permission, only a tip toast appears.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.app.AlertDialog;
import android.os.Build;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.ObjectUtils;

import java.util.Map;

public class SimpleText extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        if(App.canDrawOverlays()) {
            String label = ObjectUtils.asString(opts.get("label"), "");
            // defaultKey ignores the label, so every label shares the "default" key.
            String key = defaultKey(label);
            EditText editText = new EditText(App.getAppContext());
            editText.setText(ObjectUtils.asText(App.getActionParam(SimpleText.class.getName(), key)));
            AlertDialog alertDialog = new AlertDialog.Builder(App.getAppContext())
                .setView(editText)
                .setTitle(getLabel())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The text is saved only on OK.
                    App.updateActionParam(SimpleText.class.getName(), key, editText.getText().toString());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
            // A dialog built on the application context needs an overlay window type to appear:
            // TYPE_APPLICATION_OVERLAY from Android 8, TYPE_SYSTEM_ALERT before that. The type
            // must be set before show.
            alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            alertDialog.show();
        } else {
            Toast.makeText(App.getAppContext(), App.getAppContext().getString(R.string.permission_overlay_tip, getLabel()), Toast.LENGTH_SHORT).show();
        }
    }

    public static String defaultKey(String label) {
        return "default";
    }
}
