package co.garlador.garlador;

import java.lang.reflect.Type;

/**
 * Lets a deserializer hand nested elements back for type-based deserialization.
 */
public interface JsonDeserializationContext {
    <T> T deserialize(JsonElement json, Type typeOfT);
}
