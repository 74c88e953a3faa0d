// Stand-in for the help centre's server (not rebuilt here), registered under "/help":
// POST /help/api/v2/notice answers {"code":0,"msg":"ok","data":{"uid","count"}} with the unread
// replies set up for the player (unread), once the body's "auth" is the Base64 HMAC-SHA256, under
// the app's secret key (app), of its other fields as "key=value&..." in the order sent; otherwise
// {"code":401}. GET of the FAQ pages (/main, /ss/home, /history) and the tickets pages (/tickets,
// /pc/tickets) answers a page for the player in its query (uid, or role_name), with the links the
// help centre's window acts on.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HelpCenterModule implements HttpHandler {

    /** App id to secret key. */
    private static final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** Player uid to the number of replies the player has not read. */
    private static final Map<String, Integer> unread = new ConcurrentHashMap<>();

    /** An app of the help centre and the key its requests are signed with. */
    public static void app(String appId, String secretKey) {
        secrets.put(appId, secretKey);
    }

    /** Support staff answered the player's tickets: this many replies are unread. */
    public static void unread(String uid, int count) {
        unread.put(uid, count);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        Map<String, String> query = GameServer.form(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/api/v2/notice":
                notice(exchange);
                break;
            case "/main":
            case "/ss/home":
            case "/history":
                page(exchange, "FAQ", player(query), "<a href=\"/concat?source=faq\">Contact us</a>");
                break;
            case "/tickets":
            case "/pc/tickets":
                page(exchange, "Tickets", query.get("role_name"), "");
                break;
            default:
                GameServer.json(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
        }
    }

    private static void notice(HttpExchange exchange) throws IOException {
        JSONObject body;
        try {
            body = new JSONObject(GameServer.body(exchange));
        } catch (Exception e) {
            GameServer.json(exchange, 400, "{\"code\":400,\"msg\":\"bad json\"}");
            return;
        }
        StringBuilder signed = new StringBuilder();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"auth".equals(key)) {
                signed.append(signed.length() == 0 ? "" : "&").append(key).append('=').append(body.opt(key));
            }
        }
        String secret = secrets.get(body.optString("appId"));
        if (secret == null || !hmac(secret, signed.toString()).equals(body.optString("auth"))) {
            GameServer.json(exchange, 200, "{\"code\":401,\"msg\":\"auth failed\"}");
            return;
        }
        String uid = body.optString("uid");
        GameServer.json(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"uid\":\"" + uid
                + "\",\"count\":" + unread.getOrDefault(uid, 0) + "}}");
    }

    /** The player's uid from the FAQ query: v2 sends it as uid, v1 inside game_data. */
    private static String player(Map<String, String> query) {
        if (query.containsKey("uid")) {
            return query.get("uid");
        }
        try {
            return new JSONObject(query.getOrDefault("game_data", "{}")).optString("uid");
        } catch (Exception e) {
            return "";
        }
    }

    /** A page for the player, with the links the window acts on: attach pictures (stored by /upload), title, close. */
    private static void page(HttpExchange exchange, String title, String player, String link) throws IOException {
        String upload = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/upload";
        GameServer.send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1><p>" + escape(player) + "</p><p>" + link
                + " <a href=\"/openFile?count=2&amp;albumType=1&amp;actionId=" + title + "&amp;fileUploadUrl=" + upload
                + "&amp;storage=help\">Attach pictures</a></p><p><a href=\"/page?title=" + title + "\">" + title
                + "</a> <a href=\"/close\">Close</a></p></body></html>");
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
