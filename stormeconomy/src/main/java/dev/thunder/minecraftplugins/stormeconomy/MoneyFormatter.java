/*
 * Converts between typed amounts and long minor units, where one major unit is scale =
 * 10^decimalPlaces minor units. parse checks the text with a regex, pads the fraction to the
 * configured places and joins the parts with overflow-checked arithmetic; format splits an amount
 * back into whole and zero-padded fraction digits and adds sign, symbol and noun.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns decimal text into minor units and back, with the configured number of decimal places.
 * Example with 2 places: "12.5" parses to 1250, and 1250 formats as "12.50 coins".
 */
public final class MoneyFormatter {
    private static final Pattern AMOUNT = Pattern.compile("(-?)(\\d+)(?:\\.(\\d+))?");

    private final int decimalPlaces;

    private final String singular;

    private final String plural;

    private final String symbol;

    private final long scale;

    public MoneyFormatter(int decimalPlaces, String singular, String plural, String symbol) {
        this.decimalPlaces = decimalPlaces;
        this.singular = singular == null ? "" : singular;
        this.plural = plural == null ? "" : plural;
        this.symbol = symbol == null ? "" : symbol;
        this.scale = (long) Math.pow(10, decimalPlaces);
    }

    /**
     * Empty for blank or malformed text, more decimals than configured, or an amount that does not
     * fit a long.
     */
    public OptionalLong parse(String text) {
        if (text == null || text.isBlank()) {
            return OptionalLong.empty();
        }
        Matcher matcher = AMOUNT.matcher(text.trim());
        if (!matcher.matches()) {
            return OptionalLong.empty();
        }
        String fraction = matcher.group(3) == null ? "" : matcher.group(3);
        if (fraction.length() > decimalPlaces) {
            return OptionalLong.empty();
        }
        try {
            long major = Long.parseLong(matcher.group(2));
            // Pads a short fraction: with 2 places "12.5" gives 5 * 10^(2-1) = 50, and 12 * 100 +
            // 50 = 1250.
            long minor = fraction.isEmpty() ? 0L : Long.parseLong(fraction) * (long) Math.pow(10, decimalPlaces - fraction.length());
            // A whole part too long for a long throws NumberFormatException, and a product or sum
            // past long range throws ArithmeticException; the catch turns both into empty.
            long amount = Math.addExact(Math.multiplyExact(major, scale), minor);
            return OptionalLong.of(matcher.group(1).isEmpty() ? amount : -amount);
        } catch (NumberFormatException | ArithmeticException exception) {
            return OptionalLong.empty();
        }
    }

    public String format(long minor) {
        long absolute = Math.abs(minor);
        String text = Long.toString(absolute / scale);
        if (decimalPlaces > 0) {
            text += "." + String.format("%0" + decimalPlaces + "d", absolute % scale);
        }
        // The sign goes before the symbol, and the singular noun is used only for exactly one
        // major unit: with 2 places and "$", 100 gives "$1.00 coin" and -5 gives "-$0.05 coins".
        return (minor < 0 ? "-" : "") + symbol + text + " " + (absolute == scale ? singular : plural);
    }
}
