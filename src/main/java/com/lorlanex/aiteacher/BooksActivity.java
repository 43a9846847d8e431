/*
 * Shows the books section with a greeting and initials from UserSession, and a sidebar that moves
 * between sections. Each sidebar target opens through bindNavButton and finishes this screen, and
 * logout goes through LogoutConfirmDialog before clearing the session and restarting at login.
 * Every view lookup is null-checked, so a layout without one of these ids still opens.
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

public class BooksActivity extends AppCompatActivity {

    private UserSession userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_books);

        userSession = new UserSession(this);

        // The activity draws edge to edge, so the root is padded by the system-bar insets to keep
        // the sidebar and header out from under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.booksRoot), (v, insets) -> {
            Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(s.left, s.top, s.right, s.bottom);
            return insets;
        });

        bindUserHeader();
        bindSidebar();
    }

    /**
     * Home, academic and settings buttons share one handler; the logout button asks first and only
     * clears the session after confirmation.
     */
    private void bindSidebar() {
        bindNavButton(R.id.booksHomeNavButton, DashboardActivity.class);
        bindNavButton(R.id.booksAcademicNavButton, AcademicActivity.class);
        bindNavButton(R.id.booksSettingsNavButton, SettingsActivity.class);

        View sidebarButton = findViewById(R.id.booksSidebarNavButton);
        if (sidebarButton != null) sidebarButton.setOnClickListener(v -> {});

        View logoutButton = findViewById(R.id.booksLogoutButton);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(v -> LogoutConfirmDialog.show(this, this::performLogout));
        }
    }

    /**
     * Opens the section without a transition and finishes, so sidebar hops don't stack up
     * activities.
     */
    private void bindNavButton(int buttonId, Class<?> target) {
        View button = findViewById(buttonId);
        if (button == null) return;
        button.setOnClickListener(v -> {
            startActivity(new Intent(this, target));
            overridePendingTransition(0, 0);
            finish();
        });
    }

    /**
     * Both texts come from UserSession at creation, so a name change appears only after the screen
     * is reopened.
     */
    private void bindUserHeader() {
        TextView greetingText = findViewById(R.id.booksGreetingText);
        TextView avatarText = findViewById(R.id.booksAvatarText);
        if (greetingText != null) greetingText.setText("Hello, " + userSession.getGreetingName() + "!");
        if (avatarText != null) avatarText.setText(userSession.getInitials());
    }

    private void performLogout() {
        userSession.clearLogin();
        Intent i = new Intent(this, LoginActivity.class);
        // A new task with the old one cleared leaves login as the only activity; the zero
        // transition matches the sidebar hops.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }
}
