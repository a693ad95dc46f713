package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Identifies a share and the user who made it. Its full form, "userId.shareId", is the _m
 * parameter of a share link.
 */
@Keep
public class ReferralCode {
    private final String userId;
    private final String shareId;

    /**
     * Without a user id, the one stored in the preferences is taken, if any.
     */
    public ReferralCode(@Nullable String userId, @NonNull String shareId, @Nullable SharedPreferences preferences) {
        this.userId = userId != null || preferences == null ? userId : preferences.getString(StatsTracker.USER_ID, null);
        this.shareId = shareId;
    }

    @NonNull
    public String getShareId() {
        return shareId;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Override
    @NonNull
    public String toString() {
        return userId == null ? shareId : userId + "." + shareId;
    }
}
