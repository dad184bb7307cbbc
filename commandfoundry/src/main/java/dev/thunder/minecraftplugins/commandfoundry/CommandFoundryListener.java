/*
 * Routes player events to the plugin's service. It loads profiles and vanish state on join and
 * saves on quit and on death. It cancels teleport warmups on movement or damage and enforces
 * freeze, god mode, vanish and mute. It also mirrors commands to command-spy viewers and refills
 * unlimited items. Settings and service are fetched through the plugin on every event, so a reload
 * that replaces the settings object applies without re-registering the listener. Player work that
 * must happen after the event, or away from the async chat thread, is deferred through
 * PluginSchedulers.run.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

public final class CommandFoundryListener implements Listener {
    private final CommandFoundryPlugin plugin;

    public CommandFoundryListener(CommandFoundryPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The profile is fetched first, then personal state and vanish are applied, in that order.
        plugin.service().profile(event.getPlayer());
        plugin.service().applyPersonalState(event.getPlayer());
        plugin.service().applyVanishFor(event.getPlayer());
        // Each configured MOTD line is formatted and sent as its own message.
        for (String line : plugin.settings().messages().motd()) {
            event.getPlayer().sendMessage(MessageFormatter.message(plugin.settings(), line));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Last-seen is recorded before the save so the saved data includes it. The pending warmup
        // and the runtime vanish state are then dropped for the departing player.
        plugin.service().recordSeen(event.getPlayer());
        plugin.service().save();
        plugin.service().cancelWarmup(event.getPlayer().getUniqueId(), "&cTeleport cancelled.");
        plugin.service().forgetRuntimeVanishState(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        // On every world change the player's own vanish state is re-applied first, and then
        // applyVanishFor runs.
        plugin.service().applyVanish(event.getPlayer(), plugin.service().isVanished(event.getPlayer().getUniqueId()));
        plugin.service().applyVanishFor(event.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // This runs through the scheduler instead of inside the event, because Bukkit fires the
        // respawn event before the respawn completes.
        PluginSchedulers.run(plugin, () -> plugin.service().applyVanish(event.getPlayer(), plugin.service().isVanished(event.getPlayer().getUniqueId())));
    }

    /**
     * This handler and the three below pass the used material to replenishUnlimited.
     * ignoreCancelled skips actions that another handler already blocked.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        replenishUnlimited(event.getPlayer(), event.getItemInHand().getType());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        // An interaction with an empty hand carries no item, so there is nothing to refill.
        if (item != null) {
            replenishUnlimited(event.getPlayer(), item.getType());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        replenishUnlimited(event.getPlayer(), event.getItem().getType());
    }

    @EventHandler(ignoreCancelled = true)
    public void onShootBow(EntityShootBowEvent event) {
        // Only players are refilled, and a shot that consumed no item is skipped.
        if (event.getEntity() instanceof Player player && event.getConsumable() != null) {
            replenishUnlimited(player, event.getConsumable().getType());
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // A move that stays inside the same block returns early. For example, x 10.2 to 10.8 with
        // the same y and z is block 10 both times. As a result, turning the head or shifting
        // within a block neither cancels a warmup nor is blocked by freeze.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }
        // The warmup check runs before the freeze check, so a frozen player's block-changing move
        // is cancelled and may still end a warmup.
        plugin.service().cancelWarmupForMove(event.getPlayer(), event.getTo());
        if (plugin.service().isFrozen(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // God mode cancels all damage to the player and returns before the warmup check, so damage
        // to a god-mode player never interrupts a teleport warmup.
        if (plugin.service().god(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        plugin.service().cancelWarmupForDamage(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVanishedTargeted(EntityTargetLivingEntityEvent event) {
        // Mobs cannot lock onto a vanished player: the target event is cancelled and the target
        // cleared.
        if (event.getTarget() instanceof Player player && plugin.service().isVanished(player.getUniqueId())) {
            event.setCancelled(true);
            event.setTarget(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVanishedEntityDamage(EntityDamageByEntityEvent event) {
        // Entity damage to a vanished player is cancelled and zeroed. HIGHEST priority lets this
        // handler run after lower-priority handlers have acted.
        if (event.getEntity() instanceof Player player && plugin.service().isVanished(player.getUniqueId())) {
            event.setCancelled(true);
            event.setDamage(0.0D);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // The player's position at death is remembered for /back only when deathBack is enabled,
        // and it is saved at once.
        if (plugin.settings().teleports().deathBack()) {
            plugin.service().rememberBack(event.getEntity());
            plugin.service().save();
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Every non-cancelled teleport, including teleports from other plugins, is handed to the
        // service along with its origin, destination and cause.
        plugin.service().rememberBackForExternalTeleport(event.getPlayer(), event.getFrom(), event.getTo(), event.getCause());
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Chat can arrive off the main thread, so this uses the cached punishment lookup and
        // defers the reply through the scheduler.
        if (plugin.service().activePunishmentCached(player.getUniqueId(), PunishmentType.MUTE).isPresent()) {
            event.setCancelled(true);
            PluginSchedulers.run(plugin, () -> player.sendMessage(MessageFormatter.message(plugin.settings(), "&cYou are muted.")));
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();
        // A muted player is blocked only for commands that the moderation settings match as muted.
        // All other commands continue to the spy step.
        if (plugin.service().activePunishmentCached(player.getUniqueId(), PunishmentType.MUTE).isPresent()
                && plugin.settings().moderation().mutedCommand(message)) {
            event.setCancelled(true);
            player.sendMessage(MessageFormatter.message(plugin.settings(), "&cYou are muted."));
            return;
        }
        // Commands matched as secret are never shown to command spy. Everything else is redacted
        // once, before the viewer loop.
        if (plugin.settings().moderation().secretCommand(message)) {
            return;
        }
        String redacted = SensitiveTextRedactor.redact(message);
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // The sender never receives an echo of their own command.
            if (viewer.equals(player)) {
                continue;
            }
            // A viewer sees the command if their profile has command spy on or they hold the
            // always permission. profile(viewer) runs for every online player on each command.
            boolean enabled = plugin.service().profile(viewer).commandSpy()
                    || plugin.service().hasPermission(viewer, "commandfoundry.commandspy.always");
            if (enabled) {
                viewer.sendMessage(MessageFormatter.message(plugin.settings(), "&8[CommandSpy] &7" + player.getName() + ": " + redacted));
            }
        }
    }

    private void replenishUnlimited(Player player, Material material) {
        // AIR is never refilled, and only materials the service reports as unlimited for this
        // player go on.
        if (material == Material.AIR || !plugin.service().unlimited(player, material)) {
            return;
        }
        // The refill is deferred so it runs after the event has used up the item.
        PluginSchedulers.run(plugin, () -> {
            // Only the first matching stack in the storage slots is topped up to its max size. If
            // none remains, a new full stack is added. For example, placing the last block of a
            // stack leaves no match, so a fresh stack of 64 is added.
            for (ItemStack item : player.getInventory().getStorageContents()) {
                if (item != null && item.getType() == material) {
                    item.setAmount(item.getMaxStackSize());
                    return;
                }
            }
            player.getInventory().addItem(new ItemStack(material, material.getMaxStackSize()));
        });
    }
}
