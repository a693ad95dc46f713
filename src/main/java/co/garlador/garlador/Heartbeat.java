package co.garlador.garlador;

/**
 * The session-started event, with the device's and app's fields.
 */
class Heartbeat extends NetworkEvent {
    private Heartbeat(String sessionId) {
        super("session-started", sessionId);
        eventData = new EventData(sessionId, null);
    }

    static Heartbeat create(String sessionId) {
        return new Heartbeat(sessionId);
    }
}
