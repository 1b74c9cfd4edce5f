/*
 * Runs keyed background jobs on two daemon threads, allowing at most one job per key at a time and
 * up to 256 waiting jobs. submit registers a job under its key before handing it to the pool. When
 * the job finishes, throws or is cancelled, its done hook removes the key and then runs the
 * completion callback on the thread that ended it. cancel drops and interrupts every tracked job;
 * close also shuts the pool down, after which submit returns false.
 */
package com.soltatro.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LatencyQueue implements AutoCloseable {
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            2,
            2,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(256),
            task -> {
                Thread thread = new Thread(task, "kaa-server-latency");
                thread.setDaemon(true);
                return thread;
            });
    private final Map<String, FutureTask<Void>> jobs = new HashMap<>();

    synchronized boolean contains(String key) {
        return jobs.containsKey(key);
    }

    synchronized boolean pending() {
        return !jobs.isEmpty();
    }

    boolean submit(String key, Runnable work, Runnable completed) {
        // done runs on normal completion, on an exception or on cancel. remove(key, this) deletes
        // only if the key still maps to this task, so a newer job under the same key survives.
        FutureTask<Void> task = new FutureTask<Void>(work, null) {
            @Override
            protected void done() {
                synchronized (LatencyQueue.this) {
                    jobs.remove(key, this);
                }
                // Runs outside the lock; it also runs for cancelled jobs.
                completed.run();
            }
        };
        synchronized (this) {
            // On a duplicate key or shutdown, returns false without running work or completed.
            if (jobs.containsKey(key) || executor.isShutdown()) return false;
            jobs.put(key, task);
            try {
                executor.execute(task);
            } catch (RejectedExecutionException ignored) {
                jobs.remove(key, task);
                return false;
            }
        }
        return true;
    }

    void cancel() {
        List<FutureTask<Void>> active;
        synchronized (this) {
            active = new ArrayList<>(jobs.values());
            jobs.clear();
        }
        // Each cancel fires done and its callback. Purging frees the queue slots the cancelled
        // tasks held.
        for (FutureTask<Void> task : active) task.cancel(true);
        executor.purge();
    }

    @Override
    public void close() {
        cancel();
        executor.shutdownNow();
    }
}
