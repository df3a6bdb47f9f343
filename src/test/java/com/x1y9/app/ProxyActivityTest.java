/*
 * Checks that ProxyActivity, started with source "bluetooth", asks for the Bluetooth connect
 * permission and flips the adapter's enabled state only when that permission is granted, finishing
 * in both cases. Each pass of the loop builds a fresh activity, answers its recorded permission
 * request by hand and compares the adapter with the state read before the loop.
 */
package com.x1y9.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Bluetooth toggled through ProxyActivity once its permission is granted. */
@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    @Test
    public void bluetoothTogglesOnlyWhenThePermissionIsGranted() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // was is read once, before any pass, and both passes compare against it.
        boolean was = bt.isEnabled();
        // Denied runs first on purpose: if it came second, the granted pass would already have
        // flipped the adapter and the comparison with was would fail.
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            Intent intent = new Intent(App.getAppContext(), ProxyActivity.class).putExtra("source", "bluetooth");
            ProxyActivity a = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
            PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, asked.requestedPermissions);
            // The recorded request is answered with its own code and permissions and a one-element
            // result holding the grant under test.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
            // Example: with was false, the denied pass expects false and the granted pass expects
            // true.
            assertEquals(grant == PackageManager.PERMISSION_GRANTED ? !was : was, bt.isEnabled());
            assertTrue(a.isFinishing());
        }
    }
}
