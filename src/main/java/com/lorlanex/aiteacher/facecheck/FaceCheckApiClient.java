/*
 * Sends one face-check request as an asynchronous multipart POST and turns the JSON reply into a
 * FaceCheckResponse. All six values go as text form fields. The result, or any network,
 * HTTP-status or parsing failure, reaches ResultCallback on OkHttp's callback thread rather than
 * the caller's thread.
 */
package com.lorlanex.aiteacher.facecheck;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class FaceCheckApiClient {
    public interface ResultCallback {
        void onSuccess(FaceCheckResponse response);
        void onFailure(Exception exception);
    }

    private static final String TAG = "FaceCheck";

    private final OkHttpClient httpClient;
    private final String endpointUrl;

    public FaceCheckApiClient(OkHttpClient httpClient, String endpointUrl) {
        this.httpClient = httpClient;
        this.endpointUrl = endpointUrl;
    }

    public void checkFace(
            int noOfTime,
            String language,
            String userId,
            String sessionId,
            String studentName,
            String history,
            ResultCallback callback) {
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("no_of_time", String.valueOf(noOfTime))
                .addFormDataPart("language", language)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("session_id", sessionId)
                .addFormDataPart("student_name", studentName)
                .addFormDataPart("history", history)
                .build();

        Request request = new Request.Builder()
                .url(endpointUrl)
                .post(body)
                .build();

        Log.i(TAG, "Calling face warning API: url=" + endpointUrl
                + ", noOfTime=" + noOfTime
                + ", language=" + language
                + ", userId=" + userId
                + ", sessionId=" + sessionId
                + ", studentName=" + studentName);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                Log.e(TAG, "Face-check HTTP request failed", exception);
                callback.onFailure(exception);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including after a parse
                // failure.
                try (Response safeResponse = response) {
                    // A missing body becomes an empty string, which then fails JSON parsing and is
                    // reported as a failure.
                    String body = safeResponse.body() == null ? "" : safeResponse.body().string();
                    Log.i(TAG, "Face-check response: HTTP " + safeResponse.code()
                            + ", body=" + body);
                    // Any non-2xx status goes to onFailure, even when a JSON body came back.
                    if (!safeResponse.isSuccessful()) {
                        throw new IOException("Face check failed with HTTP " + safeResponse.code());
                    }

                    JSONObject json = new JSONObject(body);
                    // Uses sentence if that key exists, otherwise tts_sentence, otherwise an empty
                    // string. A sentence key that is present but empty is used as it is.
                    String sentence = json.optString("sentence", json.optString("tts_sentence", ""));
                    // count falls back to the noOfTime that was sent. Scold is true when the
                    // sentence has non-blank text or is_scold is true. Example:
                    // {"count":2,"tts_sentence":"Sit down"} gives count 2, scold true and sentence
                    // "Sit down", while {} with noOfTime 3 gives 3, false and "".
                    callback.onSuccess(new FaceCheckResponse(
                            json.optInt("count", noOfTime),
                            !sentence.trim().isEmpty() || json.optBoolean("is_scold", false),
                            sentence));
                } catch (Exception exception) {
                    // This also catches exceptions thrown by callback.onSuccess, so the callback
                    // can receive onFailure after onSuccess.
                    Log.e(TAG, "Unable to parse face-check response", exception);
                    callback.onFailure(exception);
                }
            }
        });
    }
}
