/*
 * Forces the light theme across the app at startup by turning AppCompat's default night mode off.
 */
package com.lorlanex.aiteacher;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

public class AITeacherApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
