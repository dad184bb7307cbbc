/*
 * Connects Bukkit and Paper server events to VillageMemoryService, which holds all state and makes
 * every protection and recording decision. HIGH-priority handlers cancel events, or trim explosion
 * block lists, when they would harm a village block the service has not yet captured or a support
 * block it owns. MONITOR handlers with ignoreCancelled see only outcomes that survived that
 * filtering, and record placements, breaks, environmental damage and removals from containers.
 * Right-clicking a villager may open a repair trade, which a later purchase completes and closing
 * the window strips. Joins, chunk-crossing moves, chunk loads that hold villagers and villager
 * spawns each request village detection.
 */
package dev.thunder.minecraftplugins.villagememory;

import io.papermc.paper.event.player.PlayerPurchaseEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;

public final class VillageMemoryListener implements Listener {
    /**
     * The listener's only state; each handler delegates to it.
     */
    private final VillageMemoryService service;

    public VillageMemoryListener(VillageMemoryService service) {
        this.service = service;
    }

    /**
     * Runs at MONITOR with ignoreCancelled, so only placements that actually stand are recorded.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onBlockPlace(BlockPlaceEvent event) {
        service.recordPlacedBlock(event.getPlayer(), event.getBlockPlaced());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        // Checked before any permission test, so even holders of villagememory.admin cannot break
        // an uncaptured village block.
        if (service.shouldProtectUncapturedVillageBlock(event.getBlock())) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Component.text("VillageMemory is snapshotting this village before structure blocks can be damaged.", NamedTextColor.YELLOW));
            return;
        }
        // Ordinary blocks pass through here untouched and are recorded by the MONITOR handler
        // below.
        if (!service.isOwnedSupport(event.getBlock())) {
            return;
        }
        // Holders of villagememory.admin bypass support protection; the support is removed at
        // MONITOR once the break is final.
        if (service.protectOwnedSupports() && !event.getPlayer().hasPermission("villagememory.admin")) {
            event.setCancelled(true);
            return;
        }
        // Reached when support protection is off or the breaker is an admin: the break goes ahead,
        // but its drops can still be suppressed.
        if (service.removeSupportDrops()) {
            event.setDropItems(false);
        }
    }

    /**
     * ignoreCancelled means breaks cancelled above are never recorded. Owned supports are left out
     * of player break records, and their ownership record is removed here.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onBlockBreakMonitor(BlockBreakEvent event) {
        if (!service.isOwnedSupport(event.getBlock())) {
            service.recordBrokenBlock(event.getPlayer(), event.getBlock());
        } else {
            // Dropping the ownership record means later events at this position no longer treat it
            // as a support.
            service.removeOwnedSupport(event.getBlock());
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        // Cancelling the physics update keeps neighbouring block changes from altering or breaking
        // an owned support.
        if (service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Blocks removed from the list survive the blast. A support is spared when either
        // protection or drop removal is on, whereas a player break with only drop removal on still
        // destroys it.
        event.blockList().removeIf(block -> service.shouldProtectUncapturedVillageBlock(block)
                || ((service.protectOwnedSupports() || service.removeSupportDrops()) && service.isOwnedSupport(block)));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onBlockExplodeMonitor(BlockExplodeEvent event) {
        // Runs after the HIGH filter, so only blocks that are really destroyed are recorded.
        event.blockList().forEach(block -> service.recordObservedEnvironmentalDamage(block, "block-explosion"));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(block -> service.shouldProtectUncapturedVillageBlock(block)
                || ((service.protectOwnedSupports() || service.removeSupportDrops()) && service.isOwnedSupport(block)));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onEntityExplodeMonitor(EntityExplodeEvent event) {
        event.blockList().forEach(block -> service.recordObservedEnvironmentalDamage(block, "entity-explosion"));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockFromTo(BlockFromToEvent event) {
        // Cancels flow both out of and into a support position.
        if (service.protectOwnedSupports()
                && (service.isOwnedSupport(event.getBlock()) || service.isOwnedSupport(event.getToBlock()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Checks each moved block and the cell one step along the event's direction. For example,
        // an eastward push of blocks at x=10 and x=11 checks x=10, 11 and 12; a support at any of
        // them stops the whole piston.
        if (service.protectOwnedSupports() && event.getBlocks().stream()
                .anyMatch(block -> service.isOwnedSupport(block) || service.isOwnedSupport(block.getRelative(event.getDirection())))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (service.protectOwnedSupports() && event.getBlocks().stream()
                .anyMatch(block -> service.isOwnedSupport(block) || service.isOwnedSupport(block.getRelative(event.getDirection())))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockBurn(BlockBurnEvent event) {
        // Uncaptured village blocks are protected whatever the support setting is.
        if ((service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock()))
                || service.shouldProtectUncapturedVillageBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancelled burns never arrive here, so only real damage is recorded.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onBlockBurnMonitor(BlockBurnEvent event) {
        service.recordObservedEnvironmentalDamage(event.getBlock(), "burn");
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockFade(BlockFadeEvent event) {
        if ((service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock()))
                || service.shouldProtectUncapturedVillageBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onBlockFadeMonitor(BlockFadeEvent event) {
        service.recordObservedEnvironmentalDamage(event.getBlock(), "fade");
    }

    /**
     * Unlike burn and fade, forming has no MONITOR record.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockForm(BlockFormEvent event) {
        if ((service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock()))
                || service.shouldProtectUncapturedVillageBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockSpread(BlockSpreadEvent event) {
        if ((service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock()))
                || service.shouldProtectUncapturedVillageBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockDropItem(BlockDropItemEvent event) {
        // Cancelling alone is not relied on; the item entities from the event are removed as well.
        if (service.removeSupportDrops() && service.isOwnedSupport(event.getBlock())) {
            event.setCancelled(true);
            event.getItems().forEach(item -> item.remove());
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onItemSpawn(ItemSpawnEvent event) {
        // The service decides from the spawn location and the material, not from any link to a
        // particular block.
        if (service.isProtectedSupportItem(event.getLocation(), event.getEntity().getItemStack().getType())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        if (service.isProtectedSupportItem(event.getItem().getLocation(), event.getItem().getItemStack().getType())) {
            event.setCancelled(true);
            // The item entity is deleted too, so the pickup cannot simply be retried on the next
            // tick.
            event.getItem().remove();
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // This event fires once for each hand, so handling only the main hand processes each
        // right-click once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getRightClicked() instanceof AbstractVillager villager) {
            // A repair trade replaces the normal interaction, so the event is cancelled; otherwise
            // trades are refreshed and the vanilla trade window opens.
            if (service.openRepairTradeIfNeeded(event.getPlayer(), villager)) {
                event.setCancelled(true);
                return;
            }
            service.refreshVillagerTrades(villager);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerTrade(PlayerPurchaseEvent event) {
        // Receives every completed purchase; whether it is a repair trade is the service's
        // decision.
        service.handleRepairTrade(event);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onInventoryClick(InventoryClickEvent event) {
        // Non-player clickers and clicks outside any inventory (null clicked inventory) are
        // ignored.
        if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() == null) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        // Only removals from the top inventory count, so moving items from the player's own
        // inventory into a chest is not recorded.
        if (!event.getClickedInventory().equals(top) || !removesFromContainer(event.getAction())) {
            return;
        }
        // Only block containers such as chests have a block to attribute the removal to;
        // inventories with other holders are skipped.
        if (!(top.getHolder() instanceof Container container)) {
            return;
        }
        Block block = container.getBlock();
        service.recordContainerTheft(player, block, "Removed item(s) from remembered village container.");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        // InventoryCloseEvent cannot be cancelled, so no ignoreCancelled is needed; this undoes
        // whatever openRepairTradeIfNeeded added.
        if (event.getInventory().getHolder() instanceof AbstractVillager villager) {
            service.stripRepairTrades(villager);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        service.requestVillageDetectionSoon();
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // getTo can be null, and both worlds must be known before they can be compared.
        if (to == null || from.getWorld() == null || to.getWorld() == null) {
            return;
        }
        // Only re-detect when the player changes world or crosses a chunk border
        if (!from.getWorld().equals(to.getWorld())
                || (from.getBlockX() >> 4) != (to.getBlockX() >> 4)
                || (from.getBlockZ() >> 4) != (to.getBlockZ() >> 4)) {
            // The right shift by 4 turns block coordinates into chunk coordinates. For example, x
            // 15 to 16 gives chunks 0 to 1 and triggers; x -1 to 0 gives -1 to 0 because the
            // arithmetic shift floors.
            service.requestVillageDetectionSoon();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        // Only entities already in the chunk's entity list are seen, so a chunk without them
        // requests nothing.
        if (chunkContainsVillager(event.getChunk())) {
            service.requestVillageDetectionSoon();
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onEntitySpawn(EntitySpawnEvent event) {
        // Checks Villager, not AbstractVillager, so a wandering trader's spawn does not trigger
        // detection.
        if (event.getEntity() instanceof Villager) {
            service.requestVillageDetectionSoon();
        }
    }

    /**
     * For example, PLACE_ALL returns false while SWAP_WITH_CURSOR returns true, because the slot's
     * old item goes to the cursor.
     */
    private boolean removesFromContainer(InventoryAction action) {
        // These actions take an item out of the clicked slot into the cursor or the player's
        // inventory, or drop it. Every other action counts as no removal.
        return switch (action) {
            case PICKUP_ALL,
                 PICKUP_HALF,
                 PICKUP_ONE,
                 PICKUP_SOME,
                 MOVE_TO_OTHER_INVENTORY,
                 HOTBAR_MOVE_AND_READD,
                 HOTBAR_SWAP,
                 COLLECT_TO_CURSOR,
                 DROP_ALL_SLOT,
                 DROP_ONE_SLOT,
                 SWAP_WITH_CURSOR -> true;
            default -> false;
        };
    }

    /**
     * A linear scan that stops at the first villager; an empty chunk returns false.
     */
    private boolean chunkContainsVillager(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Villager) {
                return true;
            }
        }
        return false;
    }
}
