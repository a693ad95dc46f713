package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * Configuration for how the screen is captured.
 */

public final class RecordingConfig {

    /**
     * Defaults are copied into each config by the constructor, so changing a default affects only
     * configs created afterwards.
     */
    private static int defaultMaxFrames;
    private static int defaultFrameRate;
    private static int defaultPlaybackFrameRate;
    private static int defaultLastFrameDelay;
    private static int defaultLastFrameOverlay;
    private static String defaultLastFrameOverlayUrl;
    private static double defaultPeakLocation;
    /**
     * Set once in the static initializer; resetDefaults leaves it unchanged, so a capturer set
     * through setDefaultCapturer survives a reset.
     */
    private static ViewCapturer defaultCapturer;
    private static String defaultOverflowStrategyName;
    private static boolean defaultForceAdd;
    private Rect cropRect;
    private String overflowStrategyName;
    private OverflowStrategy overflowStrategy;
    private int maxFrames;
    private int frameRate;
    private int playbackFrameRate;
    private int lastFrameDelay;
    private int lastFrameOverlay;
    private String lastFrameOverlayUrl;
    private double peakLocation;
    private String recordingId = "default";
    private boolean forceAdd;

    static {
        defaultCapturer = new DefaultScreenCapture();
        resetDefaults();
    }

    /**
     * Restores every default except the capturer.
     */
    static void resetDefaults() {
        defaultMaxFrames = 50;
        defaultFrameRate = 10;
        defaultPlaybackFrameRate = 10;
        defaultLastFrameDelay = 1000;
        defaultPeakLocation = 0.7;
        defaultOverflowStrategyName = OverflowStrategy.LATEST;
        defaultForceAdd = false;
        defaultLastFrameOverlay = 0;
        defaultLastFrameOverlayUrl = null;
    }

    /**
     * Unlike the other default setters, this stores the value without a lower bound.
     */
    static void setDefaultMaxFrames(int maxFrames) {
        defaultMaxFrames = maxFrames;
    }

    static void setDefaultFrameRate(int frameRate) {
        if (frameRate < 1) {
            Logger.warn("Attempted to set default frame rate less than 1, setting to 1");
            defaultFrameRate = 1;
        } else {
            defaultFrameRate = frameRate;
        }
    }

    static void setDefaultPlaybackFrameRate(int playbackFrameRate) {
        if (playbackFrameRate < 1) {
            Logger.warn("Attempted to set default playback frame rate less than 1, setting to 1");
            defaultPlaybackFrameRate = 1;
        } else {
            defaultPlaybackFrameRate = playbackFrameRate;
        }
    }

    static void setDefaultLastFrameDelay(int lastFrameDelay) {
        if (lastFrameDelay < 0) {
            Logger.warn("Attempted to set default last frame delay to less than 0, setting to 0");
            defaultLastFrameDelay = 0;
        } else {
            defaultLastFrameDelay = lastFrameDelay;
        }
    }

    static void setDefaultLastFrameOverlay(@DrawableRes int lastFrameOverlay) {
        defaultLastFrameOverlay = lastFrameOverlay;
    }

    static void setDefaultLastFrameOverlayUrl(String lastFrameOverlayUrl) {
        defaultLastFrameOverlayUrl = lastFrameOverlayUrl;
    }

    /**
     * Out-of-range values are ignored and the previous default is kept, while the instance setter
     * clamps to 0 or 1 instead.
     */
    static void setDefaultPeakLocation(double peakLocation) {
        if (peakLocation < 0 || peakLocation > 1) {
            Logger.debug("Attempted to set default peak location to less than 0 or greater than 1, " +
                    "ignoring");
        } else {
            defaultPeakLocation = peakLocation;
        }
    }

    static void setDefaultCapturer(@NonNull ViewCapturer capturer) {
        RecordingConfig.defaultCapturer = capturer;
    }

    static int getDefaultMaxFrames() {
        return defaultMaxFrames;
    }

    static int getDefaultFrameRate() {
        return defaultFrameRate;
    }

    static int getDefaultPlaybackFrameRate() {
        return defaultPlaybackFrameRate;
    }

    static int getDefaultLastFrameDelay() {
        return defaultLastFrameDelay;
    }

    static double getDefaultPeakLocation() {
        return defaultPeakLocation;
    }

    /**
     * Snapshots the current static defaults. The crop rect and overflow strategy start as null,
     * and the recording id is "default".
     */
    public RecordingConfig() {
        this.maxFrames = defaultMaxFrames;
        this.frameRate = defaultFrameRate;
        this.playbackFrameRate = defaultPlaybackFrameRate;
        this.lastFrameDelay = defaultLastFrameDelay;
        this.peakLocation = defaultPeakLocation;
        this.overflowStrategyName = defaultOverflowStrategyName;
        this.forceAdd = defaultForceAdd;
        this.lastFrameOverlay = defaultLastFrameOverlay;
        this.lastFrameOverlayUrl = defaultLastFrameOverlayUrl;
    }

    String getRecordingId() {
        return this.recordingId;
    }

    Rect getCropRect() {
        return cropRect;
    }

    int getFrameRate() {
        return frameRate;
    }

    int getPlaybackFrameRate() {
        return this.playbackFrameRate;
    }

    /**
     * frameRate is kept at 1 or more by both frame rate setters, so the divisor is never 0. For
     * example, 10 fps gives 1000 / 10 = 100 ms.
     */
    int getLastFrameDelay() {
        // A delay of 0 falls back to one frame interval
        return lastFrameDelay == 0 ? (1000 / frameRate) : lastFrameDelay;
    }

    double getPeakLocation() {
        return peakLocation;
    }

    /**
     * Null until build has resolved the strategy from its name.
     */
    OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    /**
     * A config holding the current defaults.
     */
    static RecordingConfig getDefault() {
        return new RecordingConfig();
    }

    static ViewCapturer getDefaultCapturer() {
        return defaultCapturer;
    }

    boolean isForceAdd() {
        return forceAdd;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    String getLastFrameOverlayUrl() {
        return lastFrameOverlayUrl;
    }

    int getLastFrameOverlay() {
        return lastFrameOverlay;
    }

    /**
     * Changes the recording ID. Defaults to "default" if not set or null.
     *
     * @param recordingId The recording ID
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig id(@Nullable String recordingId) {
        // Null is replaced with "default" so getRecordingId never returns null.
        if (recordingId == null) {
            Logger.warn("Attempted to set null recordingId, setting to default");
            this.recordingId = "default";
        } else {
            this.recordingId = recordingId;
        }
        return this;
    }

    /**
     * Changes the delay in milliseconds between recording the second to last frame and recording
     * the last frame of a {@link Recording}.
     *
     * @param lastFrameDelay The delay, in milliseconds.
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig lastFrameDelay(@IntRange(from = 0) int lastFrameDelay) {
        if (lastFrameDelay < 0) {
            Logger.warn("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDelay = 0;
        }

        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    /**
     * Changes the maximum number of screenshots to take for a {@link Recording}.
     *
     * @param maxFrames The max number of screenshots
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig maxFrames(@IntRange(from = 2) int maxFrames) {
        // At least two frames are kept, so a recording has a second to last frame and a last frame
        // for lastFrameDelay to separate.
        if (maxFrames < 2) {
            Logger.warn("Attempted to set max frames to less than 2, setting to 2");
            this.maxFrames = 2;
        } else {
            this.maxFrames = maxFrames;
        }
        return this;
    }

    /**
     * Changes the frame rate that the {@link Recording} playbacks in FPS
     *
     * @param playbackFrameRate The frame rate for playback
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig playbackFrameRate(@IntRange(from = 1) int playbackFrameRate) {
        if (playbackFrameRate < 1) {
            Logger.warn("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
        } else {
            this.playbackFrameRate = playbackFrameRate;
        }
        return this;
    }

    /**
     * Changes the peak location in the recording, between 0 (start of the recording) and
     * 1 (end of the recording). Values outside that range are clamped.
     *
     * @param peakLocation The peak position in the recording
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig peakLocation(@FloatRange(from = 0.0, to = 1.0) double peakLocation) {
        // Clamps to the nearest bound, unlike setDefaultPeakLocation, which ignores out-of-range
        // values.
        if (peakLocation < 0) {
            Logger.warn("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0;
        } else if (peakLocation > 1) {
            Logger.warn("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1;
        } else {
            this.peakLocation = peakLocation;
        }
        return this;
    }

    /**
     * Changes the frame rate.
     *
     * @param frameRate The frame rate in FPS.
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        if (frameRate < 1) {
            Logger.warn("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;
        } else {
            this.frameRate = frameRate;
        }
        return this;
    }

    /**
     * Cropping the screen can be useful if you want to hide information from the recording.
     *
     * @param viewCropRect The area on the screen to included in the recording.
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig cropRect(@Nullable Rect viewCropRect) {
        this.cropRect = viewCropRect;
        return this;
    }

    /**
     * Configures the name of the overflow strategy to use. The strategy is resolved when the
     * recording is built.
     *
     * @param overflowStrategyName The name of the overflow strategy to use
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig overflowStrategy(@NonNull String overflowStrategyName) {
        // Only the name is stored here; an unknown name is not detected until build calls
        // OverflowStrategy.create.
        this.overflowStrategyName = overflowStrategyName;
        return this;
    }
    /**
     * A URL to an image to be included in the recording after the final frame is captured.
     *
     * @param lastFrameOverlayUrl A URL pointing to an image on the web
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig lastFrameOverlayUrl(String lastFrameOverlayUrl) {
        this.lastFrameOverlayUrl = lastFrameOverlayUrl;
        return this;
    }

    /**
     * An overlay to be included in the recording after the final frame is captured.
     * This is the resource id of a drawable that is already included in the app.
     *
     * @param lastFrameOverlay A resource id
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig lastFrameOverlay(@DrawableRes int lastFrameOverlay) {
        this.lastFrameOverlay = lastFrameOverlay;
        return this;
    }

    /**
     * Sets whether the recording should be force added.
     *
     * @param forceAdd Whether or not to force add the recording
     * @return This {@link RecordingConfig} for chaining.
     */
    @Keep
    public RecordingConfig forceAdd(boolean forceAdd) {
        this.forceAdd = forceAdd;
        return this;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps digits ASCII whatever the device locale. The peak location and
        // force-add flag are not printed, and the overlay appears only as a flag that is true when
        // either a resource id or a URL is set.
        return String.format(
                Locale.ENGLISH,
                "RecordingConfig(" +
                        "id=\"%s\", " +
                        "maxFrames=%d, " +
                        "lastFrameDelay=%dms, " +
                        "frameRate=%dfps, " +
                        "playbackFrameRate=%dfps, " +
                        "overflowStrategy=\"%s\", " +
                        "cropRect=%s, " +
                        "lastFrameOverlay=%b)",
                recordingId,
                maxFrames,
                lastFrameDelay,
                frameRate,
                playbackFrameRate,
                overflowStrategyName,
                cropRect,
                lastFrameOverlay != 0 || lastFrameOverlayUrl != null);
    }

    /**
     * The strategy is resolved again on every call, so the config can be reused and each build
     * sees the current name.
     */
    Recording build(Context context) {
        overflowStrategy = OverflowStrategy.create(context, overflowStrategyName);

        return new Recording(this);
    }

}
