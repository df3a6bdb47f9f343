/*
 * Toggles the torch on the first listed camera, driven by the shared static torchState. This class
 * only reads that state: run flips from it and query reports it. While the state is -1, run only
 * shows an access-error toast.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.widget.Toast;

import com.x1y9.app.App;

import java.util.Map;

public class FlashlightSwitch extends ActionBase {
    // Last known torch state: -1 unknown, 0 off, 1 on
    public static int torchState = -1;

    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        CameraManager cameraManager = (CameraManager)App.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        int errorKey = R.string.flashlight_access_error;
        if(torchState >= 0) {
            try {
                // A state of 0 (off) requests the torch on, and 1 requests it off.
                cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], torchState == 0);
                return;
            } catch (CameraAccessException e) {
            }
        }
        // Reached when the state is unknown or camera access throws.
        Toast.makeText(App.getAppContext(), errorKey, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        return torchState == 1;
    }
}
