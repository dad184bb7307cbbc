/*
 * Converts item stacks to and from Base64 text of their serialized bytes, and builds
 * amount-independent fingerprints and short readable labels. Encoding returns "" for empty items
 * or a runtime failure; decoding returns an empty Optional when an IllegalArgumentException is
 * thrown, as for malformed Base64.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Base64;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * Serializes item stacks as Base64 text.
 */
public final class ItemStackCodec {
	private ItemStackCodec() {
	}

	public static String encode(ItemStack item) {
		if (item == null || item.isEmpty()) {
			return "";
		}
		try {
			return Base64.getEncoder().encodeToString(item.serializeAsBytes());
		} catch (RuntimeException exception) {
			return "";
		}
	}

	public static Optional<ItemStack> decode(String encoded) {
		if (encoded == null || encoded.isBlank()) {
			return Optional.empty();
		}
		try {
			return Optional.of(ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded)));
		} catch (IllegalArgumentException exception) {
			return Optional.empty();
		}
	}

	public static String fingerprint(ItemStack item) {
		if (item == null || item.isEmpty()) {
			return "";
		}
		// Setting the amount to 1 on a copy makes stacks that differ only in count encode
		// identically.
		ItemStack copy = item.clone();
		copy.setAmount(1);
		return encode(copy);
	}

	public static String readable(ItemStack item) {
		if (item == null || item.isEmpty()) {
			return "0 item(s)";
		}
		// Five diamonds give "5 diamond".
		return item.getAmount() + " " + item.getType().name().toLowerCase(Locale.ROOT);
	}
}
