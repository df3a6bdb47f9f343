/*
 * Picks one non-blank line of the "choices" argument at random and shows it in a toast, or a
 * parameter-error toast when no line remains.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RandChoice extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        Random r = new Random();
        List<String> arr = new ArrayList<>();
        // Each CR or LF splits on its own, so "a\r\nb" gives ["a","","b"]; trimming and the empty
        // check reduce it to ["a","b"].
        String[] lines = ObjectUtils.asString(args.get("choices"), "").split("[\\r\\n]");
        for(String s : lines) {
            if(!ObjectUtils.isEmpty(s.trim()))
                arr.add(s.trim());
        }
        if(arr.size() > 0) {
            // Every kept line has an equal chance, so a repeated line is picked proportionally
            // more often.
            Toast.makeText(App.getAppContext(), arr.get(r.nextInt(arr.size())), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(App.getAppContext(), App.format(R.string.action_para_error, getLabel()), Toast.LENGTH_SHORT).show();
        }
    }
}
