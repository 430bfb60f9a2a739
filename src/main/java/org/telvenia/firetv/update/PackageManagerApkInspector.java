/*
 * Reads APK identities through PackageManager: the staged archive's package info and the app's own,
 * both with signing certificates. Any failure becomes an UpdateException.
 */
package org.telvenia.firetv.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/** UpdateController's inspector backed by PackageManager. */
public final class PackageManagerApkInspector implements UpdateController.ApkInspector {
    private final Context context;

    public PackageManagerApkInspector(Context context) {
        // Application context only, so no Activity is retained.
        this.context = context.getApplicationContext();
    }

    @Override
    public ApkIdentity archive(File apk) throws UpdateException {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null) throw new UpdateException("unreadable update package");
        return identity(info);
    }

    @Override
    public ApkIdentity installed() throws UpdateException {
        try {
            // Reads this app's own installed package info with its signers, for comparison against
            // the archive.
            return identity(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES));
        } catch (PackageManager.NameNotFoundException e) {
            throw new UpdateException("installed package not found");
        }
    }

    /**
     * Turns package info into an ApkIdentity. When signingInfo is null the digest set stays empty,
     * and ApkVerifier refuses an empty set.
     */
    private static ApkIdentity identity(PackageInfo info) throws UpdateException {
        Set<String> digests = new HashSet<>();
        if (info.signingInfo != null) {
            Signature[] signers = info.signingInfo.getApkContentsSigners();
            try {
                for (Signature s : signers) {
                    // Each signer certificate becomes a lowercase SHA-256 hex string via
                    // ReleaseClient.hex. Using a set makes identical certificates count once, and
                    // ApkVerifier compares the two sets for equality.
                    digests.add(ReleaseClient.hex(
                            MessageDigest.getInstance("SHA-256").digest(s.toByteArray())));
                }
            } catch (Exception e) {
                // Any digest or certificate failure becomes an UpdateException rather than a
                // partial set.
                throw new UpdateException("unreadable signing certificates");
            }
        }
        // The long version code is what ApkVerifier compares against the manifest and the
        // installed version.
        return new ApkIdentity(info.packageName, info.getLongVersionCode(), digests);
    }
}
