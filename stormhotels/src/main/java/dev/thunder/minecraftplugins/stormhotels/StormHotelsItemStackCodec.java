/*
 * Turns a claim-box item stack into Base64 text of its serializeAsBytes bytes, and back again with
 * deserializeBytes. Neither direction lets a runtime failure escape: it is logged as a warning and
 * becomes "" or an empty Optional. Encoding and decoding apply the same null, air and zero-amount
 * rules, so an empty stack never survives a round trip.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.Base64;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;

/**
 * Claim-box items as Base64 text of the stack's bytes.
 */
public final class StormHotelsItemStackCodec {

	private StormHotelsItemStackCodec() {
	}

	/**
	 * Air, empty stacks and failures become "".
	 */
	public static String encode(final ItemStack item, final Logger logger) {
		if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
			return "";
		}
		try {
			return Base64.getEncoder().encodeToString(item.serializeAsBytes());
		} catch (final RuntimeException exception) {
			logger.log(Level.WARNING, "Could not serialize StormHotels item stack.", exception);
			return "";
		}
	}

	public static Optional<ItemStack> decode(final String payload, final Logger logger) {
		if (payload == null || payload.isBlank()) {
			return Optional.empty();
		}
		try {
			final ItemStack item = ItemStack.deserializeBytes(Base64.getDecoder().decode(payload));
			// Decoded stacks are checked again, so a payload holding air or an empty stack still
			// comes back empty.
			return item == null || item.getType().isAir() || item.getAmount() <= 0 ? Optional.empty() : Optional.of(item);
		} catch (final RuntimeException exception) {
			logger.log(Level.WARNING, "Could not deserialize StormHotels item stack.", exception);
			return Optional.empty();
		}
	}

}
