/*
 * Loads channel logos into ImageViews off the main thread. It uses the given logo URL when there
 * is one, or else a list of CDN URLs guessed from the channel name and group. load() tags the view
 * with a cache key, serves hits from an access-ordered LRU map, and skips keys already known to
 * fail. It lets one worker per key run, and later callers re-check after a delay. Workers try each
 * candidate through download(), store the first decoded bitmap and post it to the main thread.
 * clear() bumps a generation counter, and successful loads started before the bump are neither
 * cached nor shown.
 */
package at.mylist.stalker.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Ленивая загрузка логотипов каналов: одна задача на ключ, LRU-кэш на 300 картинок,
 * ключи без результата запоминаются и повторно не загружаются.
 * Если URL логотипа нет, адрес на CDN подбирается по названию канала и стране.
 */
final class LogoLoader {
    /**
     * Process-wide instance returned by get(), so all views share one pool, cache and negative
     * set.
     */
    private static final LogoLoader INSTANCE = new LogoLoader();
    private static final String LOGO_CDN = "https://cdn.jsdelivr.net/gh/tv-logo/tv-logos@main/";
    /**
     * Matches season/episode tags such as "S01E05" as whole words in any case; isSafeLinearChannel
     * uses it to reject episode titles.
     */
    private static final Pattern EPISODE = Pattern.compile("(?i)\\bS\\d{1,2}E\\d{1,3}\\b");
    /**
     * Matches any four-digit year from 1900 to 2099 anywhere in the text; it is only consulted
     * when the name also has a bracket or parenthesis.
     */
    private static final Pattern YEAR = Pattern.compile("(?:19|20)\\d{2}");

    static LogoLoader get() {
        return INSTANCE;
    }

    /**
     * Four workers, so at most four logo downloads run at once and further tasks wait in the pool
     * queue.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    /**
     * Posts results and delayed re-checks to the UI thread, where the ImageView is touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Starts at 1; each worker captures the value when it is queued and compares it again before
     * caching and before showing its bitmap.
     */
    private final AtomicInteger generation = new AtomicInteger(1);
    /**
     * Keys that currently have a worker; a false return from add() is what marks a duplicate
     * request.
     */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Access order (true) makes get() move an entry to the end, so once a put makes the size 301
     * the least recently used entry is evicted. LinkedHashMap is not synchronized, so every access
     * locks on the map itself.
     */
    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(300, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 300;
        }
    };
    /**
     * Keys for which every candidate failed; load() returns early for them until clear() empties
     * the set.
     */
    private final Set<String> negativeCache = Collections.synchronizedSet(new HashSet<String>());

    /** Сбрасывает кэши; результаты уже запущенных загрузок игнорируются. */
    void clear() {
        // Bumped before the maps are emptied, so a worker that checks the generation after this
        // point skips its put instead of refilling the fresh cache.
        generation.incrementAndGet();
        synchronized (cache) {
            cache.clear();
        }
        // Emptying pending lets the next load of a key start a new worker even while an older one
        // is still running.
        pending.clear();
        negativeCache.clear();
    }

    /**
     * Calls target directly, so it runs on the main thread; the delayed re-check below re-enters
     * it there through the handler.
     */
    void load(final String channelName,
              final String groupTitle,
              final String provider,
              final String logoUrl,
              final String sourceUrl,
              final String cacheScope,
              final Map<String, String> playbackHeaders,
              final ImageView target) {
        // Only spaces are percent-encoded; every other character is passed to the URL unchanged.
        final String url = logoUrl == null ? "" : logoUrl.trim().replace(" ", "%20");
        // A blank name becomes the placeholder "Канал", which still goes through the fallback
        // filters and country detection.
        final String safeName = channelName == null || channelName.trim().isEmpty() ? "Канал" : channelName.trim();
        final String safeGroup = groupTitle == null ? "" : groupTitle.trim();
        final List<String> candidates = new ArrayList<>();
        // An explicit URL is the only candidate; guessed CDN URLs are tried only when no URL was
        // given.
        if (!url.isEmpty()) {
            candidates.add(url);
        } else {
            candidates.addAll(fallbackCandidates(safeName, safeGroup));
        }
        final String key;
        if (!url.isEmpty()) {
            key = url + "|" + (cacheScope == null ? "" : cacheScope);
        } else {
            // Ключ подобранного логотипа зависит только от названия и группы.
            key = "fallback|" + safeName.toLowerCase(Locale.ROOT) + "|" + safeGroup.toLowerCase(Locale.ROOT);
        }
        // The tag records which key this view currently wants; every asynchronous callback
        // compares against it, so a rebound view never gets a logo meant for its previous channel.
        target.setTag(key);
        // Cleared first so the view shows nothing while loading or when no logo is found, rather
        // than the image it held before.
        target.setImageDrawable(null);

        Bitmap cached;
        synchronized (cache) {
            cached = cache.get(key);
        }
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        // No candidates (for example, fallback filtering rejected the name) or a known failure:
        // the view stays empty and no request is made.
        if (candidates.isEmpty() || negativeCache.contains(key)) {
            return;
        }
        if (!pending.add(key)) {
            // Такой ключ уже загружается — проверим результат позже.
            main.postDelayed(() -> {
                if (!key.equals(target.getTag())) return;
                Bitmap ready;
                synchronized (cache) {
                    ready = cache.get(key);
                }
                if (ready != null) {
                    target.setImageBitmap(ready);
                } else if (!negativeCache.contains(key)) {
                    load(channelName, groupTitle, provider, logoUrl,
                            sourceUrl, cacheScope, playbackHeaders, target);
                }
            }, 350);
            return;
        }

        // Captured on the caller's thread before queuing, so a clear() that happens while the task
        // waits in the queue still marks its result as stale.
        final int requestGeneration = generation.get();
        io.execute(() -> {
            Bitmap bitmap = null;
            try {
                // Candidates are tried in list order and the first one that decodes wins; later
                // ones are never requested.
                for (String candidate : candidates) {
                    bitmap = download(candidate, sourceUrl, playbackHeaders);
                    if (bitmap != null) {
                        break;
                    }
                }
            } finally {
                // Done in finally so an error thrown out of the loop cannot leave the key in
                // pending, which would keep waiting views polling.
                pending.remove(key);
            }
            if (bitmap == null) {
                // A failure is recorded only if no clear() came since the request, checked under
                // the set's lock, and it stops any later load() of this key from making requests.
                synchronized (negativeCache) {
                    if (generation.get() == requestGeneration) negativeCache.add(key);
                }
                return;
            }
            synchronized (cache) {
                // Checked under the cache lock, so a clear() that starts after this check empties
                // the cache only once the put is done.
                if (generation.get() != requestGeneration) {
                    return; // кэш сброшен, результат устарел
                }
                cache.put(key, bitmap);
            }
            final Bitmap result = bitmap;
            main.post(() -> {
                // Checked again on the main thread because clear() or a rebind of the view can
                // happen between the post and its run.
                if (generation.get() == requestGeneration && key.equals(target.getTag())) {
                    target.setImageBitmap(result);
                }
            });
        });
    }

    /**
     * Returns a decoded bitmap, or null on any exception, a non-2xx status, a non-image content
     * type, a redirect without Location, or after five redirect hops.
     */
    private Bitmap download(String source, String referer, Map<String, String> playbackHeaders) {
        String currentUrl = source;
        for (int redirect = 0; redirect < 5; redirect++) {
            HttpURLConnection connection = null;
            try {
                URL current = new URL(currentUrl);
                connection = (HttpURLConnection) current.openConnection();
                connection.setConnectTimeout(6500);
                connection.setReadTimeout(9000);
                // Redirects are followed by hand so the host check for credential headers is
                // redone on every hop.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(true);
                boolean hasUserAgent = false;
                // Cookie and Authorization from the playback headers are sent only while the
                // current hop's host equals the source URL's host; after a redirect to another
                // host they are dropped.
                boolean sameHost = sameHost(referer, currentUrl);
                if (playbackHeaders != null) {
                    for (Map.Entry<String, String> header : playbackHeaders.entrySet()) {
                        String name = header.getKey();
                        String value = header.getValue();
                        // Entries with a null or blank name or value are skipped rather than sent
                        // as empty headers.
                        if (name == null || value == null || name.trim().isEmpty() || value.trim().isEmpty()) {
                            continue;
                        }
                        if (!sameHost && ("Cookie".equalsIgnoreCase(name) || "Authorization".equalsIgnoreCase(name))) {
                            continue;
                        }
                        connection.setRequestProperty(name, value);
                        if ("User-Agent".equalsIgnoreCase(name)) {
                            hasUserAgent = true;
                        }
                    }
                }
                // Applied only when the playback headers supplied no User-Agent of their own.
                if (!hasUserAgent) {
                    connection.setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG254 stbapp ver: 4 rev: 2721 Mobile Safari/533.3"
                    );
                }
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) {
                        return null;
                    }
                    currentUrl = new URL(current, location.trim()).toString();
                    continue;
                }
                // Any other status outside 200–299, including 304 and 1xx, ends the attempt with
                // null.
                if (status < 200 || status >= 300) {
                    return null;
                }
                String contentType = connection.getContentType();
                // A missing content type is accepted and left to the decoder; "IMAGE/PNG" passes
                // through lowercasing, while "text/html" is rejected.
                if (contentType != null && !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                    return null;
                }
                try (InputStream input = connection.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, which the worker treats
                    // like a failed candidate.
                    return BitmapFactory.decodeStream(input);
                }
            } catch (Exception ignored) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached only when all five hops were redirects.
        return null;
    }

    /**
     * Адреса логотипа на CDN tv-logos по названию канала и стране;
     * фильмы, сериалы и VOD пропускаются.
     */
    private static List<String> fallbackCandidates(String channelName, String groupTitle) {
        ArrayList<String> out = new ArrayList<>();
        // Rejected names and undetected countries yield an empty list, so load() makes no request
        // for them.
        if (!isSafeLinearChannel(channelName, groupTitle)) return out;
        Country country = detectCountry(channelName, groupTitle);
        if (country == null) return out;

        String cleanName = cleanChannelName(channelName, country.code);
        String base = slugify(cleanName);
        // Slugs shorter than two characters are too vague to guess from. Example: "SVT 1 HD" in
        // group "Sweden" cleans to "SVT 1" and slugs to "svt-1".
        if (base.isEmpty() || base.length() < 2) return out;

        addCandidate(out, country, base);

        // Слитный вариант: tv-1 -> tv1.
        String joined = base.replaceAll("([a-z])-(\\d)", "$1$2");
        // For "svt-1" this adds "svt1"; the regex only joins a hyphen between a letter and a
        // digit.
        if (!joined.equals(base)) addCandidate(out, country, joined);

        // Раздельный вариант: tv1 -> tv-1.
        String split = base.replaceAll("([a-z])(\\d)", "$1-$2");
        // Skipped when it repeats base or joined; for "svt-1" no letter directly precedes a digit,
        // so split equals base and nothing is added.
        if (!split.equals(base) && !split.equals(joined)) addCandidate(out, country, split);

        String alias = exactAlias(cleanName, country.code);
        // For "SVT 1" the alias "svt1" equals joined, so addCandidate drops it and the list ends
        // as [.../svt-1-se.png, .../svt1-se.png].
        if (!alias.isEmpty() && !alias.equals(base)) addCandidate(out, country, alias);
        return out;
    }

    private static void addCandidate(List<String> out, Country country, String slug) {
        // Builds CDN base + country folder + "/" + slug + "-" + code + ".png", e.g.
        // ".../countries/germany/das-erste-de.png".
        String url = LOGO_CDN + country.path + "/" + slug + "-" + country.code + ".png";
        // Duplicates are ignored, so order of first insertion decides the order in which
        // download() tries them.
        if (!out.contains(url)) out.add(url);
    }

    /**
     * Rejects empty names, names over 55 characters, episode tags, bracketed years, and movie,
     * series and VOD words in the name or group (including Russian group words), plus "n1 play "
     * titles that contain " - ".
     */
    private static boolean isSafeLinearChannel(String channelName, String groupTitle) {
        String name = channelName == null ? "" : channelName.trim();
        String lower = name.toLowerCase(Locale.ROOT);
        String group = groupTitle == null ? "" : groupTitle.toLowerCase(Locale.ROOT);
        if (name.isEmpty() || name.length() > 55) return false;
        if (EPISODE.matcher(name).find()) return false;
        // "News (2021)" is rejected, but "Channel 2021" passes because it has no bracket or
        // parenthesis.
        if ((lower.contains("[") || lower.contains("(")) && YEAR.matcher(lower).find()) return false;
        if (lower.contains("only on 4k") || lower.contains("flying over ")
                || lower.contains("movie") || lower.contains("cinema")
                || lower.contains("series:") || lower.contains("vod:") || group.contains("vod")
                || group.contains("movie") || group.contains("series")
                || group.contains("фильм") || group.contains("сериал")) return false;
        if (lower.startsWith("n1 play ") && lower.contains(" - ")) return false;
        return true;
    }

    /**
     * "Das Erste HD | DE" with code "de" loses the pipe, then "HD", then the final "DE", and
     * collapses to "Das Erste".
     */
    private static String cleanChannelName(String name, String countryCode) {
        String value = name == null ? "" : name;
        value = value.replaceAll("\\[[^\\]]*]", " ");
        value = value.replaceAll("\\([^)]*\\)", " ");
        value = value.replace('|', ' ').replace('_', ' ');
        value = value.replaceAll("(?i)\\b(?:UHD|FHD|FULL\\s*HD|HD|SD|4K|8K|HEVC|H265|H264|50FPS|60FPS|LIVE)\\b", " ");
        // The country token is removed only when it is the very last characters of the string; the
        // same word elsewhere in the name stays.
        value = value.replaceAll("(?i)\\b(?:" + Pattern.quote(countryCode)
                + "|SWE|SVERIGE|RUS|RUSSIA|DEU|GER|GERMANY|TUR|TURKEY|USA|UK)\\b$", " ");
        return value.replaceAll("\\s+", " ").trim();
    }

    /**
     * Transliterates Cyrillic, strips accents via NFD, spells out "&" and "+", and turns each run
     * of other characters into one hyphen, e.g. "Canal+ Sport" becomes "canal-plus-sport" and
     * "Türkiye" becomes "turkiye".
     */
    private static String slugify(String value) {
        String transliterated = transliterateCyrillic(value == null ? "" : value);
        String normalized = Normalizer.normalize(transliterated, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replace("&", " and ")
                .replace("+", " plus ")
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "")
                .replaceAll("-+", "-");
        return normalized;
    }

    /**
     * Matches whole cleaned names only, for "se" and "ru"; "ё" is folded to "е" first, and ""
     * means no alias.
     */
    private static String exactAlias(String cleanName, String countryCode) {
        String lower = cleanName == null ? "" : cleanName.trim().toLowerCase(Locale.ROOT).replace('ё', 'е');
        if ("se".equals(countryCode)) {
            if (lower.matches("svt\\s*1")) return "svt1";
            if (lower.matches("svt\\s*2")) return "svt2";
        }
        if ("ru".equals(countryCode)) {
            if (lower.equals("первый канал") || lower.equals("1 канал")) return "channel-one";
            if (lower.equals("пятый канал") || lower.equals("5 канал")) return "channel-5";
            if (lower.equals("нтв")) return "ntv";
            if (lower.equals("пятница")) return "pyatnitsa";
            if (lower.equals("домашний")) return "domashniy";
            if (lower.equals("карусель")) return "karusel";
            if (lower.equals("матч тв") || lower.equals("матч!")) return "match";
        }
        return "";
    }

    /**
     * Searches group plus name, and the first country in this fixed order wins. Two-letter tokens
     * only match as standalone words: group "UK Sports" matches " uk ", but "ukraine" would not
     * match " uk ".
     */
    private static Country detectCountry(String channelName, String groupTitle) {
        String text = ((groupTitle == null ? "" : groupTitle) + " " + (channelName == null ? "" : channelName))
                .toLowerCase(Locale.ROOT);
        if (containsAny(text, "sweden", "sverige", "svensk", " swedish", " se ", " swe ")) {
            return new Country("se", "countries/nordic/sweden");
        }
        if (containsAny(text, "germany", "deutsch", "deutschland", " de ", " ger ")) {
            return new Country("de", "countries/germany");
        }
        if (containsAny(text, "russia", "russian", "россия", "русск", " ru ", " rus ")) {
            return new Country("ru", "countries/russia");
        }
        if (containsAny(text, "turkey", "turkiye", "türkiye", "turkish", "türk", " tr ", " tur ")) {
            return new Country("tr", "countries/turkey");
        }
        if (containsAny(text, "united kingdom", "british", " uk ", " gb ")) {
            return new Country("uk", "countries/united-kingdom");
        }
        if (containsAny(text, "united states", " usa ", " us ")) {
            return new Country("us", "countries/united-states");
        }
        if (containsAny(text, "ukraine", "украина", "україн", " ua ")) {
            return new Country("ua", "countries/ukraine");
        }
        if (containsAny(text, "poland", "polska", " polski", " pl ")) {
            return new Country("pl", "countries/poland");
        }
        if (containsAny(text, "france", "français", " french", " fr ")) {
            return new Country("fr", "countries/france");
        }
        if (containsAny(text, "italy", "italia", " italian", " it ")) {
            return new Country("it", "countries/italy");
        }
        if (containsAny(text, "spain", "españa", "spanish", " es ")) {
            return new Country("es", "countries/spain");
        }
        if (containsAny(text, "netherlands", "nederland", "dutch", " nl ")) {
            return new Country("nl", "countries/netherlands");
        }
        if (containsAny(text, "norway", "norge", "norwegian", " no ")) {
            return new Country("no", "countries/norway");
        }
        if (containsAny(text, "denmark", "danmark", "danish", " dk ")) {
            return new Country("dk", "countries/denmark");
        }
        if (containsAny(text, "finland", "suomi", "finnish", " fi ")) {
            return new Country("fi", "countries/finland");
        }
        return null;
    }

    private static boolean containsAny(String text, String... needles) {
        // Turns every run of non-letter, non-digit characters into a space and pads both ends, so
        // "SE: Kanal 5" becomes " se kanal 5 " and a token such as " se " also matches at the
        // start or end.
        String normalized = " " + text.replaceAll("[^\\p{L}\\p{N}]+", " ").replaceAll("\\s+", " ").trim() + " ";
        for (String needle : needles) {
            if (normalized.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Lowercases the whole string first, drops hard and soft signs, and keeps unmapped characters,
     * e.g. "Пятница" becomes "pyatnitsa".
     */
    private static String transliterateCyrillic(String value) {
        StringBuilder out = new StringBuilder();
        for (char ch : value.toLowerCase(Locale.ROOT).toCharArray()) {
            switch (ch) {
                case 'а': out.append("a"); break;
                case 'б': out.append("b"); break;
                case 'в': out.append("v"); break;
                case 'г': out.append("g"); break;
                case 'д': out.append("d"); break;
                case 'е':
                case 'ё': out.append("e"); break;
                case 'ж': out.append("zh"); break;
                case 'з': out.append("z"); break;
                case 'и': out.append("i"); break;
                case 'й': out.append("y"); break;
                case 'к': out.append("k"); break;
                case 'л': out.append("l"); break;
                case 'м': out.append("m"); break;
                case 'н': out.append("n"); break;
                case 'о': out.append("o"); break;
                case 'п': out.append("p"); break;
                case 'р': out.append("r"); break;
                case 'с': out.append("s"); break;
                case 'т': out.append("t"); break;
                case 'у': out.append("u"); break;
                case 'ф': out.append("f"); break;
                case 'х': out.append("kh"); break;
                case 'ц': out.append("ts"); break;
                case 'ч': out.append("ch"); break;
                case 'ш': out.append("sh"); break;
                case 'щ': out.append("sch"); break;
                case 'ъ':
                case 'ь': break;
                case 'ы': out.append("y"); break;
                case 'э': out.append("e"); break;
                case 'ю': out.append("yu"); break;
                case 'я': out.append("ya"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Compares hosts case-insensitively; any parse failure, including a null source URL, gives
     * false, so credential headers are withheld.
     */
    private static boolean sameHost(String first, String second) {
        try {
            String firstHost = new URL(first).getHost();
            String secondHost = new URL(second).getHost();
            return firstHost != null && secondHost != null && firstHost.equalsIgnoreCase(secondHost);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * code is the file-name suffix and selects the name cleaning and aliases; path is the CDN
     * folder for that country.
     */
    private static final class Country {
        final String code;
        final String path;

        Country(String code, String path) {
            this.code = code;
            this.path = path;
        }
    }
}
