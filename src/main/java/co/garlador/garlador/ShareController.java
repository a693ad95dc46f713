package co.garlador.garlador;

import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** Routes reports from the {@link SharingManager} to the right place. */
class ShareController {

    private final ActivityTracker source;
    private final EventQueue history;
    private final SharingManager state;

    private volatile Garlador.ShareListener listener;
    private volatile Handler handler;
    private static volatile ShareController instance;

    ShareController(
            @NonNull EventQueue history,
            @NonNull ActivityTracker source,
            @NonNull SharingManager state
    ) {
        this.history = history;
        this.source = source;
        this.state = state;
    }

    /**
     * Returns a newly minted Event that should be passed to the share listener.
     * A completed share gives a ShareCompleted event. Otherwise, from SDK
     * version 22 (Android v5.1, Lollipop MR1) on, a share without a pending
     * share id gives a ShareDismissed event; all other shares give a
     * ShareCompletedUnknownResult event.
     *
     * @param shareCompleted Whether or not the share completed according to the
     *     {@link SharingManager}.
     * @param channel The channel reported for the share.
     * @param sessionId The session id.
     * @return The corresponding event to be dispatched.
     */
    @NonNull
    private Event createShare(
            boolean shareCompleted,
            String channel,
            String sessionId
    ) {
        // The pending id is read and cleared together, so only the first call after a share sees
        // it.
        String channelPackage = state.getPendingShareId();
        state.setPendingShareId(null);
        if (shareCompleted) {
            return ShareCompleted.create(sessionId, channel,
                    channelPackage);
        }
        else {
            // Also true on SDK 22 itself.
            final boolean aboveSdk22 = Build.VERSION.SDK_INT >= 22;
            final boolean packageNameMissing =
                    channelPackage == null || channelPackage.isEmpty();
            // An empty id counts as missing. Below SDK 22, a missing id still gives
            // ShareCompletedUnknownResult.
            if (aboveSdk22 && packageNameMissing) {
                return ShareDismissed.create(sessionId, channel, channelPackage);
            }
            else {
                return ShareCompletedUnknownResult.create(sessionId,
                        channel, channelPackage);
            }
        }
    }

    /**
     * Notifies anyone interested that the share succeeded or failed.
     */
    void notifyResult(boolean shareCompleted, String channel) {
        final Event share = createShare(shareCompleted, channel,
                source.getSessionId());
        // The event is queued even when no listener is set.
        history.enqueue(share);
        // Read once, so a listener unregistered before the callback runs is not read back as null.
        final Garlador.ShareListener listener = this.listener;
        final Handler handler = this.handler;
        if (listener != null && handler != null) {
            // Callbacks run on the thread that last called setListener with a non-null listener.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (share instanceof ShareDismissed) {
                        listener.didDismissShare();
                    }
                    else if (share instanceof ShareCompleted) {
                        listener.didCompleteShare();
                    }
                    else {
                        listener.didPossiblyCompleteShare();
                    }
                }
            });
        }
    }

    @Nullable
    static ShareController getInstance() {
        return instance;
    }

    static void setInstance(ShareController shareController) {
        instance = shareController;
    }

    /**
     * Changes the delegate which receives share results. Pass in null to
     * unregister.
     *
     * @param newListener The listener to which share reports are sent.
     */
    void setListener(@Nullable Garlador.ShareListener newListener) {
        listener = newListener;
        if (newListener == null) {
            // Cleared along with the listener, so notifyResult posts nothing.
            handler = null;
        } else {
            // new Handler() binds to the calling thread's Looper. On a thread without a Looper,
            // this throws a RuntimeException.
            handler = new Handler();
        }
    }

}
