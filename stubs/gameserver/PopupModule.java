// Stand-in for the event popup server (not rebuilt here), under "/popup" (the popup SDK's baseUrl):
// POST /sdk/event/list answers the ids of the events set up (event) for the body's game_project;
// POST /sdk/event/detail answers an event's popups_list, each popup with its page URL under
// /popup/page/<popups_id>; a GET of a page answers a plain HTML page that shows the popup and the
// query string it was opened with. A request whose Sec-Tag is not "<game_project>-v1" or whose
// AUTH is not the Base64 HMAC-SHA256 of its body under the SDK's key is refused.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PopupModule implements HttpHandler {

    /** The key the SDK signs with (the placeholder of its code). */
    private static final String AUTH_SECRET = "YOUR_AUTH_SECRET";
    /** Game project to its events, each event id to its popups (popups_id, popups_data, show_interval). */
    private static final Map<String, Map<String, JSONArray>> EVENTS = new ConcurrentHashMap<>();

    /** Sets up an event of a game with its popups, a JSON array of {popups_id, popups_data, show_interval}. */
    public static void event(String gameProject, String eventId, String popups) throws Exception {
        EVENTS.computeIfAbsent(gameProject, g -> new LinkedHashMap<>()).put(eventId, new JSONArray(popups));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String prefix = exchange.getHttpContext().getPath();
        String path = exchange.getRequestURI().getPath().substring(prefix.length());
        try {
            if (path.startsWith("/page/")) {
                String id = path.substring("/page/".length());
                String query = String.valueOf(exchange.getRequestURI().getRawQuery());
                GameServer.send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body>"
                        + "<h1>Popup " + id + "</h1><p id=\"query\">" + query.replace("&", "&amp;") + "</p>"
                        + "<a href=\"/fp_closeH5View\">Close</a></body></html>");
                return;
            }
            String body = GameServer.body(exchange);
            JSONObject request = new JSONObject(body);
            String game = request.optString("game_project");
            if (!(game + "-v1").equals(exchange.getRequestHeaders().getFirst("Sec-Tag"))
                    || !sign(body).equals(exchange.getRequestHeaders().getFirst("AUTH"))) {
                GameServer.json(exchange, 401, "{\"code\":401,\"msg\":\"bad signature\"}");
                return;
            }
            Map<String, JSONArray> events = EVENTS.getOrDefault(game, new LinkedHashMap<>());
            if ("/sdk/event/list".equals(path)) {
                JSONObject data = new JSONObject().put("event_ids", new JSONArray(events.keySet()));
                GameServer.json(exchange, 200, new JSONObject().put("code", 0).put("msg", "ok").put("data", data).toString());
            } else if ("/sdk/event/detail".equals(path)) {
                JSONArray popups = events.get(request.optString("event_id"));
                if (popups == null) {
                    GameServer.json(exchange, 200, "{\"code\":1001,\"msg\":\"no such event\"}");
                    return;
                }
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + prefix + "/page/";
                JSONArray list = new JSONArray();
                for (int i = 0; i < popups.length(); i++) {
                    JSONObject popup = new JSONObject(popups.getJSONObject(i).toString());
                    list.put(popup.put("popups_url", base + popup.optString("popups_id")));
                }
                GameServer.json(exchange, 200, new JSONObject().put("code", 0).put("msg", "ok")
                        .put("data", new JSONObject().put("popups_list", list)).toString());
            } else {
                GameServer.json(exchange, 404, "{\"code\":404,\"msg\":\"no such endpoint\"}");
            }
        } catch (Exception e) {
            GameServer.json(exchange, 400, "{\"code\":400,\"msg\":\"bad request\"}");
        }
    }

    private static String sign(String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(AUTH_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }
}
