/*
 * Talks to Stalker-style portals over HTTP while posing as a MAG set-top box, to load channel
 * lists, turn channel commands into playable stream URLs with headers, and fetch short programme
 * guides. Each portal call first obtains a Session by handshaking for a token. Sessions are cached
 * per normalized portal root and MAC for five minutes in a static map that all instances share,
 * and EPG results are cached per channel in a second static map. Sources flagged by a sentinel MAC
 * skip the portal entirely: their command is parsed as a URL plus header options, and their EPG is
 * empty. The stream and EPG paths retry once with a freshly handshaken session, and responses are
 * read with org.json, accepting several layouts of the "js" envelope.
 */
package at.mylist.stalker.mobile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class StalkerClient {
    /**
     * Sentinel MAC value that marks a source as a direct M3U link instead of a portal;
     * isDirectSource compares it, and LEGACY_DIRECT_MAC, case-insensitively after trimming.
     */
    static final String DIRECT_MAC = "__DIRECT_M3U__";
    /**
     * Lifetime of an EPG cache entry with no programmes: one minute, so an empty schedule is
     * requested again sooner than a non-empty one, which lives for EPG_TTL (five minutes).
     */
    private static final long EPG_EMPTY_TTL = 60000L;
    private static final long EPG_TTL = 300000L;
    private static final String LEGACY_DIRECT_MAC = "00:00:00:00:00:00";
    /**
     * Sent on every portal request made with the mag flag set, and copied into the headers of
     * resolved portal streams and logo requests.
     */
    static final String MAG_UA = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG254 stbapp ver: 4 rev: 2721 Mobile Safari/533.3";
    static final String MAG_X_UA = "Model: MAG254; Link: Ethernet";
    /**
     * A session older than this is rebuilt by session() even when no refresh is forced.
     */
    private static final long SESSION_TTL = 5 * 60 * 1000L;
    /**
     * Static, so every instance shares the same sessions; keyed by "normalized root|normalized
     * MAC". Each access synchronizes on the map itself.
     */
    private static final Map<String, Session> SESSION_CACHE = new HashMap<String, Session>();
    /**
     * Keyed by "normalized root|MAC|trimmed channel id" and guarded by synchronizing on the map.
     */
    private static final Map<String, EpgCacheEntry> EPG_CACHE = new HashMap<String, EpgCacheEntry>();

    /**
     * Result of stream resolution: the http(s) URL the player opens and the headers it must send
     * with it, kept in insertion order.
     */
    static final class ResolvedStream {
        final String url;
        final Map<String, String> headers;

        ResolvedStream(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }
    }

    /**
     * Always forces a new handshake, then fetches genres and the full channel list from the
     * session's endpoint and maps each usable row to a channel.
     */
    Models.PortalData loadPortal(String portalUrl, String mac) throws Exception {
        String normalizedMac = normalizeMac(mac);
        Session session = session(portalUrl, normalizedMac, true);
        Map<String, String> categories = new HashMap<String, String>();

        // The genre fetch is best-effort: any failure leaves the map empty, and every channel then
        // falls into the default category.
        try {
            String genresBody = get(session.endpoint + "?type=itv&action=get_genres&JsHttpRequest=1-xml", session, true, 12000, 25000);
            JSONArray genres = arrayFromJs(jsonObject(genresBody));
            for (int i = 0; genres != null && i < genres.length(); i++) {
                JSONObject genre = genres.optJSONObject(i);
                if (genre != null) {
                    // A genre without an id is stored under "", so channels whose tv_genre_id is
                    // empty or missing pick up that genre's title.
                    categories.put(genre.optString("id", ""), first(genre.optString("title", ""), genre.optString("name", ""), "Без категории"));
                }
            }
        } catch (Exception ignored) {
            // Без жанров каналы всё равно загружаются.
        }

        // Uses a longer read timeout (45 s) than the other calls, since the complete channel list
        // arrives in one response.
        String channelsBody = get(session.endpoint + "?type=itv&action=get_all_channels&JsHttpRequest=1-xml", session, true, 12000, 45000);
        JSONArray rawChannels = arrayFromJs(jsonObject(channelsBody));
        if (rawChannels == null || rawChannels.length() == 0) {
            throw new Exception("Портал не вернул каналы для этого MAC.");
        }

        // At most 10000 channels are kept, and the initial capacity is capped the same way, so a
        // huge array does not preallocate beyond that.
        List<Models.Channel> channels = new ArrayList<Models.Channel>(Math.min(rawChannels.length(), 10000));
        for (int i = 0; i < rawChannels.length() && channels.size() < 10000; i++) {
            JSONObject row = rawChannels.optJSONObject(i);
            if (row == null) {
                continue;
            }
            // A row without a command cannot be resolved into a stream later, so it is dropped.
            String cmd = row.optString("cmd", "").trim();
            if (cmd.isEmpty()) {
                continue;
            }
            String name = first(row.optString("name", ""), row.optString("title", ""), "Канал").trim();
            // Rows whose name looks like a decorative divider, such as "--- Sports ---", are
            // skipped.
            if (isSeparator(name)) {
                continue;
            }
            // Without an id the row's position in the raw array is used; the row at index 7 gets
            // "7".
            String id = first(row.optString("id", ""), Integer.toString(i));
            String categoryId = row.optString("tv_genre_id", "");
            String category = categories.containsKey(categoryId) ? categories.get(categoryId) : "Без категории";
            LogoChoice logoChoice = findLogo(row);
            String logo = logoChoice.value;
            // The raw logo value is kept next to its absolute URL, which is resolved against the
            // portal root.
            String logoUrl = resolveLogo(session.root, logo);
            channels.add(new Models.Channel(id, name, category, logo, logoUrl, logoChoice.debug, cmd));
        }
        if (channels.isEmpty()) {
            throw new Exception("Портал не вернул пригодные каналы.");
        }
        String portalName = "Stalker Portal";
        try {
            URI uri = new URI(session.root);
            if (uri.getHost() != null && !uri.getHost().isEmpty()) {
                portalName = uri.getHost();
            }
        } catch (Exception ignored) {
        }
        return new Models.PortalData(portalName, channels);
    }

    /**
     * Turns a channel command into a stream URL through create_link, with up to two attempts. The
     * second attempt always forces a new handshake, and when force is true the first one does as
     * well. The first error is the one rethrown, so the failure from the attempt that used the
     * cached session is reported rather than the retry's.
     */
    ResolvedStream resolveStream(String portalUrl, String mac, String cmd, boolean force) throws Exception {
        if (cmd == null || cmd.trim().isEmpty()) {
            throw new Exception("У канала отсутствует команда запуска.");
        }
        if (isDirectSource(portalUrl, mac)) {
            return directStream(cmd);
        }
        Exception firstError = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                String normalizedMac = normalizeMac(mac);
                Session session = session(portalUrl, normalizedMac, force || attempt > 0);
                // Only the command is URL-encoded; the remaining query flags are fixed values sent
                // on every request.
                String linkBody = get(session.endpoint + "?type=itv&action=create_link&cmd=" + enc(cmd.trim()) + "&series=0&forced_storage=undefined&disable_ad=0&download=0&JsHttpRequest=1-xml", session, true, 12000, 25000);
                JSONObject jsonResponse = jsonObject(linkBody);
                JSONObject js = jsonResponse.optJSONObject("js");
                // If the portal answers without js.cmd, the original command is used, and that
                // passes the check below only if it already contains an http(s) URL.
                String resolved = js == null ? "" : js.optString("cmd", "").trim();
                if (resolved.isEmpty()) {
                    resolved = cmd;
                }
                String url = stripCommand(resolved);
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    throw new Exception("Портал не создал ссылку потока.");
                }
                Map<String, String> headers = new LinkedHashMap<String, String>();
                headers.put("User-Agent", MAG_UA);
                headers.put("X-User-Agent", MAG_X_UA);
                headers.put("Referer", session.root + "/c/");
                // The session cookie carries the MAC, so the player presents the same box identity
                // as the portal calls.
                headers.put("Cookie", session.cookie);
                // Authorization is added only on forced calls; results from non-forced calls carry
                // no bearer token.
                if (force && session.bearer != null && !session.bearer.isEmpty()) {
                    headers.put("Authorization", session.bearer);
                }
                return new ResolvedStream(url, headers);
            } catch (Exception e) {
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        throw firstError == null ? new Exception("Не удалось создать ссылку потока.") : firstError;
    }

    /**
     * portalUrl is not consulted; only the MAC value decides.
     */
    static boolean isDirectSource(String portalUrl, String mac) {
        String value = mac == null ? "" : mac.trim();
        return DIRECT_MAC.equalsIgnoreCase(value) || LEGACY_DIRECT_MAC.equalsIgnoreCase(value);
    }

    // Прямая ссылка вида "url|User-Agent=...&Referer=..." с необязательными заголовками.
    private static ResolvedStream directStream(String cmd) throws Exception {
        String url = cmd == null ? "" : cmd.trim();
        if (url.isEmpty()) {
            throw new Exception("У канала отсутствует ссылка потока.");
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        int pipe = url.indexOf('|');
        if (pipe >= 0) {
            String options = url.substring(pipe + 1);
            url = url.substring(0, pipe).trim();
            for (String option : options.split("&")) {
                int eq = option.indexOf('=');
                // An option with an empty name (eq == 0) or without "=" (eq < 0) is ignored.
                if (eq <= 0) {
                    continue;
                }
                String name = option.substring(0, eq).trim();
                String value = option.substring(eq + 1).trim();
                try {
                    // If decoding fails, for instance on a stray "%", the raw value is kept.
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception ignored) {
                }
                // Only four header names are recognised, with "referrer" accepted as a spelling of
                // Referer; any other key is dropped.
                if ("user-agent".equalsIgnoreCase(name)) {
                    headers.put("User-Agent", value);
                } else if ("referer".equalsIgnoreCase(name) || "referrer".equalsIgnoreCase(name)) {
                    headers.put("Referer", value);
                } else if ("cookie".equalsIgnoreCase(name)) {
                    headers.put("Cookie", value);
                } else if ("authorization".equalsIgnoreCase(name)) {
                    headers.put("Authorization", value);
                }
            }
        }
        // The check runs after the options are split off, so only the part before the pipe must be
        // http(s).
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new Exception("Прямая ссылка канала должна начинаться с http:// или https://");
        }
        // The default player user agent applies only when the options supplied none.
        if (!headers.containsKey("User-Agent")) {
            headers.put("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
        }
        return new ResolvedStream(url, headers);
    }

    /**
     * Returns a copy of the cached programmes, or null when nothing usable is cached: a miss, an
     * expired entry, a blank channel id, or an invalid MAC or URL. Direct sources get an empty
     * list rather than null, so loadEpg treats them as already answered.
     */
    List<Models.Program> peekEpg(String portalUrl, String mac, String channelId) {
        if (isDirectSource(portalUrl, mac)) {
            return new ArrayList<Models.Program>();
        }
        try {
            if (channelId != null && !channelId.trim().isEmpty()) {
                String key = epgKey(portalUrl, normalizeMac(mac), channelId);
                synchronized (EPG_CACHE) {
                    EpgCacheEntry entry = EPG_CACHE.get(key);
                    if (entry == null) {
                        return null;
                    }
                    // Example: an empty entry loaded 70 s ago exceeds the 60 s limit and is
                    // evicted, while a non-empty entry of the same age is still served.
                    long ttl = entry.programs.isEmpty() ? EPG_EMPTY_TTL : EPG_TTL;
                    if (System.currentTimeMillis() - entry.loadedAt > ttl) {
                        EPG_CACHE.remove(key);
                        return null;
                    }
                    // A copy is returned, so callers can change the list without touching the
                    // cached entry.
                    return new ArrayList<Models.Program>(entry.programs);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Serves a live cache entry through peekEpg when one exists. Otherwise it asks get_short_epg
     * for up to 12 entries with short timeouts, over two attempts, the second with a forced new
     * session. Both network and parsing errors are recorded, and the last one is rethrown.
     */
    List<Models.Program> loadEpg(String portalUrl, String mac, String channelId) throws Exception {
        if (isDirectSource(portalUrl, mac)) {
            return new ArrayList<Models.Program>();
        }
        List<Models.Program> cached = peekEpg(portalUrl, mac, channelId);
        if (cached != null) {
            return cached;
        }
        List<Models.Program> programs = new ArrayList<Models.Program>();
        // peekEpg returns null for a blank id, so the blank case is answered here with an empty
        // list and no network call.
        if (channelId == null || channelId.trim().isEmpty()) {
            return programs;
        }
        String normalizedMac = normalizeMac(mac);
        Exception lastError = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            boolean forceRefresh = attempt > 0;
            JSONArray rows;
            try {
                // The first attempt may reuse a cached session; the retry always performs a new
                // handshake.
                Session session = session(portalUrl, normalizedMac, forceRefresh);
                String epgBody = get(session.endpoint + "?type=itv&action=get_short_epg&ch_id=" + enc(channelId.trim()) + "&size=12&JsHttpRequest=1-xml", session, true, 6000, 10000);
                rows = epgArray(jsonObject(epgBody));
            } catch (Exception e) {
                lastError = e;
                continue;
            }
            try {
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) {
                        continue;
                    }
                    // Start tries start_timestamp, then start, then begin; stop tries
                    // stop_timestamp, stop, end_timestamp, then end. Each value is then converted
                    // by epochSeconds.
                    long start = epochSeconds(longVal(row, "start_timestamp", longVal(row, "start", longVal(row, "begin", 0L))));
                    long stop = epochSeconds(longVal(row, "stop_timestamp", longVal(row, "stop", longVal(row, "end_timestamp", longVal(row, "end", 0L)))));
                    // Example of a stop derived from duration: start 1000, no stop, duration 90
                    // gives 90 × 60 = 5400 and stop 6400. A duration of 3600 is not below 1440, so
                    // it stays seconds and gives stop 4600.
                    if (stop <= start && start > 0L) {
                        long duration = longVal(row, "duration", 0L);
                        // Небольшие значения длительности считаются минутами.
                        if (duration > 0L && duration < 1440L) {
                            duration *= 60L;
                        }
                        stop = start + duration;
                    }
                    // Rows that still have no positive start, or whose stop is not after the
                    // start, are dropped.
                    if (start <= 0L || stop <= start) {
                        continue;
                    }
                    String title = first(row.optString("name", ""), row.optString("title", ""), row.optString("program", ""), "Передача");
                    programs.add(new Models.Program(start, stop, title));
                }
                // Sorts ascending by start time; entries with equal starts keep their order
                // because Collections.sort is stable.
                Collections.sort(programs, (left, right) -> Long.compare(left.start, right.start));
                String key = epgKey(portalUrl, normalizedMac, channelId);
                synchronized (EPG_CACHE) {
                    // The cache gets its own copy, so the list returned to the caller is not
                    // shared with it. Empty results are cached too, under the shorter TTL.
                    EPG_CACHE.put(key, new EpgCacheEntry(new ArrayList<Models.Program>(programs), System.currentTimeMillis()));
                }
                return programs;
            } catch (Exception e) {
                lastError = e;
            }
        }
        throw lastError == null ? new Exception("EPG недоступен") : lastError;
    }

    /**
     * Tries "js" as the array itself, then js.data, js.epg and js.programs, then top-level data or
     * epg; returns null when none of them is an array.
     */
    private static JSONArray epgArray(JSONObject jsonResponse) {
        if (jsonResponse == null) {
            return null;
        }
        JSONArray direct = jsonResponse.optJSONArray("js");
        if (direct != null) {
            return direct;
        }
        JSONObject js = jsonResponse.optJSONObject("js");
        if (js != null) {
            JSONArray data = js.optJSONArray("data");
            if (data != null) {
                return data;
            }
            JSONArray epg = js.optJSONArray("epg");
            if (epg != null) {
                return epg;
            }
            JSONArray programs = js.optJSONArray("programs");
            if (programs != null) {
                return programs;
            }
        }
        JSONArray data = jsonResponse.optJSONArray("data");
        if (data != null) {
            return data;
        }
        return jsonResponse.optJSONArray("epg");
    }

    private static String epgKey(String portalUrl, String mac, String channelId) throws Exception {
        return normalizeRoot(portalUrl) + "|" + mac + "|" + channelId.trim();
    }

    // Метки в миллисекундах переводятся в секунды.
    private static long epochSeconds(long value) {
        // Values above ten billion are read as milliseconds: 1700000000000 becomes 1700000000,
        // while 1700000000 is kept as seconds.
        return value > 10000000000L ? value / 1000L : value;
    }

    /**
     * Builds headers for fetching logo images. It uses whatever session is cached without checking
     * its age, and without one it sends a cookie built from the MAC alone. An invalid MAC or URL
     * leaves only the two user agent headers.
     */
    Map<String, String> logoHeaders(String portalUrl, String mac) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        if (isDirectSource(portalUrl, mac)) {
            return headers;
        }
        headers.put("User-Agent", MAG_UA);
        headers.put("X-User-Agent", MAG_X_UA);
        try {
            String normalizedMac = normalizeMac(mac);
            String root = normalizeRoot(portalUrl);
            String key = root + "|" + normalizedMac;
            Session session;
            synchronized (SESSION_CACHE) {
                session = SESSION_CACHE.get(key);
            }
            headers.put("Referer", root + "/c/");
            // This base cookie has the same form as the one session() sends before the handshake.
            headers.put("Cookie", "mac=" + normalizedMac + "; stb_lang=en; timezone=" + enc("Europe/Berlin"));
            if (session != null) {
                // Replaces the base cookie with the session's cookie.
                headers.put("Cookie", session.cookie);
                if (session.bearer != null && !session.bearer.isEmpty()) {
                    headers.put("Authorization", session.bearer);
                }
            }
        } catch (Exception ignored) {
        }
        return headers;
    }

    /**
     * Drops the cached session so the next portal call handshakes again; EPG cache entries are
     * left in place. Invalid input is ignored.
     */
    static void invalidate(String portalUrl, String mac) {
        if (isDirectSource(portalUrl, mac)) {
            return;
        }
        try {
            String key = normalizeRoot(portalUrl) + "|" + normalizeMac(mac);
            synchronized (SESSION_CACHE) {
                SESSION_CACHE.remove(key);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a cached session younger than five minutes unless forceRefresh is set. Otherwise it
     * tries each candidate endpoint in order, handshaking for a token, and caches the first
     * success. The map is locked only for the lookup and the store, not during network calls, so
     * concurrent callers can both handshake and the later store replaces the earlier one.
     */
    private Session session(String portalUrl, String mac, boolean forceRefresh) throws Exception {
        String key = normalizeRoot(portalUrl) + "|" + mac;
        synchronized (SESSION_CACHE) {
            Session cached = SESSION_CACHE.get(key);
            // The comparison is strict, so a session exactly SESSION_TTL old counts as expired.
            if (!forceRefresh && cached != null && System.currentTimeMillis() - cached.createdAt < SESSION_TTL) {
                return cached;
            }
        }

        Exception lastError = null;
        for (String endpoint : endpoints(portalUrl)) {
            try {
                String root = rootFromEndpoint(endpoint);
                // The cookie carries the MAC, language and URL-encoded timezone; it becomes the
                // session's cookie unchanged.
                String cookie = "mac=" + mac + "; stb_lang=en; timezone=" + enc("Europe/Berlin");
                String handshakeUrl = endpoint + "?type=stb&action=handshake&token=&prehash=0&JsHttpRequest=1-xml";
                // The handshake is sent with an empty bearer, so getRaw adds no Authorization
                // header.
                JSONObject handshake = jsonObject(getRaw(handshakeUrl, cookie, "", root, true, 12000, 20000));
                JSONObject js = handshake.optJSONObject("js");
                String token = js == null ? "" : js.optString("token", "").trim();
                if (token.isEmpty()) {
                    throw new Exception("Портал не выдал токен.");
                }
                String bearer = "Bearer " + token;
                // get_profile is called with the new token only for its effect on the portal; the
                // response is discarded.
                try {
                    String profileUrl = endpoint + "?type=stb&action=get_profile&JsHttpRequest=1-xml";
                    getRaw(profileUrl, cookie, bearer, root, true, 12000, 20000);
                } catch (Exception ignored) {
                    // Ошибка profile не мешает использовать полученный токен.
                }
                Session session = new Session(endpoint, root, mac, cookie, bearer, System.currentTimeMillis());
                synchronized (SESSION_CACHE) {
                    SESSION_CACHE.put(key, session);
                }
                return session;
            } catch (Exception e) {
                lastError = e;
            }
        }
        // Only the message of the last endpoint's error survives; its type and cause are not kept.
        throw new Exception(lastError == null ? "Не удалось подключиться к порталу." : lastError.getMessage());
    }

    private String get(String url, Session session, boolean mag, int connectTimeout, int readTimeout) throws Exception {
        return getRaw(url, session.cookie, session.bearer, session.root, mag, connectTimeout, readTimeout);
    }

    private static String getRaw(String url, String cookie, String bearer, String root, boolean mag, int connectTimeout, int readTimeout) throws Exception {
        // Redirects are followed, caching is disabled, and both timeouts are in milliseconds as
        // passed by the caller.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        c.setUseCaches(false);
        // When mag is false, a generic client user agent is sent and X-User-Agent is omitted.
        c.setRequestProperty("User-Agent", mag ? MAG_UA : "MyList-Stalker-Mobile/1.18");
        c.setRequestProperty("Accept", "application/json,*/*");
        if (mag) {
            c.setRequestProperty("X-User-Agent", MAG_X_UA);
        }
        if (root != null && !root.isEmpty()) {
            c.setRequestProperty("Referer", root + "/c/");
        }
        if (cookie != null && !cookie.isEmpty()) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (bearer != null && !bearer.isEmpty()) {
            c.setRequestProperty("Authorization", bearer);
        }
        int code = c.getResponseCode();
        // For status 400 and above the error body is read (or "" if there is no error stream)
        // before the status check throws, so the thrown message carries only the code.
        InputStream stream = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String body = read(stream, 32 * 1024 * 1024);
        // Disconnects after the body is fully read.
        c.disconnect();
        if (code < 200 || code >= 300) {
            throw new Exception("Сервер ответил HTTP " + code);
        }
        return body;
    }

    /**
     * Reads the whole stream as UTF-8 and throws once more than maxChars characters have arrived;
     * the limit counts characters, not bytes. The reader is closed by try-with-resources.
     */
    private static String read(InputStream stream, int maxChars) throws Exception {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int total = 0;
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                total += read;
                if (total > maxChars) {
                    throw new Exception("Ответ портала слишком большой.");
                }
                builder.append(buffer, 0, read);
            }
        }
        return builder.toString();
    }

    /**
     * Used for both genre and channel lists: "js" as the array, then js.data, js.channels, then
     * top-level data; null when none of them is an array.
     */
    private static JSONArray arrayFromJs(JSONObject jsonResponse) {
        if (jsonResponse == null) {
            return null;
        }
        JSONArray direct = jsonResponse.optJSONArray("js");
        if (direct != null) {
            return direct;
        }
        JSONObject js = jsonResponse.optJSONObject("js");
        if (js != null) {
            JSONArray data = js.optJSONArray("data");
            if (data != null) {
                return data;
            }
            JSONArray channels = js.optJSONArray("channels");
            if (channels != null) {
                return channels;
            }
        }
        return jsonResponse.optJSONArray("data");
    }

    private static JSONObject jsonObject(String body) throws Exception {
        // Throws when the body is not a JSON object, for example an HTML error page; callers treat
        // that as a failed attempt.
        return new JSONObject(body);
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    static String normalizeMac(String value) {
        // Example: " 00-1a-79-ab-cd-ef " becomes "00:1A:79:AB:CD:EF". The direct-link marker is
        // kept as it is; anything else that is not six colon-separated hex pairs throws
        // IllegalArgumentException.
        String mac = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', ':');
        if (!mac.matches("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$") && !DIRECT_MAC.equals(mac)) {
            throw new IllegalArgumentException("MAC должен быть вида 00:1A:79:XX:XX:XX");
        }
        return mac;
    }

    private static String normalizeRoot(String value) throws Exception {
        String target = value == null ? "" : value.trim();
        if (!target.matches("(?i)^https?://.+")) {
            throw new Exception("Portal URL должен начинаться с http:// или https://");
        }
        while (target.endsWith("/")) {
            target = target.substring(0, target.length() - 1);
        }
        if (target.endsWith("/server/load.php")) {
            target = target.substring(0, target.length() - "/server/load.php".length());
        } else if (target.endsWith("/portal.php")) {
            target = target.substring(0, target.length() - "/portal.php".length());
        } else if (target.endsWith("/c")) {
            target = target.substring(0, target.length() - 2);
        }
        while (target.endsWith("/")) {
            target = target.substring(0, target.length() - 1);
        }
        return target;
    }

    /**
     * A URL that already ends in load.php or portal.php becomes the only candidate, without going
     * through normalizeRoot. Otherwise the root yields both candidates, load.php first.
     */
    private static List<String> endpoints(String value) throws Exception {
        String target = value == null ? "" : value.trim();
        while (target.endsWith("/")) {
            target = target.substring(0, target.length() - 1);
        }
        List<String> result = new ArrayList<String>();
        if (target.endsWith("/server/load.php") || target.endsWith("/portal.php")) {
            result.add(target);
            return result;
        }
        String root = normalizeRoot(target);
        result.add(root + "/server/load.php");
        result.add(root + "/portal.php");
        return result;
    }

    /**
     * Reverses the two endpoint suffixes; any other string is returned unchanged.
     */
    private static String rootFromEndpoint(String endpoint) {
        if (endpoint.endsWith("/server/load.php")) {
            return endpoint.substring(0, endpoint.length() - "/server/load.php".length());
        }
        if (endpoint.endsWith("/portal.php")) {
            return endpoint.substring(0, endpoint.length() - "/portal.php".length());
        }
        return endpoint;
    }

    /**
     * Candidate fields checked first, in this order, before any other key whose name merely
     * contains an image word.
     */
    private static final String[] LOGO_KEYS = new String[] {
            "logo", "logo_url", "logo_uri", "logo_30x30", "logo_60x60", "logo_120x120", "logo_240x240",
            "channel_logo", "channel_logo_url", "tvg_logo", "tvg-logo", "icon_url", "icon_uri", "icon",
            "image_url", "image_uri", "image", "img", "picture", "pic", "thumbnail", "thumb",
            "poster_url", "poster", "screenshot_uri", "screenshot"
    };

    /**
     * Scans LOGO_KEYS in order, then every other key whose lowercase name contains an image word;
     * the first value that passes looksLikeImageReference becomes the choice. Every non-empty
     * candidate is recorded in seen, in scan order, for the diagnostic text.
     */
    private static LogoChoice findLogo(JSONObject row) {
        if (row == null) {
            return new LogoChoice("", "Поля изображения: объект канала пуст");
        }

        String bestValue = "";
        String bestKey = "";
        Map<String, String> seen = new LinkedHashMap<String, String>();

        for (String key : LOGO_KEYS) {
            if (!row.has(key)) {
                continue;
            }
            String value = cleanJsonString(row.opt(key));
            if (!value.isEmpty()) {
                seen.put(key, value);
            }
            if (bestValue.isEmpty() && looksLikeImageReference(value)) {
                bestValue = value;
                bestKey = key;
            }
        }

        // Дополнительно проверяем все JSON-поля, похожие на изображение: logo/icon/image/thumb/poster и т.п.
        Iterator<String> iterator = row.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Keys already recorded are skipped; a listed key whose value was empty is checked
            // again here but yields empty again.
            if (key == null || seen.containsKey(key)) {
                continue;
            }
            String normalizedKey = key.toLowerCase(Locale.ROOT);
            if (!isImageFieldName(normalizedKey)) {
                continue;
            }
            String value = cleanJsonString(row.opt(key));
            if (!value.isEmpty()) {
                seen.put(key, value);
            }
            if (bestValue.isEmpty() && looksLikeImageReference(value)) {
                bestValue = value;
                bestKey = key;
            }
        }

        // Builds the diagnostic summary. Values longer than 180 characters are cut with an
        // ellipsis, and after the eighth field a trailing ellipsis marker is appended and the
        // listing stops.
        StringBuilder debug = new StringBuilder();
        if (!bestKey.isEmpty()) {
            debug.append("Выбрано поле: ").append(bestKey);
        } else {
            debug.append("Подходящее поле логотипа не найдено");
        }
        if (!seen.isEmpty()) {
            debug.append("; поля: ");
            int count = 0;
            for (Map.Entry<String, String> entry : seen.entrySet()) {
                if (count++ > 0) {
                    debug.append(" | ");
                }
                String shown = entry.getValue();
                if (shown.length() > 180) {
                    shown = shown.substring(0, 180) + "…";
                }
                debug.append(entry.getKey()).append('=').append(shown);
                if (count >= 8) {
                    debug.append(" | …");
                    break;
                }
            }
        } else {
            debug.append("; поля изображения отсутствуют");
        }

        return new LogoChoice(bestValue, debug.toString());
    }

    private static String cleanJsonString(Object value) {
        // Nested objects, arrays and JSON null all count as no value.
        if (value == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof JSONArray) {
            return "";
        }
        String text = String.valueOf(value).trim();
        // The strings "null", "undefined", "false" and "0" are treated as absent, as is blank
        // text.
        if (text.isEmpty() || "null".equalsIgnoreCase(text) || "undefined".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) || "0".equals(text)) {
            return "";
        }
        return text;
    }

    private static boolean isImageFieldName(String key) {
        return key.contains("logo") || key.contains("icon") || key.contains("image") || key.equals("img")
                || key.contains("picture") || key.equals("pic") || key.contains("thumb")
                || key.contains("poster") || key.contains("screenshot");
    }

    /**
     * Accepts absolute and protocol-relative URLs, root-relative paths, anything containing a
     * slash or backslash, and bare file names with an image extension such as "1.png".
     */
    private static boolean looksLikeImageReference(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return false;
        }
        String lower = v.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("//")) {
            return true;
        }
        if (v.startsWith("/")) {
            return true; // относительные пути портала
        }
        // This check must come before the slash test, because "data:image/png;base64,..." contains
        // "/" and would otherwise be accepted.
        if (lower.startsWith("data:image/")) {
            return false; // data:-URI не выбирается, но поле видно в диагностике.
        }
        if (v.contains("/") || v.contains("\\")) {
            return true;
        }
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".bmp") || lower.endsWith(".svg");
    }

    private static final class LogoChoice {
        final String value;
        final String debug;

        LogoChoice(String value, String debug) {
            this.value = value == null ? "" : value.trim();
            this.debug = debug == null ? "" : debug.trim();
        }
    }

    private static String resolveLogo(String root, String logo) {
        if (logo == null || logo.trim().isEmpty()) {
            return "";
        }
        String value = logo.trim();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        try {
            if (value.startsWith("//")) {
                return new URI(root).getScheme() + ":" + value;
            }
            URL base = new URL(root.endsWith("/") ? root : root + "/");
            return new URL(base, value).toString();
        } catch (Exception e) {
            // If URL parsing fails, the value is joined to the root with exactly one slash between
            // them.
            return root + (value.startsWith("/") ? value : ("/" + value));
        }
    }

    private static String stripCommand(String command) {
        String value = command == null ? "" : command.trim();
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("ffmpeg ")) {
            value = value.substring(7).trim();
        } else if (lower.startsWith("ffrt ")) {
            value = value.substring(5).trim();
        } else if (lower.startsWith("auto ")) {
            value = value.substring(5).trim();
        }
        int http = value.indexOf("http://");
        int https = value.indexOf("https://");
        // Picks whichever scheme occurs earlier; if neither occurs, start is -1 and the value is
        // left as is.
        int start = https >= 0 && (http < 0 || https < http) ? https : http;
        if (start > 0) {
            value = value.substring(start).trim();
        }
        int space = value.indexOf(' ');
        return space > 0 ? value.substring(0, space).trim() : value;
    }

    /**
     * A blank name counts as a divider. Because && binds tighter than ||, a name is a divider when
     * it both starts and ends with three or more dash, equals, star, underscore, bullet or space
     * characters, or when it starts with "-=" or ends with "=-". "--- Sports ---" and "-= News"
     * are dividers; "News ---" is not.
     */
    private static boolean isSeparator(String name) {
        String value = name == null ? "" : name.trim();
        if (value.isEmpty()) {
            return true;
        }
        return value.matches("^[-=*_•·\\s]{3,}.*")
                && value.matches(".*[-=*_•·\\s]{3,}$")
                || value.startsWith("-=")
                || value.endsWith("=-");
    }

    /**
     * Numbers are truncated by longValue (12.9 gives 12). Strings must parse as a whole long, so
     * "12.5", a missing key (read as "null") or any other text yields the fallback.
     */
    private static long longVal(JSONObject row, String key, long fallback) {
        if (row == null) {
            return fallback;
        }
        Object value = row.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Returns the first non-blank argument, trimmed, or "" if all are blank; callers chain field
     * fallbacks and end with a default label.
     */
    private static String first(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Holds what later requests need: the endpoint for queries, the root for Referer and logo
     * resolution, the cookie carrying the MAC, the "Bearer <token>" value, and the creation time
     * for the TTL check.
     */
    private static final class Session {
        final String endpoint;
        final String root;
        final String mac;
        final String cookie;
        final String bearer;
        final long createdAt;

        Session(String endpoint, String root, String mac, String cookie, String bearer, long createdAt) {
            this.endpoint = endpoint;
            this.root = root;
            this.mac = mac;
            this.cookie = cookie;
            this.bearer = bearer;
            this.createdAt = createdAt;
        }
    }

    /**
     * Holds the programmes as stored by loadEpg together with loadedAt, which peekEpg compares
     * against the TTL.
     */
    private static final class EpgCacheEntry {
        final List<Models.Program> programs;
        final long loadedAt;

        EpgCacheEntry(List<Models.Program> programs, long loadedAt) {
            this.programs = programs;
            this.loadedAt = loadedAt;
        }
    }

}
