package org.telvenia.firetv.browse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Groups cached catalog items into Home rows.
 *
 * <p>Rows are: recently added, movies, shows (grouped by show title and TMDB id), and one row
 * per catalog source that has a title. Each item row shows its 40 newest items sorted by
 * created_at desc; the "has more" affordance fires when a row holds more than 40 items.
 */
public final class HomeRows {
    public static final int ROW_CAP = 40;

    public static final String ROW_RECENT = "recent";
    public static final String ROW_MOVIES = "movies";
    public static final String ROW_SHOWS = "shows";

    /** Catalog source keys with their row titles. null = no row. */
    private static final Map<String, String> SOURCE_TITLES;
    static {
        Map<String, String> m = new HashMap<>();
        m.put("top_rated_movies", "Top rated");
        m.put("aljazeera", "Al Jazeera");
        m.put("youtube", "YouTube");
        // These sources get no row of their own.
        m.put("popular_movies", null);
        m.put("popular_tv", null);
        SOURCE_TITLES = Collections.unmodifiableMap(m);
    }

    private static final Comparator<CatalogItem> NEWEST_FIRST = new Comparator<CatalogItem>() {
        public int compare(CatalogItem a, CatalogItem b) {
            return Long.compare(b.createdAt, a.createdAt);
        }
    };

    public static final class Row {
        public final String id;
        public final String title;
        public final List<CatalogItem> items;   // movie-style rows (capped)
        public final List<ShowGroup> shows;     // shows row (capped)
        private final int totalCount;

        Row(String id, String title, List<CatalogItem> items, List<ShowGroup> shows,
                int totalCount) {
            this.id = id;
            this.title = title;
            this.items = items;
            this.shows = shows;
            this.totalCount = totalCount;
        }

        /** True when the row holds more entries than it displays ({@link #ROW_CAP}). */
        public boolean hasMore() {
            return totalCount > (shows.isEmpty() ? items.size() : shows.size());
        }
    }

    public static HomeModel build(List<CatalogItem> items) {
        List<CatalogItem> all = new ArrayList<>(items);
        Collections.sort(all, NEWEST_FIRST);

        List<CatalogItem> movies = new ArrayList<>();
        List<CatalogItem> episodes = new ArrayList<>();
        Map<String, List<CatalogItem>> bySource = new LinkedHashMap<>();
        for (CatalogItem it : all) {
            (it.isTv() ? episodes : movies).add(it);
            if (it.catalogSource != null) {
                List<CatalogItem> list = bySource.get(it.catalogSource);
                if (list == null) {
                    list = new ArrayList<>();
                    bySource.put(it.catalogSource, list);
                }
                list.add(it);
            }
        }

        List<Row> rows = new ArrayList<>();
        Map<String, List<CatalogItem>> full = new HashMap<>();
        if (!all.isEmpty()) {
            rows.add(itemRow(ROW_RECENT, "Recently added", all));
            full.put(ROW_RECENT, all);
        }
        if (!movies.isEmpty()) {
            rows.add(itemRow(ROW_MOVIES, "Movies", movies));
            full.put(ROW_MOVIES, movies);
        }
        List<ShowGroup> groups = groupShows(episodes);
        if (!groups.isEmpty()) {
            rows.add(new Row(ROW_SHOWS, "TV Shows", new ArrayList<CatalogItem>(),
                    capShows(groups), groups.size()));
        }
        for (Map.Entry<String, List<CatalogItem>> e : bySource.entrySet()) {
            String title = sourceTitle(e.getKey());
            if (title == null) {
                continue;
            }
            String rowId = "src:" + e.getKey();
            rows.add(itemRow(rowId, title, e.getValue()));
            full.put(rowId, e.getValue());
        }
        return new HomeModel(rows, groups, full);
    }

    /** Groups episode items into shows keyed by "<show title>\0<TMDB id>". */
    public static List<ShowGroup> groupShows(List<CatalogItem> episodes) {
        // show key -> (season -> episodes), in first-seen order.
        Map<String, Map<Integer, List<CatalogItem>>> byId = new LinkedHashMap<>();
        Map<String, CatalogItem> newest = new HashMap<>();
        Map<String, String> titles = new HashMap<>();
        Map<String, Long> tmdbIds = new HashMap<>();
        for (CatalogItem ep : episodes) {
            String showTitle = ep.showTitle != null ? ep.showTitle : ep.title;
            String key = showTitle + "\u0000" + ep.tmdbId;
            Map<Integer, List<CatalogItem>> seasons = byId.get(key);
            if (seasons == null) {
                seasons = new TreeMap<>();
                byId.put(key, seasons);
                titles.put(key, showTitle);
                tmdbIds.put(key, ep.tmdbId);
            }
            int season = Math.max(ep.season, 0);
            List<CatalogItem> eps = seasons.get(season);
            if (eps == null) {
                eps = new ArrayList<>();
                seasons.put(season, eps);
            }
            eps.add(ep);
            CatalogItem seen = newest.get(key);
            if (seen == null || ep.createdAt > seen.createdAt) {
                newest.put(key, ep);
            }
        }
        List<ShowGroup> groups = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, List<CatalogItem>>> e : byId.entrySet()) {
            for (List<CatalogItem> sEps : e.getValue().values()) {
                Collections.sort(sEps, new Comparator<CatalogItem>() {
                    public int compare(CatalogItem a, CatalogItem b) {
                        return Integer.compare(a.episode, b.episode);
                    }
                });
            }
            CatalogItem latest = newest.get(e.getKey());
            groups.add(new ShowGroup(titles.get(e.getKey()), tmdbIds.get(e.getKey()),
                    latest.posterPath, latest.backdropPath, e.getValue()));
        }
        Collections.sort(groups, new Comparator<ShowGroup>() {
            public int compare(ShowGroup a, ShowGroup b) {
                return Long.compare(b.latestCreatedAt(), a.latestCreatedAt());
            }
        });
        return groups;
    }

    private static Row itemRow(String id, String title, List<CatalogItem> items) {
        return new Row(id, title,
                new ArrayList<>(items.subList(0, Math.min(ROW_CAP, items.size()))),
                new ArrayList<ShowGroup>(), items.size());
    }

    private static List<ShowGroup> capShows(List<ShowGroup> groups) {
        return new ArrayList<>(groups.subList(0, Math.min(ROW_CAP, groups.size())));
    }

    private static String sourceTitle(String source) {
        if (SOURCE_TITLES.containsKey(source)) {
            return SOURCE_TITLES.get(source);
        }
        String pretty = source.replace('_', ' ').trim();
        if (pretty.isEmpty()) {
            return null;
        }
        return Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1);
    }
}
