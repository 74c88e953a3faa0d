/*
 * A FIFO queue and a running counter, both guarded by the object's lock, throttle how many tasks
 * are submitted to the executor at once.
 */
package com.milavia.sdk.base.utils.thread.limiter;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;

/**
 * Runs at most maxCount tasks at once on the executor; the rest wait in order and start as
 * running ones finish.
 */
public final class FunTaskLimiter {

    private final int mMaxCount;
    private final ExecutorService mExecutor;
    private final ArrayDeque<Runnable> mWaiting = new ArrayDeque<>();
    /**
     * Counts tasks handed to the executor that have not yet finished; it changes only while the
     * lock is held.
     */
    private int mRunning;

    public FunTaskLimiter(int maxCount, ExecutorService executor) {
        mMaxCount = maxCount;
        mExecutor = executor;
    }

    public synchronized void exec(Runnable run) {
        mWaiting.addLast(run);
        startWaiting();
    }

    private synchronized void startWaiting() {
        // With maxCount 2 and tasks A, B and C submitted, A and B start, and C waits until one of
        // them calls finished().
        while (mRunning < mMaxCount && !mWaiting.isEmpty()) {
            final Runnable run = mWaiting.pollFirst();
            // Counted before the handover, so the next check of the loop condition already sees
            // the slot as taken.
            mRunning++;
            mExecutor.execute(() -> {
                try {
                    run.run();
                } finally {
                    finished();
                }
            });
        }
    }

    private synchronized void finished() {
        mRunning--;
        startWaiting();
    }
}
