package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * The frames of a recording for a preview: their file paths, the last frame's delay and the
 * playback frame rate.
 */
@Keep
public class PreviewData {
    private final String[] framePaths;
    private final int lastFrameDelayMs;
    private final int playbackFrameRate;

    public PreviewData(@NonNull String[] framePaths, int lastFrameDelayMs, int playbackFrameRate) {
        this.framePaths = framePaths;
        this.lastFrameDelayMs = lastFrameDelayMs;
        this.playbackFrameRate = playbackFrameRate;
    }

    @NonNull
    public String[] getFramePaths() {
        return framePaths;
    }

    public int getLastFrameDelayMs() {
        return lastFrameDelayMs;
    }

    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }
}
