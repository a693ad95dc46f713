package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A named recording on disk: the settings it was made with, the size of its frames and the
 * overflow strategy that keeps them. Saved and loaded as JSON by RecordingPersistentStore.
 */
class Recording {
    // Frames are scaled down so that neither side is longer than this.
    private static final int MAX_FRAME_SIDE = 480;

    private String name;
    private int maxFrames;
    private int frameRate;
    private int playbackFrameRate;
    private int lastFrameDelay;
    private int lastFrameOverlayResId;
    private String lastFrameOverlayUrl;
    private double peakRatio;
    private int width;
    private int height;
    private boolean hasLastFrame;
    // Set by stopRecording; a completed recording starts over unless completed ones are kept.
    boolean completed;
    private OverflowStrategy overflowStrategy;

    Recording(RecordingConfig config) {
        name = config.getRecordingId();
        maxFrames = config.getMaxFrames();
        frameRate = config.getFrameRate();
        playbackFrameRate = config.getPlaybackFrameRate();
        lastFrameDelay = config.getLastFrameDelay();
        lastFrameOverlayResId = config.getLastFrameOverlay();
        lastFrameOverlayUrl = config.getLastFrameOverlayUrl();
        peakRatio = config.getPeakLocation();
        overflowStrategy = config.getOverflowStrategy();
        overflowStrategy.applyOptions(this);
    }

    /**
     * The scale that fits a width x height frame within MAX_FRAME_SIDE, never enlarging it.
     */
    static double computeScale(int width, int height) {
        return Math.min(1.0, MAX_FRAME_SIDE / (double) Math.max(width, height));
    }

    /**
     * Fills what a recording loaded from an older file lacks.
     */
    void applyDefaults(@NonNull RecordingConfig defaults) {
        if (maxFrames < 1) {
            maxFrames = defaults.getMaxFrames();
        }
        if (frameRate < 1) {
            frameRate = defaults.getFrameRate();
        }
        if (playbackFrameRate < 1) {
            playbackFrameRate = defaults.getPlaybackFrameRate();
        }
    }

    String getName() {
        return name;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    double getPeakRatio() {
        return peakRatio;
    }

    OverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    /**
     * The frame files in playback order.
     */
    List<File> getFrameFiles(Context context) {
        return overflowStrategy.getFiles();
    }

    boolean hasLastFrame() {
        return hasLastFrame;
    }

    void setHasLastFrame(boolean hasLastFrame) {
        this.hasLastFrame = hasLastFrame;
    }

    boolean hasLastFrameOverlay() {
        return lastFrameOverlayResId != 0 || lastFrameOverlayUrl != null;
    }

    /**
     * Writes the last frame, overlay drawn, beside the recording's frames.
     */
    File saveLastFrame(Context context, Bitmap lastFrame) {
        File file = new File(Utils.getRecordingDirectory(context, name), "last-frame.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            lastFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.warn("Failed to save last frame of %s: %s", name, Logger.stackTraceOf(e));
        }
        return file;
    }

    int getLastFrameDelay() {
        return lastFrameDelay;
    }

    int getFrameRate() {
        return frameRate;
    }

    int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getLastFrameOverlayResId() {
        return lastFrameOverlayResId;
    }

    String getLastFrameOverlayUrl() {
        return lastFrameOverlayUrl;
    }
}
