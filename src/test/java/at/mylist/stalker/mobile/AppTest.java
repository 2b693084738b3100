/*
 * Shared groundwork for the Robolectric UI tests. Subclasses reach a connected screen through
 * helpers driven by Start, then assert on the text of Start.screen(), on the latest toast, or on
 * widgets gathered from the front activity's view tree. Each test gets a new stub server that is
 * set up before the test and stopped after it.
 */
package at.mylist.stalker.mobile;

import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Starts the stubs/ server on a free port for each test and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String MAC = "00:1A:79:00:00:01";
    StubServer stub;
    String base;

    @Before
    public void startStubs() throws Exception {
        stub = StubServer.start(0);
        stub.updateVersion = "1.24";
        base = "http://localhost:" + stub.port();
        // These are set before any screen launches, because UpdateManager and PlaylistShareClient
        // read the properties each time they check or upload.
        System.setProperty("mylist.update.url", base + "/update.json");
        System.setProperty("mylist.share.url", base);
    }

    @After
    public void stopStubs() {
        stub.stop();
    }

    void connectPortal() {
        Start.launch();
        Start.type("Portal URL", base + "/c/");
        Start.type("MAC", MAC.toLowerCase());
        Start.tap("Подключиться");
    }

    void connectDirect(String link) {
        Start.launch();
        Start.type("Полная get.php", link);
        Start.tap("Подключить прямую ссылку");
    }

    void openEditor() {
        connectPortal();
        Start.tap("✏  Редактор");
    }

    static void shows(String... texts) {
        String screen = Start.screen();
        // Each failure message carries the whole screen text, so the report shows what was there
        // instead.
        for (String text : texts) assertTrue("expected «" + text + "» on\n" + screen, screen.contains(text));
    }

    static void lacks(String... texts) {
        String screen = Start.screen();
        for (String text : texts) assertFalse("unexpected «" + text + "» on\n" + screen, screen.contains(text));
    }

    static void toast(String text) {
        // String.valueOf turns a missing toast (null) into "null", so the assertion fails with a
        // message rather than a NullPointerException.
        String shown = String.valueOf(ShadowToast.getTextOfLatestToast());
        assertTrue("toast «" + shown + "» lacks «" + text + "»", shown.contains(text));
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Views of a class in the front activity. */
    static <T extends View> java.util.List<T> views(Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        collect(Start.front().getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, java.util.List<T> found) {
        // This is a pre-order walk: a matching parent is added before its children, and the loop
        // condition stops at once for any view that is not a ViewGroup.
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}
