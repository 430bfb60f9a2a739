/*
 * Tests the rules the app relies on, without its screens, under RobolectricTestRunner. Covered are
 * the poll state machine, backoff and code deadline, origin and redirect policy, ranged media
 * reads, catalog fetch and cache, home rows, the self-update flow and verifier, encrypted
 * credentials, search, logo sizing and header lookup. Network rules are checked with HttpTransport
 * lambdas that record each request and return canned responses built by response(), so no sockets
 * are used. File and preference state lives in temp dirs and Robolectric shared preferences.
 */
package org.telvenia.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telvenia.firetv.branding.HomeLogoSizing;
import org.telvenia.firetv.browse.CatalogClient;
import org.telvenia.firetv.browse.CatalogItem;
import org.telvenia.firetv.browse.CatalogStore;
import org.telvenia.firetv.browse.HomeModel;
import org.telvenia.firetv.browse.HomeRows;
import org.telvenia.firetv.browse.SearchQuery;
import org.telvenia.firetv.browse.ShowGroup;
import org.telvenia.firetv.media.HttpRangeSource;
import org.telvenia.firetv.net.HttpTransport;
import org.telvenia.firetv.net.Origin;
import org.telvenia.firetv.net.PolicyViolation;
import org.telvenia.firetv.net.RedirectPolicy;
import org.telvenia.firetv.net.RedirectingFetcher;
import org.telvenia.firetv.net.UrlConnectionTransport;
import org.telvenia.firetv.state.Backoff;
import org.telvenia.firetv.state.CodeDeadline;
import org.telvenia.firetv.state.Effect;
import org.telvenia.firetv.state.PollStateMachine;
import org.telvenia.firetv.store.CredentialsStore;
import org.telvenia.firetv.store.SecretCipher;
import org.telvenia.firetv.update.ApkIdentity;
import org.telvenia.firetv.update.ApkVerifier;
import org.telvenia.firetv.update.ReleaseClient;
import org.telvenia.firetv.update.UpdateController;
import org.telvenia.firetv.update.UpdateException;
import org.telvenia.firetv.update.UpdateInfo;

/** The rules the jobs rest on, without the app around them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static CatalogItem item(String title, String showTitle) {
        // Minimal catalog item that uses the title as its id. Its type is movie when there is no
        // show title and tv otherwise, and the other fields are left empty.
        return new CatalogItem(title, 0, title, null, showTitle == null ? "movie" : "tv", null, null,
                null, null, null, null, null, 0, showTitle, -1, -1);
    }

    /**
     * Header arguments alternate between name and value, so an even count is expected. Each header
     * gets a single value, and the body is served from memory.
     */
    private static HttpTransport.Response response(int status, byte[] body, String... headerPairs) {
        Map<String, List<String>> headers = new HashMap<>();
        for (int i = 0; i < headerPairs.length; i += 2) {
            headers.put(headerPairs[i], Collections.singletonList(headerPairs[i + 1]));
        }
        return new HttpTransport.Response(status, headers, new ByteArrayInputStream(body));
    }

    /**
     * Joins the effect class names with spaces, so a whole effect sequence can be compared as one
     * string, such as "PersistCredentials ShowPairing".
     */
    private static String kinds(List<Effect> effects) {
        StringBuilder out = new StringBuilder();
        for (Effect effect : effects) {
            out.append(out.length() == 0 ? "" : " ").append(effect.getClass().getSimpleName());
        }
        return out.toString();
    }

    /**
     * Allows only one origin, https on the API host at port 443. Tests for the policy, range
     * source and catalog client all build on it.
     */
    private static final RedirectPolicy API_ONLY = new RedirectPolicy(
            new Origin[] {new Origin("https", "api.streamhost.example", 443)}, 1);

    @Test
    public void pollMachinePairsPlaysEachCommandOnceAndForgetsARevokedDevice() {
        PollStateMachine machine = new PollStateMachine();
        PollStateMachine.Registration reg = new PollStateMachine.Registration("d1", "s1", "ABC", 1000);
        // A new registration both persists the credentials and shows the pairing code.
        assertEquals("PersistCredentials ShowPairing", kinds(machine.onRegistered(reg)));
        assertEquals("HidePairingCode", kinds(machine.onCodeExpired()));
        // Renewal replaces the code, so the registration now carries XYZ.
        machine.onRenewed("XYZ", 2000);
        assertEquals("XYZ", machine.registration().code);
        PollStateMachine.Command first = new PollStateMachine.Command(1, "https://cdn/x", "X", 0);
        // A command that arrives while the device is still unpaired produces no effects, and the
        // phase stays PAIRING.
        assertTrue(machine.onPoll(false, first).isEmpty());
        assertEquals(PollStateMachine.Phase.PAIRING, machine.phase());
        // The first paired poll switches to the paired idle screen and plays command 1. Polling
        // the same command again produces nothing, so each command plays only once.
        assertEquals("ShowPairedIdle Play", kinds(machine.onPoll(true, first)));
        assertTrue(machine.onPoll(true, first).isEmpty());
        // A failed re-registration keeps the existing secret s1.
        machine.onRegisterFailed("down");
        assertEquals("s1", machine.registration().secret);
        // A 401 clears the stored credentials and shows the revoked screen. Until the device
        // registers again, polls produce no effects.
        assertEquals("ClearCredentials ShowRevoked", kinds(machine.onPollAuthFailed(401)));
        assertNull(machine.registration());
        assertTrue(machine.onPoll(true, first).isEmpty());
        machine.onRegistered(new PollStateMachine.Registration("d2", "s2", "DEF", 1000));
        // After registering as d2, command id 1 plays again, so the record of played commands is
        // dropped along with the old device.
        assertEquals("ShowPairedIdle Play", kinds(machine.onPoll(true, first)));
    }

    @Test
    public void backoffDoublesWithinItsCapAndTheCodeDeadlineFollowsEitherClock() {
        final double[] draw = {0.5};
        // The random draw is fixed at 0.5, and at that draw the delays come out as exact doublings
        // of the base.
        Backoff backoff = new Backoff(1000, 30000, new Random() {
            @Override public double nextDouble() { return draw[0]; }
        });
        assertEquals(1000, backoff.delayMs(0));
        // Attempt 5 gives 1000 × 2^5 = 16000. Attempt 6 would be 64000, so it is capped at 30000.
        // Attempt 1000 also stays at the cap.
        assertEquals(16000, backoff.delayMs(5));
        assertEquals(30000, backoff.delayMs(6));
        assertEquals(30000, backoff.delayMs(1000));
        draw[0] = 0.99;
        // Even a high draw cannot push the delay past the cap.
        assertEquals(30000, backoff.delayMs(6));

        // The asserts fit a code due either at wall time 10000 or at elapsed time 6500, which is
        // 500 plus the 6000 left at wall time 4000. Whichever clock reaches its mark first makes
        // the code due.
        CodeDeadline deadline = CodeDeadline.arm(10000, 4000, 500);
        assertTrue(!deadline.isDue(9999, 6499));
        assertTrue(deadline.isDue(5000, 6500));
        assertTrue(deadline.isDue(10000, 600));
        // Remaining time is the smaller of the two: wall gives 10000 − 9000 = 1000 and elapsed
        // gives 6500 − 600 = 5900, so the result is 1000. Past the mark it is clamped to 0.
        assertEquals(1000, deadline.remainingMs(9000, 600));
        assertEquals(0, deadline.remainingMs(20000, 0));
        // When the arming wall time 12000 is already past the deadline 10000, the code is due at
        // once.
        assertTrue(CodeDeadline.arm(10000, 12000, 500).isDue(0, 500));
        assertTrue(!CodeDeadline.isDisplayable("ABC", 10, 10));
    }

    @Test
    public void redirectsStayOnAllowedHttpsOriginsAndDropCredentialsOnRewrite() throws Exception {
        // Origins compare equal after lower-casing the host and filling in the default https port
        // 443.
        assertEquals(Origin.of("https://API.streamhost.example/a"),
                Origin.of("https://api.streamhost.example:443/b"));
        // Refused in turn: plain http, a URL with user info, another port, another host, an empty
        // host, and text that is not a URL.
        String[] refused = {"http://api.streamhost.example/", "https://u:p@api.streamhost.example/",
            "https://api.streamhost.example:8443/", "https://cdn.streamhost.example/",
            "https:///a", "not a url"};
        for (String url : refused) {
            try {
                API_ONLY.validate(url);
                fail("accepted " + url);
            } catch (PolicyViolation expected) {
            }
        }
        // A relative Location resolves against the current URL's origin, replacing the whole path.
        assertEquals("https://api.streamhost.example/b",
                API_ONLY.resolveRedirect("https://api.streamhost.example/a/x", "/b"));

        final List<HttpTransport.Request> sent = new ArrayList<>();
        // This transport answers the first request with a 302 to /next and every later request
        // with 200 "ok".
        HttpTransport moved = request -> {
            sent.add(request);
            return sent.size() == 1
                    ? response(302, new byte[0], "Location", "/next")
                    : response(200, "ok".getBytes(StandardCharsets.UTF_8));
        };
        Map<String, String> auth = new HashMap<>();
        auth.put("Authorization", "Bearer s1");
        // freshCopy gives this fetch its own policy state, as ReleaseClient.get does for each
        // request.
        RedirectingFetcher.fetch(moved, API_ONLY.freshCopy(), new HttpTransport.Request("POST",
                "https://api.streamhost.example/a", auth, new byte[] {1}));
        HttpTransport.Request follow = sent.get(1);
        assertEquals("GET https://api.streamhost.example/next", follow.method + " " + follow.url);
        // After the 302, the redirected request becomes a GET with no body and no Authorization
        // header. The original request still carried the header.
        assertTrue(follow.body == null && !follow.headers.containsKey("Authorization"));
        assertTrue(sent.get(0).headers.containsKey("Authorization"));

        // A 307 that keeps redirecting, and a 302 to a host outside the allowed list, must both
        // end in a PolicyViolation.
        String[][] bounces = {{"307", "/loop"}, {"302", "https://elsewhere.example/"}};
        for (final String[] bounce : bounces) {
            try {
                RedirectingFetcher.fetch(request -> response(Integer.parseInt(bounce[0]), new byte[0],
                        "Location", bounce[1]), API_ONLY.freshCopy(), new HttpTransport.Request("GET",
                        "https://api.streamhost.example/a", new HashMap<String, String>(), null));
                fail("followed " + bounce[1]);
            } catch (PolicyViolation expected) {
            }
        }
    }

    @Test
    public void rangeSourceReadsWindowsAndRefusesWhatItCannotSeek() throws Exception {
        final byte[] media = new byte[1_100_000];
        new Random(7).nextBytes(media);
        final List<String> ranges = new ArrayList<>();
        // This transport reads "bytes=from-to" after the six-character "bytes=" prefix. It answers
        // 206 with exactly that slice of the media and a Content-Range that includes the total
        // size.
        HttpTransport cdn = request -> {
            String range = request.headers.get("Range");
            ranges.add(range);
            String[] ends = range.substring(6).split("-");
            int from = Integer.parseInt(ends[0]);
            int to = Integer.parseInt(ends[1]);
            return response(206, Arrays.copyOfRange(media, from, to + 1),
                    "Content-Range", "bytes " + from + "-" + to + "/" + media.length);
        };
        HttpRangeSource source = new HttpRangeSource(cdn, API_ONLY, "https://api.streamhost.example/m");
        byte[] buffer = new byte[100];
        // Reads are windowed at 1048576 bytes, so a read at 1048570 returns only the 6 bytes left
        // before the window boundary. The last of them is byte 1048575.
        assertEquals(6, source.readAt(1_048_570, buffer, 0, 100));
        assertEquals(media[1_048_575], buffer[5]);
        // Reading at the boundary fetches the next window, 1048576–1099999, which is clipped to
        // the media size.
        assertEquals(100, source.readAt(1_048_576, buffer, 0, 100));
        assertEquals(media[1_048_576], buffer[0]);
        // A read at the end of the media returns -1 without sending a request. The recorded ranges
        // show a one-byte probe followed by the two windows.
        assertEquals(-1, source.readAt(media.length, buffer, 0, 100));
        assertEquals(Arrays.asList("bytes=0-0", "bytes=0-1048575", "bytes=1048576-1099999"), ranges);
        source.close();
        try {
            source.readAt(0, buffer, 0, 1);
            fail("read after close");
        } catch (IOException expected) {
        }

        // A 200 with Content-Length still gives the size and serves the start, but the source
        // cannot seek past its first window.
        HttpRangeSource whole = new HttpRangeSource(request -> response(200, media,
                "Content-Length", "" + media.length), API_ONLY, "https://api.streamhost.example/m");
        assertEquals(media.length, whole.size());
        assertEquals(100, whole.readAt(0, buffer, 0, 100));
        // A Content-Range whose total is * gives no size, so reading later windows is refused as
        // well.
        HttpRangeSource unknown = new HttpRangeSource(request -> response(206, new byte[1],
                "Content-Range", "bytes 0-0/*"), API_ONLY, "https://api.streamhost.example/m");
        for (HttpRangeSource refusing : new HttpRangeSource[] {whole, unknown}) {
            try {
                refusing.readAt(1_048_576, buffer, 0, 100);
                fail("read without a usable range");
            } catch (IOException expected) {
            }
        }
        try {
            // The constructor checks the media URL against the policy, so an origin not on the
            // list fails immediately.
            new HttpRangeSource(cdn, API_ONLY, "https://cdn.streamhost.example/m");
            fail("accepted an origin off the list");
        } catch (PolicyViolation expected) {
        }
    }

    @Test
    public void catalogRevalidatesWithItsETagAndTheCacheKeepsOnlyReadableBodies() throws Exception {
        String body = "{\"items\":[{\"id\":\"m1\",\"title\":\"Dune\",\"type\":\"movie\"}]}";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The canned replies, in order: a gzip-encoded body with an ETag, a 304, a 500, and a 200
        // whose JSON is an array rather than an object with items.
        final List<HttpTransport.Response> replies = new ArrayList<>(Arrays.asList(
                response(200, zipped.toByteArray(), "ETag", "\"v1\"", "Content-Encoding", "gzip"),
                response(304, new byte[0]), response(500, new byte[0]),
                response(200, "[]".getBytes(StandardCharsets.UTF_8))));
        final List<HttpTransport.Request> sent = new ArrayList<>();
        CatalogClient client = new CatalogClient(request -> {
            sent.add(request);
            return replies.remove(0);
        }, API_ONLY, "https://api.streamhost.example");
        CatalogClient.FetchResult first = client.fetch(null);
        assertEquals("Dune", first.catalog.items.get(0).title);
        assertEquals("\"v1\"", first.etag);
        assertTrue(!sent.get(0).headers.containsKey("If-None-Match"));
        // The second fetch sends the stored ETag as If-None-Match, and the 304 is reported as
        // notModified.
        assertTrue(client.fetch(first.etag).notModified);
        assertEquals("\"v1\"", sent.get(1).headers.get("If-None-Match"));
        for (int status : new int[] {500, 200}) {
            try {
                client.fetch(null);
                fail("accepted a failed catalog");
            } catch (CatalogClient.CatalogException e) {
                // Both the 500 and the unreadable 200 raise CatalogException carrying the HTTP
                // status.
                assertEquals(status, e.status);
            }
        }

        File dir = Files.createTempDirectory("catalog").toFile();
        CatalogStore store = new CatalogStore(dir);
        store.save(first.body, first.etag);
        // The store returns the decoded body together with its ETag. Saving with a null ETag
        // clears the ETag.
        assertEquals(body + " \"v1\"", store.load().body + " " + store.load().etag);
        store.save(first.body, null);
        assertNull(store.load().etag);
        Files.write(new File(dir, "catalog.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        // An unparseable cached file loads as null instead of as a broken catalog.
        assertNull(store.load());
    }

    private static CatalogItem entry(String id, String source, long createdAt, String show,
            int season, int episode) {
        // Builds a catalog item with an id, a source row key, a creation time, and an optional
        // show with season and episode numbers. Items without a show are movies.
        return new CatalogItem(id, show == null ? 0 : 7, id, null, show == null ? "movie" : "tv",
                source, null, null, null, null, null, null, createdAt, show, season, episode);
    }

    @Test
    public void homeRowsCapNewestFirstAndGroupEpisodesBySeason() {
        List<CatalogItem> items = new ArrayList<>();
        for (int i = 0; i <= 40; i++) {
            // Creates 41 movies, m0 to m40, with createdAt equal to the index. Only m0 comes from
            // top_rated_movies; the rest are popular_movies.
            items.add(entry("m" + i, i == 0 ? "top_rated_movies" : "popular_movies", i, null, -1, -1));
        }
        items.add(entry("e2", "kids_picks", 100, "Orbit", 2, 1));
        // Orbit's two season-1 episodes are added out of episode order, and both have a null
        // source.
        items.add(entry("e1b", null, 50, "Orbit", 1, 2));
        items.add(entry("e1a", null, 60, "Orbit", 1, 1));
        HomeModel home = HomeRows.build(items);
        List<String> titles = new ArrayList<>();
        for (HomeRows.Row row : home.rows) {
            titles.add(row.title);
        }
        // The rows appear in a fixed order: Recently added, Movies, TV Shows, then a row for each
        // source that is present.
        assertEquals(Arrays.asList("Recently added", "Movies", "TV Shows", "Kids picks", "Top rated"),
                titles);
        HomeRows.Row movies = home.rows.get(1);
        assertEquals(40, movies.items.size());
        assertTrue(movies.hasMore());
        // The Movies row is capped at 40 items, newest first, so it starts with m40. fullRow still
        // returns all 41.
        assertEquals("m40", movies.items.get(0).id);
        assertEquals(41, home.fullRow(HomeRows.ROW_MOVIES).size());
        ShowGroup orbit = home.shows.get(0);
        assertEquals(Arrays.asList(1, 2), orbit.seasons());
        // Episodes group by season, and e1a leads season 1 even though e1b was added first. The
        // single show does not overflow its row.
        assertEquals("e1a", orbit.episodesOf(1).get(0).id);
        assertTrue(!home.rows.get(2).hasMore());
    }

    @Test
    public void updateRefusesBadDigestsAndForeignSignersThenWaitsForUnknownSources() throws Exception {
        final File stage = Files.createTempDirectory("update").toFile();
        // The bytes the download writes; switching them from abd to abc is expected to make the
        // digest match the manifest.
        final String[] served = {"abd"};
        // The archive identity starts with signer k2, while the installed app is signed by k1.
        final ApkIdentity[] archive = {new ApkIdentity("org.telvenia.firetv", 2, Collections.singleton("k2"))};
        final boolean[] allowed = {false};
        final List<File> launched = new ArrayList<>();
        final List<UpdateController.State> states = new ArrayList<>();
        UpdateController controller = new UpdateController(
                () -> new UpdateInfo(2, "1.1", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
                (dir, progress, cancel) -> {
                    Files.write(ReleaseClient.pendingApkFile(dir).toPath(),
                            served[0].getBytes(StandardCharsets.UTF_8));
                    progress.onProgress(3, 3);
                    return ReleaseClient.sha256Of(ReleaseClient.pendingApkFile(dir));
                },
                new UpdateController.ApkInspector() {
                    @Override public ApkIdentity archive(File apk) { return archive[0]; }
                    @Override public ApkIdentity installed() {
                        return new ApkIdentity("org.telvenia.firetv", 1, Collections.singleton("k1"));
                    }
                },
                new UpdateController.Installer() {
                    @Override public boolean canRequestPackageInstalls() { return allowed[0]; }
                    @Override public void openUnknownSourcesSettings() { }
                    @Override public void launchInstaller(File apk) { launched.add(apk); }
                },
                stage, states::add);
        controller.checkOnce();
        controller.onUpdateSelected();
        controller.downloadAndInstallOnce();
        // The abd bytes fail the digest check. The fourth reported state carries 3 bytes done, and
        // the rejected pending file is deleted.
        assertEquals("Downloaded update failed its integrity check", controller.state().detail);
        assertEquals(3, states.get(3).bytesDone);
        assertTrue(!ReleaseClient.pendingApkFile(stage).exists());
        served[0] = "abc";
        controller.onRetrySelected();
        controller.downloadAndInstallOnce();
        // With abc the digest passes, but signer k2 does not match k1, so verification fails.
        assertEquals("Update package could not be verified", controller.state().detail);
        archive[0] = new ApkIdentity("org.telvenia.firetv", 2, Collections.singleton("k1"));
        controller.onRetrySelected();
        controller.downloadAndInstallOnce();
        // With matching signers the flow stops, because package installs are not yet allowed.
        assertEquals(UpdateController.Phase.NEEDS_UNKNOWN_SOURCES, controller.state().phase);
        allowed[0] = true;
        controller.onSettingsReturned();
        // Once installs are allowed, returning from settings launches the installer exactly once
        // with the pending file.
        assertEquals(UpdateController.Phase.INSTALL_LAUNCHED, controller.state().phase);
        assertEquals(Collections.singletonList(ReleaseClient.pendingApkFile(stage)), launched);
    }

    @Test
    public void credentialsAreStoredEncryptedMigratedFromPlaintextAndWipedOnAWrongKey() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules", 0);
        // The cipher is built from a fixed 32-byte AES key, supplied through a factory.
        CredentialsStore store = new CredentialsStore(prefs,
                () -> new SecretCipher(new SecretKeySpec(new byte[32], "AES")));
        store.save("device-1", "secret-1", "ABC123", 99);
        // The stored preferences never contain the plaintext secret.
        assertTrue(!prefs.getAll().toString().contains("secret-1"));
        assertEquals("secret-1 ABC123", store.load().secret + " " + store.load().pairingCode);
        byte[] otherKey = new byte[32];
        otherKey[0] = 1;
        // A key that differs in one byte cannot decrypt the secret. Loading then returns null and
        // wipes every preference.
        assertNull(new CredentialsStore(prefs,
                () -> new SecretCipher(new SecretKeySpec(otherKey, "AES"))).load());
        assertTrue(prefs.getAll().isEmpty());
        // Writes the plaintext deviceId and receiverSecret keys, which load must migrate.
        prefs.edit().putString("deviceId", "device-1").putString("receiverSecret", "secret-1").commit();
        assertEquals("secret-1", store.load().secret);
        // After the first load the plaintext key is gone and the encrypted one exists, and a
        // second load reads the same secret.
        assertTrue(!prefs.contains("receiverSecret") && prefs.contains("receiverSecretEnc"));
        assertEquals("secret-1", store.load().secret);
    }

    @Test
    public void searchMatchesTitlesAndShowTitlesInCatalogOrder() {
        assertEquals("", SearchQuery.normalize(null));
        assertEquals("", SearchQuery.normalize("   "));
        List<CatalogItem> items = Arrays.asList(item("Launch", "Orbit Station"),
                item("Harbor Lights", null), item("Orbit", null));
        // The query " ORBIT " normalizes to "orbit". It matches Launch through its show title and
        // Orbit through its own title, and Launch comes first as in the catalog.
        List<CatalogItem> hits = SearchQuery.filter(items, "  ORBIT ");
        assertEquals(2, hits.size());
        assertEquals("Launch", hits.get(0).title);
        assertTrue(SearchQuery.filter(items, " ").isEmpty());
    }

    @Test
    public void logoIsAQuarterOfTheShortEdgeWithinBounds() {
        // The logo is a quarter of the short edge: 540 / 4 = 135. At 240 the quarter, 60, is
        // raised to 96, and at 2160 the quarter, 540, is capped at 192.
        assertEquals(135, HomeLogoSizing.sizePx(960, 540));
        assertEquals(96, HomeLogoSizing.sizePx(320, 240));
        assertEquals(192, HomeLogoSizing.sizePx(3840, 2160));
    }

    @Test
    public void headerLookupIgnoresCaseAndAbsence() {
        Map<String, List<String>> headers = Collections.singletonMap("ETag", Arrays.asList("\"a\"", "\"b\""));
        // The name matches regardless of case and returns the first value of the list. A missing
        // header gives null.
        assertEquals("\"a\"", UrlConnectionTransport.header(headers, "etag"));
        assertNull(UrlConnectionTransport.header(headers, "Location"));
    }

    @Test
    public void verifierRefusesAnythingButTheAnnouncedReleaseOfThisApp() throws Exception {
        Set<String> key = Collections.singleton("k1");
        ApkIdentity installed = new ApkIdentity("org.telvenia.firetv", 1, key);
        UpdateInfo target = new UpdateInfo(2, "1.1", "00");
        // Same package, the manifest's version 2 (newer than 1), and the same signer set:
        // accepted.
        ApkVerifier.verify(installed, new ApkIdentity("org.telvenia.firetv", 2, key), target);
        // Each of these is refused in turn: another package, version 3 against the manifest's 2,
        // no signers, and a different signer.
        ApkIdentity[] refused = {
            new ApkIdentity("org.other", 2, key),
            new ApkIdentity("org.telvenia.firetv", 3, key),
            new ApkIdentity("org.telvenia.firetv", 2, Collections.<String>emptySet()),
            new ApkIdentity("org.telvenia.firetv", 2, Collections.singleton("k2")),
        };
        for (ApkIdentity archive : refused) {
            try {
                ApkVerifier.verify(installed, archive, target);
                fail("accepted " + archive.packageName + " " + archive.versionCode);
            } catch (UpdateException expected) {
            }
        }
        try {
            // This version matches its manifest but is not newer than the installed version 1, so
            // it is refused.
            ApkVerifier.verify(installed, new ApkIdentity("org.telvenia.firetv", 1, key),
                    new UpdateInfo(1, "1.0", "00"));
            fail("accepted a release that is not newer");
        } catch (UpdateException expected) {
        }
    }

    @Test
    public void stageDirKeepsOnlyCompleteDownloads() throws Exception {
        File stage = Files.createTempDirectory("stage").toFile();
        File partial = new File(stage, "update.apk.part");
        Files.write(partial.toPath(), new byte[] {1});
        Files.write(ReleaseClient.pendingApkFile(stage).toPath(), "abc".getBytes("UTF-8"));
        // cleanPartial removes only update.apk.part and leaves the complete pending APK in place.
        ReleaseClient.cleanPartial(stage);
        assertTrue(!partial.exists() && ReleaseClient.pendingApkFile(stage).exists());
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                ReleaseClient.sha256Of(ReleaseClient.pendingApkFile(stage)));
        ReleaseClient.cleanStageDir(stage);
        // cleanStageDir removes the pending APK too, and sha256Of then returns null for the
        // missing file.
        assertNull(ReleaseClient.sha256Of(ReleaseClient.pendingApkFile(stage)));
    }
}
