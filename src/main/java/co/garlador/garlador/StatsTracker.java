package co.garlador.garlador;

import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * Keeps the user's referral link and id from the sharing service, and gives each new share its
 * referral code.
 */
class StatsTracker implements ShareStore {
    static final String USER_ID = "garlador-user-id";
    private static final String REFERRAL_LINK = "garlador-stats-referral-link";

    private final SharedPreferences preferences;
    private volatile Share latest;

    StatsTracker(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Keeps the link and the user id in its _m parameter.
     */
    void storeReferralLink(String link) {
        preferences.edit()
                .putString(REFERRAL_LINK, link)
                .putString(USER_ID, Uri.parse(link).getQueryParameter("_m"))
                .apply();
    }

    /**
     * Reads a referral code back from its full form; null when it is not one.
     */
    @Nullable
    ReferralCode getReferralCode(@Nullable String code) {
        int dot = code == null ? -1 : code.indexOf('.');
        if (dot < 1 || dot == code.length() - 1) {
            return null;
        }
        return new ReferralCode(code.substring(0, dot), code.substring(dot + 1), preferences);
    }

    @Override
    public Share getLatest() {
        return latest;
    }

    @Override
    public ReferralCode nextReferralCode() {
        ReferralCode code = new ReferralCode(null, UUID.randomUUID().toString(), preferences);
        Share share = new Share();
        share.setReferralCode(code);
        latest = share;
        return code;
    }
}
