/*
 * Persists the last good catalog as two files in a given directory: catalog.json holds the body
 * and catalog.etag its validator. save writes both, load returns them only if the body still
 * parses as a catalog, and clear deletes them. All three lock on the instance, so calls through
 * one store do not interleave. Failures are absorbed: load returns null, and save and clear do
 * nothing.
 */
package org.telvenia.firetv.browse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;

/**
 * Keeps the last catalog body byte-for-byte, not re-serialised, together with
 * its ETag, so a failed fetch can fall back to the previous grid.
 *
 * <p>This is independent of the {@code If-None-Match} handling in
 * {@link CatalogClient}: that avoids refetching an unchanged catalog, this one
 * keeps a catalog to show when the fetch fails.
 */
public final class CatalogStore {

    /** Same bound as {@code CatalogClient.MAX_BODY_BYTES}. */
    private static final int MAX_BODY_BYTES = 16 * 1024 * 1024;

    public static final class Cached {
        public final String body;
        /** The validator saved with {@link #body}, or null when there was none. */
        public final String etag;

        Cached(String body, String etag) {
            this.body = body;
            this.etag = etag;
        }
    }

    private final File bodyFile;
    private final File etagFile;

    public CatalogStore(File dir) {
        this.bodyFile = new File(dir, "catalog.json");
        this.etagFile = new File(dir, "catalog.etag");
    }

    /**
     * @return the last saved catalog, or null when there is none or it no
     *     longer reads back as one. A cache is never allowed to become a crash.
     */
    public synchronized Cached load() {
        try {
            // A missing file, or one over 16 MiB, counts as a miss; the size check comes before
            // reading, so an oversized file is never loaded.
            if (!bodyFile.isFile() || bodyFile.length() > MAX_BODY_BYTES) return null;
            byte[] raw = Files.readAllBytes(bodyFile.toPath());
            String body = new String(raw, StandardCharsets.UTF_8);
            Catalog.parse(body); // proves readability; the parsed form is not kept
            String etag = null;
            // The ETag is read only when under 1024 bytes; a longer file leaves the validator null
            // while the body is still returned.
            if (etagFile.isFile() && etagFile.length() < 1024) {
                etag = new String(Files.readAllBytes(etagFile.toPath()),
                        StandardCharsets.UTF_8).trim();
                // Trimmed first so trailing whitespace is dropped; an empty result is returned as
                // no validator.
                if (etag.isEmpty()) etag = null;
            }
            return new Cached(body, etag);
        } catch (IOException | JSONException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Persist the catalog body exactly as given, with its ETag; a null ETag
     * removes the stored one.
     */
    public synchronized void save(String body, String etag) {
        try {
            File parent = bodyFile.getParentFile();
            // Creates the directory on first save; the result is ignored, and a real failure shows
            // up as IOException from the write.
            if (parent != null) parent.mkdirs();
            Files.write(bodyFile.toPath(), body.getBytes(StandardCharsets.UTF_8));
            if (etag == null) {
                // Removing the old ETag when the new body has none keeps a stale validator from
                // being paired with a different body.
                etagFile.delete();
            } else {
                Files.write(etagFile.toPath(), etag.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // A cache that cannot be written is still not a crash.
        }
    }

    /** Deletes the cached body and ETag. */
    public synchronized void clear() {
        // Delete results are ignored, so absent files are not an error.
        bodyFile.delete();
        etagFile.delete();
    }
}
