/*
 * Holds one random UUID, created when the class loads, which getId returns unchanged.
 */
package com.lorlanex.aiteacher;

import java.util.UUID;

public final class AppSession {

    private static final String SESSION_ID = UUID.randomUUID().toString();

    private AppSession() {
    }

    public static String getId() {
        return SESSION_ID;
    }
}
