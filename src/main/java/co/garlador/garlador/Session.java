package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The identity of this install that the dispatcher sends with every request. Kept in preferences
 * until reset.
 */
class Session {
    private static final String IDENTITY = "garlador-identity";

    private final SharedPreferences preferences;

    Session(Context context) {
        preferences = Utils.getPreferences(context);
    }

    String getIdentity() {
        String identity = preferences.getString(IDENTITY, null);
        if (identity == null) {
            identity = reset();
        }
        return identity;
    }

    /**
     * Replaces the identity with a fresh one.
     */
    String reset() {
        String identity = UUID.randomUUID().toString();
        preferences.edit().putString(IDENTITY, identity).apply();
        return identity;
    }
}
