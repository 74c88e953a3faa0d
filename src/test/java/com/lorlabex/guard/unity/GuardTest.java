/*
 * Drives the guard bridge the way Unity's C# does, as UnityHost.exec command lines, and checks the
 * JSON callbacks it sends under nativeKGGuardCallback. The game object name is set before
 * initWithConfig, and the device id that init reports is kept so a later getSmDeviceId can be
 * compared with it. Each captcha round presets the captcha's next outcome with setValidate or
 * setError, sends displayCaptcha, then taps Verify, so the callback read afterwards belongs to
 * that round.
 */
package com.lorlabex.guard.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ishumei.smantifraud.SmAntiFraud;
import com.lorlabex.sos.UnityHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class GuardTest {

    /**
     * Ends in a space so a method name and its JSON argument list can follow directly.
     */
    private static final String BRIDGE = "com.lorlabex.guard.unity.UnityBridge ";
    static final String CONFIG = "{\"smOrganization\":\"sos-org\",\"smAppId\":\"sos\",\"smPublicKey\":\"sos-key\","
            + "\"smPrivateHost\":\"${server}/guard\"}";
    /**
     * Sent three times below; each send is expected to open a captcha screen with a Verify button.
     */
    private static final String CAPTCHA = "{\"method\":\"displayCaptcha\",\"parameters\":{\"captchaId\":\"cap-1\","
            + "\"isHideCloseButton\":false,\"lang\":\"en\"}}";

    /** The last guard callback of each type. */
    private static Map<String, JSONObject> lastByType() throws Exception {
        Map<String, JSONObject> map = new HashMap<>();
        // Messages come oldest first and put replaces an earlier entry of the same type, so each
        // type keeps its latest callback; a message without "type" makes getString throw.
        for (String message : UnityHost.messages("nativeKGGuardCallback")) {
            JSONObject json = new JSONObject(message);
            map.put(json.getString("type"), json);
        }
        return map;
    }

    @Test
    public void initGivesBothDeviceIdsAndTheCaptchaAnswersAsSet() throws Exception {
        UnityHost.start(new Intent());
        UnityHost.exec(BRIDGE + "setGameObjectName [\"KGGuard\"]");
        UnityHost.exec(BRIDGE + "initWithConfig [" + CONFIG + "]");
        Map<String, JSONObject> results = lastByType();
        // Kept to check that a later getSmDeviceId call answers with the same id.
        String smDeviceId = results.get("sm_device_id").getString("data");
        assertTrue(smDeviceId.startsWith("sm"));
        assertTrue(results.get("fp_deviceId").getString("data").startsWith("fp"));
        assertEquals(0, results.get("fp_deviceId").getInt("code"));

        UnityHost.exec(BRIDGE + "sendMessageToSdk [{\"method\":\"getSmDeviceId\"}]");
        assertEquals(smDeviceId, UnityHost.lastJson("nativeKGGuardCallback").getString("data"));
        UnityHost.exec(BRIDGE + "sendMessageToSdk [{\"method\":\"smTrack\",\"parameters\":{\"eventId\":\"login\",\"viewId\":\"main\"}}]");
        // TRACKED's last entry holds the eventId and viewId of the latest smTrack, in that order.
        assertArrayEquals(new String[]{"login", "main"}, SmAntiFraud.TRACKED.get(SmAntiFraud.TRACKED.size() - 1));

        // Set before the captcha is shown so that the tap on Verify completes with "validate-1".
        UnityHost.exec("com.netease.nis.captcha.Captcha setValidate [\"validate-1\"]");
        UnityHost.exec(BRIDGE + "sendMessageToSdk [" + CAPTCHA + "]");
        UnityHost.exec("tap Verify");
        JSONObject success = UnityHost.lastJson("nativeKGGuardCallback");
        assertEquals("verification_success", success.getString("type"));
        assertEquals("validate-1", success.getString("validate"));

        UnityHost.exec("com.netease.nis.captcha.Captcha setError [2001, \"no network\"]");
        UnityHost.exec(BRIDGE + "sendMessageToSdk [" + CAPTCHA + "]");
        UnityHost.exec("tap Verify");
        JSONObject error = UnityHost.lastJson("nativeKGGuardCallback");
        assertEquals("verification_error", error.getString("type"));
        // The captcha's own error 2001 is expected back as code 1003, with its message passed
        // through unchanged.
        assertEquals(1003, error.getInt("code"));
        assertEquals("no network", error.getString("message"));

        // Shown without a tap, so cleanAllNativeWindow has an open captcha window to close.
        UnityHost.exec(BRIDGE + "sendMessageToSdk [" + CAPTCHA + "]");
        assertTrue(UnityHost.find("Verify") != null);
        UnityHost.exec(BRIDGE + "cleanAllNativeWindow []");
        assertNull(UnityHost.find("Verify"));
    }
}
