/*
 * Parses the JSON update manifest into an immutable versionCode, versionName and lowercase SHA-256
 * digest, and rejects any invalid field by throwing an UpdateException.
 */
package org.telvenia.firetv.update;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Parsed app-update manifest exposed to callers. */
public final class UpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final String sha256;

    public UpdateInfo(long versionCode, String versionName, String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.sha256 = sha256;
    }

    /**
     * Fields are checked in the order versionCode, versionName, sha256, and the first invalid one
     * decides the message.
     */
    public static UpdateInfo parse(String json) throws UpdateException {
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            throw new UpdateException("malformed manifest");
        }
        Object rawVersion = object.opt("versionCode");
        // Only whole JSON numbers pass, so a fractional number or a quoted string fails here.
        if (!(rawVersion instanceof Integer) && !(rawVersion instanceof Long)) {
            throw new UpdateException("manifest versionCode must be an integer");
        }
        long versionCode = ((Number) rawVersion).longValue();
        // Zero and negative values are refused.
        if (versionCode <= 0) throw new UpdateException("manifest versionCode must be positive");

        Object rawName = object.opt("versionName");
        if (!(rawName instanceof String) || ((String) rawName).isEmpty()) {
            throw new UpdateException("manifest versionName must be a non-empty string");
        }

        Object rawDigest = object.opt("sha256");
        if (!(rawDigest instanceof String)) throw new UpdateException("manifest sha256 must be a string");
        // Lowercased before validation, so an uppercase digest in the manifest is accepted and
        // stored in lowercase.
        String digest = ((String) rawDigest).toLowerCase(Locale.US);
        if (!isSha256Hex(digest)) throw new UpdateException("manifest sha256 must be 64 hex chars");

        return new UpdateInfo(versionCode, (String) rawName, digest);
    }

    /**
     * Accepts exactly 64 characters from 0-9 and a-f, so callers must pass a value that is already
     * lowercased.
     */
    private static boolean isSha256Hex(String value) {
        if (value.length() != 64) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean digit = c >= '0' && c <= '9';
            boolean lower = c >= 'a' && c <= 'f';
            if (!digit && !lower) return false;
        }
        return true;
    }
}
