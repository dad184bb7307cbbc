/*
 * Converts between decimal coin strings and whole minor units at two decimal places, and formats
 * minor units back for display.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.math.BigDecimal;
import java.util.OptionalLong;

final class MoneyParser {
    static final int DECIMAL_PLACES = 2;
    static final long SCALE = 100;

    private MoneyParser() {
    }

    static OptionalLong parseMinor(String raw) {
        if (raw == null || raw.isBlank()) {
            return OptionalLong.empty();
        }
        try {
            // Commas are stripped first, so "1,234.5" reads as 1234.5 and becomes 123450.
            // Negatives, more than two decimals, non-numbers and results outside long range all
            // give empty.
            BigDecimal decimal = new BigDecimal(raw.trim().replace(",", ""));
            if (decimal.signum() < 0 || decimal.scale() > DECIMAL_PLACES) {
                return OptionalLong.empty();
            }
            return OptionalLong.of(decimal.movePointRight(DECIMAL_PLACES).longValueExact());
        } catch (NumberFormatException | ArithmeticException exception) {
            return OptionalLong.empty();
        }
    }

    static String format(long minor) {
        // For example, 12345 is shown as "123.45 coins".
        return BigDecimal.valueOf(minor, DECIMAL_PLACES).toPlainString() + " coins";
    }
}
