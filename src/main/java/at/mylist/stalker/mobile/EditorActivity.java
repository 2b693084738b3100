/*
 * Lets the user edit, on the device only, the channel list carried over from the current portal
 * session: rename, regroup, reorder, favourite, hide, trash and purge channels and categories, and
 * export an edited M3U or a settings backup. onCreate copies the session channels into allChannels
 * and builds the screen once. After that, showCategoryMode, openCategory and showTrashMode set the
 * mode flags and call refreshList, which rebuilds the visible list from allChannels filtered
 * through EditorStore and installs a fresh adapter. Every edit reads an entry from the store,
 * changes it and writes it back under sourceKey, then refreshes the list so the screen reflects
 * the stored state. The mode flags, the two selection sets and the drag fields are shared by the
 * adapters, the dialogs and the touch handlers, so any change of mode clears selection and ends
 * any drag first.
 */
package at.mylist.stalker.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class EditorActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; they
     * only need to differ from one another.
     */
    private static final int REQ_EXPORT_SETTINGS = 7201;
    private static final int REQ_IMPORT_SETTINGS = 7202;
    private static final int REQ_EXPORT_M3U = 7203;
    /**
     * Name of the private preferences file opened in onCreate; EditorStore is constructed on it,
     * so this name selects where the editor's state is read and written.
     */
    private static final String PREFS = "stalker_mobile";

    /**
     * Receives the raw text from showTextDialog when Save is tapped; trimming and the blank check
     * are left to the callback.
     */
    private interface TextResult { void accept(String value); }
    /**
     * Receives the exact label of the tapped item from showChoiceDialog; callers branch on its
     * leading icon or use it directly as a category name.
     */
    private interface ChoiceResult { void accept(String value); }

    /**
     * Session channels in the order the provider delivered them. This list is never filtered or
     * reordered; edits are layered on top through the store, and an index here serves as the
     * default order value (see rawIndexMap).
     */
    private final List<Models.Channel> allChannels = new ArrayList<>();
    /**
     * Filtered and sorted rows behind ChannelEditorAdapter; click positions and drag positions
     * index into this list, so it must only change together with a notifyDataSetChanged or a new
     * adapter.
     */
    private final List<Models.Channel> visibleChannels = new ArrayList<>();
    /**
     * Category rows behind CategoryEditorAdapter, in the store's order after trash, purge and
     * search filtering.
     */
    private final List<String> visibleCategories = new ArrayList<>();
    /**
     * Selected channels, held by EditorStore.channelKey rather than by object, so a selection
     * survives list rebuilds; getSelectedChannels maps the keys back through allChannels.
     */
    private final Set<String> selectedChannels = new HashSet<>();
    /**
     * Selected categories, lower-cased with Locale.ROOT, so "Sport" and "sport" count as a single
     * selection.
     */
    private final Set<String> selectedCategories = new HashSet<>();
    private SharedPreferences prefs;
    private EditorStore store;
    /**
     * Used only to supply the headers for logo requests in ChannelEditorAdapter.
     */
    private final StalkerClient client = new StalkerClient();
    private String portal = "";
    private String mac = "";
    /**
     * Derived from portal and mac in onCreate; every store call passes it, so the edits for one
     * portal and MAC pair are kept apart from those of any other pair.
     */
    private String sourceKey = "";
    /**
     * Trimmed name of the open category, or empty in category mode; it is always compared without
     * regard to case.
     */
    private String currentCategory = "";
    /**
     * Together these flags choose the screen. channelMode picks channels of currentCategory or the
     * category list; trashMode picks only deleted items or only non-deleted ones; selectionMode
     * adds checkboxes and the bulk panel on top. That gives four views plus the selection overlay.
     */
    private boolean channelMode = false;
    private boolean selectionMode = false;
    private boolean trashMode = false;
    private ListView listView;
    private EditText searchInput;
    private TextView sourceText;
    private TextView countText;
    private TextView hintText;
    private LinearLayout bulkPanel;
    private Button selectButton;
    private Button playlistButton;
    private Button addCategoryButton;
    private Button trashButton;
    private TextView screenTitle;
    private TextView bulkTitle;
    private TextView dragHint;
    /**
     * Replaced on every refresh; drag swaps and selection toggles call notifyDataSetChanged on it,
     * so it must be the adapter currently set on listView.
     */
    private BaseAdapter currentAdapter;
    /**
     * Index in the visible list of the row being dragged, or -1 when idle; it moves one step with
     * each swap in handleActiveDrag.
     */
    private int dragPosition = -1;
    /**
     * Armed when a row's handle is pressed and cleared by finishDrag. draggingChannels records
     * which list was armed, so the matching swap method is used.
     */
    private boolean dragActive = false;
    private boolean draggingChannels = false;
    /**
     * Built M3U text, kept between the background build and the save picker's result, and consumed
     * once by saveM3u.
     */
    private String pendingM3u = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store must exist before the readiness check, because refreshList and most helpers
        // dereference it.
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        store = new EditorStore(prefs);
        // Without a prepared session there is nothing to edit: the activity closes before any view
        // is built, and the return keeps buildUi from running on a finishing activity.
        if (!EditorSession.ready()) {
            Toast.makeText(this, "Список каналов не найден. Вернитесь в плеер и подключите портал.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        portal = EditorSession.portal;
        mac = EditorSession.mac;
        sourceKey = EditorStore.sourceKey(portal, mac);
        // addAll copies the session's channel references into this activity's own list, so all
        // later filtering and reordering works on local lists.
        allChannels.addAll(EditorSession.channels);
        // buildUi must run first, because showCategoryMode writes to screenTitle, hintText,
        // searchInput and the buttons that buildUi creates.
        buildUi();
        showCategoryMode();
    }

    private void buildUi() {
        getWindow().setStatusBarColor(Color.rgb(6, 17, 29));
        getWindow().setNavigationBarColor(Color.rgb(6, 17, 29));
        int systemUi = getWindow().getDecorView().getSystemUiVisibility();
        // Clears the light-bar flags so system icons stay light on the dark bars; the light
        // navigation-bar flag only exists from API 26, so older versions clear just the status-bar
        // flag.
        if (Build.VERSION.SDK_INT >= 26) systemUi &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        else systemUi &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(systemUi);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(6, 17, 29));
        setContentView(root);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(14), dp(10), dp(14), dp(8));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Pads the page by the status and navigation bar sizes, so the header and footer are not
        // drawn under them. API 30 and later read typed insets; older versions use the
        // system-window insets. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                top = insets.getInsets(WindowInsets.Type.statusBars()).top;
                bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            page.setPadding(dp(14), top + dp(8), dp(14), bottom + dp(8));
            return insets;
        });
        // Asks for an insets pass right away, so the listener sets the real padding on first
        // layout and replaces the fixed padding set above.
        root.requestApplyInsets();

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = secondaryButton("←");
        back.setTextSize(20);
        back.setContentDescription("Назад");
        // The header arrow goes through navigateBack, like the system back key, so both leave
        // trash, channel and category levels in the same order.
        back.setOnClickListener(v -> navigateBack());
        header.addView(back, new LinearLayout.LayoutParams(dp(50), dp(50)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        screenTitle = text("Редактор • Категории", 20.5f, true, Color.WHITE);
        screenTitle.setSingleLine(true);
        screenTitle.setEllipsize(TextUtils.TruncateAt.END);
        // The count is allChannels.size(), so it includes channels that are hidden, trashed or
        // purged; it is set once and never updated.
        sourceText = text(shortPortal(portal) + "  •  " + allChannels.size() + " каналов", 11.5f, false, Color.rgb(143, 167, 192));
        sourceText.setSingleLine(true);
        sourceText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titles.addView(screenTitle);
        titles.addView(sourceText);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleLp.leftMargin = dp(10);
        header.addView(titles, titleLp);
        Button more = secondaryButton("⋮");
        more.setTextSize(22);
        more.setContentDescription("Дополнительно");
        more.setOnClickListener(v -> showMoreMenu());
        header.addView(more, new LinearLayout.LayoutParams(dp(50), dp(50)));
        page.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));

        hintText = text("Сначала выберите категорию. Здесь показываются только категории вашего списка.", 13, false, Color.rgb(190, 207, 223));
        hintText.setPadding(dp(12), dp(11), dp(12), dp(11));
        hintText.setLineSpacing(0, 1.12f);
        // res looks up the drawable by name at runtime; if a name is missing, getIdentifier
        // returns 0, and the background is then left empty rather than failing.
        hintText.setBackgroundResource(res("drawable", "bg_status"));
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(8);
        page.addView(hintText, hintLp);

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchInput = input("Поиск категории…");
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, dp(54), 1));
        countText = text("0", 12.5f, true, Color.rgb(151, 177, 202));
        countText.setGravity(Gravity.CENTER);
        countText.setBackgroundResource(res("drawable", "bg_count"));
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(dp(102), dp(54)); countLp.leftMargin = dp(8);
        searchRow.addView(countText, countLp);
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)); searchLp.topMargin = dp(10);
        page.addView(searchRow, searchLp);

        LinearLayout tools = new LinearLayout(this);
        selectButton = secondaryButton("☑ Выбрать");
        selectButton.setOnClickListener(v -> toggleSelectionMode());
        tools.addView(selectButton, new LinearLayout.LayoutParams(0, dp(50), 1));
        playlistButton = primaryButton("💾 Мой M3U");
        playlistButton.setOnClickListener(v -> showPlaylistMenu());
        LinearLayout.LayoutParams playlistLp = new LinearLayout.LayoutParams(0, dp(50), 1);
        playlistLp.leftMargin = dp(8);
        tools.addView(playlistButton, playlistLp);
        LinearLayout.LayoutParams toolsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)); toolsLp.topMargin = dp(8);
        page.addView(tools, toolsLp);

        LinearLayout createRow = new LinearLayout(this);
        addCategoryButton = secondaryButton("➕ Новая категория");
        addCategoryButton.setOnClickListener(v -> createCategory());
        createRow.addView(addCategoryButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        trashButton = secondaryButton("🗑 Корзина");
        // The same button enters and leaves the trash; updateModeControls swaps its label between
        // the trash counter and the way back.
        trashButton.setOnClickListener(v -> {
            if (trashMode) exitTrashMode();
            else showTrashMode();
        });
        LinearLayout.LayoutParams trashLp = new LinearLayout.LayoutParams(0, dp(48), 1);
        trashLp.leftMargin = dp(8);
        createRow.addView(trashButton, trashLp);
        LinearLayout.LayoutParams createLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)); createLp.topMargin = dp(8);
        page.addView(createRow, createLp);

        bulkPanel = new LinearLayout(this);
        bulkPanel.setOrientation(LinearLayout.VERTICAL);
        bulkPanel.setPadding(dp(10), dp(10), dp(10), dp(10));
        bulkPanel.setBackgroundResource(res("drawable", "bg_panel"));
        // Stays gone until selection mode, when buildBulkPanel fills it and makes it visible.
        bulkPanel.setVisibility(View.GONE);
        LinearLayout.LayoutParams bulkLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); bulkLp.topMargin = dp(8);
        page.addView(bulkPanel, bulkLp);

        dragHint = text("↕ Перетаскивание: зажмите ≡ справа и тяните элемент", 12.5f, false, Color.rgb(143, 167, 192));
        dragHint.setGravity(Gravity.CENTER);
        dragHint.setPadding(dp(4), dp(7), dp(4), 0);
        page.addView(dragHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(31)));

        listView = new ListView(this);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(dp(7));
        listView.setPadding(0, dp(6), 0, dp(8));
        listView.setClipToPadding(false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Every list touch goes through handleActiveDrag, which returns false while no handle has
        // armed a drag, so normal scrolling and item clicks work.
        listView.setOnTouchListener((v, event) -> handleActiveDrag(event));
        // Height 0 with weight 1 gives the list all the space left after the fixed rows above and
        // the footer below.
        page.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView footer = text("MyList Stalker v1.24 • редактор работает локально", 11, false, Color.rgb(96, 123, 149));
        footer.setGravity(Gravity.CENTER);
        page.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));

        // Every keystroke rebuilds the current list through refreshList, which reads searchText
        // each time, so there is no separate filter state.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { refreshList(); }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Resets to the top level and is also reused after import and after a full reset, because the
     * set of categories may have changed under the current view.
     */
    private void showCategoryMode() {
        channelMode = false;
        trashMode = false;
        currentCategory = "";
        selectionMode = false;
        selectedChannels.clear();
        selectedCategories.clear();
        // Ends any armed drag, because its position would point into the old list.
        finishDrag();
        screenTitle.setText("Редактор • Категории");
        hintText.setText("Сначала выберите категорию. Нажмите на категорию, чтобы открыть только её каналы. Удалённые категории находятся отдельно в «Корзине».");
        searchInput.setHint("Поиск категории…");
        // The guard skips setText when the field is already empty; otherwise the text watcher
        // would fire a refresh that the explicit refreshList below repeats.
        if (searchInput.length() > 0) searchInput.setText("");
        buildBulkPanel();
        refreshList();
    }

    /**
     * Blank names are ignored. exitTrashMode reuses this method to return from a category's trash
     * to its channels.
     */
    private void openCategory(String category) {
        if (category == null || category.trim().isEmpty()) return;
        currentCategory = category.trim();
        channelMode = true;
        trashMode = false;
        selectionMode = false;
        selectedChannels.clear();
        selectedCategories.clear();
        finishDrag();
        screenTitle.setText("📂 " + currentCategory);
        hintText.setText("Показаны только каналы этой категории. Удалённые каналы находятся отдельно в «Корзине». ≡ используется только для изменения порядка.");
        searchInput.setHint("Поиск канала…");
        if (searchInput.length() > 0) searchInput.setText("");
        buildBulkPanel();
        refreshList();
    }

    /**
     * channelMode and currentCategory are kept, so the trash is scoped to the current level: the
     * trashed categories at the top level, or only the trashed channels of the open category.
     */
    private void showTrashMode() {
        trashMode = true;
        selectionMode = false;
        selectedChannels.clear();
        selectedCategories.clear();
        finishDrag();
        if (channelMode) {
            screenTitle.setText("🗑 Корзина • " + currentCategory);
            hintText.setText("Здесь только удалённые каналы этой категории. Нажмите на канал: можно восстановить или удалить навсегда из MyList.");
            searchInput.setHint("Поиск в корзине…");
        } else {
            screenTitle.setText("🗑 Корзина • Категории");
            hintText.setText("Здесь только удалённые категории. Нажмите на категорию: можно восстановить или удалить навсегда из MyList.");
            searchInput.setHint("Поиск в корзине…");
        }
        if (searchInput.length() > 0) searchInput.setText("");
        buildBulkPanel();
        refreshList();
    }

    /**
     * Returns to the level the trash was opened from, by rebuilding that level's normal view
     * rather than restoring any saved state.
     */
    private void exitTrashMode() {
        if (!trashMode) return;
        if (channelMode) openCategory(currentCategory);
        else showCategoryMode();
    }

    /**
     * The add-category button shows only in the normal category list, the playlist button is
     * hidden in the trash, and the drag hint is hidden whenever handles are not active. The null
     * checks keep the method harmless if it runs before buildUi has assigned the views.
     */
    private void updateModeControls() {
        if (addCategoryButton != null) addCategoryButton.setVisibility(channelMode || trashMode ? View.GONE : View.VISIBLE);
        if (playlistButton != null) playlistButton.setVisibility(trashMode ? View.GONE : View.VISIBLE);
        if (trashButton != null) {
            // The counter is recomputed on every selection change by scanning all channels (or all
            // categories), which matches the current trash scope.
            int count = channelMode ? deletedChannelCount(currentCategory) : deletedCategoryCount();
            trashButton.setText(trashMode ? "← Назад из корзины" : "🗑 Корзина (" + count + ")");
        }
        if (dragHint != null) dragHint.setVisibility(trashMode || selectionMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds every known category name: custom categories first, then each channel's effective
     * group in channel order. LinkedHashSet keeps first-seen order and drops exact duplicates
     * only, so "Sport" and "sport" would both be kept. Deleted and purged categories are included;
     * callers filter them out.
     */
    private List<String> allEditableCategories() {
        Set<String> all = new LinkedHashSet<>();
        all.addAll(store.customCategories(sourceKey));
        for (Models.Channel channel : allChannels) {
            String group = store.effectiveGroup(sourceKey, channel);
            if (group != null && !group.trim().isEmpty()) all.add(group.trim());
        }
        // Clears an empty name that could come from the custom list, since channel groups are
        // already checked for blanks above.
        all.remove("");
        return new ArrayList<>(all);
    }

    private void refreshList() {
        // Guards calls that arrive before buildUi has created the views, such as a text change
        // during setup.
        if (listView == null || store == null) return;
        if (channelMode) refreshChannels();
        else refreshCategories();
        updateSelectionUi();
    }

    /**
     * Rebuilds the rows of the open category. A channel is kept only if its effective group
     * matches currentCategory without regard to case, it is not purged, its deleted flag matches
     * the trash mode, and the search text (if any) occurs in its name plus group.
     */
    private void refreshChannels() {
        String query = searchText();
        visibleChannels.clear();
        // Built once per refresh, so the sort comparator below does a map lookup instead of an
        // index search.
        Map<String, Integer> map = rawIndexMap();
        for (Models.Channel channel : allChannels) {
            String group = store.effectiveGroup(sourceKey, channel);
            // equalsIgnoreCase returns false for a null group, so a channel without an effective
            // group never appears in any category.
            if (!currentCategory.equalsIgnoreCase(group)) continue;
            EditorStore.Edit edit = store.getEdit(sourceKey, channel);
            // Purged channels are excluded both from the normal list and from the trash; only a
            // reset of edits can bring them back.
            if (edit.purged) continue;
            boolean shownInMode = trashMode ? edit.deleted : !edit.deleted;
            if (!shownInMode) continue;
            // Because the group here always equals the open category, a query contained in the
            // category name matches every row of it.
            String searchBase = (store.effectiveName(sourceKey, channel) + " " + group).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !searchBase.contains(query)) continue;
            visibleChannels.add(channel);
        }
        // Sorts by stored order value, with the channel's original index as the fallback; ties are
        // broken by effective name, ignoring case. For example, two channels at original indexes 3
        // and 7 with no stored order keep that relative order.
        Collections.sort(visibleChannels, (a, b) -> {
            int oa = store.orderValue(sourceKey, a, map.getOrDefault(EditorStore.channelKey(a), 0));
            int ob = store.orderValue(sourceKey, b, map.getOrDefault(EditorStore.channelKey(b), 0));
            int compare = Integer.compare(oa, ob);
            if (compare != 0) return compare;
            return store.effectiveName(sourceKey, a).compareToIgnoreCase(store.effectiveName(sourceKey, b));
        });
        currentAdapter = new ChannelEditorAdapter();
        listView.setAdapter(currentAdapter);
        // Reinstalled on each refresh; the bounds check protects against clicks on positions
        // outside visibleChannels, such as header or footer rows.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= visibleChannels.size()) return;
            Models.Channel channel = visibleChannels.get(position);
            if (selectionMode) toggleChannelSelected(channel);
            else if (trashMode) showChannelTrashActions(channel);
            else showChannelEditor(channel);
        });
        // Clears any earlier long-click listener, so a long press does nothing in this mode.
        listView.setOnItemLongClickListener(null);
        countText.setText(visibleChannels.size() + (trashMode ? " в корзине" : " каналов"));
    }

    /**
     * Categories come in the store's saved order. Purged ones are always skipped, trash mode keeps
     * only the deleted ones, and the search matches the lower-cased name.
     */
    private void refreshCategories() {
        String query = searchText();
        visibleCategories.clear();
        List<String> ordered = store.orderedCategories(sourceKey, allEditableCategories());
        for (String category : ordered) {
            if (store.isCategoryPurged(sourceKey, category)) continue;
            boolean deleted = store.isCategoryDeleted(sourceKey, category);
            boolean shownInMode = trashMode ? deleted : !deleted;
            if (!shownInMode) continue;
            if (!query.isEmpty() && !category.toLowerCase(Locale.ROOT).contains(query)) continue;
            visibleCategories.add(category);
        }
        currentAdapter = new CategoryEditorAdapter();
        listView.setAdapter(currentAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= visibleCategories.size()) return;
            String category = visibleCategories.get(position);
            if (selectionMode) toggleCategorySelected(category);
            else if (trashMode) showCategoryTrashActions(category);
            else openCategory(category);
        });
        listView.setOnItemLongClickListener(null);
        countText.setText(visibleCategories.size() + (trashMode ? " в корзине" : " катег."));
    }

    /**
     * Both selection sets are cleared on entry and exit, and any drag is ended, because selection
     * rows replace the handles.
     */
    private void toggleSelectionMode() {
        selectionMode = !selectionMode;
        selectedChannels.clear();
        selectedCategories.clear();
        finishDrag();
        buildBulkPanel();
        updateSelectionUi();
        if (currentAdapter != null) currentAdapter.notifyDataSetChanged();
    }

    /**
     * The panel is rebuilt from scratch on every call, and bulkTitle is pointed at the new title
     * view; outside selection mode the panel is only hidden.
     */
    private void buildBulkPanel() {
        bulkPanel.removeAllViews();
        if (!selectionMode) {
            bulkPanel.setVisibility(View.GONE);
            dragHint.setVisibility(trashMode ? View.GONE : View.VISIBLE);
            updateSelectionUi();
            return;
        }
        bulkPanel.setVisibility(View.VISIBLE);
        dragHint.setVisibility(View.GONE);
        bulkTitle = text("Выбрано: 0", 15.5f, true, Color.WHITE);
        bulkTitle.setPadding(dp(4), 0, dp(4), dp(9));
        bulkPanel.addView(bulkTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(this);
        Button all = secondaryButton("☑ Выбрать всё");
        Button clear = secondaryButton("☐ Снять выбор");
        all.setOnClickListener(v -> selectAllVisible());
        clear.setOnClickListener(v -> clearSelection());
        row.addView(all, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams(0, dp(48), 1); clearLp.leftMargin = dp(8);
        row.addView(clear, clearLp);
        bulkPanel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        Button actions = primaryButton("Действия с выбранными…");
        actions.setOnClickListener(v -> showBulkActions());
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)); actionsLp.topMargin = dp(8);
        bulkPanel.addView(actions, actionsLp);
        updateSelectionUi();
    }

    private void updateSelectionUi() {
        // The count comes from the set of the current level only, because mode changes clear both
        // sets.
        int count = channelMode ? selectedChannels.size() : selectedCategories.size();
        if (selectButton != null) selectButton.setText(selectionMode ? "✕ Закончить выбор" : "☑ Выбрать");
        if (bulkTitle != null) bulkTitle.setText(channelMode ? "Выбрано каналов: " + count : "Выбрано категорий: " + count);
        updateModeControls();
    }

    private void toggleChannelSelected(Models.Channel channel) {
        String key = EditorStore.channelKey(channel);
        // Set.add returns false if the key is already present, so one call both adds and removes.
        if (!selectedChannels.add(key)) selectedChannels.remove(key);
        updateSelectionUi();
        if (currentAdapter != null) currentAdapter.notifyDataSetChanged();
    }

    private void toggleCategorySelected(String category) {
        String key = category.toLowerCase(Locale.ROOT);
        if (!selectedCategories.add(key)) selectedCategories.remove(key);
        updateSelectionUi();
        if (currentAdapter != null) currentAdapter.notifyDataSetChanged();
    }

    /**
     * Adds only the rows that pass the current search to any existing selection; items selected
     * earlier under another search stay selected.
     */
    private void selectAllVisible() {
        if (channelMode) for (Models.Channel channel : visibleChannels) selectedChannels.add(EditorStore.channelKey(channel));
        else for (String category : visibleCategories) selectedCategories.add(category.toLowerCase(Locale.ROOT));
        updateSelectionUi();
        if (currentAdapter != null) currentAdapter.notifyDataSetChanged();
    }

    private void clearSelection() {
        selectedChannels.clear();
        selectedCategories.clear();
        updateSelectionUi();
        if (currentAdapter != null) currentAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the channels in allChannels order, not in displayed order; the bulk move relies on
     * this order when it hands out new order values.
     */
    private List<Models.Channel> getSelectedChannels() {
        List<Models.Channel> result = new ArrayList<>();
        for (Models.Channel channel : allChannels) if (selectedChannels.contains(EditorStore.channelKey(channel))) result.add(channel);
        return result;
    }

    /**
     * Matching is on lower-cased names, so selecting "Sport" also returns a separately listed
     * "sport", and the bulk action then applies to both spellings.
     */
    private List<String> getSelectedCategories() {
        List<String> result = new ArrayList<>();
        for (String category : allEditableCategories()) if (selectedCategories.contains(category.toLowerCase(Locale.ROOT))) result.add(category);
        return result;
    }

    /**
     * Each mode gets its own menu: restore or purge in the trash, and otherwise a set of channel
     * actions or category actions. Nothing opens while the selection is empty.
     */
    private void showBulkActions() {
        int count = channelMode ? selectedChannels.size() : selectedCategories.size();
        if (count == 0) {
            toast(channelMode ? "Сначала выберите каналы" : "Сначала выберите категории");
            return;
        }
        List<String> items = new ArrayList<>();
        if (trashMode) {
            items.add(channelMode ? "♻ Восстановить выбранные каналы" : "♻ Восстановить выбранные категории");
            items.add(channelMode ? "⛔ Удалить выбранные каналы навсегда" : "⛔ Удалить выбранные категории навсегда");
        } else if (channelMode) {
            items.add("📂 Перенести в другую категорию");
            items.add("⭐ Добавить в избранное");
            items.add("☆ Убрать из избранного");
            items.add("🙈 Скрыть каналы");
            items.add("👁 Показать каналы");
            items.add("🗑 Переместить каналы в корзину");
        } else {
            items.add("🙈 Скрыть категории");
            items.add("👁 Показать категории");
            items.add("🗑 Переместить категории в корзину");
        }
        // Actions are recognised by the leading icon of the chosen item.
        showChoiceDialog("Действия с выбранными", (channelMode ? "Выбрано каналов: " : "Выбрано категорий: ") + count, items, choice -> {
            // The trash branch returns early, so the normal-mode icons below are never tested
            // against trash items.
            if (trashMode) {
                if (choice.startsWith("♻")) {
                    if (channelMode) bulkChannelsDeleted(false);
                    else bulkCategoriesDeleted(false);
                } else if (choice.startsWith("⛔")) {
                    if (channelMode) confirmBulkPurgeChannels();
                    else confirmBulkPurgeCategories();
                }
                return;
            }
            if (channelMode) {
                if (choice.startsWith("📂")) chooseBulkChannelCategory();
                else if (choice.startsWith("⭐")) bulkFavorite(true);
                else if (choice.startsWith("☆")) bulkFavorite(false);
                else if (choice.startsWith("🙈")) bulkChannelsHidden(true);
                else if (choice.startsWith("👁")) bulkChannelsHidden(false);
                else if (choice.startsWith("🗑")) confirmBulkDeleteChannels();
            } else {
                if (choice.startsWith("🙈")) bulkCategoriesHidden(true);
                else if (choice.startsWith("👁")) bulkCategoriesHidden(false);
                else if (choice.startsWith("🗑")) confirmBulkDeleteCategories();
            }
        });
    }

    /**
     * Read-modify-write of each channel's entry. A hidden channel stays in the editor list and
     * shows a hidden state in its subtitle, because refreshChannels does not filter on hidden.
     */
    private void bulkChannelsHidden(boolean hidden) {
        List<Models.Channel> selected = getSelectedChannels();
        if (selected.isEmpty()) {
            toast("Сначала выберите каналы");
            return;
        }
        for (Models.Channel channel : selected) {
            EditorStore.Edit edit = store.getEdit(sourceKey, channel);
            edit.hidden = hidden;
            store.putEdit(sourceKey, channel, edit);
        }
        clearSelection();
        refreshList();
        toast(hidden ? "Каналы скрыты" : "Каналы снова показаны");
    }

    /**
     * Restoring also clears purged, so the channel returns to the normal list even if it had been
     * purged by other means.
     */
    private void bulkChannelsDeleted(boolean deleted) {
        List<Models.Channel> selected = getSelectedChannels();
        if (selected.isEmpty()) {
            toast("Сначала выберите каналы");
            return;
        }
        for (Models.Channel channel : selected) {
            EditorStore.Edit edit = store.getEdit(sourceKey, channel);
            edit.deleted = deleted;
            if (!deleted) edit.purged = false;
            store.putEdit(sourceKey, channel, edit);
        }
        clearSelection();
        refreshList();
        toast(deleted ? "Каналы перемещены в корзину" : "Каналы восстановлены");
    }

    private void confirmBulkDeleteChannels() {
        showConfirmDialog(
                "Переместить выбранные каналы в корзину?",
                "Они исчезнут из обычного списка и появятся в отдельной «Корзине». Там их можно восстановить или удалить навсегда из MyList.",
                "В корзину", () -> bulkChannelsDeleted(true));
    }

    private void confirmBulkPurgeChannels() {
        showConfirmDialog(
                "Удалить выбранные каналы навсегда?",
                "Они будут окончательно удалены из MyList на этом устройстве и исчезнут из корзины. У провайдера каналы не удаляются. Вернуть их после этого можно только через общий сброс правок редактора.",
                "Удалить навсегда", this::bulkPurgeChannels);
    }

    /**
     * Purging clears deleted and sets purged, so the channel leaves the trash view as well, since
     * purged items are filtered in both modes.
     */
    private void bulkPurgeChannels() {
        List<Models.Channel> selected = getSelectedChannels();
        if (selected.isEmpty()) {
            toast("Сначала выберите каналы");
            return;
        }
        for (Models.Channel channel : selected) {
            EditorStore.Edit edit = store.getEdit(sourceKey, channel);
            edit.deleted = false;
            edit.purged = true;
            store.putEdit(sourceKey, channel, edit);
        }
        clearSelection();
        refreshList();
        toast("Каналы удалены навсегда из MyList");
    }

    private void bulkFavorite(boolean favorite) {
        List<Models.Channel> selected = getSelectedChannels();
        if (selected.isEmpty()) {
            toast("Сначала выберите каналы");
            return;
        }
        for (Models.Channel channel : selected) {
            EditorStore.Edit edit = store.getEdit(sourceKey, channel);
            edit.favorite = favorite;
            store.putEdit(sourceKey, channel, edit);
        }
        clearSelection();
        refreshList();
        toast(favorite ? "Добавлено в избранное" : "Убрано из избранного");
    }

    /**
     * Offers only categories that are neither deleted nor purged. The chosen name is registered as
     * a custom category before the move, so the target stays listed even if the provider has no
     * such group.
     */
    private void chooseBulkChannelCategory() {
        List<Models.Channel> selected = getSelectedChannels();
        if (selected.isEmpty()) {
            toast("Сначала выберите каналы");
            return;
        }
        List<String> categories = editableTargetCategories();
        if (categories.isEmpty()) {
            toast("Сначала создайте категорию");
            return;
        }
        showChoiceDialog("Перенести каналы", "Выбрано каналов: " + selected.size(), categories, category -> {
            store.addCategory(sourceKey, category);
            // The start value is taken once, after the category's current maximum, and then
            // stepped by 100. For example, with a maximum of 700, three moved channels get 800,
            // 900 and 1000 in allChannels order, after everything already there.
            int order = nextOrderInCategory(category);
            for (Models.Channel channel : selected) {
                EditorStore.Edit edit = store.getEdit(sourceKey, channel);
                // An empty group means no override: a channel moved back into its provider group
                // stores "" instead of repeating the name.
                edit.group = category.equalsIgnoreCase(channel.group) ? "" : category;
                edit.order = order;
                order += 100;
                store.putEdit(sourceKey, channel, edit);
            }
            clearSelection();
            refreshList();
            toast("Каналы перенесены в «" + category + "»");
        });
    }

    private void bulkCategoriesHidden(boolean hidden) {
        List<String> selected = getSelectedCategories();
        if (selected.isEmpty()) {
            toast("Сначала выберите категории");
            return;
        }
        // Each category's hidden flag is set directly in the store; its channels keep their own
        // flags.
        for (String category : selected) store.setCategoryHidden(sourceKey, category, hidden);
        clearSelection();
        refreshList();
        toast(hidden ? "Категории скрыты" : "Категории снова показаны");
    }

    private void bulkCategoriesDeleted(boolean deleted) {
        List<String> selected = getSelectedCategories();
        if (selected.isEmpty()) {
            toast("Сначала выберите категории");
            return;
        }
        for (String category : selected) {
            store.setCategoryDeleted(sourceKey, category, deleted);
            // Restoring also clears purged, matching the single-category restore in
            // showCategoryTrashActions.
            if (!deleted) store.setCategoryPurged(sourceKey, category, false);
        }
        clearSelection();
        refreshList();
        toast(deleted ? "Категории перемещены в корзину" : "Категории восстановлены");
    }

    private void confirmBulkDeleteCategories() {
        showConfirmDialog(
                "Переместить выбранные категории в корзину?",
                "Они исчезнут из обычного списка и появятся в отдельной «Корзине». Там их можно восстановить или удалить навсегда из MyList.",
                "В корзину", () -> bulkCategoriesDeleted(true));
    }

    private void confirmBulkPurgeCategories() {
        showConfirmDialog(
                "Удалить выбранные категории навсегда?",
                "Категории и их каналы исчезнут из MyList на этом устройстве и из корзины. У провайдера ничего не удаляется. Вернуть их после этого можно только через общий сброс правок редактора.",
                "Удалить навсегда", this::bulkPurgeCategories);
    }

    /**
     * Clearing deleted and setting purged removes the category from both lists, because
     * refreshCategories skips purged names in every mode.
     */
    private void bulkPurgeCategories() {
        List<String> selected = getSelectedCategories();
        if (selected.isEmpty()) {
            toast("Сначала выберите категории");
            return;
        }
        for (String category : selected) {
            store.setCategoryDeleted(sourceKey, category, false);
            store.setCategoryPurged(sourceKey, category, true);
        }
        clearSelection();
        refreshList();
        toast("Категории удалены навсегда из MyList");
    }

    /**
     * Restore clears both deleted and purged. Any other choice goes through a confirmation before
     * purging, which sets purged and clears deleted.
     */
    private void showChannelTrashActions(Models.Channel channel) {
        String name = store.effectiveName(sourceKey, channel);
        List<String> items = new ArrayList<>();
        items.add("♻ Восстановить канал");
        items.add("⛔ Удалить навсегда из MyList");
        showChoiceDialog("Канал в корзине", name, items, choice -> {
            if (choice.startsWith("♻")) {
                EditorStore.Edit edit = store.getEdit(sourceKey, channel);
                edit.deleted = false;
                edit.purged = false;
                store.putEdit(sourceKey, channel, edit);
                refreshList();
                toast("Канал восстановлен");
            } else {
                showConfirmDialog(
                        "Удалить канал навсегда?",
                        "«" + name + "» исчезнет из MyList на этом устройстве и из корзины. У провайдера канал не удаляется. Вернуть его можно только через общий сброс правок редактора.",
                        "Удалить навсегда", () -> {
                            EditorStore.Edit edit = store.getEdit(sourceKey, channel);
                            edit.deleted = false;
                            edit.purged = true;
                            store.putEdit(sourceKey, channel, edit);
                            refreshList();
                            toast("Канал удалён навсегда из MyList");
                        });
            }
        });
    }

    private void showCategoryTrashActions(String category) {
        List<String> items = new ArrayList<>();
        items.add("♻ Восстановить категорию");
        items.add("⛔ Удалить навсегда из MyList");
        // The subtitle count comes from categoryCount, which includes trashed channels and
        // excludes only purged ones.
        showChoiceDialog("Категория в корзине", category + "  •  " + categoryCount(category) + " каналов", items, choice -> {
            if (choice.startsWith("♻")) {
                store.setCategoryDeleted(sourceKey, category, false);
                store.setCategoryPurged(sourceKey, category, false);
                refreshList();
                toast("Категория восстановлена");
            } else {
                showConfirmDialog(
                        "Удалить категорию навсегда?",
                        "«" + category + "» и её каналы исчезнут из MyList на этом устройстве и из корзины. У провайдера ничего не удаляется. Вернуть категорию можно только через общий сброс правок редактора.",
                        "Удалить навсегда", () -> {
                            store.setCategoryDeleted(sourceKey, category, false);
                            store.setCategoryPurged(sourceKey, category, true);
                            refreshList();
                            toast("Категория удалена навсегда из MyList");
                        });
            }
        });
    }

    /**
     * Blank names are rejected with a message. A new category appears at once, because
     * allEditableCategories includes the store's custom categories.
     */
    private void createCategory() {
        showTextDialog("Новая категория",
                "Создайте понятное название, например: Основные, Спорт или Детские.",
                "Название категории", "", value -> {
                    String name = value.trim();
                    if (name.isEmpty()) {
                        toast("Введите название категории");
                        return;
                    }
                    store.addCategory(sourceKey, name);
                    refreshList();
                    toast("Категория «" + name + "» создана");
                });
    }

    /**
     * Move targets for the channel editor and the bulk move: all known categories in saved order,
     * minus deleted and purged ones.
     */
    private List<String> editableTargetCategories() {
        List<String> result = new ArrayList<>();
        for (String category : store.orderedCategories(sourceKey, allEditableCategories())) {
            if (!store.isCategoryDeleted(sourceKey, category) && !store.isCategoryPurged(sourceKey, category)) result.add(category);
        }
        return result;
    }

    /**
     * Dialog-local copies of the flags sit in one-element arrays, so the lambdas and listener
     * classes can change them. Nothing is written to the store until Save, except by the reset
     * button, which writes at once.
     */
    private void showChannelEditor(Models.Channel channel) {
        EditorStore.Edit existing = store.getEdit(sourceKey, channel);
        final boolean[] hidden = new boolean[]{existing.hidden};
        final boolean[] deleted = new boolean[]{existing.deleted};
        final boolean[] favorite = new boolean[]{existing.favorite};
        final String originalGroup = store.effectiveGroup(sourceKey, channel);
        final String[] selectedGroup = new String[]{originalGroup};

        ScrollView scrollView = new ScrollView(this);
        LinearLayout box = dialogBox("Редактировать канал",
                "Измените только то, что нужно. «Переместить в корзину» уберёт канал из обычного списка.");
        scrollView.addView(box);

        box.addView(dialogLabel("Название канала"));
        EditText name = input("Название канала");
        name.setText(store.effectiveName(sourceKey, channel));
        name.setSelection(name.length());
        box.addView(name, dialogFieldLp());

        TextView categoryTitle = dialogLabel("Категория");
        categoryTitle.setPadding(0, dp(12), 0, 0);
        box.addView(categoryTitle);
        Button categoryButton = secondaryButton("📂  " + selectedGroup[0] + "   ›");
        categoryButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        categoryButton.setTextSize(14.5f);
        box.addView(categoryButton, dialogFieldLp());
        categoryButton.setOnClickListener(view -> {
            // The channel's current group may be missing from this list if that category is in the
            // trash; the button then still shows it until another target is picked.
            List<String> categories = editableTargetCategories();
            showChoiceDialog("Перенести в категорию", name.getText().toString(), categories, choice -> {
                selectedGroup[0] = choice;
                categoryButton.setText("📂  " + choice + "   ›");
            });
        });

        TextView stateTitle = dialogLabel("Состояние канала");
        stateTitle.setPadding(0, dp(14), 0, dp(2));
        box.addView(stateTitle);
        Button favoriteButton = secondaryButton("");
        Button hideButton = secondaryButton("");
        Button deleteButton = secondaryButton("");
        updateChannelStateButtons(favoriteButton, hideButton, deleteButton, favorite[0], hidden[0], deleted[0]);
        // The favourite toggle runs through ChannelFavoriteClickListener into
        // toggleChannelFavorite, which changes only the local favorite array and the button
        // labels.
        favoriteButton.setOnClickListener(new ChannelFavoriteClickListener(this, favorite, favoriteButton, hideButton, deleteButton, hidden, deleted));
        hideButton.setOnClickListener(v -> {
            hidden[0] = !hidden[0];
            updateChannelStateButtons(favoriteButton, hideButton, deleteButton, favorite[0], hidden[0], deleted[0]);
        });
        deleteButton.setOnClickListener(v -> {
            deleted[0] = !deleted[0];
            updateChannelStateButtons(favoriteButton, hideButton, deleteButton, favorite[0], hidden[0], deleted[0]);
        });
        box.addView(favoriteButton, dialogFieldLp());
        box.addView(hideButton, dialogFieldLp());
        box.addView(deleteButton, dialogFieldLp());

        TextView info = text("Порядок меняется только в списке каналов: зажмите ≡ справа от канала и перетащите его.", 13, false, Color.rgb(173, 194, 214));
        info.setPadding(dp(2), dp(14), dp(2), dp(8));
        info.setLineSpacing(0, 1.14f);
        box.addView(info);

        Button reset = secondaryButton("↩ Сбросить правки этого канала");
        box.addView(reset, dialogFieldLp());

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = secondaryButton("Отмена");
        Button save = primaryButton("Сохранить");
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(56), 1));
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(0, dp(56), 1); saveLp.leftMargin = dp(8);
        buttons.addView(save, saveLp);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)); bLp.topMargin = dp(14);
        box.addView(buttons, bLp);

        AlertDialog dialog = customDialog(scrollView);
        // Drops the channel's whole stored entry and closes without saving, so any unsaved changes
        // in the dialog are lost as well.
        reset.setOnClickListener(v -> {
            store.resetEdit(sourceKey, channel);
            dialog.dismiss();
            refreshList();
            toast("Правки канала сброшены");
        });
        cancel.setOnClickListener(v -> dialog.dismiss());
        save.setOnClickListener(v -> {
            // The entry is read again at save time, so fields the dialog does not touch, such as
            // an order set by dragging, are kept.
            EditorStore.Edit edit = store.getEdit(sourceKey, channel);
            String newName = name.getText().toString().trim();
            // A blank name falls back to the provider name, and a name equal to it is stored as ""
            // (no override). For example, renaming a channel to its own provider name clears the
            // rename.
            if (newName.isEmpty()) newName = channel.name;
            edit.name = newName.equals(channel.name) ? "" : newName;
            // A blank or null choice keeps the original group. moved compares against the
            // effective group without regard to case, so changing only the case of the group does
            // not count as a move.
            String target = selectedGroup[0] == null ? originalGroup : selectedGroup[0].trim();
            if (target.isEmpty()) target = originalGroup;
            boolean moved = !target.equalsIgnoreCase(originalGroup);
            edit.group = target.equalsIgnoreCase(channel.group) ? "" : target;
            // Only a real move gets a new order value, which places the channel after the last one
            // in the target category.
            if (moved) edit.order = nextOrderInCategory(target);
            edit.favorite = favorite[0];
            edit.hidden = hidden[0];
            edit.deleted = deleted[0];
            store.putEdit(sourceKey, channel, edit);
            // The target is registered as a custom category even when it is unchanged.
            store.addCategory(sourceKey, target);
            dialog.dismiss();
            refreshList();
            if (moved) toast("Канал перенесён в «" + target + "»");
        });
        dialog.show();
        sizeDialog(dialog);
    }

    /**
     * Each label names the action a tap will take, based on the current state; the restore and
     * show actions are tinted green, and move-to-trash is tinted red while the channel is not
     * deleted.
     */
    private void updateChannelStateButtons(Button favoriteButton, Button hideButton, Button deleteButton, boolean favorite, boolean hidden, boolean deleted) {
        favoriteButton.setText(favorite ? "⭐ В избранном — убрать" : "☆ Добавить в избранное");
        hideButton.setText(hidden ? "👁 Показать канал" : "🙈 Скрыть канал");
        deleteButton.setText(deleted ? "♻ Восстановить канал" : "🗑 Переместить канал в корзину");
        hideButton.setTextColor(hidden ? Color.rgb(132, 220, 165) : Color.WHITE);
        deleteButton.setTextColor(deleted ? Color.rgb(132, 220, 165) : Color.rgb(255, 154, 165));
    }

    /**
     * Unlike the channel editor, this dialog writes hide and delete changes to the store at once;
     * the one-element arrays only keep the button labels in step.
     */
    private void showCategoryEditor(String category) {
        final boolean[] hidden = new boolean[]{store.isCategoryHidden(sourceKey, category)};
        final boolean[] deleted = new boolean[]{store.isCategoryDeleted(sourceKey, category)};

        ScrollView scrollView = new ScrollView(this);
        LinearLayout box = dialogBox("Настройки категории", category + "  •  " + categoryCount(category) + " каналов");
        scrollView.addView(box);

        Button rename = secondaryButton("✏ Переименовать категорию");
        Button hide = secondaryButton("");
        Button delete = secondaryButton("");
        Button open = primaryButton("📺 Открыть каналы категории");
        updateCategoryStateButtons(hide, delete, hidden[0], deleted[0]);
        box.addView(rename, dialogFieldLp());
        box.addView(hide, dialogFieldLp());
        box.addView(delete, dialogFieldLp());
        box.addView(open, dialogFieldLp());

        TextView info = text("Порядок категорий меняется только за ≡ в списке категорий.", 13, false, Color.rgb(173, 194, 214));
        info.setPadding(dp(2), dp(14), dp(2), dp(8));
        info.setLineSpacing(0, 1.14f);
        box.addView(info);

        Button close = secondaryButton("Закрыть");
        box.addView(close, dialogFieldLp());

        AlertDialog dialog = customDialog(scrollView);
        // Renaming hands allChannels to the store, which receives every channel along with the old
        // and new names; the dialog then closes and the list is rebuilt.
        rename.setOnClickListener(v -> showTextDialog("Переименовать категорию",
                "Все каналы этой категории останутся на месте и получат новое название категории.",
                "Новое название", category, value -> {
                    String newName = value.trim();
                    if (newName.isEmpty()) { toast("Введите название категории"); return; }
                    store.renameCategory(sourceKey, category, newName, allChannels);
                    dialog.dismiss();
                    refreshList();
                    toast("Категория переименована");
                }));
        hide.setOnClickListener(new CategoryHideClickListener(this, hidden, category, hide, delete, deleted));
        delete.setOnClickListener(v -> {
            // Moving to the trash needs a confirmation and then closes the dialog, because the
            // category leaves the normal list. Restoring happens at once, and the dialog stays
            // open with refreshed buttons.
            if (!deleted[0]) {
                showConfirmDialog(
                        "Переместить категорию в корзину?",
                        "Категория исчезнет из обычного списка и появится в отдельной «Корзине». Там её можно восстановить или удалить навсегда из MyList.",
                        "В корзину", () -> {
                            deleted[0] = true;
                            store.setCategoryDeleted(sourceKey, category, true);
                            dialog.dismiss();
                            refreshList();
                            toast("Категория перемещена в корзину");
                        });
            } else {
                deleted[0] = false;
                store.setCategoryDeleted(sourceKey, category, false);
                updateCategoryStateButtons(hide, delete, hidden[0], deleted[0]);
                refreshList();
            }
        });
        open.setOnClickListener(v -> {
            dialog.dismiss();
            openCategory(category);
        });
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        sizeDialog(dialog);
    }

    // Hide toggle of the category editor, reached through CategoryHideClickListener.
    static void toggleCategoryHidden(EditorActivity activity, boolean[] hidden, String category, Button hide, Button delete, boolean[] deleted, View view) {
        hidden[0] = !hidden[0];
        // Written to the store immediately; the list is refreshed behind the open dialog so its
        // state text updates.
        activity.store.setCategoryHidden(activity.sourceKey, category, hidden[0]);
        activity.updateCategoryStateButtons(hide, delete, hidden[0], deleted[0]);
        activity.refreshList();
    }

    // Favourite toggle of the channel editor, reached through ChannelFavoriteClickListener.
    static void toggleChannelFavorite(EditorActivity activity, boolean[] favorite, Button favoriteButton, Button hideButton, Button deleteButton, boolean[] hidden, boolean[] deleted, View view) {
        // Changes only the dialog-local flag; it reaches the store when the editor's Save button
        // stores favorite[0].
        favorite[0] = !favorite[0];
        activity.updateChannelStateButtons(favoriteButton, hideButton, deleteButton, favorite[0], hidden[0], deleted[0]);
    }

    private void updateCategoryStateButtons(Button hide, Button delete, boolean hidden, boolean deleted) {
        hide.setText(hidden ? "👁 Показать категорию" : "🙈 Скрыть категорию");
        delete.setText(deleted ? "♻ Восстановить категорию" : "🗑 Переместить категорию в корзину");
        hide.setTextColor(hidden ? Color.rgb(132, 220, 165) : Color.WHITE);
        delete.setTextColor(deleted ? Color.rgb(132, 220, 165) : Color.rgb(255, 154, 165));
    }

    // Touching the handle only arms the drag; the list's own touch listener moves the item.
    private void bindDragHandle(TextView handle, final int position, final boolean channels) {
        handle.setContentDescription("Зажмите и перетащите");
        handle.setClickable(false);
        handle.setLongClickable(false);
        handle.setFocusable(false);
        // The position is captured when the row is bound, which is why each adapter refresh
        // rebinds the handles. Returning false lets the gesture carry on to the list's own
        // listener, which performs the move.
        handle.setOnTouchListener((view, event) -> {
            // Handles are inactive in selection mode, where rows toggle their checkboxes instead.
            if (selectionMode) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragActive = true;
                draggingChannels = channels;
                dragPosition = position;
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
            return false;
        });
    }

    /**
     * Runs for every list touch but only acts once a handle has armed a drag. On DOWN it stops the
     * list and its parent from taking the gesture as a scroll; on MOVE it moves the item; on UP or
     * CANCEL it disarms. While armed, every event is consumed, so the list neither scrolls nor
     * clicks.
     */
    private boolean handleActiveDrag(MotionEvent event) {
        if (!dragActive || selectionMode || listView == null || currentAdapter == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            listView.requestDisallowInterceptTouchEvent(true);
            if (listView.getParent() != null) listView.getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // -1 means the finger is between rows, and the item then stays where it is.
            int targetPosition = positionForRawY(event.getRawY());
            // One neighbour swap at a time, so rows skipped between two move events shift by one.
            while (targetPosition >= 0 && targetPosition != dragPosition) {
                // For example, with dragPosition 2 and the finger over row 5, the loop swaps 2
                // with 3, 3 with 4, and 4 with 5, and leaves dragPosition at 5.
                int next = dragPosition + (targetPosition > dragPosition ? 1 : -1);
                if (draggingChannels) swapChannelPositions(dragPosition, next);
                else swapCategoryPositions(dragPosition, next);
                dragPosition = next;
            }
            // Runs after the swaps on every move event, so holding a finger near an edge keeps
            // scrolling while the item follows.
            autoScrollForRawY(event.getRawY());
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            finishDrag();
            return true;
        }
        return true;
    }

    /**
     * Converts the screen Y into list coordinates and asks for the row under the middle of the
     * list. Above the first visible row it returns that row, below the last visible row it returns
     * that one, and in a divider gap between rows it returns -1. For example, a finger 10 px above
     * the first child maps to getFirstVisiblePosition().
     */
    private int positionForRawY(float rawY) {
        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        int localY = Math.round(rawY - location[1]);
        int value = listView.pointToPosition(listView.getWidth() / 2, localY);
        if (value >= 0) return value;
        int first = listView.getFirstVisiblePosition();
        int count = listView.getChildCount();
        if (count == 0) return -1;
        if (localY < listView.getChildAt(0).getTop()) return first;
        if (localY > listView.getChildAt(count - 1).getBottom()) return first + count - 1;
        return -1;
    }

    /**
     * Within 72 dp of the top or bottom edge, each move event scrolls the list 76 dp in that
     * direction over 70 ms.
     */
    private void autoScrollForRawY(float rawY) {
        int[] location = new int[2];
        listView.getLocationOnScreen(location);
        int localY = Math.round(rawY - location[1]);
        int edge = dp(72);
        if (localY < edge) listView.smoothScrollBy(-dp(76), 70);
        else if (localY > listView.getHeight() - edge) listView.smoothScrollBy(dp(76), 70);
    }

    /**
     * Also releases the touch-intercept block taken on ACTION_DOWN, so the list and its parent can
     * scroll normally again.
     */
    private void finishDrag() {
        dragActive = false;
        dragPosition = -1;
        if (listView != null) {
            listView.requestDisallowInterceptTouchEvent(false);
            if (listView.getParent() != null) listView.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Exchanges the two channels' effective order values rather than their indexes, stores both
     * entries, and swaps the rows in place, so no re-sort is needed. For example, orders 300 and
     * 400 become 400 and 300.
     */
    private void swapChannelPositions(int first, int second) {
        if (first < 0 || second < 0 || first >= visibleChannels.size() || second >= visibleChannels.size()) return;
        Models.Channel a = visibleChannels.get(first);
        Models.Channel b = visibleChannels.get(second);
        // Built again for every swap, which means one pass over all channels per step of a drag.
        Map<String, Integer> raw = rawIndexMap();
        int oa = store.orderValue(sourceKey, a, raw.getOrDefault(EditorStore.channelKey(a), 0));
        int ob = store.orderValue(sourceKey, b, raw.getOrDefault(EditorStore.channelKey(b), 0));
        EditorStore.Edit ea = store.getEdit(sourceKey, a);
        EditorStore.Edit eb = store.getEdit(sourceKey, b);
        ea.order = ob;
        eb.order = oa;
        store.putEdit(sourceKey, a, ea);
        store.putEdit(sourceKey, b, eb);
        Collections.swap(visibleChannels, first, second);
        currentAdapter.notifyDataSetChanged();
    }

    /**
     * Swaps the two names inside the full saved order, which also holds trashed, purged and
     * search-filtered categories. For example, with full order A, B, C, D and C in the trash, the
     * visible list is A, B, D; dragging B down gives A, D, C, B, which shows as A, D, B.
     */
    private void swapCategoryPositions(int first, int second) {
        if (first < 0 || second < 0 || first >= visibleCategories.size() || second >= visibleCategories.size()) return;
        String a = visibleCategories.get(first);
        String b = visibleCategories.get(second);
        List<String> ordered = store.orderedCategories(sourceKey, allEditableCategories());
        int x = indexIgnoreCase(ordered, a);
        int y = indexIgnoreCase(ordered, b);
        // Does nothing if either name is missing from the saved order, so the view and the store
        // never disagree.
        if (x < 0 || y < 0) return;
        Collections.swap(ordered, x, y);
        store.setCategoryOrder(sourceKey, ordered);
        Collections.swap(visibleCategories, first, second);
        currentAdapter.notifyDataSetChanged();
    }

    // Original position of each channel, used as the default order value.
    private Map<String, Integer> rawIndexMap() {
        Map<String, Integer> map = new HashMap<>();
        // If two channels share a key, the later index overwrites the earlier one.
        for (int i = 0; i < allChannels.size(); i++) map.put(EditorStore.channelKey(allChannels.get(i)), i);
        return map;
    }

    /**
     * Returns 100 more than the highest order value in the category, counting trashed and purged
     * channels too. Starting at -100 makes an empty category yield 0. For example, values 0, 100
     * and 250 give 350.
     */
    private int nextOrderInCategory(String category) {
        int max = -100;
        Map<String, Integer> raw = rawIndexMap();
        for (Models.Channel c : allChannels) {
            if (!category.equalsIgnoreCase(store.effectiveGroup(sourceKey, c))) continue;
            int value = store.orderValue(sourceKey, c, raw.getOrDefault(EditorStore.channelKey(c), 0));
            if (value > max) max = value;
        }
        return max + 100;
    }

    /**
     * Counts channels whose effective group matches, ignoring case, and leaves out only purged
     * ones; hidden and trashed channels are included.
     */
    private int categoryCount(String category) {
        int count = 0;
        for (Models.Channel c : allChannels) {
            if (!category.equalsIgnoreCase(store.effectiveGroup(sourceKey, c)) || store.isChannelPurged(sourceKey, c)) continue;
            count++;
        }
        return count;
    }

    /**
     * The count shown on normal category rows: matching channels that are neither deleted nor
     * purged.
     */
    private int activeChannelCount(String category) {
        int count = 0;
        for (Models.Channel c : allChannels) {
            if (!category.equalsIgnoreCase(store.effectiveGroup(sourceKey, c))) continue;
            EditorStore.Edit edit = store.getEdit(sourceKey, c);
            if (edit.purged || edit.deleted) continue;
            count++;
        }
        return count;
    }

    /**
     * Trash counter for the top level: deleted categories that are not also purged.
     */
    private int deletedCategoryCount() {
        int count = 0;
        for (String category : allEditableCategories()) {
            if (store.isCategoryPurged(sourceKey, category)) continue;
            if (store.isCategoryDeleted(sourceKey, category)) count++;
        }
        return count;
    }

    /**
     * Trashed, non-purged channels of one category; a blank category, as in category mode with
     * nothing open, gives 0.
     */
    private int deletedChannelCount(String category) {
        if (category == null || category.trim().isEmpty()) return 0;
        int count = 0;
        for (Models.Channel c : allChannels) {
            if (!category.equalsIgnoreCase(store.effectiveGroup(sourceKey, c))) continue;
            EditorStore.Edit edit = store.getEdit(sourceKey, c);
            if (edit.purged) continue;
            if (edit.deleted) count++;
        }
        return count;
    }

    /**
     * Lists the channel's own hidden flag and whether its effective group is hidden; an empty
     * result makes the row show the default tap hint.
     */
    private String channelStateText(Models.Channel channel) {
        EditorStore.Edit edit = store.getEdit(sourceKey, channel);
        String group = store.effectiveGroup(sourceKey, channel);
        List<String> states = new ArrayList<>();
        if (edit.hidden) states.add("🙈 скрыт");
        if (store.isCategoryHidden(sourceKey, group)) states.add("🙈 категория скрыта");
        return joinStates(states);
    }

    private String categoryStateText(String category) {
        List<String> states = new ArrayList<>();
        if (store.isCategoryHidden(sourceKey, category)) states.add("🙈 скрыта");
        return joinStates(states);
    }

    /**
     * Joins the labels with a spaced bullet; null or empty input gives "", which the adapters
     * treat as having no state.
     */
    private String joinStates(List<String> states) {
        if (states == null || states.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        for (String state : states) {
            if (result.length() > 0) result.append("  •  ");
            result.append(state);
        }
        return result.toString();
    }

    private void showPlaylistMenu() {
        List<String> items = new ArrayList<>();
        items.add("💾 Сохранить M3U файл");
        // An empty share URL means no link has been made yet, so the menu offers to create one;
        // otherwise it offers an update and a copy of the current link.
        items.add(store.shareUrl(sourceKey).isEmpty() ? "🔗 Получить M3U ссылку" : "🔄 Обновить мою M3U ссылку");
        if (!store.shareUrl(sourceKey).isEmpty()) items.add("📋 Скопировать текущую ссылку");
        items.add("ℹ Как работает M3U");
        showChoiceDialog("Мой плейлист M3U", "Скрытые, находящиеся в корзине и удалённые навсегда каналы в M3U не попадут.", items, choice -> {
            // Both the get-link and update-link items call the same build with createLink true,
            // and anything unmatched falls through to the info dialog.
            if (choice.startsWith("💾")) startM3uBuild(false);
            else if (choice.startsWith("🔗") || choice.startsWith("🔄")) startM3uBuild(true);
            else if (choice.startsWith("📋")) copyText(store.shareUrl(sourceKey), "M3U ссылка скопирована");
            else showPlaylistInfo();
        });
    }

    private void startM3uBuild(boolean createLink) {
        // Shared with the worker thread and the exporter, so the cancel button can stop the build
        // from the UI thread.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        LinearLayout box = dialogBox(createLink ? "Готовлю M3U ссылку" : "Создаю M3U файл",
                StalkerClient.isDirectSource(portal, mac)
                        ? "Приложение собирает отредактированный M3U из уже полученных прямых потоков."
                        : "Stalker должен создать ссылки потоков. На большом портале это может занять время. Приложение работает напрямую с вашим порталом.");
        ProgressBar bar = new ProgressBar(this);
        bar.setIndeterminate(true);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)); barLp.topMargin = dp(8);
        box.addView(bar, barLp);
        TextView status = text("Подготовка…", 13, true, Color.WHITE);
        status.setGravity(Gravity.CENTER);
        box.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));
        Button cancel = secondaryButton("Отменить");
        box.addView(cancel, dialogFieldLp());
        AlertDialog progress = customDialog(box);
        cancel.setOnClickListener(v -> { cancelled.set(true); status.setText("Отмена…"); cancel.setEnabled(false); });
        // The dialog cannot be dismissed by back or an outside tap; the only exits are its cancel
        // button or the end of the worker thread.
        progress.setCancelable(false);
        progress.show();
        sizeDialog(progress);
        // The build and any upload run off the main thread; progress reports and the final dialogs
        // are posted back with runOnUiThread, because views can only be touched on the UI thread.
        new Thread(() -> {
            try {
                // The exporter gets a separate list of the channels, the store and sourceKey; its
                // progress callback reports how many were processed and how many succeeded.
                M3uExporter.Result result = M3uExporter.build(portal, mac, new ArrayList<>(allChannels), store, sourceKey, (done, total, ok, err) ->
                        runOnUiThread(() -> status.setText("Обработано " + done + " из " + total + "  •  готово " + ok)),
                        cancelled);
                // A cancel that the exporter did not act on still ends here in the catch block,
                // where the error dialog is skipped because cancelled is set.
                if (cancelled.get()) throw new Exception("Создание M3U отменено.");
                if (createLink) {
                    // The stored share token is sent with the upload, and the returned token and
                    // URL are saved, so the same link can be updated next time.
                    PlaylistShareClient.ShareResult shared = PlaylistShareClient.upload(result.text, store.shareToken(sourceKey));
                    store.setShareInfo(sourceKey, shared.token, shared.url);
                    runOnUiThread(() -> { progress.dismiss(); showLinkDialog(shared.url, result); });
                } else {
                    // Kept for saveM3u, because the file location only arrives later in
                    // onActivityResult.
                    pendingM3u = result.text;
                    runOnUiThread(() -> { progress.dismiss(); chooseM3uFile(result); });
                }
            } catch (Exception error) {
                runOnUiThread(() -> {
                    progress.dismiss();
                    if (!cancelled.get()) showMessageDialog("M3U не создан", clean(error));
                });
            }
        }, "mylist-m3u-export").start();
    }

    /**
     * Opens the system create-document picker; the chosen location comes back to onActivityResult
     * as REQ_EXPORT_M3U.
     */
    private void chooseM3uFile(M3uExporter.Result result) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("audio/x-mpegurl");
        intent.putExtra(Intent.EXTRA_TITLE, "MyList_Stalker_edited.m3u");
        startActivityForResult(intent, REQ_EXPORT_M3U);
        toast("Готово " + result.ok + " из " + result.total + " каналов. Выберите, куда сохранить файл.");
    }

    private void showLinkDialog(String url, M3uExporter.Result result) {
        // The skipped count is shown only when the exporter reports failed channels.
        LinearLayout box = dialogBox("M3U ссылка готова",
                "Сохранено каналов: " + result.ok + (result.failed > 0 ? "  •  пропущено: " + result.failed : "") + "\nЭта же ссылка будет обновляться при следующем сохранении.");
        TextView link = text(url, 13, true, Color.rgb(102, 187, 255));
        link.setTextIsSelectable(true);
        link.setPadding(dp(6), dp(10), dp(6), dp(10));
        box.addView(link, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button copy = primaryButton("📋 Скопировать ссылку");
        Button share = secondaryButton("↗ Поделиться");
        Button close = secondaryButton("Закрыть");
        box.addView(copy, dialogFieldLp());
        box.addView(share, dialogFieldLp());
        box.addView(close, dialogFieldLp());
        AlertDialog dialog = customDialog(box);
        copy.setOnClickListener(v -> copyText(url, "Ссылка скопирована"));
        share.setOnClickListener(v -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(send, "M3U ссылка"));
        });
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        sizeDialog(dialog);
    }

    private void showPlaylistInfo() {
        // The explanation depends on whether the source is a direct playlist or a portal that must
        // create stream links; the portal text also warns that its links may expire.
        if (StalkerClient.isDirectSource(portal, mac)) {
            showMessageDialog("Как работает M3U",
                    "Приложение берёт уже загруженный по прямой ссылке список, применяет ваши правки и не включает скрытые, находящиеся в корзине и удалённые навсегда каналы. При «Получить M3U ссылку» на playlist-share.example отправляется только готовый текстовый M3U. Видео через playlist-share.example не проходит.");
        } else {
            showMessageDialog("Как работает M3U",
                    "Приложение берёт ваш отредактированный список, не включает скрытые, находящиеся в корзине и удалённые навсегда каналы и просит Stalker-портал создать ссылки потоков. При «Получить M3U ссылку» на playlist-share.example отправляется только готовый текстовый M3U. Видео через playlist-share.example не проходит.\n\nВажно: некоторые Stalker-порталы выдают временные ссылки. Если такой провайдер перестал воспроизводиться по старой M3U ссылке — откройте редактор и нажмите «Обновить мою M3U ссылку».");
        }
    }

    private void showMoreMenu() {
        List<String> items = new ArrayList<>();
        items.add("💾 Мой плейлист M3U");
        items.add("📦 Экспорт настроек редактора");
        items.add("📥 Импорт настроек редактора");
        items.add("↩ Сбросить все правки этого портала");
        items.add("ℹ Как пользоваться редактором");
        showChoiceDialog("Редактор — ещё", "Дополнительные действия", items, choice -> {
            // Choices are matched by leading icon; anything unmatched opens the usage help.
            if (choice.startsWith("💾")) showPlaylistMenu();
            else if (choice.startsWith("📦")) chooseExport();
            else if (choice.startsWith("📥")) chooseImport();
            else if (choice.startsWith("↩")) confirmResetAll();
            else showInfo();
        });
    }

    /**
     * The backup location is chosen in the system picker and written by exportSettings once the
     * result comes back.
     */
    private void chooseExport() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, "MyList_Stalker_Editor_backup.json");
        startActivityForResult(intent, REQ_EXPORT_SETTINGS);
    }

    private void chooseImport() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/json");
        startActivityForResult(intent, REQ_IMPORT_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a URI is ignored. For the M3U case, pendingM3u
        // then stays set until the next build replaces it.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQ_EXPORT_SETTINGS) exportSettings(uri);
        else if (requestCode == REQ_IMPORT_SETTINGS) importSettings(uri);
        else if (requestCode == REQ_EXPORT_M3U) saveM3u(uri);
    }

    private void exportSettings(Uri uri) {
        // Try-with-resources closes the writer and the stream even when writing fails; any failure
        // ends up as a toast. toString(2) indents the JSON by two spaces.
        try (OutputStream os = getContentResolver().openOutputStream(uri); BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            writer.write(store.exportState(sourceKey, portal, mac).toString(2));
            toast("Резервная копия сохранена");
        } catch (Exception error) {
            toast("Ошибка экспорта: " + clean(error));
        }
    }

    private void importSettings(Uri uri) {
        // Reads the whole file, rejoining lines with newlines; a parse or read failure is reported
        // in a toast, and the store is not called.
        try (InputStream stream = getContentResolver().openInputStream(uri); BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder raw = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) raw.append(line).append('\n');
            JSONObject object = new JSONObject(raw.toString());
            store.importState(sourceKey, object);
            // Rebuilds from the top level, since the imported state may change categories, order
            // and trash.
            showCategoryMode();
            toast("Настройки импортированы");
        } catch (Exception error) {
            toast("Ошибка импорта: " + clean(error));
        }
    }

    private void saveM3u(Uri uri) {
        // One-shot: the text is cleared before writing, so a later picker result cannot write the
        // same text again, and an empty value means nothing is waiting.
        String text = pendingM3u;
        pendingM3u = "";
        if (text == null || text.isEmpty()) { toast("M3U уже не доступен. Создайте его ещё раз."); return; }
        try (OutputStream os = getContentResolver().openOutputStream(uri); BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            writer.write(text);
            toast("M3U файл сохранён");
        } catch (Exception error) {
            toast("Ошибка сохранения M3U: " + clean(error));
        }
    }

    private void confirmResetAll() {
        showConfirmDialog("Сбросить все правки?",
                "Вернутся исходные названия, категории, порядок, видимость, корзина и элементы, удалённые навсегда из MyList, для этого источника. Персональная M3U ссылка также будет забыта локально.",
                "Сбросить", () -> {
                    // Clears every edit for this source. The selections are also cleared before
                    // the view is rebuilt from the top level.
                    store.resetSource(sourceKey);
                    selectedChannels.clear();
                    selectedCategories.clear();
                    showCategoryMode();
                    toast("Все правки сброшены");
                });
    }

    private void showInfo() {
        showMessageDialog("Как пользоваться редактором",
                "1. При входе вы видите только обычные категории.\n\n2. Нажмите категорию — откроются только её обычные каналы. Назад вернёт к категориям.\n\n3. Кнопка «🗑 Корзина» открывает отдельную корзину. Удалённые элементы больше не смешиваются с обычным списком.\n\n4. В корзине нажмите элемент: «Восстановить» возвращает его, «Удалить навсегда» полностью убирает его из MyList на этом устройстве. У провайдера ничего не удаляется.\n\n5. Кнопка «Выбрать» включает массовый выбор, в том числе внутри корзины.\n\n6. Значок ≡ используется только для перетаскивания.\n\nОбщий сброс правок возвращает и элементы, удалённые навсегда из MyList.");
    }

    /**
     * An empty or null list gives a toast and no dialog. The dialog is kept in the scroll view's
     * tag because the item buttons are wired before it exists; each tap dismisses it first, so the
     * callback can open another dialog.
     */
    private void showChoiceDialog(String title, String message, List<String> items, ChoiceResult result) {
        if (items == null || items.isEmpty()) { toast("Список пуст"); return; }
        ScrollView scrollView = new ScrollView(this);
        LinearLayout box = dialogBox(title, message);
        for (String item : items) {
            Button b = secondaryButton(item);
            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            b.setTextSize(14.5f);
            b.setPadding(dp(16), 0, dp(12), 0);
            box.addView(b, dialogFieldLp());
            b.setOnClickListener(v -> {
                AlertDialog d = (AlertDialog) scrollView.getTag();
                if (d != null) d.dismiss();
                result.accept(item);
            });
        }
        Button close = secondaryButton("Закрыть");
        LinearLayout.LayoutParams lp = dialogFieldLp(); lp.topMargin = dp(14);
        box.addView(close, lp);
        scrollView.addView(box);
        AlertDialog dialog = customDialog(scrollView);
        scrollView.setTag(dialog);
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        sizeDialog(dialog);
    }

    /**
     * The callback runs before the dialog closes, and the dialog closes even if the callback
     * rejects the text, as with a blank category name.
     */
    private void showTextDialog(String title, String message, String hint, String value, TextResult result) {
        LinearLayout box = dialogBox(title, message);
        EditText input = input(hint);
        input.setText(value);
        input.setSelection(input.length());
        box.addView(input, dialogFieldLp());
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = secondaryButton("Отмена");
        Button save = primaryButton("Сохранить");
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(56), 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(56), 1); lp.leftMargin = dp(8);
        buttons.addView(save, lp);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)); bLp.topMargin = dp(14);
        box.addView(buttons, bLp);
        AlertDialog dialog = customDialog(box);
        cancel.setOnClickListener(v -> dialog.dismiss());
        save.setOnClickListener(v -> { result.accept(input.getText().toString()); dialog.dismiss(); });
        dialog.show();
        sizeDialog(dialog);
        input.requestFocus();
    }

    /**
     * The dialog is dismissed before the action runs, so any dialog or refresh the action triggers
     * is not stacked under it.
     */
    private void showConfirmDialog(String title, String message, String confirmText, Runnable action) {
        LinearLayout box = dialogBox(title, message);
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = secondaryButton("Отмена");
        Button confirm = primaryButton(confirmText);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(56), 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(56), 1); lp.leftMargin = dp(8);
        buttons.addView(confirm, lp);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)); bLp.topMargin = dp(14);
        box.addView(buttons, bLp);
        AlertDialog dialog = customDialog(box);
        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> { dialog.dismiss(); action.run(); });
        dialog.show();
        sizeDialog(dialog);
    }

    private void showMessageDialog(String title, String message) {
        ScrollView scrollView = new ScrollView(this);
        LinearLayout box = dialogBox(title, message);
        Button ok = primaryButton("Понятно");
        LinearLayout.LayoutParams lp = dialogFieldLp(); lp.topMargin = dp(14);
        box.addView(ok, lp);
        scrollView.addView(box);
        AlertDialog dialog = customDialog(scrollView);
        ok.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        sizeDialog(dialog);
    }

    /**
     * Shared dialog body: the title is always shown, and the message only when it is not blank.
     */
    private LinearLayout dialogBox(String title, String message) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22), dp(20), dp(22), dp(20));
        box.setBackgroundColor(Color.rgb(12, 26, 41));
        TextView titleView = text(title, 21.5f, true, Color.WHITE);
        titleView.setLineSpacing(0, 1.08f);
        box.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (message != null && !message.trim().isEmpty()) {
            TextView body = text(message, 14, false, Color.rgb(190, 207, 223));
            body.setPadding(0, dp(8), 0, dp(14));
            body.setLineSpacing(0, 1.18f);
            box.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return box;
    }

    private TextView dialogLabel(String text) {
        TextView label = text(text, 13.5f, true, Color.rgb(190, 207, 223));
        label.setPadding(0, dp(2), 0, dp(2));
        return label;
    }

    /**
     * The window is restyled on show: a transparent background lets the box's own colour show,
     * with a 72% dim behind.
     */
    private AlertDialog customDialog(View content) {
        AlertDialog dialog = new AlertDialog.Builder(this).setView(content).create();
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0.72f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        });
        return dialog;
    }

    /**
     * Must be called after show, when the window exists. Width is 96% of the screen. The height
     * wraps the content until it is measured, then is capped at 92%; for example, a 2400 px screen
     * caps dialogs at 2208 px.
     */
    private void sizeDialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.96f);
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.92f);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        final View rootView = window.getDecorView();
        rootView.post(() -> {
            if (rootView.getHeight() > maxHeight) window.setLayout(width, maxHeight);
        });
    }

    /**
     * A new instance on every call, because callers change topMargin on the one they get.
     */
    private LinearLayout.LayoutParams dialogFieldLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        lp.topMargin = dp(9);
        return lp;
    }

    /**
     * Builds a new row on every getView and ignores convertView, so each row reflects the current
     * mode, selection and stored edit; the cost is rebuilding the whole row as it scrolls into
     * view.
     */
    private final class ChannelEditorAdapter extends BaseAdapter {
        @Override public int getCount() { return visibleChannels.size(); }
        @Override public Object getItem(int position) { return visibleChannels.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Models.Channel channel = visibleChannels.get(position);
            EditorStore.Edit edit = store.getEdit(sourceKey, channel);
            String state = channelStateText(channel);
            LinearLayout row = new LinearLayout(EditorActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(8), dp(6), dp(8));
            row.setBackgroundResource(res("drawable", "bg_row"));
            if (selectionMode) {
                TextView check = text(selectedChannels.contains(EditorStore.channelKey(channel)) ? "☑" : "☐", 22, false, Color.rgb(77, 168, 255));
                check.setGravity(Gravity.CENTER);
                row.addView(check, new LinearLayout.LayoutParams(dp(42), dp(58)));
            }
            ImageView logoImage = new ImageView(EditorActivity.this);
            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoImage.setBackgroundResource(res("drawable", "bg_logo_slot"));
            row.addView(logoImage, new LinearLayout.LayoutParams(dp(54), dp(54)));
            LinearLayout centre = new LinearLayout(EditorActivity.this);
            centre.setOrientation(LinearLayout.VERTICAL);
            TextView name = text((edit.favorite ? "⭐ " : "") + store.effectiveName(sourceKey, channel), 15.5f, true, Color.WHITE);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            // The trash view always shows its action hint; otherwise any hidden state replaces the
            // tap hint and the text is tinted red.
            String subtitle = trashMode ? "🗑 В корзине • нажмите для действий" : (state.isEmpty() ? "Нажмите для редактирования" : state);
            TextView sub = text(subtitle, 11.5f, false, trashMode ? Color.rgb(255, 190, 120) : (state.isEmpty() ? Color.rgb(143, 167, 192) : Color.rgb(255, 170, 180)));
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            centre.addView(name);
            centre.addView(sub);
            LinearLayout.LayoutParams centreLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); centreLp.leftMargin = dp(10);
            row.addView(centre, centreLp);
            // The handle slot keeps its width in every mode: it is blank in selection mode, an
            // arrow in the trash, and a drag handle only in the normal list.
            TextView handle = text(selectionMode ? "" : (trashMode ? "›" : "≡"), 29, true, Color.rgb(77, 168, 255));
            handle.setGravity(Gravity.CENTER);
            row.addView(handle, new LinearLayout.LayoutParams(dp(58), dp(62)));
            if (!selectionMode && !trashMode) bindDragHandle(handle, position, true);
            // Logos are looked up by the provider's name, group and logo fields, not by the edited
            // name or category.
            LogoLoader.get().load(channel.name, channel.group, channel.rawLogo, channel.logo, portal, mac,
                    client.logoHeaders(portal, mac), logoImage);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84)));
            return row;
        }
    }

    /**
     * Category rows: the normal view shows active channels, any trashed count and hidden state,
     * and adds an edit button; the trash view shows the count including trashed channels. Each row
     * scans all channels several times.
     */
    private final class CategoryEditorAdapter extends BaseAdapter {
        @Override public int getCount() { return visibleCategories.size(); }
        @Override public Object getItem(int position) { return visibleCategories.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String category = visibleCategories.get(position);
            String state = categoryStateText(category);
            LinearLayout row = new LinearLayout(EditorActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(8), dp(4), dp(8));
            row.setBackgroundResource(res("drawable", "bg_row"));
            if (selectionMode) {
                TextView check = text(selectedCategories.contains(category.toLowerCase(Locale.ROOT)) ? "☑" : "☐", 22, false, Color.rgb(77, 168, 255));
                check.setGravity(Gravity.CENTER);
                row.addView(check, new LinearLayout.LayoutParams(dp(42), dp(58)));
            }
            TextView folder = text(trashMode ? "🗑" : "📂", 24, false, Color.WHITE);
            folder.setGravity(Gravity.CENTER);
            row.addView(folder, new LinearLayout.LayoutParams(dp(46), dp(58)));
            LinearLayout centre = new LinearLayout(EditorActivity.this);
            centre.setOrientation(LinearLayout.VERTICAL);
            TextView name = text(category, 15.5f, true, Color.WHITE);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            int deleted = deletedChannelCount(category);
            String sub = (trashMode ? categoryCount(category) : activeChannelCount(category)) + " каналов" + (trashMode ? "  •  в корзине • нажмите для действий" : ((deleted > 0 ? "  •  🗑 " + deleted : "") + (state.isEmpty() ? "" : "  •  " + state)));
            TextView stats = text(sub, 11.5f, false, trashMode ? Color.rgb(255, 190, 120) : (state.isEmpty() ? Color.rgb(143, 167, 192) : Color.rgb(255, 170, 180)));
            stats.setSingleLine(true);
            stats.setEllipsize(TextUtils.TruncateAt.END);
            centre.addView(name);
            centre.addView(stats);
            LinearLayout.LayoutParams centreLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); centreLp.leftMargin = dp(8);
            row.addView(centre, centreLp);
            if (!selectionMode && !trashMode) {
                TextView settings = text("✎", 22, true, Color.WHITE);
                settings.setGravity(Gravity.CENTER);
                settings.setContentDescription("Настройки категории");
                // Kept non-focusable, as a focusable child in a ListView row would stop the row's
                // own item click from firing.
                settings.setFocusable(false);
                settings.setOnClickListener(v -> showCategoryEditor(category));
                row.addView(settings, new LinearLayout.LayoutParams(dp(50), dp(60)));
            }
            TextView handle = text(selectionMode ? "" : (trashMode ? "›" : "≡"), 29, true, Color.rgb(77, 168, 255));
            handle.setGravity(Gravity.CENTER);
            row.addView(handle, new LinearLayout.LayoutParams(dp(56), dp(62)));
            if (!selectionMode && !trashMode) bindDragHandle(handle, position, false);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(82)));
            return row;
        }
    }

    /**
     * Returns the first entry equal to value ignoring case, or -1 if none matches or either
     * argument is null.
     */
    private int indexIgnoreCase(List<String> list, String value) {
        if (list == null || value == null) return -1;
        for (int i = 0; i < list.size(); i++) if (value.equalsIgnoreCase(list.get(i))) return i;
        return -1;
    }

    /**
     * Trimmed and lower-cased with Locale.ROOT, so it matches the lower-cased text each filter
     * compares against.
     */
    private String searchText() {
        return searchInput == null ? "" : searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Strips the scheme and cuts anything over 34 characters to 31 plus an ellipsis; for example,
     * a 40-character host and path becomes 32 characters.
     */
    private String shortPortal(String value) {
        if (value == null) return "";
        String clean = value.replace("http://", "").replace("https://", "");
        return clean.length() > 34 ? clean.substring(0, 31) + "…" : clean;
    }

    private EditText input(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setHintTextColor(Color.rgb(126, 151, 176));
        input.setTextColor(Color.WHITE);
        input.setTextSize(14.5f);
        input.setSingleLine(true);
        input.setBackgroundResource(res("drawable", "bg_input"));
        input.setPadding(dp(16), 0, dp(16), 0);
        return input;
    }

    private Button primaryButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.rgb(7, 16, 25));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setBackgroundResource(res("drawable", "bg_button"));
        button.setPadding(dp(10), 0, dp(10), 0);
        return button;
    }

    private Button secondaryButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13.5f);
        button.setAllCaps(false);
        button.setBackgroundResource(res("drawable", "bg_button_secondary"));
        button.setPadding(dp(10), 0, dp(10), 0);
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

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Resolves a resource by type and name in this package; an unknown name yields 0.
     */
    private int res(String type, String name) { return getResources().getIdentifier(name, type, getPackageName()); }
    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    /**
     * Falls back to the generic error word when the exception or its message is null or blank.
     */
    private String clean(Exception error) { String text = error == null ? "Ошибка" : error.getMessage(); return text == null || text.trim().isEmpty() ? "Ошибка" : text.trim(); }

    /**
     * The confirmation toast is shown even if the clipboard service is unavailable and nothing was
     * copied.
     */
    private void copyText(String value, String message) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("MyList M3U", value));
        toast(message);
    }

    /**
     * Steps back one level at a time: trash to its level, channels to categories, and only the
     * category list closes the editor.
     */
    private void navigateBack() {
        if (trashMode) { exitTrashMode(); return; }
        if (channelMode) showCategoryMode();
        else finishEditor();
    }

    /**
     * Reports RESULT_OK to the caller whenever the editor closes through back navigation.
     */
    private void finishEditor() { setResult(RESULT_OK); finish(); }
    /**
     * Routes the system back key through the same level-by-level navigation as the header arrow.
     */
    @Override public void onBackPressed() { navigateBack(); }
}
