/*
 * Checks that the device fingerprint keeps its token and id between inits. The first init reaches
 * the fingerprint server under /guard on the host's server. The server is then stopped, and a
 * second init must report the same token and id, and nothing else, from what it saved.
 */
package com.obterex.device.fingerprint;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lorlabex.sos.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class DeviceTokenCacheTest {

    /** Records what it is told, as "token:<t>" and "id:<id>". */
    private static final class Recorder implements DeviceFingerCallback {
        /**
         * Everything told is kept in arrival order, with the kind as a prefix.
         */
        final List<String> told = new ArrayList<>();

        @Override
        public void onDeviceId(String fpDeviceId) {
            told.add("id:" + fpDeviceId);
        }

        @Override
        public void onDeviceToken(String deviceToken) {
            told.add("token:" + deviceToken);
        }

        @Override
        public void onError(String msg) {
            told.add("error:" + msg);
        }

        /**
         * Searches from the end, so the most recent entry of the kind wins. Returns null if there
         * is none.
         */
        String last(String kind) {
            for (int i = told.size() - 1; i >= 0; i--) {
                if (told.get(i).startsWith(kind)) {
                    return told.get(i);
                }
            }
            return null;
        }
    }

    @Test
    public void theNextInitTellsTheSavedTokenAndIdWithoutTheServer() throws Exception {
        UnityHost.start(new Intent());
        String config = "{\"smOrganization\":\"sos-org\",\"smAppId\":\"sos\",\"smPublicKey\":\"sos-key\","
                + "\"smPrivateHost\":\"" + UnityHost.server.baseUrl() + "/guard\"}";
        Recorder first = new Recorder();
        // The config points smPrivateHost at the local server, so the first init gets its answer
        // there.
        FPDeviceFinger.initDeviceFinger(config, first);
        UnityHost.settle();

        // With the server gone, only saved values can answer the second init.
        UnityHost.server.stop();
        Recorder next = new Recorder();
        FPDeviceFinger.initDeviceFinger(config, next);
        UnityHost.settle();
        assertEquals(first.last("token:"), next.last("token:"));
        assertEquals(first.last("id:"), next.last("id:"));
        // The whole list must be exactly the token and then the id: no error, and nothing told
        // twice.
        assertEquals("[" + first.last("token:") + ", " + first.last("id:") + "]", next.told.toString());
    }
}
