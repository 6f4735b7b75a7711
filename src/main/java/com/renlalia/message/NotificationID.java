package com.renlalia.message;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each posted notification an id of its own, so that a new one does not replace the last.
 */
public class NotificationID {
    private static final AtomicInteger mId = new AtomicInteger(0);

    public static int getID() {
        return mId.incrementAndGet();
    }
}
