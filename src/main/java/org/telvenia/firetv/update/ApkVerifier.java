/*
 * Checks that a downloaded archive is the release the manifest announced for the installed app:
 * same package, the manifest's version code and newer than the installed one, and signed by
 * exactly the installed app's signers.
 */
package org.telvenia.firetv.update;

/** Identity check between installed app, archive and manifest. */
public final class ApkVerifier {
    private ApkVerifier() {}

    public static void verify(ApkIdentity installed, ApkIdentity archive, UpdateInfo target)
            throws UpdateException {
        if (!installed.packageName.equals(archive.packageName)) {
            throw new UpdateException("update is for another package");
        }
        if (archive.versionCode != target.versionCode) {
            throw new UpdateException("update version differs from the manifest");
        }
        if (archive.versionCode <= installed.versionCode) {
            throw new UpdateException("update is not newer than the installed app");
        }
        if (archive.signerDigests.isEmpty() || installed.signerDigests.isEmpty()
                || !archive.signerDigests.equals(installed.signerDigests)) {
            throw new UpdateException("update signers do not match the installed app");
        }
    }
}
