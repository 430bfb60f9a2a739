package org.telvenia.firetv;

/**
 * Build flags and the origin allow-lists: {@link #API_ORIGINS} for catalog
 * and play requests, {@link #CDN_ORIGINS} for stream and image hosts.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String[] API_ORIGINS = {"https://api.streamhost.example"};

    public static final String[] CDN_ORIGINS = {"https://cdn.streamhost.example"};
}
