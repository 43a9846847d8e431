/*
 * Starts password recovery in two chained network calls. After checking that a mobile number was
 * entered, it asks generate_user_token for an API token using the device's system UUID and the
 * customer name. It then sends that token as the Authorization header to forgot_password_send_otp.
 * On success it opens ForgotPasswordOtpActivity, passing the mobile, token, token type, customer
 * name and UUID. Both calls run asynchronously on OkHttp's threads, so every view update is posted
 * through runOnUiThread. Loading is switched on before the first call, and each failure path ends
 * in onError, which switches it back off.
 */
package com.lorlanex.aiteacher;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

public class ForgotPasswordActivity extends AppCompatActivity {

    private static final String TAG = "ForgotPassword";
    /**
     * A single endpoint. The operation is chosen by the action query parameter appended in each
     * request method.
     */
    private static final String API_URL = "https://tutor-api.example/API/ai_tutor/api_login_signup.php";

    private TextInputEditText mobileInput;
    private MaterialButton sendButton;
    private View progress;
    private View backButton;
    private UserSession userSession;
    /**
     * One client instance is shared by the token call and the OTP call.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_forgot_password);
        userSession = new UserSession(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.forgotPasswordRoot), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        mobileInput = findViewById(R.id.forgotPasswordMobileInput);
        sendButton = findViewById(R.id.forgotPasswordButton);
        progress = findViewById(R.id.forgotPasswordProgress);
        backButton = findViewById(R.id.forgotPasswordBackButton);

        // The field text turns bold while focused and returns to normal when focus leaves.
        bindFocusStyle(mobileInput);
        backButton.setOnClickListener(v -> finish());
        sendButton.setOnClickListener(v -> attemptSendOtp());
    }

    private void bindFocusStyle(TextInputEditText input) {
        input.setOnFocusChangeListener((v, hasFocus) -> {
            input.setTypeface(null, hasFocus ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        });
    }

    /**
     * The value is trimmed, so input made only of spaces counts as empty. No format or length
     * check is made beyond emptiness.
     */
    private void attemptSendOtp() {
        String mobile = getTextValue(mobileInput);
        if (mobile.isEmpty()) {
            mobileInput.setError("Enter mobile number");
            mobileInput.requestFocus();
            return;
        }
        // Disabling the button before the chain starts stops a second tap from launching a
        // parallel token request.
        setLoading(true);
        requestApiTokenAndSendOtp(mobile);
    }

    /**
     * Step one of the chain. customerName and systemUuid are read once here and passed on, so both
     * requests carry identical values.
     */
    private void requestApiTokenAndSendOtp(String mobile) {
        String customerName = AppConfig.getCustomerName(this);
        String systemUuid = userSession.getSystemUuid();
        String tokenUrl = API_URL + "?action=generate_user_token";
        Log.d(TAG, "generate_user_token request url=" + tokenUrl);
        Log.d(TAG, "generate_user_token request body system_uuid=" + systemUuid + ", customer_name=" + customerName);

        // The form is sent as multipart form data, and the OTP request uses the same encoding.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("system_uuid", systemUuid)
                .addFormDataPart("customer_name", customerName)
                .build();

        Request request = new Request.Builder()
                .url(tokenUrl)
                .post(formBody)
                .build();

        // enqueue returns at once, and both callbacks run on a background thread rather than the
        // main thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "generate_user_token failure=" + e.getMessage());
                runOnUiThread(() -> onError("Unable to generate API token."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() consumes the body, so it is read exactly once. A missing body becomes
                // "", which makes the JSONObject constructor throw and lands in "Invalid token
                // response."
                String body = response.body() != null ? response.body().string() : "";
                // The body carries the API token, so only the status code is logged
                Log.d(TAG, "generate_user_token response code=" + response.code());
                try {
                    JSONObject json = new JSONObject(body);
                    // Success needs both an HTTP 2xx status and a "response" field equal to
                    // "success", ignoring case. A 200 reply with response "error" shows the
                    // server's message, or "Token generation failed." if it has none.
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        showApiMessage(json.optString("message", "Token generation failed."));
                        return;
                    }
                    String token = json.optString("api_token", "");
                    // Falls back to "Bearer" when the reply omits token_type.
                    String tokenType = json.optString("token_type", "Bearer");
                    if (token.isEmpty()) {
                        runOnUiThread(() -> onError("Token generation failed."));
                        return;
                    }
                    // Called straight from this background callback. It only builds and enqueues
                    // another request, so no UI thread hop is needed.
                    sendForgotPasswordOtp(mobile, token, tokenType, customerName, systemUuid);
                } catch (Exception e) {
                    // Catches JSON parse errors and anything thrown while setting up the OTP
                    // request.
                    runOnUiThread(() -> onError("Invalid token response."));
                }
            }
        });
    }

    private void sendForgotPasswordOtp(String mobile, String apiToken, String tokenType, String customerName, String systemUuid) {
        // A token type of "Bearer" and a token of "abc" give the header "Bearer abc".
        String authHeader = tokenType + " " + apiToken;
        String otpUrl = API_URL + "?action=forgot_password_send_otp";
        Log.d(TAG, "forgot_password_send_otp request url=" + otpUrl);
        Log.d(TAG, "forgot_password_send_otp auth header type=" + tokenType);
        Log.d(TAG, "forgot_password_send_otp request body mobile_no=" + mobile
                + ", country_code=91, system_uuid=" + systemUuid + ", customer_name=" + customerName);

        // The country code is fixed at 91 whatever number was typed.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("mobile_no", mobile)
                .addFormDataPart("country_code", "91")
                .addFormDataPart("system_uuid", systemUuid)
                .addFormDataPart("customer_name", customerName)
                .build();

        Request request = new Request.Builder()
                .url(otpUrl)
                .addHeader("Authorization", authHeader)
                .post(formBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "forgot_password_send_otp failure=" + e.getMessage());
                runOnUiThread(() -> onError("OTP send failed."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "forgot_password_send_otp response code=" + response.code() + ", body=" + body);
                try {
                    JSONObject json = new JSONObject(body);
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        showApiMessage(json.optString("message", "OTP send failed."));
                        return;
                    }
                    // The extras hand the next screen the token and identifiers it needs, so it
                    // can continue without generating a new token.
                    Intent intent = new Intent(ForgotPasswordActivity.this, ForgotPasswordOtpActivity.class);
                    intent.putExtra("mobile_no", mobile);
                    intent.putExtra("api_token", apiToken);
                    intent.putExtra("token_type", tokenType);
                    intent.putExtra("customer_name", customerName);
                    intent.putExtra("system_uuid", systemUuid);
                    // The loading state is reset on the UI thread, so the button is usable again
                    // if the user returns to this screen.
                    runOnUiThread(() -> setLoading(false));
                    startActivity(intent);
                } catch (Exception e) {
                    runOnUiThread(() -> onError("Invalid OTP response."));
                }
            }
        });
    }

    /**
     * Background callbacks use this to report server messages. It moves onto the UI thread before
     * any view or toast is touched.
     */
    private void showApiMessage(String message) {
        runOnUiThread(() -> onError(message));
    }

    /**
     * Touches views and shows a toast, so it must run on the UI thread. Every callback path
     * reaches it through runOnUiThread.
     */
    private void onError(String message) {
        setLoading(false);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps the button's enabled state, its label and the progress indicator consistent in one
     * place.
     */
    private void setLoading(boolean loading) {
        sendButton.setEnabled(!loading);
        sendButton.setText(loading ? "Sending..." : "Send OTP");
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns "" when the field holds no text, so callers never get null, and trims the
     * surrounding whitespace.
     */
    private String getTextValue(TextInputEditText input) {
        return input.getText() != null ? input.getText().toString().trim() : "";
    }
}
