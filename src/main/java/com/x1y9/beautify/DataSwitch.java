/*
 * Changes nothing itself; run only opens a settings screen for mobile data. On Android 10 and
 * later it opens the internet connectivity panel; earlier versions get the data roaming settings,
 * or data usage settings if that start throws. query reads global mobile-data flags, and on a
 * multi-SIM phone it counts data as on when either of the first two SIM keys is 1.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.x1y9.app.App;
import com.x1y9.app.util.ActivityUtils;

import java.util.Map;

public class DataSwitch extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        String act = Settings.ACTION_DATA_USAGE_SETTINGS;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            act = Settings.Panel.ACTION_INTERNET_CONNECTIVITY;
        } else {
            try {
                ActivityUtils.startSettings(Settings.ACTION_DATA_ROAMING_SETTINGS);
                // Returning here skips the data-usage fallback once the roaming screen has opened.
                return;
            } catch(Exception e) {
            }
        }
        ActivityUtils.startSettings(act);
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        TelephonyManager manager = (TelephonyManager)App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Missing keys default to 0, which reads as off.
        if(manager.getPhoneCount() > 1) {
            return Settings.Global.getInt(App.getAppContext().getContentResolver(), "mobile_data0", 0) == 1 || Settings.Global.getInt(App.getAppContext().getContentResolver(), "mobile_data1", 0) == 1;
        } else {
            return Settings.Global.getInt(App.getAppContext().getContentResolver(), "mobile_data", 0) == 1;
        }
    }
}
