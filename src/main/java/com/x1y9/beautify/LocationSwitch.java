/*
 * Toggles location between off and high accuracy. query returns null when the device lacks the GPS
 * feature or location service, and otherwise whether the GPS provider is enabled. run turns that
 * null into a not-available toast. Otherwise it writes the opposite mode to secure settings and
 * opens the location source screen when the write throws.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.x1y9.app.App;
import com.x1y9.app.util.ActivityUtils;
import com.x1y9.app.util.NumberUtils;

import java.util.Map;

public class LocationSwitch extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        Object v = query(args, opts);
        if(v == null) {
            Toast.makeText(App.getAppContext(), App.getAppContext().getString(R.string.feature_not_available, getLabel()), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // When GPS is off, run requests high accuracy; when GPS is on, it requests OFF.
                int mode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                if (NumberUtils.toBoolean(v)) {
                    mode = Settings.Secure.LOCATION_MODE_OFF;
                }
                Settings.Secure.putInt(App.getAppContext().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
            } catch (Throwable e) {
                ActivityUtils.startSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }
        }
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        Object result = null;
        if(App.hasFeature("android.hardware.location.gps")) {
            LocationManager locationManager = (LocationManager)App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            if(locationManager != null) {
                result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        }
        return result;
    }
}
