/*
 * Writes a RingBuffer as a Gson JSON array, serializing each item through the context in the order
 * the buffer iterates.
 */
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class RingBufferSerializer implements JsonSerializer<RingBuffer> {

    @Override
    public JsonElement serialize(final RingBuffer src,
                                      final Type typeOfSrc,
                                      final JsonSerializationContext context) {
        final JsonArray array = new JsonArray();
        for (Object item : src) {
            // Each item goes through the context, so registered adapters such as the Share or Uri
            // ones apply to elements.
            array.add(context.serialize(item));
        }

        return array;
    }
}
