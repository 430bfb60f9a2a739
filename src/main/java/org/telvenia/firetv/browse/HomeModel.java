/*
 * Holds the grouped Home screen result: the rows to display, every show group, and a lookup from
 * row id to that row's full, uncapped item list.
 */
package org.telvenia.firetv.browse;

import java.util.List;
import java.util.Map;

/** Result of grouping the full catalog: rows for display, shows, and the full lists. */
public final class HomeModel {
    public final List<HomeRows.Row> rows;
    public final List<ShowGroup> shows;
    private final Map<String, List<CatalogItem>> fullRows;

    HomeModel(List<HomeRows.Row> rows, List<ShowGroup> shows, Map<String, List<CatalogItem>> fullRows) {
        this.rows = rows;
        this.shows = shows;
        this.fullRows = fullRows;
    }

    /** The complete (uncapped) item list behind a row id, or null for aggregate rows. */
    public List<CatalogItem> fullRow(String rowId) {
        // Gives null for any id never stored, such as the shows row, because build stores only the
        // recent, movies and titled source rows.
        return fullRows.get(rowId);
    }
}
