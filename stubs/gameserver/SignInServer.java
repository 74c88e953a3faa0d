// Stand-in for the sign-in services whose hosts the code names (WeChat's api.weixin.qq.com and
// Twitter's api.twitter.com), not rebuilt here: an HTTPS server on 127.0.0.1:443 that the test
// JVM reaches through its hosts file (jdk.net.hosts.file) and trusts through its trust store
// (javax.net.ssl.trustStore, which also holds this server's key). It signs in only the accounts
// that a test or script sets up on it. Twitter: the OAuth 1.0a token calls, and statuses posted
// with an access token it gave (the same text twice is refused as a duplicate); once a Twitter app
// is set up (twitterApp), its requests must carry the OAuth signature of RFC 5849.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignInServer {

    private static HttpsServer server;
    /** WeChat: auth code or access token to {openid, nickname}. */
    private static final Map<String, String[]> wechat = new ConcurrentHashMap<>();
    /** Twitter: request token to {user_id, screen_name}; the next request token to hand out. */
    private static final Map<String, String[]> twitter = new ConcurrentHashMap<>();
    private static String nextRequestToken;
    /** Twitter: consumer key to consumer secret of the apps set up; token to its secret. */
    private static final Map<String, String> twitterApps = new ConcurrentHashMap<>();
    private static final Map<String, String> tokenSecrets = new ConcurrentHashMap<>();
    /** Twitter: access token to {user_id, screen_name}. */
    private static final Map<String, String[]> twitterSessions = new ConcurrentHashMap<>();
    /** The statuses posted, oldest first, each as "screen_name: text [card_uri]". */
    public static final List<String> TWEETS = new CopyOnWriteArrayList<>();

    /** A WeChat user who, signing in, gets the given auth code. */
    public static void wechatUser(String code, String openId, String nickname) throws Exception {
        start();
        wechat.put(code, new String[]{openId, nickname});
    }

    /** A Twitter user; the next sign-in gets the given request token and signs in as this user. */
    public static void twitterUser(String requestToken, String userId, String screenName) throws Exception {
        start();
        twitter.put(requestToken, new String[]{userId, screenName});
        nextRequestToken = requestToken;
    }

    /** A Twitter app: from now on its requests must be signed with this consumer secret. */
    public static void twitterApp(String consumerKey, String consumerSecret) throws Exception {
        start();
        twitterApps.put(consumerKey, consumerSecret);
    }

    private static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // One server for the JVM: each Robolectric sandbox loads this class anew, but the port
        // binds once; a later sandbox points the paths at its own handlers.
        server = (HttpsServer) System.getProperties().get(SignInServer.class.getName());
        if (server != null) {
            for (String path : new String[]{"/sns/oauth2/access_token", "/sns/userinfo", "/oauth/request_token", "/oauth/access_token", "/1.1/statuses/update.json"}) {
                server.removeContext(path);
            }
            handlers();
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        handlers();
        server.start();
        System.getProperties().put(SignInServer.class.getName(), server);
    }

    private static void handlers() {
        server.createContext("/sns/oauth2/access_token", SignInServer::wechatToken);
        server.createContext("/sns/userinfo", SignInServer::wechatUserInfo);
        server.createContext("/oauth/request_token", SignInServer::twitterRequestToken);
        server.createContext("/oauth/access_token", SignInServer::twitterAccessToken);
        server.createContext("/1.1/statuses/update.json", SignInServer::twitterStatus);
    }

    private static void wechatToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = GameServer.form(exchange.getRequestURI().getRawQuery());
        String[] user = wechat.remove(String.valueOf(query.get("code")));
        // WeChat checks both appid and secret against the registered app, but this stub ignores
        // appid and only requires some non-empty secret. Like WeChat, it spends the auth code on
        // the first try, whether or not the try succeeds.
        if (user == null || query.get("secret") == null || query.get("secret").isEmpty()) {
            GameServer.json(exchange, 200, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        wechat.put(token, user);
        // The token never expires in this stub, despite the expires_in of 7200 seconds, whereas a
        // WeChat access token stops working after that time. The answer also leaves out the
        // refresh_token that WeChat returns.
        GameServer.json(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"openid\":\""
                + user[0] + "\",\"scope\":\"snsapi_userinfo\"}");
    }

    private static void wechatUserInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = GameServer.form(exchange.getRequestURI().getRawQuery());
        String[] user = wechat.get(String.valueOf(query.get("access_token")));
        if (user == null || !user[0].equals(query.get("openid"))) {
            GameServer.json(exchange, 200, "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
            return;
        }
        GameServer.json(exchange, 200, "{\"openid\":\"" + user[0] + "\",\"nickname\":\"" + user[1] + "\"}");
    }

    private static void twitterRequestToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = GameServer.form(exchange.getRequestURI().getRawQuery());
        // Twitter gives every signed request a fresh request token. This stub hands out only the
        // one token set by the last twitterUser call, and only once, so a second sign-in without a
        // new twitterUser call gets 401.
        if (nextRequestToken == null || query.get("oauth_signature") == null || !signed(exchange, query)) {
            GameServer.send(exchange, 401, "text/plain", "");
            return;
        }
        String secret = UUID.randomUUID().toString();
        tokenSecrets.put(nextRequestToken, secret);
        GameServer.send(exchange, 200, "text/plain", "oauth_token=" + nextRequestToken
                + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        nextRequestToken = null;
    }

    private static void twitterAccessToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = GameServer.form(exchange.getRequestURI().getRawQuery());
        if (!signed(exchange, query)) {
            GameServer.send(exchange, 401, "text/plain", "");
            return;
        }
        String[] user = twitter.remove(String.valueOf(query.get("oauth_token")));
        // The verifier only has to be present: any value passes, whereas Twitter refuses a
        // verifier that does not belong to the request token.
        if (user == null || query.get("oauth_verifier") == null) {
            GameServer.send(exchange, 401, "text/plain", "");
            return;
        }
        String token = user[0] + "-" + UUID.randomUUID();
        String secret = UUID.randomUUID().toString();
        tokenSecrets.put(token, secret);
        twitterSessions.put(token, user);
        GameServer.send(exchange, 200, "text/plain", "oauth_token=" + token
                + "&oauth_token_secret=" + secret + "&user_id=" + user[0] + "&screen_name=" + user[1]);
    }

    /** POST status (and card_uri) as the user of the access token in the OAuth header. */
    private static void twitterStatus(HttpExchange exchange) throws IOException {
        Map<String, String> params = GameServer.form(GameServer.body(exchange));
        Map<String, String> oauth = new TreeMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        while (m.find()) {
            oauth.put(m.group(1), java.net.URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        Map<String, String> all = new TreeMap<>(params);
        all.putAll(oauth);
        String[] user = twitterSessions.get(String.valueOf(oauth.get("oauth_token")));
        if (user == null || !signed(exchange, all)) {
            GameServer.json(exchange, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
            return;
        }
        String status = params.get("status");
        String tweet = user[1] + ": " + status + (params.containsKey("card_uri") ? " [" + params.get("card_uri") + "]" : "");
        // A missing or empty status gets the duplicate error 187 here, unlike Twitter, which
        // answers a missing-parameter error. Duplicates are found by comparing the whole
        // "screen_name: text [card_uri]" line.
        if (status == null || status.isEmpty() || TWEETS.contains(tweet)) {
            GameServer.json(exchange, 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
            return;
        }
        TWEETS.add(tweet);
        // id_str is just the number of statuses posted so far (1, 2, ...), not a Twitter snowflake
        // id. The answer holds only these few fields of Twitter's tweet object.
        GameServer.json(exchange, 200, "{\"id_str\":\"" + TWEETS.size() + "\",\"text\":" + JSONObject.quote(status)
                + ",\"card_uri\":" + JSONObject.quote(params.get("card_uri")) + ",\"user\":{\"id_str\":"
                + JSONObject.quote(user[0]) + ",\"screen_name\":" + JSONObject.quote(user[1]) + "}}");
    }

    /**
     * RFC 5849 HMAC-SHA1: the signature of METHOD&url&the sorted, percent-encoded parameters, keyed
     * by the consumer and token secrets. Requests of apps not set up here are not checked.
     */
    private static boolean signed(HttpExchange exchange, Map<String, String> params) {
        String consumerSecret = twitterApps.get(String.valueOf(params.get("oauth_consumer_key")));
        // Twitter verifies the signature of every request, but this stub skips the check, and
        // accepts any or no signature, for a consumer key that twitterApp has not registered.
        if (consumerSecret == null) {
            return true;
        }
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("oauth_signature")) {
                pairs.add(encode(param.getKey()) + "=" + encode(param.getValue()));
            }
        }
        Collections.sort(pairs);
        String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(String.join("&", pairs));
        String tokenSecret = params.containsKey("oauth_token") ? tokenSecrets.getOrDefault(params.get("oauth_token"), "") : "";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(params.get("oauth_signature"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding: only A-Z a-z 0-9 - . _ ~ stay as they are. */
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
