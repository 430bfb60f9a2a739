/*
 * Holds one show's episodes bucketed by season in a sorted copy of the given map, plus a flattened
 * list in season order, with artwork paths supplied by the caller.
 */
package org.telvenia.firetv.browse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A show tile's worth of data: the show's episodes grouped by season, seasons ascending. */
public final class ShowGroup {
    public final String showTitle;
    public final long tmdbId;
    public final String posterPath;
    public final String backdropPath;
    private final Map<Integer, List<CatalogItem>> bySeason;
    public final List<CatalogItem> episodes; // all episodes, in season order

    ShowGroup(String showTitle, long tmdbId, String posterPath, String backdropPath,
            Map<Integer, List<CatalogItem>> bySeason) {
        this.showTitle = showTitle;
        this.tmdbId = tmdbId;
        this.posterPath = posterPath;
        this.backdropPath = backdropPath;
        // Copying into a TreeMap keeps seasons ascending whatever map is passed. The inner lists
        // are the caller's own, not copies.
        this.bySeason = new TreeMap<>(bySeason);
        List<CatalogItem> all = new ArrayList<>();
        for (List<CatalogItem> eps : this.bySeason.values()) {
            all.addAll(eps);
        }
        this.episodes = all;
    }

    /** Season numbers present, ascending. */
    public List<Integer> seasons() {
        return new ArrayList<>(bySeason.keySet());
    }

    public List<CatalogItem> episodesOf(int season) {
        List<CatalogItem> eps = bySeason.get(season);
        // A missing season gives a new empty list; a present one returns the stored list itself.
        return eps == null ? new ArrayList<CatalogItem>() : eps;
    }

    /** Sort key for show rows: newest episode's created_at. */
    public long latestCreatedAt() {
        // Starting at 0 means a show with no episodes, or only non-positive createdAt values,
        // reports 0.
        long latest = 0;
        for (CatalogItem ep : episodes) {
            latest = Math.max(latest, ep.createdAt);
        }
        return latest;
    }
}
