/*
 * Runs the home screen shown after login. It draws edge to edge, padding the root by the system
 * bar insets, and fills the header from the stored session. It then wires buttons that open the
 * teacher, academic, books, settings and board screens. The board opens with every lesson-context
 * extra blank. Logout goes through a confirm dialog, clears the session and restarts the login
 * screen in a fresh task. Each view lookup is null-checked, so a layout without one of these ids
 * still loads.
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

/**
 * DashboardActivity – central hub after login.
 */
public class DashboardActivity extends AppCompatActivity {

    /**
     * Keys for the extras put on the board intent. The receiving screen has to read the same names
     * for the values to arrive.
     */
    private static final String EXTRA_LESSON_TITLE = "lesson_title";
    private static final String EXTRA_SUBJECT_NAME = "subject_name";
    private static final String EXTRA_STANDARD_NAME = "standard_name";
    private static final String EXTRA_CHAPTER_NAME = "chapter_name";
    private static final String EXTRA_LANGUAGE_NAME = "language_name";

    /**
     * Created in onCreate before bindUserHeader reads it, and used again by performLogout.
     */
    private UserSession userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets content draw under the status and navigation bars. The insets listener below adds
        // them back as padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_dashboard);

        userSession = new UserSession(this);

        View root = findViewById(R.id.dashboardRoot);
        // Padding equals the system bar sizes, so a 24px status bar gives 24px top padding.
        // Returning the insets unconsumed lets child views still see them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        // Must come after userSession is assigned, because the header reads the greeting name and
        // initials from it.
        bindUserHeader();

        // ── Button wiring ─────────────────────────────────────────────────
        View.OnClickListener goLearn = v -> startActivity(new Intent(this, TeacherActivity.class));

        // The card and the start button share one listener, and each is null-checked separately.
        View card = findViewById(R.id.continueLearningCard);
        if (card != null) card.setOnClickListener(goLearn);

        View btn = findViewById(R.id.startLessonButton);
        if (btn != null) btn.setOnClickListener(goLearn);

        bindSidebar();
    }

    private void bindSidebar() {
        View academicNav = findViewById(R.id.dashboardAcademicNavButton);
        if (academicNav != null) {
            academicNav.setOnClickListener(v -> {
                Intent intent = new Intent(this, AcademicActivity.class);
                startActivity(intent);
                // Passing zero for both animations switches screens with no transition.
                overridePendingTransition(0, 0);
            });
        }

        View booksNav = findViewById(R.id.dashboardBooksNavButton);
        if (booksNav != null) {
            booksNav.setOnClickListener(v -> {
                startActivity(new Intent(this, BooksActivity.class));
                overridePendingTransition(0, 0);
            });
        }

        View settingsNav = findViewById(R.id.dashboardSettingsNavButton);
        if (settingsNav != null) {
            settingsNav.setOnClickListener(v -> {
                startActivity(new Intent(this, SettingsActivity.class));
                overridePendingTransition(0, 0);
            });
        }

        View generalDoubtCard = findViewById(R.id.dashboardGeneralDoubtCard);
        View generalDoubtStart = findViewById(R.id.generalDoubtStartButton);

        // Every context extra is put as an empty string rather than left out. The board intent
        // therefore carries an explicit blank lesson, subject, standard, chapter and language.
        View.OnClickListener openGeneralDoubt = v -> {
            Intent intent = new Intent(this, BoardActivity.class);
            intent.putExtra(EXTRA_LESSON_TITLE, "");
            intent.putExtra(EXTRA_SUBJECT_NAME, "");
            intent.putExtra(EXTRA_STANDARD_NAME, "");
            intent.putExtra(EXTRA_CHAPTER_NAME, "");
            intent.putExtra(EXTRA_LANGUAGE_NAME, "");
            startActivity(intent);
            overridePendingTransition(0, 0);
        };

        if (generalDoubtStart != null) generalDoubtStart.setOnClickListener(openGeneralDoubt);
        if (generalDoubtCard != null) generalDoubtCard.setOnClickListener(openGeneralDoubt);

        View logoutNav = findViewById(R.id.dashboardLogoutButton);
        if (logoutNav != null) {
            // performLogout is handed to the dialog as the action to run. Nothing is cleared at
            // the moment of the tap.
            logoutNav.setOnClickListener(v -> LogoutConfirmDialog.show(this, this::performLogout));
        }
    }

    private void bindUserHeader() {
        TextView greeting = findViewById(R.id.dashboardGreetingText);
        TextView avatar = findViewById(R.id.dashboardAvatarText);

        if (greeting != null) {
            // A greeting name of X shows as "Hello, X!", while the avatar shows the session's
            // initials.
            greeting.setText("Hello, " + userSession.getGreetingName() + "!");
        }
        if (avatar != null) {
            avatar.setText(userSession.getInitials());
        }
    }

    private void performLogout() {
        // The stored login is cleared before LoginActivity starts. CLEAR_TASK with NEW_TASK drops
        // every activity in the task, so Back cannot return to this dashboard, and finish() closes
        // it as well.
        userSession.clearLogin();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
