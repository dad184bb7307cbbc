/*
 * Turns short text such as "30m" or "2w" into a Duration, and returns empty for anything it cannot
 * read. The words perm, permanent and never give Duration.ZERO, which callers treat as no expiry.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

public final class DurationParser {
    private DurationParser() {
    }

    public static Optional<Duration> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.equals("perm") || value.equals("permanent") || value.equals("never")) {
            return Optional.of(Duration.ZERO);
        }

        // The last character is the unit and the rest must be a whole number: "15m" splits into 15
        // and 'm'. A single character leaves an empty number, which fails to parse and gives
        // empty.
        String amountPart = value.substring(0, value.length() - 1);
        char unit = value.charAt(value.length() - 1);
        long amount;
        try {
            amount = Long.parseLong(amountPart);
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }

        // Zero and negative amounts are rejected, so "0s" is not a duration while "perm" is.
        if (amount <= 0) {
            return Optional.empty();
        }

        return switch (unit) {
            case 's' -> Optional.of(Duration.ofSeconds(amount));
            case 'm' -> Optional.of(Duration.ofMinutes(amount));
            case 'h' -> Optional.of(Duration.ofHours(amount));
            case 'd' -> Optional.of(Duration.ofDays(amount));
            // A week counts as 7 days, so "2w" is 14 days.
            case 'w' -> Optional.of(Duration.ofDays(amount * 7));
            default -> Optional.empty();
        };
    }

    public static boolean looksLikeDuration(String raw) {
        return parse(raw).isPresent();
    }
}
