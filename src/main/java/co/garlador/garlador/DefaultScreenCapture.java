/*
 * Draws a View into one reusable Frame at reduced size. prepare must run first: it builds a
 * scaling matrix from Recording.computeScale, allocates an ARGB_8888 bitmap and canvas of the
 * scaled size, and wraps the frame's byte array in a ByteBuffer. capture then draws the view onto
 * that canvas and copies the pixels straight into the frame's array. Until prepare runs, bitmap,
 * canvas and buffer are null. post and destroy share one dedicated handler: post queues work on
 * it, and destroy drops whatever is still pending.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * ViewCapturer implementation that draws the view onto a scaled, bitmap-backed canvas
 * and copies the pixels into a frame.
 * <p>
 * Work is posted to a dedicated handler.
 */
final class DefaultScreenCapture extends ViewCapturer {
    /**
     * The single Frame that every capture call fills and returns, so each capture overwrites the
     * pixels a caller got from the previous one.
     */
    private Frame frame;
    Bitmap bitmap;
    Canvas canvas;
    ByteBuffer buffer;

    // Handler to do the capture and processing on.
    private final Handler handler;

    public DefaultScreenCapture() {
        handler = Utils.createHandler("DefaultScreenCapture");
    }


    @Override
    void post(Runnable r) {
        handler.post(r);
    }

    @Override
    void destroy() {
        // A null token removes every pending runnable and message on this handler; the handler's
        // thread itself keeps running.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void prepare(View view) throws CaptureException {
        Matrix matrix = new Matrix();

        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        // Bitmap.createBitmap throws for a zero width or height, so an unlaid-out view is rejected
        // here with a CaptureException.
        if(viewWidth == 0 || viewHeight == 0) {
            throw new CaptureException("View had 0 size in one dimension");
        }

        double scale = Recording.computeScale(viewWidth, viewHeight);
        // The casts truncate, e.g. 1080 * 0.37 = 399.6 becomes 399.
        int scaledWidth = (int) (viewWidth * scale);
        int scaledHeight = (int) (viewHeight * scale);

        Logger.log("Resizing frames from %dx%d to %dx%d", viewWidth, viewHeight,
                scaledWidth, scaledHeight);

        // ScaleToFit.START keeps the aspect ratio and pins the drawing to the top-left corner, so
        // the view is scaled down rather than stretched.
        matrix.setRectToRect(new RectF(0, 0, viewWidth, viewHeight),
                new RectF(0, 0, scaledWidth, scaledHeight),
                Matrix.ScaleToFit.START);

        // The final size is read back from the matrix scale entries, so bitmap and frame match
        // what the canvas draws. Example: 1080x1920 at scale 0.5 gives 540x960.
        float[] values = new float[9];
        matrix.getValues(values);
        int finalWidth = (int) (viewWidth * values[Matrix.MSCALE_X]);
        int finalHeight = (int) (viewHeight * values[Matrix.MSCALE_Y]);

        frame = new Frame(finalWidth, finalHeight);

        bitmap = Bitmap.createBitmap(
                finalWidth,
                finalHeight,
                Bitmap.Config.ARGB_8888
        );
        canvas = new Canvas(bitmap);
        // Wrapping the frame's own array lets copyPixelsToBuffer write into the frame without an
        // extra copy. At 4 bytes per ARGB_8888 pixel, the array must hold at least finalWidth *
        // finalHeight * 4 bytes.
        buffer = ByteBuffer.wrap(frame.getData());
        // Drawing goes through this matrix, so view.draw produces the scaled image on the smaller
        // bitmap.
        canvas.setMatrix(matrix);

        setSize(finalWidth, finalHeight);

        JNI.native_initializeScreenCapture(finalWidth, finalHeight);
    }

    @Nullable
    @Override
    public Frame capture(View view, @Nullable Rect cropRect) {
        long t = System.nanoTime();
        super.capture(view, cropRect);

        try{
            // A draw that throws skips the frame and returns null, so callers must handle null.
            // The specific exceptions are caught before RuntimeException because Java requires a
            // subclass to be caught before its superclass.
            view.draw(canvas);
        } catch (NullPointerException e){
            Logger.warn("Skipping frame due to NullPointerException");
            return null;
        } catch (IndexOutOfBoundsException e) {
            Logger.warn("Skipping frame due to IndexOutOfBoundsException");
            return null;
        } catch(RuntimeException e){
            Logger.warn("Skipping frame due to RuntimeException: %s", Logger.stackTraceOf(e));
            return null;
        }

        // copyPixelsToBuffer advances the buffer position, and the rewind on the next line resets
        // it to 0; without it, the next capture would start at the end and overflow the buffer.
        // The cast to Buffer makes the call bind to Buffer.rewind, which exists on every Java
        // version.
        bitmap.copyPixelsToBuffer(buffer);
        ((Buffer) buffer).rewind();
        this.frame.setData(buffer.array());

        Logger.logTiming("defaultCapture", t);
        return this.frame;
    }
}
