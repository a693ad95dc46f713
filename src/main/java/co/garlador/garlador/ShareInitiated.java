package co.garlador.garlador;

/** Event used to communicate whether the share was initiated. */
class ShareInitiated extends Event {

    private ShareInitiated(String sessionId, String shareId) {
        super("share-initiated", sessionId);
        // Replaces the eventData made by the superclass with a new one for the same session, and
        // only then sets the share id on it.
        eventData = new Event.EventData(sessionId);
        eventData.sharingId = shareId;
    }

    /**
     * Returns a newly minted ShareInitiated event.
     *
     * @param sessionId The session id.
     * @param shareId The share id.
     * @return The newly minted ShareInitiated event.
     */
    public static ShareInitiated create(String sessionId, String shareId) {
        return new ShareInitiated(sessionId, shareId);
    }

}
