/*
 * Drives ActivationJob end to end under Robolectric against the server process started from
 * stubs/ActivationServer.java, which all tests share and whose printed lines collect in lines.
 * Each test starts work through MainActivity, the package-replaced broadcast, the retry job or
 * ActivationJob directly. It then calls work() to let the background tasks finish, reads what the
 * server got with received, and checks the preferences and the scheduled retry job. reset restores
 * the finished flag, ANDROID_ID and the line queue before each test, and withHosts swaps the host
 * list a context reports.
 */
package local.test.fiftyone.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {
    static final String ID = "3f2a9c0d1e4b5a67";
    private static final String KEY = "0b643887c9fde71dc349cd093ca6f540058b31e9dbb9ae3adc3b782dc0a1a028";
    /**
     * Its kind "old" fails the server's kind check, which allows only new, upgrade or bind, so the
     * server answers 422 each time this body is sent.
     */
    private static final String REFUSED = "{\"installationId\":\"id-2\",\"build\":\"1.1\",\"kind\":\"old\"}";

    /** The lines the stand-in server prints: route, status, body. */
    static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private static Process server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs stubs/ActivationServer.java on the port that activation_hosts names. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Launches the source file directly with the running JDK's java. Merging stderr into
        // stdout means keytool's output, which the server passes on, is read and skipped here too.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ActivationServer.java")
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Skips startup output until the listening line; a null line means the server ended first
        // and fails the setup.
        for (String line = ""; !line.startsWith("listening"); line = output.readLine()) assertNotNull(line);
        // After that, every printed line goes into lines on a background thread, so received can
        // poll for it.
        new Thread(() -> output.lines().forEach(lines::add)).start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void reset() {
        // finished is static in ActivationJob and would carry over from an earlier test, so it is
        // cleared to let the next foreground activate again.
        finished(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ID);
        lines.clear();
    }

    private static void finished(boolean finished) {
        ReflectionHelpers.setStaticField(ActivationJob.class, "finished", finished);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private JobInfo retryJob() {
        // The job scheduled under this id, or null when no retry is pending.
        return app.getSystemService(JobScheduler.class).getPendingJob(510019);
    }

    /**
     * Idling the main looper runs what was posted there, such as onResume or a broadcast. Waiting
     * on an empty task sent to WORK then blocks until that executor reaches it.
     */
    static void work() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.<ExecutorService>getStaticField(ActivationJob.class, "WORK").submit(() -> { }).get();
    }

    /** The body the server got on route, which it answered with status. */
    private static JSONObject received(String route, int status) throws Exception {
        // For route activation and status 200 the prefix is "/api/v1/app/activation 200 ", and the
        // rest of the server's line is the body. A missing line after 10 seconds, or a different
        // one, fails the assertion with that line as its message.
        String line = lines.poll(10, TimeUnit.SECONDS), prefix = "/api/v1/app/" + route + " " + status + " ";
        assertTrue(line, line != null && line.startsWith(prefix));
        return new JSONObject(line.substring(prefix.length()));
    }

    private JSONObject activate() throws Exception {
        // setup drives the activity through onResume, which starts the activation.
        Robolectric.buildActivity(MainActivity.class).setup();
        work();
        return received("activation", 200);
    }

    private Context withHosts(String... hosts) {
        Resources base = app.getResources();
        // Overrides getStringArray for every id, so Hosts.load gets these hosts in place of
        // activation_hosts.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return hosts;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void foregroundSendsNewActivation() throws Exception {
        JSONObject body = activate();
        assertEquals("new", body.getString("kind"));
        // Throws, failing the test, unless the sent id parses as a UUID.
        UUID.fromString(body.getString("installationId"));
        assertEquals("1.1", body.getString("build"));
        assertEquals(KEY, body.getString("deviceKey"));
        assertTrue(prefs("activation_v1").getBoolean("accepted", false));
        assertNull(retryJob());
    }

    @Test
    public void kindAndDeviceKeyFollowTheInstall() throws Exception {
        // Setting lastUpdateTime on the package record is enough for the next activation to report
        // kind upgrade.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 1;
        assertEquals("upgrade", activate().getString("kind"));

        finished(false);
        // With deviceBoundV1 false, the activation is sent as bind and still carries the device
        // key.
        prefs("activation_v1").edit().putBoolean("deviceBoundV1", false).commit();
        JSONObject bind = activate();
        assertEquals("bind " + KEY, bind.getString("kind") + " " + bind.getString("deviceKey"));

        // For each of these ANDROID_ID values, with the activation preferences cleared, the
        // activation goes out without a deviceKey field.
        for (String id : new String[] {"3f2a9c0d1e4b5a6g", "0000000000000000", "9774D56D682E549C"}) {
            finished(false);
            prefs("activation_v1").edit().clear().commit();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
            assertFalse(id, activate().has("deviceKey"));
        }
    }

    @Test
    public void unreachableHostFailsOverToTheNext() throws Exception {
        // The first host gets no answer on port 1, so the attempt fails and the loop moves on to
        // localhost:8443, where the server accepts.
        ActivationJob.onForeground(withHosts("localhost:1", "localhost:8443"));
        work();
        assertEquals("new", received("activation", 200).getString("kind"));
        assertTrue(prefs("activation_v1").getBoolean("accepted", false));
    }

    @Test
    public void refusedActivationIsResentUnchangedByStartsAndTheRetryJob() throws Exception {
        // A stored pending body is sent as it stands rather than a newly built one.
        prefs("activation_v1").edit().putString("pending", REFUSED).commit();
        var activity = Robolectric.buildActivity(MainActivity.class).setup();
        work();
        String sent = received("activation", 422).toString();
        // After the 422, the text kept in pending equals what the server received.
        assertEquals(sent, prefs("activation_v1").getString("pending", null));
        // Coming back to the foreground sends the same pending body again.
        activity.pause().resume();
        work();
        assertEquals(sent, received("activation", 422).toString());

        // Builds parameters carrying the scheduled retry job's id; the other arguments are left
        // empty.
        JobParameters parameters = new JobParameters(null, null, retryJob().getId(), null, null, null, 0,
                false, false, false, null, null, null);
        ActivationJob job = Robolectric.setupService(ActivationJob.class);
        // true means the job keeps running on the background thread after onStartJob returns.
        assertTrue(job.onStartJob(parameters));
        work();
        assertEquals(sent, received("activation", 422).toString());
        // While the body is still refused, the job finishes and asks to be rescheduled, and
        // onStopJob also asks for a retry.
        assertTrue(shadowOf(job).getIsJobFinished() && shadowOf(job).getIsRescheduleNeeded());
        assertTrue(job.onStopJob(parameters));

        // With nothing pending, the job finishes without a reschedule and onStopJob returns false.
        prefs("activation_v1").edit().remove("pending").commit();
        job.onStartJob(parameters);
        work();
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertFalse(job.onStopJob(parameters));
    }

    @Test
    public void upgradeEventWaitsForAServerThenIsSentOnce() throws Exception {
        // With finished true, the final empty poll shows that only the upgrade request reaches the
        // server.
        finished(true);
        // A recorded build of 1.0 against the installed 1.1 makes an upgrade pending.
        prefs("upgrade_v1").edit().putString("build", "1.0").commit();
        prefs("activation_v1").edit().putString("localId", "id-3").commit();
        // The only host fails, so the event stays pending and a retry job is scheduled.
        ActivationJob.flushUpgrades(withHosts("localhost:1"));
        work();
        assertTrue(UpgradeEvents.pending(app));
        assertNotNull(retryJob());

        // The broadcast reaches PackageReplacedReceiver on the main looper, which work() idles,
        // and that flush uses the app's own host list.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        work();
        assertEquals("{\"installationId\":\"id-3\",\"from\":\"1.0\",\"build\":\"1.1\"}",
                received("upgrade", 200).toString());
        assertFalse(UpgradeEvents.pending(app));
        assertNull(retryJob());
        // No second upgrade or activation line arrives within a second.
        assertNull(lines.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void postRefusesOrThrowsOnUnexpectedAnswers() throws Exception {
        // A second HTTPS server, in this process on a free port, answers by route so each kind of
        // reply can be fed to post.
        HttpsServer answers = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        answers.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        // The route names the status, else 200 with data.accepted true.
        answers.createContext("/", exchange -> {
            String route = exchange.getRequestURI().getPath().substring("/api/v1/app/".length());
            // The route "big" pads the same accepted body with 4096 characters, which post
            // refuses.
            byte[] body = ("{\"data\":{\"accepted\":true},\"pad\":\"" + (route.equals("big") ? "x".repeat(4096) : "")
                    + "\"}").getBytes();
            // Every reply points Location at the accepted route, yet 302 still throws, so post
            // does not follow it to the 200.
            exchange.getResponseHeaders().set("Location", "/api/v1/app/accepted");
            exchange.sendResponseHeaders(route.matches("\\d+") ? Integer.parseInt(route) : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        answers.start();
        String host = "localhost:" + answers.getAddress().getPort();
        try {
            assertTrue(ActivationJob.post(host, "{}", "accepted"));
            // 422 and 429 are refusals that end flush's host loop, while 500 and the redirect
            // throw, which moves that loop to the next host.
            assertFalse(ActivationJob.post(host, "{}", "422"));
            assertFalse(ActivationJob.post(host, "{}", "429"));
            assertFalse(ActivationJob.post(host, "{}", "big"));
            assertThrows(Exception.class, () -> ActivationJob.post(host, "{}", "500"));
            assertThrows(Exception.class, () -> ActivationJob.post(host, "{}", "302"));
        } finally {
            answers.stop(0);
        }
    }
}
