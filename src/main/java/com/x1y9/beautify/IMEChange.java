/*
 * Shows the system input-method picker so the user can switch keyboards; args and opts are
 * ignored.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.x1y9.app.App;

import java.util.Map;

public class IMEChange extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        InputMethodManager imm = (InputMethodManager)App.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showInputMethodPicker();
    }
}
