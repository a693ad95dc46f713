package co.garlador.garlador;

/**
 * Queued each time the app shows a preview of a recording.
 */
class ActivityEvent extends NetworkEvent {
    private ActivityEvent(String sessionId) {
        super("preview-shown", sessionId);
    }

    static ActivityEvent create(String sessionId) {
        return new ActivityEvent(sessionId);
    }
}
