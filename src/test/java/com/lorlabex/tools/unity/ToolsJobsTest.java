/*
 * Runs each job of the tools bridge the way Unity calls it, mostly as text commands through
 * UnityHost.exec, and checks what comes back through the callbacks UnityHost records. Every test
 * calls start() first. It clears the FileProvider roots, starts the host launcher with an empty
 * intent and names the game object "KGTools". Dialogs, permission prompts and activity results are
 * answered with exec commands, in the order the job raises them. The @After hook clears the
 * FileProvider roots again, so no test's data directory leaks into the next.
 */
package com.lorlabex.tools.unity;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.lastJson;
import static com.lorlabex.sos.UnityHost.messages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Process;

import androidx.core.content.FileProvider;

import com.appsflyer.AppsFlyerProperties;
import com.google.android.play.core.review.ReviewManager;
import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Each job of the tools bridge, called as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class ToolsJobsTest {

    /**
     * Every command is this class name, a space, the method name and a JSON array of arguments,
     * e.g. "...UnityBridge selectPicture [0, 96, 80]".
     */
    private static final String BRIDGE = "com.lorlabex.tools.unity.UnityBridge ";

    /**
     * FileProvider keeps the roots it first resolved for the process, while each test has its own
     * data dir: forget them before and after, as a new process would.
     */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // sCache is private and static, so it is reached by reflection. Clearing the map makes the
        // next FileProvider lookup resolve its roots against the current test's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private void start() throws Exception {
        forgetFileProviderRoots();
        UnityHost.start(new Intent());
        // The game object is set before any other job runs, and the callbacks the tests read are
        // sent only after that.
        exec(BRIDGE + "setGameObject [\"KGTools\"]");
    }

    /**
     * With no message for the method, list.get(-1) throws, so the test fails with an exception
     * instead of an assertion.
     */
    private static String lastMessage(String method) {
        List<String> list = messages(method);
        return list.get(list.size() - 1);
    }

    /** The picture sent to Unity is a saved JPEG (its size is Robolectric's: MediaStore.getBitmap is faked). */
    private static void assertPictureSent() {
        // The gallery and camera jobs send the path of the saved file as the callback text. Its
        // parent folder must be image_import, and it must decode as an image.
        File picture = new File(lastMessage("nativeKGToolsCallback"));
        assertEquals("image_import", picture.getParentFile().getName());
        assertNotNull(BitmapFactory.decodeFile(picture.getPath()));
    }

    @Test
    public void selectPictureFromTheGalleryGivesTheCroppedFileAndACancelGivesNothing() throws Exception {
        start();
        // The first argument picks the source: 0 here for the gallery, 1 in the camera test.
        exec(BRIDGE + "selectPicture [0, 96, 80]");
        // The order follows the job: a dialog is confirmed, then the permission is granted, then
        // two activity results are answered, the pick and then the crop.
        exec("tap OK");
        exec("permissions allow");
        // -1 is Activity.RESULT_OK, and ${picture} is filled in by exec.
        exec("answer -1 ${picture}");
        exec("answer -1 ${picture}");
        assertPictureSent();

        exec(BRIDGE + "selectPicture [0, 96, 80]");
        // 0 is Activity.RESULT_CANCELED. A cancel still sends a callback, with empty text.
        exec("answer 0");
        assertEquals("", lastMessage("nativeKGToolsCallback"));
    }

    @Test
    public void selectPictureFromTheCameraGivesTheCroppedPhoto() throws Exception {
        start();
        exec(BRIDGE + "selectPicture [1, 64, 32]");
        exec("tap OK");
        exec("permissions allow");
        exec("answer -1 ${picture}");
        exec("answer -1 ${picture}");
        assertPictureSent();
    }

    @Test
    public void savePicture2AlbumAsksForStorageThenSavesOrReportsTheFailure() throws Exception {
        start();
        // An 8x8 PNG is written to the cache directory so the job has a real file to save.
        File picture = new File(UnityHost.launcher.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        exec(BRIDGE + "savePicture2Album [\"" + picture + "\"]");
        exec("wait 600");
        exec("permissions allow");
        // Code 0 is what comes back once storage is allowed and the file exists.
        assertEquals(0, lastJson("nativeKGToolsSavePictureCallback").getInt("code"));

        // The permission is already granted, so this call reaches the save at once. The missing
        // file gives code 2.
        exec(BRIDGE + "savePicture2Album [\"" + new File(picture.getParent(), "missing.png") + "\"]");
        assertEquals(2, lastJson("nativeKGToolsSavePictureCallback").getInt("code"));
    }

    @Test
    public void requestDevicePermissionReportsDenialThenGrant() throws Exception {
        start();
        // Permission id 1 is asked for. The alert texts are what the job shows after a denial.
        String request = BRIDGE + "requestDevicePermission [{\"permissions\":[1],"
                + "\"alert\":{\"go\":\"Settings\",\"content\":\"Photos are needed\",\"forbid\":\"Denied\"}}]";
        // hasDevicePermission returns a Boolean straight from exec, before any request is made.
        assertEquals(false, exec(BRIDGE + "hasDevicePermission [\"[1]\"]"));
        exec(request);
        exec("wait 600");
        exec("permissions deny");
        // After the denial an alert is on screen, and Cancel dismisses it, so the result is sent
        // with grantResults [2].
        exec("tap Cancel");
        assertEquals("{\"platform\":\"android\",\"permissions\":[1],\"grantResults\":[2]}",
                lastMessage("nativeKGToolsPermissionsResult"));

        // The same request, allowed this time, reports grantResults [1] and then passes
        // hasDevicePermission.
        exec(request);
        exec("wait 600");
        exec("permissions allow");
        assertEquals("{\"platform\":\"android\",\"permissions\":[1],\"grantResults\":[1]}",
                lastMessage("nativeKGToolsPermissionsResult"));
        assertEquals(true, exec(BRIDGE + "hasDevicePermission [\"[1]\"]"));
    }

    @Test
    public void updateDataReachesTheHandlerAndACachedValueIsReplayed() throws Exception {
        start();
        // No handler is set for "stars" yet, so the value is kept and nothing is sent.
        KGUnityHelper.updateData("stars", "5");
        UnityHost.settle();
        assertTrue(messages("nativeKGToolsUpdateDataCallback").isEmpty());

        // Setting the handler replays the kept value at once, as
        // {"callback_key":"stars","stars":"5"}.
        exec(BRIDGE + "setUpdateNativeDataHandler [\"stars\"]");
        assertEquals("{\"callback_key\":\"stars\",\"stars\":\"5\"}", lastMessage("nativeKGToolsUpdateDataCallback"));
        // With the handler in place, a new value is sent straight away, after the looper settles.
        KGUnityHelper.updateData("stars", "7");
        UnityHost.settle();
        assertEquals("{\"callback_key\":\"stars\",\"stars\":\"7\"}", lastMessage("nativeKGToolsUpdateDataCallback"));
    }

    @Test
    public void reviewStoreAndDeepLinkOpenWhatTheyShould() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        // LAUNCHES is static and records each activity a review was launched from. It is cleared
        // so only this test's launch counts.
        ReviewManager.LAUNCHES.clear();
        assertTrue(UnityBridge.isSupportedInAppReview());
        UnityBridge.openInAppReview();
        assertEquals(Collections.singletonList(UnityHost.launcher), ReviewManager.LAUNCHES);

        String ownPage = "http://play.google.com/store/apps/details?id=com.lorlabex.sos";
        // The store intent is ACTION_VIEW on the app's own details page, sent to the
        // com.android.vending package.
        UnityBridge.openAppStore();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(ownPage, store.getDataString());

        // By default Robolectric starts any intent, so the deep link itself is what is started.
        UnityBridge.openAppForDeepLink("otherapp://open?level=3", "com.other.app", true);
        assertEquals("otherapp://open?level=3", shadowOf(app).getNextStartedActivity().getDataString());

        // No app takes the link: the store page of the market id opens instead.
        Intent otherPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.other.app"))
                .setPackage("com.android.vending");
        // Only the store intent for com.other.app is given an activity that resolves it.
        ResolveInfo vending = new ResolveInfo();
        vending.activityInfo = new ActivityInfo();
        vending.activityInfo.packageName = "com.android.vending";
        vending.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(otherPage, vending);
        // With checkActivities(true) an intent that resolves to no activity fails to start. The
        // deep link therefore fails and the job falls back to the store page of the market id.
        shadowOf(app).checkActivities(true);
        UnityBridge.openAppForDeepLink("otherapp://open", "com.other.app", true);
        assertEquals(otherPage.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitAppKillsTheProcessAndExitsAtOnceOrAfterTheDelay() throws Exception {
        start();
        // The current manager is kept so it can be restored in finally, and so exit checks can go
        // on to it.
        final SecurityManager host = System.getSecurityManager();
        final List<Integer> exits = Collections.synchronizedList(new ArrayList<>());
        // checkPermission allows everything, so installing and later replacing this manager is not
        // refused. checkExit records each status before passing it on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                host.checkExit(status);
            }
        });
        try {
            // With no delay the exit happens during the call: status 0 is recorded and the process
            // is marked killed.
            exec(BRIDGE + "exitApp []");
            assertEquals("[0]", exits.toString());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));

            // With a delay of 100 the exit comes later. The 300 ms sleep outlasts it, so a second
            // status 0 is recorded.
            exec(BRIDGE + "exitApp [100]");
            Thread.sleep(300);
            assertEquals("[0, 0]", exits.toString());
        } finally {
            System.setSecurityManager(host);
        }
    }

    @Test
    public void sendEmailOpensAMailtoWithRealLineBreaks() throws Exception {
        start();
        // The recipients arrive as a JSON array string. The Java literal "\\n" is a backslash
        // followed by n, and the job turns it into a real line break.
        assertTrue(UnityBridge.sendEmail("[\"help@lorlabex.com\",\"qa@lorlabex.com\"]", "Bug", "line one\\nline two"));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // ACTION_SENDTO with plain "mailto:" data, while the recipients travel in EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"help@lorlabex.com", "qa@lorlabex.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("line one\nline two", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAppsflyerAppIdReachesAppsFlyer() throws Exception {
        start();
        exec(BRIDGE + "setAppsflyerAppId [\"id1234567\"]");
        assertEquals("id1234567", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_ID));
    }

    @Test
    public void isCoverNativeViewWhileANativeWindowShows() throws Exception {
        start();
        assertEquals(false, exec(BRIDGE + "isCoverNativeView []"));
        // A native KGViewGroup shown through KGTools is what makes isCoverNativeView true.
        KGViewGroup window = new KGViewGroup(UnityHost.launcher);
        KGTools.showKGView(window);
        assertEquals(true, exec(BRIDGE + "isCoverNativeView []"));
        // The close only takes effect once the looper runs, hence settle before checking again.
        window.closeCurrentWindow();
        UnityHost.settle();
        assertEquals(false, exec(BRIDGE + "isCoverNativeView []"));
    }

    @Test
    public void findImplClassPathReadsTheStringResource() throws Exception {
        start();
        // The argument is a string resource name, so "app_name" gives the app's label. An unknown
        // name gives "", not an error.
        assertEquals("sos", exec(BRIDGE + "findImplClassPath [\"app_name\"]"));
        assertEquals("", exec(BRIDGE + "findImplClassPath [\"no_such_string\"]"));
    }
}
