/*
 * Shows a lesson chosen on another screen, forwards its class, subject and language to
 * TeacherActivity, and runs a FaceCheckManager only while the screen is resumed. onCreate uses
 * bindLesson to copy the lesson extras into three fields, which the start button reads when it is
 * clicked. It then builds the face check from the signed-in user's details and shows a one-time
 * instruction. onResume starts the check or asks for the camera, onPause stops it and onDestroy
 * closes it. The manager reports back through the four StatusCallback methods, which show toasts
 * or write to the log.
 */
package com.lorlanex.aiteacher;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lorlanex.aiteacher.facecheck.FaceCheckManager;
import com.lorlanex.aiteacher.facecheck.PermissionManager;

/**
 * The lesson board: shows the lesson it was opened with, opens the AI teacher for it and runs the
 * face check while it is in front.
 */
public class BoardActivity extends AppCompatActivity implements FaceCheckManager.StatusCallback {

    /**
     * Extra keys read by bindLesson; callers and tests use the same literal strings, so renaming
     * one breaks the lesson hand-off silently.
     */
    private static final String TAG = "BoardActivity";
    private static final String EXTRA_LESSON_TITLE = "lesson_title";
    private static final String EXTRA_SUBJECT_NAME = "subject_name";
    private static final String EXTRA_STANDARD_NAME = "standard_name";
    private static final String EXTRA_CHAPTER_NAME = "chapter_name";
    private static final String EXTRA_LANGUAGE_NAME = "language_name";

    /**
     * Created before bindLesson runs, because the class fallback and the header initials both read
     * from it.
     */
    private UserSession userSession;
    private FaceCheckManager faceCheckManager;
    private PermissionManager permissionManager;
    /**
     * Filled once by bindLesson and read by the start button at click time, so the teacher always
     * gets the values shown on the board.
     */
    private String standard;
    private String subject;
    private String language;

    /**
     * Registered as a field initializer because an activity must register result launchers before
     * it is started. The check starts only on a grant, so a refusal leaves it off until the next
     * onResume. faceCheckManager is assigned in onCreate, before any result can arrive.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) faceCheckManager.start();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draws behind the system bars; the insets listener below pads the root by the bar sizes
        // so content stays visible.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_board);

        userSession = new UserSession(this);

        View root = findViewById(R.id.boardRoot);
        root.setBackgroundColor(AppConfig.getBoardBackgroundColor(this));
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        bindLesson();

        TextView avatar = findViewById(R.id.boardHeaderAvatarText);
        avatar.setText(userSession.getInitials());
        avatar.setOnClickListener(this::showUserMenu);

        findViewById(R.id.startLessonButton).setOnClickListener(v -> {
            Intent intent = new Intent(this, TeacherActivity.class);
            intent.putExtra("extra_standard", standard);
            intent.putExtra("extra_subject", subject);
            intent.putExtra("extra_language", language);
            startActivity(intent);
        });

        // The language is passed as a lambda, so the manager reads the current board-language
        // setting each time it asks rather than a copy taken here.
        faceCheckManager = new FaceCheckManager(this, this, () -> AppConfig.getBoardLanguage(this), this,
                userSession.getUsername(), AppSession.getId(), userSession.getName());
        permissionManager = new PermissionManager(this, cameraPermissionLauncher);

        // The flag is set as soon as the dialog is shown, not when OK is tapped, so dismissing it
        // any other way still counts as seen.
        if (!AppConfig.hasSeenBoardInstruction(this)) {
            new AlertDialog.Builder(this)
                    .setMessage("Tap \"Start lesson with AI Teacher\" to learn this lesson by voice. "
                            + "Stay in front of the camera while you study.")
                    .setPositiveButton("OK", null)
                    .show();
            AppConfig.setBoardInstructionSeen(this, true);
        }
    }

    /**
     * Empty or absent extras fall back: the class to the account's standard and the language to
     * the board language.
     */
    private void bindLesson() {
        Intent intent = getIntent();
        // With no standard extra, the account's class is used; for an account saved with Class 7,
        // an intent without extras shows Class 7.
        standard = safeText(intent.getStringExtra(EXTRA_STANDARD_NAME), userSession.getStandard());
        subject = safeText(intent.getStringExtra(EXTRA_SUBJECT_NAME), "");
        language = safeText(intent.getStringExtra(EXTRA_LANGUAGE_NAME), AppConfig.getBoardLanguage(this));

        ((TextView) findViewById(R.id.boardLessonTitleText)).setText(safeText(intent.getStringExtra(EXTRA_LESSON_TITLE), ""));
        ((TextView) findViewById(R.id.boardStandardControlValue)).setText(standard);
        ((TextView) findViewById(R.id.boardSubjectControlValue)).setText(subject);
        ((TextView) findViewById(R.id.boardChapterControlValue)).setText(safeText(intent.getStringExtra(EXTRA_CHAPTER_NAME), ""));
        ((TextView) findViewById(R.id.boardLanguageControlValue)).setText(language);
    }

    /**
     * Inflated without a parent since the popup supplies the window. The popup is focusable, so it
     * takes input while open.
     */
    private void showUserMenu(View anchor) {
        View menu = LayoutInflater.from(this).inflate(R.layout.popup_board_user_menu, null);
        PopupWindow popup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ((TextView) menu.findViewById(R.id.userMenuNameText)).setText(userSession.getGreetingName());
        ((TextView) menu.findViewById(R.id.userMenuUsernameText)).setText(userSession.getUsername());
        menu.findViewById(R.id.userMenuSettingsRow).setOnClickListener(v -> {
            // The popup is dismissed before leaving or opening the dialog, so it doesn't stay over
            // the next screen.
            popup.dismiss();
            startActivity(new Intent(this, SettingsActivity.class));
        });
        menu.findViewById(R.id.userMenuLogoutRow).setOnClickListener(v -> {
            popup.dismiss();
            LogoutConfirmDialog.show(this, this::performLogout);
        });
        popup.showAsDropDown(anchor);
    }

    private void performLogout() {
        userSession.clearLogin();
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes this board and every activity under it, so Back from login
        // can't return to a signed-out board.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the front, pairing with the stop in onPause so the camera is
        // used only while the board is visible.
        if (permissionManager.hasCameraPermission()) {
            faceCheckManager.start();
        } else {
            permissionManager.requestCameraPermissionOnce();
        }
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause so the check ends while the activity is still in a resumed
        // state.
        faceCheckManager.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        faceCheckManager.close();
        super.onDestroy();
    }

    @Override
    public void onStudentPresent() {
        Toast.makeText(this, "Welcome back! Let's continue.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScold(int count, String sentence) {
        // A blank or missing sentence from the manager falls back to a fixed reminder; the count
        // is not shown.
        Toast.makeText(this, safeText(sentence, "We can't see you. Please sit in front of the screen."),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCountChanged(int count) {
        Log.d(TAG, "No-face count=" + count);
    }

    @Override
    public void onError(Exception exception) {
        Log.e(TAG, "Face check failed", exception);
    }

    /**
     * Null or whitespace-only input gives the fallback; anything else is trimmed, so "  Science "
     * becomes "Science" and "   " becomes the fallback.
     */
    private static String safeText(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
