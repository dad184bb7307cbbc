package dev.thunder.minecraftplugins.stormcourts;

import java.util.Base64;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Base64 codec for Bukkit item stacks. */
public final class ItemStackCodec {
    private ItemStackCodec() {
    }

    /**
     * Encodes a Bukkit item stack into a Base64 payload; empty for null, air or failure.
     */
    public static String encode(ItemStack item, Logger logger) {
        if (item == null || item.getType().isAir()) {
            return "";
        }
        try {
            // The empty string doubles as the null, air and failure result, and decode maps a
            // blank payload straight back to empty.
            return Base64.getEncoder().encodeToString(item.serializeAsBytes());
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Could not serialize StormCourts item stack.", exception);
            return "";
        }
    }

    /**
     * Decodes a Base64 payload produced by {@link #encode(ItemStack, Logger)}.
     */
    public static Optional<ItemStack> decode(String payload, Logger logger) {
        if (payload == null || payload.isBlank()) {
            return Optional.empty();
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, a RuntimeException, so bad
            // payloads are logged and give empty instead of propagating.
            ItemStack item = ItemStack.deserializeBytes(Base64.getDecoder().decode(payload));
            return item == null || item.getType() == Material.AIR ? Optional.empty() : Optional.of(item);
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Could not deserialize StormCourts item stack.", exception);
            return Optional.empty();
        }
    }
}
