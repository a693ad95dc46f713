/*
 * Holds a reflected Field after passing it to Accessibility.ensureAccessible.
 */
package co.garlador.garlador;

import java.lang.reflect.Field;

public final class ReflectedField {
    private final Field field;

    public ReflectedField(Field field) {
        Accessibility.ensureAccessible(field);
        this.field = field;
    }
}
