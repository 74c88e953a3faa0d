/*
 * Drives the core SDK bridge through UnityHost. Void jobs are checked by the messages they send to
 * Unity, queries by the value exec returns. Deep links come from the launch intent, the link
 * command or newIntent. Callbacks always go to the object name current when they fire, so tests
 * set that name before the jobs they check.
 */
package com.lorlabex.sdk;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.find;
import static com.lorlabex.sos.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/** The core SDK bridge as Unity calls it: init and logs, deep links, device queries, message box. */
// The same sandbox as UnityHost: another one would load gameserver.SignInServer again and bind
// port 443 a second time.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class SdkJobsTest {

    static final String BRIDGE = "com.lorlabex.sdk.UnityBridge ";
    /**
     * logEnable 0 here; setLogEnable switches logging later.
     */
    static final String CONFIG = "{\"googleClientId\":\"sos-client-id\",\"wechatAppId\":\"wx-sos\","
            + "\"wechatAppSecret\":\"wx-secret\",\"logEnable\":0}";

    /** KGSDK is one per process: the handlers of an earlier test would answer in this one. */
    @Before
    public void forgetHandlers() {
        KGSDK.getInstance().setDeepLinkHandler(null);
        KGSDK.getInstance().setKGSDKLogHandler(null);
    }

    @Test
    public void initNativeSdkReportsSuccessOrTheParseErrorToTheLogHandler() throws Exception {
        UnityHost.start(new Intent());
        exec(BRIDGE + "setGameObjectName [\"KGSDK\"]");
        // The handler is registered before init, so both init results reach it.
        exec(BRIDGE + "setKGSDKLogHandler []");
        exec(BRIDGE + "initNativeSDK [" + CONFIG + "]");
        // Invalid JSON sends the exception text to the log handler instead of success.
        exec(BRIDGE + "initNativeSDK [\"not json\"]");

        List<String> logs = messages("nativeSDKLogCallback");
        assertEquals(2, logs.size());
        assertEquals("native sdk init success.", logs.get(0));
        assertTrue(logs.get(1), logs.get(1).startsWith("org.json.JSONException"));
        // Each UnityPlayer.MESSAGES entry holds the object name at index 0.
        assertEquals("KGSDK", UnityPlayer.MESSAGES.get(0)[0]);

        exec(BRIDGE + "setLogEnable [true]");
        // setLogEnable switches KGLog's debug flag both ways.
        assertTrue(KGLog.isLogD());
        exec(BRIDGE + "setLogEnable [false]");
        assertFalse(KGLog.isLogD());
    }

    @Test
    public void deepLinkOfTheStartingIntentIsReplayedAndNewIntentsAreForwarded() throws Exception {
        // The launch intent's link is kept and replayed once a handler is registered.
        UnityHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("sos://open?x=1")));
        exec(BRIDGE + "setGameObjectName [\"KGSDK\"]");
        exec(BRIDGE + "setDeepLinkHandler []");
        assertEquals(Arrays.asList("sos://open?x=1"), messages("receiveDeepLinkMessage"));

        exec("link sos://open?x=2");
        assertEquals(Arrays.asList("sos://open?x=1", "sos://open?x=2"), messages("receiveDeepLinkMessage"));
    }

    @Test
    public void deviceQueriesAnswerWithTheDevicesOwnValues() throws Exception {
        UnityHost.start(new Intent());
        exec(BRIDGE + "initNativeSDK [" + CONFIG + "]");
        Application app = RuntimeEnvironment.getApplication();

        // Thirty-two lowercase hex characters, the same on every call.
        String id = (String) exec(BRIDGE + "getDeviceId []");
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, exec(BRIDGE + "getDeviceId []"));
        assertEquals(Build.MODEL, exec(BRIDGE + "getDeviceType []"));
        assertEquals(Build.VERSION.RELEASE, exec(BRIDGE + "getOsVersion []"));

        // w732dp-h412dp at xhdpi (2 px a dp)
        assertEquals("1464x824", exec(BRIDGE + "getResolutionInfo []"));

        // 4 GB of RAM: a middle device with 4 to 7 cores, a low one with fewer.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB, so the answer depends on the core count alone.
        memory.totalMem = 4L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        int cores = Runtime.getRuntime().availableProcessors();
        // Trace: 8 cores answer 1, 2 cores answer 0.
        assertEquals(cores < 4 ? 0 : 1, exec(BRIDGE + "judgeDeviceLevel []"));

        assertEquals(false, exec(BRIDGE + "isNotchScreen []"));
        // Robolectric reports no notch, so the width is 0.
        assertEquals(0, exec(BRIDGE + "getNotchWidth []"));

        assertEquals(true, exec(BRIDGE + "isNotificationEnable []"));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals(false, exec(BRIDGE + "isNotificationEnable []"));
        // Starts the app notification settings screen with the package name as its extra.
        UnityBridge.openNotificationSetting();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        String twitter = (String) exec(BRIDGE + "getAssetsJsonConfig [\"KGTwitterConfig.json\"]");
        assertEquals("sos://twitter/callback", new JSONObject(twitter).getString("callback_url"));
        // The asset's content comes back as text, and a missing file gives "".
        assertEquals("", exec(BRIDGE + "getAssetsJsonConfig [\"missing.json\"]"));

        assertEquals(false, exec(BRIDGE + "isMiuiPreinstallApp []"));
        // False until com.google.android.gms is installed in the shadow package manager.
        assertEquals(false, exec(BRIDGE + "checkGooglePlayServices []"));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        assertEquals(true, exec(BRIDGE + "checkGooglePlayServices []"));
    }

    @Test
    public void messageBoxShowsTitleTextAndOkAndOkClosesIt() throws Exception {
        UnityHost.start(new Intent());
        // Only the OK button is shown; the Cancel text does not appear.
        exec(BRIDGE + "showMessageBox [\"Welcome\",\"The game is ready.\",\"OK\",\"Cancel\"]");
        assertNotNull(find("Welcome"));
        assertNotNull(find("The game is ready."));
        assertNull(find("Cancel"));

        exec("tap OK");
        assertNull(find("Welcome"));
        assertNull(find("OK"));

        // Each box's button closes its own box, also when a second box came on top of it.
        exec(BRIDGE + "showMessageBox [\"First\",\"One\",\"Got it\",\"\"]");
        exec(BRIDGE + "showMessageBox [\"Second\",\"Two\",\"Fine\",\"\"]");
        // Tapping the lower box's button closes only that box.
        exec("tap Got it");
        assertNull(find("First"));
        assertNotNull(find("Second"));
    }

    // Rules the jobs rest on.

    @Test
    public void callbacksGoToTheObjectNamedWhenTheyFireNotWhenRegistered() throws Exception {
        UnityHost.start(new Intent());
        exec(BRIDGE + "setGameObjectName [\"Old\"]");
        exec(BRIDGE + "setKGSDKLogHandler []");
        // The rename happens after registration but before init fires, and the log goes to KGSDK.
        exec(BRIDGE + "setGameObjectName [\"KGSDK\"]");
        exec(BRIDGE + "initNativeSDK [" + CONFIG + "]");
        assertEquals("KGSDK", UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1)[0]);
    }

    @Test
    public void onlyTheLastIntentsLinkIsReplayedAndAnIntentWithoutOneClearsIt() throws Exception {
        UnityHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("sos://open?x=1")));
        exec(BRIDGE + "setGameObjectName [\"KGSDK\"]");
        // The second link replaces the first before any handler exists, so only x=2 is replayed.
        exec("link sos://open?x=2");
        exec(BRIDGE + "setDeepLinkHandler []");
        assertEquals(Arrays.asList("sos://open?x=2"), messages("receiveDeepLinkMessage"));

        newIntent(new Intent());
        exec(BRIDGE + "setDeepLinkHandler []");
        // An intent without data clears the kept link, so registering again replays nothing.
        assertEquals(1, messages("receiveDeepLinkMessage").size());
    }

    /** Android hands an intent to the running singleTask launcher. */
    static void newIntent(Intent intent) throws Exception {
        // settle runs the work posted by onNewIntent before the test reads messages.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(UnityHost.launcher, intent);
        UnityHost.settle();
    }
}
