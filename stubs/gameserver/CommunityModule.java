// Stand-in for the community's server (not rebuilt here), registered under "/community"; the
// landscape (v1) site is at /community, the portrait (v2) one at /community/v2.
// GET <site>/api/init and /community/v2/api/v2/init answer {"code":200,"data":{show, notice, name,
// img, path}}: show 1 with the name and image of the game's community (community) and the notices
// waiting for the player (notice), show 0 for a game without one; a request without game_token
// gets {"code":401}. GET <site>/<path> answers the community page with the links its window acts on.
// POST <site>/api/community/vertical/dynamic/batchUpload stores the files[] parts and answers
// {"code":200,"data":"[{file_name, file_type, url}...]"} (a GET of a url answers the bytes), once
// its "sign" header is the Base64 HMAC-SHA256, under the secret of its api_key (apiKey), of its
// signed headers as sorted key+value; otherwise {"code":401}.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CommunityModule implements HttpHandler {

    private static final String[] SIGNED = {"channel", "fpid", "game_token", "gameid", "lang", "os",
            "sdk_version", "sid", "ts", "uid"};

    /** Game id to {name, image url}. */
    private static final Map<String, String[]> communities = new ConcurrentHashMap<>();
    /** Player uid to the number of notices waiting. */
    private static final Map<String, Integer> notices = new ConcurrentHashMap<>();
    private static volatile String[] api = {"", ""};

    private final UploadModule storage = new UploadModule();

    /** The game's community, as its entrance shows it. */
    public static void community(String gameId, String name, String imageUrl) {
        communities.put(gameId, new String[]{name, imageUrl});
    }

    /** Notices (replies, likes) waiting for the player. */
    public static void notice(String uid, int count) {
        notices.put(uid, count);
    }

    /** The community pages' upload key and its secret, which the pages hand to the app. */
    public static void apiKey(String key, String secret) {
        api = new String[]{key, secret};
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        Map<String, String> query = GameServer.form(exchange.getRequestURI().getRawQuery());
        boolean v2 = path.startsWith("/v2/");
        String site = v2 ? path.substring(3) : path;
        if (site.equals("/api/init") || (v2 && site.equals("/api/v2/init"))) {
            init(exchange, query, v2);
        } else if (site.equals("/api/community/vertical/dynamic/batchUpload") && "POST".equals(exchange.getRequestMethod())) {
            upload(exchange);
        } else if (site.equals("/home")) {
            page(exchange, query, path);
        } else {
            storage.handle(exchange);
        }
    }

    private static void init(HttpExchange exchange, Map<String, String> query, boolean v2) throws IOException {
        if (query.getOrDefault("game_token", "").isEmpty()) {
            GameServer.json(exchange, 200, "{\"code\":401,\"msg\":\"game_token is missing\"}");
            return;
        }
        String[] community = communities.get(query.get("gameid"));
        GameServer.json(exchange, 200, "{\"code\":200,\"msg\":\"ok\",\"data\":{\"show\":" + (community != null ? 1 : 0)
                + ",\"notice\":" + notices.getOrDefault(query.get("uid"), 0)
                + ",\"name\":\"" + (community != null ? community[0] : "") + "\",\"img\":\"" + (community != null ? community[1] : "")
                + "\",\"path\":\"home\"}}");
    }

    private void upload(HttpExchange exchange) throws IOException {
        TreeMap<String, String> signed = new TreeMap<>();
        for (String name : SIGNED) {
            signed.put(name, exchange.getRequestHeaders().getFirst(name));
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            text.append(entry.getKey()).append(entry.getValue());
        }
        String[] key = api;
        if (key[0].isEmpty() || !key[0].equals(exchange.getRequestHeaders().getFirst("api_key"))
                || !hmac(key[1], text.toString()).equals(exchange.getRequestHeaders().getFirst("sign"))) {
            GameServer.json(exchange, 200, "{\"code\":401,\"msg\":\"bad sign\"}");
            return;
        }
        String files = "[" + storage.store(exchange) + "]";
        GameServer.json(exchange, 200, "{\"code\":200,\"msg\":\"ok\",\"data\":\"" + files.replace("\"", "\\\"") + "\"}");
    }

    /** The player's community page, with its links: post pictures, share, close mode, close. */
    private static void page(HttpExchange exchange, Map<String, String> query, String path) throws IOException {
        String site = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath()
                + path.substring(0, path.length() - "/home".length());
        String[] key = api;
        String post = site + "/home?article_id=" + query.get("uid");
        GameServer.send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Community</title></head><body><h1>" + String.valueOf(query.get("name")).replace("<", "&lt;") + "</h1>"
                + "<p><a href=\"/openFile?count=2&amp;actionId=post&amp;apiKey=" + key[0] + "&amp;apiSecret=" + key[1] + "\">Post pictures</a>"
                + " <a href=\"/share?url=" + post + "&amp;loginfo=post\">Share</a></p>"
                + "<p><a href=\"/changeCloseMode?mode=light\">Light</a> <a href=\"/close\">Close</a></p></body></html>");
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
