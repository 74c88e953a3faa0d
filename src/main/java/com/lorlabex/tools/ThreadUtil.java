/*
 * Process-wide singleton for background work and main-thread posting. A single unbounded pool,
 * built in the instance initializer, runs start() tasks and also backs the lazily created
 * TaskLimiter used by limitExec and limitFirstExec. A Handler on the main looper is created on
 * first use for runOnUI and UIHandler. Pool threads are named "KG-Thread-N" from a shared counter.
 */
package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

import com.lorlabex.tools.limiter.TaskLimiter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadUtil {

    private static ThreadUtil INSTANCE = new ThreadUtil();

    private ThreadUtil(){/**禁止外部创建*/}

    private Handler mHandler;
    private ExecutorService mExecutor;
    private TaskLimiter mTaskLimiter;
    private AtomicInteger mThreadNumber = new AtomicInteger(0);
    
    /**
     * Created once under the class lock on the first limited call. It wraps the same pool that
     * start() uses, with the number 4 passed through.
     */
    private TaskLimiter taskLimiter() {
        if (mTaskLimiter == null) {
            synchronized (ThreadUtil.class) {
                if (mTaskLimiter == null) {
                    mTaskLimiter = new TaskLimiter(4, mExecutor);
                }
            }
        }
        return mTaskLimiter;
    }

    private Handler mainHandler() {
        if (mHandler == null) {
            synchronized (ThreadUtil.class) {
                if (mHandler == null) {
                    mHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mHandler;
    }

    public static ExecutorService executor() { return INSTANCE.mExecutor; }

    {
        // Zero core threads, an effectively unlimited maximum and a SynchronousQueue mean each
        // task goes to an idle thread or a new one, so tasks never wait in a queue. Threads idle
        // for 60 seconds exit.
        mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        String name = "KG-Thread-" + mThreadNumber.getAndIncrement();
                        KGLog.i("[sdk-log]", "[ThreadUtil|newThread]==> name: ", name);
                        return new Thread(r, name);
                    }
                });
    }

    public static void start(Runnable run) { INSTANCE.mExecutor.execute(run); }

    public static void limitExec(Runnable run) { INSTANCE.taskLimiter().execute(run); }

    public static void limitFirstExec(Runnable run) { INSTANCE.taskLimiter().firstExe(run); }

    public static Handler UIHandler() { return INSTANCE.mainHandler(); }

    public static void runOnUI(Runnable runnable) { INSTANCE.mainHandler().post(runnable); }

    public static void runOnUI(Runnable runnable, long delayMillis) { INSTANCE.mainHandler().postDelayed(runnable, delayMillis); }

    public static boolean isUIThread() { return Looper.myLooper() == Looper.getMainLooper(); }

    /**
     * Also true on plain threads that have no Looper, because myLooper() returns null there.
     */
    public static boolean isWorkThread() { return Looper.myLooper() != Looper.getMainLooper(); }
}
