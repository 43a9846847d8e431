/*
 * Opens BoardActivity under Robolectric with a signed-in test account whose class is Class 7, then
 * checks what the board shows and starts. The tests cover lesson fields arriving from
 * AcademicActivity and DashboardActivity, the instruction shown once per login, the user menu, the
 * extras the start button passes on, and the face check's failure path. logIn runs before each
 * test, so every board opens signed in with the same name, mobile and class.
 */
package com.lorlanex.aiteacher;

import static com.lorlanex.aiteacher.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {

    private UserSession session;

    @Before
    public void logIn() {
        session = new UserSession(RuntimeEnvironment.getApplication());
        // The saved standard is Class 7, different from the Class 5 lessons elsewhere, so the
        // fallback test can tell the account's class from a lesson's.
        session.saveLogin("1", "9000000001", "secret1", "asha@example.com", "Asha Rao", 1);
        session.saveAcademicStandard("103", "Class 7");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setup takes the activity through create, start and resume, so onResume's camera logic also
     * runs in every test.
     */
    private static BoardActivity openBoard(Intent intent) {
        return Robolectric.buildActivity(BoardActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheLessonThatTheAcademicChapterButtonOpens() {
        // Clicking through class, subject and chapter produces the intent the board receives, so
        // this checks the two screens agree on extra names.
        AcademicActivity academic = Robolectric.setupActivity(AcademicActivity.class);
        academic.findViewById(R.id.class5Card).performClick();
        academic.findViewById(R.id.subjectScienceCard).performClick();
        academic.findViewById(R.id.chapterTwoButton).performClick();

        BoardActivity board = openBoard(shadowOf(academic).getNextStartedActivity());

        assertEquals("Science • Mirrors Around Us", text(board, R.id.boardLessonTitleText));
        assertEquals("Class 5", text(board, R.id.boardStandardControlValue));
        assertEquals("Science", text(board, R.id.boardSubjectControlValue));
        assertEquals("Mirrors Around Us", text(board, R.id.boardChapterControlValue));
        assertEquals("Hindi", text(board, R.id.boardLanguageControlValue));
    }

    @Test
    public void aGeneralDoubtFallsBackToTheAccountsClassAndTheBoardLanguage() {
        AppConfig.setBoardLanguage(RuntimeEnvironment.getApplication(), "English");
        AppConfig.setBoardBackgroundColor(RuntimeEnvironment.getApplication(), 0xFFFFF8E1);
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        dashboard.findViewById(R.id.generalDoubtStartButton).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // A general doubt sends every lesson extra as an empty string, which bindLesson treats
        // like a missing extra.
        for (String extra : new String[]{"lesson_title", "subject_name", "standard_name", "chapter_name", "language_name"}) {
            assertEquals("", intent.getStringExtra(extra));
        }

        BoardActivity board = openBoard(intent);

        assertEquals("Class 7", text(board, R.id.boardStandardControlValue));
        assertEquals("English", text(board, R.id.boardLanguageControlValue));
        assertEquals("", text(board, R.id.boardSubjectControlValue));
        // The background set in AppConfig must reach the root view as a plain colour drawable.
        assertEquals(0xFFFFF8E1, ((android.graphics.drawable.ColorDrawable) board.findViewById(R.id.boardRoot).getBackground()).getColor());
    }

    @Test
    public void theInstructionShowsOncePerLogin() {
        openBoard(new Intent());
        Dialog instruction = ShadowDialog.getLatestDialog();
        assertNotNull(instruction);
        assertTrue(AppConfig.hasSeenBoardInstruction(RuntimeEnvironment.getApplication()));

        // A second board in the same login shows no new dialog, so the latest dialog is still the
        // first one.
        openBoard(new Intent());
        assertSame(instruction, ShadowDialog.getLatestDialog());

        // The test expects clearLogin to reset the seen flag, so a third board after logging out
        // shows a fresh dialog.
        session.clearLogin();
        openBoard(new Intent());
        assertNotSame(instruction, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theUserMenuOpensSettingsAndLogsOutAfterConfirming() {
        BoardActivity board = openBoard(new Intent());
        // Initials come from the saved name; a two-word name gives two letters.
        assertEquals("AR", text(board, R.id.boardHeaderAvatarText));

        board.findViewById(R.id.boardHeaderAvatarText).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Asha Rao", ((TextView) menu.findViewById(R.id.userMenuNameText)).getText().toString());
        assertEquals("9000000001", ((TextView) menu.findViewById(R.id.userMenuUsernameText)).getText().toString());
        menu.findViewById(R.id.userMenuSettingsRow).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());

        board.findViewById(R.id.boardHeaderAvatarText).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.userMenuLogoutRow).performClick();
        // Choosing logout must close the popup before the confirm dialog appears. Confirming then
        // starts login with a cleared task and signs the session out.
        assertFalse(popup.isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.logoutConfirmButton).performClick();

        Intent login = shadowOf(board).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void startLessonOpensTheTeacherForThisLesson() {
        // The extras differ from the account's values, so the teacher intent must carry the
        // lesson's class, subject and language, not the fallbacks.
        Intent lesson = new Intent()
                .putExtra("lesson_title", "Mathematics • Linear Equations")
                .putExtra("subject_name", "Mathematics")
                .putExtra("standard_name", "Class 8")
                .putExtra("language_name", "English");
        BoardActivity board = openBoard(lesson);

        board.findViewById(R.id.startLessonButton).performClick();

        Intent teacher = shadowOf(board).getNextStartedActivity();
        assertEquals(TeacherActivity.class.getName(), teacher.getComponent().getClassName());
        assertEquals("Class 8", teacher.getStringExtra("extra_standard"));
        assertEquals("Mathematics", teacher.getStringExtra("extra_subject"));
        assertEquals("English", teacher.getStringExtra("extra_language"));
    }

    @Test
    public void withTheCameraAllowedTheFaceCheckRunsAndReportsThatThereIsNoCamera() throws Exception {
        // With the permission granted, onResume starts the check directly instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openBoard(new Intent());

        // Five seconds of main-looper time let the manager try to use the camera. The test then
        // expects the failure to reach onError, which logs under the BoardActivity tag with the
        // exception attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        waitFor(() -> ShadowLog.getLogsForTag("BoardActivity").stream()
                .anyMatch(log -> log.msg.equals("Face check failed") && log.throwable != null));
    }
}
