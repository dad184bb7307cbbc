/*
 * A permission check passes when the sender holds the named permission or the plugin's admin
 * permission.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import org.bukkit.command.CommandSender;

final class PrankAccess {
    private PrankAccess() {
    }

    static boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("justaprankbro.admin");
    }
}
