/*
 * The README's start command, not part of the app: `mvn test -Dtest=Start -Dsteps="..."` launches
 * MainActivity in AppHost. Each comma-separated step is a remote key name (DPAD_DOWN, DPAD_CENTER,
 * BACK, MEDIA_PLAY_PAUSE, ...), `text:<words>` typed into the focused field as the on-screen
 * keyboard would, `wait:<ms>`, or `relaunch` (close the app and open it again from the launcher).
 * When the app opens the system's unknown-sources screen, the viewer allows installs there and
 * returns. After the start and after each step it prints the visible screen text and any new toast,
 * and writes target/screen-<n>.png; once the app has exited, each step up to the next relaunch
 * finds no app and prints that it is closed.
 */
package org.telvenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;

public class Start extends AppHost {
    @Test
    public void run() throws Exception {
        launch();
        pause(1500);
        show("start");
        int handedOver = 0;
        boolean closed = false;
        for (String step : System.getProperty("steps", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.startsWith("wait:")) pause(Long.parseLong(step.substring(5)));
            else if (step.equals("relaunch")) {
                if (!closed) controller.pause().stop().destroy();
                launch();
                closed = false;
                pause(1500);
            } else if (!closed && step.startsWith("text:")) type(step.substring(5));
            else if (!closed) key(step);
            if (!closed && activity.isFinishing()) {
                // As the system does after finish(): the activity is destroyed and stops its work.
                controller.pause().stop().destroy();
                closed = true;
            }
            if (closed) {
                System.out.println("=== " + step + " ===\n(app closed)");
                continue;
            }
            Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (opened != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(opened.getAction())) {
                System.out.println("(system settings: app installs allowed, back to the app)");
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                controller.pause().resume();
                pause(1000);
            }
            int sessions = activity.getPackageManager().getPackageInstaller().getAllSessions().size();
            if (sessions > handedOver) System.out.println("(system installer: update handed over)");
            handedOver = sessions;
            show(step);
        }
        if (!closed) controller.pause().stop().destroy();
    }

}
