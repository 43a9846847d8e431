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
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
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
import java.util.concurrent.atomic.AtomicBoolean;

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

    @After
    public void quietMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    private static ActivityController<TeacherActivity> lesson(String standard, String subject, String language) {
        Intent lesson = new Intent(RuntimeEnvironment.getApplication(), TeacherActivity.class)
                .putExtra("extra_standard", standard)
                .putExtra("extra_subject", subject)
                .putExtra("extra_language", language);
        ActivityController<TeacherActivity> controller = Robolectric.buildActivity(TeacherActivity.class, lesson).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller;
    }

    private static TeacherActivity open(String standard, String subject, String language) {
        return lesson(standard, subject, language).get();
    }

    /** The microphone that the barge-in monitor reads: a loud voice while the flag is set, else silence. */
    private static void microphone(AtomicBoolean loud) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stopped) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(audio, offset, offset + size, loud.get() ? (short) 16000 : 0);
                return size;
            }
        });
    }

    private static long logged(String message) {
        return ShadowLog.getLogsForTag("TeacherActivity").stream().filter(log -> log.msg.startsWith(message)).count();
    }

    private static void setField(TeacherActivity teacher, String name, Object value) throws ReflectiveOperationException {
        Field field = TeacherActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(teacher, value);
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
        assertEquals("only the chunk that plays is kept", 1, chunks.length);
        assertEquals(24000, sampleRate(chunks[0]));

        waitFor(() -> text(teacher, R.id.teacherWhiteboardNativeText).endsWith("2. Explain it back in Hindi."));
        assertTrue(text(teacher, R.id.teacherWhiteboardNativeText).startsWith("Science for Class 5"));
        waitFor(() -> teacher.findViewById(R.id.teacherLiveCaptionText).getVisibility() == View.GONE);
        assertEquals("Listening", text(teacher, R.id.teacherStatusText));
        assertTrue(listening(teacher));
        assertEquals(2, logged("TTS playback file="));
        assertEquals(0, teacher.getCacheDir().listFiles((dir, name) -> name.startsWith("teacher_tts_")).length);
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
    public void listeningResumesAfterAPauseInTheChosenLanguage() {
        ActivityController<TeacherActivity> controller = lesson("Class 5", "Science", "Hindi");
        TeacherActivity teacher = controller.get();
        choose(teacher.findViewById(R.id.teacherLanguageInput), 1);

        controller.pause().resume();

        assertTrue(listening(teacher));
        Intent session = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals("en-IN", session.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void loudSoundWhileMutedDoesNotCutTheAnswerOff() throws Exception {
        AtomicBoolean loud = new AtomicBoolean();
        microphone(loud);
        TeacherActivity teacher = open("Class 5", "Science", "Hindi");
        speak(QUESTION);
        waitFor(() -> logged("TTS playback file=") == 1);

        teacher.findViewById(R.id.teacherMuteContainer).performClick();
        loud.set(true);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        loud.set(false);
        teacher.findViewById(R.id.teacherMuteContainer).performClick();

        waitFor(() -> listening(teacher));
        assertEquals(0, logged("Barge-in detected"));
    }

    @Test
    public void aRefusedQuestionAfterABargeInDropsTheOldAnswerAndListens() throws Exception {
        microphone(new AtomicBoolean(true));
        TeacherActivity teacher = open("Class 5", "Science", "Hindi");
        speak(QUESTION);
        waitFor(() -> logged("Barge-in detected") > 0 && listening(teacher));

        setField(teacher, "selectedLanguage", "Klingon");
        speak("What is light?");

        waitFor(() -> "Tutor API failed.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> listening(teacher));
    }

    @Test
    public void aFailingTutorCallIsToldAndListeningResumes() throws Exception {
        TeacherActivity teacher = open("Class 5", "Science", "Klingon");

        speak("What is light?");

        waitFor(() -> "Tutor API failed.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> listening(teacher));
    }
}
