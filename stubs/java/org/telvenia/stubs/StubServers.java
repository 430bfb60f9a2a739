/*
 * Stand-in for the streaming service, not part of the app: one HTTPS server on port 443 answers
 * for api.streamhost.example (pairing, polling, play tickets, catalog, releases) and
 * cdn.streamhost.example (ranged media and images), and a plain-HTTP admin server on 127.0.0.1
 * (port from -Dstubs.admin.port, 8089 by default) plays the account holder: confirm a code, send a
 * play command, revoke a device, publish a release. The JVM reaches both names through the hosts
 * file and trust store that stubs/tls.sh writes.
 */
package org.telvenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/** The stand-in API, CDN and admin servers, started once per JVM. */
public final class StubServers {
    public static final String CDN = "https://cdn.streamhost.example";
    /** WAV stand-in media: 8 kHz, mono, 8-bit, so one second is 8000 bytes after a 44-byte header. */
    private static final int BYTE_RATE = 8000;

    static final class Device {
        final String id;
        final String secret;
        String code;
        long expiresAtMs;
        boolean paired;
        boolean revoked;
        final List<JSONObject> commands = new ArrayList<>();

        Device(String id, String secret) {
            this.id = id;
            this.secret = secret;
        }
    }

    private static StubServers running;

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Integer> requests = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final File work = new File(System.getProperty("stubs.work", "target/stubs"));
    private long codeTtlMs = 10 * 60_000L;
    private boolean subscription = true;
    private long seq;
    private JSONObject release;
    private byte[] releaseApk;

    /** Starts the servers unless this JVM already runs them. */
    public static synchronized StubServers start() throws Exception {
        if (running != null) return running;
        StubServers s = new StubServers();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(s.work, "server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", s::serve);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        HttpServer admin = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.getInteger("stubs.admin.port", 8089)), 0);
        admin.createContext("/admin/", s::admin);
        admin.setExecutor(Executors.newCachedThreadPool());
        admin.start();
        running = s;
        return s;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                requests.merge(path, 1, Integer::sum);
            }
            if (host.equals("cdn.streamhost.example")) {
                if (path.startsWith("/media/")) media(ex, path.substring(7));
                else if (path.startsWith("/images/")) image(ex, path.substring(8));
                else send(ex, 404, "text/plain", new byte[0]);
            } else if (path.equals("/api/catalog")) {
                catalog(ex);
            } else if (path.equals("/api/fire-tv/release")) {
                synchronized (this) {
                    if (release == null) sendJson(ex, 404, new JSONObject().put("error", "no release"));
                    else sendJson(ex, 200, release);
                }
            } else if (path.equals("/api/fire-tv/release.apk")) {
                byte[] apk;
                synchronized (this) { apk = releaseApk; }
                if (apk == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/vnd.android.package-archive", apk);
            } else {
                api(ex, path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized void api(HttpExchange ex, String path) throws Exception {
        long now = System.currentTimeMillis();
        if (path.equals("/api/fire-tv/register") && ex.getRequestMethod().equals("POST")) {
            Device d = new Device("dev-" + token(4), token(16));
            newCode(d, now);
            devices.put(d.id, d);
            sendJson(ex, 200, new JSONObject().put("deviceId", d.id).put("receiverSecret", d.secret)
                    .put("code", d.code).put("expiresAt", iso(d.expiresAtMs)));
            return;
        }
        Device d = bearer(ex);
        if (d == null) {
            sendJson(ex, 401, new JSONObject().put("error", "unknown device"));
        } else if (path.equals("/api/fire-tv/poll")) {
            long after = Long.parseLong(query(ex).getOrDefault("after", "0"));
            JSONObject out = new JSONObject().put("paired", d.paired);
            for (JSONObject c : d.commands) {
                if (c.getLong("seq") > after) out.put("command", c);
            }
            sendJson(ex, 200, out);
        } else if (path.equals("/api/fire-tv/renew")) {
            if (d.paired) {
                sendJson(ex, 200, new JSONObject().put("paired", true));
            } else if (now < d.expiresAtMs) {
                sendJson(ex, 409, new JSONObject().put("expiresAt", iso(d.expiresAtMs)));
            } else {
                newCode(d, now);
                sendJson(ex, 200, new JSONObject().put("code", d.code).put("expiresAt", iso(d.expiresAtMs)));
            }
        } else if (path.equals("/api/fire-tv/play")) {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject item = item(body.optString("jobId"));
            if (!d.paired) sendJson(ex, 409, new JSONObject().put("error", "not paired"));
            else if (!subscription) sendJson(ex, 402, new JSONObject().put("error", "subscription required"));
            else if (item == null) sendJson(ex, 404, new JSONObject().put("error", "no such title"));
            else sendJson(ex, 200, new JSONObject().put("type", "play").put("url", CDN + "/media/" + item.getString("file"))
                    .put("title", item.getString("title")).put("positionSeconds", body.optLong("positionSeconds")));
        } else {
            sendJson(ex, 404, new JSONObject().put("error", "not found"));
        }
    }

    private void catalog(HttpExchange ex) throws Exception {
        byte[] body = Files.readAllBytes(catalogFile().toPath());
        String etag = "\"" + hex(MessageDigest.getInstance("SHA-256").digest(body)).substring(0, 16) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            body = zipped.toByteArray();
        }
        send(ex, 200, "application/json", body);
    }

    /** Ranged reads of a generated silent WAV file as long as the catalog item says. */
    private void media(HttpExchange ex, String file) throws Exception {
        JSONObject item = null;
        for (JSONObject o : items()) if (o.optString("file").equals(file)) item = o;
        if (item == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        long size = 44 + item.getLong("durationSeconds") * BYTE_RATE;
        long start = 0;
        long end = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            start = Long.parseLong(se[0]);
            if (!se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        byte[] header = wavHeader(size - 44);
        byte[] out = new byte[(int) (end - start + 1)];
        for (int i = 0; i < out.length; i++) {
            long at = start + i;
            out[i] = at < 44 ? header[(int) at] : (byte) 0x80;
        }
        send(ex, status, "audio/wav", out);
    }

    private static byte[] wavHeader(long dataSize) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataSize))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(BYTE_RATE).putInt(BYTE_RATE).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataSize);
        return b.array();
    }

    /** A solid PNG whose colour follows the file name; backdrops are wide, posters tall. */
    private void image(HttpExchange ex, String name) throws Exception {
        boolean backdrop = name.contains("backdrop");
        BufferedImage img = new BufferedImage(backdrop ? 320 : 120, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.7f);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private void admin(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex);
            String action = ex.getRequestURI().getPath().substring(7);
            String out;
            synchronized (this) {
                Device d = action.equals("play") || action.equals("revoke") ? device(q.get("device")) : null;
                switch (action) {
                    case "devices":
                        StringBuilder sb = new StringBuilder();
                        for (Device v : devices.values()) {
                            sb.append(v.id).append(" code=").append(v.code).append(" paired=")
                                    .append(v.paired).append(" revoked=").append(v.revoked).append('\n');
                        }
                        out = sb.toString();
                        break;
                    case "confirm":
                        d = null;
                        for (Device v : devices.values()) {
                            if (!v.revoked && v.code.equalsIgnoreCase(q.get("code"))
                                    && System.currentTimeMillis() < v.expiresAtMs) d = v;
                        }
                        if (d == null) throw new IllegalArgumentException("no device shows that code");
                        d.paired = true;
                        out = "paired " + d.id;
                        break;
                    case "play":
                        JSONObject item = item(q.getOrDefault("item", ""));
                        if (item == null) throw new IllegalArgumentException("no such item");
                        d.commands.add(new JSONObject().put("seq", ++seq)
                                .put("url", q.getOrDefault("url", CDN + "/media/" + item.getString("file")))
                                .put("title", item.getString("title"))
                                .put("positionSeconds", Long.parseLong(q.getOrDefault("position", "0"))));
                        out = "sent " + seq + " to " + d.id;
                        break;
                    case "revoke":
                        devices.remove(d.id);
                        d.revoked = true;
                        out = "revoked " + d.id;
                        break;
                    case "publish":
                        out = publish(Long.parseLong(q.get("versionCode")), q.getOrDefault("versionName", q.get("versionCode")));
                        break;
                    case "requests":
                        out = String.valueOf(requests.getOrDefault(q.get("path"), 0));
                        break;
                    case "subscription":
                        subscription = Boolean.parseBoolean(q.get("active"));
                        out = "subscription " + subscription;
                        break;
                    case "code-ttl":
                        codeTtlMs = Long.parseLong(q.get("seconds")) * 1000;
                        out = "code ttl " + q.get("seconds") + "s";
                        break;
                    default:
                        throw new IllegalArgumentException("unknown admin action");
                }
            }
            send(ex, 200, "text/plain", (out + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "text/plain", (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Builds and signs a release APK of the app's manifest at the given version, then announces it. */
    private String publish(long versionCode, String versionName) throws Exception {
        byte[] apk = ReleaseApk.build(work, versionCode, versionName);
        releaseApk = apk;
        release = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)));
        return "published " + versionName + " sha256=" + release.getString("sha256");
    }

    /** The named device, or the latest registered one when no name is given. */
    private Device device(String id) {
        Device last = id != null ? devices.get(id) : null;
        if (id == null) for (Device v : devices.values()) last = v;
        if (last == null) throw new IllegalArgumentException("no such device");
        return last;
    }

    private Device bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        for (Device d : devices.values()) if (d.secret.equals(auth.substring(7))) return d;
        return null;
    }

    private void newCode(Device d, long now) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        d.code = code.toString();
        d.expiresAtMs = now + codeTtlMs;
    }

    private List<JSONObject> items() throws Exception {
        JSONArray arr = new JSONObject(new String(Files.readAllBytes(
                catalogFile().toPath()), StandardCharsets.UTF_8)).getJSONArray("items");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        return out;
    }

    private JSONObject item(String id) throws Exception {
        for (JSONObject o : items()) if (o.getString("id").equals(id)) return o;
        return null;
    }

    /** The catalog in the folder that -Dstubs.dir names at each request (stubs/ by default). */
    private static File catalogFile() {
        return new File(System.getProperty("stubs.dir", "stubs"), "catalog.json");
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String iso(long ms) {
        return Instant.ofEpochMilli(ms).toString();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
