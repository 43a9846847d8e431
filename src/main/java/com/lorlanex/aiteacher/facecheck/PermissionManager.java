/*
 * Checks the camera permission and asks for it through a launcher supplied by the caller, at most
 * once per instance.
 */
package com.lorlanex.aiteacher.facecheck;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

public final class PermissionManager {
    private final Context context;
    private final ActivityResultLauncher<String> launcher;
    /**
     * Set before launching, so this instance never asks again after a denial. The launcher's
     * result is handled by whoever registered it.
     */
    private boolean requested;

    public PermissionManager(Context context, ActivityResultLauncher<String> launcher) {
        this.context = context.getApplicationContext();
        this.launcher = launcher;
    }

    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestCameraPermissionOnce() {
        if (!requested && !hasCameraPermission()) {
            requested = true;
            launcher.launch(Manifest.permission.CAMERA);
        }
    }
}
