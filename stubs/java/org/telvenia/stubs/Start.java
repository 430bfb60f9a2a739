/*
 * The README's start command, not part of the app: `mvn test -Dtest=Start -Dsteps="..."` launches
 * MainActivity in AppHost. Each comma-separated step is a remote key name (DPAD_DOWN, DPAD_CENTER,
 * BACK, MEDIA_PLAY_PAUSE, ...), `text:<words>` typed into the focused field as the on-screen
 * keyboard would, or `wait:<ms>`. After the start and after each step it prints the visible screen
 * text and writes target/screen-<n>.png.
 */
package org.telvenia.stubs;

import org.junit.Test;

public class Start extends AppHost {
    @Test
    public void run() throws Exception {
        launch();
        pause(1500);
        show("start");
        for (String step : System.getProperty("steps", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.startsWith("wait:")) pause(Long.parseLong(step.substring(5)));
            else if (step.startsWith("text:")) type(step.substring(5));
            else key(step);
            show(step);
        }
        controller.pause().stop().destroy();
    }

}
