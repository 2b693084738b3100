/*
 * The app's start in its host: launches the real MainActivity under Robolectric, types the given
 * portal and MAC (or direct link), connects, then taps, in order, the views named in -Dtaps
 * (entries split by ";"), printing after each step what the screen shows. Not a test: it asserts
 * nothing and is left out of the default test run. The tests use its helpers to drive the app the
 * same way.
 *
 *   mvn -q test -Dtest=Start -Dportal=http://localhost:8089/c/ -Dmac=00:1A:79:00:00:01 -Dtaps="Спорт Арена"
 *
 * Entries of -Dtaps: a text to tap (button, list row, dialog button, spinner item); "Row / Text"
 * taps Text inside the list row that shows Row; "Hint=value" types value into the field whose hint
 * holds Hint; "back" presses back. -Dstubs names the stubs/ server for the update and share
 * settings (default http://localhost:8089).
 */
package at.mylist.stalker.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The open activities, newest last, so front() is the top. requestCodes runs parallel to it,
     * with -1 for MainActivity, which was not started for a result.
     */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<Integer> requestCodes = new ArrayList<>();
    /**
     * The toast count screen() has already reported, so each toast is printed once.
     */
    private static int toastsSeen = 0;
    /** The last file an ACTION_CREATE_DOCUMENT request wrote; an ACTION_OPEN_DOCUMENT opens it. */
    static File lastDocument;

    @Test
    public void run() {
        // The update and share addresses point at the stub server through system properties set
        // before launching. A direct link takes precedence over a portal.
        String stubs = System.getProperty("stubs", "http://localhost:8089");
        System.setProperty("mylist.update.url", stubs + "/update.json");
        System.setProperty("mylist.share.url", stubs);
        launch();
        System.out.println(screen());
        String direct = System.getProperty("direct", "");
        if (!direct.isEmpty()) {
            step("Полная get.php=" + direct);
            step("Подключить прямую ссылку");
        } else if (!System.getProperty("portal", "").isEmpty()) {
            step("Portal URL=" + System.getProperty("portal"));
            step("MAC=" + System.getProperty("mac", ""));
            step("Подключиться");
        }
        // Each -Dtaps entry is trimmed, and blank entries from doubled or trailing ';' are
        // skipped.
        for (String entry : System.getProperty("taps", "").split(";")) {
            if (!entry.trim().isEmpty()) step(entry.trim());
        }
    }

    private static void step(String entry) {
        System.out.println("\n>>> " + entry);
        // A step that finds nothing prints a note instead of ending the run, so later entries
        // still execute, and the screen is printed either way.
        try {
            if (entry.equals("back")) {
                front().onBackPressed();
                settle();
            } else if (entry.contains("=")) {
                // The entry is split at its first '=', so the value may itself hold '=', as a
                // query URL does.
                type(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
            } else {
                tap(entry);
            }
        } catch (AssertionError e) {
            System.out.println("(nothing to tap: " + entry + ")");
        }
        System.out.println(screen());
    }

    /** Starts MainActivity afresh (shared preferences are kept) and lets its start-up work finish. */
    static MainActivity launch() {
        // Forgets every tracked activity so front() is the new MainActivity. Toasts shown before
        // this launch count as already seen.
        stack.clear();
        requestCodes.clear();
        // Replaces any failing provider an earlier test installed, so each source gets empty media
        // info and opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        toastsSeen = ShadowToast.shownToastCount();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        stack.add(main);
        requestCodes.add(-1);
        settle();
        return main.get();
    }

    static Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and waits for the app's threads until both are quiet. */
    static void settle() {
        // Each round gives the main looper 200 ms, follows started and finished activities, and
        // sleeps 25 ms of real time. It stops after at least 12 rounds, that is 2.4 s of looper
        // time, once the last 4 rounds were quiet, or after 20 s of wall time. A round is quiet
        // only when no app thread is busy and the looper is idle.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        for (int round = 0; System.currentTimeMillis() < end && (round < 12 || quiet < 4); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Following inside each round lets a started activity be created and run its own
            // start-up work in the same settling.
            follow();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = appThreadsBusy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
    }

    /**
     * Any thread but this one with a frame of a class in the app's package, at any depth, counts
     * as busy.
     */
    private static boolean appThreadsBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("at.mylist.stalker.mobile")) return true;
            }
        }
        return false;
    }

    /** Opens activities the front one started and returns finished ones' results, as Android does. */
    private static void follow() {
        // Pops finished activities from the top, and the loop never pops MainActivity. The
        // finished activity is destroyed, its result goes to the one below when it was started for
        // a result (code 0 or more), and the one below is resumed.
        while (stack.size() > 1 && front().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            done.pause().stop().destroy();
            ShadowActivity finished = shadowOf(done.get());
            if (requestCode >= 0) shadowOf(front()).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
            stack.get(stack.size() - 1).resume();
        }
        // Handles at most one started activity per call. settle calls this each round, so a later
        // start is taken up in the next round.
        ShadowActivity.IntentForResult started = shadowOf(front()).getNextStartedActivityForResult();
        if (started == null) return;
        Intent intent = started.intent;
        String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        // Only the app's own player and editor are created, after pausing the caller. Document
        // requests are answered at once, and any other intent is only printed.
        if (target.equals(PlayerActivity.class.getName()) || target.equals(EditorActivity.class.getName())) {
            stack.get(stack.size() - 1).pause();
            Class<? extends Activity> type = target.equals(PlayerActivity.class.getName()) ? PlayerActivity.class : EditorActivity.class;
            stack.add(Robolectric.buildActivity(type, intent).setup());
            requestCodes.add(started.requestCode);
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction()) || Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
            boolean create = Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction());
            Uri uri = Uri.parse("content://start/" + System.nanoTime());
            try {
                if (create) lastDocument = File.createTempFile("start-", "-" + intent.getStringExtra(Intent.EXTRA_TITLE));
                File file = lastDocument;
                shadowOf(front().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
                    try {
                        return new FileOutputStream(file);
                    } catch (java.io.IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                shadowOf(front().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                    try {
                        return new FileInputStream(file);
                    } catch (java.io.IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (java.io.IOException e) {
                throw new UncheckedIOException(e);
            }
            System.out.println("(document " + (create ? "saved to " : "opened from ") + lastDocument + ")");
            // The result goes straight to the front activity with RESULT_OK and the URI as data,
            // the way a document picker answers.
            shadowOf(front()).callOnActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        } else {
            System.out.println("(started " + intent + ")");
        }
    }

    /** Taps the view that shows text: in the newest dialog first, then in the front activity. */
    static void tap(String text) {
        // "Row / Text" splits into a row filter and a target.
        String row = text.contains(" / ") ? text.substring(0, text.indexOf(" / ")) : null;
        String target = row == null ? text : text.substring(text.indexOf(" / ") + 3);
        // All roots are tried with exact matching before any substring match. A short label then
        // taps the view that shows exactly it rather than a longer text that contains it.
        for (boolean exact : new boolean[] {true, false}) {
            for (View root : roots()) {
                if (tapIn(root, row, target, exact)) {
                    settle();
                    return;
                }
            }
        }
        // A miss throws AssertionError, which run's step turns into a printed note.
        throw new AssertionError("No view shows \"" + text + "\" on the screen:\n" + screen());
    }

    private static boolean tapIn(View view, String row, String text, boolean exact) {
        // Inside lists, a spinner is matched on its adapter items and selected by index. Other
        // lists are clicked on the row whose text matches. With a row filter, the target is tapped
        // inside the row whose text contains the row label.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (view instanceof Spinner) {
                    if (matches(String.valueOf(adapter.getItem(i)), text, exact)) {
                        list.setSelection(i);
                        return true;
                    }
                    continue;
                }
                // Row views are built here from the adapter, so every row is searched, including
                // rows the list has not laid out.
                View item = adapter.getView(i, null, (ViewGroup) list);
                if (row != null) {
                    if (find(item, row, false) != null && tapIn(item, null, text, exact)) return true;
                } else if (find(item, text, exact) != null) {
                    list.performItemClick(item, i, adapter.getItemId(i));
                    return true;
                }
            }
            return false;
        }
        // With a row filter, only list rows can match, so outside lists the search only descends
        // into children.
        View found = row == null ? find(view, text, exact) : null;
        if (found != null) {
            // The click goes to the nearest ancestor with a click listener, and falls back to the
            // text view itself when there is none.
            View clickable = found;
            while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
            (clickable.hasOnClickListeners() ? clickable : found).performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapIn(((ViewGroup) view).getChildAt(i), row, text, exact)) return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for a visible TextView whose text matches; buttons count, being
     * TextViews. Lists are skipped because tapIn handles them by adapter, and fields are skipped
     * so typed text never counts as a label.
     */
    private static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE || view instanceof AdapterView) return null;
        if (view instanceof TextView && !(view instanceof EditText) && matches(((TextView) view).getText().toString(), text, exact)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Exact matching compares the trimmed shown text for equality; otherwise it is a substring
     * test. Both are case-sensitive.
     */
    private static boolean matches(String shown, String text, boolean exact) {
        return exact ? shown.trim().equals(text) : shown.contains(text);
    }

    /** Types value into the visible field whose hint holds hint. */
    static void type(String hint, String value) {
        // Dialogs are searched before the activity. setText fires the field's text watchers, so
        // settle lets the work they start finish.
        for (View root : roots()) {
            EditText field = field(root, hint);
            if (field != null) {
                field.setText(value);
                settle();
                return;
            }
        }
        throw new AssertionError("No field with hint \"" + hint + "\":\n" + screen());
    }

    private static EditText field(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // String.valueOf turns a missing hint into "null", so contains works on every field.
        if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Dialogs come newest first, only those still showing whose context unwraps to the front
     * activity, and then the activity's own window. The unwrapping is needed because a dialog's
     * context may be a wrapper around the activity.
     */
    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            android.content.Context owner = dialogs.get(i).getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
            if (dialogs.get(i).isShowing() && owner == front()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(front().getWindow().getDecorView());
        return roots;
    }

    /** What the screen shows: the texts of the open dialogs and the front activity, new toasts, the player's source. */
    static String screen() {
        // The class name in brackets tells which activity is in front, as in "[PlayerActivity]".
        StringBuilder out = new StringBuilder("[" + front().getClass().getSimpleName() + "]\n");
        for (View root : roots()) {
            describe(root, out);
            out.append("----\n");
        }
        // Only the latest toast is printed, so earlier toasts shown since the last screen do not
        // appear.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (front() instanceof PlayerActivity) out.append("media player source: ").append(playerSource()).append('\n');
        return out.toString();
    }

    /**
     * Empty fields print their hint in brackets and filled ones their text, and spinners print the
     * selection in braces. Each list row becomes one "• " line, and empty text views are skipped.
     * The tests match against these shapes.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append(field.length() > 0 ? "[" + field.getText() + "]" : "[" + field.getHint() + "]").append('\n');
        } else if (view instanceof Spinner) {
            out.append("{").append(((Spinner) view).getSelectedItem()).append(" ▼}\n");
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder item = new StringBuilder();
                describe(adapter.getView(i, null, (ViewGroup) view), item);
                // A row with the texts "Тест Новости" and "Новости" becomes "• Тест Новости |
                // Новости".
                out.append("• ").append(item.toString().trim().replace("\n", " | ")).append('\n');
            }
        } else if (view instanceof TextView) {
            if (((TextView) view).length() > 0) out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The URL the player's MediaPlayer was given, or "" while it has none. */
    static String playerSource() {
        // Reads PlayerActivity's private player field by reflection, so renaming or retyping that
        // field makes this throw IllegalStateException. The URI is the one the shadow recorded
        // when the data source was set.
        try {
            Field field = PlayerActivity.class.getDeclaredField("player");
            field.setAccessible(true);
            MediaPlayer player = (MediaPlayer) field.get(front());
            return player == null ? "" : String.valueOf(shadowOf(player).getSourceUri());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
