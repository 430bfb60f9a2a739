/*
 * Makes the device's three JSON API calls and turns their responses into small immutable result
 * objects. Each method builds a request against the configured origin, sends it under a new policy
 * copy, reads the body under a 64 KiB cap, takes the server time from the Date header, then maps
 * the status: expected shapes become results, while other statuses and unparsable JSON become
 * ApiException. Transport failures surface as IOException and allowlist failures as
 * PolicyViolation.
 */
package org.telvenia.firetv.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the {@code /api/fire-tv/...} device routes: register, poll and
 * renew.
 *
 * <p>Every request goes through {@link RedirectingFetcher} with a fresh copy of
 * the policy, so each redirect hop is validated against the allowlist and the
 * hop budget is fresh per request.
 */
public final class ApiClient {

    /** Registration handshake response. */
    public static final class Registration {
        /**
         * All four values are required in the register response; a missing one fails the whole
         * registration.
         */
        public final String deviceId;
        public final String receiverSecret;
        public final String code;
        /**
         * Parsed from the ISO-8601 expiresAt string.
         */
        public final long expiresAtMs;
        /** Epoch ms taken from the response Date header, or 0. */
        public final long serverTimeMs;

        Registration(String deviceId, String receiverSecret, String code,
                     long expiresAtMs, long serverTimeMs) {
            this.deviceId = deviceId;
            this.receiverSecret = receiverSecret;
            this.code = code;
            this.expiresAtMs = expiresAtMs;
            this.serverTimeMs = serverTimeMs;
        }
    }

    /** A command delivered by poll; {@code url} is treated opaquely. */
    public static final class Command {
        /**
         * seq and url are required in a command object; title defaults to empty and
         * positionSeconds to 0 when absent.
         */
        public final long seq;
        public final String url;
        public final String title;
        public final long positionSeconds;

        Command(long seq, String url, String title, long positionSeconds) {
            this.seq = seq;
            this.url = url;
            this.title = title;
            this.positionSeconds = positionSeconds;
        }
    }

    public static final class PollResult {
        /**
         * paired is required in every 200 poll response; command is null when the response has no
         * command object.
         */
        public final boolean paired;
        public final Command command;
        public final long serverTimeMs;

        PollResult(boolean paired, Command command, long serverTimeMs) {
            this.paired = paired;
            this.command = command;
            this.serverTimeMs = serverTimeMs;
        }
    }

    public static final class RenewResult {
        public enum Status { RENEWED, PAIRED, STILL_ACTIVE }

        /**
         * Only the fields of the chosen status are filled; the rest hold null or 0, as the
         * factories below set them.
         */
        public final Status status;
        public final String code;
        public final long expiresAtMs;
        /** Epoch ms returned with a 409 STILL_ACTIVE, or 0. */
        public final long activeExpiresAtMs;
        public final long serverTimeMs;

        private RenewResult(Status status, String code, long expiresAtMs,
                            long activeExpiresAtMs, long serverTimeMs) {
            this.status = status;
            this.code = code;
            this.expiresAtMs = expiresAtMs;
            this.activeExpiresAtMs = activeExpiresAtMs;
            this.serverTimeMs = serverTimeMs;
        }

        static RenewResult renewed(String code, long expiresAtMs, long serverTimeMs) {
            return new RenewResult(Status.RENEWED, code, expiresAtMs, 0, serverTimeMs);
        }

        static RenewResult paired(long serverTimeMs) {
            return new RenewResult(Status.PAIRED, null, 0, 0, serverTimeMs);
        }

        static RenewResult stillActive(long activeExpiresAtMs, long serverTimeMs) {
            return new RenewResult(Status.STILL_ACTIVE, null, 0, activeExpiresAtMs, serverTimeMs);
        }
    }

    /** A non-success outcome that is not modeled by the result types. */
    public static final class ApiException extends Exception {
        /**
         * The HTTP status behind the failure, which is 200 when only the body was malformed.
         */
        public final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Upper bound on a JSON response body. */
    private static final int MAX_BODY_BYTES = 64 * 1024;

    private final HttpTransport transport;
    private final RedirectPolicy policy;
    private final String apiOrigin;

    /**
     * @param apiOrigin API origin, no trailing slash
     */
    public ApiClient(HttpTransport transport, RedirectPolicy policy, String apiOrigin)
            throws PolicyViolation {
        // Validate the configured origin up front, same allowlist as redirects.
        policy.validate(apiOrigin + "/");
        this.transport = transport;
        this.policy = policy;
        this.apiOrigin = apiOrigin;
    }

    /** POST /api/fire-tv/register. */
    public Registration register() throws IOException, ApiException, PolicyViolation {
        Map<String, String> headers = headers(
                "Content-Type", "application/json",
                "Accept", "application/json");
        HttpTransport.Request req = new HttpTransport.Request(
                "POST", apiOrigin + "/api/fire-tv/register", headers,
                "{}".getBytes(StandardCharsets.UTF_8));

        HttpTransport.Response resp = RedirectingFetcher.fetch(transport, freshPolicy(), req);
        // The body is read before the status check, so the stream is drained and closed on every
        // path.
        String body = readBody(resp);
        // 0 when the Date header is absent or unparsable.
        long serverTime = httpDateMs(resp.headers);

        if (resp.status != 200) {
            throw new ApiException(resp.status, "register failed: " + resp.status);
        }
        try {
            JSONObject json = new JSONObject(body);
            return new Registration(
                    json.getString("deviceId"),
                    json.getString("receiverSecret"),
                    json.getString("code"),
                    Iso8601.toEpochMs(json.getString("expiresAt")),
                    serverTime);
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Iso8601 when expiresAt is not a valid instant.
            throw new ApiException(resp.status, "malformed register response");
        }
    }

    /** GET /api/fire-tv/poll?after=<seq>. */
    public PollResult poll(String accessToken, long after)
            throws IOException, ApiException, PolicyViolation {
        Map<String, String> headers = headers(
                "Authorization", "Bearer " + accessToken,
                "Accept", "application/json");
        // after is a long, so it goes into the query without escaping.
        HttpTransport.Request req = new HttpTransport.Request(
                "GET", apiOrigin + "/api/fire-tv/poll?after=" + after, headers, null);

        HttpTransport.Response resp = RedirectingFetcher.fetch(transport, freshPolicy(), req);
        long serverTime = httpDateMs(resp.headers);

        if (resp.status != 200) {
            readBody(resp); // drain and close
            throw new ApiException(resp.status, "poll failed: " + resp.status);
        }
        String body = readBody(resp);
        try {
            JSONObject json = new JSONObject(body);
            boolean paired = json.getBoolean("paired");
            Command command = null;
            // optJSONObject gives null when command is absent, JSON null or not an object, and
            // each of these means no command.
            JSONObject c = json.optJSONObject("command");
            if (c != null) {
                command = new Command(
                        c.getLong("seq"),
                        c.getString("url"),
                        c.optString("title", ""),
                        c.optLong("positionSeconds", 0));
            }
            return new PollResult(paired, command, serverTime);
        } catch (JSONException e) {
            throw new ApiException(resp.status, "malformed poll response");
        }
    }

    /** POST /api/fire-tv/renew; 409 = still active. */
    public RenewResult renew(String accessToken)
            throws IOException, ApiException, PolicyViolation {
        Map<String, String> headers = headers(
                "Authorization", "Bearer " + accessToken,
                "Content-Type", "application/json",
                "Accept", "application/json");
        HttpTransport.Request req = new HttpTransport.Request(
                "POST", apiOrigin + "/api/fire-tv/renew", headers,
                "{}".getBytes(StandardCharsets.UTF_8));

        HttpTransport.Response resp = RedirectingFetcher.fetch(transport, freshPolicy(), req);
        String body = readBody(resp);
        long serverTime = httpDateMs(resp.headers);

        // 409 is a success outcome here, handled before the generic failure check.
        if (resp.status == 409) {
            // Still active; the body may carry the current expiresAt.
            long activeMs = 0;
            try {
                // A body that is not JSON or a date that will not parse is ignored, leaving
                // activeMs at 0.
                String expiresAt = new JSONObject(body).optString("expiresAt", "");
                if (!expiresAt.isEmpty()) {
                    activeMs = Iso8601.toEpochMs(expiresAt);
                }
            } catch (JSONException | IllegalArgumentException ignored) {
                // field is optional
            }
            return RenewResult.stillActive(activeMs, serverTime);
        }
        if (resp.status != 200) {
            throw new ApiException(resp.status, "renew failed: " + resp.status);
        }
        try {
            JSONObject json = new JSONObject(body);
            // A true paired flag wins, and code and expiresAt are then not required.
            if (json.optBoolean("paired", false)) {
                return RenewResult.paired(serverTime);
            }
            return RenewResult.renewed(
                    json.getString("code"),
                    Iso8601.toEpochMs(json.getString("expiresAt")),
                    serverTime);
        } catch (JSONException | IllegalArgumentException e) {
            throw new ApiException(resp.status, "malformed renew response");
        }
    }

    private static long httpDateMs(Map<String, List<String>> headers) {
        String value = null;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Header names are matched case-insensitively; a null key or an empty value list is
            // skipped.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Date")
                    && !entry.getValue().isEmpty()) {
                value = entry.getValue().get(0);
                break;
            }
        }
        if (value == null) {
            return 0;
        }
        // RFC 1123 layout with English names forced by Locale.US; strict parsing rejects other
        // layouts, which yield 0. SimpleDateFormat is not thread-safe, so a new one per call keeps
        // concurrent requests from sharing one.
        SimpleDateFormat format = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            Date date = format.parse(value);
            return date != null ? date.getTime() : 0;
        } catch (ParseException ignored) {
            return 0;
        }
    }

    /** Fresh per-request hop budget that keeps this client's allowlist. */
    private RedirectPolicy freshPolicy() {
        return policy.freshCopy();
    }

    private static Map<String, String> headers(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException, and
        // a repeated name keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Reads the whole body, bounded, as UTF-8. */
    private static String readBody(HttpTransport.Response resp) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        try (InputStream in = resp.body) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                total += n;
                // Counted before writing, so at most 64 KiB is buffered; a body of 65,537 bytes or
                // more fails, and try-with-resources still closes the stream.
                if (total > MAX_BODY_BYTES) {
                    throw new IOException("api response too large");
                }
                out.write(buffer, 0, n);
            }
        }
        // Malformed UTF-8 sequences decode to replacement characters rather than failing.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
