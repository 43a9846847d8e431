/*
 * Stores the device identifier, login flag, profile, API token and subscription data in one
 * private SharedPreferences file. Each save method writes its group of keys through a single
 * editor with apply. String getters return "" instead of null, and getTokenType falls back to
 * "Bearer". clearLogin removes every key except the device UUID, so getSystemUuid keeps the same
 * value across logouts; it also resets the board-instruction flag in AppConfig.
 */
package com.lorlanex.aiteacher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UserSession {

    private static final String PREFS_NAME = "ai_teacher_user_session";
    private static final String KEY_SYSTEM_UUID = "system_uuid";
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_IS_VERIFIED = "is_verified";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "name";
    private static final String KEY_CITY = "city";
    private static final String KEY_IS_ACCESS = "is_access";
    private static final String KEY_TOKEN_TYPE = "token_type";
    private static final String KEY_API_TOKEN = "api_token";
    private static final String KEY_CUSTOMER_NAME = "customer_name";
    private static final String KEY_STUDENT_ID = "student_id";
    private static final String KEY_ACCOUNT_TYPE = "account_type";
    private static final String KEY_SUBSCRIPTION_VALID_TILL = "subscription_valid_till";
    private static final String KEY_LAST_ACCESS_CODE = "last_access_code";
    private static final String KEY_STANDARD = "standard";
    private static final String KEY_STANDARD_ID = "standard_id";

    private final SharedPreferences preferences;
    private final Context appContext;

    /**
     * Holds the application context rather than the caller, so a session object does not keep an
     * activity alive.
     */
    public UserSession(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Created lazily on first request and persisted. A stored value that is blank or whitespace is
     * treated as missing and replaced.
     */
    public String getSystemUuid() {
        String uuid = preferences.getString(KEY_SYSTEM_UUID, "");
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_SYSTEM_UUID, uuid).apply();
        }
        return uuid;
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_IS_LOGIN, false);
    }

    /**
     * Sets is_login to true, which SplashActivity checks to skip the login screen. The verified
     * flag is stored as a string and access as an int.
     */
    public void saveLogin(
            String isVerified,
            String username,
            String password,
            String email,
            String name,
            int isAccess
    ) {
        preferences.edit()
                .putBoolean(KEY_IS_LOGIN, true)
                .putString(KEY_IS_VERIFIED, isVerified)
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_EMAIL, email)
                .putString(KEY_NAME, name)
                .putInt(KEY_IS_ACCESS, isAccess)
                .apply();
    }

    /**
     * Values are written as given, without trimming, unlike saveAccountMeta.
     */
    public void saveProfile(String name, String email, String city) {
        preferences.edit()
                .putString(KEY_NAME, name)
                .putString(KEY_EMAIL, email)
                .putString(KEY_CITY, city)
                .apply();
    }

    public void savePassword(String password) {
        preferences.edit()
                .putString(KEY_PASSWORD, password)
                .apply();
    }

    public void saveSubscriptionValidTill(String validTill) {
        preferences.edit()
                .putString(KEY_SUBSCRIPTION_VALID_TILL, validTill)
                .apply();
    }

    /**
     * Only non-empty values overwrite, so a blank field keeps the previously stored value. Each
     * argument is trimmed, so none may be null.
     */
    public void saveAccountMeta(String email, String lastAccessCode, String validTill) {
        SharedPreferences.Editor editor = preferences.edit();
        if (!email.trim().isEmpty()) {
            editor.putString(KEY_EMAIL, email.trim());
        }
        if (!lastAccessCode.trim().isEmpty()) {
            editor.putString(KEY_LAST_ACCESS_CODE, lastAccessCode.trim());
        }
        if (!validTill.trim().isEmpty()) {
            editor.putString(KEY_SUBSCRIPTION_VALID_TILL, validTill.trim());
        }
        editor.apply();
    }

    /**
     * Both arguments are trimmed and must not be null; unlike saveAccountMeta, empty values do
     * overwrite.
     */
    public void saveAcademicStandard(String standardId, String standard) {
        preferences.edit()
                .putString(KEY_STANDARD_ID, standardId.trim())
                .putString(KEY_STANDARD, standard.trim())
                .apply();
    }

    /**
     * Writes the full token group; saveAuthToken below updates only the type and token and leaves
     * the other three keys unchanged.
     */
    public void saveApiToken(
            String tokenType,
            String apiToken,
            String customerName,
            String studentId,
            String accountType
    ) {
        preferences.edit()
                .putString(KEY_TOKEN_TYPE, tokenType)
                .putString(KEY_API_TOKEN, apiToken)
                .putString(KEY_CUSTOMER_NAME, customerName)
                .putString(KEY_STUDENT_ID, studentId)
                .putString(KEY_ACCOUNT_TYPE, accountType)
                .apply();
    }

    public void saveAuthToken(String tokenType, String apiToken) {
        preferences.edit()
                .putString(KEY_TOKEN_TYPE, tokenType)
                .putString(KEY_API_TOKEN, apiToken)
                .apply();
    }

    /**
     * is_login is set to false rather than removed, so isLoggedIn reads false either way.
     * KEY_SYSTEM_UUID is left in place.
     */
    public void clearLogin() {
        preferences.edit()
                .putBoolean(KEY_IS_LOGIN, false)
                .remove(KEY_IS_VERIFIED)
                .remove(KEY_USERNAME)
                .remove(KEY_PASSWORD)
                .remove(KEY_EMAIL)
                .remove(KEY_NAME)
                .remove(KEY_CITY)
                .remove(KEY_IS_ACCESS)
                .remove(KEY_TOKEN_TYPE)
                .remove(KEY_API_TOKEN)
                .remove(KEY_CUSTOMER_NAME)
                .remove(KEY_STUDENT_ID)
                .remove(KEY_ACCOUNT_TYPE)
                .remove(KEY_SUBSCRIPTION_VALID_TILL)
                .remove(KEY_LAST_ACCESS_CODE)
                .remove(KEY_STANDARD)
                .remove(KEY_STANDARD_ID)
                .apply();
        AppConfig.setBoardInstructionSeen(appContext, false);
    }

    public String getName() {
        String value = preferences.getString(KEY_NAME, "");
        return value == null ? "" : value;
    }

    public String getUsername() {
        String value = preferences.getString(KEY_USERNAME, "");
        return value == null ? "" : value;
    }

    public String getEmail() {
        String value = preferences.getString(KEY_EMAIL, "");
        return value == null ? "" : value;
    }

    public String getCity() {
        String value = preferences.getString(KEY_CITY, "");
        return value == null ? "" : value;
    }

    public String getPassword() {
        String value = preferences.getString(KEY_PASSWORD, "");
        return value == null ? "" : value;
    }

    public String getSubscriptionValidTill() {
        String value = preferences.getString(KEY_SUBSCRIPTION_VALID_TILL, "");
        return value == null ? "" : value;
    }

    public String getLastAccessCode() {
        String value = preferences.getString(KEY_LAST_ACCESS_CODE, "");
        return value == null ? "" : value;
    }

    public String getStandard() {
        String value = preferences.getString(KEY_STANDARD, "");
        return value == null ? "" : value;
    }

    public String getStandardId() {
        String value = preferences.getString(KEY_STANDARD_ID, "");
        return value == null ? "" : value;
    }

    /**
     * A blank stored name gives a fixed default greeting instead of an empty one.
     */
    public String getGreetingName() {
        String name = getName().trim();
        return name.isEmpty() ? "Alex" : name;
    }

    public String getApiToken() {
        String value = preferences.getString(KEY_API_TOKEN, "");
        return value == null ? "" : value;
    }

    public String getStudentId() {
        String value = preferences.getString(KEY_STUDENT_ID, "");
        return value == null ? "" : value;
    }

    /**
     * A missing or whitespace-only stored type both give "Bearer".
     */
    public String getTokenType() {
        String value = preferences.getString(KEY_TOKEN_TYPE, "Bearer");
        return value == null || value.trim().isEmpty() ? "Bearer" : value;
    }

    /**
     * Takes the first letter of the first and last words. For example, "river stone blue" splits
     * into three parts and gives "RB", while "river" alone gives "R".
     */
    public String getInitials() {
        String name = getGreetingName().trim();
        if (name.isEmpty()) {
            return "AI";
        }
        String[] parts = name.split("\\s+");
        if (parts.length == 1) {
            return parts[0].substring(0, Math.min(1, parts[0].length())).toUpperCase();
        }
        String first = parts[0].substring(0, Math.min(1, parts[0].length()));
        String last = parts[parts.length - 1].substring(0, Math.min(1, parts[parts.length - 1].length()));
        return (first + last).toUpperCase();
    }
}
