package com.mivorio.dev873048.app1064954;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
