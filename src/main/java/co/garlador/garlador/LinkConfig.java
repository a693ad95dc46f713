package co.garlador.garlador;

import android.support.annotation.NonNull;

/**
 * The app's settings in the link given to Garlador.start: "appId:appKey:sharingUrlPath".
 */
final class LinkConfig {
    private final String appId;
    private final String appKey;
    private final String urlPath;

    private LinkConfig(String appId, String appKey, String urlPath) {
        this.appId = appId;
        this.appKey = appKey;
        this.urlPath = urlPath;
    }

    static LinkConfig create(@NonNull String link) {
        String[] parts = link.split(":", 3);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new IllegalArgumentException("Expected a link of the form appId:appKey:sharingUrlPath, got " + link);
        }
        return new LinkConfig(parts[0], parts[1], parts[2]);
    }

    String getAppId() {
        return appId;
    }

    String getAppKey() {
        return appKey;
    }

    /**
     * The default sharing-URL path, used until the sharing service gives one.
     */
    String getUrlPath() {
        return urlPath;
    }
}
