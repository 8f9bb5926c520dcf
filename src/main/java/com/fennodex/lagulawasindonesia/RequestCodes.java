/*
 * Hands out increasing request codes from one shared atomic counter, so calls on any thread never
 * get the same code; the first code is 1001.
 */
package com.fennodex.lagulawasindonesia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
