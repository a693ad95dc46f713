/*
 * Represents JSON null as a Gson JsonElement, with a shared instance that deepCopy returns; any
 * two JsonNull objects compare equal and share one hash code.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;

/**
 * Json null.
 */
public final class JsonNull extends JsonElement {
    public static final JsonNull instance = new JsonNull();

    @Deprecated
    public JsonNull() {
    }

    @Override
    public JsonNull deepCopy() {
        return instance;
    }

    @Override
    public int hashCode() {
        return JsonNull.class.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality goes by class rather than identity, because the deprecated public constructor
        // can still create other instances.
        return (this == obj) || (obj instanceof JsonNull);
    }
}
