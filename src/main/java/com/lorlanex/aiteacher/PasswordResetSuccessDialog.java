/*
 * Builds the password-changed notice from a custom layout with a single OK button.
 */
package com.lorlanex.aiteacher;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class PasswordResetSuccessDialog {

    private PasswordResetSuccessDialog() {
    }

    /**
     * Tells the user the password was changed; OK closes the dialog and runs onOk.
     */
    public static void show(Activity activity, Runnable onOk) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_password_reset_success, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        // The dialog is dismissed before onOk runs, so a callback that leaves the screen doesn't
        // leave it open.
        view.findViewById(R.id.passwordResetSuccessOkButton).setOnClickListener(v -> {
            dialog.dismiss();
            onOk.run();
        });
        dialog.show();
    }
}
