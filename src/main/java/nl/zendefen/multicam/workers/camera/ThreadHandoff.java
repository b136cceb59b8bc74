/*
 * Hands a task to another thread, typically a Handler, and bounds how long the caller waits for
 * it. run wraps the task so that a compare-and-set on a shared flag lets exactly one thread
 * execute it: the target if it starts within the grace period, otherwise the caller, inline. A
 * latch signals completion. The waits keep retrying when interrupted and set the interrupt flag
 * again afterwards instead of aborting. joinUninterruptibly applies the same bounded,
 * interrupt-tolerant waiting to Thread.join.
 */
package nl.zendefen.multicam.workers.camera;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a step on another thread and waits for it with bounded, interrupt-tolerant waits. If the
 * target thread does not take the step in time, the caller runs it itself; if the target is
 * still running it after a second wait, that is reported to the caller.
 */
final class ThreadHandoff {

    private ThreadHandoff() {
    }

    /** Outcomes, for caller-specific warnings and accounting. */
    enum Outcome {
        /** The step ran on the target (poster's) thread. */
        RAN_ON_TARGET,
        /** The post was rejected and the step ran on the caller's thread. */
        RAN_ON_CALLER_POST_REJECTED,
        /** The target did not take the step within the grace period and the caller ran it. */
        RAN_ON_CALLER_TIMEOUT,
        /** The target is still running the step after a second grace period. */
        TARGET_STILL_RUNNING
    }

    /** Anything able to run a task on another thread, e.g. {@code handler::post}. */
    interface Poster {
        /**
         * Returns false when the target refuses the task, as Handler.post does once its looper is
         * quitting.
         */
        boolean post(Runnable task);
    }

    /**
     * Runs {@code task} exactly once, off the caller's thread when possible, and waits up to
     * {@code graceMs} for completion. {@link Outcome#TARGET_STILL_RUNNING} is returned when the
     * target still holds the task after a further grace.
     */
    static Outcome run(Poster poster, Runnable task, long graceMs) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean taken = new AtomicBoolean(false); // true once exactly one thread owns the task
        Runnable once = () -> {
            // A late start by whichever thread lost the claim returns here, so the task never runs
            // twice.
            if (!taken.compareAndSet(false, true)) {
                return;
            }
            try {
                task.run();
            } finally {
                // Counted down even if the task throws, so a waiter is not held until its deadline
                // by a failed task.
                done.countDown();
            }
        };

        if (!poster.post(once)) {
            // Target did not accept the task: run it inline instead of returning with work pending.
            once.run();
            return Outcome.RAN_ON_CALLER_POST_REJECTED;
        }
        if (awaitUninterruptibly(done, graceMs)) {
            return Outcome.RAN_ON_TARGET;
        }

        // Not done in time: whoever flips taken first owns execution.
        if (taken.compareAndSet(false, true)) {
            try {
                task.run();
            } finally {
                done.countDown();
            }
            return Outcome.RAN_ON_CALLER_TIMEOUT;
        }
        // Lost the race: the task was taken, so it is running on the target.
        return awaitUninterruptibly(done, graceMs)
                ? Outcome.RAN_ON_TARGET
                : Outcome.TARGET_STILL_RUNNING;
    }

    static boolean awaitUninterruptibly(CountDownLatch done, long graceMs) {
        boolean interrupted = false;
        try {
            // The deadline is fixed before the loop, so repeated interrupts do not stretch the
            // total wait.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(graceMs);
            while (true) {
                long remaining = deadline - System.nanoTime();
                try {
                    // A zero timeout still checks the latch once, so a task that finished during
                    // an interrupt is still reported as done.
                    return done.await(remaining > 0 ? remaining : 0, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    // Keep waiting until the deadline; re-assert the interrupt for our caller.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Joins {@code thread} for up to {@code timeoutMs}, retrying the join on interruption and
     * re-asserting the interrupt afterwards. Does nothing for a null thread or the current thread.
     */
    static void joinUninterruptibly(Thread thread, long timeoutMs) {
        // Joining the current thread would only wait out the timeout on itself, so that case
        // returns at once.
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        boolean interrupted = false;
        try {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            while (true) {
                long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                // Millisecond conversion truncates, so a remaining wait under 1 ms ends the join
                // here instead of calling join(0), which would wait forever.
                if (remainingMs <= 0) {
                    return;
                }
                try {
                    thread.join(remainingMs);
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
