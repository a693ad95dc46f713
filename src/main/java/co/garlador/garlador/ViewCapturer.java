package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

abstract class ViewCapturer {

    /**
     * Called on every setSize, after the new width and height are stored.
     */
    public interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    private int width;
    private int height;
    private SizeListener listener;
    private boolean prepared = false;

    /**
     * Prepares the view on the first call. Subclasses do the actual capture.
     *
     * @param screen The screen/view to capture
     * @param cropRect The part of the screen to capture
     * @return Always null here
     */
    @CallSuper
    @Nullable
    public Frame capture(@Nullable View screen, @Nullable Rect cropRect) {
        // A failed prepare leaves prepared false, so the next capture tries again.
        if (!prepared) {
            try {
                prepare(screen);
                prepared = true;
            } catch (CaptureException e) {
                Logger.debug("Failed to prepare view for capture: %s", e.getMessage());
            }
        }

        // The base class only prepares the view; subclasses call super and then capture the frame.
        return null;
    }

    protected abstract void prepare(View screen) throws CaptureException;

    abstract void destroy();

    abstract void post(Runnable runnable);

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        if (listener != null) {
            listener.onSizeChanged(width, height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Holds a single listener, and a new call replaces the previous one.
     */
    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

}
