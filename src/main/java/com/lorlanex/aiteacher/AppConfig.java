/*
 * Stores app settings in one private SharedPreferences file through static getter and setter
 * pairs: customer name, board language, board background colour, whether the board instruction has
 * been seen, and a generated install UUID. Every call goes through the application context, so any
 * Context reaches the same file. The string getters fall back to a default when the key is missing
 * or the stored value is blank. The setters use apply, which updates the in-memory values at once
 * and writes to disk in the background, so a get right after a set already sees the new value.
 */
package com.lorlanex.aiteacher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AppConfig {

    private static final String PREFS_NAME = "ai_teacher_app_config";
    private static final String KEY_CUSTOMER_NAME = "customer_name";
    private static final String KEY_BOARD_LANGUAGE = "board_language";
    private static final String KEY_BOARD_BACKGROUND = "board_background";
    private static final String KEY_BOARD_INSTRUCTION_SEEN = "board_instruction_seen";
    /**
     * Returned both when no name has been stored and when the stored name is blank.
     */
    private static final String DEFAULT_CUSTOMER_NAME = "SmartSchool";

    private AppConfig() {
    }

    public static String getCustomerName(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = preferences.getString(KEY_CUSTOMER_NAME, DEFAULT_CUSTOMER_NAME);
        // For example, a stored "   " returns "SmartSchool"; any non-blank value is returned as
        // stored.
        return value == null || value.trim().isEmpty() ? DEFAULT_CUSTOMER_NAME : value;
    }

    /**
     * The name is trimmed before it is stored, so a null argument throws NullPointerException. A
     * blank name can be saved, but getCustomerName reads it back as the default.
     */
    public static void setCustomerName(Context context, String customerName) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CUSTOMER_NAME, customerName.trim())
                .apply();
    }

    public static String getBoardLanguage(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = preferences.getString(KEY_BOARD_LANGUAGE, "Hindi");
        // Like the customer name, a missing or blank language reads back as "Hindi".
        return value == null || value.trim().isEmpty() ? "Hindi" : value;
    }

    public static void setBoardLanguage(Context context, String language) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_BOARD_LANGUAGE, language.trim())
                .apply();
    }

    public static int getBoardBackgroundColor(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns opaque white in ARGB when no colour has been saved.
        return preferences.getInt(KEY_BOARD_BACKGROUND, 0xFFFFFFFF);
    }

    public static void setBoardBackgroundColor(Context context, int color) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_BOARD_BACKGROUND, color)
                .apply();
    }

    public static boolean hasSeenBoardInstruction(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_BOARD_INSTRUCTION_SEEN, false);
    }

    public static void setBoardInstructionSeen(Context context, boolean seen) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_BOARD_INSTRUCTION_SEEN, seen)
                .apply();
    }

    /**
     * The first call, or any call that finds the stored value blank, generates a random UUID and
     * saves it. Later calls return that same value for as long as the preferences file keeps it.
     */
    public static String ensureSystemUuid(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString("system_uuid", "");
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("system_uuid", uuid).apply();
        }
        return uuid;
    }
}
