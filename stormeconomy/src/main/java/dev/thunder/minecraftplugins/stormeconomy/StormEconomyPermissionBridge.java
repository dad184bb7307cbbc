package dev.thunder.minecraftplugins.stormeconomy;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.CommandSender;

/**
 * The permission check StormEconomy registers as a service for other plugins.
 */
public interface StormEconomyPermissionBridge {
    boolean hasPermission(CommandSender sender, String permission);

    Optional<Boolean> resolve(UUID playerId, String permission, String worldName);
}
