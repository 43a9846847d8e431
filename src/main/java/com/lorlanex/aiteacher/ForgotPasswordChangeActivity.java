/*
 * Finishes password recovery. It reads the mobile number, OTP, API token, token type, customer
 * name and system UUID from the intent extras. The user types the new password twice, and after
 * local checks the screen posts it to reset_password_with_otp with the token as the Authorization
 * header. On success it shows PasswordResetSuccessDialog, whose callback clears the stored login
 * and restarts LoginActivity in a fresh task. Missing extras do not stop the request, because
 * safeText substitutes fallbacks when the request is built.
 */
package com.lorlanex.aiteacher;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ForgotPasswordChangeActivity extends AppCompatActivity {

    private static final String TAG = "ForgotPasswordChange";
    private static final String API_URL = "https://tutor-api.example/API/ai_tutor/api_login_signup.php";

    /**
     * Any of these can be null when the sender left an extra out. Uses go through safeText rather
     * than checking here.
     */
    private String mobileNo;
    private String otp;
    private String apiToken;
    private String tokenType;
    private String customerName;
    private String systemUuid;

    private TextView mobileText;
    private TextInputEditText newPasswordInput;
    private TextInputEditText confirmPasswordInput;
    private MaterialButton changeButton;
    private View progress;
    private View backButton;
    private final OkHttpClient httpClient = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_forgot_password_change);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.forgotPasswordChangeRoot), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        // The extras are read once in onCreate under the same keys the earlier screens put them
        // with.
        mobileNo = getIntent().getStringExtra("mobile_no");
        otp = getIntent().getStringExtra("otp");
        apiToken = getIntent().getStringExtra("api_token");
        tokenType = getIntent().getStringExtra("token_type");
        customerName = getIntent().getStringExtra("customer_name");
        systemUuid = getIntent().getStringExtra("system_uuid");

        mobileText = findViewById(R.id.forgotPasswordChangeMobileText);
        newPasswordInput = findViewById(R.id.forgotPasswordNewPasswordInput);
        confirmPasswordInput = findViewById(R.id.forgotPasswordConfirmPasswordInput);
        changeButton = findViewById(R.id.forgotPasswordChangeButton);
        progress = findViewById(R.id.forgotPasswordChangeProgress);
        backButton = findViewById(R.id.forgotPasswordChangeBackButton);

        // A mobile of 9876543210 shows "Resetting for +91 9876543210". A missing number leaves
        // only "Resetting for +91 ".
        mobileText.setText("Resetting for +91 " + safeText(mobileNo, ""));

        bindFocusStyle(newPasswordInput);
        bindFocusStyle(confirmPasswordInput);

        backButton.setOnClickListener(v -> finish());
        changeButton.setOnClickListener(v -> attemptChange());
    }

    private void bindFocusStyle(TextInputEditText input) {
        input.setOnFocusChangeListener((v, hasFocus) -> {
            input.setTypeface(null, hasFocus ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        });
    }

    /**
     * Emptiness is checked before the match, so a blank first field is reported on that field.
     * Trimming means "  abc " is sent as "abc", and there is no strength or length rule.
     */
    private void attemptChange() {
        String newPassword = getTextValue(newPasswordInput);
        String confirmPassword = getTextValue(confirmPasswordInput);

        if (newPassword.isEmpty()) {
            newPasswordInput.setError("Enter new password");
            newPasswordInput.requestFocus();
            return;
        }

        // The comparison is exact and case-sensitive after trimming, so "Abc" and "abc" count as a
        // mismatch.
        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordInput.setError("Passwords do not match");
            confirmPasswordInput.requestFocus();
            return;
        }

        setLoading(true);
        resetPassword(newPassword);
    }

    private void resetPassword(String newPassword) {
        // A null or blank tokenType becomes "Bearer". A missing token still yields a header,
        // "Bearer " followed by an empty string.
        String authHeader = safeText(tokenType, "Bearer") + " " + safeText(apiToken, "");
        String resetUrl = API_URL + "?action=reset_password_with_otp";
        Log.d(TAG, "reset_password_with_otp request url=" + resetUrl);
        Log.d(TAG, "reset_password_with_otp auth header type=" + safeText(tokenType, "Bearer"));
        Log.d(TAG, "reset_password_with_otp request body username=" + mobileNo
                + ", system_uuid=" + systemUuid
                + ", customer_name=" + customerName);

        // The mobile number is sent under the field name username. A blank customer_name extra
        // falls back to the value from AppConfig.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", safeText(mobileNo, ""))
                .addFormDataPart("password", newPassword)
                .addFormDataPart("otp", safeText(otp, ""))
                .addFormDataPart("system_uuid", safeText(systemUuid, ""))
                .addFormDataPart("customer_name", safeText(customerName, AppConfig.getCustomerName(this)))
                .build();

        Request request = new Request.Builder()
                .url(resetUrl)
                .addHeader("Authorization", authHeader)
                .post(formBody)
                .build();

        // The callbacks run off the main thread, so every UI change below is posted.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "reset_password_with_otp failure=" + e.getMessage());
                runOnUiThread(() -> onError("Password reset failed."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body becomes "", which fails JSON parsing and shows "Invalid reset
                // response."
                String body = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "reset_password_with_otp response code=" + response.code() + ", body=" + body);
                try {
                    JSONObject json = new JSONObject(body);
                    // A reset counts as successful only with an HTTP 2xx status and a "response"
                    // of "success", ignoring case.
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        showApiMessage(json.optString("message", "Password reset failed."));
                        return;
                    }

                    // Loading is cleared before the dialog opens, so the button is usable again
                    // behind it.
                    runOnUiThread(() -> {
                        setLoading(false);
                        // Clearing the session and navigating wait until the dialog runs this
                        // callback. Until then the user stays on this screen.
                        PasswordResetSuccessDialog.show(ForgotPasswordChangeActivity.this, () -> {
                            UserSession userSession = new UserSession(ForgotPasswordChangeActivity.this);
                            // Removes any saved login, so LoginActivity starts without a stored
                            // session.
                            userSession.clearLogin();
                            Intent intent = new Intent(ForgotPasswordChangeActivity.this, LoginActivity.class);
                            // Clearing the task removes this screen and the earlier recovery
                            // screens from the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        });
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> onError("Invalid reset response."));
                }
            }
        });
    }

    /**
     * Posts to the UI thread, because it is called from OkHttp's background callback.
     */
    private void showApiMessage(String message) {
        runOnUiThread(() -> onError(message));
    }

    private void onError(String message) {
        setLoading(false);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps the button's enabled state, its label and the progress visibility in step.
     */
    private void setLoading(boolean loading) {
        changeButton.setEnabled(!loading);
        changeButton.setText(loading ? "Changing..." : "Change Password");
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private String getTextValue(TextInputEditText input) {
        return input.getText() != null ? input.getText().toString().trim() : "";
    }

    /**
     * Treats null and whitespace-only values alike. (" 123 ", "") returns "123", (null, "Bearer")
     * returns "Bearer", and ("  ", "x") returns "x".
     */
    private String safeText(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
