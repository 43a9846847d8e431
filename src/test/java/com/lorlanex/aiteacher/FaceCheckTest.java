/*
 * Checks the face-check parts on their own, without an activity behind them. The API tests cover
 * how FaceCheckApiClient maps replies and HTTP errors. The other two cover CameraManager releasing
 * the camera when capture comes before start, and LocalFaceDetector given bytes that are not an
 * image. The API tests turn the client's callback into a blocking call through check.
 */
package com.lorlanex.aiteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlanex.aiteacher.facecheck.CameraManager;
import com.lorlanex.aiteacher.facecheck.FaceCheckApiClient;
import com.lorlanex.aiteacher.facecheck.FaceCheckResponse;
import com.lorlanex.aiteacher.facecheck.LocalFaceDetector;

import okhttp3.OkHttpClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest {

    private static final String FACE_WARNING_URL = "https://tutor.example/API/AIv1/face_warning.php";

    @BeforeClass
    public static void startStandIn() throws Exception {
        TestSupport.startStandIn();
    }

    /** The client's answer: a FaceCheckResponse, or the failure it reports. */
    private static FaceCheckResponse check(String url, int noOfTime) throws Exception {
        // The future turns the two callbacks into one blocking result. A failure comes out of get
        // as an ExecutionException whose cause is the reported exception, and no answer within 20
        // seconds fails the test with a timeout.
        CompletableFuture<FaceCheckResponse> answer = new CompletableFuture<>();
        new FaceCheckApiClient(new OkHttpClient(), url).checkFace(noOfTime, "Hindi", "9000000001", AppSession.getId(),
                "Asha Rao", "", new FaceCheckApiClient.ResultCallback() {
                    @Override
                    public void onSuccess(FaceCheckResponse response) {
                        answer.complete(response);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        answer.completeExceptionally(exception);
                    }
                });
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void theWarningReplyMapsToCountSentenceAndScold() throws Exception {
        // A count of 2 must come back as 2 with a scold and a sentence that starts with the user's
        // name. A count of 0 must give no scold and an empty sentence.
        FaceCheckResponse warning = check(FACE_WARNING_URL, 2);
        assertEquals(2, warning.getCount());
        assertTrue(warning.shouldScold());
        assertTrue(warning.getTtsSentence().startsWith("Asha Rao, please look at the screen."));

        FaceCheckResponse present = check(FACE_WARNING_URL, 0);
        assertEquals(0, present.getCount());
        assertFalse(present.shouldScold());
        assertEquals("", present.getTtsSentence());
    }

    @Test
    public void anHttpErrorReachesOnFailure() throws Exception {
        try {
            // An unknown endpoint must reach onFailure; reaching the next line would mean success
            // was reported instead.
            check("https://tutor.example/API/AIv1/no_such_api.php", 1);
            throw new AssertionError("no failure reported");
        } catch (ExecutionException failure) {
            assertEquals("Face check failed with HTTP 404", failure.getCause().getMessage());
        }
    }

    @Test
    public void aCaptureBeforeStartReleasesTheCameraWithoutACallback() throws Exception {
        // Capture is called on a manager that was never started. The test passes once the
        // FaceCheck tag logs the camera release, with no result callback involved.
        new CameraManager(RuntimeEnvironment.getApplication(), Robolectric.setupActivity(LoginActivity.class)).capture();

        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("FaceCheck").stream().anyMatch(log -> log.msg.equals("Camera released")));
    }

    @Test
    public void bytesThatAreNoImageHaveNoFace() {
        assertFalse(new LocalFaceDetector().hasFace("not a picture".getBytes(StandardCharsets.UTF_8)));
    }
}
