/*
 * Checks that starting the launcher connects the Fun base through DaldaLiaAgent: the base gets the
 * launcher as its activity, logs its version exactly once, follows the log switch set through the
 * sdk UnityBridge, and has its views counted and closed by KGWindowManager. DaldaLiaAgent and
 * KGSDK keep their single instance in static fields, so the @Before step clears both by reflection
 * to give every test the state of a fresh process.
 */
package com.lorlabex.obterex.daldalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGWindowManager;
import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.fun_view.FunView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class DaldaLiaAgentTest {

    /**
     * KGSDK and the agent are one per process: forget those an earlier test's launcher made, as a
     * new process starts without them.
     */
    @Before
    public void newProcess() throws Exception {
        Field agent = DaldaLiaAgent.class.getDeclaredField("instance");
        agent.setAccessible(true);
        // Unregistered before the field is cleared, because after the clear nothing refers to the
        // old agent any more.
        FunViewManager.unregisterViewLifecycleCallbacks((DaldaLiaAgent) agent.get(null));
        agent.set(null, null);
        Field sdk = KGSDK.class.getDeclaredField("instance");
        sdk.setAccessible(true);
        sdk.set(null, null);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void launcherLogSwitchAndWindowsReachTheFunBase() throws Exception {
        // Debug logging is on and the log is cleared before the launcher starts, so the count
        // below sees only this start's messages.
        KGLog.setDebug(true);
        ShadowLog.clear();
        UnityHost.start(new Intent());
        assertSame(UnityHost.launcher, FunSdk.getActivity());
        // Exactly one match is required, so a second version line from a repeated start would also
        // fail the test.
        assertEquals("the Fun base's start logs its version once", 1, ShadowLog.getLogsForTag(FunLog.TAG).stream()
                .filter(log -> log.msg.startsWith("[version] fp.plugins.fun-base: 26.2.0")).count());

        UnityHost.exec("com.lorlabex.sdk.UnityBridge setLogEnable [false]");
        // Cleared so the empty check sees only what FunLog.d("quiet") wrote while logging was off.
        ShadowLog.clear();
        FunLog.d("quiet");
        assertTrue(ShadowLog.getLogsForTag(FunLog.TAG).isEmpty());
        UnityHost.exec("com.lorlabex.sdk.UnityBridge setLogEnable [true]");
        FunLog.d("heard");
        // Index 0 is "heard" because nothing was logged while the switch was off and the log was
        // not cleared since.
        assertEquals("heard", ShadowLog.getLogsForTag(FunLog.TAG).get(0).msg);

        // Taken as a baseline because the launcher may already hold native windows of its own.
        int before = KGWindowManager.getNativeWindowCount();
        FunView view = new FunView(UnityHost.launcher);
        view.setGroupAndViewId("fp-test", "panel");
        view.setCancelable(true);
        FunViewManager.showView(view);
        // Lets the posted show run before the view's attachment and the window count are checked.
        UnityHost.settle();
        assertTrue(view.isAttached());
        assertEquals(before + 1, KGWindowManager.getNativeWindowCount());

        KGWindowManager.cleanAllNativeWindow();
        UnityHost.settle();
        assertNull(view.getParent());
        // Closing through KGWindowManager also removes the view from FunViewManager's own
        // registry.
        assertFalse(FunViewManager.contains("fp-test", "panel"));
        assertEquals(before, KGWindowManager.getNativeWindowCount());
    }
}
