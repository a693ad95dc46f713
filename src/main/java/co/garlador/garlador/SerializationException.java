/*
 * An unchecked Gson parse exception for serialization failures, built from either a message or a
 * cause.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

public final class SerializationException extends JsonParseException {
    public SerializationException(final String message) {
        super(message);
    }

    public SerializationException(final Throwable cause) {
        super(cause);
    }
}
