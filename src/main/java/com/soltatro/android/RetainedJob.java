/*
 * Runs background work one operation at a time and keeps its outcome until an observer can take
 * it, so a result that finishes while no observer is attached is delivered later. submit claims
 * the single slot and hands the work to the worker executor, and finish stores the outcome.
 * scheduleDelivery posts to the delivery executor, which checks again under the monitor that the
 * same observer and operation are still current before it clears the slot and calls complete.
 * close discards all state and shuts down the worker if it is an ExecutorService.
 */
package com.soltatro.android;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Runs one operation at a time and retains its outcome until an observer is
 * attached to receive it.
 *
 * Every mutable field is accessed through the object's monitor.
 */
final class RetainedJob<M> {
    interface Work {
        Object run() throws Exception;
    }

    interface Observer<M> {
        void complete(Outcome<M> outcome);
    }

    /**
     * failure is non-null only when the work threw or could not be scheduled.
     */
    static final class Outcome<M> {
        final M metadata;
        final Object result;
        final Exception failure;

        Outcome(M metadata, Object result, Exception failure) {
            this.metadata = metadata;
            this.result = result;
            this.failure = failure;
        }
    }

    /**
     * outcome stays null until finish; the object's identity tells this run apart from later ones.
     */
    private static final class Operation<M> {
        final String label;
        final M metadata;
        Outcome<M> outcome;

        Operation(String label, M metadata) {
            this.label = label;
            this.metadata = metadata;
        }
    }

    private final Executor worker;
    private final Executor delivery;
    private Observer<M> observer;
    private Operation<M> operation;
    private boolean closed;

    RetainedJob(Executor worker, Executor delivery) {
        this.worker = worker;
        this.delivery = delivery;
    }

    synchronized boolean pending() { return operation != null; }
    synchronized String label() { return operation == null ? "" : operation.label; }

    /**
     * Starts one operation. Returns false if the job is closed or another
     * operation is still pending.
     */
    boolean submit(String label, Work work, M metadata) {
        final Operation<M> running;
        synchronized (this) {
            // The slot is claimed under the monitor before scheduling, so two concurrent submits
            // cannot both start.
            if (closed || operation != null) return false;
            running = new Operation<>(label, metadata);
            operation = running;
        }
        try {
            worker.execute(() -> {
                Object result = null;
                Exception failure = null;
                try {
                    result = work.run();
                } catch (Exception error) {
                    failure = error;
                }
                finish(running, result, failure);
            });
        } catch (RuntimeException scheduleError) {
            // The worker rejected the task; report the rejection as the outcome.
            finish(running, null, scheduleError);
        }
        // Returns true even when scheduling was rejected, because the rejection is delivered as
        // the outcome.
        return true;
    }

    private void finish(Operation<M> running, Object result, Exception failure) {
        synchronized (this) {
            // A result from a run after close, or one no longer current, is dropped.
            if (closed || operation != running) return;
            running.outcome = new Outcome<>(running.metadata, result, failure);
        }
        scheduleDelivery();
    }

    void attach(Observer<M> view) {
        synchronized (this) {
            if (closed) return;
            // Replaces any earlier observer, then tries delivery so that an outcome finished while
            // detached is picked up.
            observer = view;
        }
        scheduleDelivery();
    }

    synchronized void detach(Observer<M> view) {
        // Only the currently attached view is cleared, so a late detach from an old view leaves a
        // newer one attached.
        if (observer == view) observer = null;
    }

    private void scheduleDelivery() {
        final Operation<M> ready;
        final Observer<M> target;
        synchronized (this) {
            ready = operation;
            target = observer;
            if (closed || ready == null || ready.outcome == null || target == null) return;
        }
        delivery.execute(() -> {
            final Outcome<M> outcome;
            synchronized (this) {
                // State may change between posting and running; the slot is cleared only on actual
                // delivery, so an outcome missed here waits for the next attach.
                if (closed || observer != target || operation != ready) return;
                outcome = ready.outcome;
                operation = null;
            }
            // Called outside the monitor, so the observer may call submit from inside complete.
            target.complete(outcome);
        });
    }

    void close() {
        synchronized (this) {
            closed = true;
            observer = null;
            operation = null;
        }
        // shutdown does not stop a running task; when it finishes, finish sees closed and drops
        // the result.
        if (worker instanceof ExecutorService) ((ExecutorService) worker).shutdown();
    }
}
