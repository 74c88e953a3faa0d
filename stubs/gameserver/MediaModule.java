// Stand-in for the video file server (not rebuilt here), under "/media": a GET of
// /media/<name>.mp4?ms=<duration>&w=<width>&h=<height> answers an MP4 file of that duration and
// picture size (its movie and track headers; no frames); any other path is not found.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class MediaModule implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = GameServer.form(exchange.getRequestURI().getRawQuery());
        if (!exchange.getRequestURI().getPath().endsWith(".mp4") || !query.containsKey("ms")) {
            GameServer.json(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
            return;
        }
        byte[] mp4 = mp4(Integer.parseInt(query.get("ms")), Integer.parseInt(query.getOrDefault("w", "0")),
                Integer.parseInt(query.getOrDefault("h", "0")));
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, mp4.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(mp4);
        }
    }

    /** ftyp, then moov with mvhd (timescale 1000) and trak/tkhd (size as 16.16 fixed point). */
    private static byte[] mp4(int durationMs, int width, int height) throws IOException {
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs).putInt(0x00010000).putShort((short) 0x0100);
        mvhd.position(96);
        mvhd.putInt(2);
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        tkhd.putInt(3).putInt(0).putInt(0).putInt(1).putInt(0).putInt(durationMs);
        tkhd.position(76);
        tkhd.putInt(width << 16).putInt(height << 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(box("ftyp", "isom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
        out.write(box("moov", concat(box("mvhd", mvhd.array()), box("trak", box("tkhd", tkhd.array())))));
        return out.toByteArray();
    }

    private static byte[] box(String type, byte[] content) {
        return ByteBuffer.allocate(8 + content.length).putInt(8 + content.length)
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(content).array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }
}
