/*
 * Returns increasing request codes from one process-wide atomic counter, starting at 1, so
 * concurrent callers get distinct values.
 */
package com.mivorio.dev914653.app1066587;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so no two PendingIntents share one.
 */
public final class UniqueIds {
    private static final AtomicInteger LAST = new AtomicInteger();

    private UniqueIds() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
