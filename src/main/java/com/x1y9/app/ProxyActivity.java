/*
 * Acts as an invisible helper that finishes as soon as its work is done. For the "bluetooth"
 * source it requests BLUETOOTH_CONNECT and, once granted, switches the default Bluetooth adapter
 * off if it is on and on if it is off. Any other source finishes at once.
 */
package com.x1y9.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.x1y9.app.util.ActivityUtils;

public class ProxyActivity extends Activity {
    private String source;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        source = ActivityUtils.getExtra(this, "source");
        if ("bluetooth".equals(source)) {
            // toggling bluetooth needs the BLUETOOTH_CONNECT permission
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0x08);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 0x08 as requested in onCreate equals 8.
            if (requestCode == 8) {
                try {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        // A device with no adapter is left alone, and errors from the toggle are
                        // only logged.
                        if (adapter.isEnabled()) {
                            adapter.disable();
                        } else {
                            adapter.enable();
                        }
                    }
                } catch (Exception e) {
                    Log.e("beautifylog", "proxyAction", e);
                }
            }
        }
        // Finishes whether the permission was granted or not, and for any request code.
        finish();
    }
}
