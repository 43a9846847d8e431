/*
 * Signs a user in through three chained POSTs to one endpoint. generate_user_token is sent with no
 * auth and yields a token. new_user_login sends the credentials with that token. validate_token
 * confirms the token the login returned. Each step starts the next only from its own success
 * callback, so the order is fixed, and any failure goes through onLoginError on the UI thread,
 * which re-enables the login button. UserSession is written once after the login response and
 * again with the validated values, and then BoardActivity is started with the task cleared. The
 * signup and forgot-password links simply open their own activities.
 */
package com.lorlanex.aiteacher;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    /**
     * One endpoint; the action query parameter selects the operation for each request.
     */
    private static final String API_URL = "https://tutor-api.example/API/ai_tutor/api_login_signup.php";

    private final OkHttpClient httpClient = new OkHttpClient();

    private TextInputEditText mobileInput;
    private TextInputEditText passwordInput;
    private MaterialButton loginButton;
    private TextView systemUuidText;
    private TextView signupLink;
    private TextView forgotPasswordLink;
    private View loginProgress;
    /**
     * Created in onCreate; it supplies the system UUID for each request and stores the signed-in
     * state.
     */
    private UserSession userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-edge drawing; the insets listener pads the root view by the system bar sizes.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_login);
        userSession = new UserSession(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.loginRoot), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        mobileInput = findViewById(R.id.loginMobileInput);
        passwordInput = findViewById(R.id.loginPasswordInput);
        loginButton = findViewById(R.id.loginButton);
        systemUuidText = findViewById(R.id.loginSystemUuidText);
        signupLink = findViewById(R.id.loginSignupLink);
        forgotPasswordLink = findViewById(R.id.loginForgotPasswordLink);
        loginProgress = findViewById(R.id.loginProgress);

        bindFocusStyle(mobileInput);
        bindFocusStyle(passwordInput);

        loginButton.setOnClickListener(v -> attemptLogin());
        signupLink.setOnClickListener(v -> startActivity(new Intent(this, SignupActivity.class)));
        forgotPasswordLink.setOnClickListener(v -> startActivity(new Intent(this, ForgotPasswordActivity.class)));
    }

    /**
     * Makes a field bold while it has focus and asks for the soft keyboard both when it gains
     * focus and on each touch release.
     */
    private void bindFocusStyle(TextInputEditText input) {
        input.setShowSoftInputOnFocus(true);
        input.setOnFocusChangeListener((v, hasFocus) -> {
            input.setTypeface(null, hasFocus ? Typeface.BOLD : Typeface.NORMAL);
            if (hasFocus) {
                showKeyboard(input);
            }
        });
        input.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                input.requestFocus();
                showKeyboard(input);
            }
            // Returning false leaves the touch unconsumed, so the field still handles it normally,
            // for example to place the cursor.
            return false;
        });
    }

    /**
     * Asks for the keyboard twice: once on the next message-loop pass and once 120 ms later. The
     * delayed request runs only if the field still has focus, so it never opens the keyboard for a
     * field the user has already left.
     */
    private void showKeyboard(TextInputEditText input) {
        input.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        input.postDelayed(() -> {
            if (input.hasFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 120);
    }

    /**
     * Checks the mobile number before the password, and only the first empty field gets the error
     * and focus. Both values are trimmed, so input made only of spaces counts as empty and nothing
     * is sent.
     */
    private void attemptLogin() {
        String mobile = getTextValue(mobileInput);
        String password = getTextValue(passwordInput);

        if (mobile.isEmpty()) {
            mobileInput.setError("Enter mobile number");
            mobileInput.requestFocus();
            showKeyboard(mobileInput);
            return;
        }

        if (password.isEmpty()) {
            passwordInput.setError("Enter password");
            passwordInput.requestFocus();
            showKeyboard(passwordInput);
            return;
        }

        // Loading starts here; every failure path in the chain and the final success both turn it
        // off again.
        setLoading(true);
        requestApiToken(mobile, password);
    }

    /**
     * First step of the chain: obtains an API token from the mobile number, password, system UUID
     * and customer name.
     */
    private void requestApiToken(String mobile, String password) {
        String customerName = AppConfig.getCustomerName(this);
        String systemUuid = userSession.getSystemUuid();
        Log.d(TAG, "generate_user_token request url=" + API_URL + "?action=generate_user_token");
        Log.d(TAG, "generate_user_token request body mobile_no=" + mobile
                + ", system_uuid=" + systemUuid
                + ", customer_name=" + customerName
                + ", country_code=+91");

        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("mobile_no", mobile)
                .addFormDataPart("password", password)
                .addFormDataPart("system_uuid", systemUuid)
                .addFormDataPart("customer_name", customerName)
                .addFormDataPart("country_code", "+91")
                .build();

        // This request carries no Authorization header because it is the one that produces the
        // token.
        Request request = new Request.Builder()
                .url(API_URL + "?action=generate_user_token")
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "generate_user_token failure=" + e.getMessage());
                runOnUiThread(() -> onLoginError("Unable to generate API token."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "generate_user_token response code=" + response.code());
                try {
                    String raw = response.body() != null ? response.body().string() : "";
                    JSONObject json = new JSONObject(raw);
                    // Success needs HTTP 2xx and a "response" field equal to "success", ignoring
                    // case; showApiMessage moves the error onto the UI thread.
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        showApiMessage(json.optString("message", "Token generation failed."));
                        return;
                    }

                    String token = json.optString("api_token", "");
                    // token_type defaults to Bearer, and an empty api_token counts as a failure
                    // even when the response says success.
                    String type = json.optString("token_type", "Bearer");
                    if (token.isEmpty()) {
                        runOnUiThread(() -> onLoginError("Token generation failed."));
                        return;
                    }

                    // Runs on the OkHttp callback thread; submitLogin only builds and enqueues the
                    // next request, so it touches no views.
                    submitLogin(mobile, password, token, type, customerName);
                } catch (Exception e) {
                    runOnUiThread(() -> onLoginError("Invalid token response."));
                }
            }
        });
    }

    /**
     * Second step of the chain: sends the credentials with the step-one token; for example, type
     * "Bearer" and token "abc" give the header "Bearer abc".
     */
    private void submitLogin(String mobile, String password, String apiToken, String tokenType, String customerName) {
        String systemUuid = userSession.getSystemUuid();
        String authHeader = tokenType + " " + apiToken;
        Log.d(TAG, "new_user_login request url=" + API_URL + "?action=new_user_login");
        Log.d(TAG, "new_user_login request body mobile_no=" + mobile
                + ", system_uuid=" + systemUuid
                + ", customer_name=" + customerName
                + ", country_code=+91, device_token=");

        // device_token is sent as an empty string.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("mobile_no", mobile)
                .addFormDataPart("password", password)
                .addFormDataPart("system_uuid", systemUuid)
                .addFormDataPart("customer_name", customerName)
                .addFormDataPart("country_code", "+91")
                .addFormDataPart("device_token", "")
                .build();

        Request request = new Request.Builder()
                .url(API_URL + "?action=new_user_login")
                .addHeader("Authorization", authHeader)
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "new_user_login failure=" + e.getMessage());
                runOnUiThread(() -> onLoginError("Login failed. Please try again."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "new_user_login response code=" + response.code());
                try {
                    String raw = response.body() != null ? response.body().string() : "";
                    JSONObject json = new JSONObject(raw);
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        showApiMessage(json.optString("message", "Login failed."));
                        return;
                    }

                    String name = json.optString("name", "");
                    String studentId = json.optString("student_id", "");
                    String type = json.optString("type", "");
                    // Each value falls back to what is already known when the response omits it,
                    // so validation uses the login response's token if one is present, otherwise
                    // the step-one token.
                    String responseCustomerName = json.optString("customer_name", AppConfig.getCustomerName(LoginActivity.this));
                    String responseSystemUuid = json.optString("system_uuid", userSession.getSystemUuid());
                    String responseApiToken = json.optString("api_token", apiToken);
                    String responseTokenType = json.optString("token_type", tokenType);
                    userSession.saveAcademicStandard(json.optString("standard_id", ""), json.optString("standard", ""));
                    // Prefers email_id over email, and valid_til over valid_till.
                    userSession.saveAccountMeta(json.optString("email_id", json.optString("email", "")),
                            json.optString("last_access_code", ""),
                            json.optString("valid_til", json.optString("valid_till", "")));
                    Log.d(TAG, "new_user_login token from response token_type=" + responseTokenType);
                    // The session is written before validation, and nothing in this class clears
                    // these values if validation then fails.
                    userSession.saveApiToken(responseTokenType, responseApiToken, responseCustomerName, studentId, type);
                    Log.d(TAG, "new_user_login token saved in session token_type=" + userSession.getTokenType());
                    validateToken(responseTokenType, responseApiToken, name, studentId, type, responseCustomerName, responseSystemUuid);
                } catch (Exception e) {
                    runOnUiThread(() -> onLoginError("Invalid login response."));
                }
            }
        });
    }

    /**
     * Third step of the chain: posts only customer_name, authorized with the token passed in, and
     * expects the account details in a "data" object.
     */
    private void validateToken(String tokenType, String apiToken, String name, String studentId, String type,
                               String customerName, String systemUuid) {
        Log.d(TAG, "validate_token request url=" + API_URL + "?action=validate_token");
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("customer_name", customerName)
                .build();

        Request request = new Request.Builder()
                .url(API_URL + "?action=validate_token")
                .addHeader("Authorization", tokenType + " " + apiToken)
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "validate_token failure=" + e.getMessage());
                runOnUiThread(() -> onLoginError("Token validation failed."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String raw = response.body() != null ? response.body().string() : "";
                    Log.d(TAG, "validate_token response code=" + response.code() + ", body=" + raw);
                    JSONObject json = new JSONObject(raw);
                    JSONObject data = json.optJSONObject("data");
                    // A missing "data" object counts as a failure even when the response field
                    // says success.
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response")) || data == null) {
                        showApiMessage(json.optString("message", "Token validation failed."));
                        return;
                    }

                    String verifiedName = data.optString("name", name);
                    String verifiedStudentId = data.optString("student_id", studentId);
                    String verifiedType = data.optString("type", type);
                    String verifiedCustomerName = data.optString("customer_name", customerName);
                    // Falls back from data email_id to data email, then to the session email saved
                    // after step two; standard and standard_id fall back to the session in the
                    // same way.
                    String verifiedEmail = data.optString("email_id", data.optString("email", userSession.getEmail()));
                    String verifiedStandard = data.optString("standard", userSession.getStandard());
                    String verifiedStandardId = data.optString("standard_id", userSession.getStandardId());
                    // Login ID prefers data id, then username, then the mobile number typed on
                    // screen.
                    String loginId = data.optString("id", data.optString("username", getTextValue(mobileInput)));
                    // The password stored here is read from the password field at the moment this
                    // response arrives.
                    userSession.saveLogin("1", loginId, getTextValue(passwordInput), verifiedEmail, verifiedName, 1);
                    AppConfig.setCustomerName(LoginActivity.this, verifiedCustomerName);
                    userSession.saveApiToken(tokenType, apiToken, verifiedCustomerName, verifiedStudentId, verifiedType);
                    userSession.saveAcademicStandard(verifiedStandardId, verifiedStandard);
                    userSession.saveAccountMeta(verifiedEmail,
                            data.optString("last_access_code", ""),
                            data.optString("valid_til", data.optString("valid_till", "")));
                    Log.d(TAG, "validate_token token saved in session token_type=" + userSession.getTokenType());

                    runOnUiThread(() -> {
                        setLoading(false);
                        Intent intent = new Intent(LoginActivity.this, BoardActivity.class);
                        // Clearing the task means pressing back from BoardActivity does not return
                        // to this screen; finish also closes this activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> onLoginError("Invalid validate response."));
                }
            }
        });
    }

    /**
     * Lets background-thread callbacks report a message by posting onLoginError to the UI thread.
     */
    private void showApiMessage(String message) {
        runOnUiThread(() -> onLoginError(message));
    }

    /**
     * Common failure end for every step; it must run on the UI thread because it changes views.
     */
    private void onLoginError(String message) {
        setLoading(false);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void setLoading(boolean loading) {
        loginButton.setEnabled(!loading);
        loginButton.setText(loading ? "Signing In..." : "Login");
        loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the trimmed text, or an empty string when the field's text is null.
     */
    private String getTextValue(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

}
