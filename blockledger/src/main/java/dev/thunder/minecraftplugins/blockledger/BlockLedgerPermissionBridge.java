/*
 * Pluggable permission check that the plugin registers as a service.
 */
package dev.thunder.minecraftplugins.blockledger;

import org.bukkit.command.CommandSender;

public interface BlockLedgerPermissionBridge {
    boolean has(CommandSender sender, String permission);
}
