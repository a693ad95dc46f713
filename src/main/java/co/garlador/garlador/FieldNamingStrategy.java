/*
 * Contract mapping a reflected Field to a name string; FieldNamingPolicy implements it.
 */
package co.garlador.garlador;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {

    public String translate(Field field);
}
