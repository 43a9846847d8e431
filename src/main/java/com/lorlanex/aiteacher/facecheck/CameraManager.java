/*
 * Takes one front-camera JPEG per capture call and hands it to a Callback. Each capture gets the
 * process camera provider, binds a new ImageCapture to the lifecycle owner, takes the picture on a
 * private single-thread executor and then unbinds. captureInProgress turns overlapping calls into
 * no-ops until releaseCamera clears it, and releaseCamera always runs on the main thread. start
 * only stores the callback and close drops it, so results that arrive outside that window are
 * discarded.
 */
package com.lorlanex.aiteacher.facecheck;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraManager implements AutoCloseable {
    public interface Callback {
        void onPhotoCaptured(byte[] jpeg);
        void onCameraError(Exception exception);
    }

    private static final String TAG = "FaceCheck";

    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    /**
     * True from an accepted capture until the posted release has run. A capture call made in that
     * span is skipped and no callback is invoked.
     */
    private final AtomicBoolean captureInProgress = new AtomicBoolean();

    private Callback callback;
    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;

    public CameraManager(Context context, LifecycleOwner lifecycleOwner) {
        this.context = context.getApplicationContext();
        this.lifecycleOwner = lifecycleOwner;
    }

    public void start(Callback callback) {
        this.callback = callback;
    }

    public void capture() {
        if (!captureInProgress.compareAndSet(false, true)) {
            Log.d(TAG, "Camera capture skipped: another capture is already running");
            return;
        }
        Log.i(TAG, "Opening front camera for scheduled capture");
        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(context);
        // The listener runs on the main thread, where CameraX binding and unbinding take place.
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setTargetResolution(new Size(640, 480))
                        .setTargetRotation(Surface.ROTATION_0)
                        .setJpegQuality(80)
                        .build();
                // Unbinding everything first leaves this ImageCapture as the only use case bound
                // to the provider.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_FRONT_CAMERA,
                        imageCapture);
                Log.d(TAG, "Front camera bound; requesting JPEG capture");
                takePicture(imageCapture);
            } catch (Exception exception) {
                Log.e(TAG, "Unable to open/bind front camera", exception);
                // The release is queued on the main thread, so it runs after this error callback
                // returns.
                releaseCamera();
                // No callback before start() or after close().
                Callback callback = CameraManager.this.callback;
                if (callback != null) {
                    callback.onCameraError(exception);
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }

    private void takePicture(ImageCapture imageCapture) {
        // Both capture callbacks run on cameraExecutor, so onPhotoCaptured and these onCameraError
        // calls arrive off the main thread.
        imageCapture.takePicture(cameraExecutor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                try {
                    // Only a JPEG image with at least one plane is accepted. The whole compressed
                    // image is in plane 0, and its remaining bytes are copied.
                    if (image.getFormat() != ImageFormat.JPEG || image.getPlanes().length == 0) {
                        throw new IllegalStateException("Camera did not return a JPEG image");
                    }
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    Log.i(TAG, "JPEG captured successfully; bytes=" + jpeg.length);
                    Callback callback = CameraManager.this.callback;
                    if (callback != null) {
                        callback.onPhotoCaptured(jpeg);
                    }
                } catch (Exception exception) {
                    Log.e(TAG, "Unable to read captured JPEG", exception);
                    Callback callback = CameraManager.this.callback;
                    if (callback != null) {
                        callback.onCameraError(exception);
                    }
                } finally {
                    // The image is closed and the camera released after success and failure alike,
                    // so every accepted capture ends with a release.
                    image.close();
                    releaseCamera();
                }
            }

            @Override
            public void onError(ImageCaptureException exception) {
                Log.e(TAG, "CameraX image capture failed", exception);
                releaseCamera();
                Callback callback = CameraManager.this.callback;
                if (callback != null) {
                    callback.onCameraError(exception);
                }
            }
        });
    }

    private void releaseCamera() {
        // Posted to the main thread so unbinding happens there. The flag is cleared only after
        // unbinding, which is what lets the next capture start.
        ContextCompat.getMainExecutor(context).execute(() -> {
            imageCapture = null;
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
            }
            captureInProgress.set(false);
            Log.d(TAG, "Camera released");
        });
    }

    public void stop() {
        releaseCamera();
    }

    @Override
    public void close() {
        // Releases the camera, then clears the callback so results still in flight are dropped.
        // The capture executor is shut down last.
        stop();
        callback = null;
        cameraExecutor.shutdown();
    }
}
