/*
 * Hands a staged APK to the system package installer through a PackageInstaller session, and opens
 * the unknown-app-sources settings screen for this package when installs are not yet allowed.
 */
package org.telvenia.firetv.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** UpdateController's installer backed by the system PackageInstaller. */
public final class AndroidApkInstaller implements UpdateController.Installer {
    /**
     * Broadcast action for the install result. The commit's PendingIntent carries it, and
     * setPackage limits delivery to this app.
     */
    private static final String ACTION_INSTALL_STATUS = "org.telvenia.firetv.INSTALL_STATUS";

    private final Context context;

    public AndroidApkInstaller(Context context) {
        // Keeps the application context so the installer does not hold on to an Activity. Because
        // of this, the settings intent below needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean canRequestPackageInstalls() {
        // True once the user has allowed this app to install packages. UpdateController uses it to
        // choose between launching the installer and sending the user to settings.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    @Override
    public void openUnknownSourcesSettings() {
        // The package: URI opens the unknown-sources toggle for this app only, not the whole list.
        // NEW_TASK is required because the context is not an Activity.
        context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void launchInstaller(File apk) throws UpdateException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Pins the session to this app's package name, so the session is only for an update of
        // this app.
        params.setAppPackageName(context.getPackageName());
        try {
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // Copies the staged file into the session in 64 KiB chunks, declaring the file's
                // full length up front.
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
                // The session id doubles as the PendingIntent request code, so each session gets
                // its own intent. Once committed, the system installer takes over.
                session.commit(PendingIntent.getBroadcast(context, id,
                        new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName()),
                        PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            // Every I/O or runtime failure while creating, writing or committing the session ends
            // up as this one UpdateException.
            throw new UpdateException("installer could not start");
        }
    }
}
