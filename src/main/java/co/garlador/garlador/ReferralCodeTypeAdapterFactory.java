package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class ReferralCodeTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        // Returning null tells the caller that this factory does not handle the type.
        if (type.getRawType() != ReferralCode.class) {
            return null;
        }

        return (TypeAdapter<T>) new TypeAdapter<ReferralCode>() {
            @Override
            public void write(final JsonWriter out, final ReferralCode referralCode) throws IOException {
                if (referralCode == null) {
                    out.nullValue();
                    return;
                }

                // Written in the full toString form, which read turns back into a code through the
                // stats tracker.
                out.value(referralCode.toString());
            }

            @Override
            public ReferralCode read(final JsonReader in) throws IOException {
                return parseReferralCode(in.nextString());
            }
        }.nullSafe();
    }

    /**
     * Resolution depends on the global stats tracker; a subclass can override this to resolve
     * codes another way.
     */
    protected ReferralCode parseReferralCode(String referralCode) {
        return Garlador.getStatsTracker().getReferralCode(referralCode);
    }
}
