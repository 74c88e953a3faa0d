/*
 * Runs the launcher activity under Robolectric and checks three things. First, every lifecycle
 * step reaches listeners registered with KGActivityLifecycle. Second, back is consumed while a
 * non-cancelable KGViewGroup window shows, and dismisses the window once it is cancelable. Third,
 * the Vulkan switch in GraphicsApiCompatibility rewrites the Unity command-line extra on the next
 * restart. UnityHost holds static state used across tests (launcher, windows, the running host),
 * so tests start it or clear its windows before asserting.
 */
package com.lorlabex.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class LauncherTest {

    @Test
    public void lifecycleReachesListenersAndBackIsSwallowedWhileAWindowShows() throws Exception {
        // Listener callbacks append here in call order, so the final toString check verifies both
        // which steps fire and their sequence.
        final List<String> events = new ArrayList<>();
        KGActivityLifecycle.instance().registerLifecycle("test", new KGActivityLifecycle.LifecycleCallback() {
            @Override
            public void onCreated(Activity activity, Bundle savedInstanceState) { events.add("created"); }
            @Override
            public void onStarted(Activity activity) { events.add("started"); }
            @Override
            public void onResumed(Activity activity) { events.add("resumed"); }
            @Override
            public void onPaused(Activity activity) { events.add("paused"); }
            @Override
            public void onStopped(Activity activity) { events.add("stopped"); }
            @Override
            public void onRestarted(Activity activity) { events.add("restarted"); }
            @Override
            public void onDestroyed(Activity activity) { events.add("destroyed"); }
        });
        ActivityController<KGLifecycleUnityPlayerActivity> controller =
                Robolectric.buildActivity(KGLifecycleUnityPlayerActivity.class).setup();
        KGLifecycleUnityPlayerActivity activity = controller.get();
        // setup() drives create, start and resume, after which KGTools must report this activity
        // as the current one.
        assertEquals(activity, KGTools.getActivity());

        // Clears windows left from earlier tests so the window counts below start from zero.
        UnityHost.forgetWindows();
        KGViewGroup window = new KGViewGroup(activity);
        window.setCancelable(false);
        KGTools.showKGView(window);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the window is not cancelable, back returns true and the window stays, leaving
        // exactly one native window.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, KGWindowManager.getNativeWindowCount());
        window.setCancelable(true);
        // Once cancelable, back closes the window; the main looper is idled before checking so any
        // posted dismissal work has run and the count reaches 0.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, KGWindowManager.getNativeWindowCount());
        assertFalse(KGWindowManager.isConsumeBackPressed());

        // restart() produces restarted followed by started, and resume() then adds resumed, which
        // is why started and resumed appear twice in the expected list.
        controller.pause().stop().restart().resume().pause().stop().destroy();
        assertEquals("[created, started, resumed, paused, stopped, restarted, started, resumed, paused, stopped, destroyed]",
                events.toString());
        // Removing the listener under the same key stops it from recording activities created by
        // later tests in this process.
        KGActivityLifecycle.instance().unregisterLifecycle("test");
    }

    @Test
    public void openGles3PreferenceReachesTheCommandLineOnTheNextStart() throws Exception {
        // With Vulkan rendering enabled, the launcher's intent keeps the given extra unchanged.
        UnityHost.start(new Intent().putExtra("unity", "-force-vulkan -logFile x"));
        assertEquals("-force-vulkan -logFile x", UnityHost.launcher.getIntent().getStringExtra("unity"));
        assertEquals(true, UnityHost.exec("com.lorlabex.ss.GraphicsApiCompatibility setVulkanRenderingEnabled [false]"));
        assertFalse(GraphicsApiCompatibility.isVulkanRenderingEnabled());

        // After a restart with Vulkan disabled, -force-vulkan is removed and -force-gles30 is
        // appended after the remaining arguments, giving "-logFile x -force-gles30".
        UnityHost.exec("restart");
        assertEquals("-logFile x -force-gles30", UnityHost.launcher.getIntent().getStringExtra("unity"));

        // Re-enabling and restarting restores the original string exactly, so only the graphics
        // flag was rewritten.
        UnityHost.exec("com.lorlabex.ss.GraphicsApiCompatibility setVulkanRenderingEnabled [true]");
        UnityHost.exec("restart");
        assertEquals("-force-vulkan -logFile x", UnityHost.launcher.getIntent().getStringExtra("unity"));
    }

    @Test
    public void startupArgumentsDropEveryGraphicsFlagQuotedOrNot() throws Exception {
        // A fresh directory has no marker file, so the first call returns the arguments unchanged.
        File dir = Files.createTempDirectory("gles").toFile();
        assertEquals("-force-vulkan", GraphicsApiCompatibility.startupArguments(dir, "-force-vulkan"));
        // The ss_vulkan_disabled file in the directory switches to GLES; with null arguments the
        // result is only -force-gles30.
        assertTrue(new File(dir, "ss_vulkan_disabled").createNewFile());
        assertEquals("-force-gles30", GraphicsApiCompatibility.startupArguments(dir, null));
        // Graphics flags are dropped whatever their case or quoting: '-FORCE-Vulkan',
        // "-force-gles20" and -force-gles31aep go, while -force-gles-x and the quoted "a b" stay.
        // Removing "-force-gles20" leaves the double space after -x.
        assertEquals("-x  \"a b\" -force-gles-x -force-gles30", GraphicsApiCompatibility.startupArguments(dir,
                "'-FORCE-Vulkan' -x \"-force-gles20\" \"a b\" -force-gles-x -force-gles31aep"));
    }
}
