package de.calrorix.customer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import de.calrorix.customer.activities.SplashscreenActivity;

/**
 * The start command (README: mvn -B -q -Pstart test; the default test run skips this class):
 * starts the program as Android does, with the backend stand-in up, follows it from the launcher
 * activity to where it rests, prints that activity and writes a PNG of its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        try {
            ActivityController<? extends Activity> screen = AppHost.launch();
            // the splash screen moves on by itself, at the latest after its timeout; later screens
            // get two seconds to move on or settle
            long wait = SplashscreenActivity.TIMEOUT + 5000;
            ActivityController<? extends Activity> next;
            while ((next = AppHost.follow(screen, wait)) != null) {
                screen = next;
                wait = 2000;
            }
            File png = new File("target/start/screen.png").getAbsoluteFile();
            AppHost.writeScreen(screen.get(), png);
            System.out.println("Activity reached: " + screen.get().getClass().getName());
            System.out.println("Screen written to: " + png);
        } finally {
            host.stop();
        }
    }
}
