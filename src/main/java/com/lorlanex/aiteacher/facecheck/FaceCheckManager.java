/*
 * Runs a repeating presence check. scheduleNext posts captureRunnable five seconds ahead on the
 * main handler, and capture asks CameraManager for a photo. LocalFaceDetector scans the photo on
 * the camera thread, and the outcome is posted back to the main thread. Every outcome (face, no
 * face, camera error or detector error) schedules the next check, so the loop runs until stop. A
 * missing face is reported once per absence through StatusCallback, and a face seen later ends the
 * absence.
 */
package com.lorlanex.aiteacher.facecheck;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

public final class FaceCheckManager implements AutoCloseable {
    private static final String TAG = "FaceCheck";
    private static final long BASE_CHECK_INTERVAL_MS = 5_000L;

    public interface StatusCallback {
        /** Called when a face appears again after a missing-face warning. */
        void onStudentPresent();

        /** Called once per absence when no face is detected; count is the consecutive no-face checks. */
        void onScold(int count, String sentence);
        void onCountChanged(int count);
        void onError(Exception exception);
    }
    public interface LanguageProvider {
        @NonNull String getLanguageCode();
    }
    private final CameraManager cameraManager;
    private final LocalFaceDetector faceDetector = new LocalFaceDetector();
    private final StatusCallback statusCallback;
    private final LanguageProvider languageProvider;
    private final String userId;
    private final String sessionId;
    private final String studentName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable captureRunnable = this::capture;
    private int consecutiveNoFaceCount;
    private boolean started;
    /**
     * Set at the first no-face result of an absence and cleared when a face is seen or start runs;
     * this limits warnings to one per absence.
     */
    private boolean warningReportedForCurrentAbsence;

    public FaceCheckManager(
            Context context,
            LifecycleOwner lifecycleOwner,
             @NonNull LanguageProvider languageProvider,
            StatusCallback statusCallback,
            String userId,
            String sessionId,
            String studentName) {
        this.cameraManager = new CameraManager(
                context,
                lifecycleOwner);
        this.statusCallback = statusCallback;
        this.languageProvider = languageProvider;
        this.userId = userId;
        this.sessionId = sessionId;
        this.studentName = studentName;
    }

    public void start() {
        if (started) {
            Log.d(TAG, "Start ignored: face-check scheduler is already active");
            return;
        }
        started = true;
        // Restarting resets the absence state, so a new run starts with no warning outstanding.
        consecutiveNoFaceCount = 0;
        warningReportedForCurrentAbsence = false;
        Log.i(TAG, "Local face-check scheduler started; interval=5 seconds");
        cameraManager.start(new CameraManager.Callback() {
            @Override
            public void onPhotoCaptured(byte[] jpeg) {
                checkLocally(jpeg);
            }

            @Override
            public void onCameraError(Exception exception) {
                Log.e(TAG, "Scheduled camera capture failed", exception);
                statusCallback.onError(exception);
                scheduleNext();
            }
        });
        // The first check runs five seconds after start, not immediately.
        scheduleNext();
    }

    public void stop() {
        started = false;
        // Clearing started and removing the queued runnable together end the loop. A detection
        // already in progress can still post its result and status callbacks, but scheduleNext
        // then posts nothing.
        mainHandler.removeCallbacks(captureRunnable);
        cameraManager.stop();
        Log.i(TAG, "Face-check scheduler stopped");
    }

    private void capture() {
        if (!started) {
            return;
        }
        Log.i(TAG, "Scheduled capture interval reached");
        cameraManager.capture();
    }

    /**
     * Called on the camera executor thread. Decoding and detection stay on that thread, and only
     * the state update is posted to the main thread.
     */
    private void checkLocally(byte[] jpeg) {
        try {
            boolean hasFace = faceDetector.hasFace(jpeg);
            mainHandler.post(() -> {
                // Example: no face, no face, then a face gives counts 1, 2 and 0. That produces
                // one onScold(1, "") followed by onStudentPresent, while the second miss only
                // reschedules.
                if (hasFace) {
                    consecutiveNoFaceCount = 0;
                    if (warningReportedForCurrentAbsence) {
                        warningReportedForCurrentAbsence = false;
                        statusCallback.onStudentPresent();
                    }
                    scheduleNext();
                } else {
                    consecutiveNoFaceCount++;
                    if (!warningReportedForCurrentAbsence) {
                        warningReportedForCurrentAbsence = true;
                        reportFaceMissing();
                    } else {
                        // Still absent after warning — keep scheduling but don't spam warnings.
                        scheduleNext();
                    }
                }
            });
        } catch (Exception exception) {
            mainHandler.post(() -> {
                statusCallback.onError(exception);
                scheduleNext();
            });
        }
    }

    private void reportFaceMissing() {
        Log.i(TAG, "No face detected locally; API scolding is disabled");
        // The count and the flag are always reset together, so this runs only at the first miss of
        // an absence and the reported count is 1 each time. The sentence passed is empty.
        statusCallback.onCountChanged(consecutiveNoFaceCount);
        statusCallback.onScold(consecutiveNoFaceCount, "");
        scheduleNext();
    }

    private void scheduleNext() {
        // Removing first keeps at most one capture pending, even when several paths call this.
        mainHandler.removeCallbacks(captureRunnable);
        if (started) {
            Log.i(TAG, "Next face check in 5 seconds; no_of_time=" + consecutiveNoFaceCount);
            mainHandler.postDelayed(captureRunnable, BASE_CHECK_INTERVAL_MS);
        }
    }

    @Override
    public void close() {
        stop();
        cameraManager.close();
    }
}
