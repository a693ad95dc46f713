/*
 * Declares a converter from a Gson JsonElement to a T, with a context that converts nested values.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context);
}
