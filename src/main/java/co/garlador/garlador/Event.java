package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * An event the app receives: a clicked link, or one the sharing service sends. The share events
 * are Events too.
 */
@Keep
public class Event extends NetworkEvent {
    @SerializedName(value = "type")
    private EventType type;

    @SerializedName(value = "data")
    private Map<String, Object> data = new HashMap<>();

    // For Gson, so an event from the sharing service starts with empty data.
    private Event() {
        this(null, null);
    }

    Event(String name, String sessionId) {
        super(name, sessionId);
    }

    /**
     * A clicked link; its data holds the referral code read from the link's _m parameter.
     */
    Event(EventType type, boolean isNewSession, Uri uri) {
        super("link-clicked", null);
        this.type = type;
        eventData.isFirstSession = isNewSession;
        eventData.fromUrl = uri.toString();
        data.put("referralCode", Garlador.getStatsTracker().getReferralCode(uri.getQueryParameter("_m")));
    }

    @NonNull
    public Map<String, Object> getData() {
        return data;
    }
}
