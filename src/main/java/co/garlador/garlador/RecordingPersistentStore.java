/*
 * Saves recordings to disk as serialized text, reads them back with config defaults applied, and
 * deletes whole recording directories. It also turns a recording's frame images into a GIF.
 * createGifAsync queues createGif on a private handler. createGif decodes every frame into one
 * reused bitmap and byte buffer and, for a dynamic palette, first analyzes a sample of frames. It
 * then encodes into a temp file, renames that file to the final GIF path and hands the file to the
 * dispatcher. When no GIF results, a configured fallback image is moved into the GIF path instead.
 */
package co.garlador.garlador;

import com.google.gson.stream.JsonReader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stores recordings on disk and creates GIFs from their frames. Internal use only.
 */
class RecordingPersistentStore implements GifCreator {
    /**
     * Shared by every overlay draw. It places the scaled overlay at the origin with no transform.
     */
    private static final Matrix identityMatrix = new Matrix();

    private final Context context;
    private final EventSerializer serializer;
    /**
     * GIF jobs posted here run one at a time, in posting order, on this handler's looper.
     */
    private Handler handler = Utils.createHandler("RecordingPersistentStoreHandler");

    public RecordingPersistentStore(Context context, EventSerializer serializer) {
        // Only the application context is kept, so this long-lived store does not hold the
        // caller's context.
        this.context = context.getApplicationContext();
        this.serializer = serializer;
    }

    public void saveRecording(final Recording recording) {
        final String text = this.serializer.serialize(recording);
        final File recordingFile = Utils.getRecordingFile(this.context, recording.getName());

        // An IOException is only logged, so callers cannot tell whether the save succeeded.
        try (FileWriter fileWriter = new FileWriter(recordingFile)) {
            fileWriter.write(text);
            fileWriter.flush();
        } catch (IOException exception) {
            Logger.warn("Failed to save state of recording '%s' to disk: %s", recording.getName(), Logger.stackTraceOf(exception));
        }
    }

    @Nullable
    public Recording loadRecording(final String name) {
        final File file = Utils.getRecordingFile(this.context, name);
        return readRecording(file);
    }

    /**
     * Returns null when the file is missing or when any exception occurs while reading. That
     * includes a null result from fromJson, which fails at applyDefaults and lands in the catch.
     */
    @Nullable
    public Recording readRecording(final File file) {
        Recording recording = null;
        try {
            if (file.exists()) {
                try (FileReader reader = new FileReader(file);
                     JsonReader jsonReader = this.serializer.newJsonReader(reader)) {
                    recording = this.serializer.fromJson(jsonReader, Recording.class);
                    // Fills fields absent from the stored JSON from the default RecordingConfig.
                    recording.applyDefaults(RecordingConfig.getDefault());
                }
            }
        } catch (Exception exception) {
            Logger.warn("Got exception when deserializing recording, ignoring: %s", exception.toString());
            recording = null;
        }
        return recording;
    }

    public boolean deleteRecording(Recording recording) {
        return deleteRecordingByName(recording.getName());
    }

    /**
     * Removes the entire recording directory, frames included, not just the serialized file.
     */
    public boolean deleteRecordingByName(@NonNull String name) {
        File directory = Utils.getRecordingDirectory(this.context, name);
        return Utils.deleteDirectory(directory);
    }

    /**
     * Runs later on the handler, and the caller gets no result. Any null from createGif, whether
     * from missing frames, a failed encode or a failed rename, triggers the fallback image.
     */
    public void createGifAsync(final Recording recording, final ShareConfig shareConfig, final Share share, final EventDispatcher dispatcher) {
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                File gif = createGif(recording, share, dispatcher);
                if (gif == null) {
                    addFallbackImage(shareConfig, recording.getName());
                }
            }
        });
    }

    @Nullable
    File createGif(@NonNull Recording recording, @NonNull Share share, @NonNull EventDispatcher dispatcher) {
        long timing = System.nanoTime();

        // Guards at runtime even though the parameter is annotated non-null.
        if (recording == null) {
            Logger.warn("Not creating gif, recording was null");
            return null;
        }

        File recordingDir = Utils.getRecordingDirectory(this.context, recording.getName());

        if (!recordingDir.exists()) {
            Logger.warn("Not creating gif, recording directory doesn't exist");
            return null;
        }

        int width = recording.getWidth();
        int height = recording.getHeight();
        List<File> frameFiles = recording.getFrameFiles(this.context);

        if (frameFiles.size() == 0) {
            Logger.warn("No frames in recording %s, not creating GIF", recording.getName());
            return null;
        }

        // Catches a zero width or height. For example, 320 by 240 passes and sizes the buffer at
        // 307200 bytes, four per ARGB_8888 pixel.
        if (width * height * 4 == 0) {
            Logger.warn("Got recording '%s' without dimensions, not creating GIF", recording.getName());
            return null;
        }

        ByteBuffer bytes = ByteBuffer.allocate(width * height * 4);
        // Every decode below reuses this single width-by-height bitmap through inBitmap.
        BitmapFactory.Options options = createDecodeOptions(width, height);

        File gifFile = Utils.getGifFile(context, recording.getName());
        // Removing the old GIF first means a failed run leaves no stale GIF at the final path.
        gifFile.delete();

        File tempGifFile = Utils.getTempGifFile(context, recording.getName());
        GifEncoder gifEncoder = new GifEncoder(width, height, tempGifFile.getPath());

        if (gifEncoder.colorTable == GifColorTable.DYNAMIC) {
            long gifFirstPassPerfTiming = System.nanoTime();
            // Iterate through some of the frames and build a palette
            int firstPass = recording.hasLastFrame()? frameFiles.size() - 1 : frameFiles.size();
            // Analyzes every third frame. With 10 files and a last-frame overlay, firstPass is 9,
            // so indices 0, 3 and 6 are sampled and index 9 is analyzed below with its overlay.
            // Without an overlay, indices 0, 3, 6 and 9 are sampled.
            for (int frameIndex = 0; frameIndex < firstPass; frameIndex += 3) {
                byte[] frame = decodeFrame(frameFiles.get(frameIndex), bytes, options);
                if (frame != null) {
                    gifEncoder.analyzeFrame(frame);
                    Logger.warn("Analyzed frame %d", frameIndex);
                }
            }
            long lastFrameAnalyzePerfTiming = System.nanoTime();
            if (recording.hasLastFrame()) {
                // Uses the overlaid copy, so the palette sees the colors that the final frame will
                // actually show.
                Bitmap lastFrame = BitmapFactory.decodeFile(frameFiles.get(frameFiles.size() - 1).getPath(), options);
                // An undecodable last frame is left out here too, as the loop below skips it.
                if (lastFrame != null) {
                    byte[] frame =
                        copyFrameBytes(
                            bytes,
                            applyLastFrameOverlay(
                                recording,
                                lastFrame
                            )
                        );
                    gifEncoder.analyzeFrame(frame);
                }
            }
            Logger.logTiming("lastFrameAnalyze", lastFrameAnalyzePerfTiming);
            Logger.logTiming("gifFirstPass", gifFirstPassPerfTiming);
        }

        // Whole milliseconds per frame at the playback rate, as in the preview: 30 fps gives 33 ms.
        // getPlaybackFrameRate() must be non-zero or this division throws.
        int frameTime = 1000 / recording.getPlaybackFrameRate();
        int numSuccessfullyAddedFrames = 0;

        // A frame that fails to decode is skipped and not counted.
        for (int i = 0; i < frameFiles.size(); i++) {
            File frameFile = frameFiles.get(i);
            Bitmap frame = BitmapFactory.decodeFile(frameFile.getPath(), options);

            if (frame == null) {
                Logger.warn("Could not decode frame %s in gif, skipping", frameFile.getPath());
                continue;
            }

            // This is based on the file index. If the last file fails to decode, no frame receives
            // the last-frame delay or overlay.
            boolean isLastFrame = i == frameFiles.size() - 1;

            if (isLastFrame && recording.hasLastFrame()) {
                frame = applyLastFrameOverlay(recording, frame);
            }

            // The last frame holds for getLastFrameDelay, and every other frame uses frameTime.
            int frameInterval = isLastFrame ? recording.getLastFrameDelay() : frameTime;

            // Catching per frame lets the remaining frames still be encoded after one addFrame
            // fails.
            try {
                gifEncoder.addFrame(copyFrameBytes(bytes, frame), frameInterval);
                numSuccessfullyAddedFrames++;
            } catch (RuntimeException e) {
                Logger.warn("Failed to add frame to gif: %s", Logger.stackTraceOf(e));
            }
        }

        // persist is called even when no frame was added. Either case then yields null.
        boolean persisted = gifEncoder.persist();

        if (numSuccessfullyAddedFrames < 1 || !persisted) {
            return null;
        }

        // The GIF moves to its final path only after a successful persist. The dispatcher and the
        // timing log see only renamed files.
        File result = renameGif(tempGifFile, recording.getName());

        if (result != null) {
            dispatcher.submitGif(context, result, share);
            Logger.logTiming("gifify", timing);
        }

        return result;
    }

    /**
     * The ARGB_8888 buffer matches the four bytes per pixel that copyFrameBytes expects.
     */
    private BitmapFactory.Options createDecodeOptions(int frameWidth, int frameHeight) {
        Bitmap buffer = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = buffer;
        return options;
    }

    private byte[] decodeFrame(@NonNull File frameFile, @NonNull ByteBuffer bytes, @NonNull BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeFile(frameFile.getPath(), options);
        if (bitmap == null) {
            Logger.warn("Failed to load frame %s", frameFile.getPath());
            return null;
        } else {
            return copyFrameBytes(bytes, bitmap);
        }
    }

    /**
     * Rewinding lets each frame overwrite the same buffer from the start. The returned array is
     * the buffer's backing array, so the next copy changes its contents.
     */
    private byte[] copyFrameBytes(@NonNull ByteBuffer bytes, @NonNull Bitmap bitmap) {
        bytes.rewind();
        bitmap.copyPixelsToBuffer(bytes);
        return bytes.array();
    }

    /**
     * On a failed rename the source file is deleted and null is returned. This also applies to a
     * fallback image passed in by addFallbackImage.
     */
    private File renameGif(File tempGifFile, String name) {
        File gifFile = Utils.getGifFile(context, name);

        if (!tempGifFile.renameTo(gifFile)) {
            Logger.warn("Failed to rename temp GIF: %s", tempGifFile.getAbsolutePath());
            tempGifFile.delete();
            return null;
        }
        return gifFile;
    }

    void addFallbackImage(ShareConfig shareConfig, String recordingName) {
        Logger.warn("Failed to add frames or failed to persist. Attempting to use fallback image.");
        File fallbackImage = null;

        // A non-zero resource id takes precedence over the asset name. With neither set, nothing
        // is moved.
        if (shareConfig.getFallbackImageResourceId() != 0 || shareConfig.getFallbackImageAsset() != null) {
            if (shareConfig.getFallbackImageResourceId() != 0) {
                fallbackImage = Utils.getResourceFile(context, shareConfig.getFallbackImageResourceId());
            } else {
                fallbackImage = Utils.getAssetFile(context, shareConfig.getFallbackImageAsset());
            }
        }

        if (fallbackImage != null) {
            // The result is ignored, so a failed move leaves no GIF.
            renameGif(fallbackImage, recordingName);
        }
    }

    private void drawLastFrameOverlay(Bitmap lastFrame, InputStream lastFrameOverlayInputStream) {
        long timing = System.nanoTime();

        // When no stream was opened, or the data is not an image, no bitmap results. The frame is
        // then left unchanged.
        Bitmap lastFrameOverlay = BitmapFactory.decodeStream(lastFrameOverlayInputStream, null, null);
        if (lastFrameOverlay == null) {
            Logger.warn("Last frame overlay could not be decoded, skipping");
            return;
        }

        // The overlay is stretched to the frame's exact size, without filtering, regardless of its
        // aspect ratio.
        Bitmap scaledFrameOverlay = Bitmap.createScaledBitmap(
                lastFrameOverlay,
                lastFrame.getWidth(),
                lastFrame.getHeight(),
                false
        );

        // The overlay is drawn onto the frame itself with normal alpha blending, so transparent
        // overlay pixels keep the frame visible.
        Canvas c = new Canvas(lastFrame);
        c.drawBitmap(scaledFrameOverlay, identityMatrix, null);
        Logger.logTiming("addLastFrameOverlay", timing);
    }

    public Bitmap applyLastFrameOverlay(Recording recording, Bitmap lastFrame) {
        long timing = System.nanoTime();
        // A mutable copy is needed because Canvas draws into the bitmap. It also keeps the shared
        // decode bitmap from being drawn on.
        Bitmap lastFrameWithOverlay = lastFrame.copy(Bitmap.Config.ARGB_8888, true);

        InputStream inputStream = null;
        int overlayResourceID = recording.getLastFrameOverlayResId();
        String overlayUrlString = recording.getLastFrameOverlayUrl();

        try {
            // A resource id takes precedence over the URL string, which is opened as an asset
            // path.
            if (overlayResourceID != 0) {
                Uri uri = Uri.parse(Utils.getResourceUri(overlayResourceID, context));
                inputStream = context.getContentResolver().openInputStream(uri);
            } else if (overlayUrlString != null) {
                inputStream = context.getAssets().open(overlayUrlString);
            }

            drawLastFrameOverlay(lastFrameWithOverlay, inputStream);
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            Logger.error("Failed to get lastFrameOverlay image, got %s (traceback: %s)", e.getMessage(), Logger.stackTraceOf(e));
            // On an I/O failure the untouched input frame is returned without the overlay.
            return lastFrame;
        }

        Logger.logTiming("getLastFrameWithOverlay", timing);
        return lastFrameWithOverlay;
    }

}
