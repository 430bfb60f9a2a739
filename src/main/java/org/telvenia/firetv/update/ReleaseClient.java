/*
 * Talks to the release service under the API origin: GET /api/fire-tv/release returns the update
 * manifest, GET /api/fire-tv/release.apk the APK it announces. Both go through RedirectingFetcher
 * with a fresh copy of the given policy. The APK is written to a partial file in the stage dir and
 * renamed to pendingApkFile only once complete; its SHA-256 is taken while it streams.
 */
package org.telvenia.firetv.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.telvenia.firetv.net.HttpTransport;
import org.telvenia.firetv.net.PolicyViolation;
import org.telvenia.firetv.net.RedirectPolicy;
import org.telvenia.firetv.net.RedirectingFetcher;
import org.telvenia.firetv.net.UrlConnectionTransport;

/** Release manifest and APK download. */
public final class ReleaseClient {
    /** Download progress in bytes; total is -1 when the server gives no length. */
    public interface ProgressListener { void onProgress(long done, long total); }
    /** Polled between chunks; true stops the download with an exception. */
    public interface Cancellation { boolean isCancelled(); }

    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final String PENDING_NAME = "update.apk";
    private static final String PARTIAL_NAME = "update.apk.part";

    private final HttpTransport transport;
    private final RedirectPolicy policy;
    private final String apiOrigin;

    public ReleaseClient(HttpTransport transport, RedirectPolicy policy, String apiOrigin)
            throws PolicyViolation {
        policy.validate(apiOrigin + "/");
        this.transport = transport;
        this.policy = policy;
        this.apiOrigin = apiOrigin;
    }

    /** The current release manifest; non-2xx and bad bodies raise. */
    public UpdateInfo fetchManifest() throws IOException, PolicyViolation, UpdateException {
        HttpTransport.Response resp = get("/api/fire-tv/release", "application/json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = resp.body) {
            if (resp.status / 100 != 2) throw new UpdateException("manifest failed: " + resp.status);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (out.size() + n > MAX_MANIFEST_BYTES) throw new IOException("manifest too large");
                out.write(buffer, 0, n);
            }
        }
        return UpdateInfo.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    /** Downloads the release APK to pendingApkFile(stageDir) and returns its lowercase SHA-256. */
    public String downloadApk(File stageDir, ProgressListener progress, Cancellation cancel)
            throws IOException, PolicyViolation {
        HttpTransport.Response resp = get("/api/fire-tv/release.apk",
                "application/vnd.android.package-archive");
        File partial = new File(stageDir, PARTIAL_NAME);
        MessageDigest sha = sha256();
        try (InputStream in = resp.body) {
            if (resp.status / 100 != 2) throw new IOException("apk download failed: " + resp.status);
            String length = UrlConnectionTransport.header(resp.headers, "Content-Length");
            long total = length == null ? -1 : Long.parseLong(length.trim());
            if (!stageDir.isDirectory() && !stageDir.mkdirs()) throw new IOException("no stage dir");
            long done = 0;
            try (OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancel.isCancelled()) throw new IOException("download cancelled");
                    out.write(buffer, 0, n);
                    sha.update(buffer, 0, n);
                    done += n;
                    progress.onProgress(done, total);
                }
            }
            if (total >= 0 && done != total) throw new IOException("apk download truncated");
            if (!partial.renameTo(pendingApkFile(stageDir))) throw new IOException("cannot stage apk");
        } finally {
            partial.delete();
        }
        return hex(sha.digest());
    }

    /** Drops an interrupted download and keeps a complete pending APK. */
    public static void cleanPartial(File stageDir) {
        new File(stageDir, PARTIAL_NAME).delete();
    }

    /** Drops everything staged. */
    public static void cleanStageDir(File stageDir) {
        File[] files = stageDir.listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }

    /** Lowercase SHA-256 hex of the file, or null when it is missing or unreadable. */
    public static String sha256Of(File file) {
        if (!file.isFile()) return null;
        MessageDigest sha = sha256();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) sha.update(buffer, 0, n);
        } catch (IOException e) {
            return null;
        }
        return hex(sha.digest());
    }

    public static File pendingApkFile(File stageDir) {
        return new File(stageDir, PENDING_NAME);
    }

    private HttpTransport.Response get(String path, String accept)
            throws IOException, PolicyViolation {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", accept);
        return RedirectingFetcher.fetch(transport, policy.freshCopy(),
                new HttpTransport.Request("GET", apiOrigin + path, headers, null));
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
