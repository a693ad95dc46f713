package co.garlador.garlador;

/**
 * Event used to communicate whether the sharing was completed.
 */
class ShareCompleted extends Event {

    /**
     * Creates a new ShareCompleted event.
     *
     * @param sessionId The session id.
     * @param shareId The share id.
     * @param channel The share channel.
     */
    private ShareCompleted(String sessionId, String shareId, String channel) {
        // The type string tells this event apart from the other share events. The inherited
        // eventData is filled in after the superclass has made it.
        super("share-completed", sessionId);
        eventData.sharingId = shareId;
        eventData.channel = channel;
    }

    /**
     * Returns a newly minted ShareCompleted event.
     *
     * @param sessionId The session id.
     * @param shareId The share id.
     * @param channel The share channel.
     * @return The newly minted ShareCompleted event.
     */
    public static ShareCompleted create(String sessionId, String shareId, String channel) {
        return new ShareCompleted(sessionId, shareId, channel);
    }

}
