/*
 * Downloads an M3U playlist from an http or https link and turns it into a titled list of
 * channels. load cleans and checks the link, then fetch requests it. fetch follows redirects
 * itself, decompresses the body, caps its size and decodes it to text. parse then reads the lines
 * in order. Directive lines such as #EXTINF, #EXTGRP and #EXTVLCOPT set pending fields, and the
 * next stream line uses them to build a channel. Relative stream and logo addresses are resolved
 * against the URL that remained after all redirects.
 */
package at.mylist.stalker.mobile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

final class DirectPlaylistClient {
    /**
     * Limit on the body size after decompression; readBytes throws as soon as the running total
     * passes it.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * parse stops reading once it holds this many channels, so any entries after the limit are
     * dropped without an error.
     */
    private static final int MAX_CHANNELS = 10000;
    /**
     * Most redirect hops fetch will follow, which means up to seven requests in all before it
     * gives up.
     */
    private static final int MAX_REDIRECTS = 6;
    /**
     * Matches key="value" pairs; a value cannot contain a raw double quote, so quotes inside
     * values only survive as &quot;, which unescape turns back.
     */
    private static final Pattern ATTR = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");
    /**
     * Pulls the charset name out of a Content-Type header; for example, text/plain;
     * charset="windows-1251" yields windows-1251.
     */
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([^;\"' ]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Rejects a non-2xx status, a blank body, or a body with no channels. In the last case the
     * message includes up to 220 characters of the reply, with line breaks flattened to spaces.
     */
    Models.PortalData load(String rawUrl) throws Exception {
        String current = normalizeUrl(rawUrl);
        Response response = fetch(current);
        if (response.code < 200 || response.code >= 300) {
            throw new Exception("Ссылка вернула HTTP " + response.code);
        }
        if (response.text == null || response.text.trim().isEmpty()) {
            throw new Exception("Ссылка вернула пустой плейлист.");
        }
        // Uses the post-redirect URL as the base, so relative entries resolve against the server
        // that actually served the list.
        List<Models.Channel> channels = parse(response.text, response.finalUrl);
        if (channels.isEmpty()) {
            String preview = response.text.trim().replace('\r', ' ').replace('\n', ' ');
            if (preview.length() > 220) preview = preview.substring(0, 220) + "…";
            throw new Exception("По ссылке не найден M3U-плейлист. Ответ: " + preview);
        }
        // Defaults to a fixed label and switches to the host of the final URL when that host
        // parses and is not blank.
        String title = "Прямая M3U";
        try {
            String host = new URI(response.finalUrl).getHost();
            if (host != null && !host.trim().isEmpty()) title = host.trim();
        } catch (Exception ignored) { }
        return new Models.PortalData(title, channels);
    }

    private static Response fetch(String urlText) throws Exception {
        String current = urlText;
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            // Redirects are handled manually so the loop can count hops and keep track of the
            // final URL.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(18000);
            connection.setReadTimeout(60000);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) MyList-Stalker-Mobile/1.24");
            connection.setRequestProperty("Accept", "*/*");
            // Because compressed replies are requested, the body is unpacked below by wrapEncoding
            // based on Content-Encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate, identity");
            connection.setRequestProperty("Connection", "close");
            int code = connection.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.trim().isEmpty()) {
                    throw new Exception("Сервер вернул редирект без адреса.");
                }
                current = new URL(new URL(current), location.trim()).toString();
                continue;
            }

            // For 4xx and 5xx replies the error stream is read, so load can still reject the
            // status. A null stream becomes empty bytes.
            InputStream rawInput = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String contentEncoding = safeLower(connection.getHeaderField("Content-Encoding"));
            String contentType = connection.getHeaderField("Content-Type");
            try {
                byte[] data = readBytes(wrapEncoding(rawInput, contentEncoding), MAX_BYTES);
                String text = decode(data, contentType);
                return new Response(code, current, text);
            } finally {
                connection.disconnect();
            }
        }
        // Reached only when every one of the MAX_REDIRECTS + 1 responses was a redirect.
        throw new Exception("Слишком много перенаправлений при загрузке плейлиста.");
    }

    /**
     * The encoding arrives already lower-cased by safeLower and is matched by substring, so x-gzip
     * also selects gzip. gzip is checked before deflate.
     */
    private static InputStream wrapEncoding(InputStream input, String encoding) throws Exception {
        if (input == null) return new ByteArrayInputStream(new byte[0]);
        if (encoding.contains("gzip")) return new GZIPInputStream(input);
        if (encoding.contains("deflate")) return new InflaterInputStream(input);
        return input;
    }

    /**
     * Checks the total after each chunk, so an oversized body is abandoned after at most one extra
     * 16 KiB buffer. The try block closes the input stream even when it throws.
     */
    private static byte[] readBytes(InputStream input, int maxBytes) throws Exception {
        if (input == null) return new byte[0];
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int count;
            while ((count = in.read(buffer)) >= 0) {
                total += count;
                if (total > maxBytes) throw new Exception("Плейлист слишком большой.");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /**
     * Uses UTF-8 unless the header names a charset; an unknown or malformed charset name silently
     * keeps UTF-8.
     */
    private static String decode(byte[] data, String contentType) {
        if (data == null || data.length == 0) return "";
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null) {
            Matcher matcher = CHARSET.matcher(contentType);
            if (matcher.find()) {
                try { charset = Charset.forName(matcher.group(1).trim()); } catch (Exception ignored) { }
            }
        }
        String utf8 = new String(data, charset);
        // Fall back to Windows-1251 when UTF-8 decoding produced replacement characters.
        if (charset.equals(StandardCharsets.UTF_8) && utf8.indexOf('\uFFFD') >= 0) {
            // A single invalid UTF-8 sequence switches the whole body to Windows-1251. A charset
            // explicitly named in the header is never second-guessed.
            try { utf8 = new String(data, Charset.forName("windows-1251")); } catch (Exception ignored) { }
        }
        // The BOM is removed after decoding, because before that it is still raw bytes.
        return stripBom(utf8);
    }

    /**
     * Only checks the scheme prefix, case-insensitively, after quotes and invisible characters are
     * removed.
     */
    static boolean looksSupported(String url) {
        if (url == null) return false;
        String value = cleanPastedUrl(url).toLowerCase(Locale.ROOT);
        return value.startsWith("http://") || value.startsWith("https://");
    }

    static String normalizeUrl(String url) throws Exception {
        String value = cleanPastedUrl(url);
        if (!looksSupported(value)) throw new Exception("Ссылка должна начинаться с http:// или https://");
        URL parsed = new URL(value);
        String scheme = parsed.getProtocol();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) throw new Exception("Поддерживаются только http:// и https:// ссылки.");
        if (parsed.getHost() == null || parsed.getHost().trim().isEmpty()) throw new Exception("В ссылке не найден адрес сервера.");
        return value;
    }

    private static String cleanPastedUrl(String url) {
        if (url == null) return "";
        String value = url.trim();
        if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))) {
            if (value.length() >= 2) value = value.substring(1, value.length() - 1).trim();
        }
        return value.replace("\u200B", "").replace("\uFEFF", "");
    }

    static List<Models.Channel> parse(String text, String baseUrl) throws Exception {
        List<Models.Channel> channels = new ArrayList<>();
        if (text == null) return channels;
        BufferedReader reader = new BufferedReader(new StringReader(stripBom(text)));
        String line;
        boolean m3uFound = false;
        String pendingName = "", pendingId = "", pendingGroup = "", pendingLogo = "";
        String pendingUserAgent = "", pendingReferrer = "";
        // The loop also ends once MAX_CHANNELS is reached.
        while ((line = reader.readLine()) != null && channels.size() < MAX_CHANNELS) {
            String current = line.trim();
            if (current.isEmpty()) continue;
            // Prefix tests ignore case; a line shorter than the prefix does not match.
            if (current.regionMatches(true, 0, "#EXTM3U", 0, 7)) { m3uFound = true; continue; }
            if (current.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                String displayName = extinfName(current);
                pendingId = attr(current, "tvg-id");
                if (pendingId.isEmpty()) pendingId = attr(current, "channel-id");
                pendingName = attr(current, "tvg-name");
                // The text after the comma wins over tvg-name, which is used only when that text
                // is empty.
                if (!displayName.isEmpty()) pendingName = displayName;
                pendingGroup = attr(current, "group-title");
                pendingLogo = attr(current, "tvg-logo");
                // Header options are cleared for each entry, so #EXTVLCOPT lines only take effect
                // when they come after their #EXTINF line.
                pendingUserAgent = "";
                pendingReferrer = "";
                m3uFound = true;
                continue;
            }
            if (current.regionMatches(true, 0, "#EXTGRP:", 0, 8)) {
                String value = current.substring("#EXTGRP:".length()).trim();
                // A non-empty #EXTGRP overrides group-title, but only when it follows the #EXTINF
                // line, because #EXTINF resets the group.
                if (!value.isEmpty()) pendingGroup = value;
                continue;
            }
            if (current.regionMatches(true, 0, "#EXTVLCOPT:http-user-agent=", 0, 27)) {
                pendingUserAgent = current.substring("#EXTVLCOPT:http-user-agent=".length()).trim();
                continue;
            }
            if (current.regionMatches(true, 0, "#EXTVLCOPT:http-referrer=", 0, 25)) {
                pendingReferrer = current.substring("#EXTVLCOPT:http-referrer=".length()).trim();
                continue;
            }
            // Other comment lines are skipped without clearing any pending metadata.
            if (current.startsWith("#")) continue;
            // A non-comment line that fails this test, for example an rtmp address, adds nothing
            // and still throws away the pending metadata.
            if (looksLikeStream(current)) {
                String url = appendHeaders(resolveStreamUrl(baseUrl, current), pendingUserAgent, pendingReferrer);
                // Fallbacks use the 1-based position, so a third channel with no id or name gets
                // "3" and "Канал 3".
                String id = pendingId.isEmpty() ? String.valueOf(channels.size() + 1) : pendingId;
                String name = pendingName.isEmpty() ? "Канал " + (channels.size() + 1) : pendingName;
                String group = pendingGroup.isEmpty() ? "Без категории" : pendingGroup;
                String logo = pendingLogo;
                // The raw logo string is kept next to its resolved form; an empty logo gives an
                // empty logoUrl.
                String logoUrl = resolveUrl(baseUrl, logo);
                channels.add(new Models.Channel(id, name, group, logo, logoUrl,
                        logo.isEmpty() ? "M3U: логотип не указан" : "M3U: tvg-logo", url));
            }
            // Any non-comment line ends the current entry.
            pendingName = ""; pendingId = ""; pendingGroup = ""; pendingLogo = "";
            pendingUserAgent = ""; pendingReferrer = "";
        }
        // A list with channels but no #EXTM3U header is still accepted.
        if (!m3uFound && channels.isEmpty()) return new ArrayList<>();
        return channels;
    }

    /**
     * Returns the trimmed text after the first comma outside quoted attribute values, so
     * #EXTINF:-1 tvg-id="x" group-title="A, B",News HD gives News HD. It returns "" when there is
     * no such comma or nothing follows it.
     */
    private static String extinfName(String line) {
        int comma = -1;
        boolean quoted = false;
        for (int i = 0; i < line.length() && comma < 0; i++) {
            if (line.charAt(i) == '"') quoted = !quoted;
            else if (line.charAt(i) == ',' && !quoted) comma = i;
        }
        if (comma < 0 || comma + 1 >= line.length()) return "";
        return line.substring(comma + 1).trim();
    }

    /**
     * Returns the first attribute whose key matches without regard to case, unescaped and trimmed,
     * or "" when there is none.
     */
    private static String attr(String line, String key) {
        Matcher matcher = ATTR.matcher(line);
        while (matcher.find()) {
            if (key.equalsIgnoreCase(matcher.group(1))) return unescape(matcher.group(2)).trim();
        }
        return "";
    }

    private static String resolveStreamUrl(String baseUrl, String streamUrl) {
        String value = streamUrl.trim();
        String suffix = "";
        int pipe = value.indexOf('|');
        if (pipe >= 0) {
            suffix = value.substring(pipe);
            value = value.substring(0, pipe);
        }
        return resolveUrl(baseUrl, value) + suffix;
    }

    /**
     * Absolute http and https addresses pass through unchanged. //cdn/x.ts takes the scheme of the
     * base URL. Anything else is resolved with URL. If resolution throws, the trimmed value comes
     * back unchanged.
     */
    private static String resolveUrl(String baseUrl, String value) {
        if (value == null || value.trim().isEmpty()) return "";
        String url = value.trim();
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        if (url.startsWith("//")) {
            try { return new URI(baseUrl).getScheme() + ":" + url; } catch (Exception ignored) { return url; }
        }
        try { return new URL(new URL(baseUrl), url).toString(); } catch (Exception ignored) { return url; }
    }

    /**
     * Comparison ignores case. Bare relative names count only when they end in .m3u8 or .ts, so
     * chan.m3u8?t=1 is not treated as a stream.
     */
    private static boolean looksLikeStream(String line) {
        String value = line == null ? "" : line.trim().toLowerCase(Locale.ROOT);
        return value.startsWith("http://") || value.startsWith("https://")
                || value.startsWith("//") || value.startsWith("/")
                || value.endsWith(".m3u8") || value.endsWith(".ts");
    }

    private static String appendHeaders(String url, String userAgent, String referrer) {
        if ((userAgent == null || userAgent.trim().isEmpty()) && (referrer == null || referrer.trim().isEmpty())) return url;
        StringBuilder options = new StringBuilder();
        if (userAgent != null && !userAgent.trim().isEmpty()) options.append("User-Agent=").append(enc(userAgent.trim()));
        if (referrer != null && !referrer.trim().isEmpty()) {
            if (options.length() > 0) options.append('&');
            options.append("Referer=").append(enc(referrer.trim()));
        }
        String separator = url.contains("|") ? "&" : "|";
        return url + separator + options;
    }

    private static String enc(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception ignored) { return value; }
    }

    /**
     * &quot; is replaced before &amp;, so &amp;quot; becomes &quot; and not a quote character.
     */
    private static String unescape(String text) {
        return text == null ? "" : text.replace("&quot;", "\"").replace("&amp;", "&");
    }

    /**
     * Removes only one leading BOM.
     */
    private static String stripBom(String text) {
        if (text != null && !text.isEmpty() && text.charAt(0) == '\uFEFF') return text.substring(1);
        return text;
    }

    private static String safeLower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Null fields become "", so load can trim the text and parse the URL without null checks.
     */
    private static final class Response {
        final int code;
        final String finalUrl;
        final String text;
        Response(int code, String finalUrl, String text) {
            this.code = code;
            this.finalUrl = finalUrl == null ? "" : finalUrl;
            this.text = text == null ? "" : text;
        }
    }
}
