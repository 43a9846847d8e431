/*
 * Shows the splash layout for 1.4 seconds, then opens BoardActivity if UserSession records a
 * login, or LoginActivity otherwise, and finishes itself so Back cannot return to it.
 */
package com.lorlanex.aiteacher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onDestroy can remove exactly the callback that was posted.
     */
    private final Runnable openNextScreen = this::openNextScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView version = findViewById(R.id.splashVersionText);
        // The null check tolerates a layout that has no version label.
        if (version != null) {
            version.setText("Version 1.0.1");
        }

        handler.postDelayed(openNextScreen, 1400L);
    }

    private void openNextScreen() {
        Class<?> nextActivity = new UserSession(this).isLoggedIn()
                ? BoardActivity.class
                : LoginActivity.class;

        startActivity(new Intent(this, nextActivity));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Prevents the delayed launch from firing after the splash has already been left, for
        // example by pressing Back.
        handler.removeCallbacks(openNextScreen);
        super.onDestroy();
    }
}
