/*
 * Converts compact duration text into milliseconds, and dash-separated pairs into a range of two
 * durations. parseRangeMillis splits on the first dash and passes each side to parseMillis.
 * parseMillis scans number-unit tokens and sums them, returning empty on any malformed token or
 * overflow.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;

/** Parses compact durations such as {@code 30s}, {@code 5m}, {@code 12h}, {@code 7d}. */
public final class TimeParser {
  private TimeParser() {}

  /**
   * Both bounds are durations; a single duration gives a newest bound of 0.
   */
  public record TimeRange(long oldestDurationMillis, long newestDurationMillis) {}

  public static Optional<TimeRange> parseRangeMillis(String rawValue) {
    if (rawValue == null || rawValue.isBlank()) {
      return Optional.empty();
    }

    int separator = rawValue.indexOf('-');
    // With no dash, or a dash only at either end, the whole text is one duration, so "7d" gives
    // (604800000, 0).
    if (separator <= 0 || separator == rawValue.length() - 1) {
      return parseMillis(rawValue).stream()
          .mapToObj(duration -> new TimeRange(duration, 0L))
          .findFirst();
    }

    OptionalLong first = parseMillis(rawValue.substring(0, separator));
    OptionalLong second = parseMillis(rawValue.substring(separator + 1));
    if (first.isEmpty() || second.isEmpty()) {
      return Optional.empty();
    }
    // The sides may come in either order: "2h-30m" and "30m-2h" both give oldest 7200000 and
    // newest 1800000.
    long newestBound = Math.min(first.orElseThrow(), second.orElseThrow());
    long oldestBound = Math.max(first.orElseThrow(), second.orElseThrow());
    return Optional.of(new TimeRange(oldestBound, newestBound));
  }

  public static OptionalLong parseMillis(String rawValue) {
    if (rawValue == null || rawValue.isBlank()) {
      return OptionalLong.empty();
    }

    String input = rawValue.trim().toLowerCase(Locale.ROOT);
    long total = 0L;
    // Tokens may be run together or split by whitespace or commas, so "1h30m", "1h 30m" and
    // "1h,30m" all sum to 5400000.
    for (int index = 0; index < input.length(); ) {
      while (index < input.length() && Character.isWhitespace(input.charAt(index))) {
        index++;
      }
      if (index < input.length() && input.charAt(index) == ',') {
        index++;
        continue;
      }

      int numberStart = index;
      boolean decimal = false;
      while (index < input.length()) {
        char value = input.charAt(index);
        if (Character.isDigit(value)) {
          index++;
        } else if (value == '.') {
          if (decimal) {
            return OptionalLong.empty();
          }
          decimal = true;
          index++;
        } else {
          break;
        }
      }
      // Any character that cannot start a number, such as '-', fails the whole parse.
      if (numberStart == index) {
        return OptionalLong.empty();
      }

      double amount;
      try {
        amount = Double.parseDouble(input.substring(numberStart, index));
      } catch (NumberFormatException exception) {
        return OptionalLong.empty();
      }
      if (!Double.isFinite(amount) || amount <= 0.0D) {
        return OptionalLong.empty();
      }

      int unitStart = index;
      while (index < input.length() && Character.isLetter(input.charAt(index))) {
        index++;
      }
      String unit = input.substring(unitStart, index);
      long multiplier =
          switch (unit) {
            // A bare number counts as seconds; "m" means minutes, while "mo" is a 30-day month.
            case "", "s", "sec", "secs", "second", "seconds" -> 1_000L;
            case "m", "min", "mins", "minute", "minutes" -> 60_000L;
            case "h", "hr", "hrs", "hour", "hours" -> 3_600_000L;
            case "d", "day", "days" -> 86_400_000L;
            case "w", "week", "weeks" -> 604_800_000L;
            case "mo", "mon", "month", "months" -> 2_592_000_000L;
            case "y", "yr", "year", "years" -> 31_536_000_000L;
            default -> -1L;
          };
      // The bound is checked before multiplying, so the long product cannot overflow.
      if (multiplier < 0L || amount > Long.MAX_VALUE / (double) multiplier) {
        return OptionalLong.empty();
      }

      // Fractions are rounded, so "1.5s" gives 1500.
      long next = Math.round(amount * multiplier);
      if (next < 0L || total > Long.MAX_VALUE - next) {
        return OptionalLong.empty();
      }
      total += next;
    }
    // Text that sums to nothing, such as "," or "0.0001s", counts as invalid.
    return total == 0L ? OptionalLong.empty() : OptionalLong.of(total);
  }
}
