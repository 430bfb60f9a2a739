/*
 * Asks the API origin for a play ticket for one catalog item. play builds a JSON POST with the job
 * id and the requested resume point, sends it through RedirectingFetcher with a fresh copy of the
 * redirect policy, and reads at most 16 KiB of the reply. It then turns the status into either a
 * Ticket or a PlayException whose Failure names the cause. The constructor checks the origin
 * against the policy once, so a client cannot exist for an origin the policy rejects. Instances
 * hold no per-call state, so one client can serve repeated plays.
 */
package org.telvenia.firetv.browse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.telvenia.firetv.net.HttpTransport;
import org.telvenia.firetv.net.PolicyViolation;
import org.telvenia.firetv.net.RedirectPolicy;
import org.telvenia.firetv.net.RedirectingFetcher;

/**
 * Requests a play ticket for a catalog item from the API origin.
 *
 * <p>Stateless: it builds one request, hands it to the injected
 * {@link HttpTransport} through {@link RedirectingFetcher}, and maps the
 * response status to a {@link Failure} or a {@link Ticket}.
 */
public final class BrowsePlayClient {

    /**
     * Reply cap in bytes (16384). readBody aborts once its running total passes this.
     */
    private static final int MAX_BODY_BYTES = 16 * 1024;

    private final HttpTransport transport;
    private final RedirectPolicy policy;
    private final String apiOrigin;

    public BrowsePlayClient(HttpTransport transport, RedirectPolicy policy,
                            String apiOrigin) throws PolicyViolation {
        // Validated as the origin with a trailing slash appended; a PolicyViolation here stops
        // construction before any field is set.
        policy.validate(apiOrigin + "/");
        this.transport = transport;
        this.policy = policy;
        this.apiOrigin = apiOrigin;
    }

    /** A ready-to-play result. */
    public static final class Ticket {
        public final String url;
        public final String title;
        /** Resume position in seconds; 0 when the response had none. */
        public final long positionSeconds;

        Ticket(String url, String title, long positionSeconds) {
            this.url = url;
            this.title = title;
            this.positionSeconds = positionSeconds;
        }
    }

    /** Why a play attempt could not be honoured. */
    public static final class PlayException extends Exception {
        public final Failure failure;
        /**
         * The HTTP status behind the failure; for BAD_RESPONSE it is always 200.
         */
        public final int status;

        public PlayException(Failure failure, int status, String message) {
            super(message);
            this.failure = failure;
            this.status = status;
        }
    }

    public enum Failure {
        /** 401/410 — the credential was rejected. */
        AUTH,
        /** 409 — the device is not paired. */
        NOT_PAIRED,
        /** 402 — a subscription is required. */
        SUBSCRIPTION,
        /** Any other non-200 status. */
        SERVER,
        /** 200 but the body is not a play command. */
        BAD_RESPONSE
    }

    /**
     * Request a play ticket for the given catalog item.
     *
     * @param accessToken   the bearer token
     * @param jobId         the catalog item's job id
     * @param resumeSeconds the resume point the caller wants, or 0
     */
    public Ticket play(String accessToken, String jobId, long resumeSeconds)
            throws IOException, PlayException, PolicyViolation {

        JSONObject body = new JSONObject();
        try {
            body.put("jobId", jobId);
            body.put("positionSeconds", resumeSeconds);
        } catch (JSONException e) {
            // Only ever building simple objects; treat as a caller bug.
            throw new IllegalArgumentException("unencodable play request", e);
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + accessToken);

        HttpTransport.Request request = new HttpTransport.Request(
                "POST", apiOrigin + "/api/fire-tv/play", headers,
                body.toString().getBytes(StandardCharsets.UTF_8));

        // Each call passes policy.freshCopy() rather than the shared policy object, so this
        // request's redirect handling starts from the policy as configured.
        HttpTransport.Response response =
                RedirectingFetcher.fetch(transport, policy.freshCopy(), request);
        // The body is read and its stream closed before the status is looked at, so error replies
        // are drained too; an oversized body surfaces as IOException, not PlayException.
        String responseBody = readBody(response);

        switch (response.status) {
            case 200:
                break; // handled below
            case 401:
            // 410 is handled the same as 401: either way the credential is no longer accepted.
            case 410:
                throw new PlayException(Failure.AUTH, response.status,
                        "credential rejected");
            case 402:
                throw new PlayException(Failure.SUBSCRIPTION, response.status,
                        "subscription required");
            case 409:
                throw new PlayException(Failure.NOT_PAIRED, response.status,
                        "device not paired");
            default:
                throw new PlayException(Failure.SERVER, response.status,
                        "play failed: " + response.status);
        }

        // Only a command of type "play" is accepted.
        try {
            JSONObject command = new JSONObject(responseBody);
            // optString yields an empty string when type is absent, which fails this check like
            // any other wrong value.
            if (!"play".equals(command.optString("type"))) {
                throw new JSONException("unexpected command type");
            }
            // url is required, because getString throws and the catch turns that into
            // BAD_RESPONSE; title falls back to an empty string and positionSeconds to 0. The
            // position returned is the server's, which may differ from resumeSeconds.
            return new Ticket(
                    command.getString("url"),
                    command.optString("title"),
                    command.optLong("positionSeconds", 0));
        } catch (JSONException e) {
            // Reached for a non-JSON body, a wrong or missing type, or a missing url.
            throw new PlayException(Failure.BAD_RESPONSE, response.status,
                    "malformed play response");
        }
    }

    /** Bounded body read. */
    private static String readBody(HttpTransport.Response response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = 0;
        try (InputStream in = response.body) {
            int n;
            while ((n = in.read(buf)) != -1) {
                // The total is checked before writing, so exactly 16384 bytes pass, but reads of
                // 8192 + 8192 + 1 reach 16385 and throw.
                total += n;
                if (total > MAX_BODY_BYTES) {
                    throw new IOException("play response too large");
                }
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
