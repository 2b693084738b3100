/*
 * Calls the app's non-UI classes directly and checks their results and the messages they fail
 * with. These are the portal and direct-playlist clients, the M3U parser and exporter, the editor
 * store on a real shared-preferences file, and the playback and editor sessions. Portal and EPG
 * calls go to the stub server at base, and the rest works on literal text and channels. fails
 * holds the shared pattern: the action must throw, and its message must contain the expected text.
 */
package at.mylist.stalker.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: clients, M3U parsing, editor store, export, sessions. */
public class RulesTest extends AppTest {
    /**
     * The MAC value that marks a source as a direct link rather than a portal; normalizeMac turns
     * "__direct_m3u__" into it.
     */
    private static final String DIRECT = StalkerClient.DIRECT_MAC;

    /**
     * Passes only when action throws an Exception whose message contains message. If the action
     * returns, fail throws an AssertionError, which is not an Exception and so escapes the catch.
     */
    private static void fails(String message, ThrowingRunnable action) {
        try {
            action.run();
            fail("expected: " + message);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so lambdas calling the clients fit
     * fails.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void macAndPortalAddressesAreNormalized() throws Exception {
        assertEquals("00:1A:79:AB:CD:EF", StalkerClient.normalizeMac(" 00-1a-79-ab-cd-ef "));
        assertEquals(DIRECT, StalkerClient.normalizeMac("__direct_m3u__"));
        fails("MAC должен быть вида", () -> StalkerClient.normalizeMac("00:1A:79"));
        for (String portal : Arrays.asList(base + "/c/", base + "/portal.php", base + "//")) {
            Models.PortalData data = new StalkerClient().loadPortal(portal, MAC);
            assertEquals(5, data.channels.size());
            assertEquals("Новости", data.channels.get(0).group);
            assertEquals(base + "/logo/1.png", data.channels.get(0).logo);
        }
        // An address without a scheme is refused with a message.
        fails("Portal URL должен начинаться с http://", () -> new StalkerClient().loadPortal("localhost/c/", MAC));
    }

    @Test
    public void streamsResolveWithHeadersAndForceAddsAuthorization() throws Exception {
        StalkerClient client = new StalkerClient();
        StalkerClient.ResolvedStream plain = client.resolveStream(base + "/c/", MAC, "ffrt local://ch/1", false);
        assertTrue(plain.url, plain.url.startsWith(base + "/stream/1.ts?token="));
        assertTrue(plain.headers.get("Cookie").startsWith("mac=" + MAC));
        assertFalse(plain.headers.containsKey("Authorization"));
        assertTrue(client.resolveStream(base + "/c/", MAC, "ffrt local://ch/1", true).headers.get("Authorization").startsWith("Bearer "));
        fails("Портал не создал ссылку потока.", () -> client.resolveStream(base + "/c/", MAC, "ffrt local://ch/5", false));
        fails("У канала отсутствует команда запуска.", () -> client.resolveStream(base + "/c/", MAC, " ", false));

        // For a direct source, the text after '|' becomes headers: percent escapes are decoded,
        // 'referrer' becomes Referer and the unknown X is dropped. Without '|', a default VLC
        // User-Agent is set, and a non-http scheme is refused.
        StalkerClient.ResolvedStream direct = client.resolveStream("http://list", DIRECT, "http://cdn/a.ts|User-Agent=My%20UA&referrer=http://r/&X=1", false);
        assertEquals("http://cdn/a.ts", direct.url);
        assertEquals("{User-Agent=My UA, Referer=http://r/}", direct.headers.toString());
        assertEquals("VLC/3.0.20 LibVLC/3.0.20", client.resolveStream("http://list", DIRECT, "https://cdn/b.m3u8", false).headers.get("User-Agent"));
        fails("должна начинаться с http://", () -> client.resolveStream("http://list", DIRECT, "rtmp://cdn/c", false));
    }

    @Test
    public void epgIsLoadedSortedAndCached() throws Exception {
        StalkerClient client = new StalkerClient();
        // peekEpg answers only from the cache: it is null before loadEpg and holds the four
        // programmes after it.
        assertNull(client.peekEpg(base + "/c/", MAC, "2"));
        List<Models.Program> programs = client.loadEpg(base + "/c/", MAC, "2");
        assertEquals(4, programs.size());
        // Programmes come back sorted by start, and each stop equals the next start.
        assertTrue(programs.get(0).start < programs.get(1).start && programs.get(0).stop == programs.get(1).start);
        assertTrue(programs.get(1).title.startsWith("Второй Новостной: выпуск"));
        assertEquals(4, client.peekEpg(base + "/c/", MAC, "2").size());
        // A direct source has no EPG and gets an empty list, not an error.
        assertTrue(client.loadEpg(base + "/playlist.m3u", DIRECT, "2").isEmpty());
    }

    @Test
    public void m3uParsingReadsEntriesGroupsHeadersAndRelativeAddresses() throws Exception {
        // The text opens with a byte-order mark that the parser must skip to see the first
        // #EXTINF. The first entry tests five rules: tvg-id becomes the id, tvg-name is
        // HTML-unescaped, and #EXTGRP overrides group-title. Relative logo and stream paths
        // resolve against the list's folder. #EXTVLCOPT options are appended after '|' as
        // form-encoded headers.
        String text = "\uFEFF#EXTINF:-1 tvg-id=\"a\" tvg-name=\"Name &amp; Co\" group-title=\"G1\" tvg-logo=\"logo/a.png\",\n"
                + "#EXTGRP:Override\n#EXTVLCOPT:http-user-agent=Agent X\n#EXTVLCOPT:http-referrer=http://ref/\nstreams/a.m3u8\n"
                + "#EXTINF:-1,Lost\nrtmp://cdn/b\n"
                + "#EXTINF:-1 group-title=\"G2, extra\",Second\n//cdn/c.ts\n";
        List<Models.Channel> channels = DirectPlaylistClient.parse(text, "https://host/lists/all.m3u");
        assertEquals(2, channels.size());
        Models.Channel first = channels.get(0);
        assertEquals("a|Name & Co|Override|https://host/lists/logo/a.png", first.id + "|" + first.name + "|" + first.group + "|" + first.logo);
        assertEquals("https://host/lists/streams/a.m3u8|User-Agent=Agent+X&Referer=http%3A%2F%2Fref%2F", first.cmd);
        // The rtmp entry is dropped. The entry without tvg-id gets id 2. The quoted group keeps
        // its comma, and the protocol-relative address takes the list's https scheme.
        assertEquals("2|Second|G2, extra|https://cdn/c.ts", channels.get(1).id + "|" + channels.get(1).name + "|" + channels.get(1).group + "|" + channels.get(1).cmd);
        // A bare URL without #EXTINF still counts as a channel, while HTML yields none.
        assertEquals(1, DirectPlaylistClient.parse("http://cdn/x.ts\n", "http://h/").size());
        assertTrue(DirectPlaylistClient.parse("<html>not a list</html>", "http://h/").isEmpty());
        assertFalse(DirectPlaylistClient.looksSupported("ftp://h/list"));
    }

    /**
     * Three channels with only id, name, group and stream set. SPORT's name holds double quotes to
     * test escaping on export.
     */
    private static final Models.Channel NEWS = new Models.Channel("1", "News", "News", "", "", "", "http://cdn/1.ts");
    private static final Models.Channel SPORT = new Models.Channel("2", "Sport \"1\"", "Sport", "", "", "", "http://cdn/2.ts");
    private static final Models.Channel KIDS = new Models.Channel("3", "Kids", "Kids", "", "", "", "http://cdn/3.ts");

    /**
     * Every call opens the same 'rules' preferences file, so state written through one store is
     * read by the next.
     */
    private static EditorStore store() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules", Context.MODE_PRIVATE);
        return new EditorStore(prefs);
    }

    @Test
    public void editorStoreRenamesKeepOrderAndFlagsAndDropsEmptyEdits() throws Exception {
        EditorStore store = store();
        // sourceKey lower-cases the portal, drops the trailing '/' and joins it by '|' to the
        // normalized MAC.
        String key = EditorStore.sourceKey("HTTP://Portal/c/", "00-1a-79-00-00-01");
        assertEquals("http://portal/c|00:1A:79:00:00:01", key);
        store.setCategoryOrder(key, Arrays.asList("Sport", "News", "Kids"));
        store.setCategoryHidden(key, "news", true);
        store.renameCategory(key, "News", "Info", Arrays.asList(NEWS, SPORT));
        // The rename replaces the name in place in the saved order. The hidden flag follows it and
        // matches regardless of case.
        assertEquals(Arrays.asList("Sport", "Info", "Kids"), store.categoryOrder(key));
        assertTrue(store.isCategoryHidden(key, "INFO") && !store.isCategoryHidden(key, "News"));
        assertEquals("Info", store.effectiveGroup(key, NEWS));
        // orderedCategories puts known names first in their saved order, followed by unknown ones:
        // x, Kids, Sport gives Sport, Kids, x.
        assertEquals(Arrays.asList("Sport", "Kids", "x"), store.orderedCategories(key, Arrays.asList("x", "Kids", "Sport")));

        EditorStore.Edit edit = store.getEdit(key, SPORT);
        edit.order = 5;
        store.putEdit(key, SPORT, edit);
        // An explicit order wins.
        assertEquals(5, store.orderValue(key, SPORT, 9));
        // Integer.MIN_VALUE means no explicit order. The default is then the given index times
        // 100, so 9 gives 900, and the negative index -2 gives 0.
        edit.order = Integer.MIN_VALUE;
        store.putEdit(key, SPORT, edit);
        assertEquals(900, store.orderValue(key, SPORT, 9));
        assertEquals(0, store.orderValue(key, SPORT, -2));

        // exportState captures the source's edits as JSON, resetSource clears them, and
        // importState restores them. importState refuses JSON whose format is not its own.
        JSONObject exported = store.exportState(key, "http://portal/c/", "00:1A:79:00:00:01");
        store.resetSource(key);
        assertFalse(store.isCategoryHidden(key, "Info"));
        store.importState(key, exported);
        assertTrue(store.isCategoryHidden(key, "Info"));
        fails("Это не файл настроек", () -> store.importState(key, new JSONObject("{\"format\":\"other\"}")));
    }

    @Test
    public void m3uExportFiltersSortsEscapesAndFails() throws Exception {
        EditorStore store = store();
        String key = EditorStore.sourceKey("http://list", DIRECT);
        List<Models.Channel> channels = Arrays.asList(NEWS, SPORT, KIDS);
        store.setCategoryOrder(key, Arrays.asList("Sport"));
        store.setCategoryHidden(key, "Kids", true);
        // Only visible channels are written, since Kids is hidden. Sport comes first because it is
        // in the saved category order, and News follows because it is not listed. Double quotes in
        // tvg-name become single quotes, while the name after the comma keeps them. Each link gets
        // the default User-Agent appended, form-encoded.
        M3uExporter.Result result = M3uExporter.build("http://list", DIRECT, channels, store, key, null, null);
        assertEquals("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"2\" tvg-name=\"Sport '1'\" group-title=\"Sport\",Sport \"1\"\nhttp://cdn/2.ts|User-Agent=VLC%2F3.0.20+LibVLC%2F3.0.20\n"
                + "#EXTINF:-1 tvg-id=\"1\" tvg-name=\"News\" group-title=\"News\",News\nhttp://cdn/1.ts|User-Agent=VLC%2F3.0.20+LibVLC%2F3.0.20\n", result.text);
        assertEquals(2, result.ok);

        // A deleted channel is left out of total. Of the two left, the rtmp one cannot be resolved
        // and counts as failed.
        EditorStore.Edit edit = store.getEdit(key, NEWS);
        edit.deleted = true;
        store.putEdit(key, NEWS, edit);
        Models.Channel broken = new Models.Channel("9", "Broken", "Sport", "", "", "", "rtmp://cdn/9");
        result = M3uExporter.build("http://list", DIRECT, Arrays.asList(NEWS, SPORT, broken), store, key, null, null);
        assertEquals(2, result.total);
        assertEquals(1, result.failed);
        // Building fails when no link resolves, and fails with another message when deletion and
        // hiding leave no channels at all.
        fails("Не удалось получить ни одной рабочей ссылки", () -> M3uExporter.build("http://list", DIRECT, Arrays.asList(broken), store, key, null, null));
        fails("В плейлисте нет каналов", () -> M3uExporter.build("http://list", DIRECT, Arrays.asList(NEWS, KIDS), store, key, null, null));
    }

    @Test
    public void sessionsKeepTheChosenChannelAndNeedAllThreeValues() {
        Models.Channel outside = new Models.Channel("7", "Outside", "", "", "", "", "x");
        // setChannels returns the chosen channel's index. A channel not in the list is appended,
        // so it gets index 2 and get(2) returns it, while an out-of-range index gives null.
        assertEquals(1, PlaybackSession.setChannels(Arrays.asList(NEWS, SPORT), SPORT));
        assertEquals(2, PlaybackSession.setChannels(Arrays.asList(NEWS, SPORT), outside));
        assertEquals(outside, PlaybackSession.get(2));
        assertNull(PlaybackSession.get(-1));
        EditorSession.set("http://p/c/", MAC, Arrays.asList());
        // EditorSession is ready only with a non-empty channel list besides the portal and MAC.
        assertFalse(EditorSession.ready());
        EditorSession.set("http://p/c/", MAC, Arrays.asList(NEWS));
        assertTrue(EditorSession.ready());
    }
}
