/*
 * Keeps per-source channel edits and category settings in one in-memory JSON object, mirrored into
 * SharedPreferences as a single string. Each source key (trimmed, lowercased portal URL plus
 * normalized MAC) maps to an object holding an "edits" map keyed by channel key, plus arrays for
 * custom categories, saved order, and hidden, deleted and purged categories. Readers call source
 * with create false and fall back to defaults when nothing is stored. Writers call source with
 * create true, change the shared states object, then persist, which rewrites the whole object.
 * Category names are trimmed and compared case-insensitively throughout, and most methods swallow
 * JSON failures.
 */
package at.mylist.stalker.mobile;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class EditorStore {
    /**
     * Every source's state is stored together under this one preferences key as a single JSON
     * string.
     */
    private static final String KEY_STATES = "integrated_editor_states_v2";

    private final SharedPreferences prefs;
    /**
     * Live copy of all sources; every change is made here first and persist writes the whole
     * object back.
     */
    private JSONObject states;

    EditorStore(SharedPreferences prefs) {
        this.prefs = prefs;
        JSONObject loaded;
        // A missing value parses as "{}"; an unparsable value leaves the store empty, and the next
        // persist overwrites it.
        try {
            loaded = new JSONObject(prefs.getString(KEY_STATES, "{}"));
        } catch (Exception ignored) {
            loaded = new JSONObject();
        }
        states = loaded;
    }

    static String sourceKey(String portalUrl, String mac) {
        String p = portalUrl == null ? "" : portalUrl.trim().toLowerCase(Locale.ROOT);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p + "|" + StalkerClient.normalizeMac(mac);
    }

    // A channel is identified by its id plus a hash of its command.
    static String channelKey(Models.Channel ch) {
        // Every null channel maps to the same empty key.
        if (ch == null) return "";
        // The key is the id, "|" and the command's hash in hex, so a channel whose command changes
        // no longer matches edits saved under its old key.
        return ch.id + "|" + Integer.toHexString(ch.cmd.hashCode());
    }

    /**
     * Returns null for an unknown source when create is false; with create it seeds an empty edits
     * map and five empty arrays and registers them in states without persisting, so the caller
     * must persist.
     */
    private JSONObject source(String sourceKey, boolean create) {
        JSONObject s = states.optJSONObject(sourceKey);
        if (s == null && create) {
            s = new JSONObject();
            try {
                s.put("edits", new JSONObject());
                s.put("custom_categories", new JSONArray());
                s.put("category_order", new JSONArray());
                s.put("hidden_categories", new JSONArray());
                s.put("deleted_categories", new JSONArray());
                s.put("purged_categories", new JSONArray());
                states.put(sourceKey, s);
            } catch (Exception ignored) { }
        }
        return s;
    }

    /**
     * Always returns a fresh Edit with defaults when the source, the edit or the parse is missing;
     * changing the result has no effect until putEdit stores it.
     */
    Edit getEdit(String sourceKey, Models.Channel ch) {
        Edit e = new Edit();
        try {
            JSONObject s = source(sourceKey, false);
            JSONObject edits = s == null ? null : s.optJSONObject("edits");
            JSONObject x = edits == null ? null : edits.optJSONObject(channelKey(ch));
            if (x == null) return e;
            e.name = x.optString("name", "");
            e.group = x.optString("group", "");
            e.hidden = x.optBoolean("hidden", false);
            e.deleted = x.optBoolean("deleted", false);
            e.purged = x.optBoolean("purged", false);
            e.favorite = x.optBoolean("favorite", false);
            // Order is read only when present; Integer.MIN_VALUE means no explicit order, and a
            // non-numeric stored value also falls back to it.
            if (x.has("order")) e.order = x.optInt("order", Integer.MIN_VALUE);
        } catch (Exception ignored) { }
        return e;
    }

    /**
     * Replaces the stored edit rather than merging, so callers start from getEdit to keep the
     * other fields.
     */
    void putEdit(String sourceKey, Models.Channel ch, Edit e) {
        try {
            JSONObject s = source(sourceKey, true);
            JSONObject edits = s.optJSONObject("edits");
            if (edits == null) {
                edits = new JSONObject();
                s.put("edits", edits);
            }
            JSONObject x = new JSONObject();
            // Only overrides are stored: name and group trimmed and only when not blank, flags
            // only when true, order only when not the sentinel.
            if (e.name != null && !e.name.trim().isEmpty()) x.put("name", e.name.trim());
            if (e.group != null && !e.group.trim().isEmpty()) x.put("group", e.group.trim());
            if (e.hidden) x.put("hidden", true);
            if (e.deleted) x.put("deleted", true);
            if (e.purged) x.put("purged", true);
            if (e.favorite) x.put("favorite", true);
            if (e.order != Integer.MIN_VALUE) x.put("order", e.order);
            // An edit without any overrides is dropped entirely.
            if (x.length() == 0) edits.remove(channelKey(ch));
            else edits.put(channelKey(ch), x);
            persist();
        } catch (Exception ignored) { }
    }

    /**
     * Persists even when the source or edit was absent.
     */
    void resetEdit(String sourceKey, Models.Channel ch) {
        try {
            JSONObject s = source(sourceKey, false);
            JSONObject edits = s == null ? null : s.optJSONObject("edits");
            if (edits != null) edits.remove(channelKey(ch));
            persist();
        } catch (Exception ignored) { }
    }

    String effectiveName(String sourceKey, Models.Channel ch) {
        Edit e = getEdit(sourceKey, ch);
        // A blank name override falls back to the channel's own name.
        return e.name == null || e.name.trim().isEmpty() ? ch.name : e.name.trim();
    }

    String effectiveGroup(String sourceKey, Models.Channel ch) {
        Edit e = getEdit(sourceKey, ch);
        return e.group == null || e.group.trim().isEmpty() ? ch.group : e.group.trim();
    }

    boolean isChannelHidden(String sourceKey, Models.Channel ch) { return getEdit(sourceKey, ch).hidden; }
    boolean isChannelDeleted(String sourceKey, Models.Channel ch) { return getEdit(sourceKey, ch).deleted; }
    boolean isChannelPurged(String sourceKey, Models.Channel ch) { return getEdit(sourceKey, ch).purged; }
    boolean isFavorite(String sourceKey, Models.Channel ch) { return getEdit(sourceKey, ch).favorite; }

    List<String> customCategories(String sourceKey) {
        return readStringArray(source(sourceKey, false), "custom_categories");
    }

    void addCategory(String sourceKey, String category) {
        String cat = cleanCategory(category);
        if (cat.isEmpty()) return;
        List<String> values = customCategories(sourceKey);
        if (!containsIgnoreCase(values, cat)) values.add(cat);
        saveStringArray(sourceKey, "custom_categories", values);
        List<String> order = categoryOrder(sourceKey);
        if (!containsIgnoreCase(order, cat)) { order.add(cat); saveStringArray(sourceKey, "category_order", order); }
        setCategoryDeleted(sourceKey, cat, false);
        setCategoryPurged(sourceKey, cat, false);
    }

    void removeCustomCategory(String sourceKey, String category, List<Models.Channel> items) {
        String cat = cleanCategory(category);
        if (cat.isEmpty()) return;
        for (Models.Channel ch : items) {
            Edit e = getEdit(sourceKey, ch);
            // getEdit never yields a null group; only explicit overrides equal to this category
            // are cleared, while channels whose own group has that name keep it.
            if (!e.group.isEmpty() && e.group.equalsIgnoreCase(cat)) {
                e.group = "";
                putEdit(sourceKey, ch, e);
            }
        }
        List<String> values = customCategories(sourceKey);
        removeIgnoreCase(values, cat);
        saveStringArray(sourceKey, "custom_categories", values);
        List<String> order = categoryOrder(sourceKey);
        removeIgnoreCase(order, cat);
        saveStringArray(sourceKey, "category_order", order);
        // Clearing all three flags means a later addCategory with the same name starts without
        // leftover state.
        setCategoryHidden(sourceKey, cat, false);
        setCategoryDeleted(sourceKey, cat, false);
        setCategoryPurged(sourceKey, cat, false);
    }

    void renameCategory(String sourceKey, String oldCategory, String newCategory, List<Models.Channel> items) {
        String oldCat = cleanCategory(oldCategory);
        String newCat = cleanCategory(newCategory);
        // Case-only renames return early, e.g. "news" to "News" changes nothing.
        if (oldCat.isEmpty() || newCat.isEmpty() || oldCat.equalsIgnoreCase(newCat)) return;
        for (Models.Channel ch : items) {
            // Uses effectiveGroup, so channels whose own group matches also receive an override to
            // the new name.
            if (effectiveGroup(sourceKey, ch).equalsIgnoreCase(oldCat)) {
                Edit e = getEdit(sourceKey, ch);
                e.group = newCat;
                putEdit(sourceKey, ch, e);
            }
        }
        List<String> values = customCategories(sourceKey);
        boolean hadOld = containsIgnoreCase(values, oldCat);
        removeIgnoreCase(values, oldCat);
        // Either way the new name ends up in the custom list; saveStringArray drops any duplicate.
        if (hadOld || !containsIgnoreCase(values, newCat)) values.add(newCat);
        saveStringArray(sourceKey, "custom_categories", values);
        // The renamed category keeps the position of the old one.
        List<String> order = categoryOrder(sourceKey);
        // Example: order [A, Old, B] gives position 1, removal leaves [A, B], and the insert
        // yields [A, New, B]; an absent old name gives -1 and appends, and a new name already
        // present keeps its own slot.
        int position = indexOfIgnoreCase(order, oldCat);
        removeIgnoreCase(order, oldCat);
        if (!containsIgnoreCase(order, newCat)) {
            if (position >= 0 && position <= order.size()) order.add(position, newCat); else order.add(newCat);
        }
        saveStringArray(sourceKey, "category_order", order);
        // Carry the hidden/deleted/purged flags over to the new name.
        boolean hiddenOld = isCategoryHidden(sourceKey, oldCat); boolean deletedOld = isCategoryDeleted(sourceKey, oldCat); boolean purgedOld = isCategoryPurged(sourceKey, oldCat);
        setCategoryHidden(sourceKey, oldCat, false); setCategoryDeleted(sourceKey, oldCat, false); setCategoryPurged(sourceKey, oldCat, false);
        if (hiddenOld) setCategoryHidden(sourceKey, newCat, true); if (deletedOld) setCategoryDeleted(sourceKey, newCat, true); if (purgedOld) setCategoryPurged(sourceKey, newCat, true);
    }

    List<String> categoryOrder(String sourceKey) { return readStringArray(source(sourceKey, false), "category_order"); }

    // Categories listed in the saved order come first, the rest keep their given order.
    List<String> orderedCategories(String sourceKey, List<String> categories) {
        // Example: categories [x, Y, z] with saved order [y, q, X] gives [Y, x], then leftover z,
        // so [Y, x, z]; saved names not in categories are skipped and spelling comes from
        // categories.
        List<String> seed = unique(categories); List<String> out = new ArrayList<>(); List<String> order = categoryOrder(sourceKey);
        for (String v : order) { int i = indexOfIgnoreCase(seed, v); if (i >= 0) { out.add(seed.get(i)); seed.remove(i); } }
        out.addAll(seed); return out;
    }

    /**
     * Replaces the saved order with the trimmed, deduplicated list.
     */
    void setCategoryOrder(String sourceKey, List<String> categories) { saveStringArray(sourceKey, "category_order", unique(categories)); }
    boolean isCategoryHidden(String sourceKey, String category) { return containsIgnoreCase(hiddenCategories(sourceKey), category); }
    /**
     * Hidden, deleted and purged all follow this pattern: blank names are ignored, adding skips
     * case variants already present, and removing drops every case variant.
     */
    void setCategoryHidden(String sourceKey, String category, boolean hidden) { String cat=cleanCategory(category); if(cat.isEmpty()) return; List<String> v=hiddenCategories(sourceKey); if(hidden){ if(!containsIgnoreCase(v,cat)) v.add(cat);} else removeIgnoreCase(v,cat); saveStringArray(sourceKey,"hidden_categories",v); }
    List<String> hiddenCategories(String sourceKey) { return readStringArray(source(sourceKey,false),"hidden_categories"); }
    boolean isCategoryDeleted(String sourceKey, String category) { return containsIgnoreCase(deletedCategories(sourceKey), category); }
    void setCategoryDeleted(String sourceKey, String category, boolean deleted) { String cat=cleanCategory(category); if(cat.isEmpty()) return; List<String> v=deletedCategories(sourceKey); if(deleted){ if(!containsIgnoreCase(v,cat)) v.add(cat);} else removeIgnoreCase(v,cat); saveStringArray(sourceKey,"deleted_categories",v); }
    List<String> deletedCategories(String sourceKey) { return readStringArray(source(sourceKey,false),"deleted_categories"); }
    boolean isCategoryPurged(String sourceKey, String category) { return containsIgnoreCase(purgedCategories(sourceKey), category); }
    void setCategoryPurged(String sourceKey, String category, boolean purged) { String cat=cleanCategory(category); if(cat.isEmpty()) return; List<String> v=purgedCategories(sourceKey); if(purged){ if(!containsIgnoreCase(v,cat)) v.add(cat);} else removeIgnoreCase(v,cat); saveStringArray(sourceKey,"purged_categories",v); }
    List<String> purgedCategories(String sourceKey) { return readStringArray(source(sourceKey,false),"purged_categories"); }

    /**
     * An explicit order wins; otherwise the fallback is clamped at 0 and scaled by 100, e.g. 3
     * gives 300 and -2 gives 0, leaving integers free between default positions.
     */
    int orderValue(String sourceKey, Models.Channel ch, int fallback) { int o=getEdit(sourceKey,ch).order; return o==Integer.MIN_VALUE? Math.max(0,fallback)*100 : o; }

    String shareToken(String sourceKey) { try { JSONObject s=source(sourceKey,false); return s==null?"":s.optString("share_token","").trim(); } catch(Exception e){ return ""; } }
    String shareUrl(String sourceKey) { try { JSONObject s=source(sourceKey,false); return s==null?"":s.optString("share_url","").trim(); } catch(Exception e){ return ""; } }
    /**
     * Null token or URL is stored as an empty string; the source is created if needed.
     */
    void setShareInfo(String sourceKey, String token, String url) { try { JSONObject s=source(sourceKey,true); s.put("share_token", token==null?"":token.trim()); s.put("share_url", url==null?"":url.trim()); persist(); } catch(Exception ignored){} }

    /**
     * Drops edits, category lists and share info for the source in one step.
     */
    void resetSource(String sourceKey) {
        states.remove(sourceKey);
        persist();
    }

    /**
     * The state is copied through a string round trip so the export does not share the live
     * object; portal and MAC are recorded as given, not normalized.
     */
    JSONObject exportState(String sourceKey, String portalUrl, String mac) {
        JSONObject root = new JSONObject();
        try {
            root.put("format", "mylist-stalker-integrated-editor");
            root.put("version", 4);
            root.put("portal", portalUrl == null ? "" : portalUrl);
            root.put("mac", mac == null ? "" : mac);
            JSONObject s = source(sourceKey, false);
            root.put("state", s == null ? new JSONObject() : new JSONObject(s.toString()));
        } catch (Exception ignored) { }
        return root;
    }

    /**
     * Either format string is accepted and version is not checked; the whole state for the given
     * key is replaced and the file's portal and MAC are ignored, while a missing state clears the
     * source.
     */
    void importState(String sourceKey, JSONObject root) throws Exception {
        String fmt = root.optString("format", "");
        if (!"mylist-stalker-integrated-editor".equals(fmt) && !"mylist-stalker-editor".equals(fmt)) {
            throw new Exception("Это не файл настроек MyList Stalker Editor.");
        }
        JSONObject s = root.optJSONObject("state");
        states.put(sourceKey, s == null ? new JSONObject() : new JSONObject(s.toString()));
        persist();
    }

    private List<String> readStringArray(JSONObject container, String key) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = container == null ? null : container.optJSONArray(key);
            // Trims entries and drops blanks and case-insensitive duplicates, keeping the first
            // spelling.
            for (int i=0;arr!=null&&i<arr.length();i++) { String v=cleanCategory(arr.optString(i,"")); if(!v.isEmpty()&&!containsIgnoreCase(out,v)) out.add(v); }
        } catch(Exception ignored){}
        return out;
    }

    /**
     * Creates the source if needed, deduplicates and persists after each write.
     */
    private void saveStringArray(String sourceKey, String key, List<String> values) {
        try { JSONObject s=source(sourceKey,true); JSONArray arr=new JSONArray(); for(String v:unique(values)) arr.put(v); s.put(key,arr); persist(); } catch(Exception ignored){}
    }
    private List<String> unique(List<String> values) { List<String> out=new ArrayList<>(); if(values==null) return out; for(String v:values){ String c=cleanCategory(v); if(!c.isEmpty()&&!containsIgnoreCase(out,c)) out.add(c);} return out; }
    /**
     * apply writes asynchronously; the full JSON for every source is rewritten on each call.
     */
    private void persist() { prefs.edit().putString(KEY_STATES, states.toString()).apply(); }
    private static String cleanCategory(String s) { return s==null?"":s.trim(); }
    private static boolean containsIgnoreCase(List<String> values, String value) { return indexOfIgnoreCase(values,value)>=0; }
    private static int indexOfIgnoreCase(List<String> values, String value) { if(values==null||value==null) return -1; for(int i=0;i<values.size();i++) if(value.equalsIgnoreCase(values.get(i))) return i; return -1; }
    /**
     * Removes every case variant, e.g. removing "news" from [News, NEWS] leaves an empty list.
     */
    private static void removeIgnoreCase(List<String> values, String value) { for(int i=indexOfIgnoreCase(values,value); i>=0; i=indexOfIgnoreCase(values,value)) values.remove(i); }

    /**
     * Defaults match what getEdit returns for a channel with no stored overrides;
     * Integer.MIN_VALUE for order is the no-order sentinel.
     */
    static final class Edit {
        String name = "";
        String group = "";
        boolean hidden = false;
        boolean deleted = false;
        boolean purged = false;
        boolean favorite = false;
        int order = Integer.MIN_VALUE;
    }

}
