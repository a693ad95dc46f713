package co.garlador.garlador;

import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** Routes reports from the {@link SharingManager} to the right place. */
class ShareController {

    private final ActivityTracker activityTracker;
    private final EventQueue eventQueue;
    private final SharingManager sharingManager;

    private volatile Garlador.ShareListener listener;
    private volatile Handler handler;
    private static volatile ShareController instance;

    ShareController(
            @NonNull EventQueue eventQueue,
            @NonNull ActivityTracker activityTracker,
            @NonNull SharingManager sharingManager
    ) {
        this.eventQueue = eventQueue;
        this.activityTracker = activityTracker;
        this.sharingManager = sharingManager;
    }

    /**
     * Returns a newly minted Event that should be passed to the share listener.
     * A completed share gives a ShareCompleted event. Otherwise, from SDK
     * version 22 (Android v5.1, Lollipop MR1) on, a share without a selected
     * package gives a ShareDismissed event; all other shares give a
     * ShareCompletedUnknownResult event.
     *
     * @param shareCompleted Whether or not the share completed according to the
     *     {@link SharingManager}.
     * @param shareId The id of the share.
     * @param sessionId The session id.
     * @return The corresponding event to be dispatched.
     */
    @NonNull
    private Event createShareEvent(
            boolean shareCompleted,
            String shareId,
            String sessionId
    ) {
        // The selected package is read and cleared together, so only the first call after a share
        // sees it.
        String channelPackage = sharingManager.getSelectedPackage();
        sharingManager.setSelectedPackage(null);
        if (shareCompleted) {
            return ShareCompleted.create(sessionId, shareId,
                    channelPackage);
        }
        else {
            final boolean atLeastSdk22 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
            final boolean packageNameMissing =
                    channelPackage == null || channelPackage.isEmpty();
            // An empty package name counts as missing. Below SDK 22, a missing one still gives
            // ShareCompletedUnknownResult.
            if (atLeastSdk22 && packageNameMissing) {
                return ShareDismissed.create(sessionId, shareId, channelPackage);
            }
            else {
                return ShareCompletedUnknownResult.create(sessionId,
                        shareId, channelPackage);
            }
        }
    }

    /**
     * Notifies anyone interested that the share succeeded or failed.
     */
    void notifyResult(boolean shareCompleted, String shareId) {
        final Event event = createShareEvent(shareCompleted, shareId,
                activityTracker.getSessionId());
        // The event is queued even when no listener is set.
        eventQueue.enqueue(event);
        // Read once, so a listener unregistered before the callback runs is not read back as null.
        final Garlador.ShareListener listener = this.listener;
        final Handler handler = this.handler;
        if (listener != null && handler != null) {
            // Callbacks run on the thread that last called setListener with a non-null listener.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (event instanceof ShareDismissed) {
                        listener.didDismissShare();
                    }
                    else if (event instanceof ShareCompleted) {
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
