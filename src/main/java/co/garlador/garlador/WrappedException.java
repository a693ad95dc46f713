package co.garlador.garlador;

/**
 * Carries an exception thrown by the host's callback or filter out of the SDK.
 */
class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) {
        super(cause);
    }
}
