/*
 * Captures an inventory's storage slots as a total amount per item fingerprint plus a single-item
 * prototype per fingerprint, so items can be rebuilt later from a key and an amount.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Compact inventory contents, counted per item fingerprint.
 */
public record InventorySnapshot(
		Map<String, Integer> counts,
		Map<String, ItemStack> prototypes
) {
	public static InventorySnapshot capture(Inventory inventory) {
		Map<String, Integer> counts = new TreeMap<>();
		Map<String, ItemStack> prototypes = new TreeMap<>();
		for (ItemStack item : inventory.getStorageContents()) {
			if (item == null || item.isEmpty()) {
				continue;
			}
			String key = ItemStackCodec.fingerprint(item);
			if (key.isBlank()) {
				continue;
			}
			// Stacks differing only in amount share a fingerprint, so stacks of 16 and 32 of one
			// item count as 48; the first stack seen supplies the prototype.
			counts.merge(key, item.getAmount(), Integer::sum);
			prototypes.computeIfAbsent(key, ignored -> item.asOne());
		}
		return new InventorySnapshot(Map.copyOf(counts), Map.copyOf(prototypes));
	}

	/**
	 * Returns null for an unknown key; the prototype is cloned before its amount is set.
	 */
	public ItemStack itemFor(String key, int amount) {
		ItemStack prototype = prototypes.get(key);
		if (prototype == null || prototype.isEmpty()) {
			return null;
		}
		ItemStack copy = prototype.clone();
		copy.setAmount(amount);
		return copy;
	}
}
