/*
 * Settings screen that shows a greeting and initials from a UserSession and wires sidebar buttons
 * to other screens and to logout. The session built in onCreate is used by both the header binding
 * and logout, so it must exist before bindUserHeader runs. Each navigation button starts its
 * target without a transition animation and finishes this activity, so screens replace each other
 * rather than stacking. Logout opens a confirmation dialog, handing it performLogout as the
 * callback.
 */
package com.lorlanex.aiteacher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class SettingsActivity extends AppCompatActivity {

    private UserSession userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets content draw behind the system bars; the insets listener below pads the root back
        // inside them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_settings);

        userSession = new UserSession(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settingsRoot), (v, insets) -> {
            Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(s.left, s.top, s.right, s.bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });

        bindUserHeader();
        bindSidebar();
    }

    private void bindSidebar() {
        View homeButton = findViewById(R.id.settingsHomeNavButton);
        // Null checks let a layout that lacks a given button still load without a
        // NullPointerException.
        if (homeButton != null) {
            homeButton.setOnClickListener(v -> {
                startActivity(new Intent(this, DashboardActivity.class));
                overridePendingTransition(0, 0);
                finish();
            });
        }

        View academicButton = findViewById(R.id.settingsAcademicNavButton);
        if (academicButton != null) {
            academicButton.setOnClickListener(v -> {
                startActivity(new Intent(this, AcademicActivity.class));
                overridePendingTransition(0, 0);
                finish();
            });
        }

        View booksButton = findViewById(R.id.settingsBooksNavButton);
        if (booksButton != null) {
            booksButton.setOnClickListener(v -> {
                startActivity(new Intent(this, BooksActivity.class));
                overridePendingTransition(0, 0);
                finish();
            });
        }

        View sidebarButton = findViewById(R.id.settingsSidebarNavButton);
        // The entry for this screen takes clicks but does nothing.
        if (sidebarButton != null) sidebarButton.setOnClickListener(v -> {});

        View logoutButton = findViewById(R.id.settingsLogoutButton);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(v -> LogoutConfirmDialog.show(this, this::performLogout));
        }
    }

    private void bindUserHeader() {
        TextView greetingText = findViewById(R.id.settingsGreetingText);
        TextView avatarText = findViewById(R.id.settingsAvatarText);
        if (greetingText != null) greetingText.setText("Hello, " + userSession.getGreetingName() + "!");
        if (avatarText != null) avatarText.setText(userSession.getInitials());
    }

    private void performLogout() {
        userSession.clearLogin();
        Intent i = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so Back from the login screen cannot return
        // to the signed-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }
}
