package co.garlador.garlador;

/**
 * A view that cannot be prepared for capture.
 */
class CaptureException extends Exception {
    CaptureException(String message) {
        super(message);
    }
}
