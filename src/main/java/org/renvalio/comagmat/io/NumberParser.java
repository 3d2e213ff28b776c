package org.renvalio.comagmat.io;

public class NumberParser {

    /**
     * The number in a cell's text, a decimal comma read as a point, or null when the text is
     * empty or no number.
     */
    public static Double parse(String text) {
        try {
            // "50,5" reads as 50.5, but "1,234.5" becomes "1.234.5" and gives null. A null text
            // throws NullPointerException.
            return Double.valueOf(text.trim().replace(',', '.'));
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }
}
