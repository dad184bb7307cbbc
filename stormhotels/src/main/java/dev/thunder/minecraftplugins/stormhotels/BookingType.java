/*
 * Names two booking kinds and parses free text into one, or into empty.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.Locale;
import java.util.Optional;

public enum BookingType {
	PREPAID,
	LEASE;

	public static Optional<BookingType> parse(final String raw) {
		if (raw == null) {
			return Optional.empty();
		}
		try {
			// Trims and upper-cases the text, so " lease " gives LEASE; an unknown name falls to
			// empty.
			return Optional.of(valueOf(raw.trim().toUpperCase(Locale.ROOT)));
		} catch (final IllegalArgumentException exception) {
			return Optional.empty();
		}
	}
}
