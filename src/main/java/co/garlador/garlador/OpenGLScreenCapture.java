/*
 * Captures rendered frames by reading their pixels through native code. The constructor registers
 * initializeRenderThread by name with native code as its render-thread init method; when that runs
 * on the GL render thread it records the current EGL context and client version, then posts work
 * to the capture handler that builds a 1x1 pbuffer surface and a context sharing the render
 * context, makes them current and signals native code. prepare sizes the reused Frame from native
 * dimensions, and capture fills it with RGBA bytes read natively.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.view.View;

final class OpenGLScreenCapture extends ViewCapturer {
    /**
     * Owns the capture thread; every EGL call for the shared context runs here because an EGL
     * context is current on one thread at a time.
     */
    private final Handler handler;

    /**
     * One Frame reused by every capture; prepare replaces it.
     */
    private Frame frame;

    public OpenGLScreenCapture() {
        handler = Utils.createHandler("OpenGLScreenCapture");
        JNI.native_setRenderThreadInitMethod(this, "initializeRenderThread");
    }

    @Keep
    public void initializeRenderThread() {
        Logger.debug("Initializing screen capture from render thread");
        // Must run on the render thread, since these calls return the context and display current
        // on the calling thread.
        EGLContext currentContext = EGL14.eglGetCurrentContext();
        EGLDisplay currentDisplay = EGL14.eglGetCurrentDisplay();

        // Read on the render thread before posting, because the capture thread has no current
        // context to query; final so the Runnable can read it.
        final int[] clientVersion = new int[1];
        EGL14.eglQueryContext(currentDisplay, currentContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, 0);

        // Create a context sharing the render thread's context on the capture thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                EGLDisplay backgroundDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];

                // Major and minor EGL versions land in version[0] and version[1].
                EGL14.eglInitialize(backgroundDisplay, version, 0, version, 1);

                int[] attributes = new int[] {
                        EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                        EGL14.EGL_LEVEL, 0,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };

                EGLConfig[] backgroundConfig = new EGLConfig[1];
                int[] numConfigs = new int[1];

                // Asks for at most one config that supports RGB color, ES2 rendering and pbuffer
                // surfaces.
                EGL14.eglChooseConfig(backgroundDisplay, attributes, 0, backgroundConfig, 0, 1, numConfigs, 0);

                // A 1x1 pbuffer only gives eglMakeCurrent a surface to bind; capture does not draw
                // into it.
                int[] surfaceAttributes = new int[] {
                        EGL14.EGL_WIDTH, 1,
                        EGL14.EGL_HEIGHT, 1,
                        EGL14.EGL_NONE
                };

                EGLSurface backgroundSurface = EGL14.eglCreatePbufferSurface(backgroundDisplay, backgroundConfig[0], surfaceAttributes, 0);

                int contextAttributes[] = new int[] {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion[0],
                        EGL14.EGL_NONE
                };

                // Passing the render thread's context as the share context lets this context use
                // the render thread's GL objects.
                EGLContext backgroundContext = EGL14.eglCreateContext(backgroundDisplay, backgroundConfig[0], currentContext, contextAttributes, 0);

                // Native init runs after the context is current, so its GL calls target the shared
                // context.
                EGL14.eglMakeCurrent(backgroundDisplay, backgroundSurface, backgroundSurface, backgroundContext);
                JNI.native_initBackgroundCaptureThread();
            }
        });
    }

    @Override
    void post(Runnable r) {
        handler.post(r);
    }

    @Override
    void destroy() {
        // A null token removes all pending Runnables and messages for this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Nullable
    @Override
    public Frame capture(View view, @Nullable Rect cropRect) {
        // Taken before super.capture, so both timings logged below include the superclass's work.
        final long now = System.nanoTime();
        super.capture(view, cropRect);
        byte[] rgba = JNI.native_readFrame(frame.getNativePointer());
        // An empty array marks a failed native read; null is returned and the frame keeps its old
        // data.
        if (rgba.length == 0) {
           Logger.debug("Failed to get bytes from native frame capture");
           return null;
        }
        Logger.logTiming("unityReadFrame", now);

        frame.setData(rgba);
        Logger.logTiming("unityCapture", now);
        return frame;
    }

    @Override
    protected void prepare(View view) {
        // The same two native dimensions size both the frame and the capturer.
        int[] size = JNI.native_getSize();
        this.frame = new Frame(size[0], size[1]);
        setSize(size[0], size[1]);
    }
}
