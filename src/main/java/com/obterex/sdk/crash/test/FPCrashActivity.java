/*
 * Provides a test hook that the app opens through a deep link to trigger a crash, an ANR, a
 * reflective logging toggle, or an on-screen crash panel. onCreate and onNewIntent both pass the
 * intent to init and then finish at once, so the activity never stays visible. init saves the
 * Application and a main-looper Handler in static fields the first time it runs. Every later
 * action, and the doCrash and doANR methods that FPCrashView calls, uses those shared fields.
 * Actions run only when the link's host starts with the app's package name and an action parameter
 * is present.
 */
package com.obterex.sdk.crash.test;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FPCrashActivity extends Activity {

    static final String TAG = "sdk-log-crash";
    /**
     * Set together with handler on the first init. doCrash, doANR and openLog read it later to
     * show toasts and relaunch the app.
     */
    private static Application application;
    private static Handler handler;
    /**
     * The lifecycle callback registered by crashView, which is null until then. Keeping it in a
     * static field lets a later "remove" unregister it and stops it being registered twice.
     */
    private static Application.ActivityLifecycleCallbacks callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setFuLLScreen(this);

        Intent intent = getIntent();
        if (intent != null) {
            init(intent, getApplication());
        }
        // Finishes right after handling, so the activity only dispatches the link and never shows
        // a screen.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            init(intent, getApplication());
        }
        finish();
    }

    private static void init(Intent intent, Application app) {
        if (intent == null || app == null) {
            return;
        }
        Log.e(TAG, intent.getDataString());
        // Only the first call stores app and handler. Later calls reuse them even if a different
        // Application is passed in.
        if (handler == null) {
            application = app;
            handler = new Handler(app.getMainLooper());
        }
        Uri data = intent.getData();
        try {
            if (data != null) {
                String host = data.getHost();
                data.getPath();
                JSONObject params = Util.getParameters(data, app);
                String action = params.optString("action");
                // For example, with package com.example.game, a link whose host is
                // com.example.game and whose parameters include action=crash goes on. A link with
                // any other host, or with no action parameter, does nothing.
                if (TextUtils.isEmpty(host) || !host.startsWith(app.getPackageName()) || TextUtils.isEmpty(action)) {
                    return;
                }
                Log.e(TAG, "Action:" + action);
                switch (action) {
                    case "log":
                        openLog(params);
                        break;
                    case "crash":
                        FPCrashActivity.createCrash(params, handler);
                        break;
                    case "anr":
                        FPCrashActivity.createANR(params, handler);
                        break;
                    case "crash_view":
                        FPCrashActivity.crashView(params, handler, app);
                        break;
                }
            }
        } catch (Throwable ignored) {
        }

    }

    private static void crashView(JSONObject params, Handler handler, Application application) {
        if (handler == null
                || params == null
                || params.length() == 0
                || application == null) {
            return;
        }

        // When "remove" is true the panels are taken down, and the lifecycle callback is
        // unregistered if one exists, instead of showing a panel.
        boolean remove = params.optBoolean("remove", false);
        if (remove) {
            if (callback != null) {
                application.unregisterActivityLifecycleCallbacks(callback);
            }
            FPCrashView.removeAll();
            Log.e(TAG, "remove crashView");
            return;
        }
        try {
            // Looks up Unity's current activity by reflection so the code still runs when Unity is
            // absent. Any failure falls through to the lifecycle-callback path.
            Class<?> up = FPCrashActivity.class.getClassLoader().loadClass("com.unity3d.player.UnityPlayer");
            Field act = up.getField("currentActivity");
            Object obAct = act.get(null);
            if (obAct instanceof Activity) {
                handler.post(new ShowCrashView((Activity) obAct));
                return;
            }
        } catch (Throwable ignored) {
        }
        // Without a Unity activity, a panel is added to every activity that resumes from now on.
        // FPCrashActivity itself is skipped because it finishes at once.
        if (callback == null) {
            application.registerActivityLifecycleCallbacks(callback = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (!(activity instanceof FPCrashActivity)) {
                        handler.post(new ShowCrashView(activity));
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    private static void createANR(JSONObject params, Handler handler) {
        if (handler == null || params == null || params.length() == 0) {
            return;
        }
        // The delay is in milliseconds and defaults to 0. For example,
        // {"action":"anr","delayed":3000} blocks the main thread about three seconds after the
        // link is handled.
        long delayed = params.optLong("delayed", 0L);
        Log.e(TAG, "start ANR delayed: " + delayed);
        handler.postDelayed(FPCrashActivity::doANR, delayed);
    }

    private static void createCrash(JSONObject params, Handler handler) {
        if (handler == null || params == null || params.length() == 0) {
            return;
        }
        long delayed = params.optLong("delayed", 0L);
        Log.e(TAG, "start crash delayed: " + delayed);
        handler.postDelayed(FPCrashActivity::doCrash, delayed);
    }

    private static void openLog(JSONObject params) {
        if (params == null || params.length() == 0) {
            return;
        }
        // "class" and "method" name a static method that takes one boolean, and it is called with
        // "open", which defaults to true. Any lookup or invoke error is ignored.
        String classs = params.optString("class");
        String method = params.optString("method");
        boolean open = params.optBoolean("open", true);
        boolean openMain = params.optBoolean("openMain", false);
        try {
            Log.e(TAG, "openLog classs: " + classs + ", method: " + method);
            Class<?> clazz = FPCrashActivity.class.getClassLoader().loadClass(classs);
            Method function = clazz.getMethod(method, boolean.class);
            function.invoke(null, open);
            Log.e(TAG, "openLog success");
            // When "openMain" is true, the app's launch activity is started next, once logging has
            // been switched.
            if (openMain && application != null) {
                Log.e(TAG, "openApp start");
                Intent launchIntent = application.getPackageManager()
                        .getLaunchIntentForPackage(application.getPackageName());
                application.startActivity(launchIntent);
                Log.e(TAG, "openApp success");
            }
        } catch (Exception ignored) {
        }
    }

    static void doCrash() {
        if (application != null) {
            Toast.makeText(application, "Triggered a test crash", Toast.LENGTH_LONG).show();
        }
        // The toast is queued first, but the exception is thrown straight away on the calling
        // thread. From a Handler or a click, that thread is the main thread, so the app crashes.
        throw new RuntimeException("test crash success");
    }

    static void doANR() {
        if (application != null) {
            Toast.makeText(application, "Triggered a test ANR", Toast.LENGTH_LONG).show();
        }
        try {
            // Sleeps about 100000 seconds. When called on the main thread, this blocks input and
            // drawing long enough for the system to report an ANR.
            Thread.sleep(100000000);
        } catch (Exception ignored) {
        }
    }

    static class ShowCrashView implements Runnable {
        Activity activity;

        public ShowCrashView(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Posting makes this run later, so the activity may already be finishing. In that case
            // nothing is added.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                initView(activity);
            } catch (Exception ignored) {
            }
        }

        private void initView(Activity activity) {
            // The fixed id marks the panel, so a second run on the same activity finds it and adds
            // no duplicate.
            View viewById = activity.findViewById(R.id.fp__crash_test);
            if (viewById != null) {
                Log.e(TAG, "already has crashView");
                return;
            }
            ViewGroup root = activity.findViewById(android.R.id.content);
            // Uses the content root's current size. If the root has not been laid out yet this is
            // 0, and the buttons sit at the top.
            FPCrashView crashView = new FPCrashView(activity, root.getWidth(), root.getHeight());
            crashView.setId(R.id.fp__crash_test);
            ViewGroup.LayoutParams layoutParams = crashView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(-2, -2);
            } else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            root.addView(crashView, layoutParams);
        }
    }
}
