package com.lorlanex.aiteacher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.google.android.material.button.MaterialButton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherActivity extends AppCompatActivity {

    private static final String TAG = "TeacherActivity";

    /**
     * Request code matched in onRequestPermissionsResult; it only has to be unique among this
     * activity's permission requests.
     */
    private static final int REQ_RECORD_AUDIO = 503;

    /**
     * Placeholder rows shown first in the class and subject dropdowns. sanitizeHeaderValue maps
     * them back to an empty selection, so they must match the dropdown text exactly apart from
     * letter case.
     */
    private static final String HEADER_SELECT_CLASS = "Select Class";
    private static final String HEADER_SELECT_SUBJECT = "Select Subject";
    /**
     * Tutor endpoint: callTutorApi posts the question, class, subject and recent history here and
     * reads answer and sentences back.
     */
    private static final String LLM_URL =
            "https://tutor.example/API/AIv1/tutor_api.php";

    /**
     * TTS 1 endpoint; its replies are searched for base64 audio and a MIME hint by the extract
     * helpers.
     */
    private static final String TTS_INWORLD_URL =
            "https://tutor.example/API/AIv1/tts_api.php";
    /**
     * TTS 2 endpoint, called with the same payload shape as TTS 1.
     */
    private static final String TTS_CARTESIA_URL =
            "https://tutor.example/API/AIv1/tts_cartesia.php";
    /**
     * Shared by TTS 3 and TTS 4. The two routes differ only in how requestTeacherTts tags the
     * result, which decides whether playback streams a returned URL.
     */
    private static final String TTS_GOOGLE_URL =
            "https://tutor.example/API/AIv1/tts_google.php";
    /**
     * Whiteboard endpoint; the reply's board field becomes the text typed on screen.
     */
    private static final String BOARD_URL =
            "https://tutor.example/API/AIv1/tutorboard_api.php";
    /**
     * Barge-in capture format is 16 kHz mono 16-bit. A frame of 1024 samples lasts 64 ms, so the
     * two-frame trigger needs about 128 ms of loud audio.
     */
    private static final int BARGE_IN_SAMPLE_RATE = 16000;
    private static final int BARGE_IN_FRAME_SIZE = 1024;
    /**
     * Absolute RMS floor on a 0..1 scale, where samples are divided by 32768. A frame must reach
     * both this floor and the baseline times BARGE_IN_TRIGGER_RATIO to count as loud.
     */
    private static final float BARGE_IN_RMS_THRESHOLD = 0.038f;
    private static final float BARGE_IN_TRIGGER_RATIO = 1.9f;
    /**
     * Share of the gap to each new frame's RMS that the ambient baseline moves per frame, giving
     * it a time constant of about ten frames.
     */
    private static final float BARGE_IN_BASELINE_LERP = 0.1f;
    /**
     * Meter-only floor: the level bar stays at zero below this or 1.25 times the baseline,
     * whichever is larger, even for frames counted as loud.
     */
    private static final float BARGE_IN_METER_IGNORE_THRESHOLD = 0.04f;
    private static final int BARGE_IN_TRIGGER_FRAMES = 2;
    /**
     * Delay before listening restarts after a recognizer error. It is also written into
     * sttRestartBlockedUntilMs, so starts that do not ignore the cooldown wait it out.
     */
    private static final long STT_RESTART_COOLDOWN_MS = 1800L;

    /**
     * View references filled by bindViews. Any of them is null if the layout lacks the id, which
     * is why most uses below are null-checked.
     */
    private View teacherRoot;
    private TextView statusText;
    private View statusGroupContainer;
    private TextView apiTimerText;
    private TextView liveCaptionText;
    private View headerContainer;
    private TextView whiteboardNativeText;
    private View whiteboardNativeContainer;
    private ScrollView whiteboardTextScroll;
    private View muteContainer;
    private View exitContainer;
    private View switchContainer;
    private ImageView muteIcon;
    private ProgressBar micMeterBar;
    private PlayerView teacherPlayerView;
    private View teacherVideoLoadingOverlay;
    private ExoPlayer teacherPlayer;
    private AutoCompleteTextView headerStandardInput;
    private AutoCompleteTextView headerSubjectInput;
    private AutoCompleteTextView headerLanguageInput;
    private AutoCompleteTextView headerTtsProviderInput;
    private MaterialButton headerApplyButton;

    /**
     * Posts work to the UI thread; worker callbacks hop back through it before touching views or
     * the state flags below.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single worker for tutor and TTS requests, so a TTS fetch waits behind any tutor call and
     * chunks are fetched strictly one after another.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Separate worker for board requests, so the whiteboard fetch runs alongside the tutor and TTS
     * calls instead of queuing behind them.
     */
    private final ExecutorService boardExecutor = Executors.newSingleThreadExecutor();
    /**
     * Recent question and answer pairs, oldest first, sent as context with each tutor call. It is
     * trimmed to eight turns in handleUserSpeech and touched only on the main thread.
     */
    private final ArrayDeque<ConversationTurn> history = new ArrayDeque<>();
    /**
     * Speech chunks of the current answer still to be voiced; index 0 plays next. A non-empty
     * queue means the answer is still in progress, which blocks listening unless a barge-in pause
     * is pending.
     */
    private final ArrayList<String> pendingTtsQueue = new ArrayList<>();

    private MediaPlayer mediaPlayer;
    private SpeechRecognizer speechRecognizer;
    private Intent speechIntent;

    private boolean isMuted = false;
    /**
     * isListening covers a started session and detected speech. sttStartRequested is set before
     * the recognizer is started and cleared on result, error or stop, so together they keep a
     * second session from being started.
     */
    private boolean isListening = false;
    private boolean sttStartRequested = false;
    /**
     * True from when a chunk is dequeued until the queue drains or a barge-in pauses it, including
     * the time its TTS request is in flight.
     */
    private boolean isSpeaking = false;
    /**
     * Blocks startListening entirely while true; set on pause and on relaunch, cleared in onCreate
     * and onResume.
     */
    private boolean suppressAutoListen = false;
    /**
     * Asks for listening to resume once the current answer finishes. It is set when a question is
     * sent and when unmuting during speech, and consumed by resumeListeningIfNeeded.
     */
    private boolean pendingListeningResumeAfterTts = false;
    /**
     * One-shot guard: while set, a recognizer error does not schedule a restart. onReadyForSpeech
     * or the error path itself clears it.
     */
    private boolean suppressNextRecognitionRestart = false;

    /**
     * Header selections, with placeholder picks stored as empty strings. The language is also what
     * normalizeTtsSpeechText checks to choose the sentence terminator.
     */
    private String selectedLanguage = "Hindi";
    private String selectedStandard = "";
    private String selectedSubject = "";
    /**
     * One of tts1 to tts4 as produced by providerKey.
     */
    private String selectedTtsProvider = "tts1";
    /**
     * Full answer text, used as the caption when a chunk's own text cleans up to nothing.
     */
    private String pendingCaptionText = "";
    /**
     * Captions of every chunk started so far in this answer, joined by spaces; cleared for each
     * new answer.
     */
    private final StringBuilder playedCaptionTranscript = new StringBuilder();
    /**
     * Becomes true on the first rendered frame, on STATE_READY, or after the 1800 ms fallback,
     * whichever comes first, and then hides the loading overlay.
     */
    private boolean teacherAvatarReady = false;
    /**
     * Text, MIME, audio source and completion callback of the chunk now playing. playAudioFile or
     * playAudioUrlInternal fill them, and handleBargeInDetected copies them into the paused fields
     * below.
     */
    private String currentTtsText = "";
    private String currentTtsMimeType = "audio/mpeg";
    /**
     * Snapshot of an interrupted chunk, consumed once by resumePausedAssistantSpeech or discarded
     * by clearPausedAssistantSpeechState.
     */
    private String pausedTtsText = "";
    private String pausedTtsMimeType = "audio/mpeg";
    private String currentTtsAudioUrl = "";
    private String pausedTtsAudioUrl = "";
    private File currentTtsAudioFile;
    private File pausedTtsAudioFile;
    private Runnable currentTtsOnComplete;
    private Runnable pausedTtsOnComplete;
    /**
     * Playback position at the moment of interruption; the resumed chunk seeks here before
     * starting.
     */
    private int pausedTtsSeekPositionMs = 0;
    /**
     * True while an interrupted chunk waits for the recognizer's outcome. It lets startListening
     * proceed even though the answer's later chunks are still queued.
     */
    private boolean pausedAssistantSpeechForInterruption = false;
    /**
     * Wall-clock time in ms before which a start without ignoreCooldown is refused; 0 means no
     * block.
     */
    private volatile long sttRestartBlockedUntilMs = 0L;

    /**
     * Uptime-clock start of the wait shown in the timer label. The timer stops when a chunk starts
     * playing or a request fails.
     */
    private volatile long apiTimerStartedAtMs = 0L;
    private volatile boolean apiTimerRunning = false;

    /**
     * Per-answer board flags: allowed becomes true once any chunk starts playing, started once
     * typing has begun, and paused when a barge-in interrupted typing.
     */
    private volatile boolean boardTypingStartedForCurrentResponse = false;
    private volatile boolean boardTypingAllowedForCurrentResponse = false;
    private volatile boolean boardTypingPausedForInterruption = false;
    /**
     * Incremented for each new answer and each board request. A board reply is applied only if the
     * counter still equals the value taken when it was sent.
     */
    private volatile long boardRequestSeq = 0L;
    /**
     * Formatted board text waiting for speech to start.
     */
    private String pendingBoardAfterSpeechText = "";
    /**
     * Last text handed to the typewriter, used to avoid restarting identical text.
     */
    private String lastBoardRenderedText = "";

    /**
     * Typewriter state: the full target text, how many characters are shown, and whether the
     * runnable keeps rescheduling itself.
     */
    private final StringBuilder nativeBoardTarget = new StringBuilder();
    private boolean nativeBoardTypingActive = false;
    private int nativeBoardIndex = 0;

    /**
     * Runs the blocking AudioRecord read loop. A single thread means at most one loop runs at a
     * time, and a newly queued loop waits behind the old one.
     */
    private final ExecutorService bargeInExecutor = Executors.newSingleThreadExecutor();
    /**
     * Shared with the monitor thread. Clearing bargeInMonitoring ends the loop at the next frame,
     * and bargeInTriggered keeps one detection from posting twice.
     */
    private volatile boolean bargeInMonitoring = false;
    private volatile boolean bargeInTriggered = false;
    /**
     * Recorder and audio effects of the active loop, kept here so stopBargeInMonitor can stop them
     * from the main thread.
     */
    private AudioRecord bargeInRecorder;
    private AcousticEchoCanceler bargeInEchoCanceler;
    private NoiseSuppressor bargeInNoiseSuppressor;
    private AutomaticGainControl bargeInAgc;

    /**
     * Reposts itself every 150 ms while the timer runs, and stops by not reposting once
     * apiTimerRunning is false or the label is gone.
     */
    private final Runnable apiTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!apiTimerRunning || apiTimerText == null) return;
            long elapsedMs = SystemClock.uptimeMillis() - apiTimerStartedAtMs;
            apiTimerText.setText(formatElapsedSeconds(elapsedMs));
            mainHandler.postDelayed(this, 150L);
        }
    };

    // Types the board text one character at a time, pausing longer after punctuation.
    private final Runnable nativeBoardTypingRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling if typing was paused or reset, or the view is missing.
            if (!nativeBoardTypingActive || whiteboardNativeText == null) {
                nativeBoardTypingActive = false;
                return;
            }
            String target = nativeBoardTarget.toString();
            if (nativeBoardIndex >= target.length()) {
                nativeBoardTypingActive = false;
                return;
            }

            // Reveals one more character and restyles the whole prefix. A marker whose run is not
            // typed yet disappears until the run appears: the prefix x^ shows as x, then x^2 shows
            // x with a superscript 2.
            nativeBoardIndex++;
            whiteboardNativeText.setText(buildStyledBoardText(target.substring(0, nativeBoardIndex)));
            if (whiteboardTextScroll != null) {
                // Scrolls after layout has applied the new text, so the newest line stays visible.
                whiteboardTextScroll.post(() -> whiteboardTextScroll.fullScroll(View.FOCUS_DOWN));
            }

            // The wait depends on the character just revealed; after a comma the next character
            // comes 92 ms later instead of 58 ms.
            char justTyped = target.charAt(Math.max(0, nativeBoardIndex - 1));
            long delay = computeBoardTypingDelayForChar(justTyped);
            mainHandler.postDelayed(this, delay);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge layout; applyTopInsets then pushes the header and status rows below the
        // status bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_teacher);

        // Launch extras are read before the dropdowns are built, so the header shows the class and
        // subject passed in.
        readLaunchConfig(getIntent());
        bindViews();
        applyTopInsets();
        setupTeacherVideo();
        setupHeaderDropdowns();
        selectDefaultTtsProvider();
        setupSpeechRecognizer();

        suppressAutoListen = false;
        updateUiState();
        setStatus("Listening");
        // The first listen waits 250 ms and skips the cooldown. Without the mic permission,
        // startListening asks for it instead of listening.
        if (!isMuted) {
            mainHandler.postDelayed(() -> startListening(true), 250);
        }
    }

    @Override
    protected void onPause() {
        // After this, startListening returns early until onResume clears the flag.
        suppressAutoListen = true;
        stopSpeechRecognizer();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from a pause lifts the suppression and listens again. A pause for the mic
        // permission dialog that was refused does not ask again here.
        if (suppressAutoListen) {
            suppressAutoListen = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                startListening(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The recognizer is cancelled before it is destroyed. shutdownNow interrupts the workers,
        // which ends a running barge-in loop at its next interrupt check.
        stopSpeechRecognizer();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        releaseMediaPlayer();
        releaseTeacherVideo();
        stopApiTimer();
        stopBargeInMonitor();
        bargeInExecutor.shutdownNow();
        boardExecutor.shutdownNow();
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void bindViews() {
        teacherRoot = findViewById(R.id.teacherRoot);
        statusText = findViewById(R.id.teacherStatusText);
        apiTimerText = findViewById(R.id.teacherApiTimerText);
        liveCaptionText = findViewById(R.id.teacherLiveCaptionText);
        micMeterBar = findViewById(R.id.teacherMicMeterBar);
        statusGroupContainer = findViewById(R.id.teacherStatusGroupContainer);
        headerContainer = findViewById(R.id.teacherHeaderContainer);
        whiteboardNativeText = findViewById(R.id.teacherWhiteboardNativeText);
        whiteboardNativeContainer = findViewById(R.id.teacherWhiteboardNativeContainer);
        whiteboardTextScroll = findViewById(R.id.teacherWhiteboardTextScroll);
        muteContainer = findViewById(R.id.teacherMuteContainer);
        exitContainer = findViewById(R.id.teacherExitContainer);
        switchContainer = findViewById(R.id.teacherSwitchContainer);
        muteIcon = findViewById(R.id.teacherMuteIcon);
        teacherPlayerView = findViewById(R.id.teacherPlayerView);
        teacherVideoLoadingOverlay = findViewById(R.id.teacherVideoLoadingOverlay);
        headerStandardInput = findViewById(R.id.teacherStandardInput);
        headerSubjectInput = findViewById(R.id.teacherSubjectInput);
        headerLanguageInput = findViewById(R.id.teacherLanguageInput);
        headerTtsProviderInput = findViewById(R.id.teacherTtsProviderInput);
        headerApplyButton = findViewById(R.id.teacherApplyButton);

        // Mute toggles listening and monitoring, exit only finishes, and switch relaunches with
        // the current header choices.
        if (muteContainer != null) {
            muteContainer.setOnClickListener(v -> toggleMuteState());
        }
        if (exitContainer != null) {
            exitContainer.setOnClickListener(v -> finish());
        }
        if (switchContainer != null) {
            switchContainer.setOnClickListener(v -> restartWithCurrentSelection());
        }
    }

    /**
     * Relaunches this activity with the header's language, class and subject as extras and
     * finishes the current one. Recognition is stopped first and suppressAutoListen set, so a
     * delayed start still pending cannot begin listening on the instance being closed. The TTS
     * provider is not among the extras; the new instance sets its own in onCreate.
     */
    private void restartWithCurrentSelection() {
        suppressAutoListen = true;
        stopSpeechRecognizer();
        Intent intent = new Intent(this, TeacherActivity.class);
        intent.putExtra("extra_language", selectedLanguage);
        intent.putExtra("extra_standard", selectedStandard);
        intent.putExtra("extra_subject", selectedSubject);
        startActivity(intent);
        finish();
    }

    /**
     * Moves the header and status group down by the status-bar inset, since the window draws edge
     * to edge. Returning the insets unconsumed leaves them for other views, and requestApplyInsets
     * triggers the first pass.
     */
    private void applyTopInsets() {
        if (teacherRoot == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(teacherRoot, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            if (headerContainer != null) {
                headerContainer.setTranslationY(top);
            }
            if (statusGroupContainer != null) {
                statusGroupContainer.setTranslationY(top);
            }
            return insets;
        });
        ViewCompat.requestApplyInsets(teacherRoot);
    }

    /**
     * Sets the provider key to tts1 at creation, before any header pick changes it.
     */
    private void selectDefaultTtsProvider() {
        selectedTtsProvider = "tts1";
    }

    /**
     * Fills the four header dropdowns and wires their pick listeners. Class and subject show
     * placeholders unless launch values exist, and the subject list depends on the chosen class.
     * Each listener stores its pick and then calls refreshHeaderDerivedContext, which rereads all
     * four views, so the fields end up matching the visible text.
     */
    private void setupHeaderDropdowns() {
        bindHeaderDropdownWithPlaceholder(headerStandardInput, R.array.academic_standard_options, HEADER_SELECT_CLASS);
        bindHeaderDropdown(headerLanguageInput, R.array.language_options, safeText(selectedLanguage, "Hindi"));
        bindHeaderDropdown(headerTtsProviderInput, R.array.teacher_tts_provider_options, providerLabel(selectedTtsProvider));
        makeDropdownTapFriendly(headerStandardInput);
        makeDropdownTapFriendly(headerSubjectInput);
        makeDropdownTapFriendly(headerLanguageInput);
        makeDropdownTapFriendly(headerTtsProviderInput);

        if (!safeText(selectedStandard, "").isEmpty() && headerStandardInput != null) {
            headerStandardInput.setText(selectedStandard, false);
        }
        // With no class yet, the subject list holds only its placeholder.
        bindHeaderSubjectDropdown(safeText(selectedStandard, "").isEmpty()
                ? new String[0] : subjectsForStandard(selectedStandard));
        if (!safeText(selectedSubject, "").isEmpty() && headerSubjectInput != null) {
            headerSubjectInput.setText(selectedSubject, false);
        }

        if (headerStandardInput != null) {
            // Changing class clears the subject and rebuilds its list, because subjects are
            // grouped by class range.
            headerStandardInput.setOnItemClickListener((parent, view, position, id) -> {
                selectedStandard = sanitizeHeaderValue(parent.getItemAtPosition(position).toString());
                selectedSubject = "";
                bindHeaderSubjectDropdown(subjectsForStandard(selectedStandard));
                refreshHeaderDerivedContext();
                Log.d(TAG, "Class set to " + safeText(selectedStandard, HEADER_SELECT_CLASS));
            });
        }
        if (headerSubjectInput != null) {
            headerSubjectInput.setOnItemClickListener((parent, view, position, id) -> {
                selectedSubject = sanitizeHeaderValue(parent.getItemAtPosition(position).toString());
                refreshHeaderDerivedContext();
                Log.d(TAG, "Subject set to " + safeText(selectedSubject, HEADER_SELECT_SUBJECT));
            });
        }
        if (headerLanguageInput != null) {
            headerLanguageInput.setOnItemClickListener((parent, view, position, id) -> {
                selectedLanguage = safeText(parent.getItemAtPosition(position).toString(), "Hindi");
                refreshHeaderDerivedContext();
                Log.d(TAG, "Language set to " + selectedLanguage);
            });
        }
        if (headerTtsProviderInput != null) {
            headerTtsProviderInput.setOnItemClickListener((parent, view, position, id) -> {
                // The label is mapped to a key, so TTS 3 becomes tts3.
                selectedTtsProvider = providerKey(parent.getItemAtPosition(position).toString());
                refreshHeaderDerivedContext();
                Log.d(TAG, "TTS set to " + providerLabel(selectedTtsProvider));
            });
        }
        if (headerApplyButton != null) {
            headerApplyButton.setOnClickListener(v -> {
                refreshHeaderDerivedContext();
                Log.d(TAG, "Header applied");
            });
        }
        // Initial sync, so the fields hold what the views display, with placeholders becoming
        // empty strings.
        refreshHeaderDerivedContext();
    }

    /**
     * Sets an adapter over a string-array resource and shows the given value, or the first item
     * when that value is blank. setText with filtering off shows the value without narrowing the
     * list to matches.
     */
    private void bindHeaderDropdown(AutoCompleteTextView view, int arrayId, String selected) {
        if (view == null) return;
        String[] items = getResources().getStringArray(arrayId);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_dropdown_option, items);
        view.setAdapter(adapter);
        view.setThreshold(0);
        view.setText(safeText(selected, items.length > 0 ? items[0] : ""), false);
    }

    /**
     * Like bindHeaderDropdown, but the placeholder is the first row and the shown text. The
     * adapter list is built fresh, so the resource array itself is not changed.
     */
    private void bindHeaderDropdownWithPlaceholder(AutoCompleteTextView view, int arrayId, String placeholder) {
        if (view == null) return;
        String[] items = getResources().getStringArray(arrayId);
        ArrayList<String> withPlaceholder = new ArrayList<>();
        withPlaceholder.add(placeholder);
        withPlaceholder.addAll(java.util.Arrays.asList(items));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_dropdown_option, withPlaceholder);
        view.setAdapter(adapter);
        view.setThreshold(0);
        view.setText(placeholder, false);
    }

    /**
     * Rebuilds the subject adapter with the placeholder first and resets the shown text to it; a
     * null array gives a list holding only the placeholder.
     */
    private void bindHeaderSubjectDropdown(String[] subjects) {
        if (headerSubjectInput == null) return;
        ArrayList<String> options = new ArrayList<>();
        options.add(HEADER_SELECT_SUBJECT);
        if (subjects != null) {
            options.addAll(java.util.Arrays.asList(subjects));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_dropdown_option, options);
        headerSubjectInput.setAdapter(adapter);
        headerSubjectInput.setThreshold(0);
        headerSubjectInput.setText(HEADER_SELECT_SUBJECT, false);
    }

    /**
     * Makes the field act as a picker. It is not focusable, so no keyboard opens, and the list
     * shows on click or finger lift. The touch listener returns false, so normal click handling
     * still runs.
     */
    private void makeDropdownTapFriendly(AutoCompleteTextView view) {
        if (view == null) return;
        view.setThreshold(0);
        view.setFocusable(false);
        view.setOnClickListener(v -> view.showDropDown());
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.showDropDown();
            }
            return false;
        });
    }

    /**
     * Maps a class label to its subject array by range: 1 to 5, 6 to 8, 9 to 10, and anything else
     * to the 11 to 12 list. A label with no digits parses as 6, so Select Class shows the 6 to 8
     * subjects.
     */
    private String[] subjectsForStandard(String standard) {
        int classNumber = parseClassNumber(standard);
        if (classNumber >= 1 && classNumber <= 5) {
            return getResources().getStringArray(R.array.subjects_class_1_5);
        }
        if (classNumber >= 6 && classNumber <= 8) {
            return getResources().getStringArray(R.array.subjects_class_6_8);
        }
        if (classNumber >= 9 && classNumber <= 10) {
            return getResources().getStringArray(R.array.subjects_class_9_10);
        }
        return getResources().getStringArray(R.array.subjects_class_11_12);
    }

    /**
     * Keeps only the digits, then clamps to 1..12. Class 10 gives 10, Class 0 gives 1, and 11-12
     * reads as 1112 and gives 12. No digits, or a number too large for an int, gives 6.
     */
    private int parseClassNumber(String standard) {
        String normalized = safeText(standard, HEADER_SELECT_CLASS).toLowerCase(Locale.US).replaceAll("[^0-9]", "");
        if (normalized.isEmpty()) return 6;
        try {
            int value = Integer.parseInt(normalized);
            if (value < 1) return 1;
            if (value > 12) return 12;
            return value;
        } catch (Exception e) {
            return 6;
        }
    }

    /**
     * Reads the dropdown text back into the fields, falling back to the stored value when a view
     * is null or blank. Placeholders become empty strings, and the provider is only refreshed when
     * its dropdown exists.
     */
    private void refreshHeaderDerivedContext() {
        selectedStandard = sanitizeHeaderValue(valueOf(headerStandardInput, selectedStandard));
        selectedSubject = sanitizeHeaderValue(valueOf(headerSubjectInput, selectedSubject));
        selectedLanguage = valueOf(headerLanguageInput, safeText(selectedLanguage, "Hindi"));
        if (headerTtsProviderInput != null) {
            selectedTtsProvider = providerKey(valueOf(headerTtsProviderInput, providerLabel(selectedTtsProvider)));
        }
    }

    /**
     * Takes language, class and subject from the launch extras; missing or blank extras keep the
     * current defaults.
     */
    private void readLaunchConfig(Intent intent) {
        if (intent == null) return;
        selectedLanguage = safeText(intent.getStringExtra("extra_language"), selectedLanguage);
        selectedStandard = safeText(intent.getStringExtra("extra_standard"), selectedStandard);
        selectedSubject = safeText(intent.getStringExtra("extra_subject"), selectedSubject);
    }

    /**
     * Starts the label at 0 sec on the uptime clock. Callbacks are removed before posting, so a
     * restart never leaves two runnables ticking.
     */
    private void startApiTimer() {
        apiTimerStartedAtMs = SystemClock.uptimeMillis();
        apiTimerRunning = true;
        if (apiTimerText != null) {
            apiTimerText.setVisibility(View.VISIBLE);
            apiTimerText.setText("0 sec");
        }
        mainHandler.removeCallbacks(apiTimerRunnable);
        mainHandler.post(apiTimerRunnable);
        Log.d(TAG, "FLOW_TIMER start");
    }

    /**
     * Hides and resets the label. It is called when a chunk starts playing and on each failure
     * path, and repeat calls only redo the reset.
     */
    private void stopApiTimer() {
        if (!apiTimerRunning && apiTimerText == null) return;
        apiTimerRunning = false;
        apiTimerStartedAtMs = 0L;
        mainHandler.removeCallbacks(apiTimerRunnable);
        if (apiTimerText != null) {
            apiTimerText.setText("0 sec");
            apiTimerText.setVisibility(View.GONE);
        }
        Log.d(TAG, "FLOW_TIMER stop");
    }

    /**
     * Whole seconds when within 0.05 s of an integer, else one decimal: 2030 ms is 2.03 s and
     * shows 2 sec, while 2400 ms shows 2.4 sec. Negative input counts as 0.
     */
    private String formatElapsedSeconds(long elapsedMs) {
        double seconds = Math.max(0, elapsedMs) / 1000.0;
        if (Math.abs(seconds - Math.round(seconds)) < 0.05) {
            return String.format(Locale.US, "%d sec", Math.round(seconds));
        }
        return String.format(Locale.US, "%.1f sec", seconds);
    }

    /**
     * Trimmed view text, or the fallback for a null view, null text or blank text.
     */
    private String valueOf(AutoCompleteTextView view, String fallback) {
        if (view == null || view.getText() == null) return fallback;
        return safeText(view.getText().toString(), fallback);
    }

    /**
     * Null, or text that is blank after trimming, yields the fallback unchanged; otherwise the
     * trimmed text is returned.
     */
    private String safeText(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /**
     * Trimmed value, with either placeholder, in any letter case, turned into an empty string.
     */
    private String sanitizeHeaderValue(String value) {
        String safe = safeText(value, "");
        if (safe.equalsIgnoreCase(HEADER_SELECT_CLASS)
                || safe.equalsIgnoreCase(HEADER_SELECT_SUBJECT)) {
            return "";
        }
        return safe;
    }

    /**
     * Maps a dropdown label to a key by substring, testing the tts4 keywords first so the first
     * match wins. A label containing 4 gives tts4, 3 gives tts3, 2 gives tts2, and one without
     * those digits or keywords gives tts1. Blank input is read as TTS 1.
     */
    private String providerKey(String displayText) {
        String value = safeText(displayText, "TTS 1").toLowerCase(Locale.US);
        if (value.contains("4") || value.contains("url")) return "tts4";
        if (value.contains("3") || value.contains("google")) return "tts3";
        if (value.contains("2") || value.contains("cartesia")) return "tts2";
        return "tts1";
    }

    /**
     * Inverse of providerKey for the display label; unknown keys show TTS 1.
     */
    private String providerLabel(String key) {
        if ("tts4".equals(key)) return "TTS 4";
        if ("tts3".equals(key)) return "TTS 3";
        if ("tts2".equals(key)) return "TTS 2";
        return "TTS 1";
    }

    // The recognizer's language tag for a header language; Hindi and anything unknown give hi-IN.
    private String speechLanguageTag(String language) {
        if ("English".equalsIgnoreCase(language)) return "en-IN";
        if ("Gujarati".equalsIgnoreCase(language)) return "gu-IN";
        if ("Marathi".equalsIgnoreCase(language)) return "mr-IN";
        if ("Bengali".equalsIgnoreCase(language)) return "bn-IN";
        if ("Odia".equalsIgnoreCase(language)) return "or-IN";
        if ("Tamil".equalsIgnoreCase(language)) return "ta-IN";
        if ("Telugu".equalsIgnoreCase(language)) return "te-IN";
        return "hi-IN";
    }

    /**
     * Flips mute and updates the toggle. Muting drops any pending resume and stops both
     * recognition and barge-in monitoring. Unmuting listens at once only when nothing is playing
     * or queued; otherwise it asks for a resume after the answer.
     */
    private void toggleMuteState() {
        isMuted = !isMuted;
        updateUiState();
        if (isMuted) {
            pendingListeningResumeAfterTts = false;
            stopSpeechRecognizer();
            stopBargeInMonitor();
            setStatus("Mic muted.");
            return;
        }
        if (!isSpeaking && pendingTtsQueue.isEmpty()) {
            setStatus("Mic unmuted. Listening...");
            startListening();
        } else {
            pendingListeningResumeAfterTts = true;
            // The barge-in monitor stopped at mute comes back for the chunk still playing.
            if (mediaPlayer != null) {
                startBargeInMonitor();
            }
            setStatus("Mic unmuted. Waiting for TTS to finish...");
        }
    }

    /**
     * Both strings pass through normalizeVisibleStatus, so only Speaking or Listening can show
     * here.
     */
    private void updateUiState() {
        updateMuteToggleUi();
        if (isSpeaking) {
            setStatus("Speaking");
        } else {
            setStatus("Listening");
        }
    }

    /**
     * The active background and the volume-down icon mark the muted state.
     */
    private void updateMuteToggleUi() {
        if (muteContainer != null) {
            muteContainer.setBackgroundResource(isMuted
                    ? R.drawable.toolbar_item_active_bg
                    : R.drawable.toolbar_item_default_bg);
            muteContainer.setAlpha(1f);
        }
        if (muteIcon != null) {
            muteIcon.setImageResource(isMuted ? R.drawable.ic_volume_down : R.drawable.ic_volume_up);
        }
    }

    /**
     * Logs the full message but shows only one of three words.
     */
    private void setStatus(String message) {
        if (statusText != null) {
            statusText.setText(normalizeVisibleStatus(message));
        }
        Log.d(TAG, message);
    }

    /**
     * Collapses any message to Thinking, Speaking or Listening by keyword, tested in that order.
     * Thinking... gives Thinking, Speaking gives Speaking, and a message with none of the
     * keywords, such as Mic muted., gives Listening.
     */
    private String normalizeVisibleStatus(String message) {
        String lowered = safeText(message, "").toLowerCase(Locale.US);
        if (lowered.contains("think") || lowered.contains("api")) return "Thinking";
        if (lowered.contains("speak") || lowered.contains("resume")) return "Speaking";
        return "Listening";
    }

    /**
     * Blank text hides the caption view; otherwise the CharSequence is shown as given, keeping its
     * spans.
     */
    private void setLiveCaption(CharSequence text) {
        if (liveCaptionText == null) return;
        String safe = text == null ? "" : text.toString().trim();
        if (safe.isEmpty()) {
            liveCaptionText.setText("");
            liveCaptionText.setVisibility(View.GONE);
        } else {
            liveCaptionText.setText(text);
            liveCaptionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the recognizer and its listener when recognition exists on the device; otherwise
     * speechRecognizer stays null and startListening retries this setup on each call. The listener
     * decides what happens next: an interrupted chunk resumes on an empty result or an error, a
     * real transcript starts a new question, and other errors schedule a restart after the
     * cooldown.
     */
    private void setupSpeechRecognizer() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            setStatus("SpeechRecognizer not available on this device.");
            return;
        }

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                // A session that actually started clears the guard set for a deliberate cancel.
                suppressNextRecognitionRestart = false;
                setStatus("Listening");
            }

            @Override
            public void onBeginningOfSpeech() {
                isListening = true;
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                isListening = false;
            }

            @Override
            public void onError(int error) {
                // Both flags clear so a later start is not refused as already active.
                isListening = false;
                sttStartRequested = false;
                Log.d(TAG, "STT error=" + error);
                // After a barge-in, an error means no usable question, so the paused chunk resumes
                // after 180 ms.
                if (pausedAssistantSpeechForInterruption) {
                    mainHandler.postDelayed(TeacherActivity.this::resumePausedAssistantSpeech, 180L);
                    return;
                }
                // Only an idle, unmuted screen restarts after an error; otherwise the one-shot
                // guard is consumed here.
                if (!isMuted && !suppressNextRecognitionRestart && !isSpeaking && pendingTtsQueue.isEmpty()) {
                    sttRestartBlockedUntilMs = System.currentTimeMillis() + STT_RESTART_COOLDOWN_MS;
                    mainHandler.postDelayed(this::restartAfterError, STT_RESTART_COOLDOWN_MS);
                } else {
                    suppressNextRecognitionRestart = false;
                }
            }

            // Runs once the cooldown delay has passed; the start goes through the cooldown check
            // because ignoreCooldown is false.
            private void restartAfterError() {
                if (!isMuted && !isSpeaking) {
                    startListening(false);
                }
            }

            @Override
            public void onResults(Bundle results) {
                isListening = false;
                sttStartRequested = false;
                // Only the top match is used, and EXTRA_MAX_RESULTS asks for just one.
                ArrayList<String> matches = results == null
                        ? null
                        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String text = (matches == null || matches.isEmpty()) ? "" : matches.get(0);
                // Silence or noise after a barge-in resumes the paused chunk after 120 ms. With
                // nothing paused and nothing playing, listening restarts at once.
                if (text == null || text.trim().isEmpty()) {
                    if (pausedAssistantSpeechForInterruption) {
                        mainHandler.postDelayed(TeacherActivity.this::resumePausedAssistantSpeech, 120L);
                        return;
                    }
                    if (!isMuted && !isSpeaking && pendingTtsQueue.isEmpty()) {
                        startListening(false);
                    }
                    return;
                }
                // A real question drops the paused chunk before the new answer begins.
                clearPausedAssistantSpeechState();
                handleUserSpeech(text.trim());
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });

        // Free-form recognition with one final result and no partials. The language extra set here
        // is replaced with the header language on every start.
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "hi-IN");
        speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    }

    private void startListening() {
        startListening(false);
    }

    /**
     * Starts one recognition session only if every gate passes. The screen must not be suppressed,
     * finishing, destroyed or muted, and no answer may be playing or queued unless a barge-in
     * pause is waiting. No session may be active or requested, the error cooldown must be over
     * unless ignoreCooldown is true, and the mic permission must be granted; otherwise the method
     * asks for it and returns.
     */
    private void startListening(boolean ignoreCooldown) {
        if (suppressAutoListen || isFinishing() || isDestroyed() || isMuted) {
            return;
        }
        // A pending barge-in resume must be able to listen even though the rest of the answer is
        // still queued.
        boolean pausedSpeechRestorePending = pausedAssistantSpeechForInterruption;
        if ((isSpeaking || !pendingTtsQueue.isEmpty()) && !pausedSpeechRestorePending) {
            return;
        }
        if (isListening || sttStartRequested) {
            Log.d(TAG, "startListening skipped because STT is already active/requested");
            return;
        }
        if (!ignoreCooldown && System.currentTimeMillis() < sttRestartBlockedUntilMs) {
            Log.d(TAG, "startListening suppressed by cooldown");
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
            return;
        }
        // A recognizer missing because it was unavailable at setup is tried again here.
        // speechIntent is created in the same setup, so it exists whenever the recognizer does.
        if (speechRecognizer == null) {
            setupSpeechRecognizer();
        }
        if (speechRecognizer != null) {
            try {
                // Marked as requested before starting, so a re-entrant call is refused. cancel
                // ends any earlier session so this one begins fresh.
                sttStartRequested = true;
                speechRecognizer.cancel();
                // The language is read from the header at each start, so a changed dropdown
                // applies to the next session.
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLanguageTag(selectedLanguage));
                speechRecognizer.startListening(speechIntent);
                isListening = true;
                sttRestartBlockedUntilMs = 0L;
                // Listening shows the idle avatar loop and clears any cooldown.
                setTeacherVideoMode(false);
                setStatus("Listening");
            } catch (Exception e) {
                sttStartRequested = false;
                Log.e(TAG, "startListening failed", e);
            }
        }
    }

    /**
     * Calls cancel and stopListening and swallows any exception. The flags clear regardless, so
     * the next start is not refused as active.
     */
    private void stopSpeechRecognizer() {
        try {
            if (speechRecognizer != null) {
                speechRecognizer.cancel();
                speechRecognizer.stopListening();
            }
        } catch (Exception ignored) {
        }
        isListening = false;
        sttStartRequested = false;
    }

    /**
     * Sends a recognised question to the tutor on ioExecutor, after resetting board and caption
     * state for the new answer and stopping recognition. The turn is appended to history on the
     * main thread only after a reply, so a failed call adds nothing. A failure stops the timer,
     * reports it and resumes listening through the flag set here.
     */
    private void handleUserSpeech(String userText) {
        clearPausedAssistantSpeechState();
        // Chunks left over from an interrupted answer are dropped, because the new question
        // replaces it.
        pendingTtsQueue.clear();
        resetBoardStateForNewResponse();
        setLiveCaption("");
        startApiTimer();
        setStatus("Thinking...");
        suppressNextRecognitionRestart = true;
        stopSpeechRecognizer();
        // Listening resumes once this answer has been spoken, or at once when the call fails.
        pendingListeningResumeAfterTts = true;
        setTeacherVideoMode(false);

        ioExecutor.execute(() -> {
            try {
                // The worker gets a copy of the history, so it never iterates the deque the main
                // thread changes.
                TutorResponse response = callTutorApi(userText, selectedLanguage, selectedStandard, selectedSubject, new ArrayList<>(history));
                mainHandler.post(() -> {
                    history.addLast(new ConversationTurn(userText, response.answer));
                    // Only the last eight turns are kept; appending a ninth drops the oldest.
                    if (history.size() > 8) {
                        history.removeFirst();
                    }
                    speakTutorResponse(response, userText);
                });
            } catch (Exception e) {
                Log.e(TAG, "Tutor flow failed", e);
                mainHandler.post(() -> {
                    stopApiTimer();
                    setStatus("API error. Please try again.");
                    toast("Tutor API failed.");
                    resumeListeningIfNeeded();
                });
            }
        });
    }

    /**
     * Splits the answer into chunks, starts the board fetch and plays the first chunk, and each
     * chunk's completion plays the next. An empty answer, or one that yields no chunks, stops the
     * timer and returns to listening.
     */
    private void speakTutorResponse(TutorResponse response, String userText) {
        if (response == null || response.answer == null || response.answer.trim().isEmpty()) {
            stopApiTimer();
            setStatus("Empty answer.");
            setLiveCaption("");
            resumeListeningIfNeeded();
            return;
        }

        // The joined text only serves as the caption fallback when the answer itself is blank.
        String speechText = buildTtsSpeechText(response.answer, response.sentences);

        pendingTtsQueue.clear();
        ArrayList<String> ttsChunks = buildTtsChunks(response.answer, response.sentences);
        if (!ttsChunks.isEmpty()) {
            pendingTtsQueue.addAll(ttsChunks);
        }
        if (pendingTtsQueue.isEmpty()) {
            stopApiTimer();
            setStatus("Nothing to speak.");
            setLiveCaption("");
            resumeListeningIfNeeded();
            return;
        }
        pendingCaptionText = safeText(response.answer, speechText);
        playedCaptionTranscript.setLength(0);

        // The board request runs beside the first TTS request; its text is typed only after speech
        // starts.
        prefetchBoardText(userText, response.answer, selectedLanguage, selectedStandard, selectedSubject);
        playNextQueuedSentence();
    }

    /**
     * Uses the answer, and only when it is blank are the non-blank sentences joined with spaces.
     * The result is normalised for speech.
     */
    private String buildTtsSpeechText(String answer, List<String> sentences) {
        String joined = safeText(answer, "");
        if (joined.isEmpty() && sentences != null && !sentences.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String sentence : sentences) {
                String safeSentence = safeText(sentence, "");
                if (safeSentence.isEmpty()) continue;
                if (sb.length() > 0) sb.append(' ');
                sb.append(safeSentence);
            }
            joined = sb.toString().trim();
        }
        return normalizeTtsSpeechText(joined);
    }

    // Groups normalized sentences into chunks of at most 180 characters for TTS requests.
    private ArrayList<String> buildTtsChunks(String answer, List<String> sentences) {
        ArrayList<String> queue = new ArrayList<>();
        ArrayList<String> normalized = new ArrayList<>();
        if (sentences != null) {
            for (String sentence : sentences) {
                String safeSentence = normalizeTtsSpeechText(sentence);
                if (!safeSentence.isEmpty()) {
                    normalized.add(safeSentence);
                }
            }
        }
        // With no usable sentences, the whole answer becomes the only unit.
        if (normalized.isEmpty()) {
            String joined = buildTtsSpeechText(answer, sentences);
            if (!joined.isEmpty()) {
                normalized.add(joined);
            }
        }

        // Greedy packing: a sentence joins the current chunk if the joined length with one space
        // stays at 180 or less, else the chunk is flushed. Sentences of 100, 70 and 50 characters
        // give 171 (kept), then 171+1+50 = 222 (flushed), so the chunks are 171 and 50 long. A
        // single sentence over 180 stays whole.
        StringBuilder current = new StringBuilder();
        for (String sentence : normalized) {
            if (current.length() == 0) {
                current.append(sentence);
                continue;
            }

            int nextLength = current.length() + 1 + sentence.length();
            if (nextLength <= 180) {
                current.append(' ').append(sentence);
            } else {
                queue.add(current.toString().trim());
                current.setLength(0);
                current.append(sentence);
            }
        }

        if (current.length() > 0) {
            queue.add(current.toString().trim());
        }
        // Last resort when everything normalised to empty. The list can still come back empty,
        // which the caller treats as nothing to speak.
        if (queue.isEmpty()) {
            String fallback = normalizeTtsSpeechText(safeText(answer, ""));
            if (!fallback.isEmpty()) {
                queue.add(fallback);
            }
        }
        return queue;
    }

    /**
     * Cleans markup, folds newlines and whitespace runs into single spaces, and removes spaces
     * before punctuation, so Hello  world ,ok becomes Hello world,ok. A missing sentence end is
     * then added: the danda for the listed Indian languages, a full stop otherwise.
     */
    private String normalizeTtsSpeechText(String text) {
        String normalized = sanitizeCaptionText(safeText(text, ""));
        if (normalized.isEmpty()) return "";
        normalized = normalized.replace('\n', ' ')
                .replaceAll("\\s+", " ")
                .trim()
                .replaceAll("\\s+([,.;:!?।])", "$1");
        if (endsWithSentenceBoundary(normalized)) {
            return normalized;
        }
        if ("Hindi".equalsIgnoreCase(selectedLanguage)
                || "Gujarati".equalsIgnoreCase(selectedLanguage)
                || "Marathi".equalsIgnoreCase(selectedLanguage)
                || "Bengali".equalsIgnoreCase(selectedLanguage)
                || "Odia".equalsIgnoreCase(selectedLanguage)
                || "Tamil".equalsIgnoreCase(selectedLanguage)
                || "Telugu".equalsIgnoreCase(selectedLanguage)) {
            return normalized + "।";
        }
        return normalized + ".";
    }

    /**
     * True when the trimmed text ends with . ! ? or the danda; blank text is false.
     */
    private boolean endsWithSentenceBoundary(String text) {
        String value = safeText(text, "").trim();
        if (value.isEmpty()) return false;
        return value.endsWith(".")
                || value.endsWith("!")
                || value.endsWith("?")
                || value.endsWith("।");
    }

    /**
     * Takes the next chunk, fetches its audio on ioExecutor with the current language and
     * provider, and plays it on the main thread. The completion callback plays the following chunk
     * or, at the end, returns to listening, so the queue advances by one chunk per finished
     * playback. A chunk whose TTS fails or returns no audio is skipped the same way, with the
     * timer and caption cleared when it was the last.
     */
    private void playNextQueuedSentence() {
        // An empty queue ends the answer; resumeListeningIfNeeded starts listening if a resume was
        // requested.
        if (pendingTtsQueue.isEmpty()) {
            isSpeaking = false;
            setTeacherVideoMode(false);
            setStatus("Listening");
            resumeListeningIfNeeded();
            return;
        }

        isSpeaking = true;
        final String text = pendingTtsQueue.remove(0);
        currentTtsText = text;
        setStatus("Speaking");

        ioExecutor.execute(() -> {
            try {
                TtsResult result = requestTeacherTts(text, selectedLanguage, selectedTtsProvider);
                String audioBase64 = result == null ? "" : safeText(result.audioBase64, "");
                String audioUrl = result == null ? "" : safeText(result.audioUrl, "");
                if (result == null || (audioBase64.isEmpty() && audioUrl.isEmpty())) {
                    mainHandler.post(() -> {
                        Log.d(TAG, "TTS empty for provider=" + selectedTtsProvider + " text=" + text);
                        if (pendingTtsQueue.isEmpty()) {
                            stopApiTimer();
                            setTeacherVideoMode(false);
                            setLiveCaption("");
                        }
                        if (pendingTtsQueue.isEmpty()) {
                            finishSpeakingAndListenNow();
                        } else {
                            playNextQueuedSentence();
                        }
                    });
                    return;
                }

                currentTtsMimeType = safeText(result.mimeType, "audio/mpeg");
                mainHandler.post(() -> {
                    Runnable onComplete = () -> {
                        if (pendingTtsQueue.isEmpty()) {
                            finishSpeakingAndListenNow();
                        } else {
                            playNextQueuedSentence();
                        }
                    };
                    // A tts4 result with a URL is streamed; every other result is decoded from
                    // base64, even when it carries a URL.
                    if ("tts4".equals(result.providerName) && !audioUrl.isEmpty()) {
                        playAudioUrl(audioUrl, result.mimeType, 0, onComplete);
                    } else {
                        playAudioBase64(audioBase64, result.mimeType, onComplete);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "TTS failed", e);
                mainHandler.post(() -> {
                    toast("TTS failed for " + providerLabel(selectedTtsProvider));
                    if (pendingTtsQueue.isEmpty()) {
                        stopApiTimer();
                        setTeacherVideoMode(false);
                        setLiveCaption("");
                    }
                    if (pendingTtsQueue.isEmpty()) {
                        finishSpeakingAndListenNow();
                    } else {
                        playNextQueuedSentence();
                    }
                });
            }
        });
    }

    /**
     * Muted: drops the request. Still speaking or chunks queued: records the request for later.
     * Otherwise a recorded request starts a forced listen on the next loop, which rechecks the
     * state because it may change before the post runs.
     */
    private void resumeListeningIfNeeded() {
        if (isMuted) {
            pendingListeningResumeAfterTts = false;
            setStatus("Mic muted.");
            return;
        }
        if (isSpeaking || !pendingTtsQueue.isEmpty()) {
            pendingListeningResumeAfterTts = true;
            return;
        }
        if (pendingListeningResumeAfterTts) {
            pendingListeningResumeAfterTts = false;
            mainHandler.post(() -> {
                if (!isMuted && !isSpeaking && pendingTtsQueue.isEmpty()) {
                    startListening(true);
                }
            });
        }
    }

    /**
     * Ends an answer by clearing speaking, caption and the resume flag, then starts a forced
     * listen unless muted.
     */
    private void finishSpeakingAndListenNow() {
        isSpeaking = false;
        setTeacherVideoMode(false);
        pendingCaptionText = "";
        setLiveCaption("");
        if (isMuted) {
            setStatus("Listening");
            pendingListeningResumeAfterTts = false;
            return;
        }
        pendingListeningResumeAfterTts = false;
        setStatus("Listening");
        startListening(true);
    }

    /**
     * Decodes and normalises the audio, writes it to a new cache file whose extension follows the
     * MIME (.wav or .mp3), and plays it from there. Any failure clears the timer, player and
     * caption and still runs onComplete, so the queue moves on instead of waiting.
     */
    private void playAudioBase64(String audioBase64, String mimeType, Runnable onComplete) {
        releaseMediaPlayer();

        try {
            AudioPayload normalized = normalizeAudioPayload(audioBase64, mimeType);
            byte[] audioBytes = normalized.bytes;
            String extension = safeText(normalized.mimeType, "audio/mpeg").contains("wav") ? ".wav" : ".mp3";
            // Each chunk gets its own temp file, deleted when its playback completes or errors but
            // kept when a barge-in interrupts it.
            File tempFile = File.createTempFile("teacher_tts_", extension, getCacheDir());
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(audioBytes);
            }
            Log.d(TAG, "TTS playback file=" + tempFile.getName() + " bytes=" + audioBytes.length + " mime=" + safeText(normalized.mimeType, "audio/mpeg"));
            playAudioFile(tempFile, safeText(normalized.mimeType, "audio/mpeg"), 0, onComplete);
        } catch (Exception e) {
            Log.e(TAG, "playAudioBase64 failed", e);
            stopApiTimer();
            releaseMediaPlayer();
            setTeacherVideoMode(false);
            setLiveCaption("");
            if (onComplete != null) onComplete.run();
        }
    }

    /**
     * Same failure contract as playAudioBase64 for a streamed URL; a blank URL counts as a
     * failure, so onComplete still runs.
     */
    private void playAudioUrl(String audioUrl, String mimeType, int seekPositionMs, Runnable onComplete) {
        releaseMediaPlayer();
        try {
            String safeUrl = safeText(audioUrl, "");
            if (safeUrl.isEmpty()) {
                throw new IllegalStateException("Audio URL missing for playback");
            }
            Log.d(TAG, "TTS playback url=" + safeUrl + " mime=" + safeText(mimeType, "audio/mpeg"));
            playAudioUrlInternal(safeUrl, mimeType, seekPositionMs, onComplete);
        } catch (Exception e) {
            Log.e(TAG, "playAudioUrl failed", e);
            stopApiTimer();
            releaseMediaPlayer();
            setTeacherVideoMode(false);
            setLiveCaption("");
            if (onComplete != null) onComplete.run();
        }
    }

    /**
     * Plays a file from seekPositionMs and records it as the current chunk so a barge-in can
     * snapshot it. prepare is synchronous, so the player is ready before seek and start. Once
     * playing, the timer stops, the avatar switches to speaking, captions and board typing start,
     * and barge-in monitoring begins. It throws when the file is missing or the player fails, and
     * callers handle that.
     */
    private void playAudioFile(File audioFile, String mimeType, int seekPositionMs, Runnable onComplete) throws Exception {
        if (audioFile == null || !audioFile.exists()) {
            throw new IllegalStateException("Audio file missing for playback");
        }

        currentTtsAudioFile = audioFile;
        currentTtsAudioUrl = "";
        currentTtsOnComplete = onComplete;
        currentTtsMimeType = safeText(mimeType, "audio/mpeg");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mediaPlayer.setDataSource(audioFile.getAbsolutePath());
        // onComplete is read first because clearCurrentPlaybackState sets the field to null. The
        // finished chunk's file is deleted.
        mediaPlayer.setOnCompletionListener(mp -> {
            Runnable completion = currentTtsOnComplete;
            clearCurrentPlaybackState(true);
            releaseMediaPlayer();
            setTeacherVideoMode(false);
            if (completion != null) completion.run();
        });
        // An error is treated as the chunk finishing; returning true marks it handled, so the
        // completion listener does not also fire.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Runnable completion = currentTtsOnComplete;
            clearCurrentPlaybackState(true);
            releaseMediaPlayer();
            setTeacherVideoMode(false);
            if (completion != null) completion.run();
            return true;
        });
        mediaPlayer.prepare();
        if (seekPositionMs > 0) {
            mediaPlayer.seekTo(seekPositionMs);
        }
        mediaPlayer.start();
        stopApiTimer();
        setTeacherVideoMode(true);
        onAssistantSpeechPlaybackStarted();
        startBargeInMonitor();
    }

    /**
     * URL counterpart of playAudioFile with the same sequence, but no file is held, so the
     * listeners clear state without deleting anything.
     */
    private void playAudioUrlInternal(String audioUrl, String mimeType, int seekPositionMs, Runnable onComplete) throws Exception {
        currentTtsAudioFile = null;
        currentTtsAudioUrl = safeText(audioUrl, "");
        currentTtsOnComplete = onComplete;
        currentTtsMimeType = safeText(mimeType, "audio/mpeg");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mediaPlayer.setDataSource(currentTtsAudioUrl);
        mediaPlayer.setOnCompletionListener(mp -> {
            Runnable completion = currentTtsOnComplete;
            clearCurrentPlaybackState(false);
            releaseMediaPlayer();
            setTeacherVideoMode(false);
            if (completion != null) completion.run();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Runnable completion = currentTtsOnComplete;
            clearCurrentPlaybackState(false);
            releaseMediaPlayer();
            setTeacherVideoMode(false);
            if (completion != null) completion.run();
            return true;
        });
        mediaPlayer.prepare();
        if (seekPositionMs > 0) {
            mediaPlayer.seekTo(seekPositionMs);
        }
        mediaPlayer.start();
        stopApiTimer();
        setTeacherVideoMode(true);
        onAssistantSpeechPlaybackStarted();
        startBargeInMonitor();
    }

    // Raw PCM (or a "wav" hint without a real header) is wrapped into a WAV container so MediaPlayer can play it.
    private AudioPayload normalizeAudioPayload(String audioBase64, String mimeType) {
        byte[] raw = base64Decode(audioBase64);
        String normalizedMime = safeText(mimeType, "").toLowerCase(Locale.US);
        // Empty or undecodable input passes through with its MIME, or audio/mpeg when there is
        // none.
        if (raw.length == 0) {
            return new AudioPayload(raw, normalizedMime.isEmpty() ? "audio/mpeg" : normalizedMime);
        }

        boolean rawIsWav = looksLikeWav(raw);
        boolean rawIsMp3 = looksLikeMp3(raw);
        // An explicit PCM MIME, or a wav MIME over bytes with neither a RIFF/WAVE header nor an
        // MP3 signature, is treated as headerless 16-bit mono PCM. linear16 needs its own test
        // because it does not contain l16.
        if (normalizedMime.contains("pcm") || normalizedMime.contains("l16") || normalizedMime.contains("linear16")
                || (normalizedMime.contains("wav") && !rawIsWav && !rawIsMp3)) {
            // The rate comes from a 4 or 5 digit number in the MIME, so audio/l16;rate=24000 gives
            // 24000, and 22050 is used when none is found.
            int sampleRate = extractPcmRateFromMime(normalizedMime, 22050);
            byte[] wav = pcm16ToWav(raw, sampleRate, 1, 16);
            return new AudioPayload(wav, "audio/wav");
        }

        // Otherwise the bytes decide: a WAV header forces audio/wav, and a blank MIME becomes
        // audio/mpeg.
        if (rawIsWav) {
            normalizedMime = "audio/wav";
        } else if (!rawIsMp3 && normalizedMime.isEmpty()) {
            normalizedMime = "audio/mpeg";
        }
        return new AudioPayload(raw, normalizedMime.isEmpty() ? "audio/mpeg" : normalizedMime);
    }

    /**
     * Checks RIFF at bytes 0 to 3 and WAVE at bytes 8 to 11, and needs more than 12 bytes.
     */
    private boolean looksLikeWav(byte[] bytes) {
        return bytes != null && bytes.length > 12
                && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                && bytes[8] == 'W' && bytes[9] == 'A' && bytes[10] == 'V' && bytes[11] == 'E';
    }

    /**
     * MP3 if it starts with an ID3 tag or a frame sync: 0xFF followed by a byte whose top three
     * bits are set.
     */
    private boolean looksLikeMp3(byte[] bytes) {
        if (bytes == null || bytes.length < 3) return false;
        if (bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3') return true;
        int b0 = bytes[0] & 0xFF;
        int b1 = bytes[1] & 0xFF;
        return b0 == 0xFF && (b1 & 0xE0) == 0xE0;
    }

    /**
     * Decodes with Base64.DEFAULT. Null, blank or malformed input yields an empty array instead of
     * throwing.
     */
    private byte[] base64Decode(String input) {
        if (input == null || input.trim().isEmpty()) return new byte[0];
        try {
            return Base64.decode(input, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "base64 decode failed", e);
            return new byte[0];
        }
    }

    /**
     * Prepends the 44-byte canonical WAV header to PCM data. For 22050 Hz mono 16-bit, byteRate is
     * 22050×1×16/8 = 44100 and blockAlign is 2. With 1000 data bytes, the RIFF chunk size is
     * 36+1000 = 1036 and the array holds 1044 bytes.
     */
    private byte[] pcm16ToWav(byte[] pcmData, int sampleRate, int channels, int bitsPerSample) {
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        int dataSize = pcmData == null ? 0 : pcmData.length;
        int chunkSize = 36 + dataSize;

        byte[] wav = new byte[44 + dataSize];
        writeAscii(wav, 0, "RIFF");
        writeIntLE(wav, 4, chunkSize);
        writeAscii(wav, 8, "WAVE");
        writeAscii(wav, 12, "fmt ");
        // fmt chunk size 16, then format code 1 for uncompressed PCM.
        writeIntLE(wav, 16, 16);
        writeShortLE(wav, 20, (short) 1);
        writeShortLE(wav, 22, (short) channels);
        writeIntLE(wav, 24, sampleRate);
        writeIntLE(wav, 28, byteRate);
        writeShortLE(wav, 32, (short) blockAlign);
        writeShortLE(wav, 34, (short) bitsPerSample);
        writeAscii(wav, 36, "data");
        writeIntLE(wav, 40, dataSize);
        if (dataSize > 0) {
            System.arraycopy(pcmData, 0, wav, 44, dataSize);
        }
        return wav;
    }

    /**
     * Scans runs of 4 or 5 digits and returns the first in 8000..48000; a run outside that range
     * is skipped and the scan continues.
     */
    private int extractPcmRateFromMime(String mimeType, int fallbackRate) {
        String mime = safeText(mimeType, "").toLowerCase(Locale.US);
        Matcher matcher = Pattern.compile("(\\d{4,5})").matcher(mime);
        while (matcher.find()) {
            try {
                int value = Integer.parseInt(matcher.group(1));
                if (value >= 8000 && value <= 48000) {
                    return value;
                }
            } catch (Exception ignored) {
            }
        }
        return fallbackRate;
    }

    private void writeAscii(byte[] target, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, target, offset, bytes.length);
    }

    /**
     * Little-endian order: 1036 (0x040C) is written as the bytes 0C 04 00 00.
     */
    private void writeIntLE(byte[] target, int offset, int value) {
        target[offset] = (byte) (value & 0xff);
        target[offset + 1] = (byte) ((value >> 8) & 0xff);
        target[offset + 2] = (byte) ((value >> 16) & 0xff);
        target[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    private void writeShortLE(byte[] target, int offset, short value) {
        target[offset] = (byte) (value & 0xff);
        target[offset + 1] = (byte) ((value >> 8) & 0xff);
    }

    /**
     * Stops and releases the player if there is one, ignoring errors, and always stops barge-in
     * monitoring, so each new playback starts with no monitor running.
     */
    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ignored) {
        }
        stopBargeInMonitor();
    }

    /**
     * Builds a looping, control-less ExoPlayer over the avatar clips in assets and attaches it to
     * the view, replacing any earlier player. The loading overlay shows until the first frame
     * renders, the player becomes ready, or 1800 ms pass, whichever is first.
     */
    private void setupTeacherVideo() {
        if (teacherPlayerView == null) return;
        teacherPlayerView.setUseController(false);
        teacherPlayerView.setBackgroundColor(0x00000000);
        teacherPlayerView.setKeepScreenOn(true);
        teacherPlayerView.setVisibility(View.VISIBLE);
        teacherPlayerView.setAlpha(1f);

        teacherAvatarReady = false;
        if (teacherVideoLoadingOverlay != null) {
            teacherVideoLoadingOverlay.setVisibility(View.VISIBLE);
        }

        if (teacherPlayer != null) {
            try {
                teacherPlayer.release();
            } catch (Exception ignored) {
            }
            teacherPlayer = null;
        }

        // Playlist index 0 is the listening loop, index 1 the speaking loop; each repeats on its own.
        teacherPlayer = new ExoPlayer.Builder(this).build();
        // REPEAT_MODE_ONE loops the current item, so a clip plays until setTeacherVideoMode seeks
        // to the other index.
        teacherPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
        teacherPlayer.setVolume(1f);
        teacherPlayer.setMediaItems(java.util.Arrays.asList(
                MediaItem.fromUri(Uri.parse("asset:///avatar/listen.mp4")),
                MediaItem.fromUri(Uri.parse("asset:///avatar/speak.mp4")),
                MediaItem.fromUri(Uri.parse("asset:///avatar/listen.mp4"))
        ), 0, 0L);
        teacherPlayer.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                teacherAvatarReady = true;
                updateTeacherVideoLoaderVisibility();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    teacherAvatarReady = true;
                    updateTeacherVideoLoaderVisibility();
                    if (teacherPlayer != null) {
                        teacherPlayer.setPlayWhenReady(true);
                        teacherPlayer.play();
                    }
                }
            }
        });
        teacherPlayerView.setPlayer(teacherPlayer);
        teacherPlayer.prepare();
        teacherPlayer.setPlayWhenReady(true);
        // Fallback so the overlay does not stay up if neither player callback fires.
        mainHandler.postDelayed(() -> {
            teacherAvatarReady = true;
            updateTeacherVideoLoaderVisibility();
        }, 1800L);
    }

    /**
     * Seeks to item 1 for speaking or item 0 for listening, from the start, and plays the speaking
     * clip at 0.9× speed. Exceptions are swallowed, so an avatar problem does not stop the speech
     * flow.
     */
    private void setTeacherVideoMode(boolean speaking) {
        if (teacherPlayer == null) return;
        try {
            int index = speaking ? 1 : 0;
            teacherPlayer.seekTo(index, 0L);
            teacherPlayer.setPlaybackParameters(new PlaybackParameters(speaking ? 0.90f : 1.0f));
            teacherPlayer.setPlayWhenReady(true);
            teacherPlayer.play();
        } catch (Exception ignored) {
        }
    }

    private void updateTeacherVideoLoaderVisibility() {
        if (teacherVideoLoadingOverlay == null) return;
        teacherVideoLoadingOverlay.setVisibility(teacherAvatarReady ? View.GONE : View.VISIBLE);
    }

    /**
     * Detaches the view before releasing the player; each step swallows its own errors.
     */
    private void releaseTeacherVideo() {
        try {
            if (teacherPlayerView != null) {
                teacherPlayerView.setPlayer(null);
            }
        } catch (Exception ignored) {
        }
        try {
            if (teacherPlayer != null) {
                teacherPlayer.release();
                teacherPlayer = null;
            }
        } catch (Exception ignored) {
        }
    }

    // Listens to the mic while TTS plays; consecutive loud frames above the adaptive baseline interrupt playback.
    private void startBargeInMonitor() {
        // Ignored while a loop runs or when muted. The flags are set on the calling thread before
        // the loop is queued.
        if (bargeInMonitoring || isMuted) return;
        bargeInTriggered = false;
        bargeInMonitoring = true;
        bargeInExecutor.execute(() -> {
            // Starting noise estimate, which then follows each frame's RMS.
            float ambientBaseline = 0.012f;
            int consecutiveLoudFrames = 0;
            AudioRecord recorder = null;
            try {
                int minBufferSize = AudioRecord.getMinBufferSize(
                        BARGE_IN_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                    Log.w(TAG, "Barge-in monitor unsupported on this device");
                    return;
                }

                // Buffer size in bytes, at least one frame of 1024 16-bit samples (2048 bytes).
                int bufferSize = Math.max(minBufferSize, BARGE_IN_FRAME_SIZE * 2);
                // Sources are tried in order: voice communication, voice recognition, then plain
                // mic, each replacing a recorder that failed to initialise.
                recorder = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        BARGE_IN_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize);
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    recorder = new AudioRecord(
                            MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            BARGE_IN_SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize);
                }
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    recorder = new AudioRecord(
                            MediaRecorder.AudioSource.MIC,
                            BARGE_IN_SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize);
                }
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.w(TAG, "Barge-in monitor failed to initialize");
                    return;
                }

                // Published so stopBargeInMonitor can stop it; the effects attach to its audio
                // session.
                bargeInRecorder = recorder;
                attachAudioEffects(recorder.getAudioSessionId());
                short[] buffer = new short[BARGE_IN_FRAME_SIZE];
                recorder.startRecording();
                // Exits when monitoring is cleared, the thread is interrupted, or detection fires.
                while (bargeInMonitoring) {
                    if (Thread.currentThread().isInterrupted()) break;
                    int read = recorder.read(buffer, 0, buffer.length);
                    // A failed or empty read is simply retried.
                    if (read <= 0) continue;

                    float rms = calculateRms(buffer, read);
                    // The baseline is updated before the test, so loud frames raise it too. From a
                    // baseline of 0.012, a frame at 0.05 moves it to 0.0158, making the threshold
                    // max(0.038, 0.030) = 0.038, so the frame counts as loud.
                    ambientBaseline += (rms - ambientBaseline) * BARGE_IN_BASELINE_LERP;
                    boolean strongVoice = rms >= Math.max(BARGE_IN_RMS_THRESHOLD, ambientBaseline * BARGE_IN_TRIGGER_RATIO);
                    updateMicMeter(rms, ambientBaseline, strongVoice);
                    if (strongVoice) {
                        consecutiveLoudFrames++;
                        if (consecutiveLoudFrames >= BARGE_IN_TRIGGER_FRAMES) {
                            handleBargeInDetected();
                            return;
                        }
                    } else {
                        // A quiet frame lowers the count by one rather than resetting it: loud,
                        // quiet, loud, loud counts 1, 0, 1, 2 and triggers on the fourth frame.
                        consecutiveLoudFrames = Math.max(0, consecutiveLoudFrames - 1);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Barge-in monitor failed", e);
            } finally {
                // Releases the recorder and effects whether the loop ended normally, returned
                // early or threw.
                cleanupBargeInRecorder(recorder);
            }
        });
    }

    /**
     * Runs on the monitor thread; the flag blocks a second detection, and the real work is posted
     * to the main thread. There it snapshots the playing chunk and its position, pauses board
     * typing, keeps the chunk's file, releases the player and starts a forced listen 60 ms later.
     * The recognizer's outcome then either resumes the chunk or starts a new question.
     */
    private void handleBargeInDetected() {
        if (bargeInTriggered) return;
        bargeInTriggered = true;
        mainHandler.post(() -> {
            Log.d(TAG, "Barge-in detected, stopping TTS and switching to STT");
            pausedTtsText = safeText(currentTtsText, "");
            pausedTtsMimeType = safeText(currentTtsMimeType, "audio/mpeg");
            pausedTtsAudioFile = currentTtsAudioFile;
            pausedTtsAudioUrl = safeText(currentTtsAudioUrl, "");
            pausedTtsOnComplete = currentTtsOnComplete;
            // The position is read before release; with no player the chunk resumes from 0.
            pausedTtsSeekPositionMs = mediaPlayer != null ? Math.max(0, mediaPlayer.getCurrentPosition()) : 0;
            pausedAssistantSpeechForInterruption = pausedTtsAudioFile != null
                    || !pausedTtsAudioUrl.isEmpty()
                    || !pausedTtsText.isEmpty();
            isSpeaking = false;
            pauseBoardTypingForInterruption();
            setLiveCaption("");
            clearCurrentPlaybackState(false);
            releaseMediaPlayer();
            setStatus("Listening");
            if (!isMuted) {
                mainHandler.postDelayed(() -> startListening(true), 60L);
            }
        });
    }

    /**
     * Forgets the interrupted chunk so it will not be resumed.
     */
    private void clearPausedAssistantSpeechState() {
        pausedAssistantSpeechForInterruption = false;
        pausedTtsText = "";
        pausedTtsMimeType = "audio/mpeg";
        pausedTtsAudioFile = null;
        pausedTtsAudioUrl = "";
        pausedTtsOnComplete = null;
        pausedTtsSeekPositionMs = 0;
    }

    /**
     * Consumes the paused snapshot once, clearing it first so a second call does nothing. It
     * resumes at the saved position from the file if it still exists, else from the URL, else it
     * requests fresh TTS for the saved text from the start; with nothing saved it just listens
     * again. The original completion callback is reused, so the queue continues as if the chunk
     * had played through.
     */
    private void resumePausedAssistantSpeech() {
        if (!pausedAssistantSpeechForInterruption) return;

        String text = safeText(pausedTtsText, "");
        String mimeType = safeText(pausedTtsMimeType, "audio/mpeg");
        File audioFile = pausedTtsAudioFile;
        String audioUrl = safeText(pausedTtsAudioUrl, "");
        Runnable onComplete = pausedTtsOnComplete;
        int seekPositionMs = pausedTtsSeekPositionMs;
        pausedAssistantSpeechForInterruption = false;
        pausedTtsText = "";
        pausedTtsMimeType = "audio/mpeg";
        pausedTtsAudioFile = null;
        pausedTtsAudioUrl = "";
        pausedTtsOnComplete = null;
        pausedTtsSeekPositionMs = 0;
        // Cleared because playback resumes here and its completion routes back to listening
        // itself.
        pendingListeningResumeAfterTts = false;

        if (audioFile == null && audioUrl.isEmpty() && text.isEmpty()) {
            if (!isMuted) {
                startListening(true);
            }
            return;
        }

        setStatus("Speaking");
        if (audioFile != null && audioFile.exists()) {
            mainHandler.post(() -> {
                try {
                    currentTtsText = text;
                    playAudioFile(audioFile, mimeType, seekPositionMs, onComplete);
                } catch (Exception e) {
                    Log.e(TAG, "resumePausedAssistantSpeech file resume failed", e);
                    fallbackResumeFromFreshTts(text, mimeType);
                }
            });
            return;
        }

        if (!audioUrl.isEmpty()) {
            mainHandler.post(() -> playAudioUrl(audioUrl, mimeType, seekPositionMs, onComplete));
            return;
        }

        fallbackResumeFromFreshTts(text, mimeType);
    }

    /**
     * Requests TTS again for the interrupted chunk's text on ioExecutor and plays it from the
     * start; mimeType is used only when the result has none. No audio, or a failed request, asks
     * for listening instead of playback.
     */
    private void fallbackResumeFromFreshTts(String text, String mimeType) {
        ioExecutor.execute(() -> {
            try {
                TtsResult result = requestTeacherTts(text, selectedLanguage, selectedTtsProvider);
                String audioBase64 = result == null ? "" : safeText(result.audioBase64, "");
                String audioUrl = result == null ? "" : safeText(result.audioUrl, "");
                if (result == null || (audioBase64.isEmpty() && audioUrl.isEmpty())) {
                    mainHandler.post(() -> {
                        if (!isMuted) {
                            startListening(true);
                        }
                    });
                    return;
                }
                mainHandler.post(() -> {
                    currentTtsText = text;
                    currentTtsMimeType = safeText(result.mimeType, mimeType);
                    // The rest of the interrupted answer is still queued and plays on.
                    Runnable onComplete = () -> {
                        if (pendingTtsQueue.isEmpty()) {
                            finishSpeakingAndListenNow();
                        } else {
                            playNextQueuedSentence();
                        }
                    };
                    if ("tts4".equals(result.providerName) && !audioUrl.isEmpty()) {
                        playAudioUrl(audioUrl, result.mimeType, 0, onComplete);
                    } else {
                        playAudioBase64(audioBase64, result.mimeType, onComplete);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "resumePausedAssistantSpeech failed", e);
                mainHandler.post(() -> {
                    if (!isMuted) {
                        startListening(true);
                    }
                });
            }
        });
    }

    /**
     * Ends the loop at its next frame, stops and releases the recorder from this thread, and
     * zeroes the meter.
     */
    private void stopBargeInMonitor() {
        bargeInMonitoring = false;
        bargeInTriggered = false;
        cleanupBargeInRecorder(bargeInRecorder);
        bargeInRecorder = null;
        updateMicMeter(0f, 0f, false);
    }

    /**
     * Stops and releases a recorder and the three effects, ignoring errors, then nulls the effect
     * fields. Both the loop's finally block and stopBargeInMonitor call it.
     */
    private void cleanupBargeInRecorder(AudioRecord recorder) {
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (Exception ignored) {
        }
        try {
            recorder.release();
        } catch (Exception ignored) {
        }
        releaseAudioEffect(bargeInEchoCanceler);
        releaseAudioEffect(bargeInNoiseSuppressor);
        releaseAudioEffect(bargeInAgc);
        bargeInEchoCanceler = null;
        bargeInNoiseSuppressor = null;
        bargeInAgc = null;
    }

    /**
     * Enables echo cancellation, noise suppression and gain control on the recorder's session
     * where the device offers them. Each is set up independently, and a failure in one is skipped.
     */
    private void attachAudioEffects(int audioSessionId) {
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                bargeInEchoCanceler = AcousticEchoCanceler.create(audioSessionId);
                if (bargeInEchoCanceler != null) {
                    bargeInEchoCanceler.setEnabled(true);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                bargeInNoiseSuppressor = NoiseSuppressor.create(audioSessionId);
                if (bargeInNoiseSuppressor != null) {
                    bargeInNoiseSuppressor.setEnabled(true);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            if (AutomaticGainControl.isAvailable()) {
                bargeInAgc = AutomaticGainControl.create(audioSessionId);
                if (bargeInAgc != null) {
                    bargeInAgc.setEnabled(true);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void releaseAudioEffect(AudioEffect effect) {
        if (effect == null) return;
        try {
            effect.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Root mean square of the first length samples, each scaled by 1/32768 into −1..1; full-scale
     * audio gives about 1.0 and silence gives 0.
     */
    private float calculateRms(short[] buffer, int length) {
        if (buffer == null || length <= 0) return 0f;
        double sum = 0d;
        for (int i = 0; i < length; i++) {
            double sample = buffer[i] / 32768.0d;
            sum += sample * sample;
        }
        return (float) Math.sqrt(sum / length);
    }

    /**
     * Posts a meter update for each frame. Only loud frames above max(0.04, 1.25×baseline) move
     * the bar, scaled so 0.08 above that floor fills it: an rms of 0.08 over a 0.04 floor gives
     * 50.
     */
    private void updateMicMeter(float rms, float ambientBaseline, boolean strongVoice) {
        mainHandler.post(() -> {
            if (micMeterBar == null) return;
            int progress = 0;
            if (strongVoice) {
                float ignoreFloor = Math.max(BARGE_IN_METER_IGNORE_THRESHOLD, ambientBaseline * 1.25f);
                if (rms >= ignoreFloor) {
                    float normalized = Math.min(1f, Math.max(0f, (rms - ignoreFloor) / 0.08f));
                    progress = Math.round(normalized * 100f);
                }
            }
            micMeterBar.setProgress(progress);
        });
    }

    /**
     * Clears the current-chunk fields, and with deleteFile also removes the finished chunk's temp
     * file. An interruption passes false so the file survives for resume.
     */
    private void clearCurrentPlaybackState(boolean deleteFile) {
        File finishedFile = currentTtsAudioFile;
        currentTtsAudioFile = null;
        currentTtsAudioUrl = "";
        currentTtsOnComplete = null;
        if (deleteFile && finishedFile != null && finishedFile.exists()) {
            try {
                finishedFile.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the tutor request with the question, language (Hindi when blank), chunk_size 60,
     * class and subject, plus the history as alternating user and assistant messages, oldest
     * first. It blocks on postJson, so it runs off the main thread. Non-blank sentences are kept
     * in order, and if none came back the trimmed answer becomes the single sentence.
     */
    private TutorResponse callTutorApi(String text, String language, String standard, String subject, List<ConversationTurn> historySnapshot) throws Exception {
        Log.d(TAG, "LLM request text=" + preview(text)
                + " language=" + language
                + " standard=" + safeText(standard, "")
                + " subject=" + safeText(subject, "")
                + " history=" + historySnapshot.size());
        JSONObject payload = new JSONObject();
        payload.put("text", text);
        payload.put("language", (language == null || language.trim().isEmpty()) ? "Hindi" : language);
        payload.put("chunk_size", 60);
        payload.put("standard", safeText(standard, ""));
        payload.put("subject", safeText(subject, ""));

        JSONArray messages = new JSONArray();
        for (ConversationTurn turn : historySnapshot) {
            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            userMsg.put("content", turn.user);
            messages.put(userMsg);

            JSONObject assistantMsg = new JSONObject();
            assistantMsg.put("role", "assistant");
            assistantMsg.put("content", turn.assistant);
            messages.put(assistantMsg);
        }
        payload.put("history", messages);

        String raw = postJson(LLM_URL, payload.toString());
        JSONObject root = new JSONObject(raw);
        String answer = root.optString("answer", "");
        String responseLanguage = root.optString("language", language);
        String gender = root.optString("gender", "female");
        ArrayList<String> sentences = new ArrayList<>();
        JSONArray arr = root.optJSONArray("sentences");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "").trim();
                if (!s.isEmpty()) sentences.add(s);
            }
        }
        if (sentences.isEmpty() && !answer.trim().isEmpty()) {
            sentences.add(answer.trim());
        }
        Log.d(TAG, "LLM response answer=" + preview(answer) + " sentences=" + sentences.size());
        return new TutorResponse(answer, sentences, responseLanguage, gender);
    }

    /**
     * Fetches whiteboard text on boardExecutor for the question, or for the answer when the
     * question is blank. The reply is formatted and stored, then typed at once if speech has
     * started; otherwise the first chunk's playback starts it. Failures are only logged, leaving
     * the board empty.
     */
    private void prefetchBoardText(String userQuestion, String answer, String language, String standard, String subject) {
        // Each request takes a new sequence number, and resetBoardStateForNewResponse also
        // increments it, so replies to earlier questions fail the check below.
        final long requestSeq = ++boardRequestSeq;
        final String boardPrompt = safeText(userQuestion, safeText(answer, ""));
        if (boardPrompt.isEmpty()) {
            return;
        }

        boardExecutor.execute(() -> {
            try {
                String boardText = callBoardApi(boardPrompt, language, standard, subject);
                mainHandler.post(() -> {
                    // Drop results that belong to an older question.
                    if (requestSeq != boardRequestSeq) {
                        return;
                    }
                    if (safeText(boardText, "").isEmpty()) {
                        Log.w(TAG, "Board API returned empty text for prompt=" + preview(boardPrompt));
                    }
                    pendingBoardAfterSpeechText = formatBoardTextForDisplay(boardText);
                    maybeStartBoardTypingAfterSpeechStart();
                });
            } catch (Exception e) {
                Log.e(TAG, "Board API failed for prompt=" + preview(boardPrompt), e);
            }
        });
    }

    /**
     * Posts text, language, class and subject, and returns the board field, or an empty string
     * when it is absent.
     */
    private String callBoardApi(String prompt, String language, String standard, String subject) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("text", prompt);
        payload.put("language", safeText(language, "Hindi"));
        payload.put("class", safeText(standard, ""));
        payload.put("subject", safeText(subject, ""));
        Log.d(TAG, "Board request text=" + preview(prompt));
        String raw = postJson(BOARD_URL, payload.toString());
        JSONObject root = new JSONObject(raw);
        return root.optString("board", "");
    }

    /**
     * TTS 1 request: text, language (Hindi when blank), class and subject. It returns base64 audio
     * and a MIME hint, with no URL.
     */
    private TtsResult callInworldTts(String answer, String language) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("text", answer);
        payload.put("language", (language == null || language.trim().isEmpty()) ? "Hindi" : language);
        payload.put("standard", safeText(selectedStandard, ""));
        payload.put("subject", safeText(selectedSubject, ""));
        Log.d(TAG, "TTS request provider=TTS 1 text=" + preview(answer));

        String raw = postJson(TTS_INWORLD_URL, payload.toString());
        String audioBase64 = extractAudioBase64(raw);
        String audioMime = extractAudioMimeType(raw);
        Log.d(TAG, "TTS response provider=TTS 1 audio_len=" + (audioBase64 == null ? 0 : audioBase64.length()) + " mime=" + audioMime);
        return new TtsResult(audioBase64, "", audioMime, "tts1");
    }

    /**
     * TTS 2 uses the same request and result shape as TTS 1, tagged tts2.
     */
    private TtsResult callCartesiaTts(String answer, String language) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("text", answer);
        payload.put("language", (language == null || language.trim().isEmpty()) ? "Hindi" : language);
        payload.put("standard", safeText(selectedStandard, ""));
        payload.put("subject", safeText(selectedSubject, ""));
        Log.d(TAG, "TTS request provider=TTS 2 text=" + preview(answer));

        String raw = postJson(TTS_CARTESIA_URL, payload.toString());
        String audioBase64 = extractAudioBase64(raw);
        String audioMime = extractAudioMimeType(raw);
        Log.d(TAG, "TTS response provider=TTS 2 audio_len=" + (audioBase64 == null ? 0 : audioBase64.length()) + " mime=" + audioMime);
        return new TtsResult(audioBase64, "", audioMime, "tts2");
    }

    /**
     * TTS 3 sends only text and language and keeps any URL in the result; because the tag is tts3,
     * playback still decodes base64.
     */
    private TtsResult callGoogleTeacherTts(String answer, String language) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("text", answer);
        payload.put("language", (language == null || language.trim().isEmpty()) ? "Hindi" : language);
        Log.d(TAG, "TTS request provider=TTS 3 text=" + preview(answer));

        String raw = postJson(TTS_GOOGLE_URL, payload.toString());
        String audioBase64 = extractAudioBase64(raw);
        String audioUrl = extractAudioUrl(raw);
        String audioMime = extractAudioMimeType(raw);
        Log.d(TAG, "TTS response provider=TTS 3 audio_len=" + (audioBase64 == null ? 0 : audioBase64.length()) + " mime=" + audioMime);
        return new TtsResult(audioBase64, audioUrl, audioMime, "tts3");
    }

    /**
     * Dispatches by key, and an unknown or blank key falls through to TTS 1. Each route performs
     * blocking network I/O.
     */
    private TtsResult requestTeacherTts(String text, String language, String providerKey) throws Exception {
        if ("tts4".equals(providerKey)) {
            return callGoogleTeacherTtsUrl(text, language);
        }
        if ("tts3".equals(providerKey)) {
            return callGoogleTeacherTts(text, language);
        }
        if ("tts2".equals(providerKey)) {
            return callCartesiaTts(text, language);
        }
        return callInworldTts(text, language);
    }

    /**
     * TTS 4 sends the same request as TTS 3 to the same endpoint, tagged tts4 so
     * playNextQueuedSentence streams the URL when one is present.
     */
    private TtsResult callGoogleTeacherTtsUrl(String text, String language) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("text", text);
        payload.put("language", (language == null || language.trim().isEmpty()) ? "Hindi" : language);
        Log.d(TAG, "TTS request provider=TTS 4 text=" + preview(text));

        String raw = postJson(TTS_GOOGLE_URL, payload.toString());
        String audioBase64 = extractAudioBase64(raw);
        String audioUrl = extractAudioUrl(raw);
        String audioMime = extractAudioMimeType(raw);
        Log.d(TAG, "TTS response provider=TTS 4 audio_url=" + safeText(audioUrl, "")
                + " audio_len=" + (audioBase64 == null ? 0 : audioBase64.length())
                + " mime=" + audioMime);
        return new TtsResult(audioBase64, audioUrl, audioMime, "tts4");
    }

    /**
     * POSTs a UTF-8 JSON body with a 20 s connect and 45 s read timeout and returns the body. A
     * non-2xx status reads the error stream for the log and then throws, and the connection is
     * disconnected on every path.
     */
    private String postJson(String endpoint, String jsonBody) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(endpoint);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(45000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            InputStream is = code >= 200 && code < 300
                    ? new BufferedInputStream(conn.getInputStream())
                    : new BufferedInputStream(conn.getErrorStream());
            String body = readStream(is);
            Log.d(TAG, "HTTP " + code + " " + endpoint + " body=" + preview(body));
            if (code < 200 || code >= 300) {
                throw new RuntimeException("HTTP " + code + " from " + endpoint);
            }
            return body;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads UTF-8 text line by line and joins the lines without separators; a null stream gives
     * empty text.
     */
    private String readStream(InputStream is) throws Exception {
        if (is == null) return "";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    /**
     * Returns the first non-blank value among the listed keys at the top level, then inside
     * result. Malformed JSON or no match gives an empty string.
     */
    private String extractAudioBase64(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        try {
            JSONObject root = new JSONObject(raw);
            String[] directKeys = new String[]{"audioContent", "audio_base64", "audio", "base64", "data"};
            for (String key : directKeys) {
                String candidate = root.optString(key, "").trim();
                if (!candidate.isEmpty()) {
                    return candidate;
                }
            }

            JSONObject result = root.optJSONObject("result");
            if (result != null) {
                for (String key : directKeys) {
                    String candidate = result.optString(key, "").trim();
                    if (!candidate.isEmpty()) {
                        return candidate;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private String extractAudioUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        try {
            JSONObject root = new JSONObject(raw);
            String[] directKeys = new String[]{"audio", "audio_url", "url"};
            for (String key : directKeys) {
                String candidate = root.optString(key, "").trim();
                if (candidate.startsWith("http://") || candidate.startsWith("https://")) {
                    return candidate;
                }
            }
            JSONObject result = root.optJSONObject("result");
            if (result != null) {
                for (String key : directKeys) {
                    String candidate = result.optString(key, "").trim();
                    if (candidate.startsWith("http://") || candidate.startsWith("https://")) {
                        return candidate;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * The MIME comes from the first non-blank hint key, at the top level and then in result,
     * normalised. Failing that it follows the extension of generated_path, and the default is
     * audio/mpeg.
     */
    private String extractAudioMimeType(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "audio/mpeg";
        try {
            JSONObject root = new JSONObject(raw);
            String[] directKeys = new String[]{
                    "audio_mime", "mime_type", "mimeType", "content_type", "contentType", "audio_encoding"
            };
            for (String key : directKeys) {
                String candidate = safeText(root.optString(key, ""), "");
                if (!candidate.isEmpty()) {
                    return normalizeMimeHint(candidate);
                }
            }
            JSONObject result = root.optJSONObject("result");
            if (result != null) {
                for (String key : directKeys) {
                    String candidate = safeText(result.optString(key, ""), "");
                    if (!candidate.isEmpty()) {
                        return normalizeMimeHint(candidate);
                    }
                }
            }
            String generatedPath = safeText(root.optString("generated_path", ""), "");
            if (generatedPath.isEmpty() && result != null) {
                generatedPath = safeText(result.optString("generated_path", ""), "");
            }
            String lowered = generatedPath.toLowerCase(Locale.US);
            if (lowered.endsWith(".wav")) return "audio/wav";
            if (lowered.endsWith(".mp3")) return "audio/mpeg";
        } catch (Exception ignored) {
        }
        return "audio/mpeg";
    }

    /**
     * Parsed tutor reply, built only by callTutorApi.
     */
    private static final class TutorResponse {
        final String answer;
        final List<String> sentences;
        final String language;
        final String gender;

        TutorResponse(String answer, List<String> sentences, String language, String gender) {
            this.answer = answer;
            this.sentences = sentences;
            this.language = language;
            this.gender = gender;
        }
    }

    /**
     * One question and its answer, sent back as context in later requests.
     */
    private static final class ConversationTurn {
        final String user;
        final String assistant;

        ConversationTurn(String user, String assistant) {
            this.user = user;
            this.assistant = assistant;
        }
    }

    /**
     * Audio from one TTS call; providerName is the key that selects URL streaming or base64
     * decoding.
     */
    private static final class TtsResult {
        final String audioBase64;
        final String audioUrl;
        final String mimeType;
        final String providerName;

        TtsResult(String audioBase64, String audioUrl, String mimeType, String providerName) {
            this.audioBase64 = audioBase64;
            this.audioUrl = audioUrl;
            this.mimeType = mimeType;
            this.providerName = providerName;
        }
    }

    /**
     * Decoded audio bytes and the MIME that picks the temp file extension.
     */
    private static final class AudioPayload {
        final byte[] bytes;
        final String mimeType;

        AudioPayload(byte[] bytes, String mimeType) {
            this.bytes = bytes;
            this.mimeType = mimeType;
        }
    }

    /**
     * Clears everything tied to the previous answer: board flags and text, the caption transcript
     * and the typewriter, including its posted callback. Incrementing the sequence discards any
     * board reply still in flight.
     */
    private void resetBoardStateForNewResponse() {
        boardRequestSeq++;
        boardTypingStartedForCurrentResponse = false;
        boardTypingAllowedForCurrentResponse = false;
        boardTypingPausedForInterruption = false;
        pendingBoardAfterSpeechText = "";
        lastBoardRenderedText = "";
        pendingCaptionText = "";
        playedCaptionTranscript.setLength(0);
        nativeBoardTarget.setLength(0);
        nativeBoardIndex = 0;
        nativeBoardTypingActive = false;
        mainHandler.removeCallbacks(nativeBoardTypingRunnable);
        if (whiteboardNativeText != null) {
            whiteboardNativeText.setText("");
        }
    }

    /**
     * Called each time a chunk starts playing, resumes included. The caption grows with the
     * chunk's text, board typing becomes allowed, and a typewriter paused by a barge-in continues
     * instead of restarting.
     */
    private void onAssistantSpeechPlaybackStarted() {
        appendCaptionTranscript(currentTtsText);
        boardTypingAllowedForCurrentResponse = true;
        if (boardTypingPausedForInterruption) {
            resumeBoardTypingAfterInterruption();
            return;
        }
        maybeStartBoardTypingAfterSpeechStart();
    }

    /**
     * Starts typing once per answer, when speech has started and board text is waiting; whichever
     * of the two arrives last triggers it.
     */
    private void maybeStartBoardTypingAfterSpeechStart() {
        if (!boardTypingAllowedForCurrentResponse || boardTypingStartedForCurrentResponse) return;
        String pending = formatBoardTextForDisplay(safeText(pendingBoardAfterSpeechText, ""));
        if (pending.isEmpty()) return;
        boardTypingStartedForCurrentResponse = true;
        startNativeBoardTyping(pending);
    }

    /**
     * Restarts the typewriter on new text, ignoring text identical to the last rendered or the one
     * being typed now. Removing the callback before posting keeps a single runnable ticking.
     */
    private void startNativeBoardTyping(String text) {
        if (whiteboardNativeText == null) return;
        String boardText = formatBoardTextForDisplay(safeText(text, ""));
        if (boardText.equals(lastBoardRenderedText)
                || (nativeBoardTypingActive && boardText.equals(nativeBoardTarget.toString()))) {
            return;
        }
        lastBoardRenderedText = boardText;

        nativeBoardTarget.setLength(0);
        nativeBoardTarget.append(boardText);
        nativeBoardIndex = 0;
        whiteboardNativeText.setText("");
        mainHandler.removeCallbacks(nativeBoardTypingRunnable);
        nativeBoardTypingActive = true;
        mainHandler.post(nativeBoardTypingRunnable);
    }

    /**
     * Adds a chunk's cleaned text to the transcript, using the full answer when the chunk's text
     * is blank. If the transcript already ends with it, as when an interrupted chunk resumes, the
     * caption is redrawn without duplicating it.
     */
    private void appendCaptionTranscript(String spokenText) {
        String safe = sanitizeCaptionText(spokenText);
        if (safe.isEmpty()) {
            safe = sanitizeCaptionText(pendingCaptionText);
        }
        if (safe.isEmpty()) return;
        String existing = playedCaptionTranscript.toString();
        if (!existing.isEmpty() && existing.endsWith(safe)) {
            setLiveCaption(buildStyledCaptionText(existing));
            return;
        }
        if (playedCaptionTranscript.length() > 0) {
            playedCaptionTranscript.append(' ');
        }
        playedCaptionTranscript.append(safe.trim());
        setLiveCaption(buildStyledCaptionText(playedCaptionTranscript.toString()));
    }

    /**
     * Cleans the text, collapses whitespace, and turns ^ and _ markers into superscript and
     * subscript spans.
     */
    private CharSequence buildStyledCaptionText(String text) {
        String safe = sanitizeCaptionText(text).replaceAll("\\s+", " ").trim();
        if (safe.isEmpty()) return "";
        SpannableStringBuilder builder = new SpannableStringBuilder(safe);
        applyMarkerSpan(builder, '^', true);
        applyMarkerSpan(builder, '_', false);
        return builder;
    }

    // Strips LaTeX-style escapes and commands from model output so it reads as plain text.
    private String sanitizeCaptionText(String text) {
        String safe = safeText(text, "");
        if (safe.isEmpty()) return safe;
        // Order matters: doubled backslashes become single ones first, so the escape rules below
        // see them.
        safe = safe.replace("\\\\", "\\");
        safe = safe.replace("\\n", " ");
        safe = safe.replace("\\(", "(").replace("\\)", ")");
        safe = safe.replace("\\[", "").replace("\\]", "");
        safe = safe.replace("\\,", " ").replace("\\;", " ").replace("\\:", ":");
        safe = safe.replace("\\!", "").replace("\\%", "%");
        // Fractions turn into parenthesised division, and \text{...} keeps only its content once
        // braces go, so \text{m/s} becomes m/s.
        safe = safe.replace("\\frac{", "(").replace("}{", ")/(");
        safe = safe.replace("\\text{", "");
        safe = safe.replace("{", "").replace("}", "");
        // Any remaining command, such as \alpha, becomes a space.
        safe = safe.replaceAll("\\s*\\\\[a-zA-Z]+", " ");
        safe = safe.replaceAll("\\s+", " ").trim();
        safe = safe.replaceAll("(?<=\\))\\^(\\d+)", "^$1");
        safe = safe.replaceAll("([A-Za-z0-9\\)])\\^(\\d+)", "$1^$2");
        return safe.trim();
    }

    /**
     * Stops the typewriter mid-text and keeps its index, but only if typing was active.
     */
    private void pauseBoardTypingForInterruption() {
        if (!nativeBoardTypingActive) return;
        boardTypingPausedForInterruption = true;
        nativeBoardTypingActive = false;
        mainHandler.removeCallbacks(nativeBoardTypingRunnable);
    }

    /**
     * Continues from the kept index if text remains; the pause flag is cleared either way.
     */
    private void resumeBoardTypingAfterInterruption() {
        if (!boardTypingPausedForInterruption) return;
        boardTypingPausedForInterruption = false;
        if (whiteboardNativeText == null) return;
        if (nativeBoardIndex >= nativeBoardTarget.length()) return;
        nativeBoardTypingActive = true;
        mainHandler.removeCallbacks(nativeBoardTypingRunnable);
        mainHandler.post(nativeBoardTypingRunnable);
    }

    /**
     * Wait after a character: 110 ms after a newline, 42 after a space or tab, 92 after , . ; or
     * :, and 58 otherwise. Typing a, b waits 58, 92, 42 and 58, then stops.
     */
    private long computeBoardTypingDelayForChar(char justTyped) {
        if (justTyped == '\n') return 110L;
        if (justTyped == ' ' || justTyped == '\t') return 42L;
        if (justTyped == ',' || justTyped == '.' || justTyped == ';' || justTyped == ':') return 92L;
        return 58L;
    }

    /**
     * Unlike the caption version, keeps newlines and applies no cleanup, only the marker spans.
     */
    private CharSequence buildStyledBoardText(String text) {
        String safe = safeText(text, "");
        if (safe.isEmpty()) return safe;
        SpannableStringBuilder builder = new SpannableStringBuilder(safe);
        applyMarkerSpan(builder, '^', true);
        applyMarkerSpan(builder, '_', false);
        return builder;
    }

    // Removes the '^' or '_' marker and styles the following run as superscript or subscript.
    private void applyMarkerSpan(SpannableStringBuilder builder, char marker, boolean superscript) {
        int index = 0;
        while (index < builder.length()) {
            if (builder.charAt(index) != marker) {
                index++;
                continue;
            }

            // The run covers letters, digits and + - = ( ). In m^2 s the run is 2; after the
            // marker is deleted, the spans cover that one character and scanning resumes after it.
            int start = index + 1;
            int end = start;
            while (end < builder.length()) {
                char c = builder.charAt(end);
                if (Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '=' || c == '(' || c == ')') {
                    end++;
                    continue;
                }
                break;
            }

            // A marker with no run is simply deleted and the same index is checked again.
            if (end == start) {
                builder.delete(index, Math.min(builder.length(), start));
                continue;
            }

            builder.delete(index, start);
            // end shifts left by one because the marker was removed.
            int adjustedEnd = end - 1;
            Object baseSpan = superscript
                    ? new SuperscriptSpan()
                    : new SubscriptSpan();
            builder.setSpan(baseSpan, index, adjustedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(0.72f), index, adjustedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = adjustedEnd;
        }
    }

    /**
     * Turns raw board text into lines. It normalises line breaks, collapses spaces and tabs, moves
     * inline numbered items and dash or dot bullets onto their own lines with an n. or • prefix,
     * and keeps at most one blank line in a row, so Steps 1. Add 2. Mix becomes three lines.
     * Filler lines are then removed and, for math or physics content, notation is converted to
     * Unicode.
     */
    private String formatBoardTextForDisplay(String text) {
        String safe = safeText(text, "");
        if (safe.isEmpty()) return safe;

        safe = safe.replaceAll("\\r\\n?", "\n");
        safe = safe.replace("\\n", "\n");
        safe = safe.replace("\\\\n", "\n");
        safe = safe.replaceAll("[ \\t]+", " ");
        safe = safe.replaceAll("(?<!\\n)\\s+(\\d{1,2}[\\.)]\\s+)", "\n$1");
        safe = safe.replaceAll("(?<!\\n)\\s+[•-]\\s+", "\n• ");
        safe = safe.replaceAll("(?m)^\\s*[-•]\\s+", "• ");
        safe = safe.replaceAll("(?m)^\\s*(\\d+)[\\)]\\s+", "$1. ");
        safe = safe.replaceAll("\\n{3,}", "\n\n");
        safe = safe.trim();
        safe = stripBoardSpokenPhrases(safe);

        if (shouldUseStemBoardFormatting(safe)) {
            safe = applyMathPrettyFormatting(safe);
        }
        return safe;
    }

    // Drops conversational filler lines that only make sense when spoken.
    private String stripBoardSpokenPhrases(String text) {
        String safe = safeText(text, "");
        if (safe.isEmpty()) return safe;

        String[] lines = safe.split("\\n");
        StringBuilder cleaned = new StringBuilder();
        for (String rawLine : lines) {
            String line = safeText(rawLine, "").trim();
            if (line.isEmpty()) continue;
            String lower = line.toLowerCase(Locale.US);
            // A line containing any listed Hindi phrase is dropped whole; lowercasing leaves
            // Devanagari unchanged, so these match exactly.
            if (lower.contains("बहुत अच्छा सवाल है")
                    || lower.contains("चलिए समझते हैं")
                    || lower.contains("आइए देखते हैं")
                    || lower.contains("मैं आपको बताता हूँ")
                    || lower.contains("ध्यान दीजिए")
                    || lower.contains("समझिए")
                    || lower.contains("दोस्तों")
                    || lower.contains("बच्चों")) {
                continue;
            }
            if (cleaned.length() > 0) cleaned.append('\n');
            cleaned.append(line);
        }
        return cleaned.toString().trim();
    }

    /**
     * True when the subject or the text itself mentions a math or physics keyword.
     */
    private boolean shouldUseStemBoardFormatting(String text) {
        return isMathQuery(safeText(selectedSubject, ""))
                || isPhysicsQuery(safeText(selectedSubject, ""))
                || isMathQuery(safeText(text, ""))
                || isPhysicsQuery(safeText(text, ""));
    }

    /**
     * Substring tests, so longer forms such as equations or percentage also match.
     */
    private boolean isMathQuery(String value) {
        String lower = safeText(value, "").toLowerCase(Locale.US);
        return lower.contains("math")
                || lower.contains("mathematics")
                || lower.contains("algebra")
                || lower.contains("geometry")
                || lower.contains("trigonometry")
                || lower.contains("equation")
                || lower.contains("ratio")
                || lower.contains("percent");
    }

    private boolean isPhysicsQuery(String value) {
        String lower = safeText(value, "").toLowerCase(Locale.US);
        return lower.contains("physics")
                || lower.contains("force")
                || lower.contains("motion")
                || lower.contains("acceleration")
                || lower.contains("newton")
                || lower.contains("velocity")
                || lower.contains("energy");
    }

    /**
     * Caret superscripts, then underscore subscripts, then element-digit-element formulas, in that
     * order.
     */
    private String applyMathPrettyFormatting(String text) {
        String result = safeText(text, "");
        if (result.isEmpty()) return result;
        result = replaceCaretNotation(result, true);
        result = replaceCaretNotation(result, false);
        result = replaceInlineChemicalDigits(result);
        return result;
    }

    /**
     * Superscript mode converts ^ plus digits, or ^ plus one of + - = ( ) n i, so x^2 becomes x²
     * and a^10 becomes a¹⁰. Subscript mode converts _ plus digits, so H_2O becomes H₂O.
     * quoteReplacement keeps output characters from being read as group references.
     */
    private String replaceCaretNotation(String text, boolean superscript) {
        String source = safeText(text, "");
        if (source.isEmpty()) return source;
        Pattern pattern = superscript
                ? Pattern.compile("\\^(\\d+|[+-]|=|\\(|\\)|n|i)")
                : Pattern.compile("_(\\d+)");
        Matcher matcher = pattern.matcher(source);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String raw = matcher.group(1);
            String replacement = superscript ? toSuperscript(raw) : toSubscript(raw);
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Subscripts digits sitting between two element-like tokens, so H2O becomes H₂O. Word
     * boundaries must surround the whole token, so only compact forms of exactly that shape
     * change.
     */
    private String replaceInlineChemicalDigits(String text) {
        String source = safeText(text, "");
        if (source.isEmpty()) return source;
        Pattern pattern = Pattern.compile("\\b([A-Z][a-z]?)(\\d+)([A-Z][a-z]?)\\b");
        Matcher matcher = pattern.matcher(source);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String left = matcher.group(1);
            String digits = matcher.group(2);
            String right = matcher.group(3);
            String replacement = left + toSubscript(digits) + right;
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Characters with no superscript form are copied unchanged.
     */
    private String toSuperscript(String value) {
        String source = safeText(value, "");
        if (source.isEmpty()) return source;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            switch (c) {
                case '0': sb.append('⁰'); break;
                case '1': sb.append('¹'); break;
                case '2': sb.append('²'); break;
                case '3': sb.append('³'); break;
                case '4': sb.append('⁴'); break;
                case '5': sb.append('⁵'); break;
                case '6': sb.append('⁶'); break;
                case '7': sb.append('⁷'); break;
                case '8': sb.append('⁸'); break;
                case '9': sb.append('⁹'); break;
                case '+': sb.append('⁺'); break;
                case '-': sb.append('⁻'); break;
                case '=': sb.append('⁼'); break;
                case '(': sb.append('⁽'); break;
                case ')': sb.append('⁾'); break;
                case 'n': sb.append('ⁿ'); break;
                case 'i': sb.append('ⁱ'); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Digits, signs, parentheses and some lowercase letters have subscript forms, and everything
     * else is copied. Callers here pass only digit runs.
     */
    private String toSubscript(String value) {
        String source = safeText(value, "");
        if (source.isEmpty()) return source;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            switch (c) {
                case '0': sb.append('₀'); break;
                case '1': sb.append('₁'); break;
                case '2': sb.append('₂'); break;
                case '3': sb.append('₃'); break;
                case '4': sb.append('₄'); break;
                case '5': sb.append('₅'); break;
                case '6': sb.append('₆'); break;
                case '7': sb.append('₇'); break;
                case '8': sb.append('₈'); break;
                case '9': sb.append('₉'); break;
                case '+': sb.append('₊'); break;
                case '-': sb.append('₋'); break;
                case '=': sb.append('₌'); break;
                case '(': sb.append('₍'); break;
                case ')': sb.append('₎'); break;
                case 'a': sb.append('ₐ'); break;
                case 'e': sb.append('ₑ'); break;
                case 'h': sb.append('ₕ'); break;
                case 'i': sb.append('ᵢ'); break;
                case 'j': sb.append('ⱼ'); break;
                case 'k': sb.append('ₖ'); break;
                case 'l': sb.append('ₗ'); break;
                case 'm': sb.append('ₘ'); break;
                case 'n': sb.append('ₙ'); break;
                case 'o': sb.append('ₒ'); break;
                case 'p': sb.append('ₚ'); break;
                case 'r': sb.append('ᵣ'); break;
                case 's': sb.append('ₛ'); break;
                case 't': sb.append('ₜ'); break;
                case 'u': sb.append('ᵤ'); break;
                case 'v': sb.append('ᵥ'); break;
                case 'x': sb.append('ₓ'); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Reduces a MIME or encoding hint. Anything with wav becomes audio/wav, PCM hints stay as
     * lowercased text so the rate can still be read, mp3 or mpeg becomes audio/mpeg, and other
     * hints pass through lowercased; LINEAR16 becomes linear16.
     */
    private String normalizeMimeHint(String hint) {
        String lower = safeText(hint, "").toLowerCase(Locale.US);
        if (lower.contains("wav")) return "audio/wav";
        if (lower.contains("linear16") || lower.contains("pcm") || lower.contains("l16")) return lower;
        if (lower.contains("mp3") || lower.contains("mpeg")) return "audio/mpeg";
        return lower;
    }

    /**
     * One-line log preview: whitespace is collapsed, and text over 120 characters is cut to 117
     * plus three dots.
     */
    private String preview(String text) {
        String clean = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        if (clean.length() <= 120) return clean;
        return clean.substring(0, 117) + "...";
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListening(true);
            } else {
                toast("Mic permission denied");
            }
        }
    }
}
