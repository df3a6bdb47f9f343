/*
 * Toggles NFC. query returns null when the NFC feature or adapter is absent, and otherwise the
 * adapter's enabled state. run turns null into a not-available toast; otherwise it calls the
 * adapter's hidden disable or enable method by reflection. Any failure opens the NFC panel on
 * Android 10 and later, or the NFC settings screen before that.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.NumberUtils;

import java.lang.reflect.Method;
import java.util.Map;

public class NFCSwitch extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        Object v = query(args, opts);
        if(v == null) {
            Toast.makeText(App.getAppContext(), App.getAppContext().getString(R.string.feature_not_available, getLabel()), Toast.LENGTH_SHORT).show();
        } else {
            try {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(App.getAppContext());
                // enable/disable are hidden NfcAdapter methods
                @SuppressWarnings("unchecked")
                Class<NfcAdapter> c = (Class<NfcAdapter>) Class.forName(adapter.getClass().getName());
                // An enabled adapter gets "disable" and a disabled one gets "enable".
                Method m = c.getDeclaredMethod(NumberUtils.toBoolean(v) ? "disable" : "enable");
                // Needed because a hidden declared method may not be public.
                m.setAccessible(true);
                m.invoke(adapter);
            } catch (Throwable e) {
                ActivityUtils.startSettings(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Settings.Panel.ACTION_NFC : Settings.ACTION_NFC_SETTINGS);
            }
        }
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        Object result = null;
        if(App.hasFeature("android.hardware.nfc")) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(App.getAppContext());
            if(adapter != null) {
                result = adapter.isEnabled();
            }
        }
        return result;
    }
}
