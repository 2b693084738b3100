/*
 * Uploads a finished M3U text to the playlist share service and returns the token and public URL
 * of its link. An empty token asks for a new link; a stored token replaces the text behind the
 * link it names, so the URL stays the same. The service's base URL is read from the system
 * property mylist.share.url, which the start and the tests point at this machine.
 */
package at.mylist.stalker.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PlaylistShareClient {
    private static final String DEFAULT_BASE = "https://playlist-share.example";

    static final class ShareResult {
        final String token;
        final String url;

        ShareResult(String token, String url) {
            this.token = token;
            this.url = url;
        }
    }

    static ShareResult upload(String m3u, String token) throws Exception {
        String base = System.getProperty("mylist.share.url", DEFAULT_BASE).trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        byte[] body = (m3u == null ? "" : m3u).getBytes(StandardCharsets.UTF_8);
        int code;
        String answer;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/upload").openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "audio/x-mpegurl; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            if (token != null && !token.trim().isEmpty()) c.setRequestProperty("X-Share-Token", token.trim());
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) >= 0; ) bytes.write(buffer, 0, n);
                }
            }
            answer = bytes.toString("UTF-8");
            c.disconnect();
        } catch (Exception e) {
            throw new Exception("Сервис M3U ссылок недоступен: " + e.getMessage());
        }
        if (code < 200 || code >= 300) {
            throw new Exception("Сервис M3U ссылок ответил HTTP " + code);
        }
        try {
            JSONObject json = new JSONObject(answer);
            String newToken = json.getString("token").trim();
            String url = json.getString("url").trim();
            if (newToken.isEmpty() || !url.matches("(?i)^https?://.+")) throw new Exception();
            return new ShareResult(newToken, url);
        } catch (Exception e) {
            throw new Exception("Сервис M3U ссылок вернул непонятный ответ.");
        }
    }
}
