package dev.thunder.minecraftplugins.stormparty;

import org.bukkit.command.CommandSender;

/**
 * Registered with Bukkit's ServicesManager by StormPartyPlugin, so other plugins can look it up.
 */
public interface StormPartyPermissionBridge {
    boolean hasPermission(CommandSender sender, String permission);
}
