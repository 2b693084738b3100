/*
 * STAND-IN, not the real services: one small HTTP server that replaces, for runs and tests on this
 * machine, the outside servers the app talks to. It serves a Stalker-style portal (handshake,
 * profile, genres, channels, create_link, short EPG) at /server/load.php and /portal.php, a direct
 * M3U playlist at /playlist.m3u and /get.php, channel logos, streams, the app's update
 * information and the playlist share service. Its channels, account and update version come from
 * stubs/data.txt. Start: java stubs/StubServer.java [port] [update version].
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Reads tab-separated records from stubs/data.txt, then serves every path from one loopback-only
 * handler that dispatches on the path and turns any exception into a 500 carrying its text. Portal
 * actions other than the handshake answer only when the Bearer token was issued to the MAC in the
 * request's mac cookie. In channel records, field 1 is the id, 2 the name, 3 the genre id and 4
 * the number, and field 5 must be "1" for a stream to exist.
 */
public final class StubServer {
    /** Newest app version that /update.json names; tests and the start may change it. */
    public volatile String updateVersion;
    private String updateNotes = "";
    private String user = "";
    private String password = "";
    private final Map<String, String> genres = new LinkedHashMap<>();
    private final List<String[]> channels = new ArrayList<>();
    /** Portal tokens handed out by the handshake, each with the MAC it was given to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Shared playlists by token. */
    private final Map<String, String> shares = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        if (args.length > 1) stub.updateVersion = args[1];
        System.out.println("Stub servers on http://localhost:" + stub.port() + "  (portal: http://localhost:" + stub.port()
                + "/c/, playlist: /playlist.m3u, get.php: /get.php?username=" + stub.user + "&password=" + stub.password
                + "&type=m3u_plus, update: /update.json, share: /api/upload)");
    }

    /** Starts the server on the port, or on a free one for port 0. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "data.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("account")) { user = f[1]; password = f[2]; }
            else if (f[0].equals("update")) { updateVersion = f[1]; updateNotes = f[2]; }
            else if (f[0].equals("genre")) genres.put(f[1], f[2]);
            else if (f[0].equals("channel")) channels.add(f);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.endsWith("/server/load.php") || path.endsWith("/portal.php")) {
            portal(exchange, query, base);
        } else if (path.equals("/playlist.m3u")) {
            text(exchange, 200, "audio/x-mpegurl", playlist(base));
        } else if (path.equals("/get.php")) {
            if (user.equals(query.get("username")) && password.equals(query.get("password"))) {
                text(exchange, 200, "audio/x-mpegurl", playlist(base));
            } else {
                text(exchange, 401, "text/plain", "Wrong username or password");
            }
        } else if (path.startsWith("/logo/") && channel(path.replaceAll("\\D", "")) != null) {
            // Logos are plain 32x32 PNG squares coloured from the path's hash, so each channel
            // keeps one colour across runs.
            int colour = new Color(path.hashCode() & 0xFFFFFF).getRGB();
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, colour);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else if (path.startsWith("/stream/")) {
            String[] channel = channel(path.replaceAll("\\D", ""));
            System.out.println("stream " + exchange.getRequestURI() + " headers " + exchange.getRequestHeaders().entrySet());
            if (channel == null || !channel[5].equals("1")) {
                text(exchange, 404, "text/plain", "No such stream");
                return;
            }
            // Unlike a live stream, the body is a fixed 64 MPEG-TS packets of 188 bytes, each with
            // sync byte 0x47 and PID 0x1FFF, the standard null-packet PID. They carry no picture
            // or sound, and the response ends after 12032 bytes.
            byte[] packets = new byte[188 * 64];
            for (int i = 0; i < packets.length; i += 188) {
                packets[i] = 0x47;
                packets[i + 1] = 0x1F;
                packets[i + 2] = (byte) 0xFF;
                packets[i + 3] = 0x10;
            }
            send(exchange, 200, "video/mp2t", packets);
        } else if (path.equals("/update.json")) {
            text(exchange, 200, "application/json", "{\"version\":" + q(updateVersion) + ",\"notes\":" + q(updateNotes)
                    + ",\"url\":" + q(base + "/download/mylist-stalker-" + updateVersion + ".apk") + "}");
        } else if (path.equals("/api/upload") && exchange.getRequestMethod().equals("POST")) {
            String token = exchange.getRequestHeaders().getFirst("X-Share-Token");
            if (token == null || !shares.containsKey(token)) token = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            shares.put(token, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            text(exchange, 200, "application/json", "{\"token\":" + q(token) + ",\"url\":" + q(base + "/share/" + token + ".m3u") + "}");
        } else if (path.startsWith("/share/") && shares.containsKey(path.substring(7).replace(".m3u", ""))) {
            text(exchange, 200, "audio/x-mpegurl", shares.get(path.substring(7).replace(".m3u", "")));
        } else {
            text(exchange, 404, "text/plain", "Not found");
        }
    }

    private void portal(HttpExchange exchange, Map<String, String> query, String base) throws IOException {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String mac = cookie.replaceAll("^.*mac=([^;]*).*$", "$1");
        if (!cookie.contains("mac=")) {
            text(exchange, 401, "application/json", "{\"js\":{\"error\":\"no MAC cookie\"}}");
            return;
        }
        String action = String.valueOf(query.get("action"));
        if (action.equals("handshake")) {
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            tokens.put(token, mac);
            text(exchange, 200, "application/json", "{\"js\":{\"token\":" + q(token) + "}}");
            return;
        }
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        if (!mac.equals(tokens.get(bearer))) {
            text(exchange, 401, "application/json", "{\"js\":{\"error\":\"Unauthorized\"}}");
            return;
        }
        StringBuilder js = new StringBuilder();
        if (action.equals("get_profile")) {
            js.append("{\"mac\":").append(q(mac)).append(",\"status\":0}");
        } else if (action.equals("get_genres")) {
            for (Map.Entry<String, String> genre : genres.entrySet()) {
                js.append(js.length() == 0 ? "[" : ",").append("{\"id\":").append(q(genre.getKey())).append(",\"title\":").append(q(genre.getValue())).append('}');
            }
            js.append(']');
        } else if (action.equals("get_all_channels")) {
            for (String[] c : channels) {
                js.append(js.length() == 0 ? "{\"data\":[" : ",").append("{\"id\":").append(q(c[1])).append(",\"name\":").append(q(c[2]))
                        .append(",\"number\":").append(q(c[4])).append(",\"tv_genre_id\":").append(q(c[3]))
                        .append(",\"logo\":").append(q("/logo/" + c[1] + ".png")).append(",\"cmd\":").append(q("ffrt local://ch/" + c[1])).append('}');
            }
            js.append("]}");
        } else if (action.equals("create_link")) {
            String[] c = channel(String.valueOf(query.get("cmd")).replaceFirst("^ffrt local://ch/", ""));
            String link = c != null && c[5].equals("1") ? "ffrt " + base + "/stream/" + c[1] + ".ts?token=" + bearer.substring(0, 8) : "";
            js.append("{\"cmd\":").append(q(link)).append(link.isEmpty() ? ",\"error\":\"nothing_to_play\"}" : "}");
        } else if (action.equals("get_short_epg")) {
            String[] c = channel(String.valueOf(query.get("ch_id")));
            // The guide is made up from the clock, not a schedule. It rounds now down to a
            // 30-minute slot and lists the slot before it and the three from it on. For example,
            // at 10:47 UTC the entries run from 10:00 to 12:00, and each is titled with its slot
            // within the day, so 10:00 is 20.
            long slot = System.currentTimeMillis() / 1000 / 1800 * 1800;
            js.append('[');
            for (int k = -1; c != null && k < 3; k++) {
                long start = slot + k * 1800L;
                js.append(k > -1 ? "," : "").append("{\"name\":").append(q(c[2] + ": выпуск " + (start / 1800 % 48)))
                        .append(",\"start_timestamp\":").append(start).append(",\"stop_timestamp\":").append(start + 1800).append('}');
            }
            js.append(']');
        } else {
            text(exchange, 404, "application/json", "{\"js\":{\"error\":\"unknown action\"}}");
            return;
        }
        text(exchange, 200, "application/json", "{\"js\":" + js + "}");
    }

    private String playlist(String base) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String[] c : channels) {
            m3u.append("#EXTINF:-1 tvg-id=\"").append(c[1]).append("\" tvg-logo=\"").append(base).append("/logo/").append(c[1])
                    .append(".png\" group-title=\"").append(genres.get(c[3])).append("\",").append(c[2]).append('\n')
                    .append(base).append("/stream/").append(c[1]).append(".ts\n");
        }
        return m3u.toString();
    }

    private String[] channel(String id) {
        for (String[] c : channels) if (c[1].equals(id)) return c;
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String q(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void text(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
