// Stand-in for the game's file storage server (not rebuilt here), registered under "/upload":
// POST /upload/api/storage/put keeps each part of a multipart upload and answers, as
// {"code":0,"data":[{"file_name","file_type","url"}]}, where the server stored it; a GET of such a
// url answers the stored bytes. With an api key set (apiKey), a request whose AUTH header is not
// the Base64 HMAC-SHA256, under that key, of its sorted "name=value&..." signed headers is refused.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class UploadModule implements HttpHandler {

    /** The headers the client signs, as the storage server knows them. */
    private static final String[] SIGNED = {"appId", "clientId", "storage", "uid", "gameId", "channel",
            "fpid", "sdk_version", "os", "sid", "lang", "ts"};
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static volatile String apiKey;

    /** Stored path ("files/<n>/<name>") to {content type, bytes}. */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger();

    /** The app's api key; from now on every upload must be signed with it. */
    public static void apiKey(String key) {
        apiKey = key;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        if ("POST".equals(exchange.getRequestMethod()) && "/api/storage/put".equals(path)) {
            put(exchange);
            return;
        }
        Object[] file = files.get(path.replaceFirst("^/", ""));
        if (file == null) {
            GameServer.json(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
            return;
        }
        byte[] bytes = (byte[]) file[1];
        exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void put(HttpExchange exchange) throws IOException {
        String key = apiKey;
        if (key != null && !sign(exchange, key).equals(exchange.getRequestHeaders().getFirst("AUTH"))) {
            GameServer.json(exchange, 401, "{\"code\":401,\"msg\":\"bad signature\"}");
            return;
        }
        GameServer.json(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":[" + store(exchange) + "]}");
    }

    /** Keeps each part of the request's multipart body; answers their {"file_name","file_type","url"}, comma-joined. */
    String store(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(exchange.getRequestBody());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath();
        StringBuilder data = new StringBuilder();
        byte[] delimiter = ("\r\n--" + contentType.replaceFirst(".*boundary=", "")).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with "--boundary"; a "\r\n" is put in front so every delimiter looks alike.
        byte[] text = new byte[body.length + 2];
        text[0] = '\r';
        text[1] = '\n';
        System.arraycopy(body, 0, text, 2, body.length);
        int at = indexOf(text, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (text.length >= start + 2 && text[start] == '-' && text[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(text, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(text, delimiter, headersEnd);
            if (headersEnd < 0 || end < 0) {
                break;
            }
            String headers = new String(text, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = FILENAME.matcher(headers);
            Matcher type = Pattern.compile("(?i)Content-Type: *([^;\r\n]*)").matcher(headers);
            String fileName = name.find() ? name.group(1) : "file";
            String fileType = type.find() ? type.group(1).trim() : "application/octet-stream";
            String stored = "files/" + next.incrementAndGet() + "/" + fileName;
            byte[] bytes = new byte[end - headersEnd - 4];
            System.arraycopy(text, headersEnd + 4, bytes, 0, bytes.length);
            files.put(stored, new Object[]{fileType, bytes});
            data.append(data.length() == 0 ? "" : ",").append("{\"file_name\":\"").append(fileName)
                    .append("\",\"file_type\":\"").append(fileType)
                    .append("\",\"url\":\"").append(base).append('/').append(stored).append("\"}");
            at = end;
        }
        return data.toString();
    }

    private static String sign(HttpExchange exchange, String key) {
        List<String> pairs = new ArrayList<>();
        for (String name : SIGNED) {
            pairs.add(name + "=" + exchange.getRequestHeaders().getFirst(name));
        }
        Collections.sort(pairs);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(String.join("&", pairs).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
