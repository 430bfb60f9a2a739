/*
 * Search rules for the browse screen: a query is trimmed and lower-cased, and an item matches when
 * its title, or an episode's show title, contains it. Results keep catalog order.
 */
package org.telvenia.firetv.browse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Pure filtering, no android imports. */
public final class SearchQuery {
    private SearchQuery() {}

    /** Trimmed, lower-case query; empty for null or blank input. */
    public static String normalize(String query) {
        return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    }

    /** Items whose title or show title contains the query, in catalog order; none for an empty query. */
    public static List<CatalogItem> filter(List<CatalogItem> items, String query) {
        String q = normalize(query);
        List<CatalogItem> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        for (CatalogItem item : items) {
            if (contains(item.title, q) || contains(item.showTitle, q)) out.add(item);
        }
        return out;
    }

    private static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }
}
