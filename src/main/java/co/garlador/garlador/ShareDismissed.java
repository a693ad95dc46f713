package co.garlador.garlador;

/**
 * The event for a share the user dismissed.
 */
class ShareDismissed extends Event {
    private ShareDismissed(String sessionId, String shareTarget, String channel) {
        super("share-dismissed", sessionId);
        eventData.sharingId = shareTarget;
        eventData.channel = channel;
    }

    public static ShareDismissed create(String sessionId, String shareTarget, String channel) {
        return new ShareDismissed(sessionId, shareTarget, channel);
    }
}
