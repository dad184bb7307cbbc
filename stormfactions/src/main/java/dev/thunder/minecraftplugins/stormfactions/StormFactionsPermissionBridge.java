/*
 * Single-method permission check contract that the plugin publishes as a Bukkit service.
 */
package dev.thunder.minecraftplugins.stormfactions;

import org.bukkit.command.CommandSender;

public interface StormFactionsPermissionBridge {
    boolean hasPermission(CommandSender sender, String permission);
}
