/*
 * Defines two staff roles, of which only MANAGER grants management rights, and parses role names
 * leniently.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.Locale;
import java.util.Optional;

public enum HotelStaffRole {
	RECEPTIONIST,
	MANAGER;

	/**
	 * Only managers may manage the hotel next to its owner.
	 */
	public boolean canManage() {
		return this == MANAGER;
	}

	public static Optional<HotelStaffRole> parse(final String raw) {
		if (raw == null) {
			return Optional.empty();
		}
		try {
			// Case and surrounding spaces are ignored; an unknown name returns empty instead of
			// throwing.
			return Optional.of(valueOf(raw.trim().toUpperCase(Locale.ROOT)));
		} catch (final IllegalArgumentException exception) {
			return Optional.empty();
		}
	}
}
