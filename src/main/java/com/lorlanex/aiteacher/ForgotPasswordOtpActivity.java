/*
 * Runs the second step of a password reset. It shows the number the OTP was sent to and collects
 * the OTP. It then passes that OTP, with the mobile number, token and other values from the
 * launching intent, on to ForgotPasswordChangeActivity without checking the OTP here. onCreate
 * copies five intent extras into fields, and both attemptContinue and resendOtp read them from
 * there. The resend runs as an OkHttp call in the background, and each of its outcomes reaches the
 * UI through runOnUiThread. Every outcome ends in setResendLoading(false), either directly or
 * through onResendError.
 */
package com.lorlanex.aiteacher;

import android.content.Intent;
import android.graphics.Typeface;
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

public class ForgotPasswordOtpActivity extends AppCompatActivity {

    private static final String TAG = "ForgotPasswordOtp";
    /**
     * One endpoint serves every operation; the action query parameter appended to it selects which
     * operation runs.
     */
    private static final String API_URL = "https://tutor-api.example/API/ai_tutor/api_login_signup.php";

    /**
     * One client for this activity, reused by every resend tap.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    private TextView mobileText;
    private TextInputEditText otpInput;
    private MaterialButton continueButton;
    private MaterialButton resendButton;
    private View progress;
    private View backButton;
    /**
     * These five fields are copied from the intent extras in onCreate and can be null when an
     * extra is absent; safeText supplies the fallbacks where they are used.
     */
    private String mobileNo;
    private String apiToken;
    private String tokenType;
    private String customerName;
    private String systemUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draws the layout edge to edge; the insets listener below pads the root by the system bar
        // sizes so content stays clear of the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_forgot_password_otp);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.forgotPasswordOtpRoot), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        mobileNo = getIntent().getStringExtra("mobile_no");
        apiToken = getIntent().getStringExtra("api_token");
        tokenType = getIntent().getStringExtra("token_type");
        customerName = getIntent().getStringExtra("customer_name");
        systemUuid = getIntent().getStringExtra("system_uuid");

        mobileText = findViewById(R.id.forgotPasswordOtpMobileText);
        otpInput = findViewById(R.id.forgotPasswordOtpInput);
        continueButton = findViewById(R.id.forgotPasswordOtpButton);
        resendButton = findViewById(R.id.forgotPasswordOtpResendButton);
        progress = findViewById(R.id.forgotPasswordOtpProgress);
        backButton = findViewById(R.id.forgotPasswordOtpBackButton);

        // safeText turns a null or blank extra into an empty string so the label never shows
        // "null"; for example, " 98765 " is shown as "OTP sent to +91 98765".
        mobileText.setText("OTP sent to +91 " + safeText(mobileNo, ""));
        bindFocusStyle(otpInput);

        backButton.setOnClickListener(v -> finish());
        continueButton.setOnClickListener(v -> attemptContinue());
        resendButton.setOnClickListener(v -> resendOtp());
    }

    private void bindFocusStyle(TextInputEditText input) {
        input.setOnFocusChangeListener((v, hasFocus) -> input.setTypeface(null, hasFocus ? Typeface.BOLD : Typeface.NORMAL));
    }

    /**
     * The only check here is that the trimmed OTP is non-empty; the OTP is not verified on this
     * screen and is forwarded unchanged to the next activity.
     */
    private void attemptContinue() {
        String otp = getTextValue(otpInput);
        if (otp.isEmpty()) {
            otpInput.setError("Enter OTP");
            otpInput.requestFocus();
            return;
        }

        Intent intent = new Intent(this, ForgotPasswordChangeActivity.class);
        intent.putExtra("mobile_no", mobileNo);
        intent.putExtra("otp", otp);
        intent.putExtra("api_token", apiToken);
        intent.putExtra("token_type", tokenType);
        intent.putExtra("customer_name", customerName);
        intent.putExtra("system_uuid", systemUuid);
        // This activity is not finished, so going back from the change-password screen returns
        // here.
        startActivity(intent);
    }

    /**
     * Checks the mobile number first, then the token, and returns before any UI state changes, so
     * the buttons stay enabled when either value is missing or blank.
     */
    private void resendOtp() {
        String mobile = safeText(mobileNo, "");
        if (mobile.isEmpty()) {
            Toast.makeText(this, "Mobile number missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        String token = safeText(apiToken, "");
        if (token.isEmpty()) {
            Toast.makeText(this, "API token missing. Please go back and try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disables both buttons so the user can neither continue nor fire a second resend while
        // this request is in flight.
        setResendLoading(true);
        // A null or blank token type falls back to Bearer; for example, a null type with token
        // "abc" gives "Bearer abc".
        String authHeader = safeText(tokenType, "Bearer") + " " + token;
        Log.d(TAG, "forgot_password_send_otp resend request url=" + API_URL + "?action=forgot_password_send_otp");
        Log.d(TAG, "forgot_password_send_otp resend request body mobile_no=" + mobile
                + ", country_code=91, system_uuid=" + safeText(systemUuid, "")
                + ", customer_name=" + safeText(customerName, AppConfig.getCustomerName(this)));
        // customer_name falls back to AppConfig.getCustomerName when the extra is missing or
        // blank, and the same fallback is used in the log line above.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("mobile_no", mobile)
                .addFormDataPart("country_code", "91")
                .addFormDataPart("system_uuid", safeText(systemUuid, ""))
                .addFormDataPart("customer_name", safeText(customerName, AppConfig.getCustomerName(this)))
                .build();

        Request request = new Request.Builder()
                .url(API_URL + "?action=forgot_password_send_otp")
                .addHeader("Authorization", authHeader)
                .post(body)
                .build();

        // enqueue returns at once, and its callbacks run on an OkHttp worker thread, which is why
        // each UI update is posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "forgot_password_send_otp resend failure=" + e.getMessage());
                runOnUiThread(() -> onResendError("Resend OTP failed."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept in raw for both logging and
                // parsing.
                String raw = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "forgot_password_send_otp resend response code=" + response.code() + ", body=" + raw);
                try {
                    JSONObject json = new JSONObject(raw);
                    // Success needs both an HTTP 2xx status and a "response" field equal to
                    // "success", ignoring case; a JSON error body shows the server's message
                    // instead.
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        runOnUiThread(() -> onResendError(json.optString("message", "Resend OTP failed.")));
                        return;
                    }
                    runOnUiThread(() -> {
                        setResendLoading(false);
                        Toast.makeText(ForgotPasswordOtpActivity.this, "OTP resent successfully.", Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    // An empty or non-JSON body makes the JSONObject constructor throw, and that
                    // case ends up here.
                    runOnUiThread(() -> onResendError("Invalid resend response."));
                }
            }
        });
    }

    /**
     * Shared error path that re-enables the buttons before showing the message; it must run on the
     * UI thread.
     */
    private void onResendError(String message) {
        setResendLoading(false);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void setResendLoading(boolean loading) {
        resendButton.setEnabled(!loading);
        continueButton.setEnabled(!loading);
        resendButton.setText(loading ? "Sending..." : "Resend OTP");
    }

    private String getTextValue(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace.
     */
    private String safeText(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

}
