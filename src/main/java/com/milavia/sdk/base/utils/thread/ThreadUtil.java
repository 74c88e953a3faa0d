/*
 * Process-wide helper for running work off and on the Android main thread. One private instance
 * holds a cached thread pool for background tasks and a lazily created main-looper Handler; the
 * static methods forward to that instance.
 */
package com.milavia.sdk.base.utils.thread;

import android.os.Handler;
import android.os.Looper;

import com.milavia.sdk.base.log.FunLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadUtil {

    private static final ThreadUtil INSTANCE = new ThreadUtil();

    private Handler mHandler;
    private final AtomicInteger mThreadNumber = new AtomicInteger(0);
    /**
     * The core size is 0 and the queue is a SynchronousQueue, so each task goes straight to an
     * idle thread or a new thread is created. Idle threads end after 30 seconds.
     */
    private final ExecutorService mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            30L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            r -> {
                // Numbering starts at 0, so the first thread is named Fun-Thread-0.
                String name = "Fun-Thread-" + mThreadNumber.getAndIncrement();
                FunLog.d("[ThreadUtil|newThread] name: {0}", name);
                return new Thread(r, name);
            });

    private ThreadUtil() {

    }

    private Handler mainHandler() {
        if (null == mHandler) {
            synchronized (ThreadUtil.class) {
                if (null == mHandler) {
                    mHandler = new Handler(Looper.getMainLooper());
                }
            }
        }

        return mHandler;
    }

    public static ExecutorService executor() {
        return INSTANCE.mExecutor;
    }

    public static void exec(Runnable r) {
        INSTANCE.mExecutor.execute(r);
    }

    public static void runOnUI(Runnable r) {
        // When already on the main thread the task runs inline and finishes before this returns.
        if (isUIThread()) {
            r.run();
        } else {
            INSTANCE.mainHandler().post(r);
        }
    }

    public static void runOnUI(Runnable r, long delayMillis) {
        // This always posts, even when called from the main thread.
        INSTANCE.mainHandler().postDelayed(r, delayMillis);
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
