package co.garlador.garlador;

/** Event used to communicate whether the share was initiated. */
class ShareInitiated extends Event {

    private ShareInitiated(String sessionId, String shareTarget) {
        super("share-initiated", sessionId);
        // Replaces the eventData made by the superclass with a new one for the same session, and
        // only then sets shareTarget on it.
        eventData = new Event.EventData(sessionId);
        eventData.sharingId = shareTarget;
    }

    /**
     * Returns a newly minted ShareInitiated event.
     *
     * @param sessionId The session id.
     * @param shareTarget The share target.
     * @return The newly minted ShareInitiated event.
     */
    public static ShareInitiated create(String sessionId, String shareTarget) {
        return new ShareInitiated(sessionId, shareTarget);
    }

}
