package ua.meltevel.androidtvtenettv.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.io.File;

/**
 * The program's start here (see README): the real App and ReelMainActivity under Robolectric
 * against the replacement server. Plays the steps of -Dstart.keys (space separated KeyEvent names
 * without KEYCODE_, touches, waits or text to type: Host.play) and after each step prints the visible
 * texts of the top window and writes target/start/stepN.png. -Ddevice.phone=true makes the device a phone.
 * Not a test: surefire runs it only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Start {
    @Test
    public void run() throws Exception {
        Host host = new Host().start(null);
        String keys = System.getProperty("start.keys", "").trim();
        String[] steps = keys.isEmpty() ? new String[0] : keys.split("\\s+");
        show(host, 0, "start");
        for (int i = 0; i < steps.length; i++) {
            host.play(steps[i]);
            show(host, i + 1, steps[i]);
        }
    }

    private static void show(Host host, int n, String step) throws Exception {
        File png = new File("target/start/step" + n + ".png");
        host.png(png);
        System.out.println("== step " + n + " (" + step + ") " + host.top().getClass().getSimpleName() + " -> " + png);
        for (String t : host.texts()) System.out.println("  " + t.replace('\n', ' '));
    }
}
