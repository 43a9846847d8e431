/*
 * Collects a new account's details on a form, loads board and standard choices from an academics
 * endpoint, and registers the user through two chained HTTP calls before opening
 * SignupOtpActivity. On start the activity fetches boards, preselects the first one and fetches
 * its standards; choosing another board fetches standards again, and a reply for a board no longer
 * shown is dropped. On Continue the fields are checked in order, then a user token is requested
 * and, only when it comes back non-empty, the signup form is posted with that token in the
 * Authorization header. A successful signup reply is saved to UserSession and AppConfig and passed
 * on as intent extras. Network callbacks arrive on OkHttp threads, and view updates and error
 * toasts are posted back through runOnUiThread.
 */
package com.lorlanex.aiteacher;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {
    private static final String TAG = "SignupActivity";
    /**
     * The token step and the signup step both post here; the query parameter "action" picks which
     * one the server runs.
     */
    private static final String API_URL = "https://learning-portal.example/API/ai_tutor/api_login_signup.php";
    /**
     * Board and standard lists come from this endpoint, which receives a JSON body rather than a
     * form.
     */
    private static final String ACADEMICS_URL = "https://learning-portal.example/tutor_web_app_3/api_api/ai_tutor_academics.php";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * One client serves the token, signup, board and standard requests, so they share its
     * connection pool.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Replaced as a whole on each board reply; selectedBoardOption finds the chosen board by
     * matching the dropdown text against these labels, so the text and this list must stay in
     * step.
     */
    private final List<BoardSettingsDialogFragment.SelectionOption> boardOptions = new ArrayList<>();
    /**
     * Replaced on each accepted standards reply; attemptSignup accepts a standard only if the
     * dropdown text matches a label here.
     */
    private final List<BoardSettingsDialogFragment.SelectionOption> standardOptions = new ArrayList<>();

    private UserSession userSession;
    private TextInputEditText nameInput;
    private TextInputEditText emailInput;
    private MaterialAutoCompleteTextView boardInput;
    private MaterialAutoCompleteTextView standardInput;
    private TextInputEditText mobileInput;
    private TextInputEditText passwordInput;
    private TextInputEditText confirmPasswordInput;
    private MaterialButton signupButton;
    private View signupProgress;
    private View backButton;
    /**
     * Read by the insets listener and by scrollInputIntoView, both of which skip their work when
     * it is null.
     */
    private NestedScrollView signupScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With edge-to-edge drawing the window no longer pads for system bars, so the insets
        // listener below supplies that padding itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_signup);

        userSession = new UserSession(this);
        AppConfig.setCustomerName(this, AppConfig.getCustomerName(this));

        View root = findViewById(R.id.signupRoot);
        signupScrollView = findViewById(R.id.signupScrollView);
        // The root is padded by the system bars, and the scroll view's bottom padding grows by the
        // larger of the navigation bar and the keyboard; at density 2 with a 48px bar and a 600px
        // keyboard the bottom padding is 48 + 600 = 648px, and 48px on the other sides.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            if (signupScrollView != null) {
                int normalPadding = dp(24);
                signupScrollView.setPadding(normalPadding, normalPadding, normalPadding, normalPadding + Math.max(systemBars.bottom, ime.bottom));
            }
            return insets;
        });

        nameInput = findViewById(R.id.signupNameInput);
        emailInput = findViewById(R.id.signupEmailInput);
        boardInput = findViewById(R.id.signupBoardInput);
        standardInput = findViewById(R.id.signupStandardInput);
        mobileInput = findViewById(R.id.signupMobileInput);
        passwordInput = findViewById(R.id.signupPasswordInput);
        confirmPasswordInput = findViewById(R.id.signupConfirmPasswordInput);
        signupButton = findViewById(R.id.signupButton);
        signupProgress = findViewById(R.id.signupProgress);
        backButton = findViewById(R.id.signupBackButton);

        // The two dropdowns get their own binding in place of focus styling, so they never call
        // showKeyboard.
        bindFocusStyle(nameInput);
        bindFocusStyle(emailInput);
        bindBoardDropdown();
        bindStandardDropdown();
        bindFocusStyle(mobileInput);
        bindFocusStyle(passwordInput);
        bindFocusStyle(confirmPasswordInput);

        backButton.setOnClickListener(view -> finish());
        signupButton.setOnClickListener(view -> attemptSignup());
        // Loading boards also triggers the first standards request once a board is available.
        loadSignupBoards();
    }

    /**
     * Makes the field bold while focused and brings up the keyboard and scrolls on focus; the
     * touch-up path repeats this because tapping a field that already has focus produces no focus
     * change.
     */
    private void bindFocusStyle(TextInputEditText field) {
        field.setShowSoftInputOnFocus(true);
        field.setOnFocusChangeListener((view, hasFocus) -> {
            field.setTypeface(null, hasFocus ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            if (hasFocus) {
                showKeyboard(field);
                scrollInputIntoView(field);
            }
        });
        field.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                field.requestFocus();
                showKeyboard(field);
                scrollInputIntoView(field);
            }
            // Returning false leaves the touch to the EditText's own handling, such as cursor
            // placement.
            return false;
        });
    }

    /**
     * Asks for the keyboard three times: at once, again after 120ms if the field still has focus,
     * and scrolls at 260ms so the target is recomputed with whatever bottom padding the insets
     * listener has set by then.
     */
    private void showKeyboard(TextInputEditText field) {
        field.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        field.postDelayed(() -> {
            if (field.hasFocus()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 120);
        field.postDelayed(() -> scrollInputIntoView(field), 260);
    }

    /**
     * The 80ms delay lets layout settle before the field's position is measured.
     */
    private void scrollInputIntoView(View field) {
        if (signupScrollView == null) {
            return;
        }
        // Scroll so the field's bottom edge sits above the keyboard-adjusted padding.
        field.postDelayed(() -> {
            Rect visibleFrame = new Rect(0, 0, field.getWidth(), field.getHeight());
            // Converts the field's local rectangle into the scroll view's coordinate space so it
            // can be compared with the scroll view's height.
            signupScrollView.offsetDescendantRectToMyCoords(field, visibleFrame);
            int extraPadding = dp(36);
            // Example at density 2: field bottom at 900, scroll view height 1000, bottom padding
            // 648, extra 72 gives 900 - 1000 + 648 + 72 = 620; a field already visible yields a
            // negative value, which is clamped to 0.
            int targetY = Math.max(0, visibleFrame.bottom - signupScrollView.getHeight() + signupScrollView.getPaddingBottom() + extraPadding);
            signupScrollView.smoothScrollTo(0, targetY);
        }, 80);
    }

    /**
     * Converts density-independent pixels to pixels, rounding; 24 at density 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, setting its error and
     * focusing it; values are trimmed, the board is not checked directly, and the standard counts
     * only if its text matches a loaded option.
     */
    private void attemptSignup() {
        String name = getTextValue(nameInput);
        String email = getTextValue(emailInput);
        BoardSettingsDialogFragment.SelectionOption selectedStandard = selectedStandardOption();
        String mobile = getTextValue(mobileInput);
        String password = getTextValue(passwordInput);
        String confirmPassword = getTextValue(confirmPasswordInput);

        if (name.isEmpty()) {
            nameInput.setError("Enter name");
            nameInput.requestFocus();
            showKeyboard(nameInput);
            return;
        }
        if (email.isEmpty()) {
            emailInput.setError("Enter email");
            emailInput.requestFocus();
            showKeyboard(emailInput);
            return;
        }
        if (selectedStandard == null) {
            // No showKeyboard call here, since the standard field is picked from a list rather
            // than typed.
            standardInput.setError("Select standard");
            standardInput.requestFocus();
            return;
        }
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
        // Comparison is exact and case-sensitive on the trimmed values.
        if (!password.equals(confirmPassword)) {
            confirmPasswordInput.setError("Passwords do not match");
            confirmPasswordInput.requestFocus();
            showKeyboard(confirmPasswordInput);
            return;
        }

        // Disabling the button keeps a second tap from starting another token and signup chain;
        // onSignupError or a successful reply turns it back on.
        setLoading(true);
        requestApiToken(name, email, mobile, password, selectedStandard.id, selectedStandard.label);
    }

    /**
     * First network step: the customer name is read once here and carried into submitSignup so
     * both requests send the same value.
     */
    private void requestApiToken(String name, String email, String mobile, String password, String standardId, String standard) {
        String customerName = AppConfig.getCustomerName(this);
        RequestBody tokenBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("system_uuid", userSession.getSystemUuid())
                .addFormDataPart("customer_name", customerName)
                .build();
        Request tokenRequest = new Request.Builder()
                .url(API_URL + "?action=generate_user_token")
                .post(tokenBody)
                .build();

        httpClient.newCall(tokenRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "generate_user_token failure=" + e.getMessage());
                runOnUiThread(() -> onSignupError("Unable to generate API token."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "generate_user_token response code=" + response.code());
                try {
                    // A missing or empty body makes the JSONObject constructor throw, which lands
                    // in the catch below as "Invalid token response."; a non-JSON error page takes
                    // the same path.
                    String body = response.body() != null ? response.body().string() : "";
                    JSONObject json = new JSONObject(body);
                    // Both an HTTP 2xx status and a "response" field equal to "success", ignoring
                    // case, are required; otherwise the server's message, or a default, is shown.
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        showApiMessage(json.optString("message", "Token generation failed."));
                        return;
                    }

                    String apiToken = json.optString("api_token", "");
                    // Falls back to "Bearer" when the reply names no token type.
                    String tokenType = json.optString("token_type", "Bearer");
                    Log.d(TAG, "generate_user_token token_type=" + tokenType);
                    if (apiToken.isEmpty()) {
                        runOnUiThread(() -> onSignupError("Token generation failed."));
                        return;
                    }
                    // Runs on the OkHttp callback thread; submitSignup only builds and enqueues a
                    // request, so it does not block this thread.
                    submitSignup(name, email, mobile, password, standardId, standard, apiToken, tokenType, customerName);
                } catch (Exception error) {
                    Log.d(TAG, "generate_user_token parse error=" + error.getMessage());
                    runOnUiThread(() -> onSignupError("Invalid token response."));
                }
            }
        });
    }

    /**
     * Second network step: posts the account as a multipart form, with country code fixed to "91"
     * and several optional fields sent blank.
     */
    private void submitSignup(String name, String email, String mobile, String password, String standardId, String standard, String apiToken, String tokenType, String customerName) {
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("mobile_no", mobile)
                .addFormDataPart("country_code", "91")
                .addFormDataPart("password", password)
                .addFormDataPart("name", name)
                .addFormDataPart("email_id", email)
                .addFormDataPart("standard_id", standardId)
                .addFormDataPart("standard", standard)
                .addFormDataPart("city", "")
                .addFormDataPart("system_uuid", userSession.getSystemUuid())
                .addFormDataPart("customer_name", customerName)
                .addFormDataPart("guardian_contact", "")
                .addFormDataPart("school_name", "")
                .addFormDataPart("syllabus_name", "")
                .addFormDataPart("device_token", "")
                .build();

        Request request = new Request.Builder()
                .url(API_URL + "?action=new_signup")
                .addHeader("Authorization", tokenType + " " + apiToken)
                .post(formBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "new_signup failure=" + e.getMessage());
                runOnUiThread(() -> onSignupError("Signup failed. Please try again."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "new_signup response code=" + response.code());
                try {
                    String body = response.body() != null ? response.body().string() : "";
                    JSONObject json = new JSONObject(body);
                    if (!response.isSuccessful() || !"success".equalsIgnoreCase(json.optString("response"))) {
                        showApiMessage(json.optString("message", "Signup failed."));
                        return;
                    }

                    // Each value below prefers the server's reply and falls back to what was sent
                    // or already stored, so an empty reply object still yields usable extras.
                    String otp = json.optString("otp", "");
                    String mobileNo = json.optString("mobile_no", mobile);
                    // Tries "id", then "username", then the mobile number.
                    String signupUserId = json.optString("id", json.optString("username", mobileNo));
                    String displayName = json.optString("name", name);
                    String studentId = json.optString("student_id", "");
                    String accountType = json.optString("type", "");
                    String resultCustomerName = json.optString("customer_name", customerName);
                    String systemUuid = json.optString("system_uuid", userSession.getSystemUuid());
                    String resultApiToken = json.optString("api_token", apiToken);
                    String resultTokenType = json.optString("token_type", tokenType);
                    Log.d(TAG, "new_signup token_type=" + resultTokenType);

                    String emailId = json.optString("email_id", json.optString("email", email));
                    String standardName = json.optString("standard", standard);
                    String resultStandardId = json.optString("standard_id", standardId);

                    // Session and configuration are written before the OTP screen opens, so that
                    // screen can read them from storage as well as from extras.
                    AppConfig.setCustomerName(SignupActivity.this, resultCustomerName);
                    userSession.saveApiToken(resultTokenType, resultApiToken, resultCustomerName, studentId, accountType);
                    userSession.saveAcademicStandard(resultStandardId, standardName);
                    // "valid_til" is read first and "valid_till" only when it is absent.
                    userSession.saveAccountMeta(emailId, json.optString("last_access_code", ""), json.optString("valid_til", json.optString("valid_till", "")));

                    Intent intent = new Intent(SignupActivity.this, SignupOtpActivity.class);
                    intent.putExtra("mobile_no", mobileNo);
                    intent.putExtra("signup_user_id", signupUserId);
                    intent.putExtra("otp", otp);
                    intent.putExtra("name", displayName);
                    intent.putExtra("student_id", studentId);
                    intent.putExtra("account_type", accountType);
                    intent.putExtra("customer_name", resultCustomerName);
                    intent.putExtra("system_uuid", systemUuid);
                    intent.putExtra("api_token", resultApiToken);
                    intent.putExtra("token_type", resultTokenType);
                    intent.putExtra("password", password);
                    intent.putExtra("email_id", emailId);
                    intent.putExtra("standard", standardName);
                    intent.putExtra("standard_id", resultStandardId);
                    // The loading reset is posted to the UI thread while startActivity is called
                    // directly; this activity is not finished, so going back returns to the form
                    // with the button enabled.
                    runOnUiThread(() -> setLoading(false));
                    startActivity(intent);
                } catch (Exception error) {
                    Log.d(TAG, "new_signup parse error=" + error.getMessage());
                    runOnUiThread(() -> onSignupError("Invalid signup response."));
                }
            }
        });
    }

    /**
     * Lets code on callback threads report an error without touching views off the UI thread.
     */
    private void showApiMessage(String message) {
        runOnUiThread(() -> onSignupError(message));
    }

    /**
     * Must run on the UI thread because it changes the button and shows a toast.
     */
    private void onSignupError(String message) {
        setLoading(false);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void setLoading(boolean loading) {
        signupButton.setEnabled(!loading);
        // Button text tells the user a request chain is in progress while the progress view is
        // visible.
        signupButton.setText(loading ? "Creating Account..." : "Continue");
        signupProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Tapping opens the list and choosing an item clears the error; the chosen standard is
     * resolved later by its label in selectedStandardOption.
     */
    private void bindStandardDropdown() {
        if (standardInput == null) {
            return;
        }
        standardInput.setOnClickListener(view -> standardInput.showDropDown());
        standardInput.setOnItemClickListener((parent, view, position, id) -> standardInput.setError(null));
    }

    private void bindBoardDropdown() {
        if (boardInput == null) {
            return;
        }
        boardInput.setOnClickListener(view -> boardInput.showDropDown());
        // Selecting a board clears its error and fetches that board's standards; if the text
        // matches no loaded board, nothing is fetched.
        boardInput.setOnItemClickListener((parent, view, position, id) -> {
            boardInput.setError(null);
            BoardSettingsDialogFragment.SelectionOption selectedBoard = selectedBoardOption();
            if (selectedBoard != null) {
                fetchSignupStandards(selectedBoard.id);
            }
        });
    }

    /**
     * Entry point called from onCreate; it only delegates to fetchSignupBoards.
     */
    private void loadSignupBoards() {
        fetchSignupBoards();
    }

    /**
     * Board ids are read from "board_id" then "id", labels from "board_name" then "name"; an empty
     * result shows a toast and fetches no standards, so attemptSignup later stops at "Select
     * standard".
     */
    private void fetchSignupBoards() {
        fetchAcademicOptions("tutor_hierarchy_get_boards_select", new JSONObject(), new String[]{"board_id", "id"}, new String[]{"board_name", "name"}, options -> {
            if (boardInput == null) {
                return;
            }
            boardOptions.clear();
            boardOptions.addAll(options);
            if (boardOptions.isEmpty()) {
                Log.e("SignupStandards", "No boards returned; cannot load standards.");
                runOnUiThread(() -> Toast.makeText(this, "Unable to load standards.", Toast.LENGTH_SHORT).show());
                return;
            }
            List<String> labels = new ArrayList<>();
            for (BoardSettingsDialogFragment.SelectionOption option : boardOptions) {
                labels.add(option.label);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_dropdown_option, labels);
            boardInput.setAdapter(adapter);
            BoardSettingsDialogFragment.SelectionOption firstBoard = boardOptions.get(0);
            // Passing false sets the text without filtering or popping up the dropdown, then the
            // first board's standards are requested.
            boardInput.setText(firstBoard.label, false);
            fetchSignupStandards(firstBoard.id);
        });
    }

    /**
     * The board id is sent as a number; "12" becomes 12 and a non-numeric id becomes 0.
     */
    private void fetchSignupStandards(String boardId) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("board_id", safeIntValue(boardId));
        } catch (Exception ignored) {
        }
        fetchAcademicOptions("tutor_hierarchy_get_standards_select", payload, new String[]{"standard_id", "id"}, new String[]{"standard_name", "name"}, options -> {
            // A reply for a board that is no longer selected is dropped.
            BoardSettingsDialogFragment.SelectionOption currentBoard = selectedBoardOption();
            // When no board matches the current text the reply is still applied, because only a
            // known different board counts as stale.
            if (standardInput == null || (currentBoard != null && !currentBoard.id.equals(boardId))) {
                return;
            }
            standardOptions.clear();
            standardOptions.addAll(options);
            Log.d("SignupStandards", "Standards loaded count=" + standardOptions.size());
            List<String> labels = new ArrayList<>();
            for (BoardSettingsDialogFragment.SelectionOption option : standardOptions) {
                labels.add(option.label);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_dropdown_option, labels);
            standardInput.setAdapter(adapter);
            // Clearing the text keeps selectedStandardOption from returning a standard of the
            // previous board.
            if (standardOptions.isEmpty()) {
                standardInput.setText("", false);
                Toast.makeText(this, "No standards found.", Toast.LENGTH_SHORT).show();
            } else {
                standardInput.setText(standardOptions.get(0).label, false);
            }
        });
    }

    /**
     * The callback always runs on the UI thread; a network failure delivers an empty list, so
     * callers cannot tell it apart from a server returning no items.
     */
    private void fetchAcademicOptions(String action, JSONObject payload, String[] idKeys, String[] labelKeys, OptionsCallback callback) {
        // Copy the payload into a fresh request object, skipping blank keys.
        JSONObject requestJson = new JSONObject();
        try {
            JSONArray keys = payload.names();
            if (keys != null) {
                for (int index = 0; index < keys.length(); index++) {
                    String key = keys.optString(index, "");
                    if (!key.isEmpty()) {
                        requestJson.put(key, payload.opt(key));
                    }
                }
            }
        } catch (Exception ignored) {
        }

        Request request = new Request.Builder()
                .url(ACADEMICS_URL + "?action=" + action)
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(requestJson.toString(), JSON_MEDIA_TYPE))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                Log.d(TAG, action + " failure=" + error.getMessage());
                runOnUiThread(() -> callback.onOptions(new ArrayList<>()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                // The whole response body is logged along with the status code.
                Log.d(TAG, action + " response code=" + response.code() + ", body=" + body);
                // Parsing happens on the OkHttp thread, and only the finished list is handed to
                // the UI thread.
                List<BoardSettingsDialogFragment.SelectionOption> options = parseOptionResponse(body, idKeys, labelKeys);
                runOnUiThread(() -> callback.onOptions(options));
            }
        });
    }

    /**
     * Expects an object whose "data" array holds item objects; items lacking an id or label are
     * skipped, and on malformed JSON the items parsed before the error are kept.
     */
    private List<BoardSettingsDialogFragment.SelectionOption> parseOptionResponse(String body, String[] idKeys, String[] labelKeys) {
        List<BoardSettingsDialogFragment.SelectionOption> options = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(body);
            JSONArray data = json.optJSONArray("data");
            if (data == null) {
                return options;
            }
            for (int index = 0; index < data.length(); index++) {
                JSONObject item = data.optJSONObject(index);
                if (item != null) {
                    String id = firstJsonValue(item, idKeys);
                    String label = firstJsonValue(item, labelKeys);
                    if (!id.isEmpty() && !label.isEmpty()) {
                        options.add(new BoardSettingsDialogFragment.SelectionOption(id, label));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return options;
    }

    /**
     * Returns the first non-blank value among the keys in order, treating the text "null" as
     * missing; {"board_id":"null","id":"5"} with keys board_id, id gives "5".
     */
    private String firstJsonValue(JSONObject item, String[] keys) {
        for (String key : keys) {
            String value = item.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Matches the trimmed dropdown text to a loaded standard, ignoring case; with duplicate labels
     * the first wins, and typed text matching no label gives null.
     */
    private BoardSettingsDialogFragment.SelectionOption selectedStandardOption() {
        String label = standardInput != null && standardInput.getText() != null
                ? standardInput.getText().toString().trim()
                : "";
        if (label.isEmpty()) {
            return null;
        }
        for (BoardSettingsDialogFragment.SelectionOption option : standardOptions) {
            if (option.label.equalsIgnoreCase(label)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Same lookup as selectedStandardOption, against the board list and board field.
     */
    private BoardSettingsDialogFragment.SelectionOption selectedBoardOption() {
        String label = boardInput != null && boardInput.getText() != null
                ? boardInput.getText().toString().trim()
                : "";
        if (label.isEmpty()) {
            return null;
        }
        for (BoardSettingsDialogFragment.SelectionOption option : boardOptions) {
            if (option.label.equalsIgnoreCase(label)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Any parse failure, including a null value, returns 0.
     */
    private int safeIntValue(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns the trimmed text, or an empty string when the field has none, so callers can test
     * isEmpty directly.
     */
    private String getTextValue(TextInputEditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * Receives parsed options on the UI thread from fetchAcademicOptions, both on success and on
     * failure.
     */
    private interface OptionsCallback {
        void onOptions(List<BoardSettingsDialogFragment.SelectionOption> options);
    }
}
