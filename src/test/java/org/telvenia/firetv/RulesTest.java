package org.telvenia.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.telvenia.firetv.branding.HomeLogoSizing;
import org.telvenia.firetv.browse.CatalogItem;
import org.telvenia.firetv.browse.SearchQuery;
import org.telvenia.firetv.net.UrlConnectionTransport;
import org.telvenia.firetv.update.ApkIdentity;
import org.telvenia.firetv.update.ApkVerifier;
import org.telvenia.firetv.update.ReleaseClient;
import org.telvenia.firetv.update.UpdateException;
import org.telvenia.firetv.update.UpdateInfo;

/** The rules the jobs rest on, without the app around them. */
public class RulesTest {

    private static CatalogItem item(String title, String showTitle) {
        return new CatalogItem(title, 0, title, null, showTitle == null ? "movie" : "tv", null, null,
                null, null, null, null, null, 0, showTitle, -1, -1);
    }

    @Test
    public void searchMatchesTitlesAndShowTitlesInCatalogOrder() {
        assertEquals("", SearchQuery.normalize(null));
        assertEquals("", SearchQuery.normalize("   "));
        List<CatalogItem> items = Arrays.asList(item("Launch", "Orbit Station"),
                item("Harbor Lights", null), item("Orbit", null));
        List<CatalogItem> hits = SearchQuery.filter(items, "  ORBIT ");
        assertEquals(2, hits.size());
        assertEquals("Launch", hits.get(0).title);
        assertTrue(SearchQuery.filter(items, " ").isEmpty());
    }

    @Test
    public void logoIsAQuarterOfTheShortEdgeWithinBounds() {
        assertEquals(135, HomeLogoSizing.sizePx(960, 540));
        assertEquals(96, HomeLogoSizing.sizePx(320, 240));
        assertEquals(192, HomeLogoSizing.sizePx(3840, 2160));
    }

    @Test
    public void headerLookupIgnoresCaseAndAbsence() {
        Map<String, List<String>> headers = Collections.singletonMap("ETag", Arrays.asList("\"a\"", "\"b\""));
        assertEquals("\"a\"", UrlConnectionTransport.header(headers, "etag"));
        assertNull(UrlConnectionTransport.header(headers, "Location"));
    }

    @Test
    public void verifierRefusesAnythingButTheAnnouncedReleaseOfThisApp() throws Exception {
        Set<String> key = Collections.singleton("k1");
        ApkIdentity installed = new ApkIdentity("org.telvenia.firetv", 1, key);
        UpdateInfo target = new UpdateInfo(2, "1.1", "00");
        ApkVerifier.verify(installed, new ApkIdentity("org.telvenia.firetv", 2, key), target);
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
        ReleaseClient.cleanPartial(stage);
        assertTrue(!partial.exists() && ReleaseClient.pendingApkFile(stage).exists());
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                ReleaseClient.sha256Of(ReleaseClient.pendingApkFile(stage)));
        ReleaseClient.cleanStageDir(stage);
        assertNull(ReleaseClient.sha256Of(ReleaseClient.pendingApkFile(stage)));
    }
}
