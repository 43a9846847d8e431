/*
 * Immutable result of a face check, holding the count, whether to scold and the sentence to speak,
 * all fixed at construction.
 */
package com.lorlanex.aiteacher.facecheck;

import androidx.annotation.NonNull;

public final class FaceCheckResponse {
    private final int count;
    private final boolean scold;
    private final String ttsSentence;

    public FaceCheckResponse(int count, boolean scold, String ttsSentence) {
        this.count = count;
        this.scold = scold;
        this.ttsSentence = ttsSentence;
    }

    public int getCount() {
        return count;
    }

    public boolean shouldScold() {
        return scold;
    }

    @NonNull
    public String getTtsSentence() {
        return ttsSentence;
    }
}
