/*
 * Answers permission checks for players through an optional permissions API. The API class is
 * found by name, its provider is fetched from the Bukkit services manager, and its resolve(UUID,
 * String) method is called reflectively. If there is no registration or definite answer, or
 * reflection fails, the check falls back to the sender's own hasPermission. Non-player senders
 * always use hasPermission.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class ThunderPermsBlockLedgerBridge implements BlockLedgerPermissionBridge {
    @Override
    public boolean has(CommandSender sender, String permission) {
        if (sender instanceof Player player) {
            try {
                Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi");
                RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
                if (registration == null) {
                    return sender.hasPermission(permission);
                }
                Object provider = registration.getProvider();
                Method resolve = apiClass.getMethod("resolve", UUID.class, String.class);
                Object result = resolve.invoke(provider, player.getUniqueId(), permission);
                // Only a present Optional holding a Boolean counts as an answer; anything else
                // defers to Bukkit's check.
                if (result instanceof Optional<?> optional && optional.isPresent() && optional.get() instanceof Boolean allowed) {
                    return allowed;
                }
                return sender.hasPermission(permission);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return sender.hasPermission(permission);
            }
        }
        return sender.hasPermission(permission);
    }
}
