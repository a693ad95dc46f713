package co.garlador.garlador;

/**
 * The event for a share whose outcome cannot be told as either completed or dismissed.
 */
class ShareCompletedUnknownResult extends Event{
    private ShareCompletedUnknownResult(String sessionId, String shareTarget, String channel) {
        super("share-completed-unknown-result", sessionId);
        eventData.sharingId = shareTarget;
        eventData.channel = channel;
    }

    public static ShareCompletedUnknownResult create(String sessionId, String shareTarget, String channel) {
        return new ShareCompletedUnknownResult(sessionId, shareTarget, channel);
    }

}
