/*
 * Stand-in for the device's APK parser under Robolectric, not part of the app: getPackageArchiveInfo
 * reads an APK's package and version with Debian's aapt2, checks its signature with apksigner and
 * takes the signer from its verified JAR signature, as the device's package manager would.
 */
package org.telvenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class StubPackageArchives extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            Matcher m = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)'")
                    .matcher(run("aapt2", "dump", "badging", path));
            if (!m.find() || run("apksigner", "verify", path) == null) return null;
            PackageInfo info = new PackageInfo();
            info.packageName = m.group(1);
            info.setLongVersionCode(Long.parseLong(m.group(2)));
            try (JarFile jar = new JarFile(path, true)) {
                JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(manifest)) {
                    in.readAllBytes();
                }
                Certificate[] certs = manifest.getCertificates();
                if (certs == null) return null;
                Signature[] signers = new Signature[certs.length];
                for (int i = 0; i < certs.length; i++) signers[i] = new Signature(certs[i].getEncoded());
                info.signingInfo = new SigningInfo();
                shadowOf(info.signingInfo).setSignatures(signers);
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** Output of a tool, or null when it fails. */
    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor() == 0 ? out : null;
    }
}
