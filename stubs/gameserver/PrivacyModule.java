// Stand-in for the game's privacy server (not rebuilt here), registered under "/privacy". Every
// /user call must carry "ts" and a "sign": the lower-case hex MD5 of its other parameters sorted by
// name as "name=value&..."; a call without game_id or with a wrong sign gets a non-zero code.
// GET /user/privacy_latest answers the game's current privacy version (1 until raiseVersion) and,
// from the request's language, the screen to show: "ja" the blocking message popup (privacy_type
// 2), "ko" the list of items to tick (agree), any other the two buttons; no language (the CN call)
// answers in Chinese. Its policy links lead to GET /page/<KEY>. POST /user/agree_all records the
// player's consent to the current version, which later answers carry as "allowed"; GET
// /user/privacy answers what the player agreed to. GET /home?params= is the account-deletion page;
// its link /home/delete marks the account as being deleted and leads to
// /deleteAccountCallback?code=0; POST /user/unregister/cancel undoes that deletion.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrivacyModule implements HttpHandler {

    /** Game id to {version, when it was published in seconds}. */
    private static final Map<String, long[]> versions = new ConcurrentHashMap<>();
    /** "game|fpid" to the version the player agreed to. */
    private static final Map<String, Long> agreed = new ConcurrentHashMap<>();
    /** "game|fpid" of the accounts being deleted. */
    private static final Set<String> deleting = ConcurrentHashMap.newKeySet();

    public PrivacyModule() {
        versions.clear();
        agreed.clear();
        deleting.clear();
    }

    /** Publishes a new privacy version of the game; answers the new version. */
    public static long raiseVersion(String gameId) {
        long[] next = {version(gameId)[0] + 1, System.currentTimeMillis() / 1000};
        versions.put(gameId, next);
        return next[0];
    }

    private static long[] version(String gameId) {
        return versions.computeIfAbsent(gameId, id -> new long[]{1, System.currentTimeMillis() / 1000 - 1});
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String prefix = exchange.getHttpContext().getPath();
        String path = exchange.getRequestURI().getPath().substring(prefix.length());
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = GameServer.form("POST".equals(exchange.getRequestMethod()) ? GameServer.body(exchange) : query);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + prefix;
        if (path.startsWith("/page/")) {
            String key = path.substring("/page/".length());
            page(exchange, key.replace('_', ' '), "<p>" + key + " of game " + params.get("game_id") + ", version "
                    + params.get("version") + " (" + params.get("language") + ").</p>");
            return;
        }
        if (path.startsWith("/home")) {
            home(exchange, path, params.get("params"));
            return;
        }
        if (params.get("game_id") == null || params.get("game_id").isEmpty()) {
            GameServer.json(exchange, 200, "{\"code\":1002,\"msg\":\"game_id is required\"}");
            return;
        }
        if (!sign(params).equals(params.get("sign"))) {
            GameServer.json(exchange, 200, "{\"code\":1001,\"msg\":\"bad sign\"}");
            return;
        }
        String gameId = params.get("game_id");
        String player = gameId + "|" + params.get("fpid");
        JSONObject answer = new JSONObject().put("code", 0).put("msg", "ok");
        switch (path) {
            case "/user/privacy_latest":
                answer.put("ret", latest(base, gameId, player, params.get("language")));
                break;
            case "/user/agree_all":
                agreed.put(player, version(gameId)[0]);
                break;
            case "/user/privacy":
                long agreedVersion = agreed.getOrDefault(player, 0L);
                answer.put("ret", new JSONObject().put("version", version(gameId)[0]).put("agreed_version", agreedVersion)
                        .put("allowed", agreedVersion == version(gameId)[0]));
                break;
            case "/user/unregister/cancel":
                if (!deleting.remove(player)) {
                    answer.put("code", 2001).put("msg", "account " + params.get("fpid") + " is not being deleted");
                } else {
                    answer.put("msg", "account " + params.get("fpid") + " restored");
                }
                break;
            default:
                GameServer.json(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
                return;
        }
        GameServer.json(exchange, 200, answer.toString());
    }

    private static JSONObject latest(String base, String gameId, String player, String language) throws JSONException {
        long[] version = version(gameId);
        boolean cn = language == null;
        String query = "?game_id=" + gameId + "&version=" + version[0] + "&language=" + (cn ? "cn" : language);
        String terms = cn ? "《用户协议》" : "Terms of Use";
        String policy = cn ? "《隐私条款》" : "Privacy Policy";
        JSONObject ret = new JSONObject()
                .put("version", version[0])
                .put("timestamp", version[1])
                .put("allowed", agreed.getOrDefault(player, 0L) == version[0])
                .put("privacy_type", "ja".equals(language) ? 2 : 1)
                .put("privacy", new JSONArray()
                        .put(link(base, "TERMS_OF_USE", terms, query))
                        .put(link(base, "PRIVACY_POLICY", policy, query)))
                .put("payment_privacy", new JSONArray()
                        .put(link(base, "SPECIFIED_COMMERCIAL_TRANSACTION_LAW", "Specified Commercial Transaction Act", query))
                        .put(link(base, "FUND_SETTLEMENT_METHOD", "Payment Services Act", query)));
        JSONArray agree = new JSONArray();
        if ("ko".equals(language)) {
            agree.put("I agree to the " + terms + " (required)").put("I agree to the " + policy + " (required)");
        }
        ret.put("agree", agree);
        if (cn) {
            return ret.put("content", "游戏 " + gameId + " 的隐私协议已更新（版本 " + version[0] + "），请阅读" + terms + "和" + policy + "。")
                    .put("sub_content", "您需要同意" + terms + "和" + policy + "才能继续游戏。");
        }
        return ret.put("pop_title", "Privacy notice")
                .put("content", "Before you play game " + gameId + ", please read the " + terms + " and the " + policy
                        + " (version " + version[0] + ").")
                .put("pop_agree", agree.length() > 0 ? "Confirm" : "Agree")
                .put("pop_agree_all", "Agree to all")
                .put("pop_disagree", "Disagree")
                .put("agree_then_confirm", "Please tick every item first.")
                .put("confirm_content", "Without your consent you cannot play. Leave the game?")
                .put("confirm_do", "Leave the game")
                .put("confirm_cancel", "Back")
                .put("tip_message", "Game " + gameId + " has updated its " + terms + " and " + policy
                        + ". Please read them and agree to keep playing.");
    }

    private static JSONObject link(String base, String key, String value, String query) throws JSONException {
        return new JSONObject().put("key", key).put("value", value).put("link", base + "/page/" + key + query);
    }

    /** The deletion page, and its delete link, which marks the account as being deleted. */
    private void home(HttpExchange exchange, String path, String encoded) throws IOException, JSONException {
        JSONObject account = new JSONObject(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
        String player = account.optString("gameId") + "|" + account.optString("fpid");
        if ("/home/delete".equals(path)) {
            deleting.add(player);
            page(exchange, "Account deleted", "<p>Account " + account.optString("fpid") + " of " + account.optString("game_name")
                    + " will be deleted.</p><a href=\"/deleteAccountCallback?code=0\">Back to the game</a>");
        } else {
            page(exchange, "Delete your account", "<p>" + account.optString("game_name") + ", account " + account.optString("fpid")
                    + " (" + account.optString("lang") + ").</p><a href=\"" + exchange.getHttpContext().getPath()
                    + "/home/delete?params=" + URLEncoder.encode(encoded, StandardCharsets.UTF_8) + "\">Delete my account</a>");
        }
    }

    private static void page(HttpExchange exchange, String title, String body) throws IOException {
        GameServer.send(exchange, 200, "text/html; charset=UTF-8",
                "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    /** MD5 (hex) of the parameters but "sign", sorted by name, as "name=value&...". */
    static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!"sign".equals(entry.getKey())) {
                text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
