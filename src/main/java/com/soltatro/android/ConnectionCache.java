/*
 * Treats a timestamp as fresh only when it is positive, not in the future, and under 24 hours old.
 */
package com.soltatro.android;

final class ConnectionCache {
    static final long MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;

    private ConnectionCache() {}

    static boolean isFresh(long updatedAtMillis, long nowMillis) {
        return updatedAtMillis > 0L
            && nowMillis >= updatedAtMillis
            && nowMillis - updatedAtMillis < MAX_AGE_MILLIS;
    }
}
