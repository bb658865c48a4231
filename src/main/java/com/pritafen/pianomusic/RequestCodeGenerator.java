/*
 * One process-wide counter: the first call returns 1001, and each later call, from any thread,
 * returns one more.
 */
package com.pritafen.pianomusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call so that none replaces another.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
