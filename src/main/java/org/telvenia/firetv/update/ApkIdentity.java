/*
 * What identifies an APK for the update checks: package name, version code and the SHA-256 hex
 * digests of its signing certificates.
 */
package org.telvenia.firetv.update;

import java.util.Set;

/** Immutable identity of an installed app or an APK archive. */
public final class ApkIdentity {
    public final String packageName;
    public final long versionCode;
    public final Set<String> signerDigests;

    public ApkIdentity(String packageName, long versionCode, Set<String> signerDigests) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.signerDigests = signerDigests;
    }
}
