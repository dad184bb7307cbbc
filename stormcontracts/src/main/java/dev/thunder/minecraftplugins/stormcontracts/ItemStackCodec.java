/*
 * Converts Bukkit item stacks to and from Base64 text of their byte serialization, so items can be
 * kept as payload strings, and builds a short readable label. Null or air items encode to an empty
 * string, and a blank or undecodable payload decodes to an empty Optional. Failures on either side
 * are logged as warnings instead of being thrown.
 */
package dev.thunder.minecraftplugins.stormcontracts;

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
        if (item == null || item.getType().isAir()) {
            return "";
        }
        try {
            // On failure the method returns "", which decode treats as no item.
            return Base64.getEncoder().encodeToString(item.serializeAsBytes());
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Could not serialize StormContracts item stack.", exception);
            return "";
        }
    }

    public static Optional<ItemStack> decode(String payload, Logger logger) {
        if (payload == null || payload.isBlank()) {
            return Optional.empty();
        }
        try {
            ItemStack item = ItemStack.deserializeBytes(Base64.getDecoder().decode(payload));
            // A stack that deserializes to AIR is treated as absent.
            return item == null || item.getType() == Material.AIR ? Optional.empty() : Optional.of(item);
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Could not deserialize StormContracts item stack.", exception);
            return Optional.empty();
        }
    }

    public static String readable(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "air";
        }
        // E.g. three diamonds give "3x diamond", since asMinimalString drops the minecraft
        // namespace.
        return item.getAmount() + "x " + item.getType().key().asMinimalString();
    }
}
