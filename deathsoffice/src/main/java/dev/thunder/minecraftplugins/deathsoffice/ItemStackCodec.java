/*
 * Converts item stacks to and from Base64 text of their serialized bytes, using "" for no item.
 * Failures are logged rather than thrown. readable gives a short amount-and-material text for a
 * stored item record.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.Base64;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class ItemStackCodec {
    private ItemStackCodec() {
    }

    public static String encode(ItemStack item, Logger logger) {
        // Null, air or empty stacks become "", the same value a failed serialization returns.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return "";
        }
        try {
            return Base64.getEncoder().encodeToString(item.serializeAsBytes());
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Could not serialize Death's Office item stack.", exception);
            return "";
        }
    }

    public static Optional<ItemStack> decode(String payload, Logger logger) {
        if (payload == null || payload.isBlank()) {
            return Optional.empty();
        }
        try {
            // Invalid Base64 throws IllegalArgumentException, a RuntimeException, so it is logged
            // here like any unreadable payload.
            ItemStack item = ItemStack.deserializeBytes(Base64.getDecoder().decode(payload));
            return item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? Optional.empty() : Optional.of(item);
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Could not deserialize Death's Office item stack.", exception);
            return Optional.empty();
        }
    }

    public static String readable(DeathItemRecord item) {
        // Joins the amount and material key, giving text of the form "3x <material key>".
        return item.amount() + "x " + item.materialKey();
    }
}
