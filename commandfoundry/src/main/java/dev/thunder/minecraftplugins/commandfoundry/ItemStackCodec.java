/*
 * Converts kit items to Base64 text and back, using empty text for no item and logging instead of
 * throwing on failure.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.Base64;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class ItemStackCodec {

    private ItemStackCodec() {
    }

    /**
     * Null and air both encode to empty text, which decode turns back into an empty Optional.
     */
    public static String encode(ItemStack item, Logger logger) {
        if (item == null || item.getType() == Material.AIR) {
            return "";
        }
        try {
            return Base64.getEncoder().encodeToString(item.serializeAsBytes());
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Could not encode kit item.", exception);
            return "";
        }
    }

    /**
     * Bad Base64 or undecodable bytes raise IllegalArgumentException, which is logged here; an
     * item that decodes to air is also dropped.
     */
    public static Optional<ItemStack> decode(String payload, Logger logger) {
        if (payload == null || payload.isBlank()) {
            return Optional.empty();
        }
        try {
            ItemStack item = ItemStack.deserializeBytes(Base64.getDecoder().decode(payload));
            if (item.getType() != Material.AIR) {
                return Optional.of(item);
            }
        } catch (IllegalArgumentException exception) {
            logger.log(Level.WARNING, "Could not decode kit item.", exception);
        }
        return Optional.empty();
    }
}
