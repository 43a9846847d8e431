/*
 * Builds the logout question from a custom layout, wiring its cancel and confirm buttons.
 */
package com.lorlanex.aiteacher;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class LogoutConfirmDialog {

    private LogoutConfirmDialog() {
    }

    /**
     * Asks before logging out: confirm closes the dialog and runs onConfirm, cancel only closes it.
     */
    public static void show(Activity activity, Runnable onConfirm) {
        // Inflated without a parent because the dialog supplies the window.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_logout_confirm, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        view.findViewById(R.id.logoutCancelButton).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.logoutConfirmButton).setOnClickListener(v -> {
            dialog.dismiss();
            onConfirm.run();
        });
        dialog.show();
    }
}
