/*
 * Hands out increasing ints, starting at 1, that stay distinct across threads through an atomic
 * counter.
 */
package com.TalleLor.djmananaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, so PendingIntents that differ only in their extras stay apart.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
