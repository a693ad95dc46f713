package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A share with its referral code, state, timestamps, custom data and url.
 */
public class Share {
    @SerializedName(value = "id")
    private ReferralCode referralCode;

    @SerializedName(value = "state")
    private ShareState state;

    @SerializedName(value = "createdAt")
    private Date createdAt;

    @SerializedName(value = "updatedAt")
    private Date updatedAt;

    @SerializedName(value = "data")
    private Map<String, String> data;

    @SerializedName(value = "url")
    private Uri url;

    /**
     * Boxed, with false as the starting value for shares that are neither submitted nor
     * deserialized with isSubmitted.
     */
    @SerializedName(value = "isSubmitted")
    private Boolean submitted = false;

    @Deprecated
    public Share(){
        this(null);
    }

    @Deprecated
    public Share(@Nullable Uri url) {
        this(url, null);
    }

    @Deprecated
    public Share(@Nullable Uri url, @Nullable Map<String, String> data) {
        // If any step throws, the error is logged, and the fields after that step stay null.
        final long start = System.nanoTime();
        try {
            this.referralCode = null;
            // New shares always start as SENT with the current time. ShareSerializer overwrites
            // these only when the JSON has the keys.
            this.state = ShareState.SENT;
            this.createdAt = Utils.now();
            // A non-null map is stored as given, not copied, so later changes by the caller show
            // up in getData.
            this.data  = (data == null) ? new HashMap<String, String>() : data;
            setUrl(url);
            Logger.logTiming("new Share()", start);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    /**
     * @return The referralCode that makes up this share
     */
    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    void setReferralCode(@Nullable ReferralCode referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * @return The share id of the referral code, or an empty string if there is none
     */
    @Keep
    @NonNull
    public String getShareId() {
        // An empty string rather than null keeps the @NonNull contract when there is no referral
        // code.
        return (referralCode == null) ? "" : referralCode.getShareId();
    }

    /**
     * @return The state of the share
     */
    @Keep
    @NonNull
    public ShareState getState() {
        return state;
    }

    void setState(ShareState state) {
        this.state = state;
    }

    /**
     * @return The time the share was created.
     */
    @Keep
    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return The time the share was updated.
     */
    @Keep
    @Nullable
    public Date getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * @return Custom data applied when creating a share.
     */
    @Keep
    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    /**
     * @return The url of the share.
     */
    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    /**
     * Keeps only the path, query and fragment; any scheme and authority are dropped. A relative
     * path gains a leading slash, for example "level/3?x=1" becomes "/level/3?x=1". A null url
     * becomes "/".
     */
    private void setUrl(@Nullable Uri url) {
        if (url == null) {
            this.url = Uri.parse("/");
        } else {
            Uri.Builder builder = new Uri.Builder();
            if (!url.getEncodedPath().startsWith("/")) {
                builder.path("/").appendEncodedPath(url.getEncodedPath());
            } else {
                builder.encodedPath(url.getEncodedPath());
            }

            builder.encodedQuery(url.getEncodedQuery()).fragment(url.getFragment());

            this.url = builder.build();
        }

    }

    /**
     * @return A string on the form: "Share{referralCode=%s, state='%s', createdAt=%s,
     * updatedAt=%s, data=%s, url=%s}"
     */
    @Override
    @NonNull
    public String toString() {
        return "Share{" +
                "referralCode=" + referralCode +
                ", state='" + state + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", data=" + data +
                ", url=" + url +
                '}';
    }

    @NonNull
    Uri buildShareUrl(@Nullable ReferralCode referralCode,
                      @NonNull String shareUrlDomain,
                      @NonNull String gameUrlPrefix) {
        // A bare "/" path is dropped so the result does not end in "//". With prefix "p", path "/"
        // gives "/p" and path "/level" gives "/p/level".
        String path = url.getEncodedPath().equals("/") ? "" : url.getEncodedPath();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(shareUrlDomain);
        builder.encodedPath(String.format(Locale.ENGLISH, "/%s%s", gameUrlPrefix, path));
        if (url.getEncodedQuery() != null) {
            builder.encodedQuery(url.getEncodedQuery());
        }
        // The _m parameter is added after any existing query, and only when the code has a user
        // id.
        if (referralCode != null && referralCode.getUserId() != null) {
            builder.appendQueryParameter("_m", referralCode.toString());
        }
        builder.fragment(url.getFragment());

        return builder.build();
    }

    /**
     * @return true if the share has been submitted, false otherwise
     *  */
    public Boolean getSubmitted() {
        return submitted;
    }

    /**
     * Set the submitted state of the share
     * */
    public void setSubmitted(Boolean submitted) {
        this.submitted = submitted;
    }
}
