package com.nordadex.dugem;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, a new one on each call.
 */
public class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger();

    public static int next() {
        // Distinct across threads because the counter is atomic; the first code is 1.
        return counter.incrementAndGet();
    }
}
