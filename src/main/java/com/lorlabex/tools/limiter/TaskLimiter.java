/*
 * Counts the tasks handed to the executor and keeps a deque of those not yet handed over; every
 * change to either happens under the limiter's lock. execute and firstExe enqueue a task, then
 * hand tasks over while slots remain. Each submitted wrapper calls finished() after its task, even
 * one that throws, which frees the slot and hands over the next.
 */
package com.lorlabex.tools.limiter;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;

/**
 * Runs at most maxCount tasks at once on the executor; the rest wait in order and start as
 * running ones finish.
 */
public class TaskLimiter {

    private final int mMaxCount;
    private final ExecutorService mExecutor;
    private final ArrayDeque<Runnable> mWaiting = new ArrayDeque<>();
    private int mRunning;

    public TaskLimiter(int maxCount, ExecutorService executor) {
        mMaxCount = maxCount;
        mExecutor = executor;
    }

    /**
     * Queues run at the tail.
     */
    public synchronized void execute(Runnable run) {
        mWaiting.addLast(run);
        startWaiting();
    }

    /**
     * Queues run at the head, so it is the next to start.
     */
    public synchronized void firstExe(Runnable run) {
        mWaiting.addFirst(run);
        startWaiting();
    }

    private synchronized void startWaiting() {
        while (mRunning < mMaxCount && !mWaiting.isEmpty()) {
            final Runnable run = mWaiting.pollFirst();
            mRunning++;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        run.run();
                    } finally {
                        finished();
                    }
                }
            });
        }
    }

    /**
     * Runs on an executor thread; taking the lock orders it with concurrent execute calls.
     */
    private synchronized void finished() {
        mRunning--;
        startWaiting();
    }
}
