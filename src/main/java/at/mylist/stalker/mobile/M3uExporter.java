/*
 * Builds an M3U playlist text from a portal's channel list after applying the editor's changes.
 * build first drops hidden, deleted and purged channels and categories. It sorts the rest by
 * category order, per-channel order and name, then resolves each stream URL on a pool of up to
 * four threads. Results are collected in sorted order and progress is reported along the way. A
 * shared cancel flag is checked both inside the tasks and in the collecting loop, and entries
 * whose resolve throws are counted as failed and left out of the text.
 */
package at.mylist.stalker.mobile;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

final class M3uExporter {

    /**
     * Receives running counts while results are collected; ok plus failed always equals done.
     */
    interface Progress {
        void onProgress(int done, int total, int ok, int failed);
    }

    /**
     * Finished playlist text plus counts; total is the number of channels that survived filtering,
     * failed ones included.
     */
    static final class Result {
        final String text;
        final int total;
        final int ok;
        final int failed;

        Result(String text, int total, int ok, int failed) {
            this.text = text;
            this.total = total;
            this.ok = ok;
            this.failed = failed;
        }
    }

    /**
     * Throws when nothing survives filtering, when cancelled during collection, or when no stream
     * resolves; a single task's exception is not rethrown.
     */
    static Result build(
            String playlistUrl,
            String mac,
            List<Models.Channel> allChannels,
            EditorStore store,
            String portalId,
            Progress progress,
            AtomicBoolean cancelled
    ) throws Exception {
        // Собираем плейлист с учётом правок: свои группы, переименования,
        // порядок каналов и категорий, без скрытых и удалённых каналов и категорий.
        List<Item> source = new ArrayList<>();
        // Maps each channel key to its position in allChannels, and with duplicate keys the last
        // position wins. That position is the default handed to orderValue below.
        Map<String, Integer> original = new HashMap<>();
        for (int i = 0; i < allChannels.size(); i++) {
            original.put(EditorStore.channelKey(allChannels.get(i)), i);
        }
        for (Models.Channel base : allChannels) {
            EditorStore.Edit edit = store.getEdit(portalId, base);
            String group = store.effectiveGroup(portalId, base);
            if (edit.hidden || edit.deleted || edit.purged || store.isCategoryHidden(portalId, group) || store.isCategoryDeleted(portalId, group) || store.isCategoryPurged(portalId, group)) {
                continue;
            }
            int order = store.orderValue(portalId, base, original.getOrDefault(EditorStore.channelKey(base), 0));
            source.add(new Item(base, store.effectiveName(portalId, base), group, order));
        }
        // Sort key is category rank, then order value, then name ignoring case, so channels with
        // equal order fall back to alphabetical.
        source.sort((a, b) -> {
            int byCategory = compareCategory(store, portalId, a.group, b.group);
            if (byCategory != 0) return byCategory;
            int byOrder = Integer.compare(a.order, b.order);
            if (byOrder != 0) return byOrder;
            return a.name.compareToIgnoreCase(b.name);
        });
        if (source.isEmpty()) {
            throw new Exception("В плейлисте нет каналов для сохранения.");
        }

        int total = source.size();
        // One thread per channel, up to four. total is at least 1 here because the empty case
        // threw above, so 3 channels give 3 threads.
        int workers = Math.min(4, Math.max(1, total));
        ExecutorService executor = Executors.newFixedThreadPool(workers);
        List<Future<Line>> jobs = new ArrayList<>();

        for (int i = 0; i < source.size(); i++) {
            Item item = source.get(i);
            final int index = i;
            jobs.add(executor.submit(new Callable<Line>() {
                @Override
                public Line call() {
                    // A task that starts after cancellation skips the network call and returns a
                    // failed line.
                    if (cancelled != null && cancelled.get()) {
                        return new Line(index, "", false);
                    }
                    try {
                        // Each task uses its own StalkerClient instance.
                        StalkerClient.ResolvedStream resolved = new StalkerClient().resolveStream(playlistUrl, mac, item.channel.cmd, false);
                        String streamUrl = withHeaders(resolved.url, resolved.headers);

                        StringBuilder out = new StringBuilder();
                        out.append("#EXTINF:-1");
                        attr(out, "tvg-id", item.channel.id);
                        attr(out, "tvg-name", item.name);
                        attr(out, "tvg-logo", item.channel.logo);
                        attr(out, "group-title", item.group);
                        out.append(',').append(cleanLine(item.name)).append('\n');
                        out.append(streamUrl).append('\n');
                        return new Line(index, out.toString(), true);
                    } catch (Exception ignored) {
                        return new Line(index, "", false);
                    }
                }
            }));
        }

        // Indexed by sorted position, so output keeps the sort order however tasks finish; failed
        // slots stay null and are skipped below.
        String[] results = new String[total];
        int ok = 0;
        int failed = 0;
        try {
            for (int i = 0; i < jobs.size(); i++) {
                if (cancelled != null && cancelled.get()) {
                    throw new Exception("Создание M3U отменено.");
                }
                // Blocks on futures in submission order, so counts advance in sorted order even if
                // later tasks finish first.
                Line line = jobs.get(i).get();
                if (line.ok) {
                    results[line.index] = line.text;
                    ok++;
                } else {
                    failed++;
                }
                // Reports every tenth result and the last one, so 25 channels give calls at 10, 20
                // and 25.
                if (progress != null && (i == jobs.size() - 1 || (i + 1) % 10 == 0)) {
                    progress.onProgress(i + 1, total, ok, failed);
                }
            }
        } finally {
            // Runs on success, cancellation or error, interrupting tasks still running and
            // dropping queued ones.
            executor.shutdownNow();
        }

        // Output holding only the header is treated as failure.
        if (ok == 0) {
            throw new Exception("Не удалось получить ни одной рабочей ссылки для M3U.");
        }

        // Capacity guess of 180 chars per working entry, at least 1024.
        StringBuilder playlist = new StringBuilder(Math.max(1024, ok * 180));
        playlist.append("#EXTM3U\n");
        for (String line : results) {
            if (line != null && !line.isEmpty()) {
                playlist.append(line);
            }
        }
        return new Result(playlist.toString(), total, ok, failed);
    }

    /**
     * Categories listed in the custom order come first by their index, and unlisted ones come
     * after them. When neither is listed, or both match, names are compared ignoring case. With
     * order [News, Sport], "sport" sorts before "Kids".
     */
    private static int compareCategory(EditorStore store, String portalId, String a, String b) {
        List<String> order = store.categoryOrder(portalId);
        int ai = indexIgnoreCase(order, a);
        int bi = indexIgnoreCase(order, b);
        if (ai >= 0 || bi >= 0) {
            int byCustom = Integer.compare(ai < 0 ? Integer.MAX_VALUE : ai, bi < 0 ? Integer.MAX_VALUE : bi);
            if (byCustom != 0) return byCustom;
        }
        return a.compareToIgnoreCase(b);
    }

    private static int indexIgnoreCase(List<String> values, String value) {
        if (values == null || value == null) return -1;
        for (int i = 0; i < values.size(); i++) {
            if (value.equalsIgnoreCase(values.get(i))) return i;
        }
        return -1;
    }

    /**
     * Skips blank values, so a channel with no logo gets no tvg-logo attribute.
     */
    private static void attr(StringBuilder out, String name, String value) {
        if (value == null || value.trim().isEmpty()) return;
        out.append(' ').append(name).append("=\"").append(escape(value.trim())).append('"');
    }

    /**
     * Turns double quotes into single quotes and line breaks into spaces, so a value cannot end
     * its quoted attribute or split the #EXTINF line; a"b becomes a'b.
     */
    private static String escape(String value) {
        return value.replace("\"", "'")
                .replace("\r", " ")
                .replace("\n", " ");
    }

    private static String cleanLine(String value) {
        return value == null ? "Канал" : value.replace("\r", " ").replace("\n", " ").trim();
    }

    /**
     * Appends the four known headers after a | as name=value pairs joined by &, in fixed order,
     * and drops any other headers. A User-Agent of "X Y" gives url|User-Agent=X+Y. Without any
     * non-blank known header the url is returned unchanged.
     */
    private static String withHeaders(String url, Map<String, String> headers) {
        if (url == null) return "";
        if (headers == null || headers.isEmpty()) return url;
        StringBuilder out = new StringBuilder();
        appendHeader(out, "User-Agent", headers.get("User-Agent"));
        appendHeader(out, "Referer", headers.get("Referer"));
        appendHeader(out, "Cookie", headers.get("Cookie"));
        appendHeader(out, "Authorization", headers.get("Authorization"));
        if (out.length() == 0) return url;
        return url + "|" + out.toString();
    }

    private static void appendHeader(StringBuilder out, String name, String value) {
        if (value == null || value.trim().isEmpty()) return;
        if (out.length() > 0) out.append('&');
        out.append(name).append('=').append(urlEncode(value.trim()));
    }

    /**
     * An encoding failure yields an empty value rather than aborting the entry.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A channel that passed filtering, with its effective name, group and sort order.
     */
    private static final class Item {
        final Models.Channel channel;
        final String name;
        final String group;
        final int order;

        Item(Models.Channel channel, String name, String group, int order) {
            this.channel = channel;
            this.name = name;
            this.group = group;
            this.order = order;
        }
    }

    /**
     * One task's outcome, where index is the channel's position in the sorted list.
     */
    private static final class Line {
        final int index;
        final String text;
        final boolean ok;

        Line(int index, String text, boolean ok) {
            this.index = index;
            this.text = text;
            this.ok = ok;
        }
    }
}
