/*
 * Keeps a per-label counter in stored action parameters, keyed by this class name and the "label"
 * option. A primary run increments the stored value, while a secondary run resets it to "0". query
 * returns the stored text, or "0" when nothing is stored.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import com.x1y9.app.App;
import com.x1y9.app.util.NumberUtils;
import com.x1y9.app.util.ObjectUtils;

import java.util.Map;

public class Counter extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        String label = ObjectUtils.asString(opts.get("label"), "");
        String count = "0";
        if(!isSecondary(opts)) {
            // A stored "4" becomes "5"; the count is kept as text.
            count = String.valueOf(NumberUtils.toInt(App.getActionParam(Counter.class.getName(), label)) + 1);
        }
        App.updateActionParam(Counter.class.getName(), label, count);
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        String label = ObjectUtils.asString(opts.get("label"), "");
        return ObjectUtils.asString(App.getActionParam(Counter.class.getName(), label), "0");
    }
}
