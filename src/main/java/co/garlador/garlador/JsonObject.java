/*
 * Holds a JSON object as string keys mapped to Gson JsonElement members, in Gson's internal
 * LinkedTreeMap. Any null member stored through add or addProperty becomes JsonNull.instance, so
 * stored values are never null. Copying, equality and hashing all go through the member map.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;
import java.util.Set;

/**
 * Json object.
 */
public final class JsonObject extends JsonElement {
    private final LinkedTreeMap<String, JsonElement> members = new LinkedTreeMap<String, JsonElement>();

    public void add(final String property, final JsonElement member) {
        // A null member is stored as JsonNull.instance, so get returns null only for a key that
        // was never added.
        if (member == null) {
            members.put(property, JsonNull.instance);
        } else {
            members.put(property, member);
        }
    }

    public void addProperty(final String property, final String str) {
        add(property, wrap(str));
    }

    private JsonElement wrap(Object value) {
        // The value is cast to String; the only caller passes a String, so a null value becomes
        // JsonNull and anything else becomes a string primitive.
        return value == null ? JsonNull.instance : new JsonPrimitive((String) value);
    }

    @Override
    public JsonObject deepCopy() {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : members.entrySet()) {
            // Each member is deep-copied recursively; no value can be null here because add has
            // already replaced nulls.
            result.add(entry.getKey(), entry.getValue().deepCopy());
        }
        return result;
    }

    public Set<Map.Entry<String, JsonElement>> entrySet() {
        return members.entrySet();
    }

    public JsonElement get(final String property) {
        return members.get(property);
    }

    public JsonObject getAsJsonObject(final String property) {
        // Returns null for an absent key and throws ClassCastException if the member is not this
        // package's JsonObject.
        return (JsonObject)members.get(property);
    }

    @Override
    public boolean equals(final Object obj) {
        // Two objects are equal when their member maps are equal; hashCode uses the same map, so
        // the two stay consistent.
        return (obj == this) || (obj instanceof JsonObject && ((JsonObject)obj).members.equals(members));
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }
}
