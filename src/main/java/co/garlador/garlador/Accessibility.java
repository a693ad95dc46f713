/*
 * Makes a reflected field accessible, calling setAccessible only when it is not yet.
 */
package co.garlador.garlador;

import java.lang.reflect.Field;

final class Accessibility {
    private Accessibility() {
    }

    static void ensureAccessible(Field field) {
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
    }
}
