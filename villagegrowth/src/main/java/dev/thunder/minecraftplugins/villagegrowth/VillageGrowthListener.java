/*
 * Routes server events to VillageGrowthService. MONITOR handlers watch villager spawns, deaths,
 * breeding, transforms and player arrivals, and queue service.scanAndPlan. HIGH handlers cancel or
 * trim events to shield villagers from hostile mobs, keep owned support blocks and their items in
 * place, and restrict owned transport boats. The NORMAL interaction handlers run the
 * template-selection wand and open or refresh growth trades, and closing a villager inventory
 * strips the growth trades again. The only mutable state is blockedWorldCleanupQueued, which
 * merges repeated blocked-world cleanup requests into one delayed task.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.villagememory.BlockPos;

import io.papermc.paper.event.player.PlayerPurchaseEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class VillageGrowthListener implements Listener {
    private final VillageGrowthPlugin plugin;
    private final VillageGrowthService service;
    /**
     * True from the moment a blocked-world cleanup is scheduled until that task starts. Requests
     * in between are dropped, so a burst of chunk loads in a blocked world yields one cleanup
     * call.
     */
    private boolean blockedWorldCleanupQueued;

    public VillageGrowthListener(VillageGrowthPlugin plugin, VillageGrowthService service) {
        this.plugin = plugin;
        this.service = service;
    }

    /**
     * Join, world change and teleport use the 40-tick delayed plan, which is about two seconds at
     * 20 ticks per second, so the scan runs after the player has arrived rather than inside the
     * event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        schedulePlanAfterChunkLoad();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        schedulePlanAfterChunkLoad();
    }

    /**
     * With ignoreCancelled, a teleport cancelled by an earlier listener schedules no scan.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        schedulePlanAfterChunkLoad();
    }

    /**
     * The same CreatureSpawnEvent also reaches onHostileCreatureSpawn at HIGH. That runs earlier,
     * so a spawn it cancels never triggers a plan here.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (event.getEntity() instanceof Villager) {
            schedulePlan();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent event) {
        if (service.isBlockedWorld(event.getWorld().getName())) {
            scheduleBlockedWorldCleanup();
        }
    }

    /**
     * Chunk loads are frequent, so cleanup is queued only when the world is blocked and the
     * service reports growth records for blocked worlds.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (service.isBlockedWorld(event.getWorld().getName()) && service.hasBlockedWorldGrowthRecords()) {
            scheduleBlockedWorldCleanup();
        }
    }

    /**
     * HIGH priority decides cancellation before any MONITOR listener, such as onCreatureSpawn,
     * sees the event.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onHostileCreatureSpawn(CreatureSpawnEvent event) {
        if (service.shouldCancelHostileSpawn(event.getEntity(), event.getSpawnReason())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onHostileTargetVillager(EntityTargetLivingEntityEvent event) {
        if (!(event.getTarget() instanceof Villager villager)) {
            return;
        }
        // handleBlockedHostileVillagerAttack is called only after the target change is actually
        // cancelled.
        if (service.shouldBlockHostileVillagerAttack(event.getEntity(), villager)) {
            event.setCancelled(true);
            service.handleBlockedHostileVillagerAttack(event.getEntity(), villager);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onHostileDamageVillager(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        // A projectile is judged by its shooter. For example, an arrow shot by a mob is checked
        // against that mob, not against the arrow entity.
        Entity hostile = hostileAttacker(event.getDamager());
        if (hostile == null) {
            return;
        }
        if (service.shouldBlockHostileVillagerAttack(hostile, villager)) {
            event.setCancelled(true);
            // Cancelling the damage leaves the projectile alive, so it is removed here as well.
            if (event.getDamager() instanceof Projectile projectile) {
                projectile.remove();
            }
            service.handleBlockedHostileVillagerAttack(hostile, villager);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onProtectedVillagerDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        // The damager stays null for damage with no entity source, such as falling or fire. The
        // service then decides from the cause and the final damage alone.
        Entity damager = event instanceof EntityDamageByEntityEvent damageByEntity
                ? damageByEntity.getDamager()
                : null;
        if (service.handleProtectedVillagerDamage(villager, damager, event.getCause(), event.getFinalDamage())) {
            event.setCancelled(true);
            if (damager instanceof Projectile projectile) {
                projectile.remove();
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVillagerDeath(EntityDeathEvent event) {
        // No ignoreCancelled, so the death is recorded as soon as this MONITOR handler sees it,
        // and a plan is queued because the population shrank.
        if (event.getEntity() instanceof Villager villager) {
            service.recordVillagerDeath(villager);
            schedulePlan();
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onEntityBreed(EntityBreedEvent event) {
        if (event.getEntity() instanceof Villager) {
            schedulePlan();
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onEntityTransform(EntityTransformEvent event) {
        // Both sides are checked. A villager turning into something else is recorded, and any
        // transform whose result is a villager triggers a replan.
        if (event.getEntity() instanceof Villager villager) {
            service.recordVillagerTransform(villager, event.getTransformReason());
        }
        if (event.getTransformedEntity() instanceof Villager) {
            schedulePlan();
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent can fire once per hand, so only the main hand is handled. This stops
        // one click from acting twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (service.isTemplateSelectionWand(event.getItem())) {
            // Any wand use is cancelled first, even when the later checks fail, so the wand never
            // breaks or uses the clicked block.
            event.setCancelled(true);
            if (!event.getPlayer().hasPermission("villagegrowth.admin.template-select")) {
                send(event.getPlayer(), plugin.settings().messages().noPermission());
                return;
            }
            // The clicked block is null for air clicks. The player is told to click a block
            // instead.
            if (event.getClickedBlock() == null) {
                send(event.getPlayer(), "&cClick a block to set a template position.");
                return;
            }
            int point;
            Action action = event.getAction();
            // Left click on a block sets position 1 and right click sets position 2. Other actions
            // return without a message.
            if (action == Action.LEFT_CLICK_BLOCK) {
                point = 1;
            } else if (action == Action.RIGHT_CLICK_BLOCK) {
                point = 2;
            } else {
                return;
            }
            BlockPos position = service.setTemplateSelection(event.getPlayer(), point, event.getClickedBlock());
            send(event.getPlayer(), "&aTemplate pos" + point + " set to &f" + position.worldName()
                    + " " + position.x() + "," + position.y() + "," + position.z() + "&a.");
            service.previewTemplateSelection(event.getPlayer());
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // The boat check runs before the hand filter, so off-hand clicks on an owned boat are
        // blocked too for players without the cleanup permission.
        if (service.isOwnedTransportBoat(event.getRightClicked())
                && !event.getPlayer().hasPermission("villagegrowth.admin.cleanup")) {
            event.setCancelled(true);
            return;
        }
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!(event.getRightClicked() instanceof AbstractVillager villager)) {
            return;
        }
        // When the service opens its own growth trade, the vanilla interaction is cancelled.
        // Otherwise the villager's growth trades are refreshed and the event continues normally.
        if (service.openGrowthTradeIfNeeded(event.getPlayer(), villager)) {
            event.setCancelled(true);
            return;
        }
        service.refreshGrowthTrades(villager);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onVehicleEnter(VehicleEnterEvent event) {
        // Only villagers may enter an owned transport boat; any other entity, players included, is
        // refused.
        if (service.isOwnedTransportBoat(event.getVehicle()) && !(event.getEntered() instanceof Villager)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        // Owned transport boats cannot be destroyed by any cause that fires this event.
        if (service.isOwnedTransportBoat(event.getVehicle())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerTrade(PlayerPurchaseEvent event) {
        service.handleGrowthTrade(event);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        // Pairs with refreshGrowthTrades. Growth trades are stripped whenever an inventory held by
        // a villager closes.
        if (event.getInventory().getHolder() instanceof AbstractVillager villager) {
            service.stripGrowthTrades(villager);
        }
    }

    /**
     * Non-owned blocks are ignored. With protection on, a player lacking the cleanup permission is
     * stopped. Otherwise the break is allowed, and when removeSupportDrops is set it drops no
     * items.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!service.isOwnedSupport(event.getBlock())) {
            return;
        }
        if (service.protectOwnedSupports() && !event.getPlayer().hasPermission("villagegrowth.admin.cleanup")) {
            event.setCancelled(true);
            return;
        }
        if (service.removeSupportDrops()) {
            event.setDropItems(false);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onBlockBreakMonitor(BlockBreakEvent event) {
        // Record removal waits for the final cancel decision, so a support left standing stays
        // tracked.
        if (service.isOwnedSupport(event.getBlock())) {
            service.removeOwnedSupport(event.getBlock());
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        // Cancelling physics keeps a protected support from being updated or popped off by changes
        // next to it.
        if (service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (service.protectOwnedSupports() || service.removeSupportDrops()) {
            // Owned supports are removed from the explosion's block list, so the explosion does
            // not destroy them. This applies when either protection or drop removal is enabled.
            event.blockList().removeIf(service::isOwnedSupport);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (service.protectOwnedSupports() || service.removeSupportDrops()) {
            event.blockList().removeIf(service::isOwnedSupport);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockFromTo(BlockFromToEvent event) {
        // Both the source and the destination are checked, so liquid neither flows out of nor into
        // an owned support position.
        if (service.protectOwnedSupports()
                && (service.isOwnedSupport(event.getBlock()) || service.isOwnedSupport(event.getToBlock()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (!service.protectOwnedSupports()) {
            return;
        }
        // Every block the piston moves is checked, along with the block it would be pushed into.
        // Touching any owned support cancels the whole move.
        boolean owned = event.getBlocks().stream()
                .anyMatch(block -> service.isOwnedSupport(block)
                        || service.isOwnedSupport(block.getRelative(event.getDirection())));
        if (owned) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (!service.protectOwnedSupports()) {
            return;
        }
        // Uses the same check as extend. The direction comes from the event, and the whole retract
        // is cancelled when any owned support is involved.
        boolean owned = event.getBlocks().stream()
                .anyMatch(block -> service.isOwnedSupport(block)
                        || service.isOwnedSupport(block.getRelative(event.getDirection())));
        if (owned) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockBurn(BlockBurnEvent event) {
        if (service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockFade(BlockFadeEvent event) {
        if (service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockForm(BlockFormEvent event) {
        if (service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockSpread(BlockSpreadEvent event) {
        if (service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockDropItem(BlockDropItemEvent event) {
        // Besides cancelling, each item entity in the event's list is removed, so nothing from an
        // owned support lands in the world.
        if (service.removeSupportDrops() && service.isOwnedSupport(event.getBlock())) {
            event.setCancelled(true);
            event.getItems().forEach(item -> item.remove());
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onItemSpawn(ItemSpawnEvent event) {
        // Item spawns judged protected support items by location and type are cancelled. Every
        // other spawned item is passed to recordResourceDrop.
        if (service.isProtectedSupportItem(event.getLocation(), event.getEntity().getItemStack().getType())) {
            event.setCancelled(true);
            return;
        }
        service.recordResourceDrop(event.getEntity());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        service.recordResourceDrop(event.getItemDrop());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // A protected support item is refused to every entity, and its item entity is deleted so
        // it cannot be picked up later.
        if (service.isProtectedSupportItem(event.getItem().getLocation(), event.getItem().getItemStack().getType())) {
            event.setCancelled(true);
            event.getItem().remove();
            return;
        }
        // A villager pickup that collectSupplyPickup accepts is cancelled, so the normal pickup
        // does not happen as well.
        if (event.getEntity() instanceof Villager villager
                && service.collectSupplyPickup(villager, event.getItem())) {
            event.setCancelled(true);
        }
    }

    private void schedulePlan() {
        // Defers scanAndPlan through PluginSchedulers instead of running it inside the event
        // handler.
        PluginSchedulers.run(plugin, service::scanAndPlan);
    }

    private void schedulePlanAfterChunkLoad() {
        PluginSchedulers.runLater(plugin, service::scanAndPlan, 40L);
    }

    /**
     * The flag is cleared inside the task before cleanup runs. A request made while cleanup is
     * working therefore queues one more task instead of being lost.
     */
    private void scheduleBlockedWorldCleanup() {
        if (blockedWorldCleanupQueued) {
            return;
        }
        blockedWorldCleanupQueued = true;
        PluginSchedulers.runLater(plugin, () -> {
            blockedWorldCleanupQueued = false;
            service.cleanupBlockedWorldGrowth();
        }, 1L);
    }

    private Entity hostileAttacker(Entity damager) {
        // A projectile with an entity shooter resolves to that shooter. A projectile whose shooter
        // is not an entity, and any direct attacker, is returned unchanged.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    private void send(Player player, String message) {
        // The configured prefix is prepended before parsing, so ampersand colour codes in both the
        // prefix and the message become formatting.
        player.sendMessage(component(plugin.settings().messages().prefix() + message));
    }

    private Component component(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }
}
