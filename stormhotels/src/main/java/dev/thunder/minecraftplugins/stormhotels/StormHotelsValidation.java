package dev.thunder.minecraftplugins.stormhotels;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

public final class StormHotelsValidation {

	/**
	 * Ids are YAML keys and are joined with "/" in room keys, so only these characters pass.
	 */
	private static final Pattern ID = Pattern.compile("[a-z0-9_-]{3,32}");

	private StormHotelsValidation() {
	}

	public static String normalizeId(final String raw) {
		return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
	}

	public static boolean validId(final String id) {
		return id != null && ID.matcher(id).matches();
	}

	/**
	 * Amenities are stored like ids; callers check the result with validId.
	 */
	public static String normalizeAmenity(final String raw) {
		return normalizeId(raw);
	}

	/**
	 * Reads "12h", "7d" or a bare day count; anything else, zero or negative gives empty.
	 */
	public static Optional<Duration> parseDuration(final String raw) {
		final String text = normalizeId(raw);
		if (text.isEmpty()) {
			return Optional.empty();
		}
		try {
			final char unit = text.charAt(text.length() - 1);
			if (unit == 'h') {
				return positive(Duration.ofHours(Long.parseLong(text.substring(0, text.length() - 1))));
			}
			if (unit == 'd') {
				return positive(Duration.ofDays(Long.parseLong(text.substring(0, text.length() - 1))));
			}
			return positive(Duration.ofDays(Long.parseLong(text)));
		} catch (final NumberFormatException | ArithmeticException exception) {
			return Optional.empty();
		}
	}

	private static Optional<Duration> positive(final Duration duration) {
		return duration.isNegative() || duration.isZero() ? Optional.empty() : Optional.of(duration);
	}

}
