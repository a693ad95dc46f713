package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;

import java.io.Reader;
import java.lang.reflect.Type;

/**
 * JSON for what the SDK stores and sends. Utils.createEventSerializer makes the one with the
 * SDK's type adapters; the plain one reads and writes plain values.
 */
class EventSerializer {
    private final Gson gson;

    EventSerializer() {
        this(new Gson());
    }

    EventSerializer(Gson gson) {
        this.gson = gson;
    }

    String serialize(Object src) {
        return gson.toJson(src);
    }

    <T> T deserialize(String json, Type type) {
        return gson.fromJson(json, type);
    }

    <T> T deserialize(Reader json, Type type) {
        return gson.fromJson(json, type);
    }

    <T> T deserialize(JsonElement json, Type type) {
        return gson.fromJson(json, type);
    }

    <T> T fromJson(JsonReader reader, Class<T> type) {
        return gson.fromJson(reader, type);
    }

    JsonReader newJsonReader(Reader reader) {
        return gson.newJsonReader(reader);
    }
}
