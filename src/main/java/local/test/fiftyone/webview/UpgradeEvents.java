/*
 * Reports that the app was upgraded: pending while the installed versionName differs from the one
 * recorded in the app's own preferences. flush posts {installationId, from, build} to
 * Hosts.toTry() and records the new versionName once the server accepts it.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class UpgradeEvents {
    private UpgradeEvents() {
    }

    private static String build(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    static boolean pending(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("upgrade_v1", Context.MODE_PRIVATE);
            String recorded = prefs.getString("build", null);
            // The first run records the current version, so nothing is pending.
            if (recorded == null) {
                prefs.edit().putString("build", build(context)).commit();
                return false;
            }
            return !recorded.equals(build(context));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Returns true when nothing is left to report and false when a retry is needed. */
    static boolean flush(Context context) {
        if (!pending(context)) return true;
        try {
            SharedPreferences prefs = context.getSharedPreferences("upgrade_v1", Context.MODE_PRIVATE);
            String build = build(context);
            // A null localId leaves installationId out.
            String content = new JSONObject()
                    .put("installationId", context.getSharedPreferences("activation_v1", Context.MODE_PRIVATE)
                            .getString("localId", null))
                    .put("from", prefs.getString("build", null))
                    .put("build", build)
                    .toString();
            Hosts.load(context);
            Hosts.firstOnly(false);
            for (String host : Hosts.toTry()) {
                try {
                    // As in submit, a refusal ends the loop and an exception moves to the next host.
                    if (ActivationJob.post(host, content, "upgrade"))
                        return prefs.edit().putString("build", build).commit();
                    break;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
