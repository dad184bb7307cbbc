/*
 * Passes Paper and Bukkit game events to the service, which it fetches from the plugin each time,
 * and cancels an event when the matching should-hook returns true. Priorities set the order: the
 * command check runs at LOWEST and build checks at LOW, so they cancel before most other listeners
 * act. Capture runs at HIGHEST. Damage, break and theft recording runs at MONITOR, so it only sees
 * events that went through. The listener keeps no state beyond the plugin reference.
 */
package dev.thunder.minecraftplugins.stormcourts;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;
import io.papermc.paper.block.bed.BedEnterProblem;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Hands the game events to the service's custody, jail sleep, managed-world, capture and village
 * enforcement hooks. A hook that answers true cancels the event.
 */
public final class StormCourtsListener implements Listener {
    /**
     * Holds the plugin, not the service; every handler reaches the service through service().
     */
    private final StormCourtsPlugin plugin;

    public StormCourtsListener(StormCourtsPlugin plugin) {
        this.plugin = plugin;
    }

    private StormCourtsService service() {
        return plugin.service();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        service().handleJoin(event.getPlayer());
    }

    /** A failed try (NOT_SAFE or OTHER) in the prisoner's own cell bed becomes a forced sleep. */
    @EventHandler
    public void onBedEnter(PlayerBedEnterEvent event) {
        Player player = event.getPlayer();
        // A null problem means the bed entry itself succeeded.
        BedEnterProblem problem = event.enterAction().problem();
        if (problem == null) {
            // This handler has no ignoreCancelled, so it also sees failed tries; a successful
            // entry that another listener cancelled still earns no sleep credit.
            if (!event.isCancelled()) {
                service().handleJailSleepStart(player);
            }
        } else if (JailWorldRules.canForceSleepAfterFailure(problem)
                && service().shouldForceJailBedSleep(player, event.getBed().getLocation())) {
            service().forceJailBedSleep(player, event.getBed().getLocation());
        }
    }

    @EventHandler
    public void onBedLeave(PlayerBedLeaveEvent event) {
        // The service applies any earned credit before it drops the stored start time.
        service().handleJailSleepStop(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onSetSpawn(PlayerSetSpawnEvent event) {
        if (service().shouldPreventJailBedRespawn(event.getPlayer(), event.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Strips one leading slash and keeps the first word in lowercase, so "/Spawn home" gives
        // "spawn" and "/plugin:cmd x" gives "plugin:cmd".
        String label = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
        label = label.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if (service().shouldRestrictCommand(event.getPlayer(), label)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (service().shouldCancelBuild(event.getPlayer(), event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * With MONITOR and ignoreCancelled, a break already cancelled by onBreak in a custody world is
     * never recorded as village damage.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroken(BlockBreakEvent event) {
        Material material = event.getBlock().getType();
        // The detail reads like "broke oak_log"; the service skips materials on its ignored-damage
        // list.
        service().recordVillageDamage(event.getPlayer(), event.getBlock().getLocation(), material,
                "broke " + material.name().toLowerCase(Locale.ROOT));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (service().shouldCancelBuild(event.getPlayer(), event.getBlockPlaced().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (service().shouldCancelManagedWorldCreatureSpawn(event.getEntity(), event.getSpawnReason())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        // Creature spawns are left to onCreatureSpawn; this handler judges the other entity
        // spawns.
        if (!(event instanceof CreatureSpawnEvent) && service().shouldCancelManagedWorldEntitySpawn(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        if (service().shouldCancelManagedWorldTarget(event.getEntity(), event.getTarget())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        Entity victim = event.getEntity();
        // A cancelled hit returns before any recording, so a blocked mob hit or stray bounty arrow
        // credits no offense, kill or assist.
        if (service().shouldCancelManagedWorldMobDamage(damager, victim)
                || service().shouldCancelBountyProjectileDamage(damager, victim)) {
            event.setCancelled(true);
            return;
        }
        // Offenses, NPC kills and assists are only recorded for damage dealt directly by a player.
        if (!(damager instanceof Player player)) {
            return;
        }
        if (victim instanceof Villager || victim instanceof IronGolem) {
            boolean golem = victim instanceof IronGolem;
            service().recordVillageAttack(player, victim.getLocation(), golem, golem ? "attacked an iron golem" : "attacked a villager");
        }
        // Final damage lets the service credit the kill only when this hit brings the NPC's health
        // to zero or below.
        service().recordLinkedNpcKill(player, victim, event.getFinalDamage());
        if (victim instanceof Player target) {
            // The latest player to hit a wanted target becomes the assist that a later capture
            // credits.
            service().recordBountyAssist(player, target);
        }
    }

    /** Runs after the other damage checks, so only damage that would really land is turned into a capture. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // The service is only asked once the hit would reach the threshold: health 6.0, final
        // damage 5.0 and threshold 1.0 give 1.0, which qualifies. Without an active warrant the
        // service answers false and the damage lands.
        if (event.getEntity() instanceof Player player
                && player.getHealth() - event.getFinalDamage() <= service().captureHealthThreshold()
                && service().interceptDeathForCapture(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block explosions are judged by the exploding block's location, entity explosions by the
        // event location.
        if (service().shouldCancelManagedWorldExplosion(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (service().shouldCancelManagedWorldExplosion(event.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // A prisoner teleport to anywhere outside their assignment bounds, or with no destination,
        // is refused.
        if (service().shouldCancelTeleport(event.getPlayer(), event.getTo())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // For a prisoner leaving their bounds, the service itself teleports them back before the
        // move is cancelled.
        if (service().shouldCancelMove(event.getPlayer(), event.getTo())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // Only an active MUTE sentence blocks chat.
        if (service().shouldCancelChat(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /** Items taken out of a container (the view's top inventory) count as theft where it stands. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTake(InventoryClickEvent event) {
        Inventory clicked = event.getClickedInventory();
        InventoryAction action = event.getAction();
        // Counts only a player taking from a container view's top inventory that sits in the world
        // and is not another player's. The action must be a PICKUP variant or a shift-click move.
        if (!(event.getWhoClicked() instanceof Player player) || clicked == null || clicked != event.getView().getTopInventory()
                || clicked.getLocation() == null || clicked.getHolder() instanceof Player
                || !(action.name().startsWith("PICKUP") || action == InventoryAction.MOVE_TO_OTHER_INVENTORY)) {
            return;
        }
        ItemStack item = clicked.getItem(event.getSlot());
        if (item == null || item.getType().isAir()) {
            return;
        }
        // PICKUP_ONE takes 1 and PICKUP_HALF rounds up, so a stack of 5 gives 3; any other counted
        // action takes the whole stack.
        int count = action == InventoryAction.PICKUP_ONE ? 1
                : action == InventoryAction.PICKUP_HALF ? (item.getAmount() + 1) / 2 : item.getAmount();
        // The service appends the count to the detail, giving for example "took bread x3", and
        // scales theft points by it.
        service().recordVillageTheft(player, clicked.getLocation(), count, "took " + item.getType().name().toLowerCase(Locale.ROOT));
    }
}
