package co.garlador.garlador;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The sharing service's date form, ISO 8601 in UTC. Not thread safe: get an instance per use.
 */
final class DateFormatter {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    private DateFormatter() {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    static DateFormatter getInstance() {
        return new DateFormatter();
    }

    String format(Date date) {
        return format.format(date);
    }

    Date parse(String text, ParsePosition position) {
        return format.parse(text, position);
    }
}
