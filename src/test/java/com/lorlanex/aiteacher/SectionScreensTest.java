package com.lorlanex.aiteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard, academic, books and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SectionScreensTest {

    private UserSession session;

    @Before
    public void logIn() {
        session = new UserSession(RuntimeEnvironment.getApplication());
        session.saveLogin("1", "9000000001", "secret1", "asha@example.com", "Asha Rao", 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertClickOpens(Activity activity, int id, Class<?> screen) {
        activity.findViewById(id).performClick();
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertLogoutAfterConfirming(Activity activity, int logoutId) {
        activity.findViewById(logoutId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.logoutConfirmButton).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(session.isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dashboardGreetsAndOpensEachPart() {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);

        assertEquals("Hello, Asha Rao!", text(dashboard, R.id.dashboardGreetingText));
        assertEquals("AR", text(dashboard, R.id.dashboardAvatarText));
        assertClickOpens(dashboard, R.id.continueLearningCard, TeacherActivity.class);
        assertClickOpens(dashboard, R.id.startLessonButton, TeacherActivity.class);
        assertClickOpens(dashboard, R.id.dashboardGeneralDoubtCard, BoardActivity.class);
        assertClickOpens(dashboard, R.id.dashboardAcademicNavButton, AcademicActivity.class);
        assertClickOpens(dashboard, R.id.dashboardBooksNavButton, BooksActivity.class);
        assertClickOpens(dashboard, R.id.dashboardSettingsNavButton, SettingsActivity.class);
    }

    @Test
    public void dashboardLogoutAsksFirstAndCancelKeepsTheSession() {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);

        dashboard.findViewById(R.id.dashboardLogoutButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.logoutCancelButton).performClick();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(session.isLoggedIn());
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        assertLogoutAfterConfirming(dashboard, R.id.dashboardLogoutButton);
    }

    @Test
    public void academicClassAndSubjectRevealTheChapters() {
        AcademicActivity academic = Robolectric.setupActivity(AcademicActivity.class);
        View chapters = academic.findViewById(R.id.academicChapterSection);
        assertEquals("Class 8 Subjects", text(academic, R.id.selectedClassLabel));
        assertEquals(View.GONE, chapters.getVisibility());

        academic.findViewById(R.id.class5Card).performClick();
        academic.findViewById(R.id.subjectScienceCard).performClick();

        assertEquals("Class 5 Subjects", text(academic, R.id.selectedClassLabel));
        assertEquals("Science Chapters", text(academic, R.id.chapterSectionTitle));
        assertEquals(View.VISIBLE, chapters.getVisibility());

        academic.findViewById(R.id.chapterThreeButton).performClick();
        academic.findViewById(R.id.chapterThreePrimaryButton).performClick();
        assertNull(shadowOf(academic).getNextStartedActivity());

        academic.findViewById(R.id.subjectMathCard).performClick();
        assertEquals("Mathematics Chapters", text(academic, R.id.chapterSectionTitle));
        academic.findViewById(R.id.chapterOnePrimaryButton).performClick();
        Intent lesson = shadowOf(academic).getNextStartedActivity();
        assertEquals("Mathematics", lesson.getStringExtra("subject_name"));
        assertEquals("Mathematics • Light and Reflection", lesson.getStringExtra("lesson_title"));
        assertEquals("Light and Reflection", lesson.getStringExtra("chapter_name"));
        assertEquals("Class 5", lesson.getStringExtra("standard_name"));

        academic.findViewById(R.id.class9Card).performClick();
        assertEquals("Class 9 Subjects", text(academic, R.id.selectedClassLabel));
        assertEquals(View.GONE, chapters.getVisibility());
    }

    @Test
    public void academicNavigatesAndLogsOut() {
        AcademicActivity academic = Robolectric.setupActivity(AcademicActivity.class);
        assertEquals("AR", text(academic, R.id.academicAvatarText));
        assertClickOpens(academic, R.id.academicBooksNavButton, BooksActivity.class);
        assertClickOpens(academic, R.id.academicSettingsNavButton, SettingsActivity.class);

        assertLogoutAfterConfirming(academic, R.id.academicLogoutButton);
    }

    @Test
    public void booksGreetsNavigatesAndLogsOut() {
        BooksActivity books = Robolectric.setupActivity(BooksActivity.class);
        assertEquals("Hello, Asha Rao!", text(books, R.id.booksGreetingText));
        assertEquals("AR", text(books, R.id.booksAvatarText));
        assertClickOpens(books, R.id.booksHomeNavButton, DashboardActivity.class);
        assertClickOpens(books, R.id.booksAcademicNavButton, AcademicActivity.class);
        assertClickOpens(books, R.id.booksSettingsNavButton, SettingsActivity.class);

        assertLogoutAfterConfirming(Robolectric.setupActivity(BooksActivity.class), R.id.booksLogoutButton);
    }

    @Test
    public void settingsGreetsNavigatesAndLogsOut() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Hello, Asha Rao!", text(settings, R.id.settingsGreetingText));
        assertEquals("AR", text(settings, R.id.settingsAvatarText));
        assertClickOpens(settings, R.id.settingsHomeNavButton, DashboardActivity.class);
        assertClickOpens(settings, R.id.settingsAcademicNavButton, AcademicActivity.class);
        assertClickOpens(settings, R.id.settingsBooksNavButton, BooksActivity.class);

        assertLogoutAfterConfirming(Robolectric.setupActivity(SettingsActivity.class), R.id.settingsLogoutButton);
    }
}
