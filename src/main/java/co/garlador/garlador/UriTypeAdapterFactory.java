/*
 * Gives Gson an adapter only for android.net.Uri: it writes the Uri's toString and reads a string
 * back through Uri.parse. The nullSafe wrapper writes JSON null for a null Uri and reads JSON null
 * as null.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import android.net.Uri;

import java.io.IOException;

class UriTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        // Returning null tells Gson this factory does not handle the type, so Gson tries the next
        // factory.
        if (type.getRawType() != Uri.class) {
            return null;
        }

        // The unchecked cast holds because only the Uri raw type gets past the check above.
        return (TypeAdapter<T>) new TypeAdapter<Uri>() {
            @Override
            public void write(final JsonWriter out, final Uri uri) throws IOException {
                if (uri == null) {
                    out.nullValue();
                    return;
                }

                out.value(uri.toString());
            }

            @Override
            public Uri read(final JsonReader in) throws IOException {
                // nullSafe intercepts a JSON null before this runs, so nextString only sees
                // non-null tokens.
                return Uri.parse(in.nextString());
            }
        }.nullSafe();
    }
}
