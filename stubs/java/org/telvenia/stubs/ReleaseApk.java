/*
 * Stand-in release build for the stub API: links the app's manifest and resources with Debian's
 * aapt2 at the published version and signs the result with apksigner and the stub key from
 * stubs/tls.sh, so the update flow downloads and inspects a real APK.
 */
package org.telvenia.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class ReleaseApk {
    private ReleaseApk() {}

    static byte[] build(File work, long versionCode, String versionName) throws Exception {
        File apk = new File(work, "release-" + versionCode + ".apk");
        run("aapt2", "link", "-o", apk.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--manifest", "src/main/AndroidManifest.xml", "--version-code", String.valueOf(versionCode),
                "--version-name", versionName, "--replace-version", "target/app-res.zip");
        run("apksigner", "sign", "--ks", new File(work, "server.p12").getPath(), "--ks-pass", "pass:changeit",
                "--min-sdk-version", "28", "--v1-signing-enabled", "true", apk.getPath());
        return Files.readAllBytes(apk.toPath());
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(command[0] + " failed: " + out);
    }
}
