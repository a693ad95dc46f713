package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.squareup.gifencoder.Color;
import com.squareup.gifencoder.ColorQuantizer;
import com.squareup.gifencoder.HashMultiset;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.Multiset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The capture and GIF work that the SDK's native library did, written in Java: frames are saved
 * as PNG files named by their number, GIFs are encoded with com.squareup:gifencoder, and the
 * OpenGL path reads the rendered frame with GLES20.
 */
final class JNI {
    private static final int MAX_GIF_COLORS = 256;

    // GIF being written: one at a time, as the native encoder did.
    private static OutputStream gifStream;
    private static com.squareup.gifencoder.GifEncoder gifEncoder;
    private static int gifWidth;
    private static int gifHeight;
    private static int gifColorTable;
    private static final Multiset<Color> analyzedColors = new HashMultiset<>();
    private static Set<Color> palette;

    // OpenGL capture state.
    private static Object renderThreadInitTarget;
    private static String renderThreadInitMethod;
    private static int captureWidth;
    private static int captureHeight;
    private static volatile byte[] lastRenderedFrame;

    private JNI() {
    }

    static void native_initializeScreenCapture(int width, int height) {
        Logger.debug("Screen capture initialized at %dx%d", width, height);
    }

    /**
     * Writes the frame's RGBA pixels as a PNG file named after the number, overwriting any frame
     * already saved under it.
     */
    static void native_saveFrame(long framePointer, String directory, int number) {
        Frame frame = Frame.fromPointer(framePointer);
        Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.getData()));
        try (FileOutputStream out = new FileOutputStream(new File(directory, Integer.toString(number)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.warn("Failed to save frame %d in %s: %s", number, directory, Logger.stackTraceOf(e));
        }
    }

    static void native_initializeGif(int width, int height, String path, int colorTable) {
        closeGif();
        gifWidth = width;
        gifHeight = height;
        gifColorTable = colorTable;
        analyzedColors.clear();
        palette = null;
        try {
            gifStream = new FileOutputStream(path);
            gifEncoder = new com.squareup.gifencoder.GifEncoder(gifStream, width, height, 0);
        } catch (IOException e) {
            Logger.warn("Failed to start GIF %s: %s", path, Logger.stackTraceOf(e));
            closeGif();
        }
    }

    /**
     * Counts the frame's colours towards the palette that the GIF's frames share.
     */
    static void native_analyzeGifFrame(byte[] rgba) {
        for (int rgb : toRgb(rgba)) {
            analyzedColors.add(Color.fromRgbInt(rgb));
        }
    }

    static void native_addGifFrame(byte[] rgba, int delayMs) {
        if (gifEncoder == null) {
            throw new IllegalStateException("No GIF is being written");
        }
        ImageOptions options = new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS);
        if (gifColorTable == GifColorTable.DYNAMIC.libValue && !analyzedColors.isEmpty()) {
            options.setColorQuantizer(new ColorQuantizer() {
                @Override
                public Set<Color> quantize(Multiset<Color> colors, int maxColorCount) {
                    return analyzedPalette();
                }
            });
        }
        try {
            gifEncoder.addImage(toRgb(rgba), gifWidth, options);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean native_persistGif() {
        boolean persisted = false;
        if (gifEncoder != null) {
            try {
                gifEncoder.finishEncoding();
                persisted = true;
            } catch (IOException | IllegalStateException e) {
                Logger.warn("Failed to finish GIF: %s", Logger.stackTraceOf(e));
            }
        }
        closeGif();
        return persisted;
    }

    static void native_setRenderThreadInitMethod(Object target, String methodName) {
        renderThreadInitTarget = target;
        renderThreadInitMethod = methodName;
    }

    /**
     * Called by the engine on its render thread: runs the method set above there, so the capture
     * side can share the render thread's EGL context.
     */
    static void native_initRenderThread() {
        if (renderThreadInitTarget == null) {
            Logger.warn("No render thread init method set");
            return;
        }
        try {
            Method method = renderThreadInitTarget.getClass().getMethod(renderThreadInitMethod);
            method.invoke(renderThreadInitTarget);
        } catch (ReflectiveOperationException e) {
            Logger.error(e);
        }
    }

    static void native_initBackgroundCaptureThread() {
        Logger.debug("Background capture thread shares the render thread's context");
    }

    static void native_initCapture(int width, int height, String path) {
        captureWidth = width;
        captureHeight = height;
        lastRenderedFrame = null;
        Logger.debug("OpenGL capture of %dx%d initialized for %s", width, height, path);
    }

    static int[] native_getSize() {
        return new int[] {captureWidth, captureHeight};
    }

    /**
     * Called by the engine on its render thread once a frame is drawn: reads the frame buffer.
     */
    static void native_notifyRenderComplete() {
        if (captureWidth <= 0 || captureHeight <= 0) {
            return;
        }
        ByteBuffer pixels = ByteBuffer.allocate(captureWidth * captureHeight * 4);
        GLES20.glReadPixels(0, 0, captureWidth, captureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        lastRenderedFrame = flipRows(pixels.array(), captureWidth, captureHeight);
    }

    /**
     * Returns the last rendered frame's RGBA bytes, or an empty array when none was read yet.
     */
    static byte[] native_readFrame(long frameHandle) {
        byte[] frame = lastRenderedFrame;
        return frame == null ? new byte[0] : frame.clone();
    }

    private static Set<Color> analyzedPalette() {
        if (palette == null) {
            Set<Color> distinct = analyzedColors.getDistinctElements();
            palette = distinct.size() <= MAX_GIF_COLORS
                    ? distinct : MedianCutQuantizer.INSTANCE.quantize(analyzedColors, MAX_GIF_COLORS);
        }
        return palette;
    }

    private static void closeGif() {
        if (gifStream != null) {
            try {
                gifStream.close();
            } catch (IOException e) {
                Logger.warn("Failed to close GIF: %s", Logger.stackTraceOf(e));
            }
        }
        gifStream = null;
        gifEncoder = null;
    }

    // A GIF frame's pixel bytes, as Bitmap.copyPixelsToBuffer gives them, to 0xRRGGBB ints. Read
    // back through a bitmap, as the byte order is the platform's (RGBA on a device, not on a host).
    private static int[] toRgb(byte[] rgba) {
        Bitmap bitmap = Bitmap.createBitmap(gifWidth, gifHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        int[] rgb = new int[gifWidth * gifHeight];
        bitmap.getPixels(rgb, 0, gifWidth, 0, 0, gifWidth, gifHeight);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    // OpenGL's rows run bottom to top.
    private static byte[] flipRows(byte[] pixels, int width, int height) {
        byte[] flipped = new byte[pixels.length];
        int row = width * 4;
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * row, flipped, (height - 1 - y) * row, row);
        }
        return flipped;
    }
}
