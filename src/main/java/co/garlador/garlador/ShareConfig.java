package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Configuration for a share: which recording's GIF is shared, the url and data of the share, and
 * the image shared when no GIF can be made.
 */
public final class ShareConfig {
    private String recordingId = "default";
    private Uri url;
    private Map<String, String> data;
    private int fallbackImageResourceId;
    private String fallbackImageAsset;

    /**
     * Changes the recording whose GIF is shared. Defaults to "default" if not set or null.
     *
     * @param recordingId The recording ID
     * @return This {@link ShareConfig} for chaining.
     */
    @Keep
    public ShareConfig recordingId(@Nullable String recordingId) {
        this.recordingId = recordingId == null ? "default" : recordingId;
        return this;
    }

    /**
     * The path, query and fragment of the share link; its scheme and host are dropped.
     *
     * @param url The url of the share
     * @return This {@link ShareConfig} for chaining.
     */
    @Keep
    public ShareConfig url(@Nullable Uri url) {
        this.url = url;
        return this;
    }

    /**
     * Custom data kept with the share.
     *
     * @param data The data
     * @return This {@link ShareConfig} for chaining.
     */
    @Keep
    public ShareConfig data(@Nullable Map<String, String> data) {
        this.data = data;
        return this;
    }

    /**
     * An image shared in the GIF's place when no GIF can be made. Takes precedence over the
     * asset.
     *
     * @param resourceId A drawable resource id
     * @return This {@link ShareConfig} for chaining.
     */
    @Keep
    public ShareConfig fallbackImageResource(@DrawableRes int resourceId) {
        this.fallbackImageResourceId = resourceId;
        return this;
    }

    /**
     * An image in the app's assets shared in the GIF's place when no GIF can be made.
     *
     * @param assetPath The path of the image in the assets
     * @return This {@link ShareConfig} for chaining.
     */
    @Keep
    public ShareConfig fallbackImageAsset(@Nullable String assetPath) {
        this.fallbackImageAsset = assetPath;
        return this;
    }

    @NonNull
    Share createShare() {
        return new Share(url, data);
    }

    @NonNull
    String getRecordingId() {
        return recordingId;
    }

    int getFallbackImageResourceId() {
        return fallbackImageResourceId;
    }

    @Nullable
    String getFallbackImageAsset() {
        return fallbackImageAsset;
    }
}
