package co.garlador.garlador;

/**
 * The device's time in milliseconds.
 */
final class TimeSource {
    private TimeSource() {
    }

    static long now() {
        return System.currentTimeMillis();
    }
}
