/*
 * Plays one channel of the list the user saw. The stream is resolved off the main thread through
 * StalkerClient.resolveStream (direct M3U sources go through the same call) and handed to a
 * MediaPlayer on a SurfaceView together with the headers it must send. A playback error resolves
 * once more with force, which also adds the portal's Authorization header; a second failure, like
 * a resolve error, is shown in the status line. Previous and next step through PlaybackSession.
 * The player is released in onPause and started again in onResume.
 */
package at.mylist.stalker.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlayerActivity extends Activity {
    /**
     * One StalkerClient serves every resolve on this screen. The single-thread executor runs
     * resolves one after another off the main thread, and main carries their results back to the
     * UI thread.
     */
    private final StalkerClient client = new StalkerClient();
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private String portal = "";
    private String mac = "";
    private Models.Channel channel;
    /**
     * This is the position in PlaybackSession. It is -1 when the intent passed no position, and
     * step changes it only when the neighbour exists.
     */
    private int index = -1;
    /** Each start of a channel takes a new serial; late results of older starts are dropped. */
    private int serial = 0;
    /**
     * This is set by the first playback failure and cleared only in step. So a channel gets at
     * most one forced resolve until the user switches channels, and onResume does not clear it.
     */
    private boolean retried = false;
    /**
     * This is the current MediaPlayer or null. Only releasePlayer releases it, and it always nulls
     * the field afterwards.
     */
    private MediaPlayer player;
    private SurfaceView surface;
    private TextView nameText;
    private TextView groupText;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        portal = extra(intent, "portal");
        mac = extra(intent, "mac");
        // The session channel wins. The intent's own channel extras are used only when
        // PlaybackSession.get returns null for this index, with each missing extra read as an
        // empty string.
        index = intent.getIntExtra("playback_index", -1);
        channel = PlaybackSession.get(index);
        if (channel == null) {
            channel = new Models.Channel(extra(intent, "id"), extra(intent, "name"), extra(intent, "group"),
                    "", extra(intent, "logo"), "", extra(intent, "cmd"));
        }
        // Playback is not started here; onResume, which follows onCreate, makes the first play
        // call.
        buildUi();
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.rgb(6, 17, 29));
        page.setPadding(dp(14), dp(24), dp(14), dp(12));
        setContentView(page);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("←", false);
        back.setContentDescription("Назад");
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(50), dp(50)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        nameText = text(20, true, Color.WHITE);
        groupText = text(12, false, Color.rgb(143, 167, 192));
        titles.addView(nameText);
        titles.addView(groupText);
        LinearLayout.LayoutParams titlesLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titlesLp.leftMargin = dp(10);
        header.addView(titles, titlesLp);
        page.addView(header);

        surface = new SurfaceView(this);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) player.setDisplay(null);
            }
        });
        // Zero height with weight 1 gives the video all the height left over by the header, status
        // line and controls.
        LinearLayout.LayoutParams surfaceLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        surfaceLp.topMargin = dp(12);
        page.addView(surface, surfaceLp);

        statusText = text(13, false, Color.rgb(173, 194, 214));
        statusText.setPadding(dp(4), dp(10), dp(4), dp(10));
        page.addView(statusText);

        LinearLayout controls = new LinearLayout(this);
        Button previous = button("⏮ Предыдущий", false);
        previous.setOnClickListener(v -> step(-1));
        controls.addView(previous, new LinearLayout.LayoutParams(0, dp(50), 1));
        Button next = button("Следующий ⏭", true);
        next.setOnClickListener(v -> step(1));
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(0, dp(50), 1);
        nextLp.leftMargin = dp(8);
        controls.addView(next, nextLp);
        page.addView(controls);
    }

    @Override
    protected void onResume() {
        super.onResume();
        play(false);
    }

    @Override
    protected void onPause() {
        // Bumping serial before releasing discards any resolve still running, so a result that
        // lands while paused cannot open a player in the background.
        serial++;
        releasePlayer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        serial++;
        releasePlayer();
        // shutdownNow interrupts a resolve in progress; the serial bump above already discards
        // anything it posts.
        io.shutdownNow();
        super.onDestroy();
    }

    private void step(int delta) {
        // The neighbour is looked up first, so index and channel change together or not at all.
        // For example, with index 4 and delta 1, nothing moves if get(5) returns null.
        Models.Channel target = PlaybackSession.get(index + delta);
        if (target == null) return;
        index += delta;
        channel = target;
        // A new channel starts with its single forced retry unused.
        retried = false;
        play(false);
    }

    private void play(boolean force) {
        // Any running player is released before the new resolve starts.
        releasePlayer();
        // Example: a resolve taken as serial 7 is discarded if step, onPause or another play has
        // moved serial to 8 before its result is posted.
        int current = ++serial;
        nameText.setText(channel.name);
        groupText.setText(channel.group);
        statusText.setText("Получаю ссылку потока…");
        // The channel is captured here so a later step cannot change which cmd this worker
        // resolves.
        Models.Channel target = channel;
        io.execute(() -> {
            try {
                StalkerClient.ResolvedStream stream = client.resolveStream(portal, mac, target.cmd, force);
                main.post(() -> {
                    if (current == serial) open(stream);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (current == serial) statusText.setText(message(e));
                });
            }
        });
    }

    private void open(StalkerClient.ResolvedStream stream) {
        // The field is set before setup, so a failure below, routed to playbackFailed, releases
        // this very player.
        MediaPlayer created = new MediaPlayer();
        player = created;
        statusText.setText("Подключение к потоку…");
        try {
            created.setDataSource(this, Uri.parse(stream.url), stream.headers);
            // If the surface is not valid yet, the surfaceCreated callback attaches the display
            // later.
            if (surface.getHolder().getSurface() != null && surface.getHolder().getSurface().isValid()) {
                created.setDisplay(surface.getHolder());
            }
            created.setOnPreparedListener(mp -> {
                mp.start();
                statusText.setText("▶ Воспроизведение");
            });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            created.setOnErrorListener((mp, what, extra) -> {
                playbackFailed("Ошибка воспроизведения (" + what + ", " + extra + ")");
                return true;
            });
            // Preparation runs asynchronously, and playback starts only in the prepared listener.
            created.prepareAsync();
        } catch (Exception e) {
            playbackFailed(message(e));
        }
    }

    // The first playback error resolves the stream again with force; the next one is shown.
    private void playbackFailed(String text) {
        releasePlayer();
        if (!retried) {
            retried = true;
            // play(true) calls releasePlayer again, which does nothing now that the player is
            // null, and takes a new serial.
            play(true);
        } else {
            statusText.setText(text);
        }
    }

    private void releasePlayer() {
        if (player == null) return;
        try {
            // Errors from release are ignored so that the field is still cleared.
            player.release();
        } catch (Exception ignored) {
        }
        player = null;
    }

    private static String extra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? "" : value;
    }

    private static String message(Exception e) {
        String text = e.getMessage();
        // A null or blank exception message falls back to a generic error text.
        return text == null || text.trim().isEmpty() ? "Неизвестная ошибка" : text;
    }

    private Button button(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.rgb(7, 16, 25) : Color.WHITE);
        button.setTypeface(Typeface.DEFAULT, primary ? Typeface.BOLD : Typeface.NORMAL);
        button.setBackgroundResource(getResources().getIdentifier(primary ? "bg_button" : "bg_button_secondary", "drawable", getPackageName()));
        return button;
    }

    private TextView text(float size, boolean bold, int color) {
        TextView view = new TextView(this);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.0, dp(14) gives 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
