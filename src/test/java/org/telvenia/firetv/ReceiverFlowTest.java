/*
 * Drives the app end to end under Robolectric, as a viewer and account holder would. Each test
 * uses AppHost's launch, key and waitFor to press remote keys and wait for screen text. Meanwhile
 * admin() POSTs to the StubServers admin port to confirm pairing, send play commands, revoke the
 * device, toggle the subscription or publish a release. Most tests call pair() first, because the
 * home screen, marked by "Recently added", only appears after the shown code is confirmed. Tests
 * that change server state restore it in finally, so later tests start from the defaults.
 */
package org.telvenia.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.telvenia.stubs.AppHost;
import org.telvenia.stubs.StubServers;

/** Jobs run from MainActivity against the stand-in servers, as a viewer and account holder would. */
public class ReceiverFlowTest extends AppHost {

    /**
     * Sends a POST to the admin endpoint on the port from the stubs.admin.port property, falling
     * back to 8089. It returns the body on 200; any other status fails the test with the action
     * name and the error body.
     */
    static String admin(String action) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                + Integer.getInteger("stubs.admin.port", 8089) + "/admin/" + action).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (c.getResponseCode() != 200) throw new AssertionError(action + ": " + body);
            return body;
        }
    }

    /** Launches, reads the pairing code off the screen and confirms it as the account holder. */
    void pair() throws Exception {
        launch();
        confirmShownCode();
    }

    void confirmShownCode() throws Exception {
        // The pairing code is six uppercase letters or digits on a line of its own in the screen
        // text that waitFor returns.
        Matcher code = Pattern.compile("\n([A-Z0-9]{6})\n").matcher(waitFor("Pair this TV", 10_000));
        assertTrue(code.find());
        admin("confirm?code=" + code.group(1));
        // "Recently added" is the first home row, so seeing it means pairing is confirmed and home
        // has loaded.
        waitFor("Recently added", 15_000);
    }

    @Test
    public void pairsThenPlaysCommandWithRemoteKeys() throws Exception {
        pair();
        admin("play?item=m-winter");
        waitFor("Winter Garden", 15_000);
        // Waiting for this time text shows that playback of the commanded item has actually
        // started.
        waitFor("0:01:00", 10_000);
        key("DPAD_CENTER");
        // The first DPAD_CENTER pauses playback, and the screen then shows the ⏸ glyph.
        waitFor("⏸", 2_000);
        key("DPAD_CENTER");
        key("DPAD_RIGHT");
        // A second center press resumes, and DPAD_RIGHT seeks. The test expects the time to land
        // somewhere in 0:00:30 to 0:00:39.
        waitFor("0:00:3", 2_000);
        key("BACK");
        waitFor("Recently added", 2_000);
    }

    @Test
    public void revokedDeviceDropsCredentialsAndPairsAgain() throws Exception {
        pair();
        admin("revoke");
        waitFor("Device unlinked", 15_000);
        // On the unlinked screen, select starts registration again, so the pairing screen returns.
        key("DPAD_CENTER");
        waitFor("Pair this TV", 20_000);
    }

    @Test
    public void playbackErrorShowsErrorScreenAndSelectReplaysCommand() throws Exception {
        pair();
        // Passes a URL in the play command that the test expects to fail, which brings up the
        // error screen.
        admin("play?item=m-desert&url=" + StubServers.CDN + "/media/late.wav");
        waitFor("Something went wrong", 15_000);
        // The CDN gets the file: the stand-ins now read a catalog whose Desert Run is late.wav.
        String stubs = System.getProperty("stubs.dir");
        // Writes a temp copy of the catalog and points stubs.dir at it, so the original catalog
        // files are never touched.
        Path dir = Files.createTempDirectory("stubs");
        Files.writeString(dir.resolve("catalog.json"),
                Files.readString(Path.of(stubs, "catalog.json")).replace("desert.wav", "late.wav"));
        System.setProperty("stubs.dir", dir.toString());
        try {
            // Select on the error screen replays the last command. The test expects it to reach
            // the catalog's late.wav entry and show 0:02:00.
            key("DPAD_CENTER");
            waitFor("0:02:00", 10_000);
        } finally {
            // Restores the original stubs.dir even when the replay fails, so later tests read the
            // unchanged catalog.
            System.setProperty("stubs.dir", stubs);
        }
    }

    @Test
    public void restartReusesEncryptedPairing() throws Exception {
        pair();
        android.content.SharedPreferences prefs = activity.getSharedPreferences("firetv", 0);
        // The secret is kept only in encrypted form under receiverSecretEnc, with a v1. prefix.
        // The plaintext receiverSecret key must be absent.
        assertTrue(prefs.getString("receiverSecretEnc", "").startsWith("v1."));
        assertFalse(prefs.contains("receiverSecret"));
        // Destroys the activity and launches it again. Home must come back from the stored pairing
        // without showing a pairing code.
        controller.pause().stop().destroy();
        launch();
        waitFor("Recently added", 15_000);
        assertFalse(screenText().contains("Pair this TV"));
    }

    @Test
    public void browsesLoadsImagesSearchesAndPlaysFromBrowse() throws Exception {
        pair();
        waitFor("TV Shows", 2_000);
        pause(1_000);
        // After a one-second wait, more than three visible ImageViews with drawables means the
        // posters have loaded.
        assertTrue("posters loaded", countImages(activity.getWindow().getDecorView()) > 3);
        key("DPAD_DOWN");
        key("DPAD_DOWN");
        // Two downs reach the TV Shows row, and center opens the show screen, which lists its
        // seasons.
        key("DPAD_CENTER");
        waitFor("Season 2", 3_000);
        // Switches the subscription off on the server, so the next episode selection is refused.
        admin("subscription?active=false");
        try {
            // The show opens with nothing focused: the first D-pad key gives focus to Season 1.
            key("DPAD_DOWN");
            key("DPAD_DOWN");
            key("DPAD_CENTER");
            pause(2_000);
            assertEquals("Subscription required \u2014 upgrade at streamhost.example",
                    ShadowToast.getTextOfLatestToast());
            // A refused episode shows the upgrade toast and keeps its own label instead of turning
            // into a loading or error label.
            assertTrue("refused episode keeps its label", screenText().contains("S1 E1 \u2014 Launch"));
        } finally {
            // Turns the subscription back on in finally, so the rest of this test and later tests
            // can play.
            admin("subscription?active=true");
        }
        key("DPAD_UP");
        key("DPAD_RIGHT");
        // Up returns to the season list, right moves to Season 2, and center lists that season's
        // episodes.
        key("DPAD_CENTER");
        waitFor("S2 E1 \u2014 Eclipse", 2_000);
        key("DPAD_DOWN");
        key("DPAD_CENTER");
        // Playing the episode is confirmed by the time reaching the 0:00:40s.
        waitFor("0:00:4", 10_000);
        key("BACK");
        waitFor("Season 2", 3_000);
        key("BACK");
        waitFor("Recently added", 2_000);
        key("DPAD_UP");
        // Up from the top home row reaches the search entry, and center opens the search screen.
        key("DPAD_CENTER");
        waitFor("Type with the on-screen keyboard", 3_000);
        type("orbit");
        // The query "orbit" is expected to match three items, including one whose title contains
        // Docking.
        assertTrue(waitFor("3 results", 2_000).contains("Docking"));
    }

    @Test
    public void selfUpdateDownloadsVerifiesAndLaunchesInstaller() throws Exception {
        // Publishes version code 2, so launch sees an update newer than the installed version.
        StubServers.start();
        admin("publish?versionCode=2&versionName=1.1");
        try {
            launch();
            waitFor("Update available", 10_000);
            // Pairing puts browse under the prompt, which keeps the remote's focus and takes BACK
            // as Later.
            confirmShownCode();
            // BACK acts as Later on the prompt. The activity must stay open and the prompt must
            // disappear.
            key("BACK");
            assertFalse(activity.isFinishing());
            assertFalse(screenText().contains("Update available"));
            controller.pause().stop().destroy();
            // After a restart the prompt appears again, so Later only lasts for the current run.
            launch();
            waitFor("Update available", 10_000);
            pause(1_000);
            key("DPAD_DOWN");
            key("DPAD_CENTER");
            // The app is not yet allowed to install packages, so choosing the update leads to the
            // allow-installs prompt.
            waitFor("Allow app installs", 10_000);
            key("DPAD_LEFT");
            key("DPAD_CENTER");
            // Confirming the prompt must have started the unknown-app-sources settings screen.
            Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            // Granting the permission and then pausing and resuming makes the app check again. The
            // prompt should go away and exactly one installer session should be opened.
            controller.pause().resume();
            pause(1_000);
            assertFalse(screenText().contains("Allow app installs"));
            assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        } finally {
            // Republishes version 1 in finally, so other tests are not offered an update.
            admin("publish?versionCode=1&versionName=1.0");
        }
    }

    private static int countImages(View v) {
        // Counts ImageViews that have a drawable and are shown, recursing through every child of
        // each ViewGroup.
        int n = v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.isShown() ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += countImages(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }
}
