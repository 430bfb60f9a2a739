/*
 * The app's host here, not part of the app: runs the real MainActivity in Robolectric against the
 * stand-in servers, with the main looper kept in step with real time. Start runs it with a list of steps;
 * the tests drive it through the same helpers.
 */
package org.telvenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.telvenia.firetv.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubMediaDecoder.class, StubPackageArchives.class}, qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppHost {
    protected ActivityController<MainActivity> controller;
    protected Activity activity;
    private int shots;
    private int toasts;

    /** Starts the stand-ins and the activity, as the launcher would. */
    protected void launch() throws Exception {
        StubServers.start();
        StubAndroidKeyStore.install();
        // The installed app is signed with the release key that stubs/tls.sh made.
        Certificate cert;
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.work") + "/stub.crt")) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(cert.getEncoded())});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("org.telvenia.firetv").signingInfo = signing;
        // A TV has no touchscreen: the window starts out of touch mode, so D-pad focus works.
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper for ms of real time. */
    protected void pause(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the looper until the screen shows the text, or fails after maxMs. */
    protected String waitFor(String text, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (!screenText().contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen never showed \"" + text + "\":\n" + screenText());
            }
            pause(100);
        }
        return screenText();
    }

    /** Presses and releases one remote key, e.g. DPAD_CENTER, then lets the screen settle. */
    protected void key(String name) throws InterruptedException {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // As the window's input stage does on a device, an unhandled D-pad key moves focus, or
        // gives it to the window's default focus when no view has it.
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        View decor = activity.getWindow().getDecorView();
        View focus = decor.findFocus();
        View next = handled || direction == 0 || focus == null ? null : focus.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
        else if (!handled && direction != 0 && focus == null) decor.restoreDefaultFocus();
        pause(300);
    }

    /** Types into the focused text field. */
    protected void type(String text) {
        View focus = activity.getWindow().getDecorView().findFocus();
        if (!(focus instanceof EditText)) throw new IllegalStateException("no text field has focus");
        ((EditText) focus).append(text);
    }

    /** The text of every shown TextView, one per line. */
    protected String screenText() {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    protected void show(String step) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + step + " ===\n" + screenText());
        // A toast is drawn over the app by the system, so it is printed beside the screen text.
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("(toast: " + ShadowToast.getTextOfLatestToast() + ")");
        }
        toasts = ShadowToast.shownToastCount();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + (++shots) + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(" + file + ")");
    }
}
