/*
 * Connects Bukkit events to the NPC service. Joining, changing world and teleporting each schedule
 * a visibility resync for the player, and quitting makes the service forget that viewer. Damage to
 * a registered NPC is cancelled according to its record and the global setting, and NPC deaths go
 * to a death-loot controller backed by NpcLootPlanner. Hits on players who are not NPCs are
 * reported as threats against that owner, and right-clicks on NPCs go to the GUI, equipment
 * handling or trading. The remaining handlers keep blocks the service marks temporary from being
 * broken, dropped, exploded, burned, faded, spread, flowed, updated or pushed.
 */
package dev.thunder.minecraftplugins.npcs;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class NpcListener implements Listener {

    /**
     * Used on every event to reach the service, registry, settings, GUI and command.
     */
    private final NPCsPlugin plugin;
    private final NpcDeathLootController deathLootController;

    /**
     * plugin.service() must already be usable here, because the registry is read once while
     * building the loot controller.
     */
    public NpcListener(NPCsPlugin plugin) {
        this.plugin = plugin;
        this.deathLootController = new NpcDeathLootController(plugin.service().registry(), new NpcLootPlanner());
    }

    /**
     * MONITOR priority runs after other listeners have decided. The sync is scheduled 20 ticks
     * after the join rather than run inside the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        PluginSchedulers.runLater(plugin, () -> plugin.service().syncVisibilityFor(event.getPlayer()), 20L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        PluginSchedulers.runLater(plugin, () -> plugin.service().syncVisibilityFor(event.getPlayer()), 1L);
    }

    /**
     * ignoreCancelled means a cancelled teleport does not trigger a resync.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        PluginSchedulers.runLater(plugin, () -> plugin.service().syncVisibilityFor(event.getPlayer()), 1L);
    }

    /**
     * Nothing is scheduled here: the viewer is dropped from the service while the quit event is
     * still being handled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.service().forgetViewer(event.getPlayer());
    }

    /**
     * Entities that are not NPC records are left alone, and NPCs whose record marks them
     * vulnerable always take damage. Any other NPC is protected if the global invulnerable setting
     * is on or its record is protectedFromDamage. Example: with invulnerable=false and
     * protectedFromDamage=false, the event passes through unchanged.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNpcDamage(EntityDamageEvent event) {
        Optional<NpcRecord> record = plugin.service().registry().record(event.getEntity().getUniqueId());
        if (record.isEmpty()) {
            return;
        }
        if (record.orElseThrow().vulnerableToDamage()) {
            return;
        }
        if (!plugin.settings().invulnerable() && !record.orElseThrow().protectedFromDamage()) {
            return;
        }
        event.setCancelled(true);
        // The damage is also zeroed, so later handlers that read a cancelled event see no damage
        // amount.
        event.setDamage(0.0D);
    }

    /**
     * Both death events go to the same controller, each with the calling thread's
     * ThreadLocalRandom.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onNpcPlayerDeath(PlayerDeathEvent event) {
        deathLootController.applyLimitedDrops(event, ThreadLocalRandom.current());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onNpcEntityDeath(EntityDeathEvent event) {
        deathLootController.applyLimitedDrops(event, ThreadLocalRandom.current());
    }

    /**
     * Runs at MONITOR and skips cancelled events, so only damage that actually lands counts. A
     * victim that is itself an NPC record is not treated as an owner.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOwnerDamaged(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player owner)) {
            return;
        }
        if (plugin.service().registry().record(owner.getUniqueId()).isPresent()) {
            return;
        }
        plugin.service().recordOwnerThreat(owner, responsibleEntity(event.getDamager()));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // Bukkit fires this event once per hand. Handling only the main hand keeps one click from
        // being processed twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        plugin.service().registry().record(event.getRightClicked().getUniqueId()).ifPresent(record -> {
            // Checks run in a fixed order and the first one that handles the click wins. Sneaking
            // with npcs.gui or npcs.admin opens the management GUI before any equipment or trade
            // handling.
            if (event.getPlayer().isSneaking()
                    && (event.getPlayer().hasPermission("npcs.gui") || event.getPlayer().hasPermission("npcs.admin"))) {
                plugin.managementGui().open(event.getPlayer(), record);
                event.setCancelled(true);
                return;
            }
            // Equipment handling comes next. When it reports true, the click is consumed and no
            // trader is opened.
            if (plugin.npcCommand().handleEquipmentInteract(event.getPlayer(), record, event.getHand())) {
                event.setCancelled(true);
                return;
            }
            // Trading is the last option. If nothing handles the click, the event is left
            // uncancelled.
            if (plugin.service().openTrader(event.getPlayer(), record)) {
                event.setCancelled(true);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryBlockDamage(BlockDamageEvent event) {
        if (plugin.service().temporaryBlocks().isTemporaryBlock(event.getBlock())) {
            event.setCancelled(true);
            // Insta-break is turned off as well, so a player who could break the block in one hit
            // gets no break through.
            event.setInstaBreak(false);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryBlockBreak(BlockBreakEvent event) {
        if (plugin.service().temporaryBlocks().isTemporaryBlock(event.getBlock())) {
            event.setCancelled(true);
            // Drops and experience are cleared on top of the cancel, so nothing is produced if
            // another listener later un-cancels the break.
            event.setDropItems(false);
            event.setExpToDrop(0);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryBlockExplode(BlockExplodeEvent event) {
        // The explosion itself still happens. Temporary blocks are only removed from its block
        // list, so they survive while other blocks are destroyed.
        event.blockList().removeIf(block -> plugin.service().temporaryBlocks().isTemporaryBlock(block));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(block -> plugin.service().temporaryBlocks().isTemporaryBlock(block));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryBlockDrop(BlockDropItemEvent event) {
        if (plugin.service().temporaryBlocks().isTemporaryBlock(event.getBlock())) {
            event.setCancelled(true);
            // The item entities already created for the drop are removed, not just the event
            // cancelled.
            event.getItems().forEach(Entity::remove);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryBlockBurn(BlockBurnEvent event) {
        if (plugin.service().temporaryBlocks().isTemporaryBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryBlockFade(BlockFadeEvent event) {
        if (plugin.service().temporaryBlocks().isTemporaryBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryBlockSpread(BlockSpreadEvent event) {
        // Spreading is blocked whether the temporary block is the target or the source.
        if (plugin.service().temporaryBlocks().isTemporaryBlock(event.getBlock())
                || plugin.service().temporaryBlocks().isTemporaryBlock(event.getSource())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryFluidFlow(BlockFromToEvent event) {
        // Flow is blocked when fluid would leave a temporary block or enter one.
        if (plugin.service().temporaryBlocks().isTemporaryBlock(event.getBlock())
                || plugin.service().temporaryBlocks().isTemporaryBlock(event.getToBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryPhysics(BlockPhysicsEvent event) {
        if (plugin.service().temporaryBlocks().isTemporaryBlock(event.getBlock())
                || plugin.service().temporaryBlocks().isTemporaryBlock(event.getSourceBlock())) {
            event.setCancelled(true);
        }
    }

    /**
     * Blocks the push if any moved block is temporary, or if the block next to the piston in the
     * push direction is. That second check catches a piston with nothing to move that faces a
     * temporary block.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryPistonExtend(BlockPistonExtendEvent event) {
        if (event.getBlocks().stream().anyMatch(block -> plugin.service().temporaryBlocks().isTemporaryBlock(block))
                || plugin.service().temporaryBlocks().isTemporaryBlock(event.getBlock().getRelative(event.getDirection()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTemporaryPistonRetract(BlockPistonRetractEvent event) {
        if (event.getBlocks().stream().anyMatch(block -> plugin.service().temporaryBlocks().isTemporaryBlock(block))
                || plugin.service().temporaryBlocks().isTemporaryBlock(event.getBlock().getRelative(event.getDirection()))) {
            event.setCancelled(true);
        }
    }

    /**
     * Blames the shooter for projectiles fired by an entity. A projectile with a non-entity
     * shooter, such as a block source, or with no shooter is returned as the damager itself.
     */
    private Entity responsibleEntity(Entity damager) {
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }
}
