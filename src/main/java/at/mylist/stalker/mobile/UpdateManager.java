/*
 * Checks for a newer version of the app. The update information (JSON with version, notes and
 * url) is read over HTTP on a worker thread from the address in the system property
 * mylist.update.url, which the start and the tests point at this machine. A newer version shows a
 * dialog whose button opens the download URL; a manual check also reports "up to date" and
 * failures with a toast, while the silent start-up check says nothing in those cases. A result
 * that arrives while the activity is paused waits until onResume.
 */
package at.mylist.stalker.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateManager {
    private static final String DEFAULT_URL = "https://app.example/mylist-stalker/update.json";

    private final Activity activity;
    private final String installedVersion;
    /**
     * A single worker runs the checks one at a time, in call order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean paused = false;
    private boolean destroyed = false;
    /**
     * This holds at most one result; a second result that arrives while paused replaces the first.
     */
    private Runnable pendingResult;
    private AlertDialog dialog;

    UpdateManager(Activity activity) throws Exception {
        this.activity = activity;
        // versionName may be null, and compareVersions treats a null second argument as an empty
        // version.
        this.installedVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    }

    void checkForUpdates(boolean manual) {
        // After destroy the executor is shut down and would reject new work, so checks are refused
        // up front.
        if (destroyed) return;
        // The address is read when the check starts, so a property change affects only later
        // checks.
        String address = System.getProperty("mylist.update.url", DEFAULT_URL);
        io.execute(() -> {
            Runnable result;
            try {
                JSONObject info = new JSONObject(fetch(address));
                String version = info.getString("version").trim();
                String notes = info.optString("notes", "").trim();
                String url = info.optString("url", "").trim();
                // Only a strictly newer remote version shows the dialog; an equal or older one
                // counts as up to date.
                if (compareVersions(version, installedVersion) > 0) {
                    result = () -> showUpdateDialog(version, notes, url);
                } else {
                    result = () -> {
                        if (manual) toast("Установлена последняя версия v" + installedVersion);
                    };
                }
            } catch (Exception e) {
                result = () -> {
                    if (manual) toast("Не удалось проверить обновление: " + e.getMessage());
                };
            }
            // This is copied to an effectively final local because result is assigned in several
            // branches and the lambda needs a fixed value.
            Runnable deliver = result;
            main.post(() -> deliverResult(deliver));
        });
    }

    void onResume() {
        paused = false;
        Runnable result = pendingResult;
        // The slot is cleared before delivery, so the next pause starts with it empty.
        pendingResult = null;
        if (result != null) deliverResult(result);
    }

    void onPause() {
        paused = true;
    }

    void destroy() {
        // The flag is set first so that a delivery already running on the main thread returns at
        // once. shutdownNow then interrupts a running fetch, and removeCallbacksAndMessages drops
        // deliveries still queued.
        destroyed = true;
        pendingResult = null;
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }

    private void deliverResult(Runnable result) {
        // Results for a finishing or destroyed activity are dropped rather than stored.
        if (destroyed || activity.isFinishing()) return;
        if (paused) {
            pendingResult = result;
            return;
        }
        result.run();
    }

    private void showUpdateDialog(String version, String notes, String url) {
        // Only one update dialog is shown at a time; a newer result replaces the older dialog.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // With notes "Fixes", the message is the notes, a blank line, then the installed-version
        // sentence; empty notes leave only that sentence.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Доступна новая версия v" + version)
                .setMessage((notes.isEmpty() ? "" : notes + "\n\n") + "Установлена версия v" + installedVersion + ".")
                .setNegativeButton("Позже", null);
        // Without a url, the dialog offers only the later button.
        if (!url.isEmpty()) {
            builder.setPositiveButton("Скачать", (d, which) ->
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        }
        dialog = builder.show();
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        try {
            int code = c.getResponseCode();
            // Statuses outside 200–299 fail before the body is read, and the disconnect in finally
            // runs on every path.
            if (code < 200 || code >= 300) throw new Exception("сервер ответил HTTP " + code);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    // Compares dotted versions part by part as numbers: 1.24 < 1.25 < 1.100; a missing part is 0.
    private static int compareVersions(String first, String second) {
        // Everything except digits and dots is stripped, so "v1.25-beta" compares as 1.25; a null
        // second version becomes empty.
        String[] a = first.replaceAll("[^0-9.]", "").split("\\.");
        String[] b = (second == null ? "" : second).replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Empty parts, as in "" or "1..2", count as 0, while a part too long for a long throws
            // NumberFormatException to the caller.
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }
}
