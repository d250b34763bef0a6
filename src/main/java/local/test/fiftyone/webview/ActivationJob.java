/*
 * Reports an app activation to a server and keeps retrying through a persisted JobScheduler job
 * until the server accepts it. onForeground, flushUpgrades and the job all queue their work on one
 * single-thread executor, so those tasks run one at a time. submit builds a JSON body and saves it
 * as pending before posting it to each host in turn. Once the server accepts it, the static
 * finished flag short-circuits later calls. The job runs submit and UpgradeEvents.flush together
 * and asks to be rescheduled if either did not succeed.
 */
package local.test.fiftyone.webview;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ActivationJob extends JobService {
    private static final String TAG = "51Activation";

    private static final int JOB_ID = 510019;

    /**
     * One worker thread runs every task queued here, so two submits from this class never
     * interleave their preference writes.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Set while an onForeground task is queued or running, so repeated foreground events add at
     * most one task; the finally clears it.
     */
    private static final AtomicBoolean queued = new AtomicBoolean();

    /**
     * The parameters of the job this instance is serving; onStopJob clears them so a late worker
     * does not call jobFinished for a stopped job.
     */
    private volatile JobParameters running;

    /**
     * Process-wide and not persisted, so after a restart submit works it out again from the saved
     * preferences.
     */
    private static volatile boolean finished;

    private static String deviceDigest(String androidId) throws Exception {
        // Rejects malformed, all-zero and the well-known shared emulator id.
        if (androidId == null || !androidId.matches("[a-fA-F0-9]{1,16}")
                || androidId.matches("0+")
                || "9774d56d682e549c".equalsIgnoreCase(androidId)) return null;
        // Hashes a fixed prefix plus the lower-cased id, so the same id in either letter case
        // gives the same 64-character hex key.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("51:activation:v1:" + androidId.toLowerCase(Locale.ROOT))
                        .getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder(64);
        // Masking makes a negative byte such as -1 the int 255, which prints as ff.
        for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return key.toString();
    }

    private static String deviceKey(Context context) {
        // Any failure reading or hashing the id yields null, which submit treats as having no
        // device key.
        try {
            return deviceDigest(Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Makes sure a retry job exists before flushing. The job is cancelled only when the flush
     * succeeded, activation is finished and nothing is still pending.
     */
    static void flushUpgrades(Context context) {
        WORK.execute(() -> {
            if (!UpgradeEvents.pending(context)) return;
            schedule(context);
            if (UpgradeEvents.flush(context) && finished && !UpgradeEvents.pending(context))
                try { context.getSystemService(JobScheduler.class).cancel(JOB_ID); }
                catch (RuntimeException ignored) { }
        });
    }

    static void onForeground(Context context) {
        // Does nothing once finished unless upgrade events are waiting; the compare-and-set lets
        // only one task be queued at a time.
        if ((!finished || UpgradeEvents.pending(context)) && queued.compareAndSet(false, true))
            WORK.execute(() -> {
                try {
                    submit(context, false);
                    // A failed flush still needs the job for its retry.
                    if (!UpgradeEvents.flush(context)) schedule(context);
                } finally {
                    queued.set(false);
                }
            });
    }

    /**
     * Returns true only for a 200 response whose JSON data.accepted is boolean true. Status 429 or
     * 422 returns false, while other statuses and network errors throw, so the caller can tell a
     * refusal from a failure.
     */
    static boolean post(String host, String body, String route) throws Exception {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection http = (HttpsURLConnection) new URL(
                "https://" + host + "/api/v1/app/" + route).openConnection();
        try {
            http.setConnectTimeout(2500);
            http.setReadTimeout(3500);
            // Redirects are not followed, so a 3xx reaches the status check and throws.
            http.setInstanceFollowRedirects(false);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = http.getOutputStream()) { output.write(data); }
            int status = http.getResponseCode();
            if (status == 429 || status == 422) return false;
            if (status != 200) throw new IOException("unexpected response");
            try (InputStream input = http.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[512];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // Gives up with false once the body would exceed 4096 bytes, for example 4000
                    // bytes already read plus a 512-byte chunk.
                    if (out.size() + count > 4096) return false;
                    out.write(chunk, 0, count);
                }
                return Boolean.TRUE.equals(new JSONObject(out.toString("UTF-8"))
                        .getJSONObject("data").opt("accepted"));
            }
        } finally {
            http.disconnect();
        }
    }

    private static void schedule(Context context) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // A job that is already pending is left alone, so repeated calls do not reset its
            // delay or backoff.
            if (scheduler.getPendingJob(JOB_ID) != null) return;
            // The job survives reboots, waits at least 30 seconds, needs any network, and backs
            // off exponentially from 30 seconds when it asks to be rescheduled.
            int status = scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, ActivationJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setMinimumLatency(30_000)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
            if (status != JobScheduler.RESULT_SUCCESS) Log.w(TAG, "retry deferred");
        } catch (RuntimeException ignored) {
            Log.w(TAG, "retry on next foreground");
        }
    }

    /**
     * Returns true when activation is done and false when it must be retried. With fromJob set, it
     * neither schedules nor cancels the job it runs inside.
     */
    private static boolean submit(Context context, boolean fromJob) {
        if (finished) return true;
        try {
            SharedPreferences prefs = context.getSharedPreferences("activation_v1", Context.MODE_PRIVATE);
            boolean accepted = prefs.getBoolean("accepted", false);
            // Both flags set means an accepted activation that also carried a device key, so
            // nothing is left to send.
            if (accepted && prefs.getBoolean("deviceBoundV1", false)) {
                finished = true;
                return true;
            }
            String deviceKey = deviceKey(context);
            String pending = prefs.getString("pending", null);
            // A stored id wins, with InstallSource.id as the default; if both are null or empty, a
            // fresh UUID is made below.
            String localId = prefs.getString("localId", InstallSource.id);
            // Already accepted, nothing pending, and no binding can be built because the device
            // key or local id is missing.
            if (accepted && pending == null && (deviceKey == null || localId == null || localId.isEmpty())) {
                finished = true;
                return true;
            }
            JSONObject body;
            // A saved pending body is resent unchanged, so a retry repeats the same installationId
            // and kind.
            if (pending != null) {
                body = new JSONObject(pending);
            } else {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                if (localId == null || localId.isEmpty()) {
                    localId = UUID.randomUUID().toString();
                    // The new id must be committed before use, or a later run would send a
                    // different id.
                    if (!prefs.edit().putString("localId", localId).commit()) return false;
                }
                String kind;
                if (accepted) kind = "bind";
                else kind = packageInfo.lastUpdateTime > packageInfo.firstInstallTime ? "upgrade" : "new";
                body = new JSONObject().put("installationId", localId)
                        .put("build", packageInfo.versionName)
                        .put("kind", kind);
            }
            // A pending body saved before a device key was available gains the key now.
            if (deviceKey != null && !body.has("deviceKey")) body.put("deviceKey", deviceKey);
            String content = body.toString();
            // The body is saved before any network call, so if the process dies mid-post the same
            // body is resent.
            if (!prefs.edit().putString("pending", content).commit()) {
                if (!fromJob) schedule(context);
                return false;
            }
            // Scheduling before posting means the retry job exists even if the request never
            // returns.
            if (!fromJob) schedule(context);
            Hosts.load(context);
            Hosts.firstOnly(false);
            for (String host : Hosts.toTry()) {
                try {
                    // A refusal from post ends the loop through the break, while an exception
                    // moves on to the next host.
                    if (post(host, content, "activation")) {
                        // deviceBoundV1 records whether the accepted body carried a device key; if
                        // it is false, a later run sends a bind.
                        if (!prefs.edit().putBoolean("accepted", true)
                                .putBoolean("deviceBoundV1", body.has("deviceKey"))
                                .remove("pending")
                                .commit()) return false;
                        finished = true;
                        Log.i(TAG, "accepted");
                        if (!fromJob && !UpgradeEvents.pending(context)) {
                            context.getSystemService(JobScheduler.class).cancel(JOB_ID);
                        }
                        return true;
                    }
                    break;
                } catch (Exception ignored) {
                    if (finished) return true;
                }
            }
        } catch (Exception ignored) {
            // Failures outside the host loop, such as unparsable stored JSON, still leave a retry
            // scheduled when not running as the job.
            if (!fromJob) schedule(context);
        }
        Log.i(TAG, "pending");
        return false;
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        running = parameters;
        WORK.execute(() -> {
            // The non-short-circuit | runs the flush even when submit failed; if either needs a
            // retry, the job asks to be rescheduled.
            boolean required = !submit(getApplicationContext(), true)
                    | !UpgradeEvents.flush(getApplicationContext());
            // Skips jobFinished if onStopJob cleared running or a newer start replaced it.
            if (running == parameters) jobFinished(parameters, required);
        });
        // Returning true keeps the job alive until the worker calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        running = null;
        // Asks for a reschedule only while activation or upgrade events remain unfinished.
        return !finished || UpgradeEvents.pending(getApplicationContext());
    }
}
