/*
 * Turns the backend's catalog JSON into a list of CatalogItem. parse requires a top-level object
 * with an items array and throws JSONException otherwise. It then keeps only entries that are
 * objects with a non-empty id and title and a type of movie or tv. Optional strings pass through
 * optNonEmpty so blanks become null, missing numbers become 0 or -1, and surviving items keep
 * their input order.
 */
package org.telvenia.firetv.browse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catalog document the backend hands the Fire TV.
 *
 * <p>Deliberately forgiving: every field except id, title and type is
 * optional, and items without those are dropped rather than rendered
 * half-formed.
 */
public final class Catalog {

    public final List<CatalogItem> items;

    private Catalog(List<CatalogItem> items) {
        this.items = items;
    }

    /**
     * @throws JSONException if the document itself is not a catalog.
     */
    public static Catalog parse(String json) throws JSONException {
        // getJSONArray throws when items is missing or not an array; unlike a bad entry, that
        // rejects the whole document.
        JSONArray arr = new JSONObject(json).getJSONArray("items");
        List<CatalogItem> items = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue; // a null or scalar entry is skipped
            CatalogItem item = parseItem(o);
            if (item != null) items.add(item);
        }
        return new Catalog(items);
    }

    private static CatalogItem parseItem(JSONObject o) {
        String id = optNonEmpty(o, "id");
        String title = optNonEmpty(o, "title");
        String type = optNonEmpty(o, "type");
        // The three things a card cannot be without.
        if (id == null || title == null) return null;
        // A missing type reads as null and so fails both comparisons.
        if (!"movie".equals(type) && !"tv".equals(type)) return null;

        // Arguments follow CatalogItem's constructor order exactly; all 16 are positional.
        return new CatalogItem(
                id,
                o.optLong("tmdbId", 0),
                title,
                optNonEmpty(o, "year"),
                type,
                optNonEmpty(o, "catalogSource"),
                optNonEmpty(o, "posterPath"),
                optNonEmpty(o, "backdropPath"),
                optNonEmpty(o, "quality"),
                optNonEmpty(o, "cert"),
                optNonEmpty(o, "overview"),
                optNonEmpty(o, "file"),
                o.optLong("createdAt", 0),
                optNonEmpty(o, "showTitle"),
                // -1, not 0: a missing field and a genuine season zero are
                // different statements.
                o.has("season") ? o.optInt("season", -1) : -1,
                o.has("episode") ? o.optInt("episode", -1) : -1);
    }

    /**
     * An absent field, an empty string and the literal string "null" all read
     * as null.
     */
    private static String optNonEmpty(JSONObject o, String key) {
        // With a null fallback, a missing key yields null, which the next line treats like the
        // other empty forms.
        String v = o.optString(key, null);
        if (v == null || v.isEmpty() || "null".equals(v)) return null;
        return v;
    }
}
