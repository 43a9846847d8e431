/*
 * Runs the academic screen: the user picks a class card, then a subject card, which reveals an
 * animated chapter section, and lesson buttons open BoardActivity with the lesson details as
 * intent extras. Two fields, selectedClassName and selectedSubjectName, are shared state: the
 * selection methods write them and the launch click handlers read them only at click time.
 * onCreate must look up the labels and the chapter container before it calls setupSubjectCards and
 * updateSelectedClass, because both use those fields. Changing the class always resets the subject
 * through clearSubjectSelection. Sidebar buttons go home, open books or settings, or log out after
 * a confirmation dialog.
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

public class AcademicActivity extends AppCompatActivity {

    /**
     * Keys under which bindBoardLaunch puts the lesson details into the intent for BoardActivity.
     */
    private static final String EXTRA_LESSON_TITLE = "lesson_title";
    private static final String EXTRA_SUBJECT_NAME = "subject_name";
    private static final String EXTRA_STANDARD_NAME = "standard_name";
    private static final String EXTRA_CHAPTER_NAME = "chapter_name";
    private static final String EXTRA_LANGUAGE_NAME = "language_name";

    /**
     * Class cards are matched by id, not by position, so their order here has no effect; cards
     * missing from the layout are skipped wherever this array is walked.
     */
    private final int[] classCardIds = {
            R.id.class1Card, R.id.class2Card, R.id.class3Card, R.id.class4Card,
            R.id.class5Card, R.id.class6Card, R.id.class7Card, R.id.class8Card,
            R.id.class9Card, R.id.class10Card, R.id.class11Card, R.id.class12Card
    };

    /**
     * switchSubjectCardBackground and getSubjectNameForId map each of these ids to a drawable pair
     * and a name, and both treat any unmatched id the same as the General Knowledge card.
     */
    private final int[] subjectCardIds = {
            R.id.subjectMathCard,
            R.id.subjectScienceCard,
            R.id.subjectEnglishCard,
            R.id.subjectSocialScienceCard,
            R.id.subjectComputerCard,
            R.id.subjectHindiCard,
            R.id.subjectGkCard
    };

    private TextView selectedClassLabel;
    private TextView selectedClassSubLabel;
    private TextView chapterSectionTitle;
    private TextView chapterSectionSubtitle;
    private View chapterSectionContainer;

    /**
     * Matches the Class 8 card that onCreate selects first, and the fallback for a class card that
     * has no content description.
     */
    private String selectedClassName = "Class 8";
    /**
     * Empty until a subject card is tapped, and emptied again whenever the class changes.
     */
    private String selectedSubjectName = "";

    private UserSession userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content is drawn edge to edge, and the insets listener below pads the root by the
        // system bar sizes so content is not drawn under the status or navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_academic);

        // Must be created before bindUserHeader, which reads the initials from it.
        userSession = new UserSession(this);

        View root = findViewById(R.id.academicRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // The insets are returned unconsumed, so they still reach the child views.
            return insets;
        });

        // These lookups must come before setupSubjectCards and updateSelectedClass, which read
        // these fields.
        selectedClassLabel = findViewById(R.id.selectedClassLabel);
        selectedClassSubLabel = findViewById(R.id.selectedClassSubLabel);
        chapterSectionTitle = findViewById(R.id.chapterSectionTitle);
        chapterSectionSubtitle = findViewById(R.id.chapterSectionSubtitle);
        chapterSectionContainer = findViewById(R.id.academicChapterSection);

        bindUserHeader();
        setupClassCards();
        setupSubjectCards();
        // Sets the starting state: the Class 8 card is highlighted, the labels are filled in, and
        // clearSubjectSelection hides the chapter section.
        updateSelectedClass(R.id.class8Card, "Class 8");
        setupSidebarNavigation();

        // Buttons that pass a subject use their title as it is. The chapter buttons pass null and
        // take the selected subject when they are clicked.
        bindBoardLaunch(R.id.heroContinueButton, "Science • Light and Reflection", "Science");
        bindBoardLaunch(R.id.subjectMathButton, "Mathematics • Linear Equations", "Mathematics");
        bindBoardLaunch(R.id.subjectScienceButton, "Science • Light and Reflection", "Science");
        bindBoardLaunch(R.id.subjectEnglishButton, "English • Reading Comprehension", "English");
        bindBoardLaunch(R.id.subjectSocialScienceButton, "Social Science • The Delhi Sultanate", "Social Science");
        bindBoardLaunch(R.id.subjectComputerButton, "Computer Science • Introduction to Algorithms", "Computer Science");
        bindBoardLaunch(R.id.subjectHindiButton, "Hindi • Vyavaharik Vyakaran", "Hindi");
        bindBoardLaunch(R.id.subjectGkButton, "General Knowledge • The Human Body", "General Knowledge");
        bindBoardLaunch(R.id.chapterOneButton, "Light and Reflection", null);
        bindBoardLaunch(R.id.chapterTwoButton, "Mirrors Around Us", null);

        bindBoardLaunch(R.id.chapterOnePrimaryButton, "Light and Reflection", null);
        bindBoardLaunch(R.id.chapterTwoPrimaryButton, "Mirrors Around Us", null);

        // The third chapter buttons are made inert: the listener is removed and they are neither
        // clickable nor focusable, so tapping them launches nothing.
        View chapterThreeButton = findViewById(R.id.chapterThreeButton);
        if (chapterThreeButton != null) {
            chapterThreeButton.setOnClickListener(null);
            chapterThreeButton.setClickable(false);
            chapterThreeButton.setFocusable(false);
        }

        View chapterThreePrimaryButton = findViewById(R.id.chapterThreePrimaryButton);
        if (chapterThreePrimaryButton != null) {
            chapterThreePrimaryButton.setOnClickListener(null);
            chapterThreePrimaryButton.setClickable(false);
            chapterThreePrimaryButton.setFocusable(false);
        }
    }

    private void setupSidebarNavigation() {
        View homeButton = findViewById(R.id.academicHomeNavButton);
        if (homeButton != null) {
            // Home only finishes this activity. overridePendingTransition(0, 0) turns off the
            // transition animation here and in the other sidebar actions.
            homeButton.setOnClickListener(v -> {
                finish();
                overridePendingTransition(0, 0);
            });
        }

        View sidebarToggle = findViewById(R.id.academicSidebarNavButton);
        if (sidebarToggle != null) {
            sidebarToggle.setOnClickListener(v -> {
                // Already on Academic screen.
            });
        }

        View booksButton = findViewById(R.id.academicBooksNavButton);
        if (booksButton != null) {
            booksButton.setOnClickListener(v -> {
                // Books and settings open on top of this activity instead of replacing it.
                startActivity(new Intent(this, BooksActivity.class));
                overridePendingTransition(0, 0);
            });
        }

        View settingsButton = findViewById(R.id.academicSettingsNavButton);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(v -> {
                startActivity(new Intent(this, SettingsActivity.class));
                overridePendingTransition(0, 0);
            });
        }

        View logoutButton = findViewById(R.id.academicLogoutButton);
        if (logoutButton != null) {
            // performLogout is passed as the callback, so logout runs only if the dialog calls it
            // back.
            logoutButton.setOnClickListener(v -> LogoutConfirmDialog.show(this, this::performLogout));
        }
    }

    private void bindUserHeader() {
        TextView greetingText = findViewById(R.id.academicGreetingText);
        TextView avatarText = findViewById(R.id.academicAvatarText);

        if (greetingText != null) {
            // The greeting is the fixed word "Academic"; the avatar shows the initials from the
            // session.
            greetingText.setText("Academic");
        }

        if (avatarText != null) {
            avatarText.setText(userSession.getInitials());
        }
    }

    private void setupClassCards() {
        for (int classCardId : classCardIds) {
            View classCard = findViewById(classCardId);
            if (classCard == null) continue;

            // The class name comes from the card's content description at click time. A card
            // without one is still highlighted by its own id, but it is labelled "Class 8".
            classCard.setOnClickListener(v -> {
                CharSequence contentDescription = v.getContentDescription();
                String className = contentDescription == null ? "Class 8" : contentDescription.toString();
                updateSelectedClass(v.getId(), className);
            });
        }
    }

    private void setupSubjectCards() {
        for (int subjectCardId : subjectCardIds) {
            View subjectCard = findViewById(subjectCardId);
            if (subjectCard == null) continue;

            subjectCard.setOnClickListener(v -> selectSubject(v.getId()));
        }

        if (chapterSectionContainer != null) {
            chapterSectionContainer.setVisibility(View.GONE);
            chapterSectionContainer.setAlpha(0f);
            chapterSectionContainer.setTranslationY(-24f);
        }
    }

    /**
     * Stores the class and restyles every class card. The card whose id matches gets the selected
     * drawable, 10dp elevation and, if it is a TextView, white text. The others get the plain
     * drawable, no elevation and the primary text colour. Then it updates both labels and clears
     * the subject, so a subject picked under the previous class is dropped and the chapter section
     * is hidden again.
     */
    private void updateSelectedClass(int selectedId, String className) {
        selectedClassName = className;

        for (int classCardId : classCardIds) {
            View classCard = findViewById(classCardId);
            if (classCard == null) continue;

            boolean selected = classCardId == selectedId;
            classCard.setBackgroundResource(selected
                    ? R.drawable.bg_academic_class_selected
                    : R.drawable.bg_academic_class_card);
            // For example, 10dp at a display density of 2.0 gives 20 pixels.
            classCard.setElevation(dpToPx(selected ? 10 : 0));

            if (classCard instanceof TextView) {
                ((TextView) classCard).setTextColor(selected ? 0xFFFFFFFF : getColor(R.color.dashboard_text_primary));
            }
        }

        if (selectedClassLabel != null) {
            selectedClassLabel.setText(className + " Subjects");
        }

        if (selectedClassSubLabel != null) {
            selectedClassSubLabel.setText("Your " + className + " learning path is ready to continue.");
        }

        clearSubjectSelection();
    }

    /**
     * Empties the subject name, sets every subject card to its unselected drawable at 3dp
     * elevation, and hides the chapter section in the same transparent pose, 24 pixels up, that
     * showChapterSection animates from.
     */
    private void clearSubjectSelection() {
        selectedSubjectName = "";

        for (int subjectCardId : subjectCardIds) {
            View subjectCard = findViewById(subjectCardId);
            if (subjectCard != null) {
                switchSubjectCardBackground(subjectCardId, false);
            }
        }

        if (chapterSectionContainer != null) {
            chapterSectionContainer.setVisibility(View.GONE);
            chapterSectionContainer.setAlpha(0f);
            chapterSectionContainer.setTranslationY(-24f);
        }
    }

    /**
     * Restyles every subject card so that only the one matching the tapped id is selected, looks
     * up its name, sets the heading and subtitle, then reveals the chapters; for example, tapping
     * the Hindi card sets the title to "Hindi Chapters".
     */
    private void selectSubject(int selectedSubjectId) {
        for (int subjectCardId : subjectCardIds) {
            boolean selected = subjectCardId == selectedSubjectId;
            switchSubjectCardBackground(subjectCardId, selected);
        }

        selectedSubjectName = getSubjectNameForId(selectedSubjectId);

        if (chapterSectionTitle != null) {
            chapterSectionTitle.setText(selectedSubjectName + " Chapters");
        }

        if (chapterSectionSubtitle != null) {
            chapterSectionSubtitle.setText("Tap a chapter below to continue learning " + selectedSubjectName + ".");
        }

        showChapterSection();
    }

    /**
     * Each subject has its own pair of drawables, and a selected card is raised to 8dp against 3dp
     * otherwise. The General Knowledge card and any other id not tested here take the gold pair.
     */
    private void switchSubjectCardBackground(int cardId, boolean selected) {
        View subjectCard = findViewById(cardId);
        if (subjectCard == null) return;

        int backgroundRes;
        if (cardId == R.id.subjectMathCard) {
            backgroundRes = selected
                    ? R.drawable.bg_academic_subject_math_selected
                    : R.drawable.bg_dashboard_subject_math;
        } else if (cardId == R.id.subjectScienceCard) {
            backgroundRes = selected
                    ? R.drawable.bg_academic_subject_science_selected
                    : R.drawable.bg_dashboard_subject_science;
        } else if (cardId == R.id.subjectEnglishCard) {
            backgroundRes = selected
                    ? R.drawable.bg_academic_subject_english_selected
                    : R.drawable.bg_dashboard_subject_english;
        } else if (cardId == R.id.subjectSocialScienceCard) {
            backgroundRes = selected
                    ? R.drawable.bg_academic_subject_history_selected
                    : R.drawable.bg_dashboard_subject_history;
        } else if (cardId == R.id.subjectComputerCard) {
            backgroundRes = selected
                    ? R.drawable.bg_academic_subject_coding_selected
                    : R.drawable.bg_dashboard_subject_coding;
        } else if (cardId == R.id.subjectHindiCard) {
            backgroundRes = selected
                    ? R.drawable.bg_academic_subject_rose_selected
                    : R.drawable.bg_academic_subject_rose;
        } else {
            backgroundRes = selected
                    ? R.drawable.bg_academic_subject_gold_selected
                    : R.drawable.bg_academic_subject_gold;
        }

        subjectCard.setBackgroundResource(backgroundRes);
        subjectCard.setElevation(dpToPx(selected ? 8 : 3));
    }

    /**
     * Any id not matched above, including the General Knowledge card's, returns "General
     * Knowledge".
     */
    private String getSubjectNameForId(int cardId) {
        if (cardId == R.id.subjectMathCard) return "Mathematics";
        if (cardId == R.id.subjectScienceCard) return "Science";
        if (cardId == R.id.subjectEnglishCard) return "English";
        if (cardId == R.id.subjectSocialScienceCard) return "Social Science";
        if (cardId == R.id.subjectComputerCard) return "Computer Science";
        if (cardId == R.id.subjectHindiCard) return "Hindi";
        return "General Knowledge";
    }

    /**
     * A hidden section is made visible and reset to transparent and 24 pixels up before the
     * animation. If it is already visible, for example when the user switches subject, nothing is
     * reset and the 220 ms animation to full opacity and its resting position starts from its
     * current values.
     */
    private void showChapterSection() {
        if (chapterSectionContainer == null) return;

        if (chapterSectionContainer.getVisibility() != View.VISIBLE) {
            chapterSectionContainer.setVisibility(View.VISIBLE);
            chapterSectionContainer.setAlpha(0f);
            chapterSectionContainer.setTranslationY(-24f);
        }

        chapterSectionContainer.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(220)
                .start();
    }

    /**
     * The class is read at click time, not at bind time, so the board always gets the class chosen
     * most recently. A chapter button, bound with no subject, takes the subject selected most
     * recently and puts it before its chapter title. Buttons missing from the layout are skipped.
     */
    private void bindBoardLaunch(int buttonId, String title, String subjectName) {
        View button = findViewById(buttonId);
        if (button == null) return;

        button.setOnClickListener(v -> {
            // Example: chapterOneButton with Science selected gives subject "Science", lesson
            // title "Science • Light and Reflection" and chapter "Light and Reflection". A subject
            // button such as Mathematics keeps its title "Mathematics • Linear Equations"
            // unchanged.
            String subject = subjectName != null ? subjectName : selectedSubjectName;
            String lessonTitle = subjectName != null ? title : subject + " • " + title;
            Intent intent = new Intent(this, BoardActivity.class);
            intent.putExtra(EXTRA_LESSON_TITLE, lessonTitle);
            intent.putExtra(EXTRA_SUBJECT_NAME, subject);
            intent.putExtra(EXTRA_STANDARD_NAME, selectedClassName);
            intent.putExtra(EXTRA_CHAPTER_NAME, extractChapterName(lessonTitle));
            // Every launch from this screen sends the literal language "Hindi"; this handler does
            // not read AppConfig.
            intent.putExtra(EXTRA_LANGUAGE_NAME, "Hindi");

            startActivity(intent);
        });
    }

    /**
     * Returns the trimmed text between the first and second bullet, so "Science • Light and
     * Reflection" gives "Light and Reflection". A title with no bullet is returned trimmed, and
     * null gives "". With an empty subject, " • Mirrors Around Us" still gives "Mirrors Around
     * Us".
     */
    private String extractChapterName(String title) {
        if (title == null) return "";
        String[] parts = title.split("•");
        if (parts.length >= 2) {
            return parts[1].trim();
        }
        return title.trim();
    }

    /**
     * Multiplies by the display density and does not round, so the float goes straight to
     * setElevation.
     */
    private float dpToPx(int value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * After the login is cleared, LoginActivity starts with CLEAR_TASK and NEW_TASK, which removes
     * every activity in the task. Pressing back then cannot return to a logged-in screen.
     */
    private void performLogout() {
        userSession.clearLogin();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
