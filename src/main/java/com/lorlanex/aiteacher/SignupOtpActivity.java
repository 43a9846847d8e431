/*
 * Collects the signup OTP, verifies it with the signup API, and on success saves the account into
 * UserSession and opens BoardActivity as a fresh task. onCreate reads the signup details from
 * Intent extras. attemptVerify checks the input, then calls submitVerify directly when a token was
 * passed in, or first fetches a token through requestApiTokenAndVerify. All three requests run on
 * OkHttp's background threads and return to the UI thread through runOnUiThread before touching
 * views. setLoading(true) at the start of a request is undone by onVerifyError or by the success
 * handlers.
 */
package com.lorlanex.aiteacher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class SignupOtpActivity extends AppCompatActivity {

    private static final String TAG = "SignupOtpActivity";
    /**
     * Base endpoint; each request picks its operation by appending an action query parameter
     * (generate_user_token, resend_signup_otp, new_verify_signup).
     */
    private static final String API_URL = "https://api.learning-portal.example/API/ai_tutor/api_login_signup.php";

    /**
     * One client shared by all requests, so they reuse its connection pool and dispatcher.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    private UserSession userSession;
    private String mobileNo;
    /**
     * Preferred identifier sent as mobile_no; signupOtpUsername falls back to mobileNo when this
     * is blank.
     */
    private String signupUserId;
    private String customerName;
    /**
     * Token and scheme received from the previous screen; requestApiTokenAndVerify overwrites both
     * from its background thread, and resendOtp reads them for its Authorization header.
     */
    private String apiToken;
    private String tokenType;
    /**
     * Not sent to the server here; it is only stored through saveLogin after verification
     * succeeds.
     */
    private String password;
    /**
     * name, email, standard and standardId serve only as fallbacks when the verify response omits
     * the matching field.
     */
    private String name;
    private String email;
    private String city;
    private String standard;
    private String standardId;

    private TextView mobileText;
    private TextInputEditText otpInput;
    private MaterialButton verifyButton;
    private View verifyProgress;
    private View backButton;
    private TextView resendLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws behind the system bars; the insets listener below pads the root by the bar sizes
        // so content is not covered.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_signup_otp);
        userSession = new UserSession(this);

        View root = findViewById(R.id.signupOtpRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });

        // A missing extra yields null, which safeText later turns into its fallback value.
        mobileNo = getIntent().getStringExtra("mobile_no");
        signupUserId = getIntent().getStringExtra("signup_user_id");
        customerName = getIntent().getStringExtra("customer_name");
        apiToken = getIntent().getStringExtra("api_token");
        tokenType = getIntent().getStringExtra("token_type");
        password = getIntent().getStringExtra("password");
        name = getIntent().getStringExtra("name");
        email = getIntent().getStringExtra("email_id");
        city = getIntent().getStringExtra("city");
        standard = getIntent().getStringExtra("standard");
        standardId = getIntent().getStringExtra("standard_id");

        mobileText = findViewById(R.id.signupOtpMobileText);
        otpInput = findViewById(R.id.signupOtpInput);
        verifyButton = findViewById(R.id.signupOtpVerifyButton);
        verifyProgress = findViewById(R.id.signupOtpProgress);
        backButton = findViewById(R.id.signupOtpBackButton);
        resendLink = findViewById(R.id.signupOtpResendLink);

        // A null or blank mobile number leaves just the "+91 " prefix.
        mobileText.setText("OTP sent to +91 " + safeText(mobileNo, ""));
        bindFocusStyle(otpInput);

        backButton.setOnClickListener(v -> finish());
        verifyButton.setOnClickListener(v -> attemptVerify());
        resendLink.setOnClickListener(v -> resendOtp());
    }

    /**
     * Shows the field in bold while focused and makes sure the soft keyboard opens on focus or
     * tap.
     */
    private void bindFocusStyle(TextInputEditText editText) {
        editText.setShowSoftInputOnFocus(true);
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            editText.setTypeface(null, hasFocus ? Typeface.BOLD : Typeface.NORMAL);
            if (hasFocus) {
                showKeyboard(editText);
            }
        });
        editText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                editText.requestFocus();
                showKeyboard(editText);
            }
            // Returning false leaves the touch unconsumed, so the field still handles it normally,
            // such as placing the cursor.
            return false;
        });
    }

    /**
     * Asks for the keyboard on the next UI loop pass, then once more after 120 ms if the field
     * still has focus, in case the first request did not open it.
     */
    private void showKeyboard(TextInputEditText editText) {
        editText.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        editText.postDelayed(() -> {
            if (editText.hasFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 120L);
    }

    /**
     * Entry point for the Verify button; it rejects empty or short input before any network work.
     * For example, "123" fails the four-character minimum. There is no upper length limit and no
     * digit check.
     */
    private void attemptVerify() {
        String otp = getTextValue(otpInput);
        if (otp.isEmpty()) {
            otpInput.setError("Enter OTP");
            otpInput.requestFocus();
            showKeyboard(otpInput);
            return;
        }
        if (otp.length() < 4) {
            otpInput.setError("Enter valid OTP");
            otpInput.requestFocus();
            showKeyboard(otpInput);
            return;
        }
        // Loading starts before the branch, so the button stays disabled on both the direct and
        // the token-first path.
        setLoading(true);
        String safeName = safeText(customerName, AppConfig.getCustomerName(this));
        String token = safeText(apiToken, "");
        if (!token.isEmpty()) {
            // allowTokenRegenerate is true here because this token came from outside and may be
            // stale; submitVerify may then replace it once.
            submitVerify(otp, apiToken, safeText(tokenType, "Bearer"), safeName, true);
            return;
        }
        requestApiTokenAndVerify(otp);
    }

    /**
     * Posts system_uuid and customer_name to obtain a token, then continues straight into
     * submitVerify. Network failure, a non-2xx code, a response other than "success", an empty
     * api_token, or an unparseable body each end in onVerifyError.
     */
    private void requestApiTokenAndVerify(String otp) {
        String safeName = safeText(customerName, AppConfig.getCustomerName(this));
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("system_uuid", userSession.getSystemUuid())
                .addFormDataPart("customer_name", safeName)
                .build();
        Request request = new Request.Builder()
                .url(API_URL + "?action=generate_user_token")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(TAG, "generate_user_token failure=" + e.getMessage());
                runOnUiThread(() -> onVerifyError("Unable to generate API token."));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A null body becomes "", which makes the JSONObject constructor throw, so it is
                // reported through the catch block as an invalid response.
                String responseText = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "generate_user_token response code=" + response.code());
                try {
                    JSONObject json = new JSONObject(responseText);
                    // The status string is compared case-insensitively, so "SUCCESS" also passes.
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        showApiMessage(json.optString("message", "Token generation failed."));
                        return;
                    }
                    String token = json.optString("api_token", "");
                    // When the response has no token_type, "Bearer" is used.
                    String authType = json.optString("token_type", "Bearer");
                    Log.d(TAG, "generate_user_token token_type=" + authType);
                    if (token.isEmpty()) {
                        runOnUiThread(() -> onVerifyError("Token generation failed."));
                        return;
                    }
                    // Stored in the fields so a later resendOtp sends this token rather than the
                    // one that was passed in.
                    apiToken = token;
                    tokenType = authType;
                    // Passing false stops a second token rejection from starting another
                    // regenerate loop; the server message is shown instead.
                    submitVerify(otp, token, authType, safeName, false);
                } catch (Exception e) {
                    Log.d(TAG, "generate_user_token parse error=" + e.getMessage() + ", body=" + responseText);
                    runOnUiThread(() -> onVerifyError("Invalid token response."));
                }
            }
        });
    }

    /**
     * Asks the server to send a new OTP to the same identifier, using the currently held token. A
     * successful reply shows a toast; every failure path shows its message through onVerifyError,
     * which also clears the loading state.
     */
    private void resendOtp() {
        setLoading(true);
        String safeName = safeText(customerName, AppConfig.getCustomerName(this));
        String systemUuid = userSession.getSystemUuid();
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("mobile_no", signupOtpUsername())
                .addFormDataPart("country_code", "91")
                .addFormDataPart("system_uuid", systemUuid)
                .addFormDataPart("customer_name", safeName)
                .build();
        Request request = new Request.Builder()
                .url(API_URL + "?action=resend_signup_otp")
                .addHeader("Authorization", safeText(tokenType, "Bearer") + " " + safeText(apiToken, ""))
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(TAG, "resend_signup_otp failure=" + e.getMessage());
                runOnUiThread(() -> onVerifyError("Resend OTP failed."));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseText = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "resend_signup_otp response code=" + response.code() + ", body=" + responseText);
                try {
                    JSONObject json = new JSONObject(responseText);
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        showApiMessage(json.optString("message", "Resend OTP failed."));
                        return;
                    }
                    runOnUiThread(() -> {
                        setLoading(false);
                        Toast.makeText(SignupOtpActivity.this, "OTP resent successfully.", Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception e) {
                    Log.d(TAG, "resend_signup_otp parse error=" + e.getMessage() + ", body=" + responseText);
                    runOnUiThread(() -> onVerifyError("Invalid resend response."));
                }
            }
        });
    }

    /**
     * Sends the OTP with the user identifier and device UUID. On success it copies the response
     * into UserSession, then replaces the task with BoardActivity. allowTokenRegenerate controls
     * whether a token-related rejection is retried through requestApiTokenAndVerify.
     */
    private void submitVerify(String otp, String token, String authType, String safeName, boolean allowTokenRegenerate) {
        String otpUserId = signupOtpUsername();
        // Logs both values because the identifier sent may be the signup user id rather than the
        // displayed number.
        Log.d(TAG, "new_verify_signup request username/mobile_no=" + otpUserId + ", display_mobile=" + safeText(mobileNo, ""));
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("mobile_no", otpUserId)
                .addFormDataPart("otp", otp)
                .addFormDataPart("system_uuid", userSession.getSystemUuid())
                .addFormDataPart("customer_name", safeName)
                .build();
        Request request = new Request.Builder()
                .url(API_URL + "?action=new_verify_signup")
                .addHeader("Authorization", authType + " " + token)
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(TAG, "new_verify_signup failure=" + e.getMessage());
                runOnUiThread(() -> onVerifyError("OTP verification failed."));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseText = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "new_verify_signup response code=" + response.code());
                try {
                    JSONObject json = new JSONObject(responseText);
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        String message = json.optString("message", "OTP verification failed.");
                        // A token-related rejection gets one retry with a freshly generated token
                        if (allowTokenRegenerate && message.toLowerCase().contains("token")) {
                            // The message is lowercased before matching, so "Invalid Token"
                            // triggers the retry. The retry calls back here with
                            // allowTokenRegenerate false.
                            requestApiTokenAndVerify(otp);
                            return;
                        }
                        showApiMessage(message);
                        return;
                    }
                    // Each value prefers the response field and otherwise falls back to the Intent
                    // extra or the token already in use. Email accepts email_id, then email.
                    // Validity accepts valid_til, then valid_till.
                    String userName = json.optString("name", safeText(name, ""));
                    String userId = json.optString("id", signupOtpUsername());
                    String studentId = json.optString("student_id", "");
                    String accountType = json.optString("type", "");
                    String sessionCustomerName = json.optString("customer_name", AppConfig.getCustomerName(SignupOtpActivity.this));
                    String returnedToken = json.optString("api_token", token);
                    String returnedTokenType = json.optString("token_type", authType);
                    Log.d(TAG, "new_verify_signup token_type=" + returnedTokenType);
                    String userEmail = json.optString("email_id", json.optString("email", safeText(email, "")));
                    String userStandard = json.optString("standard", safeText(standard, ""));
                    String userStandardId = json.optString("standard_id", safeText(standardId, ""));

                    // These session writes run on the OkHttp thread before the switch to the UI
                    // thread. SharedPreferences updates its in-memory copy immediately on apply,
                    // so BoardActivity can read the values at once.
                    AppConfig.setCustomerName(SignupOtpActivity.this, sessionCustomerName);
                    // Marks the login as verified ("1") with access 1. saveAccountMeta below skips
                    // empty values, so a blank email or validity in the response keeps whatever
                    // was stored before.
                    userSession.saveLogin("1", userId, safeText(password, ""), userEmail, userName, 1);
                    userSession.saveApiToken(
                            returnedTokenType,
                            returnedToken,
                            sessionCustomerName,
                            studentId,
                            accountType
                    );
                    userSession.saveAcademicStandard(userStandardId, userStandard);
                    userSession.saveAccountMeta(
                            userEmail,
                            json.optString("last_access_code", ""),
                            json.optString("valid_til", json.optString("valid_till", ""))
                    );

                    runOnUiThread(() -> {
                        setLoading(false);
                        Intent intent = new Intent(SignupOtpActivity.this, BoardActivity.class);
                        // Clearing the task removes the signup screens, so Back from BoardActivity
                        // exits the app instead of returning here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    });
                } catch (Exception e) {
                    Log.d(TAG, "new_verify_signup parse error=" + e.getMessage() + ", body=" + responseText);
                    runOnUiThread(() -> onVerifyError("Invalid verify response."));
                }
            }
        });
    }

    /**
     * Lets background callbacks report errors; onVerifyError touches views and a Toast, so it must
     * run on the UI thread.
     */
    private void showApiMessage(String message) {
        runOnUiThread(() -> onVerifyError(message));
    }

    private void onVerifyError(String error) {
        setLoading(false);
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Used by both verify and resend, so a resend also shows "Verifying..." while it runs.
     */
    private void setLoading(boolean loading) {
        verifyButton.setEnabled(!loading);
        verifyButton.setText(loading ? "Verifying..." : "Verify OTP");
        verifyProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Prefers the signup user id and falls back to the mobile number; returns "" when both are
     * missing or blank.
     */
    private String signupOtpUsername() {
        String usernameValue = safeText(signupUserId, "");
        if (usernameValue.isEmpty()) {
            usernameValue = safeText(mobileNo, "");
        }
        return usernameValue;
    }

    /**
     * Returns trimmed text, so " 1234 " is treated as "1234"; a null Editable counts as empty.
     */
    private String getTextValue(TextInputEditText editText) {
        if (editText.getText() == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }

    /**
     * Null or whitespace-only input returns the fallback; anything else is returned trimmed. For
     * example, "  " gives the fallback and " 98 " gives "98".
     */
    private String safeText(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return value.trim();
    }
}
