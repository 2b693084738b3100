/*
 * Connects either to a portal with a MAC address or to a direct M3U link, loads the channel list
 * off the main thread, and shows it as a list you can filter by category and search. Loaded
 * channels flow from rawChannels through rebuildEffectiveChannels, which applies the editor's
 * edits, into allChannels. buildGroups then fills the category spinner, and applyFilter narrows
 * the list into visibleChannels, which the adapter draws and the EPG prefetch reads. Two lists
 * backed by SharedPreferences, saved portals and processed playlists, are stored as JSON arrays
 * and deduplicated by a normalized portal|MAC key. A connectionSerial counter lets only the newest
 * connect attempt's result reach the UI, and the editor's result re-runs the same rebuild chain.
 */
package at.mylist.stalker.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final StalkerClient client = new StalkerClient();
    private final DirectPlaylistClient directClient = new DirectPlaylistClient();
    /**
     * Single-thread executor, so portal and direct-link loads run one at a time in submission
     * order. A newer request still waits behind an older one; connectionSerial then decides which
     * result is applied.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * EPG fetches get their own two threads, so guide loading never queues behind a channel-list
     * load. At most two guide requests run at once.
     */
    private final ExecutorService epgIo = Executors.newFixedThreadPool(2);
    /**
     * Keys of the form portal|mac|channelId whose EPG fetch is queued or running. The set is
     * synchronized because worker threads remove keys while the main thread adds them. A false
     * return from add() is how a duplicate fetch is skipped.
     */
    private final Set<String> epgPending = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Main-looper handler. Every UI update from a worker goes through it, and it also carries the
     * delayed startup connect, the updater start and the debounced EPG prefetch.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Draws visibleChannels directly with no copy of its own. Any change to that list must be
     * followed by notifyDataSetChanged on the main thread, as applyFilter and the EPG completion
     * callback do.
     */
    private final class ChannelAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return visibleChannels.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because rows carry no stable identifier, so ids shift
            // whenever filtering changes the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            RowHolder holder;

            // Rows are built in code once and then recycled. A new row gets its child views and a
            // RowHolder tag; a recycled row only reads the tag. The binding below therefore never
            // searches the view hierarchy.
            if (view == null) {
                LinearLayout row = new LinearLayout(MainActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(10), dp(12), dp(10));
                // computeRes resolves the drawable by name at runtime. getIdentifier returns 0 for
                // an unknown name, and setBackgroundResource(0) leaves the row without a
                // background.
                row.setBackgroundResource(computeRes("drawable", "bg_row"));

                FrameLayout logoBox = new FrameLayout(MainActivity.this);
                logoBox.setBackgroundResource(computeRes("drawable", "bg_logo_slot"));

                ImageView logo = new ImageView(MainActivity.this);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logoBox.addView(logo, new FrameLayout.LayoutParams(dp(50), dp(50), Gravity.CENTER));

                row.addView(logoBox, new LinearLayout.LayoutParams(dp(60), dp(60)));

                LinearLayout textBox = new LinearLayout(MainActivity.this);
                textBox.setOrientation(LinearLayout.VERTICAL);
                textBox.setGravity(Gravity.CENTER_VERTICAL);

                TextView name = text("", 15.5f, true, Color.rgb(245, 248, 252));
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);

                TextView group = text("", 12f, false, Color.rgb(143, 167, 192));
                group.setSingleLine(true);

                TextView epg = text("", 11.5f, false, Color.rgb(77, 168, 255));
                epg.setSingleLine(true);
                epg.setEllipsize(TextUtils.TruncateAt.END);

                textBox.addView(name);
                textBox.addView(group);
                textBox.addView(epg);

                // Zero width with weight 1 gives the text column whatever remains after the fixed
                // 60dp logo slot and the 48dp play badge.
                LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                textLp.leftMargin = dp(12);
                row.addView(textBox, textLp);

                // The play badge is not given its own click listener. Taps anywhere on the row
                // reach the list's item click listener, which opens the channel.
                TextView play = text("▶", 19f, true, Color.WHITE);
                play.setGravity(Gravity.CENTER);
                play.setBackgroundResource(computeRes("drawable", "bg_play"));
                play.setPadding(dp(2), 0, 0, 0);
                LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(dp(48), dp(48));
                playLp.leftMargin = dp(8);
                row.addView(play, playLp);

                holder = new RowHolder(logo, name, group, epg);
                row.setTag(holder);
                view = row;
            } else {
                holder = (RowHolder) view.getTag();
            }

            Models.Channel channel = visibleChannels.get(position);
            holder.name.setText(channel.name);
            // A null or whitespace-only group shows a fixed "no category" label instead of an
            // empty line.
            holder.group.setText(channel.group == null || channel.group.trim().isEmpty() ? "Без категории" : channel.group);
            // epgLabel only reads cached guide data. An empty result, as for direct sources or
            // before the guide arrives, collapses the third line with GONE.
            String epgText = epgLabel(channel);
            holder.epg.setText(epgText);
            holder.epg.setVisibility(epgText.isEmpty() ? View.GONE : View.VISIBLE);

            // Logo binding runs on every getView, including for recycled rows. The loader receives
            // the reused ImageView each time, together with the active portal, the MAC and the
            // client's headers for that pair.
            LogoLoader.get().load(channel.name, channel.group, channel.rawLogo, channel.logo, currentPortal, currentMac,
                    client.logoHeaders(currentPortal, currentMac), holder.logo);

            // A fixed 92dp height is set on every bind, so rows stay the same height whether the
            // name takes one line or two.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(92)));
            return view;
        }
    }

    /**
     * Holds the logo and the three text views of one row, so a recycled row can be rebound without
     * looking its children up again.
     */
    private static final class RowHolder {
        final ImageView logo;
        final TextView name;
        final TextView group;
        final TextView epg;

        RowHolder(ImageView logo, TextView name, TextView group, TextView epg) {
            this.logo = logo;
            this.name = name;
            this.group = group;
            this.epg = epg;
        }
    }

    private static final String PREFS = "stalker_mobile";
    /**
     * JSON array keys for the two stored lists. The "portal", "mac", "direct_url" and "last_mode"
     * keys used elsewhere in this class live in the same preferences file.
     */
    private static final String PREF_SAVED_PORTALS = "saved_portals_v1";
    private static final String PREF_PROCESSED_PLAYLISTS = "processed_playlists_v1";
    /**
     * onActivityResult matches this request code to recognize the editor's result.
     */
    private static final int REQ_EDITOR = 8101;
    /**
     * Limit on processed playlists. Loading stops reading after this many entries, and
     * rememberProcessedPlaylist refuses new sources at the limit while still updating existing
     * ones.
     */
    private static final int MAX_PROCESSED_PLAYLISTS = 20;

    private SharedPreferences prefs;
    private EditorStore editorStore;

    private EditText portalInput;
    private EditText macInput;
    private EditText directLinkInput;
    private EditText searchInput;
    private Spinner groupSpinner;
    private ProgressBar progress;
    private TextView statusText;
    private TextView countText;
    private LinearLayout connectPanel;
    private LinearLayout contentPanel;
    private ListView channelList;
    private ChannelAdapter channelAdapter;
    private Button refreshButton;
    private Button backButton;
    private Button savedPortalsButton;
    private AlertDialog savedPortalsDialog;
    private Button processedPlaylistsButton;
    private AlertDialog processedPlaylistsDialog;
    private UpdateManager updateManager;

    /**
     * Portal URL of the active source; for a direct link it holds the whole link. Empty means
     * nothing is connected, and refreshPortal, openEditor and the EPG prefetch check for that
     * before doing any work.
     */
    private String currentPortal = "";
    /**
     * Normalized MAC of the active portal. connectDirect stores a fixed marker string here
     * instead, so the MAC slot is never empty while a source is active.
     */
    private String currentMac = "";
    private String currentPortalLabel = "";
    /**
     * EditorStore key of the active source. While it is empty, rebuildEffectiveChannels,
     * buildGroups and applyFilter skip every edit, ordering and favorites lookup.
     */
    private String currentSourceKey = "";
    /**
     * Set by openProcessedPlaylist. A successful connect clears it and opens the editor shortly
     * afterwards; a failed connect clears it without opening the editor.
     */
    private boolean openEditorAfterConnect = false;
    /**
     * The selected spinner entry, compared by its text. "Все каналы" means no category filter, and
     * the favorites label switches applyFilter to favorite lookups.
     */
    private String currentGroup = "Все каналы";
    /**
     * Every connect attempt increments this, and so does deleting the active portal. Each worker
     * captures the value, and its posted result is dropped if the value has moved on. Example:
     * connect A takes 1, then connect B takes 2; if A finishes last, 1 != 2 and A's data is
     * ignored.
     */
    private int connectionSerial = 0;

    /**
     * Channels exactly as the last successful load returned them. The editor receives this list,
     * and allChannels is always derived from it.
     */
    private final List<Models.Channel> rawChannels = new ArrayList<>();
    /**
     * Channels after the editor's hiding, renaming, category moves and ordering. This list is the
     * source of the category list and of filtering.
     */
    private final List<Models.Channel> allChannels = new ArrayList<>();
    /**
     * The filtered subset the adapter shows. List positions map straight to indices here, which
     * openChannel, playback and the EPG prefetch rely on.
     */
    private final List<Models.Channel> visibleChannels = new ArrayList<>();
    /**
     * Most recent first, with at most one entry per savedPortalKey. No size limit is applied.
     */
    private final List<SavedPortal> savedPortals = new ArrayList<>();
    /**
     * Most recent first, deduplicated by savedPortalKey and capped at MAX_PROCESSED_PLAYLISTS.
     */
    private final List<ProcessedPlaylist> processedPlaylists = new ArrayList<>();

    private static final class SavedPortal {
        final String portal;
        final String mac;

        SavedPortal(String portal, String mac) {
            this.portal = portal;
            this.mac = mac;
        }
    }

    /**
     * A source that the editor has been applied to. The constructor turns a null label into an
     * empty string. updatedAt holds milliseconds from System.currentTimeMillis, or 0 when read
     * from stored data that lacks it.
     */
    private static final class ProcessedPlaylist {
        final String portal;
        final String mac;
        final String label;
        final long updatedAt;

        ProcessedPlaylist(String portal, String mac, String label, long updatedAt) {
            this.portal = portal;
            this.mac = mac;
            this.label = label == null ? "" : label;
            this.updatedAt = updatedAt;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must exist before EditorStore and the load methods below, which all read
        // from them.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        editorStore = new EditorStore(prefs);
        // The UI is built first, because the load methods update button labels and the stored
        // values are written into the input fields.
        buildUi();
        // Each stored list loads inside its own try. A failure in one leaves that list empty with
        // a plain button label, and the screen stays usable.
        try {
            loadSavedPortals();
        } catch (Exception ignored) {
            savedPortals.clear();
            refreshSavedPortalsUi();
        }
        try {
            loadProcessedPlaylists();
        } catch (Exception ignored) {
            processedPlaylists.clear();
            refreshProcessedPlaylistsUi();
        }

        // Restores the last inputs. Missing keys default to empty strings and to portal mode.
        String portal = prefs.getString("portal", "");
        String mac = prefs.getString("mac", "");
        String directUrl = prefs.getString("direct_url", "");
        String lastMode = prefs.getString("last_mode", "portal");
        portalInput.setText(portal);
        macInput.setText(mac);
        directLinkInput.setText(directUrl);

        // Automatic reconnect. Direct mode is used when it was last used and a link is stored;
        // otherwise portal mode runs only when both portal and MAC are stored. showErrors is false
        // so missing input stays silent, and a thrown exception falls back to the connect panel.
        if ("direct".equals(lastMode) && !directUrl.isEmpty()) {
            main.postDelayed(() -> {
                // The delayed task can run after the activity has started finishing, so it exits
                // without connecting.
                if (isFinishing()) return;
                try {
                    connectDirect(false);
                } catch (Exception ignored) {
                    showStartupConnectError();
                }
            }, 500);
        } else if (!portal.isEmpty() && !mac.isEmpty()) {
            main.postDelayed(() -> {
                if (isFinishing()) return;
                try {
                    connect(false);
                } catch (Exception ignored) {
                    showStartupConnectError();
                }
            }, 500);
        }

        // The update check starts 1.5 s after creation, after the 500 ms auto-connect has been
        // scheduled.
        main.postDelayed(this::startUpdaterSafely, 1500);
    }

    /**
     * Creates the update manager at most once and runs a silent check. If construction or the
     * check throws, it destroys any half-made manager and nulls the field, so a later manual check
     * can start over with a new one.
     */
    private void startUpdaterSafely() {
        if (isFinishing() || updateManager != null) return;
        try {
            updateManager = new UpdateManager(this);
            updateManager.checkForUpdates(false);
        } catch (Exception ignored) {
            try {
                if (updateManager != null) updateManager.destroy();
            } catch (Exception ignored2) {
            }
            updateManager = null;
        }
    }

    /**
     * The manual check reuses the existing manager or creates one, and passes true where the
     * startup check passes false. A failure here shows a toast instead of being swallowed.
     */
    private void checkUpdateManually() {
        if (isFinishing()) return;
        try {
            if (updateManager == null) updateManager = new UpdateManager(this);
            updateManager.checkForUpdates(true);
        } catch (Exception ignored) {
            Toast.makeText(this, "Не удалось запустить проверку обновления.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the idle controls and shows the connect panel after a failed automatic connect.
     * Each view is null-checked before use.
     */
    private void showStartupConnectError() {
        if (isFinishing()) return;
        if (progress != null) progress.setVisibility(View.GONE);
        if (refreshButton != null) refreshButton.setEnabled(true);
        if (statusText != null) statusText.setText("Источник сохранён · выберите способ подключения");
        showConnectPanel(true);
    }

    private void buildUi() {
        getWindow().setStatusBarColor(Color.rgb(6, 17, 29));
        getWindow().setNavigationBarColor(Color.rgb(6, 17, 29));
        // Clears the light-bar flags so the system bar icons stay light on the dark bar colour.
        // Below API 26 the light navigation bar flag has no effect, so only the status bar flag is
        // cleared there.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= 26) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(6, 17, 29));
        setContentView(root);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(14), dp(16), dp(10));
        root.addView(page, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Page padding is recomputed from the system bar insets so content stays clear of the
        // status and navigation bars. API 30+ reads the typed insets; older versions read the
        // system window insets. The top padding becomes the status bar height plus 12dp.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top;
            int bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.statusBars());
                Insets nav = insets.getInsets(WindowInsets.Type.navigationBars());
                top = bars.top;
                bottom = nav.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            page.setPadding(dp(16), top + dp(12), dp(16), bottom + dp(10));
            return insets;
        });
        // Requests an insets pass so the listener above is called with current values.
        root.requestApplyInsets();

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(2), 0, dp(2), 0);

        LinearLayout brandBox = new LinearLayout(this);
        brandBox.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleLine = new LinearLayout(this);
        titleLine.setOrientation(LinearLayout.HORIZONTAL);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView title1 = text("MyList", 25, true, Color.WHITE);
        TextView title2 = text(" Stalker", 25, true, Color.rgb(77, 168, 255));
        titleLine.addView(title1);
        titleLine.addView(title2);
        TextView versionText = text("v1.24", 12, false, Color.rgb(143, 167, 192));
        versionText.setPadding(0, dp(1), 0, 0);
        brandBox.addView(titleLine);
        brandBox.addView(versionText);
        header.addView(brandBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView settings = text("⚙", 25, false, Color.rgb(206, 226, 245));
        settings.setGravity(Gravity.CENTER);
        settings.setBackgroundResource(computeRes("drawable", "bg_settings"));
        settings.setContentDescription("Подключение");
        // The gear reopens the connection panel over loaded content; showConnectPanel then also
        // reveals the back button.
        settings.setOnClickListener(v -> showConnectPanel(true));
        header.addView(settings, new LinearLayout.LayoutParams(dp(48), dp(48)));
        page.addView(header);

        LinearLayout statusBox = new LinearLayout(this);
        statusBox.setOrientation(LinearLayout.HORIZONTAL);
        statusBox.setGravity(Gravity.CENTER_VERTICAL);
        statusBox.setPadding(dp(14), 0, dp(14), 0);
        statusBox.setBackgroundResource(computeRes("drawable", "bg_status"));
        TextView dot = text("●", 13, true, Color.rgb(77, 168, 255));
        statusBox.addView(dot, new LinearLayout.LayoutParams(dp(22), dp(50)));
        statusText = text("Не подключено", 13, false, Color.rgb(173, 194, 214));
        statusText.setSingleLine(true);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        statusBox.addView(statusText, new LinearLayout.LayoutParams(0, dp(50), 1));

        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        statusLp.topMargin = dp(14);
        page.addView(statusBox, statusLp);

        // connectPanel and contentPanel sit in the same page, and showConnectPanel decides which
        // of them is visible.
        connectPanel = new LinearLayout(this);
        connectPanel.setOrientation(LinearLayout.VERTICAL);
        connectPanel.setPadding(dp(14), dp(14), dp(14), dp(14));
        connectPanel.setBackgroundResource(computeRes("drawable", "bg_panel"));

        portalInput = input("Portal URL, например http://server:port/c/");
        macInput = input("MAC, например 00:1A:79:XX:XX:XX");
        LinearLayout.LayoutParams portalLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        connectPanel.addView(portalInput, portalLp);
        LinearLayout.LayoutParams macLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        macLp.topMargin = dp(10);
        connectPanel.addView(macInput, macLp);

        Button connect = primaryButton("Подключиться");
        // Manual taps pass showErrors = true, so empty or invalid input produces a toast. Startup
        // and refresh pass false.
        connect.setOnClickListener(v -> connect(true));
        LinearLayout.LayoutParams connectLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        connectLp.topMargin = dp(12);
        connectPanel.addView(connect, connectLp);

        TextView directHint = text("ИЛИ ПРЯМАЯ M3U / XTREAM get.php ССЫЛКА", 11.5f, true, Color.rgb(143, 167, 192));
        directHint.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams directHintLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30));
        directHintLp.topMargin = dp(10);
        connectPanel.addView(directHint, directHintLp);

        directLinkInput = input("Полная get.php/M3U ссылка — MAC здесь не нужен");
        connectPanel.addView(directLinkInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));

        Button directConnect = primaryButton("Подключить прямую ссылку");
        directConnect.setOnClickListener(v -> connectDirect(true));
        LinearLayout.LayoutParams directConnectLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        directConnectLp.topMargin = dp(10);
        connectPanel.addView(directConnect, directConnectLp);

        savedPortalsButton = secondaryButton("Мои порталы");
        savedPortalsButton.setTextSize(13);
        savedPortalsButton.setOnClickListener(v -> showSavedPortalsDialog());
        LinearLayout.LayoutParams savedLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        savedLp.topMargin = dp(10);
        connectPanel.addView(savedPortalsButton, savedLp);

        processedPlaylistsButton = secondaryButton("Обработанные плейлисты");
        processedPlaylistsButton.setTextSize(13);
        processedPlaylistsButton.setOnClickListener(v -> showProcessedPlaylistsDialog());
        LinearLayout.LayoutParams processedLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        processedLp.topMargin = dp(10);
        connectPanel.addView(processedPlaylistsButton, processedLp);

        Button checkUpdate = secondaryButton("Проверить обновление");
        checkUpdate.setTextSize(13);
        checkUpdate.setOnClickListener(v -> checkUpdateManually());
        LinearLayout.LayoutParams checkUpdateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        checkUpdateLp.topMargin = dp(10);
        connectPanel.addView(checkUpdate, checkUpdateLp);

        LinearLayout panelFooterRow = new LinearLayout(this);
        panelFooterRow.setOrientation(LinearLayout.HORIZONTAL);
        panelFooterRow.setGravity(Gravity.CENTER_VERTICAL);

        // Starts hidden. showConnectPanel reveals it only when channels are loaded, giving a way
        // back to the list without reconnecting.
        backButton = secondaryButton("← Назад");
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(v -> closeSettings());
        panelFooterRow.addView(backButton, new LinearLayout.LayoutParams(dp(118), dp(44)));

        TextView copyright = text("© app.example - by Dev  •  v1.24", 12, false, Color.rgb(126, 151, 176));
        copyright.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        LinearLayout.LayoutParams copyrightLp = new LinearLayout.LayoutParams(0, dp(44), 1);
        copyrightLp.leftMargin = dp(12);
        panelFooterRow.addView(copyright, copyrightLp);

        LinearLayout.LayoutParams panelFooterLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        panelFooterLp.topMargin = dp(12);
        connectPanel.addView(panelFooterRow, panelFooterLp);

        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.topMargin = dp(12);
        page.addView(connectPanel, panelLp);

        contentPanel = new LinearLayout(this);
        contentPanel.setOrientation(LinearLayout.VERTICAL);
        contentPanel.setVisibility(View.GONE);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);

        groupSpinner = new Spinner(this);
        groupSpinner.setContentDescription("Категории. Нажмите, чтобы выбрать категорию");
        groupSpinner.setBackgroundResource(computeRes("drawable", "bg_category_button"));
        // The spinner takes the width left beside the fixed 116dp channel count box.
        top.addView(groupSpinner, new LinearLayout.LayoutParams(0, dp(58), 1));

        countText = text("0 каналов", 12, false, Color.rgb(151, 177, 202));
        countText.setGravity(Gravity.CENTER);
        countText.setBackgroundResource(computeRes("drawable", "bg_count"));
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(dp(116), dp(58));
        countLp.leftMargin = dp(10);
        top.addView(countText, countLp);

        contentPanel.addView(top);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        refreshButton = secondaryButton("↻  Обновить");
        refreshButton.setTextSize(13);
        refreshButton.setOnClickListener(v -> refreshPortal());
        actions.addView(refreshButton, new LinearLayout.LayoutParams(0, dp(46), 1));

        Button editor = secondaryButton("✏  Редактор");
        editor.setTextSize(13);
        editor.setOnClickListener(v -> openEditor());
        LinearLayout.LayoutParams editorLp = new LinearLayout.LayoutParams(0, dp(46), 1);
        editorLp.leftMargin = dp(8);
        actions.addView(editor, editorLp);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        actionsLp.topMargin = dp(10);
        contentPanel.addView(actions, actionsLp);

        searchInput = input("Поиск канала…");
        searchInput.setTextSize(15);
        searchInput.setCompoundDrawablePadding(dp(8));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        searchLp.topMargin = dp(12);
        contentPanel.addView(searchInput, searchLp);

        channelList = new ListView(this);
        channelList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        channelList.setDividerHeight(dp(8));
        channelList.setPadding(0, dp(12), 0, dp(8));
        channelList.setClipToPadding(false);
        channelList.setVerticalScrollBarEnabled(false);
        channelList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        channelAdapter = new ChannelAdapter();
        channelList.setAdapter(channelAdapter);
        // The tapped position indexes visibleChannels directly, which is valid because the adapter
        // draws that same list.
        channelList.setOnItemClickListener((parent, view, pos, id) -> openChannel(visibleChannels.get(pos)));
        // Each scroll callback reschedules the visible range plus two rows. Because
        // scheduleEpgPrefetch debounces, only the range from the last call, 450 ms after scrolling
        // stops, is fetched.
        channelList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount > 0) {
                    scheduleEpgPrefetch(firstVisibleItem, visibleItemCount + 2, 450);
                }
            }
        });
        // Zero height with weight 1 lets the list fill the space under the controls. The content
        // panel uses the same sizing inside the page.
        contentPanel.addView(channelList, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        contentLp.topMargin = dp(12);
        page.addView(contentPanel, contentLp);

        // The progress spinner is added to the root frame, so it floats centered over whichever
        // panel is showing.
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER);
        root.addView(progress, progressLp);

        // Filtering re-runs on every text change, rebuilding visibleChannels from allChannels each
        // time.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object selected = parent.getItemAtPosition(position);
                // The selected item's text becomes currentGroup; a null item falls back to the
                // all-channels entry.
                currentGroup = selected == null ? "Все каналы" : String.valueOf(selected);
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void connect(boolean showErrors) {
        // The inputs are read on every call. openSavedPortal and openProcessedPlaylist fill them
        // first and then call this, so all portal connects share one path.
        String portal = portalInput.getText().toString().trim();
        String mac = macInput.getText().toString().trim();
        // With showErrors false, as at startup and on refresh, missing input returns without any
        // message.
        if (portal.isEmpty() || mac.isEmpty()) {
            if (showErrors) Toast.makeText(this, "Введите Portal URL и MAC", Toast.LENGTH_LONG).show();
            return;
        }

        // A new serial is claimed before the load starts, so the result of any earlier in-flight
        // attempt is discarded when it arrives.
        int serial = ++connectionSerial;
        progress.setVisibility(View.VISIBLE);
        if (refreshButton != null) refreshButton.setEnabled(false);
        statusText.setText("Подключение к порталу…");

        io.execute(() -> {
            try {
                // Runs on the io thread. Any exception from the load reaches the outer catch and
                // is reported through the main handler.
                Models.PortalData data = client.loadPortal(portal, mac);
                main.post(() -> {
                    // The posted result runs later on the main thread, so it checks again that it
                    // is still the newest attempt and that the activity is alive.
                    if (serial != connectionSerial || isFinishing()) return;
                    try {
                        // The portal is kept as typed and trimmed, but the MAC in normalized form,
                        // in both the fields and the preferences. The inputs are then rewritten to
                        // match.
                        currentPortal = portal;
                        currentMac = StalkerClient.normalizeMac(mac);
                        currentPortalLabel = data.label == null ? "" : data.label.trim();
                        currentSourceKey = EditorStore.sourceKey(currentPortal, currentMac);
                        prefs.edit()
                                .putString("portal", portal)
                                .putString("mac", currentMac)
                                .putString("last_mode", "portal")
                                .apply();
                        // Moves this portal to the top of the saved list, or adds it there.
                        savePortal(portal, currentMac);
                        portalInput.setText(portal);
                        macInput.setText(currentMac);

                        // The order matters. rebuildEffectiveChannels needs the currentSourceKey
                        // set above, buildGroups reads the resulting allChannels, and applyFilter
                        // uses the group that buildGroups settles on.
                        rawChannels.clear();
                        rawChannels.addAll(data.channels);
                        rebuildEffectiveChannels();
                        buildGroups();
                        applyFilter();

                        progress.setVisibility(View.GONE);
                        if (refreshButton != null) refreshButton.setEnabled(true);
                        statusText.setText("Подключено · " + currentPortalLabel + " · " + allChannels.size() + " каналов");
                        showConnectPanel(false);
                        hideKeyboard();
                        // Set when the load was started by "process again". The editor opens 180
                        // ms after the list is shown.
                        if (openEditorAfterConnect) {
                            openEditorAfterConnect = false;
                            main.postDelayed(this::openEditor, 180);
                        }
                    } catch (Exception uiError) {
                        if (progress != null) progress.setVisibility(View.GONE);
                        if (refreshButton != null) refreshButton.setEnabled(true);
                        if (statusText != null) statusText.setText("Портал подключён, но экран каналов не загрузился");
                        showConnectPanel(true);
                        Toast.makeText(this, clean(uiError), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // On a failed load the controls are restored, any pending editor request is
                // dropped, and the exception message is shown through clean.
                main.post(() -> {
                    if (serial != connectionSerial || isFinishing()) return;
                    try {
                        progress.setVisibility(View.GONE);
                        if (refreshButton != null) refreshButton.setEnabled(true);
                        statusText.setText("Ошибка подключения");
                        openEditorAfterConnect = false;
                        Toast.makeText(this, clean(e), Toast.LENGTH_LONG).show();
                        showConnectPanel(true);
                    } catch (Exception ignored) {
                    }
                });
            }
        });
    }

    private void connectDirect(boolean showErrors) {
        String directUrl = directLinkInput == null ? "" : directLinkInput.getText().toString().trim();
        if (directUrl.isEmpty()) {
            if (showErrors) Toast.makeText(this, "Вставьте полную M3U / get.php ссылку", Toast.LENGTH_LONG).show();
            return;
        }
        // Both input checks run before a serial is claimed, so rejected input leaves a connect
        // that is already running untouched.
        if (!DirectPlaylistClient.looksSupported(directUrl)) {
            if (showErrors) Toast.makeText(this, "Ссылка должна начинаться с http:// или https://", Toast.LENGTH_LONG).show();
            return;
        }

        int serial = ++connectionSerial;
        progress.setVisibility(View.VISIBLE);
        if (refreshButton != null) refreshButton.setEnabled(false);
        statusText.setText("Загружаю M3U по прямой ссылке…");

        io.execute(() -> {
            try {
                Models.PortalData data = directClient.load(directUrl);
                main.post(() -> {
                    if (serial != connectionSerial || isFinishing()) return;
                    try {
                        // For a direct source the whole link fills the portal slot and a fixed
                        // marker fills the MAC slot. The source key, processed-playlist and editor
                        // code can then treat it like a portal.
                        currentPortal = directUrl;
                        currentMac = "__DIRECT_M3U__";
                        // A null or blank playlist label falls back to a generic direct-M3U title.
                        currentPortalLabel = data.label == null || data.label.trim().isEmpty() ? "Прямая M3U" : data.label.trim();
                        currentSourceKey = EditorStore.sourceKey(currentPortal, currentMac);
                        // Only the link and the mode are stored. The "portal" and "mac" keys keep
                        // their values, and the link is not added to saved portals.
                        prefs.edit()
                                .putString("direct_url", directUrl)
                                .putString("last_mode", "direct")
                                .apply();
                        directLinkInput.setText(directUrl);

                        rawChannels.clear();
                        rawChannels.addAll(data.channels);
                        rebuildEffectiveChannels();
                        buildGroups();
                        applyFilter();

                        progress.setVisibility(View.GONE);
                        if (refreshButton != null) refreshButton.setEnabled(true);
                        statusText.setText("Подключено по ссылке · " + currentPortalLabel + " · " + allChannels.size() + " каналов");
                        showConnectPanel(false);
                        hideKeyboard();
                        if (openEditorAfterConnect) {
                            openEditorAfterConnect = false;
                            main.postDelayed(this::openEditor, 180);
                        }
                    } catch (Exception uiError) {
                        if (progress != null) progress.setVisibility(View.GONE);
                        if (refreshButton != null) refreshButton.setEnabled(true);
                        if (statusText != null) statusText.setText("Ссылка прочитана, но экран каналов не загрузился");
                        showConnectPanel(true);
                        Toast.makeText(this, clean(uiError), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (serial != connectionSerial || isFinishing()) return;
                    progress.setVisibility(View.GONE);
                    if (refreshButton != null) refreshButton.setEnabled(true);
                    statusText.setText("Ошибка прямой ссылки");
                    openEditorAfterConnect = false;
                    Toast.makeText(this, clean(e), Toast.LENGTH_LONG).show();
                    showConnectPanel(true);
                });
            }
        });
    }

    private void loadSavedPortals() {
        savedPortals.clear();
        String raw = prefs.getString(PREF_SAVED_PORTALS, "");
        if (raw != null && !raw.trim().isEmpty()) {
            // Non-object entries, entries missing a portal or MAC, and duplicates by
            // savedPortalKey are skipped. A parse error keeps whatever entries were read before
            // it.
            try {
                JSONArray array = new JSONArray(raw);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) continue;
                    String portal = item.optString("portal", "").trim();
                    String mac = StalkerClient.normalizeMac(item.optString("mac", ""));
                    if (!portal.isEmpty() && !mac.isEmpty() && findSavedPortal(portal, mac) < 0) {
                        savedPortals.add(new SavedPortal(portal, mac));
                    }
                }
            } catch (Exception ignored) {
                // A broken old preference must not prevent connecting to a portal.
            }
        }
        // The portal from the "portal"/"mac" keys is put at the top when the list lacks it. The
        // list is rewritten to preferences only in that case.
        String lastPortal = prefs.getString("portal", "");
        String lastMac = StalkerClient.normalizeMac(prefs.getString("mac", ""));
        if (lastPortal != null && !lastPortal.trim().isEmpty() && !lastMac.isEmpty()
                && findSavedPortal(lastPortal, lastMac) < 0) {
            savedPortals.add(0, new SavedPortal(lastPortal.trim(), lastMac));
            persistSavedPortals();
        }
        refreshSavedPortalsUi();
    }

    /**
     * Removes any entry with the same key, then inserts at the front, so the list holds one entry
     * per portal and MAC, most recent first. Example: saving A into [B, A] gives [A, B].
     */
    private void savePortal(String portal, String mac) {
        String cleanPortal = portal == null ? "" : portal.trim();
        String cleanMac = StalkerClient.normalizeMac(mac);
        if (cleanPortal.isEmpty() || cleanMac.isEmpty()) return;
        int existing = findSavedPortal(cleanPortal, cleanMac);
        if (existing >= 0) savedPortals.remove(existing);
        savedPortals.add(0, new SavedPortal(cleanPortal, cleanMac));
        persistSavedPortals();
        refreshSavedPortalsUi();
    }

    /**
     * Linear search by normalized key, returning -1 when absent. loadSavedPortals also calls it
     * while the list is still being filled, to skip duplicates.
     */
    private int findSavedPortal(String portal, String mac) {
        String key = savedPortalKey(portal, mac);
        for (int i = 0; i < savedPortals.size(); i++) {
            SavedPortal item = savedPortals.get(i);
            if (savedPortalKey(item.portal, item.mac).equals(key)) return i;
        }
        return -1;
    }

    private String savedPortalKey(String portal, String mac) {
        String clean = portal == null ? "" : portal.trim().toLowerCase(Locale.ROOT);
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        if (clean.endsWith("/server/load.php")) clean = clean.substring(0, clean.length() - "/server/load.php".length());
        else if (clean.endsWith("/portal.php")) clean = clean.substring(0, clean.length() - "/portal.php".length());
        else if (clean.endsWith("/c")) clean = clean.substring(0, clean.length() - 2);
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        return clean + "|" + StalkerClient.normalizeMac(mac);
    }

    /**
     * Rewrites the whole array on every change; apply() writes to storage asynchronously. An entry
     * that fails to serialize is left out.
     */
    private void persistSavedPortals() {
        JSONArray array = new JSONArray();
        for (SavedPortal item : savedPortals) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("portal", item.portal);
                obj.put("mac", item.mac);
                array.put(obj);
            } catch (Exception ignored) {
            }
        }
        prefs.edit().putString(PREF_SAVED_PORTALS, array.toString()).apply();
    }

    private void refreshSavedPortalsUi() {
        if (savedPortalsButton == null) return;
        int count = savedPortals.size();
        // The button label shows the count only when the list is not empty.
        savedPortalsButton.setText(count == 0 ? "Мои порталы" : "Мои порталы  (" + count + ")");
    }

    private void showSavedPortalsDialog() {
        // An empty list shows a toast instead of an empty dialog.
        if (savedPortals.isEmpty()) {
            Toast.makeText(this, "Сохранённых порталов пока нет", Toast.LENGTH_SHORT).show();
            return;
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(10), dp(6), dp(10), dp(6));
        scroll.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Each row captures its own entry. Tapping the row dismisses the dialog and connects; the
        // cross asks before deleting.
        for (SavedPortal item : new ArrayList<>(savedPortals)) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(5), dp(6), dp(5));
            row.setBackgroundResource(computeRes("drawable", "bg_filter"));

            LinearLayout textCol = new LinearLayout(this);
            textCol.setOrientation(LinearLayout.VERTICAL);
            textCol.setGravity(Gravity.CENTER_VERTICAL);
            TextView portal = text(item.portal, 13, true, Color.WHITE);
            portal.setSingleLine(true);
            portal.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            TextView mac = text(item.mac, 11.5f, false, Color.rgb(143, 167, 192));
            mac.setSingleLine(true);
            textCol.addView(portal, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
            textCol.addView(mac, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
            row.addView(textCol, new LinearLayout.LayoutParams(0, dp(56), 1));

            Button remove = secondaryButton("✕");
            remove.setTextSize(16);
            // The cross is kept out of focus navigation, so key focus lands on the row, whose
            // click opens the portal.
            remove.setFocusable(false);
            remove.setFocusableInTouchMode(false);
            remove.setContentDescription("Удалить портал");
            LinearLayout.LayoutParams removeLp = new LinearLayout.LayoutParams(dp(44), dp(44));
            removeLp.leftMargin = dp(8);
            row.addView(remove, removeLp);

            row.setOnClickListener(v -> {
                if (savedPortalsDialog != null) savedPortalsDialog.dismiss();
                openSavedPortal(item);
            });
            remove.setOnClickListener(v -> confirmDeleteSavedPortal(item));

            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(62));
            rowLp.bottomMargin = dp(6);
            list.addView(row, rowLp);
        }

        savedPortalsDialog = new AlertDialog.Builder(this)
                .setTitle("Мои порталы")
                .setView(scroll)
                .setNegativeButton("Закрыть", null)
                .create();
        // The field is cleared when the dialog closes, so later dismiss calls only act while it is
        // showing.
        savedPortalsDialog.setOnDismissListener(dialog -> savedPortalsDialog = null);
        savedPortalsDialog.show();
    }

    /**
     * Fills the inputs and runs the normal connect with errors shown, so normalization and
     * re-saving happen as for a typed portal.
     */
    private void openSavedPortal(SavedPortal item) {
        if (item == null) return;
        portalInput.setText(item.portal);
        macInput.setText(item.mac);
        connect(true);
    }

    private void confirmDeleteSavedPortal(SavedPortal item) {
        if (item == null) return;
        new AlertDialog.Builder(this)
                .setTitle("Удалить портал?")
                .setMessage(item.portal + "\n" + item.mac)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (dialog, which) -> deleteSavedPortal(item))
                .show();
    }

    private void deleteSavedPortal(SavedPortal item) {
        if (item == null) return;
        // Every entry matching the key is removed. Iterating backwards keeps the unvisited indices
        // valid as items are taken out.
        String key = savedPortalKey(item.portal, item.mac);
        for (int i = savedPortals.size() - 1; i >= 0; i--) {
            SavedPortal saved = savedPortals.get(i);
            if (savedPortalKey(saved.portal, saved.mac).equals(key)) {
                savedPortals.remove(i);
            }
        }
        persistSavedPortals();

        // The stored last portal is forgotten too when it matches. The next launch then does not
        // auto-connect to it, because onCreate needs both values to be non-empty.
        String lastPortal = prefs.getString("portal", "");
        String lastMac = prefs.getString("mac", "");
        if (savedPortalKey(lastPortal, lastMac).equals(key)) {
            prefs.edit()
                    .remove("portal")
                    .remove("mac")
                    .apply();
        }

        String typedPortal = portalInput == null ? "" : portalInput.getText().toString();
        String typedMac = macInput == null ? "" : macInput.getText().toString();
        // The deleted key is compared with both the active connection and whatever is typed in the
        // inputs.
        boolean currentWasDeleted = savedPortalKey(currentPortal, currentMac).equals(key);
        boolean typedWasDeleted = savedPortalKey(typedPortal, typedMac).equals(key);

        // Deleting the active portal disconnects it. The serial bump discards any in-flight load,
        // the client data and the playback session are cleared, and all channel lists and pending
        // EPG work are emptied. The connect panel is then shown.
        if (currentWasDeleted) {
            connectionSerial++;
            StalkerClient.invalidate(currentPortal, currentMac);
            PlaybackSession.clear();
            currentPortal = "";
            currentMac = "";
            currentPortalLabel = "";
            rawChannels.clear();
            allChannels.clear();
            visibleChannels.clear();
            currentSourceKey = "";
            epgPending.clear();
            main.removeCallbacks(epgPrefetchTask);
            if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
            if (countText != null) countText.setText("0 каналов");
            if (statusText != null) statusText.setText("Портал удалён · подключение отключено");
            if (progress != null) progress.setVisibility(View.GONE);
            if (refreshButton != null) refreshButton.setEnabled(true);
            if (portalInput != null) portalInput.setText("");
            if (macInput != null) macInput.setText("");
            // The direct link field and its stored preference are also cleared, but only when the
            // deleted entry is a direct source.
            if (directLinkInput != null && StalkerClient.isDirectSource(item.portal, item.mac)) {
                directLinkInput.setText("");
                prefs.edit().remove("direct_url").apply();
            }
            showConnectPanel(true);
        } else if (typedWasDeleted) {
            if (portalInput != null) portalInput.setText("");
            if (macInput != null) macInput.setText("");
        }

        refreshSavedPortalsUi();
        if (savedPortalsDialog != null) savedPortalsDialog.dismiss();
        Toast.makeText(this, currentWasDeleted ? "Портал полностью удалён" : "Портал удалён", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same parsing rules as saved portals plus the label and timestamp, which defaults to 0 when
     * missing. Reading stops once MAX_PROCESSED_PLAYLISTS entries are kept.
     */
    private void loadProcessedPlaylists() {
        processedPlaylists.clear();
        String raw = prefs.getString(PREF_PROCESSED_PLAYLISTS, "");
        if (raw != null && !raw.trim().isEmpty()) {
            try {
                JSONArray array = new JSONArray(raw);
                for (int i = 0; i < array.length() && processedPlaylists.size() < MAX_PROCESSED_PLAYLISTS; i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) continue;
                    String portal = item.optString("portal", "").trim();
                    String mac = StalkerClient.normalizeMac(item.optString("mac", ""));
                    String label = item.optString("label", "").trim();
                    long updatedAt = item.optLong("updated_at", 0L);
                    if (!portal.isEmpty() && !mac.isEmpty() && findProcessedPlaylist(portal, mac) < 0) {
                        processedPlaylists.add(new ProcessedPlaylist(portal, mac, label, updatedAt));
                    }
                }
            } catch (Exception ignored) {
                // Corrupted old data must not break channel loading.
            }
        }
        refreshProcessedPlaylistsUi();
    }

    /**
     * Uses the same key normalization as saved portals, so "/c/" and "portal.php" forms of one
     * portal match the same entry.
     */
    private int findProcessedPlaylist(String portal, String mac) {
        String key = savedPortalKey(portal, mac);
        for (int i = 0; i < processedPlaylists.size(); i++) {
            ProcessedPlaylist item = processedPlaylists.get(i);
            if (savedPortalKey(item.portal, item.mac).equals(key)) return i;
        }
        return -1;
    }

    /**
     * Runs after the editor returns OK. A known source moves to the top with a new timestamp,
     * keeping its old label when the new one is blank. An unknown source is refused with a toast
     * at the limit, before anything is stored. Example: with 20 entries, an unseen source is
     * refused but a listed one still updates.
     */
    private void rememberProcessedPlaylist(String portal, String mac, String label) {
        String cleanPortal = portal == null ? "" : portal.trim();
        String cleanMac = StalkerClient.normalizeMac(mac);
        if (cleanPortal.isEmpty() || cleanMac.isEmpty()) return;

        int existing = findProcessedPlaylist(cleanPortal, cleanMac);
        if (existing >= 0) {
            ProcessedPlaylist current = processedPlaylists.remove(existing);
            String keepLabel = label != null && !label.trim().isEmpty() ? label.trim() : current.label;
            processedPlaylists.add(0, new ProcessedPlaylist(cleanPortal, cleanMac, keepLabel, System.currentTimeMillis()));
        } else {
            if (processedPlaylists.size() >= MAX_PROCESSED_PLAYLISTS) {
                Toast.makeText(this, "Сохранено уже 20 обработанных плейлистов. Удалите ненужный, чтобы добавить новый.",
                        Toast.LENGTH_LONG).show();
                refreshProcessedPlaylistsUi();
                return;
            }
            processedPlaylists.add(0, new ProcessedPlaylist(cleanPortal, cleanMac, label == null ? "" : label.trim(),
                    System.currentTimeMillis()));
        }
        persistProcessedPlaylists();
        refreshProcessedPlaylistsUi();
    }

    /**
     * Rewrites the whole array, like persistSavedPortals, including each label and timestamp.
     */
    private void persistProcessedPlaylists() {
        JSONArray array = new JSONArray();
        for (ProcessedPlaylist item : processedPlaylists) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("portal", item.portal);
                obj.put("mac", item.mac);
                obj.put("label", item.label);
                obj.put("updated_at", item.updatedAt);
                array.put(obj);
            } catch (Exception ignored) {
            }
        }
        prefs.edit().putString(PREF_PROCESSED_PLAYLISTS, array.toString()).apply();
    }

    private void refreshProcessedPlaylistsUi() {
        if (processedPlaylistsButton == null) return;
        int count = processedPlaylists.size();
        processedPlaylistsButton.setText(count == 0 ? "Обработанные плейлисты"
                : "Обработанные плейлисты  (" + count + "/" + MAX_PROCESSED_PLAYLISTS + ")");
    }

    private void showProcessedPlaylistsDialog() {
        if (processedPlaylists.isEmpty()) {
            Toast.makeText(this, "Обработанных плейлистов пока нет", Toast.LENGTH_SHORT).show();
            return;
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(10), dp(8), dp(10), dp(8));
        scroll.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        for (ProcessedPlaylist item : new ArrayList<>(processedPlaylists)) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setBackgroundResource(computeRes("drawable", "bg_filter"));

            // The row title is the label when it is non-blank, otherwise the portal URL.
            String title = item.label == null || item.label.trim().isEmpty() ? item.portal : item.label.trim();
            TextView nameView = text(title, 14, true, Color.WHITE);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(nameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));

            // Direct entries show only the link, because their MAC slot holds the marker rather
            // than an address.
            String sourceLabel = isDirectProcessed(item) ? "Прямая ссылка\n" + item.portal : item.portal + "\n" + item.mac;
            TextView sourceInfo = text(sourceLabel, 11.5f, false, Color.rgb(143, 167, 192));
            sourceInfo.setMaxLines(2);
            sourceInfo.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(sourceInfo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

            // An empty share URL, or no editor store at all, counts as "no link created yet" and
            // picks the grey status line.
            String sourceKey = EditorStore.sourceKey(item.portal, item.mac);
            String shareUrl = editorStore == null ? "" : editorStore.shareUrl(sourceKey);
            TextView status = text(shareUrl.isEmpty() ? "M3U ссылка ещё не создана" : "✓ Персональная M3U ссылка сохранена",
                    11.5f, false, shareUrl.isEmpty() ? Color.rgb(143, 167, 192) : Color.rgb(112, 210, 151));
            row.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));

            LinearLayout buttons = new LinearLayout(this);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            Button open = primaryButton("Открыть");
            open.setTextSize(12.5f);
            // "Open" connects and shows the list. "Process again" connects and then opens the
            // editor.
            open.setOnClickListener(v -> {
                if (processedPlaylistsDialog != null) processedPlaylistsDialog.dismiss();
                openProcessedPlaylist(item, false);
            });
            buttons.addView(open, new LinearLayout.LayoutParams(0, dp(46), 1));

            Button rebuild = secondaryButton("Обработать снова");
            rebuild.setTextSize(11.5f);
            rebuild.setOnClickListener(v -> {
                if (processedPlaylistsDialog != null) processedPlaylistsDialog.dismiss();
                openProcessedPlaylist(item, true);
            });
            LinearLayout.LayoutParams rebuildLp = new LinearLayout.LayoutParams(0, dp(46), 1.45f);
            rebuildLp.leftMargin = dp(7);
            buttons.addView(rebuild, rebuildLp);

            Button delete = secondaryButton("Удалить");
            delete.setTextSize(11.5f);
            delete.setOnClickListener(v -> confirmDeleteProcessedPlaylist(item));
            LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(0, dp(46), 1);
            deleteLp.leftMargin = dp(7);
            buttons.addView(delete, deleteLp);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
            btnLp.topMargin = dp(6);
            row.addView(buttons, btnLp);

            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = dp(8);
            list.addView(row, rowLp);
        }

        processedPlaylistsDialog = new AlertDialog.Builder(this)
                .setTitle("Обработанные плейлисты")
                .setMessage("Хранится до 20 плейлистов. Portal+MAC и прямые ссылки сохраняют свои правки и свою M3U ссылку.")
                .setView(scroll)
                .setNegativeButton("Закрыть", null)
                .create();
        processedPlaylistsDialog.setOnDismissListener(dialog -> processedPlaylistsDialog = null);
        processedPlaylistsDialog.show();
    }

    /**
     * The editor flag must be set before connecting, because the posted connect result reads it.
     * The direct or portal path is chosen from the stored pair.
     */
    private void openProcessedPlaylist(ProcessedPlaylist item, boolean openEditor) {
        if (item == null) return;
        openEditorAfterConnect = openEditor;
        if (isDirectProcessed(item)) {
            directLinkInput.setText(item.portal);
            connectDirect(true);
        } else {
            portalInput.setText(item.portal);
            macInput.setText(item.mac);
            connect(true);
        }
    }

    private boolean isDirectProcessed(ProcessedPlaylist item) {
        return item != null && StalkerClient.isDirectSource(item.portal, item.mac);
    }

    private void confirmDeleteProcessedPlaylist(ProcessedPlaylist item) {
        if (item == null) return;
        new AlertDialog.Builder(this)
                .setTitle("Удалить обработанный плейлист?")
                .setMessage("Из приложения будут удалены его сохранённые правки и локально сохранённая M3U ссылка.\n\n"
                        + (isDirectProcessed(item) ? item.portal : item.portal + "\n" + item.mac)
                        + "\n\nУ провайдера ничего не удаляется.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (dialog, which) -> deleteProcessedPlaylist(item))
                .show();
    }

    private void deleteProcessedPlaylist(ProcessedPlaylist item) {
        if (item == null) return;
        // Every processed entry with the same normalized key is removed, and the editor's data for
        // the item's source key is reset. Saved portals are not changed.
        String key = savedPortalKey(item.portal, item.mac);
        for (int i = processedPlaylists.size() - 1; i >= 0; i--) {
            ProcessedPlaylist saved = processedPlaylists.get(i);
            if (savedPortalKey(saved.portal, saved.mac).equals(key)) processedPlaylists.remove(i);
        }
        persistProcessedPlaylists();

        String sourceKey = EditorStore.sourceKey(item.portal, item.mac);
        if (editorStore != null) editorStore.resetSource(sourceKey);

        boolean currentWasDeleted = savedPortalKey(currentPortal, currentMac).equals(key);
        // If the deleted source is on screen, the list is rebuilt from the raw channels so the
        // reset edits take effect at once.
        if (currentWasDeleted && !rawChannels.isEmpty()) {
            currentSourceKey = sourceKey;
            rebuildEffectiveChannels();
            buildGroups();
            applyFilter();
            if (statusText != null) statusText.setText("Подключено · обработка сброшена · "
                    + allChannels.size() + " каналов");
        }
        refreshProcessedPlaylistsUi();
        if (processedPlaylistsDialog != null) processedPlaylistsDialog.dismiss();
        Toast.makeText(this, "Обработанный плейлист удалён из приложения", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reloads the active source without error toasts after clearing the logo cache. The portal
     * path first invalidates the client's data for the pair. Both paths refill their inputs with
     * the active source first, because connect and connectDirect read it from those fields.
     */
    private void refreshPortal() {
        if (currentPortal.isEmpty() || currentMac.isEmpty()) return;
        LogoLoader.get().clear();
        if (StalkerClient.isDirectSource(currentPortal, currentMac)) {
            if (directLinkInput != null) directLinkInput.setText(currentPortal);
            statusText.setText("Обновление плейлиста по ссылке…");
            connectDirect(false);
        } else {
            StalkerClient.invalidate(currentPortal, currentMac);
            portalInput.setText(currentPortal);
            macInput.setText(currentMac);
            statusText.setText("Обновление каналов и логотипов…");
            connect(false);
        }
    }

    private void buildGroups() {
        // The previous selection is kept so it can be restored if that category still exists after
        // the rebuild.
        String previous = currentGroup;
        java.util.LinkedHashSet<String> groups = new java.util.LinkedHashSet<>();
        groups.add("Все каналы");

        // The favorites entry appears only if some raw channel is a favorite and neither it nor
        // its effective category is hidden, deleted or purged. The scan stops at the first such
        // channel.
        boolean hasFavorites = false;
        if (editorStore != null && !currentSourceKey.isEmpty()) {
            for (Models.Channel channel : rawChannels) {
                EditorStore.Edit edit = editorStore.getEdit(currentSourceKey, channel);
                String group = editorStore.effectiveGroup(currentSourceKey, channel);
                if (edit.favorite && !edit.hidden && !edit.deleted && !edit.purged
                        && !editorStore.isCategoryHidden(currentSourceKey, group)
                        && !editorStore.isCategoryDeleted(currentSourceKey, group)
                        && !editorStore.isCategoryPurged(currentSourceKey, group)) {
                    hasFavorites = true;
                    break;
                }
            }
        }
        if (hasFavorites) groups.add("⭐ Избранное");

        // Distinct groups of the edited channels, sorted ignoring case. When a source key is set,
        // the editor store may reorder them for that source.
        List<String> rawGroups = new ArrayList<>();
        for (Models.Channel channel : allChannels) {
            if (!rawGroups.contains(channel.group)) rawGroups.add(channel.group);
        }
        Collections.sort(rawGroups, String.CASE_INSENSITIVE_ORDER);
        List<String> categories = editorStore == null || currentSourceKey.isEmpty()
                ? rawGroups
                : editorStore.orderedCategories(currentSourceKey, rawGroups);
        // The LinkedHashSet keeps insertion order, so the all-channels entry and favorites stay
        // first, and a category named like one of them is dropped.
        groups.addAll(categories);

        List<String> groupList = new ArrayList<>(groups);
        // The closed spinner shows the selection with a "Категории:" prefix and an arrow. In the
        // drop-down, position 0 gets an expanded label and the other rows show plain names.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, groupList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                String value = getItem(position) == null ? "Все каналы" : String.valueOf(getItem(position));
                view.setText("Категории:  " + value + "   ▼");
                view.setTextColor(Color.WHITE);
                view.setTextSize(15);
                view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setSingleLine(true);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setPadding(dp(18), 0, dp(18), 0);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                String value = getItem(position) == null ? "Все каналы" : String.valueOf(getItem(position));
                if (position == 0) value = "Все каналы — показать всё";
                view.setText(value);
                view.setTextColor(Color.WHITE);
                view.setTextSize(14);
                view.setBackgroundColor(Color.rgb(12, 26, 41));
                view.setPadding(dp(18), dp(16), dp(18), dp(16));
                return view;
            }
        };
        groupSpinner.setAdapter(adapter);
        // The previous group is restored by its text, or the selection falls back to position 0.
        // currentGroup is set directly so the applyFilter call that follows already uses the right
        // group.
        int selected = groupList.indexOf(previous);
        if (selected < 0) selected = 0;
        currentGroup = groupList.get(selected);
        groupSpinner.setSelection(selected, false);
    }

    private void rebuildEffectiveChannels() {
        allChannels.clear();
        if (rawChannels.isEmpty()) return;
        // Without an editor store or source key, channels pass through unedited and in their
        // loaded order.
        if (editorStore == null || currentSourceKey.isEmpty()) {
            allChannels.addAll(rawChannels);
            return;
        }
        // Maps each channel's editor key to its raw position, which serves as the default order
        // value. If two channels share a key, the later index wins.
        Map<String, Integer> originalIndex = new HashMap<>();
        for (int i = 0; i < rawChannels.size(); i++) originalIndex.put(EditorStore.channelKey(rawChannels.get(i)), i);
        for (Models.Channel source : rawChannels) {
            EditorStore.Edit edit = editorStore.getEdit(currentSourceKey, source);
            String effectiveGroup = editorStore.effectiveGroup(currentSourceKey, source);
            // Skips a channel that is itself hidden, deleted or purged, or whose effective
            // category is.
            if (edit.hidden || edit.deleted || edit.purged
                    || editorStore.isCategoryHidden(currentSourceKey, effectiveGroup)
                    || editorStore.isCategoryDeleted(currentSourceKey, effectiveGroup)
                    || editorStore.isCategoryPurged(currentSourceKey, effectiveGroup)) {
                continue;
            }
            String finalName = editorStore.effectiveName(currentSourceKey, source);
            // New Channel objects carry the edited name and group; the id, logos, debug field and
            // cmd come from the source.
            allChannels.add(new Models.Channel(source.id, finalName, effectiveGroup, source.rawLogo,
                    source.logo, source.logoDebug, source.cmd));
        }
        // Sorts by the editor's order value, using the raw index as the base, and breaks ties by
        // name ignoring case. Keys are recomputed from the edited copies; a key missing from the
        // map uses base 0.
        Collections.sort(allChannels, (first, second) -> {
            int firstBase = originalIndex.getOrDefault(EditorStore.channelKey(first), 0);
            int secondBase = originalIndex.getOrDefault(EditorStore.channelKey(second), 0);
            int firstOrder = editorStore.orderValue(currentSourceKey, first, firstBase);
            int secondOrder = editorStore.orderValue(currentSourceKey, second, secondBase);
            if (firstOrder != secondOrder) return Integer.compare(firstOrder, secondOrder);
            return nameForSort(first).compareToIgnoreCase(nameForSort(second));
        });
    }

    private String nameForSort(Models.Channel channel) {
        // Gives the comparator a non-null name, so a channel without a name sorts as an empty
        // string.
        return channel == null || channel.name == null ? "" : channel.name;
    }

    private void openEditor() {
        // Requires a connected source with channels. The editor receives the unedited raw list
        // through EditorSession and reports back under REQ_EDITOR.
        if (currentPortal.isEmpty() || currentMac.isEmpty() || rawChannels.isEmpty()) {
            Toast.makeText(this, "Сначала подключите Portal+MAC или прямую M3U ссылку", Toast.LENGTH_LONG).show();
            return;
        }
        EditorSession.set(currentPortal, currentMac, rawChannels);
        startActivityForResult(new Intent(this, EditorActivity.class), REQ_EDITOR);
    }

    private void applyFilter() {
        if (channelAdapter == null) return;
        // The query is lowercased with Locale.ROOT and matched as a substring of "name group", so
        // it can also hit the category. Example: "news" matches "Channel 5" in group "News".
        String query = searchInput == null ? "" : searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        visibleChannels.clear();
        for (Models.Channel item : allChannels) {
            boolean groupOk;
            // Favorites are checked against the editor store for each channel, not against the
            // channel's group name.
            if ("⭐ Избранное".equals(currentGroup)) {
                groupOk = editorStore != null && !currentSourceKey.isEmpty()
                        && editorStore.isFavorite(currentSourceKey, item);
            } else {
                groupOk = "Все каналы".equals(currentGroup) || currentGroup.equals(item.group);
            }
            boolean queryOk = query.isEmpty()
                    || (item.name + " " + item.group).toLowerCase(Locale.ROOT).contains(query);
            if (groupOk && queryOk) visibleChannels.add(item);
        }
        countText.setText(visibleChannels.size() + " каналов");
        channelAdapter.notifyDataSetChanged();
        // After each refilter the guide for the first 12 rows is requested after 900 ms. A scroll
        // before then replaces this request.
        scheduleEpgPrefetch(0, 12, 900);
    }

    /**
     * Debounce: the range is stored in fields and the single task is reposted, so only the last
     * call within the delay runs. first is clamped to at least 0, count to at least 1 and the
     * delay to at least 0.
     */
    private void scheduleEpgPrefetch(int first, int count, long delayMs) {
        scheduledEpgFirst = Math.max(0, first);
        scheduledEpgCount = Math.max(1, count);
        main.removeCallbacks(epgPrefetchTask);
        main.postDelayed(epgPrefetchTask, Math.max(0, delayMs));
    }

    /**
     * Reads the fields when it runs rather than when it is posted, so it always uses the most
     * recently requested range.
     */
    private final Runnable epgPrefetchTask = () -> prefetchEpgRangeNow(this.scheduledEpgFirst, this.scheduledEpgCount);
    private int scheduledEpgFirst = 0;
    private int scheduledEpgCount = 0;

    private void prefetchEpgRangeNow(int first, int count) {
        // Does nothing when no source is connected or nothing is visible, and never runs for
        // direct sources, which have no guide here.
        if (currentPortal.isEmpty() || currentMac.isEmpty() || visibleChannels.isEmpty()) return;
        if (StalkerClient.isDirectSource(currentPortal, currentMac)) return;
        final String portal = currentPortal;
        final String mac = currentMac;
        int from = Math.max(0, first);
        // The range is clipped to the list. Example: first 10 and count 14 on a 20-row list fetch
        // indices 10 to 19.
        int to = Math.min(visibleChannels.size(), from + Math.max(1, count));
        for (int i = from; i < to; i++) {
            final Models.Channel channel = visibleChannels.get(i);
            // Channels whose guide is already cached are skipped, then channels already queued,
            // for which add() returns false.
            if (client.peekEpg(portal, mac, channel.id) != null) continue;
            // The key includes portal and MAC, so a fetch pending for another source does not
            // block this one.
            final String pendingKey = portal + "|" + mac + "|" + channel.id;
            if (!epgPending.add(pendingKey)) continue;
            // Fetch errors are ignored. The finally block always frees the key, so the channel can
            // be tried again, and refreshes the list so rows pick up new guide data through
            // epgLabel.
            epgIo.execute(() -> {
                try {
                    client.loadEpg(portal, mac, channel.id);
                } catch (Exception ignored) {
                } finally {
                    epgPending.remove(pendingKey);
                    main.post(() -> {
                        if (!isFinishing() && channelAdapter != null) channelAdapter.notifyDataSetChanged();
                    });
                }
            });
        }
    }

    private String epgLabel(Models.Channel channel) {
        // Reads only cached guide data and never starts a fetch. Times are compared in seconds
        // since the epoch.
        if (StalkerClient.isDirectSource(currentPortal, currentMac)) return "";
        List<Models.Program> programs = client.peekEpg(currentPortal, currentMac, channel.id);
        if (programs == null) return "";
        long now = System.currentTimeMillis() / 1000;
        Models.Program next = null;
        // Returns a running program (start <= now < stop) as soon as one is found, otherwise the
        // earliest upcoming one. Example: at now=1000 a 900–1100 program gives "Сейчас"; with only
        // starts 1200 and 1100, the 1100 one gives "Далее".
        for (Models.Program program : programs) {
            if (program.start <= now && program.stop > now) return "Сейчас: " + program.title;
            if (program.start > now && (next == null || program.start < next.start)) next = program;
        }
        return next != null ? "Далее: " + next.title : "";
    }

    private void openChannel(Models.Channel channel) {
        // PlaybackSession receives the whole visible list and returns the chosen channel's index.
        // The player gets that index plus the channel's fields, so it can step through the
        // filtered list.
        int autoplayIndex = PlaybackSession.setChannels(visibleChannels, channel);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("portal", currentPortal);
        intent.putExtra("mac", currentMac);
        intent.putExtra("id", channel.id);
        intent.putExtra("name", channel.name);
        intent.putExtra("group", channel.group);
        intent.putExtra("logo", channel.logo);
        intent.putExtra("cmd", channel.cmd);
        intent.putExtra("playback_index", autoplayIndex);
        startActivity(intent);
    }

    private void showConnectPanel(boolean show) {
        connectPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        // The content panel appears only when the connect panel is hidden and channels are loaded.
        // The back button shows only over loaded channels.
        contentPanel.setVisibility(!show && !allChannels.isEmpty() ? View.VISIBLE : View.GONE);
        if (backButton != null) backButton.setVisibility(show && !allChannels.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void closeSettings() {
        hideKeyboard();
        // With no channels there is nothing to return to, so the activity finishes instead.
        if (!allChannels.isEmpty()) showConnectPanel(false);
        else finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_EDITOR) {
            // RESULT_OK with loaded channels records the source as processed and rebuilds the
            // list. EditorSession is cleared after every editor result, including a cancel.
            if (resultCode == RESULT_OK && !rawChannels.isEmpty()) {
                // The editor saved its edits through its own store, so they are read back here.
                editorStore = new EditorStore(prefs);
                rememberProcessedPlaylist(currentPortal, currentMac, currentPortalLabel);
                rebuildEffectiveChannels();
                buildGroups();
                applyFilter();
                if (statusText != null) statusText.setText("Подключено · редактор применён · " + allChannels.size() + " каналов");
            }
            EditorSession.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is null until the delayed start succeeds, or after it failed, so the call is
        // guarded.
        if (updateManager != null) updateManager.onResume();
    }

    @Override
    protected void onPause() {
        if (updateManager != null) updateManager.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While the connect panel covers loaded channels, back returns to the list instead of
        // leaving the screen.
        if (connectPanel != null && connectPanel.getVisibility() == View.VISIBLE && !allChannels.isEmpty()) {
            closeSettings();
            return;
        }
        super.onBackPressed();
    }

    private EditText input(String hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setHintTextColor(Color.rgb(126, 151, 176));
        edit.setTextColor(Color.WHITE);
        edit.setTextSize(14);
        edit.setSingleLine(true);
        // All inputs share this style; the background is looked up by name and may resolve to 0.
        edit.setBackgroundResource(computeRes("drawable", "bg_input"));
        edit.setPadding(dp(16), 0, dp(16), 0);
        return edit;
    }

    private Button primaryButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(Color.rgb(7, 16, 25));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setBackgroundResource(computeRes("drawable", "bg_button"));
        return button;
    }

    private Button secondaryButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setBackgroundResource(computeRes("drawable", "bg_button_secondary"));
        return button;
    }

    private TextView text(String value, float size, boolean bold, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels using the display density and rounds. Example: at density 2.75,
        // dp(16) gives 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int computeRes(String type, String name) {
        // Resolves a resource id by type and name at runtime; an unknown name yields 0.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private String clean(Exception exception) {
        String message = exception.getMessage();
        // A null or blank exception message becomes a generic "unknown error" text for the toast.
        return message == null || message.trim().isEmpty() ? "Неизвестная ошибка" : message;
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        // The keyboard is hidden only when some view holds focus, since its window token is
        // needed.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending prefetch, destroys the updater and calls shutdownNow on both
        // executors. Results already posted to the main handler still check isFinishing before
        // touching views.
        main.removeCallbacks(epgPrefetchTask);
        if (updateManager != null) updateManager.destroy();
        io.shutdownNow();
        epgIo.shutdownNow();
        super.onDestroy();
    }
}
