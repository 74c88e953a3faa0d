// Stand-in for the VIP page server (not rebuilt here), under "/vip": a GET of any page answers a
// plain HTML page that greets the player of the query string (account_id, uid, sid) and lists the
// query it was opened with; its links make the page's JS calls (bi, close).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public final class VipModule implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = GameServer.form(exchange.getRequestURI().getRawQuery());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><h1>VIP of ")
                .append(escape(query.get("account_id"))).append(" (role ").append(escape(query.get("uid")))
                .append(", server ").append(escape(query.get("sid"))).append(")</h1><ul>");
        for (Map.Entry<String, String> entry : query.entrySet()) {
            html.append("<li>").append(escape(entry.getKey())).append(" = ").append(escape(entry.getValue())).append("</li>");
        }
        html.append("</ul><a href=\"/fp_commonProtocol?fp_func=bi&event=vip_open&level=")
                .append(escape(query.get("level"))).append("\">bi</a> <a href=\"/fp_closeH5View\">Close</a></body></html>");
        GameServer.send(exchange, 200, "text/html; charset=UTF-8", html.toString());
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
