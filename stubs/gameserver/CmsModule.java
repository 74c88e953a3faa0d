// Stand-in for the CMS and activity servers (not rebuilt here), registered under "/cms": the game's
// cmsBaseUrl, activityBaseUrl, anniversaryBaseUrl, activityEntryBaseUrl and reservoirBaseUrl are all
// ${server}/cms. Status lists answer per player (gameid + uid): a page the player opened loses its
// red dot, a popup marked read leaves the popup list, the share gift is given once, and the
// loss-activity entry shows from city level 3. Pages are plain HTML whose links are the page
// actions the app intercepts. preload(false) makes the init lists answer 20001 (no preloading);
// reservoirSecret(s) is the secret the reservoir page checks its signature with.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class CmsModule implements HttpHandler {

    /** The server's popups (their ids are page paths) and events (types the app knows). */
    static final String[] POPUPS = {"/popup/welcome", "/popup/sale"};
    static final String[] EVENTS = {"activity", "activity2", "anniversary", "reservation", "lottery",
            "koaExpansion202007", "gold_activity"};
    /** The reservoir page's parameters that its signature covers (the page URL may carry more). */
    static final String[] RESERVOIR_SIGNED = {"game_id", "uid", "fpid", "user_name", "server_id", "alliance_id",
            "alliance_name", "lang", "is_apply", "timestamp", "seeds", "button", "game_token"};
    private static volatile boolean preload = true;
    private static volatile String secret = "";

    /** What each player has seen or received: "<gameid>/<uid>" to its marks, e.g. "page:/news". */
    private final Map<String, Set<String>> marks = new ConcurrentHashMap<>();
    /** Uploaded share pictures: share id to bytes. */
    private final Map<String, byte[]> shares = new ConcurrentHashMap<>();
    private final AtomicInteger nextShare = new AtomicInteger();

    public static void preload(boolean on) {
        preload = on;
    }

    public static void reservoirSecret(String value) {
        secret = value;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            GameServer.json(exchange, 400, "{\"errCode\":400,\"code\":400,\"errMsg\":\"bad request\"}");
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath();
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> q = GameServer.form(exchange.getRequestURI().getRawQuery());
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            q.putAll(GameServer.form(new String(body, StandardCharsets.UTF_8)));
        }
        Set<String> player = player(q.containsKey("gameid") ? q.get("gameid") : q.get("game_id"), q.get("uid"));
        int code = preload ? 0 : 20001;

        if (path.startsWith("/api/") && !path.equals("/api/activity/entry") && !path.equals("/api/share/upload") && player == null) {
            GameServer.json(exchange, 200, "{\"errCode\":10001,\"errMsg\":\"game id and uid are required\"}");
        } else if (path.equals("/api/cms/initCms")) {
            JSONArray popups = new JSONArray();
            for (String id : POPUPS) {
                if (!player.contains("popup:" + id)) {
                    popups.put(id);
                }
            }
            JSONObject data = new JSONObject()
                    .put("list", new JSONArray().put(!player.contains("page:/news")).put(!player.contains("page:/recommend")))
                    .put("share_dot", !player.contains("gift:news_share"))
                    .put("window", true)
                    .put("window_bg", base + "/img/window_bg.png")
                    .put("window_pop", new JSONObject().put("id_list", popups));
            GameServer.json(exchange, 200, new JSONObject().put("errCode", code).put("data", data).toString());
        } else if (path.equals("/api/activity/initEvent")) {
            JSONArray list = new JSONArray();
            for (String type : EVENTS) {
                list.put(entry(player, type, "/event/" + type));
            }
            GameServer.json(exchange, 200, new JSONObject().put("errCode", code).put("data", list).toString());
        } else if (path.equals("/api/prg/init")) {
            JSONArray list = new JSONArray().put(entry(player, "prg", "/prg/gift"));
            GameServer.json(exchange, 200, new JSONObject().put("errCode", code).put("data", list).toString());
        } else if (path.equals("/api/activity/entry")) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            player = player(request.optString("gameid", null), request.optString("uid", null));
            if (player == null) {
                GameServer.json(exchange, 200, "{\"code\":10001,\"msg\":\"gameid and uid are required\"}");
                return;
            }
            JSONObject loss = entry(player, "loss_activity", "/event/loss_activity")
                    .put("status", request.optInt("city_level") >= 3).put("server_domain", base);
            GameServer.json(exchange, 200, new JSONObject().put("code", 0).put("data", new JSONArray().put(loss)).toString());
        } else if (path.equals("/api/cms/setPopupIsRead")) {
            player.add("popup:" + q.get("popup_id"));
            GameServer.json(exchange, 200, "{\"errCode\":0}");
        } else if (path.equals("/api/cms/shareSendGift")) {
            // The gift of a share event is given once; a repeat answers 27
            boolean first = player.add("gift:" + q.get("share_id"));
            GameServer.json(exchange, 200, "{\"errCode\":" + (first ? 0 : 27) + "}");
        } else if (path.equals("/api/share/upload")) {
            upload(exchange, base, contentType, body);
        } else if (path.equals("/api/share/callback")) {
            boolean known = shares.containsKey(String.valueOf(q.get("share_id")));
            if (known) {
                player.add("shared:" + q.get("task_type"));
            }
            GameServer.json(exchange, 200, "{\"errCode\":" + (known ? 0 : 404) + "}");
        } else if (path.startsWith("/share/")) {
            byte[] picture = shares.get(path.substring("/share/".length()).replace(".png", ""));
            send(exchange, picture == null ? 404 : 200, "image/png", picture == null ? new byte[0] : picture);
        } else if (path.startsWith("/img/")) {
            send(exchange, 200, "image/png", image(path.hashCode()));
        } else if (path.equals("/reservoir/")) {
            reservoir(exchange, q);
        } else if (player == null) {
            GameServer.send(exchange, 403, "text/html; charset=UTF-8", "<p>gameid and uid are required</p>");
        } else {
            String page = page(base, path, q, player);
            GameServer.send(exchange, page == null ? 404 : 200, "text/html; charset=UTF-8", page == null ? "<p>no such page</p>" : page);
        }
    }

    private Set<String> player(String gameId, String uid) {
        if (gameId == null || gameId.isEmpty() || uid == null || uid.isEmpty()) {
            return null;
        }
        return marks.computeIfAbsent(gameId + "/" + uid, k -> ConcurrentHashMap.newKeySet());
    }

    /** A status list entry: its red dot stays until the player opens its page. */
    private static JSONObject entry(Set<String> player, String type, String path) throws JSONException {
        return new JSONObject().put("type", type).put("path", path)
                .put("dot", !player.contains("page:" + path)).put("status", true);
    }

    /** The pages; each opened page is marked seen for the player. Links are the page actions. */
    private String page(String base, String path, Map<String, String> q, Set<String> player) {
        // Page actions are paths at the host's root, where the app matches them
        String root = base.substring(0, base.indexOf('/', "http://".length()));
        String who = "<p>game " + q.get("gameid") + ", kingdom " + q.get("king") + ", player " + q.get("uid")
                + ", lang " + q.get("lang") + "</p>";
        StringBuilder links = new StringBuilder();
        String title;
        if (path.equals("/news") || path.equals("/recommend")) {
            title = path.equals("/news") ? "News" : "Featured";
            link(links, root + "/submit_redpoint?news=0&share=" + (player.contains("gift:news_share") ? 0 : 1), "Mark read");
            link(links, root + "/submit_share?title=" + enc(title) + "&image=" + enc(base + "/img/share.png")
                    + "&page=" + enc(base + path) + "&event=news_share", "Share");
            link(links, root + "/redirect?url=" + enc(base + "/details/1"), "Open in browser");
            link(links, root + "/openActivity?type=activity&query=" + enc("{\"from\":\"news\"}"), "Event");
        } else if (path.startsWith("/details/")) {
            title = "Article " + path.substring("/details/".length());
        } else if (path.equals("/gifts")) {
            title = "Gift Packs";
            link(links, root + "/sendSlogan?slogan=" + enc("Weekend Packs"), "Slogan");
            link(links, root + "/payForGift?window_id=w1&cms_product_id=cp1&iap_id=iap.gold.100&product_id=gold_100"
                    + "&groupname=gold&limited_purchase_quantity=1", "Buy gold_100");
            link(links, root + "/toArticle?article_id=7&category_id=1&gift_id=cp1&window_id=w1", "Guide");
            if (q.containsKey("iapConfig")) {
                who += "<pre>" + q.get("iapConfig") + "</pre>";
            }
        } else if (path.startsWith("/popup/")) {
            title = "Popup " + path.substring("/popup/".length());
            link(links, root + "/toGiftList?popup_button=Buy", "Buy");
            link(links, root + "/paramsForFront?query=" + enc("{\"target_type\":\"mall\"}"), "Go");
        } else if (path.startsWith("/event/") || path.equals("/prg/gift") || path.equals("/droprate")) {
            title = path.equals("/droprate") ? "Drop rates of " + q.get("target") : "Event " + path;
            link(links, "http://obterex.game/message?action=cms_game_pay&params=" + enc("{\"productId\":\"gems_50\"}"), "Pay");
            link(links, root + "/payForGift?window_id=w2&cms_product_id=cp2&iap_id=iap.prg.1&product_id=prg_1"
                    + "&groupname=prg&position=2&bi=" + enc("{\"gift\":\"prg_1\"}"), "Buy");
            link(links, root + "/savePicture?type=poster&x=10&y=10&width=100&height=60&screenWidth=400&screenHeight=240", "Save");
            link(links, root + "/shareActivity?type=poster&user_id=" + q.get("uid") + "&giftId=g9"
                    + "&uploadPath=/api/share/upload&callbackPath=/api/share/callback", "Share");
            link(links, root + "/sendSlogan?slogan=" + enc(title) + "&share_switch=1", "Slogan");
            link(links, root + "/paramsForFront?query=" + enc("{\"dashboard_type\":\"score\"}"), "Score");
        } else {
            return null;
        }
        player.add("page:" + path);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + who + links + "</body></html>";
    }

    private static void link(StringBuilder out, String href, String text) {
        out.append("<p><a href=\"").append(href.replace("&", "&amp;")).append("\">").append(text).append("</a></p>");
    }

    /** Keeps the share_img part of a multipart upload and answers the share to post. */
    private void upload(HttpExchange exchange, String base, String contentType, byte[] body) throws IOException, JSONException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.replaceFirst(".*boundary=", "");
        int part = text.indexOf("name=\"share_img\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + delimiter, start);
        if (end < 0) {
            GameServer.json(exchange, 200, "{\"errCode\":400,\"errMsg\":\"share_img is required\"}");
            return;
        }
        String id = "s" + nextShare.incrementAndGet();
        shares.put(id, text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        JSONObject data = new JSONObject().put("share_id", id).put("title", "My poster")
                .put("share_img", base + "/share/" + id + ".png").put("share_url", base + "/share/" + id + ".png");
        GameServer.json(exchange, 200, new JSONObject().put("errCode", 0).put("data", data).toString());
    }

    /**
     * The reservoir page opens only with a good signature: md5 of payload (the sorted parameters
     * as JSON), seeds, the shared secret and timestamp.
     */
    private static void reservoir(HttpExchange exchange, Map<String, String> q) throws IOException, JSONException {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String key : RESERVOIR_SIGNED) {
            sorted.put(key, q.get(key));
        }
        JSONObject payload = new JSONObject();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            payload.put(e.getKey(), e.getValue());
        }
        String signed = "payload=" + payload + "&seeds=" + q.get("seeds") + "&secret=" + secret + "&timestamp=" + q.get("timestamp");
        boolean ok = md5(signed).equals(q.get("signature"));
        GameServer.send(exchange, ok ? 200 : 403, "text/html; charset=UTF-8", ok
                ? "<!DOCTYPE html><html><body><h1>Reservoir of " + q.get("alliance_name") + "</h1><p>" + q.get("user_name") + "</p></body></html>"
                : "<p>bad signature</p>");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small picture in one colour picked by its name. */
    private static byte[] image(int seed) throws IOException {
        BufferedImage image = new BufferedImage(96, 54, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 | (seed & 0xBFBFBF)));
        g.fillRect(0, 0, 96, 54);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
