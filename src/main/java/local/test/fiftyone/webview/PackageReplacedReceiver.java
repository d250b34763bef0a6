/*
 * Runs when this app has been upgraded, so the upgrade event is reported.
 */
package local.test.fiftyone.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ActivationJob.flushUpgrades(context.getApplicationContext());
    }
}
