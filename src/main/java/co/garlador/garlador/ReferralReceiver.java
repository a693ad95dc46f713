/*
 * Takes the "referrer" string extra from a broadcast, parses it as a Uri and passes it to
 * Garlador.handleDeepLink. A null intent or an empty referrer ends the call early. Any
 * RuntimeException is logged rather than thrown out of the receiver.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * Receives the install referrer and handles it as a deep link.
 */
public class ReferralReceiver extends BroadcastReceiver {
    @Keep
    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        final long start = System.nanoTime();
        try {
            if (intent == null) {
                Logger.debug("Received null intent");
                return;
            }

            String referrer = intent.getStringExtra("referrer");
            Logger.debug("Received the following intent " + referrer);

            // A null or empty referrer returns here, so no deep link is handled and no timing is
            // logged.
            if (!Utils.isNotEmpty(referrer)) {
                return;
            }

            Uri url = Uri.parse(referrer);
            Garlador.handleDeepLink(url);

            // Timing is logged only when a deep link was handed off.
            Logger.logTiming("ReferralReceiver.onReceive", start);

        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }
}
