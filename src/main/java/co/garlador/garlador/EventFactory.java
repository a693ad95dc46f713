package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * Makes the event queued when the app opens, with the link it was opened by if any.
 */
final class EventFactory {
    private EventFactory() {
    }

    static NetworkEvent create(String sessionId, @Nullable Uri uri) {
        NetworkEvent event = new NetworkEvent(uri == null ? "app-open" : "link-opened", sessionId);
        event.eventData = event.new EventData(sessionId, uri == null ? null : uri.toString());
        return event;
    }
}
