/*
 * Supplies FieldNamingStrategy implementations that build a name from the reflected field's Java
 * name. The constants combine two helpers. separateWords inserts a separator before each uppercase
 * letter that is not the first character. capitalizeFirst upper-cases the first letter found after
 * any leading non-letters. The lower-case variants use Locale.ENGLISH so the result does not
 * depend on the device locale.
 */
package co.garlador.garlador;

import java.lang.reflect.Field;
import java.util.Locale;

public enum FieldNamingPolicy
implements FieldNamingStrategy {
    IDENTITY{

        @Override
        public String translate(Field field) {
            return field.getName();
        }
    }
    ,
    UPPER_CAMEL_CASE{

        @Override
        public String translate(Field field) {
            return FieldNamingPolicy.capitalizeFirst(field.getName());
        }
    }
    ,
    UPPER_CAMEL_CASE_WITH_SPACES{

        @Override
        public String translate(Field field) {
            return FieldNamingPolicy.capitalizeFirst(FieldNamingPolicy.separateWords(field.getName(), " "));
        }
    }
    ,
    LOWER_CASE_WITH_UNDERSCORES{

        @Override
        public String translate(Field field) {
            return FieldNamingPolicy.separateWords(field.getName(), "_").toLowerCase(Locale.ENGLISH);
        }
    }
    ,
    LOWER_CASE_WITH_DASHES{

        @Override
        public String translate(Field field) {
            return FieldNamingPolicy.separateWords(field.getName(), "-").toLowerCase(Locale.ENGLISH);
        }
    };
    

    /**
     * Worked example: "someFieldName" with "_" gives "some_Field_Name", which
     * LOWER_CASE_WITH_UNDERSCORES lowers to "some_field_name". A leading capital gets no
     * separator, so "URL" gives "U_R_L".
     */
    static String separateWords(String string, String separatorString) {
        StringBuilder translation = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char character = string.charAt(i);
            if (Character.isUpperCase(character) && translation.length() != 0) {
                translation.append(separatorString);
            }
            translation.append(character);
        }
        return translation.toString();
    }

    /**
     * Example: "_foo" copies "_", upper-cases 'f' and appends "oo", giving "_Foo". A string whose
     * first letter is already uppercase is returned unchanged. An empty string throws from
     * charAt(0).
     */
    static String capitalizeFirst(String string) {
        StringBuilder translation = new StringBuilder();
        int i = 0;
        char firstCharacter = string.charAt(0);
        // Copy leading non-letters until the first letter is found
        for (; i < string.length() - 1 && !Character.isLetter(firstCharacter); i++, firstCharacter = string.charAt(i)) {
            translation.append(firstCharacter);
        }
        if (i == string.length()) {
            return translation.toString();
        }
        if (!Character.isUpperCase(firstCharacter)) {
            char uppercased = Character.toUpperCase(firstCharacter);
            i++;
            return translation.append(FieldNamingPolicy.prependChar(uppercased, string, i)).toString();
        }
        return string;
    }

    /**
     * Returns c followed by the rest of s from startIndex, or just c when startIndex is at or past
     * the end, e.g. ('F', "f", 1) gives "F".
     */
    private static String prependChar(char c, String s, int startIndex) {
        if (startIndex < s.length()) {
            return c + s.substring(startIndex);
        }
        return String.valueOf(c);
    }
}
