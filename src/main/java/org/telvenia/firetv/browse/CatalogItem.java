/*
 * Immutable record of one catalog entry, filled positionally by its 16-argument constructor; isTv
 * is its only behaviour. When built by Catalog.parse, id and title are non-empty, type is movie or
 * tv, and optional strings are null rather than empty.
 */
package org.telvenia.firetv.browse;

/**
 * One entry of the catalog feed. Plain data, no android imports.
 */
public final class CatalogItem {

    /** The item's identifier. */
    public final String id;
    /** TMDB id; 0 when absent. */
    public final long tmdbId;
    public final String title;
    /**
     * Kept as the text the backend sent; never parsed into a number.
     */
    public final String year;
    public final String type; // "movie" | "tv"
    public final String catalogSource;
    /** Poster image path as the backend sent it. */
    public final String posterPath;
    public final String backdropPath;
    public final String quality;
    public final String cert;
    public final String overview;
    public final String file;
    /** 0 when absent. */
    public final long createdAt;
    /** TV only: the series name. */
    public final String showTitle;
    /** TV only; -1 when the backend had no season number for the episode. */
    public final int season;
    /** TV only; -1 when the backend had no episode number for the episode. */
    public final int episode;

    /**
     * Argument order must match the call in Catalog.parseItem; many neighbouring parameters share
     * a type, so a swap still compiles.
     */
    public CatalogItem(String id, long tmdbId, String title, String year,
                       String type, String catalogSource,
                       String posterPath, String backdropPath,
                       String quality, String cert, String overview, String file,
                       long createdAt, String showTitle, int season, int episode) {
        this.id = id;
        this.tmdbId = tmdbId;
        this.title = title;
        this.year = year;
        this.type = type;
        this.catalogSource = catalogSource;
        this.posterPath = posterPath;
        this.backdropPath = backdropPath;
        this.quality = quality;
        this.cert = cert;
        this.overview = overview;
        this.file = file;
        this.createdAt = createdAt;
        this.showTitle = showTitle;
        this.season = season;
        this.episode = episode;
    }

    public boolean isTv() {
        // Uses equals on the literal, so a null type returns false instead of throwing.
        return "tv".equals(type);
    }
}
