/*
 * Turns away banned players before they join. On the asynchronous pre-login event it asks the
 * service for a ban matching the connecting UUID and name. If one exists, it disallows the login
 * with a kick message showing reason, rating, ban id and a contest link built from that ban's
 * player access token.
 */
package dev.thunder.minecraftplugins.thunderbans;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

final class ThunderBansListener implements Listener {
    private final ThunderBansPlugin plugin;

    ThunderBansListener(ThunderBansPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs this handler before the other priorities, so handlers at higher
     * priorities already see the disallowed result.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // When the settings turn the plugin off, logins pass through without any ban lookup.
        if (!plugin.settings().enabled()) {
            return;
        }
        plugin.service().activeBan(event.getUniqueId(), event.getName()).ifPresent(ban -> event.disallow(
                AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                Component.text("You are banned from this server.", NamedTextColor.RED)
                        .append(Component.newline())
                        .append(Component.text("Reason: " + ban.reason(), NamedTextColor.GRAY))
                        .append(Component.newline())
                        .append(Component.text("Rating: " + ban.rating(), NamedTextColor.GRAY))
                        .append(Component.newline())
                        .append(Component.text("Ban ID: " + ban.id(), NamedTextColor.DARK_GRAY))
                        .append(Component.newline())
                        .append(Component.text("Contest: " + plugin.settings().web().playerUrl(plugin.service().playerAccessToken(ban)), NamedTextColor.AQUA))
        ));
    }
}
