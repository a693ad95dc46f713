package co.garlador.garlador;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A captured frame: width x height RGBA pixels. JNI reaches a frame through its pointer.
 */
class Frame {
    private static final AtomicLong nextPointer = new AtomicLong(1);
    // A capturer makes one frame when it is prepared and refills it on every capture.
    private static final Map<Long, Frame> frames = new ConcurrentHashMap<>();

    private final int width;
    private final int height;
    private final long nativePointer;
    private byte[] data;

    Frame(int width, int height) {
        this.width = width;
        this.height = height;
        this.data = new byte[width * height * 4];
        this.nativePointer = nextPointer.getAndIncrement();
        frames.put(nativePointer, this);
    }

    static Frame fromPointer(long pointer) {
        return frames.get(pointer);
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getData() {
        return data;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    long getNativePointer() {
        return nativePointer;
    }
}
