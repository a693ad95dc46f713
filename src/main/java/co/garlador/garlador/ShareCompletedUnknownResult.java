/*
 * Builds the share-completed-unknown-result event, putting the share id and channel on the event
 * data set up by the Event superclass for the session.
 */
package co.garlador.garlador;

class ShareCompletedUnknownResult extends Event{
    private ShareCompletedUnknownResult(String sessionId, String shareId, String channel) {
        super("share-completed-unknown-result", sessionId);
        eventData.sharingId = shareId;
        eventData.channel = channel;
    }

    /**
     * The private constructor makes this factory the only way to create one.
     */
    public static ShareCompletedUnknownResult create(String sessionId, String shareId, String channel) {
        return new ShareCompletedUnknownResult(sessionId, shareId, channel);
    }

}
