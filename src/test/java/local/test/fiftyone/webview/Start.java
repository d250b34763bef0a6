/*
 * Runs one activation by hand against the server from stubs/ActivationServer.java and prints the
 * server's first line, which holds its route, status and body.
 */
package local.test.fiftyone.webview;

import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start: mvn -q test -Dtest=Start [-Dandroid.id=...] */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // Starts and stops the server itself, since this class does not run ActivationJobTest's
        // class hooks.
        ActivationJobTest.startServer();
        try {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, System.getProperty("android.id", ActivationJobTest.ID));
            Robolectric.buildActivity(MainActivity.class).setup();
            ActivationJobTest.work();
            // Prints null when no line arrives within 10 seconds.
            System.out.println(ActivationJobTest.lines.poll(10, TimeUnit.SECONDS));
        } finally {
            ActivationJobTest.stopServer();
        }
    }
}
