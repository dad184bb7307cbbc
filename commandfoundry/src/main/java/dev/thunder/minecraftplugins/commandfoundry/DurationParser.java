/*
 * Converts short duration text such as "30m" or "2d" to milliseconds and back, with 0 meaning
 * permanent in both directions.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.Locale;
import java.util.OptionalLong;

public final class DurationParser {

    private DurationParser() {
    }

    /**
     * Returns empty for blank, non-numeric, zero, negative or overflowing input, so 0 comes only
     * from the permanent keywords. Text with no unit letter counts as seconds: "90" gives 90000,
     * and "1w" gives 604800000.
     */
    public static OptionalLong parseMillis(String raw) {
        if (raw == null || raw.isBlank()) {
            return OptionalLong.empty();
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.equals("perm") || value.equals("permanent") || value.equals("forever")) {
            return OptionalLong.of(0L);
        }
        char suffix = value.charAt(value.length() - 1);
        String numberText = Character.isLetter(suffix) ? value.substring(0, value.length() - 1) : value;
        long multiplier = switch (suffix) {
            case 's' -> 1_000L;
            case 'm' -> 60_000L;
            case 'h' -> 3_600_000L;
            case 'd' -> 86_400_000L;
            case 'w' -> 604_800_000L;
            default -> 1_000L;
        };
        try {
            long amount = Long.parseLong(numberText);
            if (amount <= 0L) {
                return OptionalLong.empty();
            }
            // multiplyExact throws on overflow, and the catch turns that into empty.
            return OptionalLong.of(Math.multiplyExact(amount, multiplier));
        } catch (ArithmeticException | NumberFormatException exception) {
            return OptionalLong.empty();
        }
    }

    /**
     * Picks the largest unit that divides evenly: 5400000 is not whole hours, so it prints "90m".
     * Values that are not whole minutes print as seconds rounded down, at least 1, so 90500 gives
     * "90s" and 500 gives "1s".
     */
    public static String describeMillis(long millis) {
        if (millis <= 0L) {
            return "permanent";
        }
        long week = 604_800_000L;
        long day = 86_400_000L;
        long hour = 3_600_000L;
        long minute = 60_000L;
        if (millis % week == 0L) {
            return (millis / week) + "w";
        }
        if (millis % day == 0L) {
            return (millis / day) + "d";
        }
        if (millis % hour == 0L) {
            return (millis / hour) + "h";
        }
        if (millis % minute == 0L) {
            return (millis / minute) + "m";
        }
        return Math.max(1L, millis / 1_000L) + "s";
    }
}
