/*
 * Keeps each online player's permissions in step with stored data by calling the service on join,
 * world change and quit. When another plugin enables and the settings allow it, permissions are
 * reapplied to everyone online. Every handler runs at MONITOR priority, after other listeners have
 * seen the event.
 */
package dev.thunder.minecraftplugins.thunderperms;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginEnableEvent;

public final class ThunderPermsListener implements Listener {

    private final ThunderPermsPlugin plugin;

    public ThunderPermsListener(ThunderPermsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.service().attach(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.service().detach(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        plugin.service().attach(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(PluginEnableEvent event) {
        // The plugin's own enable event is skipped, because onEnable already applies to online
        // players.
        if (plugin.settings().reapplyOnPluginEnable() && event.getPlugin() != plugin) {
            plugin.service().applyAllOnline();
        }
    }
}
