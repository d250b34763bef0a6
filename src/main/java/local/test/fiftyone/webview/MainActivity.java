/*
 * The launcher activity: coming to the foreground starts the activation through ActivationJob.
 */
package local.test.fiftyone.webview;

import android.app.Activity;

public final class MainActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        ActivationJob.onForeground(getApplicationContext());
    }
}
