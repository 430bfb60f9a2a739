/*
 * Converts ISO-8601 instant text to epoch milliseconds, folding null input and
 * DateTimeParseException into IllegalArgumentException so callers catch one unchecked type next to
 * their JSON errors.
 */
package org.telvenia.firetv.net;

import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * Parses ISO-8601 instants into epoch milliseconds. Every failure is reported
 * as an IllegalArgumentException.
 */
public final class Iso8601 {

    private Iso8601() {}

    /** @throws IllegalArgumentException if the text is null or not ISO-8601 */
    public static long toEpochMs(String instant) {
        if (instant == null) {
            throw new IllegalArgumentException("null instant");
        }
        try {
            return Instant.parse(instant).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("bad ISO-8601 instant", e);
        }
    }
}
