/*
 * Keeps one process-wide counter and returns its next value, 1 first, atomically across threads.
 */
package net.mivorio.dev260045.app439106;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in the running app, so no PendingIntent made with one
 * matches an earlier one and is reused with its stale extras.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // incrementAndGet never gives two callers the same value.
        return lastId.incrementAndGet();
    }
}
