/*
 * Declares a callback that turns a Gson JsonElement into an object of the requested Type.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
    <T> T deserialize(JsonElement json, Type typeOfT);
}
