/*
 * Reports whether a JPEG contains at least one face, using the platform FaceDetector on a decoded
 * bitmap. Data that cannot be decoded, or a failed conversion, gives false. Every bitmap created
 * here is recycled before a value is returned.
 */
package com.lorlanex.aiteacher.facecheck;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;

import androidx.annotation.WorkerThread;

public final class LocalFaceDetector {

    @WorkerThread
    public boolean hasFace(byte[] jpeg) {
        Bitmap original =
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);

        if (original == null) {
            return false;
        }

        Bitmap rgb565Bitmap;

        // android.media.FaceDetector accepts only RGB_565 bitmaps, so bitmaps decoded in other
        // formats are copied.
        if (original.getConfig() == Bitmap.Config.RGB_565) {
            rgb565Bitmap = original;
        } else {
            rgb565Bitmap =
                    original.copy(Bitmap.Config.RGB_565, false);
        }

        if (rgb565Bitmap == null) {
            original.recycle();
            return false;
        }

        FaceDetector faceDetector = new FaceDetector(
                rgb565Bitmap.getWidth(),
                rgb565Bitmap.getHeight(),
                1
        );

        // One slot, matching the limit of one face passed to the detector.
        FaceDetector.Face[] faces = new FaceDetector.Face[1];

        int detectedFaces =
                faceDetector.findFaces(rgb565Bitmap, faces);

        if (rgb565Bitmap != original) {
            rgb565Bitmap.recycle();
        }

        original.recycle();

        return detectedFaces > 0 && faces[0] != null;
    }
}
