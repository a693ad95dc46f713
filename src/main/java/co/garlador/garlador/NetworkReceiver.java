/*
 * Watches connectivity so a listener can retry work once the device is back online. If
 * ACCESS_NETWORK_STATE is granted on API 23 or later, the constructor registers this object for
 * connectivity broadcasts, and each broadcast that finds a connected active network calls onRetry.
 * Without that permission, scheduleRetry posts a single delayed onRetry instead. The retry handler
 * and its pending flag are static, so all receivers share them.
 */
package co.garlador.garlador;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

class NetworkReceiver extends BroadcastReceiver {

    interface NetworkRetryListener {
        void onRetry();
    };

    private Context context;
    private final NetworkRetryListener listener;
    /**
     * Created lazily by the first scheduleRetry that needs it, then reused by every instance.
     */
    private static Handler retryHandler = null;
    /**
     * True while a delayed retry is pending. This keeps at most one pending retry across all
     * receivers.
     */
    private static AtomicBoolean retryScheduled = new AtomicBoolean(false);

    NetworkReceiver(@NonNull Context context, @NonNull NetworkRetryListener listener) {
        this.context = context;
        this.listener = listener;
        registerReceiver();
    }

    /**
     * On API levels below M the permission is not checked and this returns false. Those devices
     * take the scheduled-retry path.
     */
    private boolean hasNetworkPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    private void registerReceiver() {
        if (hasNetworkPermission()) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, intentFilter);
        } else {
            Logger.error("Network status detection unavailable. To enable, request the \"android.permission.ACCESS_NETWORK_STATE\" permission in your" +
                "app's AndroidManifest.xml");
        }
    }

    /**
     * Does nothing when the permission is held, because connectivity broadcasts drive retries
     * then.
     */
    void scheduleRetry() {
        if (!hasNetworkPermission()) {
            if (retryHandler == null) {
                retryHandler = Utils.createHandler("NetworkRetry");
            }
            // getAndSet lets only the caller that flips false to true post a retry. Calls made
            // before it runs, including any from inside onRetry, are dropped because the flag is
            // cleared only afterwards.
            if (!retryScheduled.getAndSet(true)) {
                // The delay is 5 * 60 * 1000 = 300000 ms, which is five minutes.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRetry();
                        retryScheduled.set(false);
                    }
                }, 5 * 60 * 1000);
            }
        }
    }

    /**
     * Timing is logged only when the method finishes normally. A RuntimeException is logged rather
     * than thrown out of the broadcast callback.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        long startTime = System.nanoTime();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                Logger.warn("Could not get connectivity manager");
                return;
            }

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo may return null when there is no network. Broadcasts for a lost
            // connection therefore trigger nothing.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            if (isConnected) {
                listener.onRetry();
            }

            Logger.logTiming("NetworkReceiver", startTime);
        } catch (final RuntimeException exception) {
            Logger.warn(exception);
        }
    }
}
