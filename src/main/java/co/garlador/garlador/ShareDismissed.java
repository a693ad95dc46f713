/*
 * Builds the "share-dismissed" event, adding the share's id and its channel to the event data that
 * Event sets up with the session id.
 */
package co.garlador.garlador;

/**
 * The event for a share the user dismissed.
 */
class ShareDismissed extends Event {
    private ShareDismissed(String sessionId, String shareId, String channel) {
        super("share-dismissed", sessionId);
        eventData.sharingId = shareId;
        eventData.channel = channel;
    }

    public static ShareDismissed create(String sessionId, String shareId, String channel) {
        return new ShareDismissed(sessionId, shareId, channel);
    }
}
