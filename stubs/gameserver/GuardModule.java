// Stand-in for the device-fingerprint servers (not rebuilt here), under the guard's private host
// (smPrivateHost = baseUrl() + "/guard"): Shumei's device profile endpoint, which gives each
// device a device id (the device token), and the game's /decdevicetoken, which answers the fp
// device id of the device whose token is sent.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GuardModule implements HttpHandler {

    /** Device (organization, app and device fields of its profile) to its device token. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Device token to the app id it was given for. */
    private final Map<String, String> tokenApps = new ConcurrentHashMap<>();
    /** Device token to its fp device id. */
    private final Map<String, String> fpDeviceIds = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject request = new JSONObject(GameServer.body(exchange));
            if (path.endsWith("/deviceprofile/v4")) {
                deviceProfile(exchange, request);
            } else if (path.endsWith("/decdevicetoken")) {
                decDeviceToken(exchange, request);
            } else {
                GameServer.json(exchange, 404, "{\"code\":404,\"msg\":\"no such endpoint\"}");
            }
        } catch (Exception e) {
            GameServer.json(exchange, 400, "{\"code\":400,\"msg\":\"bad request\"}");
        }
    }

    /**
     * The same device keeps its token; a device id the SDK kept from an earlier answer is taken
     * back as the token of a device this server has not seen.
     */
    private void deviceProfile(HttpExchange exchange, JSONObject profile) throws Exception {
        String appId = profile.optString("appId");
        String device = profile.optString("organization") + "|" + appId + "|" + profile.optString("package")
                + "|" + profile.optString("androidId") + "|" + profile.optString("brand") + "|" + profile.optString("model");
        String kept = profile.optString("deviceId");
        String token = tokens.computeIfAbsent(device,
                d -> kept.isEmpty() ? "sm" + UUID.randomUUID().toString().replace("-", "") : kept);
        tokenApps.put(token, appId);
        GameServer.json(exchange, 200, new JSONObject().put("code", 0).put("deviceId", token).toString());
    }

    private void decDeviceToken(HttpExchange exchange, JSONObject request) throws Exception {
        String token = request.optString("fp_device_token");
        if (!"sm".equals(request.optString("device_token_type"))
                || !request.optString("app_id").equals(tokenApps.get(token))) {
            GameServer.json(exchange, 200, "{\"code\":1001,\"msg\":\"unknown device token\"}");
            return;
        }
        String fpDeviceId = fpDeviceIds.computeIfAbsent(token, t -> "fp" + UUID.randomUUID().toString().replace("-", ""));
        GameServer.json(exchange, 200, new JSONObject().put("code", 0).put("msg", "ok")
                .put("data", new JSONObject().put("fp_device_id", fpDeviceId)).toString());
    }
}
