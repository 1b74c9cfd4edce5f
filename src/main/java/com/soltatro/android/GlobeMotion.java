package com.soltatro.android;

import java.lang.ref.WeakReference;

/** Globe spin timeline that keeps its angle across pauses. */
final class GlobeMotion {
    static final long PERIOD_MS = 28000L;

    private double held;
    private long started;
    private boolean running;
    // Only the current owner may start or stop the clock; it is held weakly.
    private WeakReference<Object> owner = new WeakReference<>(null);

    void claim(Object activity) { owner = new WeakReference<>(activity); }
    boolean ownedBy(Object activity) { return owner.get() == activity; }

    void setRunningFor(Object activity, boolean value, long now) {
        if (ownedBy(activity)) setRunning(value, now);
    }

    void setRunning(boolean value, long now) {
        // Repeated calls with the same state keep the start time, so the angle does not jump.
        if (running == value) return;
        // The current angle is folded into held, so pausing keeps the angle and resuming continues
        // from it.
        held = angleAt(now);
        started = now;
        running = value;
    }

    double angleAt(long now) {
        // A clock that goes backwards counts as zero elapsed instead of a negative turn.
        long due = running ? Math.max(0L, now - started) : 0L;
        // The result is in [0, 2π); for example, 7000 ms of running adds π/2.
        return (held + (due % PERIOD_MS) * 2.0 * Math.PI / PERIOD_MS) % (2.0 * Math.PI);
    }
}
