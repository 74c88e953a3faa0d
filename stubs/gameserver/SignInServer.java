// Stand-in for the sign-in services whose hosts the code names (WeChat's api.weixin.qq.com and
// Twitter's api.twitter.com), not rebuilt here: an HTTPS server on 127.0.0.1:443 that the test
// JVM reaches through its hosts file (jdk.net.hosts.file) and trusts through its trust store
// (javax.net.ssl.trustStore, which also holds this server's key). It signs in only the accounts
// that a test or script sets up on it.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignInServer {

    private static HttpsServer server;
    /** WeChat: auth code or access token to {openid, nickname}. */
    private static final Map<String, String[]> wechat = new ConcurrentHashMap<>();
    /** Twitter: request token to {user_id, screen_name}; the next request token to hand out. */
    private static final Map<String, String[]> twitter = new ConcurrentHashMap<>();
    private static String nextRequestToken;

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

    private static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // One server for the JVM: each Robolectric sandbox loads this class anew, but the port
        // binds once; a later sandbox points the paths at its own handlers.
        server = (HttpsServer) System.getProperties().get(SignInServer.class.getName());
        if (server != null) {
            for (String path : new String[]{"/sns/oauth2/access_token", "/sns/userinfo", "/oauth/request_token", "/oauth/access_token"}) {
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
    }

    private static void wechatToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = GameServer.form(exchange.getRequestURI().getRawQuery());
        String[] user = wechat.remove(String.valueOf(query.get("code")));
        if (user == null || query.get("secret") == null || query.get("secret").isEmpty()) {
            GameServer.json(exchange, 200, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        wechat.put(token, user);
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
        if (nextRequestToken == null || query.get("oauth_signature") == null) {
            GameServer.send(exchange, 401, "text/plain", "");
            return;
        }
        GameServer.send(exchange, 200, "text/plain", "oauth_token=" + nextRequestToken
                + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
        nextRequestToken = null;
    }

    private static void twitterAccessToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = GameServer.form(exchange.getRequestURI().getRawQuery());
        String[] user = twitter.remove(String.valueOf(query.get("oauth_token")));
        if (user == null || query.get("oauth_verifier") == null) {
            GameServer.send(exchange, 401, "text/plain", "");
            return;
        }
        GameServer.send(exchange, 200, "text/plain", "oauth_token=" + user[0] + "-" + UUID.randomUUID()
                + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + user[0] + "&screen_name=" + user[1]);
    }
}
