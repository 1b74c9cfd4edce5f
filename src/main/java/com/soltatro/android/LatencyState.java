/*
 * Caches latency results by location id and current network handle, and stamps each result with a
 * generation counter. This lets measurements started under an older generation or network be
 * recognized and rejected. It does no locking of its own.
 */
package com.soltatro.android;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class LatencyState {
    final Map<String, LocationLatency.Result> values = new HashMap<>();
    long generation;
    /**
     * Negative means no network; fresh then returns nothing.
     */
    long networkHandle = -1L;
    Object properties;

    String key(String id) {
        // Example: id "de1" on handle 42 gives "de1@42".
        return id + "@" + networkHandle;
    }

    void cancel() {
        // Bumping the generation invalidates in-flight measurements; CHECKING placeholders are
        // dropped while measured values stay.
        generation++;
        values.entrySet().removeIf(entry ->
                entry.getValue().state == LocationLatency.State.CHECKING);
    }

    boolean changed(long nextHandle, Object nextProperties) {
        return nextHandle != networkHandle || !Objects.equals(properties, nextProperties);
    }

    void network(long nextHandle, Object nextProperties) {
        networkHandle = nextHandle;
        properties = nextProperties;
        // With no network every entry is cleared; otherwise only entries keyed to the incoming
        // handle are removed, and those under other handles remain.
        if (nextHandle < 0L) values.clear();
        else values.keySet().removeIf(key -> key.endsWith("@" + nextHandle));
    }

    boolean current(long nextGeneration, long nextHandle) {
        return nextGeneration == generation && nextHandle == networkHandle;
    }

    /**
     * Returns null when there is no network, no entry, a CHECKING entry, a negative age, or an age
     * of at least maxAge. Example: measured at 10000 with maxAge 30000, 39999 is fresh and 40000
     * is stale. A hit is restamped with the current generation and handle.
     */
    LocationLatency.Result fresh(String id, long now, long maxAge) {
        if (networkHandle < 0L) return null;
        LocationLatency.Result value = values.get(key(id));
        if (value == null || value.state == LocationLatency.State.CHECKING
                || now - value.measuredAtElapsedMillis < 0L
                || now - value.measuredAtElapsedMillis >= maxAge) return null;
        return result(id, value.state, value.milliseconds, value.port,
                value.measuredAtElapsedMillis);
    }

    LocationLatency.Result result(String id, LocationLatency.State state,
                                  int milliseconds, int port, long measuredAt) {
        return new LocationLatency.Result(id, state, milliseconds, port, measuredAt,
                generation, networkHandle);
    }

    /**
     * Requires the current generation and handle; then accepts a new entry or one identical in
     * state, milliseconds and time, because && binds tighter than ||.
     */
    boolean accept(LocationLatency.Result result) {
        if (!current(result.generation, result.networkHandle)) return false;
        LocationLatency.Result existing = values.get(key(result.id));
        return existing == null
                || existing.state == result.state
                && existing.milliseconds == result.milliseconds
                && existing.measuredAtElapsedMillis == result.measuredAtElapsedMillis;
    }
}
