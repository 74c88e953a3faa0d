/*
 * Drives the launcher activity under Robolectric from a script, acting for Unity, the player and
 * the system at once. `run` reads the script, and `exec` expands the `${...}` variables in each
 * line. It then turns the line into a tap, link, key, wait, permission or outside-app answer, or a
 * reflective static call through `call`. After every command, `settle` idles the main looper and
 * lets `followActivities` start and finish screens until the state stops changing, and
 * `finishAnimations` lets go of removed views. All state is static and shared: the `screens` stack
 * with the launcher at index 0, the pending `outside` requests, `vars`, the `away` flag, and the
 * `waited` clock with `alarmsSetAt`. `start` must run before any other call, because it resets
 * that state and fills `screens`.
 */
package com.lorlabex.sos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.lorlabex.ss.KGLifecycleUnityPlayerActivity;
import com.lorlabex.tools.KGWindowManager;
import com.unity3d.player.UnityPlayer;

import gameserver.CommunityModule;
import gameserver.AccountModule;
import gameserver.CmsModule;
import gameserver.GameServer;
import gameserver.PrivacyModule;
import gameserver.HelpCenterModule;
import gameserver.UploadModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part (and the player's, and the system's) around the launcher under Robolectric:
 * reads a script, one command a line (see README), and prints what the program does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class UnityHost {

    /** What System.exit throws here, so that ending the app does not end the JVM. */
    public static class AppExited extends SecurityException {
        AppExited(int status) {
            // The exit status is kept only in the message; nothing reads it back.
            super("app exited (" + status + ")");
        }
    }

    /** An activity that the program started, with the one that started it. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        /**
         * -1 means the caller asked for no result; `followActivities` and `answer` hand a result
         * back only when this is 0 or more.
         */
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Set by `start`; its base URL becomes the `${server}` variable, so scripts can name its
     * endpoints.
     */
    public static GameServer server;
    public static KGLifecycleUnityPlayerActivity launcher;
    /**
     * Index 0 is always the launcher, added by `launch`; later entries are pushed by
     * `followActivities` and popped when they finish, so the last entry is what `top` returns.
     */
    private static final List<Screen> screens = new ArrayList<>();
    /** Intents to apps outside this one, waiting for an answer, with their callers and request codes. */
    private static final List<Object[]> outside = new ArrayList<>();
    /**
     * Placeholders replaced literally in every script line: `${server}` and `${picture}` are set
     * by `start`, and `${return}` is set by `call` after each non-void call.
     */
    private static final Map<String, String> vars = new HashMap<>();
    /** The intent the launcher was first started with, as its icon gives it. */
    private static Intent icon;
    /** Whether the player has left the game for the home screen. */
    private static boolean away;
    /**
     * The time that `wait` has let pass. The wall clock that the code reads (and sets its RTC
     * alarms by) does not move with it, so each alarm keeps how far the waits had gone when it was set.
     */
    private static long waited;
    /**
     * For each alarm, the value of `waited` when `pass` first saw it scheduled; only RTC alarms
     * use it to turn their wall-clock trigger into a point on the `waited` timeline.
     */
    private static final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsSetAt = new HashMap<>();

    @Test
    public void run() throws Exception {
        // An empty intent means the launcher starts as the icon starts it, with no data.
        start(new Intent());
        // The script path comes from the `unity.script` system property and is read whole before
        // any line runs.
        String script = System.getProperty("unity.script", "examples/start.txt");
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            // Blank lines and `#` lines are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            exec(line);
        }
    }

    /** Starts the stand-in server and the launcher as the system does, with the given intent. */
    public static KGLifecycleUnityPlayerActivity start(Intent intent) throws Exception {
        // The empty `checkPermission` lets every other check pass, so installing the manager
        // changes only what `System.exit` does.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // An exit called from the test runner's own surefire frames goes through, so the
                // JVM can still end normally after the tests.
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().startsWith("org.apache.maven.surefire")) {
                        return;
                    }
                }
                System.out.println("app exited (" + status + ")");
                throw new AppExited(status);
            }
        });
        // An `AppExited` thrown on a program thread ends only that thread, silently; any other
        // uncaught error is still printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (!(e instanceof AppExited)) {
                e.printStackTrace();
            }
        });
        // `start` can run again in the same JVM, so everything the last run left in the statics is
        // cleared before the new launcher is created.
        UnityPlayer.MESSAGES.clear();
        screens.clear();
        forgetWindows();
        outside.clear();
        alarmsSetAt.clear();
        waited = 0;
        // The upload module is registered before the server starts; the others are added to the
        // running server.
        server = new GameServer().module("/upload", new UploadModule()).start();
        // Each module's stand-in endpoints, one line each:
        server.module("/guard", new gameserver.GuardModule());
        server.module("/privacy", new PrivacyModule());
        server.module("/help", new HelpCenterModule());
        server.module("/community", new CommunityModule());
        server.module("/popup", new gameserver.PopupModule());
        server.module("/vip", new gameserver.VipModule());
        server.module("/media", new gameserver.MediaModule());
        server.module("/account", new AccountModule());
        server.module("/cms", new CmsModule());
        server.module("/share", new gameserver.ShareModule());
        vars.put("${server}", server.baseUrl());
        vars.put("${picture}", picture().getAbsolutePath());
        // `setClass` aims the intent at the launcher whatever component it named before.
        intent.setClass(RuntimeEnvironment.getApplication(), KGLifecycleUnityPlayerActivity.class);
        // A copy is kept so that `restart` relaunches with the same intent; `launch` copies it
        // again, so changes the activity makes to its own intent never reach `icon`.
        icon = new Intent(intent);
        return launch();
    }

    /** Starts the launcher with the icon's intent, as the system does when the player opens the game. */
    private static KGLifecycleUnityPlayerActivity launch() throws Exception {
        // `setup` takes the activity through create, start and resume before it is stored.
        ActivityController<KGLifecycleUnityPlayerActivity> controller =
                Robolectric.buildActivity(KGLifecycleUnityPlayerActivity.class, new Intent(icon)).setup();
        launcher = controller.get();
        away = false;
        // No caller and request code -1: the launcher never returns a result, and
        // `followActivities` never pops index 0.
        screens.add(new Screen(controller, null, -1));
        settle();
        return launcher;
    }

    /** Robolectric ends a test's activities but not the program's statics: no window of the last test stays listed. */
    public static void forgetWindows() throws Exception {
        // Reads the private static `MANAGER` list by reflection and empties it; if the field is
        // renamed, this throws and `start` fails.
        java.lang.reflect.Field windows = KGWindowManager.class.getDeclaredField("MANAGER");
        windows.setAccessible(true);
        ((List<?>) windows.get(null)).clear();
    }

    /** A photo for the player to pick: a small picture in two colours. */
    private static File picture() throws Exception {
        // The file lives in the app's cache directory and is rewritten on every `start`.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "player_photo.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 110, 200));
        // Drawing in SRC mode writes the yellow over every pixel, so the picture is yellow with
        // one black pixel at the corner.
        new Canvas(bitmap).drawColor(Color.rgb(240, 180, 40), android.graphics.PorterDuff.Mode.SRC);
        bitmap.setPixel(0, 0, Color.BLACK);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs one script command; returns what a call returned, or null. */
    public static Object exec(String line) throws Exception {
        // Placeholders are replaced before the line is split, so a value containing spaces moves
        // the later words.
        for (Map.Entry<String, String> var : vars.entrySet()) {
            line = line.replace(var.getKey(), var.getValue());
        }
        // With a limit of 3, the last word keeps its spaces: "type 0 hello world" gives ["type",
        // "0", "hello world"], while `rest` is everything after the command, trimmed.
        String[] words = line.split(" ", 3);
        String rest = line.substring(words[0].length()).trim();
        Object result = null;
        switch (words[0]) {
            case "tap":
                // "#3" picks the fourth view of `untitled`, as numbered by `show`; any other text
                // picks the clickable view under that text.
                View view = rest.startsWith("#") ? numbered(Integer.parseInt(rest.substring(1))) : clickable(rest);
                // The status bar is searched only when no view matches, so a view and a
                // notification with the same text resolve to the view.
                StatusBarNotification notification = view == null ? notification(rest) : null;
                if (view != null) {
                    press(view);
                } else if (notification != null) {
                    open(notification);
                } else {
                    System.out.println("no view shows \"" + rest + "\"");
                }
                break;
            case "link":
                // A browsable VIEW intent aimed at the launcher, delivered by `bringBack` as a new
                // intent to the running launcher rather than as a new activity.
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE)
                        .setClass(RuntimeEnvironment.getApplication(), KGLifecycleUnityPlayerActivity.class);
                bringBack(link);
                break;
            case "home":
                // Only the launcher is paused and stopped; `away` then makes `roots` return
                // nothing, so no window shows until `bringBack` or `restart`.
                screens.get(0).controller.pause().stop();
                away = true;
                break;
            case "restart":
                // Screens are destroyed top first; if the player is away, the launcher was already
                // stopped, so it goes straight to destroy without a second pause and stop.
                launcher.finish();
                for (int i = screens.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> closing = screens.remove(i).controller;
                    (i == 0 && away ? closing : closing.pause().stop()).destroy();
                }
                // `launch` pushes a fresh launcher at index 0 and clears `away`.
                launch();
                break;
            case "type":
                // The index counts visible `EditText`s in `visible` order, top window first; a
                // missing third word sets empty text.
                List<View> edits = new ArrayList<>();
                for (View v : visible()) {
                    if (v instanceof EditText) {
                        edits.add(v);
                    }
                }
                ((EditText) edits.get(Integer.parseInt(words[1]))).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                // The key goes to the topmost shown window as a down then an up event, as a
                // hardware key delivers it.
                View root = roots().get(roots().size() - 1);
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "page":
                // When several WebViews show, the one visited last in `visible` order is used.
                WebView web = null;
                for (View v : visible()) {
                    if (v instanceof WebView) {
                        web = (WebView) v;
                    }
                }
                final Uri uri = Uri.parse(rest);
                // Only the client's override decision runs, for a main-frame GET with a user
                // gesture; its return value is dropped and no page is loaded.
                web.getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
                    public Uri getUrl() { return uri; }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return true; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
                });
                break;
            case "wait":
                // The number is milliseconds on the `waited` timeline, not wall time.
                pass(Long.parseLong(rest));
                break;
            case "show":
                // Computed once, so the `#n` printed here are the numbers that `tap #n` resolves
                // through `numbered`.
                List<View> untitled = untitled();
                for (View v : visible()) {
                    int n = untitled.indexOf(v);
                    System.out.println((n >= 0 ? "#" + n + " " : "") + describe(v));
                }
                // Active notifications are listed after all views, each with its title and text.
                for (StatusBarNotification shown : notifications().getActiveNotifications()) {
                    System.out.println("notification \"" + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                            + "\" \"" + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
                }
                break;
            case "shot":
                shot(rest);
                break;
            case "permissions":
                // Any word but "allow" denies.
                answerPermissions("allow".equals(rest));
                break;
            case "answer":
                // The first word is the result code, where Activity.RESULT_OK is -1; e.g. "answer
                // -1 ${picture}" returns the photo from `picture`.
                answer(Integer.parseInt(words[1]), words.length > 2 ? words[2] : null);
                break;
            default:
                // Any other command is "<class> <static method> [JSON array of arguments]"; the
                // store's next-flow answer is kept out of scripts.
                if (words[0].equals(BillingClient.class.getName()) && words[1].equals("answerNextFlow")) {
                    System.out.println("refused: only a test sets the store's answer");
                    break;
                }
                result = call(words[0], words[1], words.length > 2 ? new JSONArray(words[2]) : new JSONArray());
        }
        // After every command the program comes to rest; views released by `finishAnimations` may
        // start more work, hence the second `settle`.
        settle();
        boolean letGo = false;
        for (View root : roots()) {
            letGo |= finishAnimations(root);
        }
        if (letGo) {
            settle();
        }
        return result;
    }

    /**
     * A view removed while it slides or fades out stays attached until a frame draws the end of
     * its animation; no window draws frames here, so the ended ones are let go as that frame would.
     * Tells whether any was let go.
     */
    private static boolean finishAnimations(View view) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        boolean letGo = false;
        ViewGroup group = (ViewGroup) view;
        // The ViewGroup's private list of removed children still animating; it is copied before
        // the loop because `finishAnimatingView` removes entries from it.
        List<View> leaving = ReflectionHelpers.getField(group, "mDisappearingChildren");
        for (View child : leaving == null ? new ArrayList<View>() : new ArrayList<>(leaving)) {
            // A child with no animation or an ended one is released; one still running stays for a
            // later command.
            if (child.getAnimation() == null || child.getAnimation().hasEnded()) {
                ReflectionHelpers.callInstanceMethod(group, "finishAnimatingView",
                        ReflectionHelpers.ClassParameter.from(View.class, child),
                        ReflectionHelpers.ClassParameter.from(Animation.class, child.getAnimation()));
                letGo = true;
            }
        }
        // Only current children are walked; the leaving ones are not searched for nested leaving
        // views.
        for (int i = 0; i < group.getChildCount(); i++) {
            letGo |= finishAnimations(group.getChildAt(i));
        }
        return letGo;
    }

    /** Lets the time pass, firing the alarms that come due in it, as the system's alarm clock does. */
    private static void pass(long ms) throws Exception {
        // The alarms are fired in order of due time, and the looper clock advances only up to each
        // one, so work an alarm schedules runs at the right moment.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // E.g. with `waited` at 1000, an RTC alarm set then for wall + 5000 is due at 6000; `wait
        // 10000` gives `end` 11000, idles 5000, fires it, then idles the last 5000.
        long end = waited + ms;
        while (true) {
            long wall = System.currentTimeMillis();
            // `elapsedRealtime` moves only through `idleFor`, so subtracting `waited` leaves its
            // value at the start of the waits, against which ELAPSED triggers map onto the
            // `waited` timeline.
            long elapsed = SystemClock.elapsedRealtime() - waited;
            ShadowAlarmManager.ScheduledAlarm next = null;
            long nextAt = end;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // An alarm scheduled by a fired one is first seen on the next pass of this loop,
                // so it records the `waited` of that firing.
                alarmsSetAt.putIfAbsent(alarm, waited);
                boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                long at = rtc ? alarm.getTriggerAtMs() - wall + alarmsSetAt.get(alarm) : alarm.getTriggerAtMs() - elapsed;
                // The earliest alarm wins, and of equal ones the last listed; an overdue one (at
                // below `waited`) is fired without moving time, and none later than `end` is
                // chosen because `nextAt` starts there.
                if (at <= nextAt) {
                    next = alarm;
                    nextAt = at;
                }
            }
            // Time only moves forward; firing overdue alarms never rewinds the looper.
            if (nextAt > waited) {
                shadowOf(Looper.getMainLooper()).idleFor(nextAt - waited, TimeUnit.MILLISECONDS);
                waited = nextAt;
            }
            // With no alarm due before `end`, time has just been carried to `end`, so the wait is
            // over.
            if (next == null) {
                return;
            }
            // `settle` after each firing lets the alarm's work, and any alarm it sets, be seen
            // before the next choice.
            alarms.fireAlarm(next);
            settle();
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification in the status bar whose title or text is the given text. */
    private static StatusBarNotification notification(String text) {
        for (StatusBarNotification shown : notifications().getActiveNotifications()) {
            Notification notification = shown.getNotification();
            // `String.valueOf` turns a missing title or text into a string, so a notification with
            // either missing is compared without a null check.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return shown;
            }
        }
        return null;
    }

    /** The player taps a notification: its content intent reaches the launcher, and an auto-cancel one goes. */
    private static void open(StatusBarNotification shown) {
        // An auto-cancel notification is removed by its tag and id before its intent is delivered,
        // as the status bar does on a tap.
        if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notifications().cancel(shown.getTag(), shown.getId());
        }
        // Robolectric keeps the intent wrapped in the PendingIntent; it is always handed to the
        // launcher, whichever component it names.
        bringBack(shadowOf(shown.getNotification().contentIntent).getSavedIntent());
    }

    /** Hands an intent to the singleTask launcher, which comes back to the front if the player had left. */
    private static void bringBack(Intent intent) {
        // The launcher is always index 0 of `screens`.
        ActivityController<? extends Activity> controller = screens.get(0).controller;
        if (away) {
            // `restart` takes a stopped launcher back to started, so `onNewIntent` arrives before
            // `onResume`, as on a device.
            controller.restart();
        }
        controller.newIntent(intent);
        if (away) {
            controller.resume();
            away = false;
        }
    }

    /** Lets 600 ms pass, as the screens' slides and fades take, and lets the closed windows go. */
    public static void animate() throws Exception {
        // Going through `exec` also settles the program and lets finished animations go, which a
        // bare `pass` would not.
        exec("wait 600");
    }

    /**
     * Taps a view as a player does: after the SDK's 600 ms guard against double taps, then long
     * enough for the screens' slide and fade animations to end.
     */
    public static void press(View view) throws Exception {
        // This is real time, not looper time: the program's guard is left to read whichever clock
        // it uses.
        Thread.sleep(650);
        view.performClick();
        // Endless spinners are tamed before `animate` idles the looper, which would otherwise
        // never come to rest.
        for (View root : roots()) {
            spinOnce(root);
        }
        animate();
    }

    /**
     * Robolectric plays a view animation frame by frame until it ends, and gives up on an endless
     * one only when it is not part of a set: the buttons' spinner (a fade and an endless turn)
     * would keep the looper turning for ever, so here it turns once.
     */
    private static void spinOnce(View view) {
        if (view.getAnimation() instanceof AnimationSet) {
            for (Animation part : ((AnimationSet) view.getAnimation()).getAnimations()) {
                // Only endless parts of a set are changed; a lone endless animation is left, since
                // Robolectric already gives up on it.
                if (part.getRepeatCount() == Animation.INFINITE) {
                    part.setRepeatCount(0);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                spinOnce(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Calls a static method as Unity's AndroidJavaClass.CallStatic does, on the main thread. */
    public static Object call(String className, String name, JSONArray args) throws Exception {
        // The first public static method of that name and argument count in `getMethods` order is
        // used; overloads with the same count are not told apart.
        for (Method method : Class.forName(className).getMethods()) {
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.length()) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A JSON null is passed as null, except where `convert` supplies the value itself.
                values[i] = convert(types[i], args.isNull(i) ? null : args.get(i));
            }
            Object result;
            try {
                result = method.invoke(null, values);
            } catch (InvocationTargetException e) {
                // An app exit during the call returns null and skips the settle here; `exec` still
                // settles afterwards.
                if (e.getCause() instanceof AppExited) {
                    return null;
                }
                throw e;
            }
            if (method.getReturnType() != void.class) {
                System.out.println("return " + result);
                // E.g. a call returning 7 prints "return 7", and later lines may use "${return}"
                // for "7".
                vars.put("${return}", String.valueOf(result));
            }
            settle();
            return result;
        }
        throw new NoSuchMethodException(className + "." + name + " with " + args.length() + " arguments");
    }

    private static Object convert(Class<?> type, Object value) {
        // Context, AssetManager and ArrayList parameters ignore the script's value: the top
        // activity, its assets or a new empty list is passed.
        if (Context.class.isAssignableFrom(type)) {
            return top();
        } else if (type == AssetManager.class) {
            return top().getAssets();
        } else if (type == ArrayList.class) {
            return new ArrayList<>();
        } else if (value == null) {
            return null;
        } else if (type == String.class) {
            return String.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            // JSON numbers are narrowed to the parameter's type; a JSON string given for a number
            // throws `ClassCastException`.
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == boolean.class || type == Boolean.class) {
            // JSON booleans already arrive as `Boolean`, so they pass unchanged.
            return value;
        }
        throw new IllegalArgumentException("can't pass " + value + " as " + type);
    }

    /** Lets the main looper, the program's threads and its HTTP requests come to rest. */
    public static void settle() throws Exception {
        // At most 15 seconds of real time; past that, the state is returned as it is, even if
        // still changing.
        long end = System.currentTimeMillis() + 15000;
        String last = null;
        int quiet = 0;
        // Rest means four snapshots in a row, each taken 40 ms apart, with the same runnable
        // threads, Unity message count, screen count and looper idleness.
        while (quiet < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Starting screens between idles lets an activity started by one turn of the looper be
            // created before the next snapshot.
            followActivities();
            Thread.sleep(40);
            Set<String> busy = new TreeSet<>();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // The current thread is left out, since it is always runnable while it runs this
                // check.
                if (thread != Thread.currentThread() && thread.getState() == Thread.State.RUNNABLE) {
                    busy.add(thread.getName());
                }
            }
            String state = busy + "|" + UnityPlayer.MESSAGES.size() + "|" + screens.size()
                    + "|" + shadowOf(Looper.getMainLooper()).isIdle();
            quiet = state.equals(last) ? quiet + 1 : 0;
            last = state;
        }
    }

    /** Plays the system's part: starts the app's own activities, hands results back to their callers. */
    private static void followActivities() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Every activity start recorded by the application since the last call is taken, oldest
        // first.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = top();
            int requestCode = -1;
            ShadowActivity.IntentForResult forResult;
            // All of the caller's for-result starts are drained; the last one that `filterEquals`
            // the intent gives the request code, and the others are dropped.
            while ((forResult = shadowOf(caller).getNextStartedActivityForResult()) != null) {
                if (forResult.intent.filterEquals(intent)) {
                    requestCode = forResult.requestCode;
                }
            }
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                // An alias resolves to its target activity, so the class built is the real one.
                String name = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
                    screens.add(new Screen(Robolectric.buildActivity(cls, intent).setup(), caller, requestCode));
                    System.out.println("started " + cls.getSimpleName());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // Kept as intent, caller and request code for `answer`, which takes the oldest
                // first.
                outside.add(new Object[]{intent, caller, requestCode});
                System.out.println("started outside app: " + intent);
            }
        }
        // Walks from the top down and stops above index 0, so the launcher is never popped here.
        for (int i = screens.size() - 1; i > 0; i--) {
            Screen screen = screens.get(i);
            Activity activity = screen.controller.get();
            if (activity.isFinishing()) {
                screens.remove(i);
                screen.controller.pause().stop().destroy();
                System.out.println("finished " + activity.getClass().getSimpleName());
                // The result is delivered after the finished screen is destroyed and removed, so
                // the caller is `top` again when it receives it.
                if (screen.requestCode >= 0) {
                    shadowOf(screen.caller).callOnActivityResult(screen.requestCode,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
        }
    }

    /** Plays an outside app (gallery, camera, crop, store, mail): answers its oldest request. */
    private static void answer(int resultCode, String path) throws Exception {
        // The oldest pending request is answered; with none pending, this throws.
        Object[] request = outside.remove(0);
        Intent intent = (Intent) request[0];
        Intent data = null;
        if (resultCode == Activity.RESULT_OK && path != null) {
            Context context = RuntimeEnvironment.getApplication();
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Bitmap bitmap;
            // A crop request reads the image it names in its data and scales it to `outputX` by
            // `outputY`, 128 each when not given; any other request decodes the file at `path`.
            if ("com.android.camera.action.CROP".equals(intent.getAction())) {
                try (InputStream in = context.getContentResolver().openInputStream(intent.getData())) {
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in),
                            intent.getIntExtra("outputX", 128), intent.getIntExtra("outputY", 128), true);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(path);
            }
            // When the caller named an output Uri, the picture is written there as JPEG, as a
            // camera or crop app does.
            if (output != null) {
                try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
            // The result's data is the output Uri if there was one, or else a file Uri of `path`.
            data = new Intent().setData(output != null ? output : Uri.fromFile(new File(path)));
        }
        int requestCode = (Integer) request[2];
        // A request started without a result code gets no answer at all, even though it leaves the
        // queue.
        if (requestCode >= 0) {
            shadowOf((Activity) request[1]).callOnActivityResult(requestCode, resultCode, data);
        }
    }

    /** Plays the system's permission dialog for the top activity's last request. */
    private static void answerPermissions(boolean allow) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // 0 and -1 are PackageManager's granted and denied codes, one per requested
            // permission.
            results[i] = allow ? 0 : -1;
        }
        if (allow) {
            // The grant or denial is also recorded on the application, so later permission checks
            // agree with the answer given.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The intents to apps outside this one that no `answer` has taken, oldest first. */
    public static List<Intent> outside() {
        List<Intent> intents = new ArrayList<>();
        for (Object[] request : outside) {
            intents.add((Intent) request[0]);
        }
        return intents;
    }

    public static Activity top() {
        // With only the launcher open, this is the launcher.
        return screens.get(screens.size() - 1).controller.get();
    }

    /** The windows on screen (activities, dialogs), bottom first. */
    public static List<View> roots() {
        List<View> roots = new ArrayList<>();
        // After `home`, no window counts as on screen.
        if (away) {
            return roots;
        }
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            // Windows that are attached but hidden are left out.
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The visible views of every window, the top window's first. */
    public static List<View> visible() {
        List<View> views = new ArrayList<>();
        List<View> roots = roots();
        // Windows are walked top first, so the top window's views come first in the list.
        for (int i = roots.size() - 1; i >= 0; i--) {
            collect(roots.get(i), views);
        }
        return views;
    }

    private static void collect(View view, List<View> out) {
        // A hidden view hides its whole subtree, so none of its children are listed.
        if (!view.isShown()) {
            return;
        }
        out.add(view);
        // A WebView's inner children are not walked; the WebView itself is listed as one view.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The visible view whose text or content description is the given text. */
    public static View find(String text) {
        for (View view : visible()) {
            if (shows(view, text)) {
                return view;
            }
        }
        return null;
    }

    /** Whether the view's text or content description is the given text. */
    private static boolean shows(View view, String text) {
        return (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())))
                || text.equals(String.valueOf(view.getContentDescription()));
    }

    /**
     * The view a finger on the text (or description) clicks: the nearest clickable one under it,
     * in the top window that shows it. Of two views there with the text (a page's title and its
     * button), the later one, drawn on top.
     */
    public static View clickable(String text) {
        List<View> roots = roots();
        View view = null;
        // Windows are searched from the top, stopping at the first one with a match; within it,
        // the last match in tree order wins.
        for (int i = roots.size() - 1; i >= 0 && view == null; i--) {
            List<View> views = new ArrayList<>();
            collect(roots.get(i), views);
            for (View v : views) {
                if (shows(v, text)) {
                    view = v;
                }
            }
        }
        // If no ancestor is clickable, the climb ends at the window's root view, which is what
        // `press` then clicks.
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The visible clickable views that show no text and have no description, in `show`'s order. */
    public static List<View> untitled() {
        List<View> list = new ArrayList<>();
        for (View view : visible()) {
            if (view.isClickable() && !titled(view)) {
                list.add(view);
            }
        }
        return list;
    }

    private static View numbered(int n) {
        List<View> untitled = untitled();
        // Out of range gives null, so `tap #n` then looks for a notification whose title or text
        // is "#n".
        return n >= 0 && n < untitled.size() ? untitled.get(n) : null;
    }

    private static boolean titled(View view) {
        // A text view with a hint counts as titled even when its text is empty.
        if ((view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null))
                || (view.getContentDescription() != null && view.getContentDescription().length() > 0)) {
            return true;
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // A clickable group whose shown child carries text or a description is titled by
                // that child, so it is never numbered.
                if (child.isShown() && titled(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String describe(View view) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            // A generated id (no package byte) names no resource, and its number is no `tap #<n>`
            id = " id=" + view.getId();
            // The top byte is the package id; a nonzero one names a resource, and when the lookup
            // fails the numeric id is kept.
            if ((view.getId() >>> 24) != 0) {
                try {
                    id = " #" + view.getResources().getResourceEntryName(view.getId());
                } catch (Exception ignored) {
                }
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getContentDescription() != null) {
            text += " [" + view.getContentDescription() + "]";
        }
        return view.getClass().getName() + id + text;
    }

    private static void shot(String path) throws Exception {
        List<View> roots = roots();
        // The shot is of the topmost window only.
        View root = roots.get(roots.size() - 1);
        // Width and height are at least 1, because a bitmap can't be created with a zero size
        // before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        // Missing parent directories of the path are created first.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file.getAbsolutePath());
    }

    /** The messages sent to Unity's method, oldest first. */
    public static List<String> messages(String unityMethod) {
        List<String> list = new ArrayList<>();
        // Program threads add to this list, so it is read under its own lock; each entry holds the
        // Unity method at index 1 and the message at index 2.
        synchronized (UnityPlayer.MESSAGES) {
            for (String[] message : UnityPlayer.MESSAGES) {
                if (message[1].equals(unityMethod)) {
                    list.add(message[2]);
                }
            }
        }
        return list;
    }

    /** The last message sent to Unity's method, as JSON. */
    public static JSONObject lastJson(String unityMethod) throws Exception {
        List<String> list = messages(unityMethod);
        // Throws if that method received no message.
        return new JSONObject(list.get(list.size() - 1));
    }
}
