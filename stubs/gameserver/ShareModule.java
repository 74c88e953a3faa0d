// Stand-in for the share server of the FP share SDK (not rebuilt here), registered under "/share":
// POST /share/sdk/share/info {app_id, image_url, title, description, lang} keeps the share and
// answers {"code":0,"data":{"share_url"}}, the address of its page; a GET of that address answers
// the page: HTML with the picture, title and description as the Open Graph tags a social site
// reads. A share without a picture is refused.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShareModule implements HttpHandler {

    /** Page path ("page/<n>") to the share it shows. */
    private final Map<String, JSONObject> pages = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        if ("POST".equals(exchange.getRequestMethod()) && "/sdk/share/info".equals(path)) {
            info(exchange);
            return;
        }
        JSONObject share = pages.get(path.replaceFirst("^/", ""));
        if (share == null) {
            GameServer.send(exchange, 404, "text/html; charset=UTF-8", "<html><body>not found</body></html>");
            return;
        }
        GameServer.send(exchange, 200, "text/html; charset=UTF-8", "<html><head>"
                + "<meta property=\"og:title\" content=\"" + html(share.optString("title")) + "\">"
                + "<meta property=\"og:description\" content=\"" + html(share.optString("description")) + "\">"
                + "<meta property=\"og:image\" content=\"" + html(share.optString("image_url")) + "\">"
                + "</head><body><img src=\"" + html(share.optString("image_url")) + "\"></body></html>");
    }

    private void info(HttpExchange exchange) throws IOException {
        JSONObject share;
        try {
            share = new JSONObject(GameServer.body(exchange));
        } catch (Exception e) {
            GameServer.json(exchange, 400, "{\"code\":400,\"msg\":\"bad request\"}");
            return;
        }
        if (share.optString("image_url").isEmpty()) {
            GameServer.json(exchange, 200, "{\"code\":1001,\"msg\":\"image_url is required\"}");
            return;
        }
        String page = "page/" + next.incrementAndGet();
        pages.put(page, share);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath() + "/" + page;
        GameServer.json(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"share_url\":\"" + url + "\"}}");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
