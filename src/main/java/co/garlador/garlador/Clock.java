package co.garlador.garlador;

/**
 * The sharing service's time less the device's, in milliseconds.
 */
final class Clock {
    private static volatile long offset;

    private Clock() {
    }

    static void setOffset(long offsetMs) {
        offset = offsetMs;
    }

    static long getOffset() {
        return offset;
    }
}
