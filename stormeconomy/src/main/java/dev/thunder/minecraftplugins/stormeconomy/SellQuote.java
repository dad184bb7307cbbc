/*
 * Result of pricing a sale. Failures carry only a message, with zero totals and an empty map;
 * successes carry an empty message and an unmodifiable copy of the sold items, which rejects null
 * keys or values.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.Map;

import org.bukkit.Material;

public record SellQuote(boolean success, String message, long totalMinor, int itemCount, Map<Material, Integer> soldItems) {
    public static SellQuote failure(String message) {
        return new SellQuote(false, message, 0L, 0, Map.of());
    }

    public static SellQuote success(long totalMinor, int itemCount, Map<Material, Integer> soldItems) {
        return new SellQuote(true, "", totalMinor, itemCount, Map.copyOf(soldItems));
    }
}
