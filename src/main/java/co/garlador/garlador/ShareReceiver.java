/*
 * Broadcast receiver for the app the user picked in a share chooser. It reads
 * Intent.EXTRA_CHOSEN_COMPONENT from the intent's extras and passes the package and class names to
 * the ShareCallback given at construction. A missing intent, extras or component ends the call
 * with a log line, and any RuntimeException is logged rather than thrown.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

class ShareReceiver extends BroadcastReceiver {
    private final ShareCallback listener;

    interface ShareCallback {
        void onShareSelected(String packageName, String className);
    }

    ShareReceiver(ShareCallback listener) { this.listener = listener; }

    /**
     * Intent.EXTRA_CHOSEN_COMPONENT was added in API 22, which is what this annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            long startTime = System.nanoTime();
            if (intent == null || intent.getExtras() == null) {
                Logger.log("Unable to get component info for selected channel");
                Logger.logTiming("IntentSelectedReceiver.onReceive", startTime);
                return;
            }
            ComponentName clicked = intent.getExtras()
                    .getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
            if (clicked == null) {
                Logger.log("Unable to get component info for selected channel");
                Logger.logTiming("IntentSelectedReceiver.onReceive", startTime);
                return;
            }
            String app = clicked.getPackageName();
            String activity = clicked.getClassName();
            Logger.log("Share app selected. Package name: %s, activity name: %s", app, activity);

            // Runs on the thread that delivers the broadcast, normally the main thread, so the
            // callback should return quickly.
            listener.onShareSelected(app, activity);
            Logger.logTiming("IntentSelectedReceiver.onReceive", startTime);
        } catch(RuntimeException e) {
            Logger.log(e);
        }
    }
}
