/*
 * Ends the app process, either at once or after a delay on a new thread. Each step is logged to
 * both logcat and standard output.
 */
package com.lorlabex.tools;

import android.util.Log;

public final class AppUtil {

    private AppUtil(){ }

    public static void exitApp(){
        try {
            Log.d("core.bridge", "[AppUtil] start Process killProcess");
            System.out.println("[AppUtil] start Process killProcess");
            android.os.Process.killProcess(android.os.Process.myPid());
            Log.d("core.bridge", "[AppUtil] start System exit");
            System.out.println("[AppUtil] start System exit");
            // Reached only if the process outlives killProcess, so it acts as a second way out.
            System.exit(0);
        }catch (Throwable t){
            Log.e("core.bridge", "System.java.exit failed", t);
            System.out.println("[AppUtil] System.java.exit failed");
        }
    }

    public static void exitApp(final long milliSecs){
        new Thread(()->{
            Log.e("core.bridge", "[AppUtil.exitApp] sleep: " + milliSecs);
            try {
                Thread.sleep(milliSecs);
                exitApp();
            } catch (Throwable t) {
                // An interrupted sleep still ends in an exit, so the delay cannot cancel it.
                exitApp();
            }

        }).start();

    }
}
