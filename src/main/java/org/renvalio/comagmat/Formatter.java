package org.renvalio.comagmat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formats of the output columns. Each call gives a new format, since formats are not
 * thread-safe, with '.' as the decimal separator whatever the locale.
 */
public class Formatter {

    private static NumberFormat create(String pattern) {
        // Locale.ROOT symbols keep '.' as the decimal separator under any default locale, so -8.2
        // prints as "-8.20" and never as "-8,20".
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    public static NumberFormat getTemperatureFormatter() {
        return create("0.0");
    }

    public static NumberFormat getPressureFormatter() {
        // For example, 1 kbar prints as "1.00".
        return create("0.00");
    }

    public static NumberFormat getLogfO2Formatter() {
        return create("0.00");
    }

    public static NumberFormat getActivityFormatter() {
        return create("0.0000");
    }

    public static NumberFormat getCompositionFormatter() {
        return create("0.000");
    }
}
