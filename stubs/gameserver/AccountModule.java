// Stand-in for the Obterex account server (not rebuilt here), registered under "/account": the
// endpoints FPAccountAPI posts to. Each body is Base64 AES/CBC/PKCS5 of JSON under the app's api
// key and IV, its AUTH header the Base64 HMAC-SHA256 of that JSON under the app secret and its
// Sec-Tag "<appId>-v1"; each answer is {"code","msg","data"} encrypted the same way. The apps
// are set up with app(...). Users live in memory: a code login makes the account on first use;
// user(...) sets up a password account; the code last sent to an address (code(address)) is the
// one that logs in, once; a login answers a session key that logs in again; bound phones and
// emails show in get_login_info; roles set up with role(...) show as games and roles.
// captcha() makes the next login answer 110011 until /api/behavior_verify gets a fresh token.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AccountModule implements HttpHandler {

    /** The country list the config points to: dialling code and name. */
    private static final String[][] COUNTRIES = {{"1", "United States", "US"}, {"44", "United Kingdom", "GB"},
            {"81", "Japan", "JP"}, {"82", "South Korea", "KR"}, {"86", "China", "CN"}, {"84", "Vietnam", "VN"}};

    private static volatile AccountModule current;

    private static final class User {
        long uid;
        String username;
        String password;
        String csc;
        String mobile;
        String email;
        String name;
        int lastType;
        long ctime = System.currentTimeMillis() / 1000;
    }

    private final SecureRandom random = new SecureRandom();
    /** appId to {api key, IV, secret}. */
    private final Map<String, String[]> apps = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Long> sessions = new HashMap<>();
    /** "<code type>|<address>" to the code sent there and not used yet. */
    private final Map<String, String> codes = new HashMap<>();
    /** Address to the last code sent there, as the player's inbox shows it. */
    private final Map<String, String> inbox = new HashMap<>();
    /** Sessions that passed the check of their current binding (switch_check), by bind type. */
    private final Set<String> switchChecked = new HashSet<>();
    private final Set<String> usedTokens = new HashSet<>();
    /** uid to its roles: {appId, game, fpid, server, role name, level, role id}. */
    private final Map<Long, List<String[]>> roles = new LinkedHashMap<>();
    private long nextUid = 100001;
    private int defaultLoginType = 114;
    private boolean captchaNext;
    private boolean captchaPending;

    public AccountModule() {
        current = this;
    }

    /** Sets up an app: its id and the api key, IV and secret its requests are sealed with. */
    public static void app(String appId, String apiKey, String apiIV, String appSecret) {
        synchronized (current) {
            current.apps.put(appId, new String[]{apiKey, apiIV, appSecret});
        }
    }

    /** Sets up an account with a password; it logs in with the user name or its email. */
    public static long user(String username, String password, String email) {
        synchronized (current) {
            User user = current.newUser(username);
            user.username = username;
            user.password = password;
            user.email = email == null || email.isEmpty() ? null : email;
            user.lastType = 114;
            return user.uid;
        }
    }

    /** Gives the user a role in a game, shown in the user centre. */
    public static void role(long uid, String appId, String game, long fpid, String server, String roleName, int level) {
        synchronized (current) {
            current.roles.computeIfAbsent(uid, k -> new ArrayList<>()).add(new String[]{appId, game,
                    String.valueOf(fpid), server, roleName, String.valueOf(level), appId + "-" + fpid});
        }
    }

    /** The last code sent to this email or phone number (without its country code), or null. */
    public static String code(String address) {
        synchronized (current) {
            return current.inbox.get(address);
        }
    }

    /** The login type the config names as the default one (101 phone, 102 email, 114 password). */
    public static void defaultLoginType(int type) {
        synchronized (current) {
            current.defaultLoginType = type;
        }
    }

    /** The next login (or code request) asks for the slide captcha: it answers 110011. */
    public static void captcha() {
        synchronized (current) {
            current.captchaNext = true;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath();
        if (path.equals("/csc_list")) {
            JSONArray list = new JSONArray();
            for (String[] country : COUNTRIES) {
                list.put(new JSONObject(Map.of("csc", country[0], "name", country[1])));
            }
            GameServer.json(exchange, 200, list.toString());
            return;
        }
        if (path.startsWith("/image/")) {
            byte[] png = png(path.hashCode());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
            return;
        }
        String tag = String.valueOf(exchange.getRequestHeaders().getFirst("Sec-Tag"));
        String[] keys;
        synchronized (this) {
            keys = apps.get(tag.replaceFirst("-v1$", ""));
        }
        if (keys == null) {
            GameServer.json(exchange, 403, "{\"code\":403,\"msg\":\"unknown app " + tag + "\"}");
            return;
        }
        JSONObject request;
        try {
            String text = new String(aes(Cipher.DECRYPT_MODE, keys,
                    Base64.getDecoder().decode(GameServer.body(exchange).trim())), StandardCharsets.UTF_8);
            if (!hmac(keys[2], text).equals(exchange.getRequestHeaders().getFirst("AUTH"))) {
                answer(exchange, keys, 403, 110001, "Signature mismatch", null);
                return;
            }
            request = new JSONObject(text);
        } catch (Exception e) {
            answer(exchange, keys, 400, 110001, "Bad request: " + e.getMessage(), null);
            return;
        }
        Object[] result;
        try {
            synchronized (this) {
                result = respond(path, request, base);
            }
        } catch (JSONException e) {
            result = fail(400, "Bad request: " + e.getMessage());
        }
        answer(exchange, keys, 200, (Integer) result[0], (String) result[1], result[2]);
    }

    /** {code, msg, data} for one request. */
    private Object[] respond(String path, JSONObject q, String base) throws JSONException {
        int type = q.optInt("bind_type");
        if (path.matches("/api/(send_code|send_code_fpuid|login|password_login|fpuid_login)")
                && (captchaNext || captchaPending)) {
            captchaNext = false;
            captchaPending = true;
            return fail(110011, "Please complete the security check");
        }
        switch (path) {
            case "/api/get_config": {
                String country = q.optString("country_code").toUpperCase();
                String csc = "1";
                for (String[] c : COUNTRIES) {
                    if (c[2].equals(country)) {
                        csc = c[0];
                    }
                }
                String lang = "?lang=" + q.optString("lang");
                return ok(obj("default_login_type", defaultLoginType, "default_mobile_csc", csc,
                        "switch_passport_need_choose_role", false, "mobile_csc_country_list_url", base + "/csc_list",
                        "icon", base + "/image/app.png", "privacy_agreement", base + "/privacy" + lang,
                        "user_agreement", base + "/terms" + lang, "tips_url", base + "/about" + lang,
                        "login_support_type_list", new JSONArray(List.of(101, 102, 114)),
                        "bind_support_type_list", new JSONArray(List.of(101, 102)),
                        "location", obj("continent", "", "country", country)));
            }
            case "/api/send_code": {
                String address = type == 101 ? q.optString("mobile") : q.optString("email");
                User owner = findByAddress(type, q.optString("csc"), address);
                if (q.optInt("code_type") == 2 && owner != null) {
                    return fail(110007, "This " + (type == 101 ? "phone number" : "email") + " is already bound to an account");
                }
                return send(q.optInt("code_type"), type, address);
            }
            case "/api/send_code_session":
            case "/api/send_code_fpuid": {
                User user = path.endsWith("session") ? bySession(q) : byUid(q.optLong("fp_uid"));
                if (user == null) {
                    return path.endsWith("session") ? expired() : fail(110006, "Account not found");
                }
                String address = type == 101 ? user.mobile : type == 102 ? user.email : null;
                if (address == null) {
                    return fail(110009, "Nothing of this type is bound to the account");
                }
                return send(q.optInt("code_type"), type, address);
            }
            case "/api/login": {
                String address = type == 101 ? q.optString("mobile") : q.optString("email");
                Object[] failed = useCode(1, type, address, q.optString("code"));
                if (failed != null) {
                    return failed;
                }
                User user = findByAddress(type, q.optString("csc"), address);
                boolean isNew = user == null;
                if (isNew) {
                    user = newUser(address);
                    bind(user, type, q.optString("csc"), address);
                }
                return login(user, type, isNew);
            }
            case "/api/password_login": {
                String name = q.optString("username");
                for (User user : users) {
                    if (user.password != null && (name.equals(user.username) || name.equals(user.email))) {
                        return user.password.equals(q.optString("password")) ? login(user, 114, false)
                                : fail(110003, "Incorrect account or password");
                    }
                }
                return fail(110003, "Incorrect account or password");
            }
            case "/api/fpuid_login": {
                User user = byUid(q.optLong("fp_uid"));
                if (user == null) {
                    return fail(110006, "Account not found");
                }
                if (type == 114) {
                    return q.optString("password").equals(user.password) ? login(user, 114, false)
                            : fail(110003, "Incorrect account or password");
                }
                Object[] failed = useCode(1, type, type == 101 ? user.mobile : user.email, q.optString("code"));
                return failed != null ? failed : login(user, type, false);
            }
            case "/api/session_login": {
                User user = bySession(q);
                return user == null ? expired() : login(user, user.lastType, false, q.optString("session_key"));
            }
            case "/api/get_login_info": {
                User user = byUid(q.optLong("fp_uid"));
                if (user == null) {
                    return fail(110006, "Account not found");
                }
                return ok(obj("default_bind_type", user.lastType, "bind_infos", bindInfos(user)));
            }
            case "/api/bind":
            case "/api/switch_bind": {
                User user = bySession(q);
                if (user == null) {
                    return expired();
                }
                if (path.endsWith("switch_bind") && !switchChecked.remove(q.optString("session_key") + "|" + type)) {
                    return fail(110013, "Please verify the current binding first");
                }
                if (path.endsWith("/bind") && (type == 101 ? user.mobile : user.email) != null) {
                    return fail(110007, "A " + (type == 101 ? "phone number" : "email") + " is already bound");
                }
                String address = type == 101 ? q.optString("mobile") : q.optString("email");
                Object[] failed = useCode(2, type, address, q.optString("code"));
                if (failed != null) {
                    return failed;
                }
                bind(user, type, q.optString("csc"), address);
                return ok(userJson(user, type, false, q.optString("session_key")));
            }
            case "/api/switch_check": {
                User user = bySession(q);
                if (user == null) {
                    return expired();
                }
                Object[] failed = useCode(3, type, type == 101 ? user.mobile : user.email, q.optString("code"));
                if (failed != null) {
                    return failed;
                }
                switchChecked.add(q.optString("session_key") + "|" + type);
                return ok(null);
            }
            case "/api/behavior_verify": {
                JSONObject data = q.optJSONObject("verify_data");
                String rid = data == null ? "" : data.optString("rid");
                if (!"sm".equals(q.optString("captcha_channel")) || rid.isEmpty() || !usedTokens.add(rid)) {
                    return fail(110012, "Security check failed, please try again");
                }
                captchaPending = false;
                return ok(null);
            }
            case "/rolesapi/get_fp_game_list":
            case "/rolesapi/get_fp_game_role_list": {
                User user = bySession(q);
                if (user == null) {
                    return expired();
                }
                Map<String, JSONObject> games = new LinkedHashMap<>();
                JSONArray list = new JSONArray();
                for (String[] r : roles.getOrDefault(user.uid, List.of())) {
                    JSONObject game = games.computeIfAbsent(r[0], k -> obj("app_id", r[0],
                            "icon", base + "/image/game-" + r[0] + ".png", "name", r[1], "role_count", 0));
                    game.put("role_count", game.getInt("role_count") + 1);
                    if (r[0].equals(q.optString("search_app_id"))) {
                        list.put(obj("app_id", r[0], "fpid", Long.parseLong(r[2]), "server_id", r[3],
                                "server_name", r[3], "role_id", r[6], "role_name", r[4], "level", r[5],
                                "avatar", base + "/image/role-" + r[6] + ".png", "channel_uid", String.valueOf(user.uid),
                                "channel_type", "fp", "account_id", String.valueOf(user.uid), "last_login", user.ctime));
                    }
                }
                return path.endsWith("game_list") ? ok(obj("games", new JSONArray(games.values())))
                        : ok(obj("roles", list));
            }
            default:
                return fail(404, "No such API: " + path);
        }
    }

    private Object[] send(int codeType, int type, String address) {
        if (address == null || address.isEmpty()) {
            return fail(110008, type == 101 ? "Please enter a phone number" : "Please enter an email");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(codeType + "|" + address, code);
        inbox.put(address, code);
        return ok(null);
    }

    /** Null when the code is the one last sent there for this purpose (and uses it up), else the error. */
    private Object[] useCode(int codeType, int type, String address, String code) {
        String sent = codes.get(codeType + "|" + address);
        if (sent == null) {
            return fail(110017, "The code has expired, please get a new one");
        }
        if (!sent.equals(code)) {
            return fail(110005, "Incorrect verification code");
        }
        codes.remove(codeType + "|" + address);
        return null;
    }

    private Object[] login(User user, int type, boolean isNew) {
        String session = new java.math.BigInteger(128, random).toString(16);
        sessions.put(session, user.uid);
        return login(user, type, isNew, session);
    }

    private Object[] login(User user, int type, boolean isNew, String session) {
        user.lastType = type;
        return ok(userJson(user, type, isNew, session));
    }

    private JSONObject userJson(User user, int type, boolean isNew, String session) {
        String shown = type == 101 ? user.mobile : type == 102 ? user.email : type == 114 ? user.username : user.name;
        return obj("fp_uid", user.uid, "session_key", session,
                "session_key_timeout", System.currentTimeMillis() / 1000 + 30 * 86400, "is_new", isNew,
                "ctime", user.ctime, "bind_display_name", shown == null ? user.name : shown,
                "user_display_name", user.name, "bind_infos", bindInfos(user));
    }

    private JSONArray bindInfos(User user) {
        JSONArray infos = new JSONArray();
        if (user.mobile != null) {
            infos.put(bindInfo(101, user.mobile, user.mobile, user.csc, ""));
        }
        if (user.email != null) {
            infos.put(bindInfo(102, user.email, user.email, user.email, user.email));
        }
        if (user.password != null) {
            infos.put(bindInfo(114, user.username, user.username, user.username, ""));
        }
        return infos;
    }

    private static JSONObject bindInfo(int type, String shown, String id, String name, String email) {
        return obj("bind_type", type, "bind_display_name", shown,
                "bind_info", obj("id", id, "name", name, "email", email));
    }

    private void bind(User user, int type, String csc, String address) {
        if (type == 101) {
            user.csc = csc;
            user.mobile = address;
        } else {
            user.email = address;
        }
    }

    private User newUser(String name) {
        User user = new User();
        user.uid = nextUid++;
        user.name = name;
        users.add(user);
        return user;
    }

    private User findByAddress(int type, String csc, String address) {
        for (User user : users) {
            if (type == 101 ? address.equals(user.mobile) && csc.equals(user.csc) : address.equals(user.email)) {
                return user;
            }
        }
        return null;
    }

    private User byUid(long uid) {
        for (User user : users) {
            if (user.uid == uid) {
                return user;
            }
        }
        return null;
    }

    private User bySession(JSONObject q) {
        Long uid = sessions.get(q.optString("session_key"));
        return uid == null ? null : byUid(uid);
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static Object[] ok(JSONObject data) {
        return new Object[]{0, "success", data};
    }

    private static Object[] fail(int code, String msg) {
        return new Object[]{code, msg, null};
    }

    private static Object[] expired() {
        return fail(110002, "Your login has expired, please log in again");
    }

    private static void answer(HttpExchange exchange, String[] keys, int status, int code, String msg, Object data) throws IOException {
        JSONObject body = obj("code", code, "msg", msg, "data", data);
        try {
            String sealed = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, keys,
                    body.toString().getBytes(StandardCharsets.UTF_8)));
            GameServer.send(exchange, status, "text/plain; charset=UTF-8", sealed);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] aes(int mode, String[] keys, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keys[0].getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(keys[1].getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(input);
    }

    private static String hmac(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** A 16 x 16 picture in one colour picked by the seed, for game icons and role avatars. */
    private static byte[] png(int seed) throws IOException {
        byte[] raw = new byte[16 * (1 + 16 * 3)];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int at = y * 49 + 1 + x * 3;
                raw[at] = (byte) (seed >> 16);
                raw[at + 1] = (byte) (seed >> 8);
                raw[at + 2] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[4096];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] head = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(head);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
