package com.lorlanex.aiteacher;

import static com.lorlanex.aiteacher.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TeacherActivityTest {

    private static final String QUESTION = "Please explain how light travels all the way from the sun to the earth"
            + " and why we see the colours of the rainbow in the evening sky after it rains";

    @Before
    public void deviceStandIns() throws Exception {
        TestSupport.startStandIn();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(recognizer);
        packageManager.addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static TeacherActivity open(String standard, String subject, String language) {
        Intent lesson = new Intent(RuntimeEnvironment.getApplication(), TeacherActivity.class)
                .putExtra("extra_standard", standard)
                .putExtra("extra_subject", subject)
                .putExtra("extra_language", language);
        TeacherActivity teacher = Robolectric.buildActivity(TeacherActivity.class, lesson).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return teacher;
    }

    private static void speak(String words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    private static String text(TeacherActivity teacher, int id) {
        return ((TextView) teacher.findViewById(id)).getText().toString();
    }

    /** Whether the screen has a speech recognition session running. */
    private static boolean listening(TeacherActivity teacher) {
        try {
            Field listening = TeacherActivity.class.getDeclaredField("isListening");
            listening.setAccessible(true);
            return listening.getBoolean(teacher);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks an option as the dropdown does: it shows the option's text and tells the listener. */
    private static void choose(AutoCompleteTextView dropdown, int position) {
        ListView options = new ListView(dropdown.getContext());
        options.setAdapter(dropdown.getAdapter());
        dropdown.setText(options.getItemAtPosition(position).toString(), false);
        dropdown.getOnItemClickListener().onItemClick(options, null, position, position);
    }

    private static int sampleRate(File wav) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            file.seek(24);
            return Integer.reverseBytes(file.readInt());
        }
    }

    @Test
    public void aSpokenQuestionIsAnsweredAloudCaptionedAndTypedOnTheWhiteboard() throws Exception {
        TeacherActivity teacher = open("Class 5", "Science", "Hindi");
        assertTrue(listening(teacher));
        choose(teacher.findViewById(R.id.teacherTtsProviderInput), 1);
        assertEquals("TTS 2", text(teacher, R.id.teacherTtsProviderInput));

        speak(QUESTION);

        waitFor(() -> text(teacher, R.id.teacherLiveCaptionText).contains("Let us learn it in Hindi for Class 5 Science."));
        assertTrue(text(teacher, R.id.teacherLiveCaptionText).startsWith("You asked: " + QUESTION + "."));
        assertEquals("Speaking", text(teacher, R.id.teacherStatusText));
        File[] chunks = teacher.getCacheDir().listFiles((dir, name) -> name.startsWith("teacher_tts_"));
        assertEquals(2, chunks.length);
        for (File chunk : chunks) {
            assertEquals(24000, sampleRate(chunk));
        }

        waitFor(() -> text(teacher, R.id.teacherWhiteboardNativeText).endsWith("2. Explain it back in Hindi."));
        assertTrue(text(teacher, R.id.teacherWhiteboardNativeText).startsWith("Science for Class 5"));
        waitFor(() -> teacher.findViewById(R.id.teacherLiveCaptionText).getVisibility() == View.GONE);
        assertEquals("Listening", text(teacher, R.id.teacherStatusText));
        assertTrue(listening(teacher));
    }

    @Test
    public void choosingAClassRebuildsTheSubjectList() {
        TeacherActivity teacher = open("Class 5", "Mathematics", "Hindi");
        AutoCompleteTextView subject = teacher.findViewById(R.id.teacherSubjectInput);
        assertEquals("Mathematics", subject.getText().toString());

        choose(teacher.findViewById(R.id.teacherStandardInput), 11);

        assertEquals("Select Subject", subject.getText().toString());
        String[] subjects = new String[subject.getAdapter().getCount()];
        for (int i = 0; i < subjects.length; i++) subjects[i] = subject.getAdapter().getItem(i).toString();
        ArrayList<String> expected = new ArrayList<>(Arrays.asList("Select Subject"));
        expected.addAll(Arrays.asList(teacher.getResources().getStringArray(R.array.subjects_class_11_12)));
        assertArrayEquals(expected.toArray(), subjects);
    }

    @Test
    public void muteStopsListeningAndUnmuteResumesIt() throws Exception {
        TeacherActivity teacher = open("Class 5", "Science", "Hindi");
        ImageView icon = teacher.findViewById(R.id.teacherMuteIcon);

        teacher.findViewById(R.id.teacherMuteContainer).performClick();
        assertFalse(listening(teacher));
        assertEquals(R.drawable.ic_volume_down, shadowOf(icon.getDrawable()).getCreatedFromResId());

        teacher.findViewById(R.id.teacherMuteContainer).performClick();
        assertTrue(listening(teacher));
        assertEquals(R.drawable.ic_volume_up, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFailingTutorCallIsToldAndListeningResumes() throws Exception {
        TeacherActivity teacher = open("Class 5", "Science", "Klingon");

        speak("What is light?");

        waitFor(() -> "Tutor API failed.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> listening(teacher));
    }
}
