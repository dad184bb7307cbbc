/*
 * Bukkit event listener that passes block, item, trade and inventory events to a
 * VillageMemoryService, which holds all of the state. At HIGH priority, handlers ask the service
 * whether a block is an owned support. Depending on protectOwnedSupports and removeSupportDrops,
 * they then cancel the event, drop supports from explosion lists or suppress their drops. At
 * MONITOR priority, only outcomes that stayed uncancelled are recorded, such as placements,
 * breaks, trades and item removals from containers. Villager interactions can open a repair trade
 * instead of the normal screen, and closing a villager inventory strips those repair trades again.
 */
package dev.thunder.minecraftplugins.villagememory;

import io.papermc.paper.event.player.PlayerTradeEvent;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public final class VillageMemoryListener implements Listener {
    private final VillageMemoryService service;

    public VillageMemoryListener(VillageMemoryService service) {
        this.service = service;
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onBlockPlace(BlockPlaceEvent event) {
        // MONITOR with ignoreCancelled means only placements that actually went through are
        // recorded.
        service.recordPlacedBlock(event.getPlayer(), event.getBlockPlaced());
    }

    /**
     * Runs at HIGH, before onBlockBreakMonitor, which calls removeOwnedSupport once the break is
     * final. Without the admin permission an owned support cannot be broken while
     * protection is on.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        // Non-support blocks pass through untouched here; they are recorded later in
        // onBlockBreakMonitor.
        if (!service.isOwnedSupport(event.getBlock())) {
            return;
        }
        if (service.protectOwnedSupports() && !event.getPlayer().hasPermission("villagememory.admin")) {
            event.setCancelled(true);
            return;
        }
        // The block still breaks, but the items it would drop are suppressed.
        if (service.removeSupportDrops()) {
            event.setDropItems(false);
        }
        // Reached only when the break may go ahead: by an admin, or with protection off.
    }

    /**
     * Owned supports are released here and other blocks are recorded, and only if the
     * break was not cancelled.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onBlockBreakMonitor(BlockBreakEvent event) {
        // Because of ignoreCancelled, a break cancelled in onBlockBreak never reaches this point,
        // so a protected support stays registered.
        if (service.isOwnedSupport(event.getBlock())) {
            service.removeOwnedSupport(event.getBlock());
        } else {
            service.recordBrokenBlock(event.getPlayer(), event.getBlock());
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        // Cancelling physics updates on an owned support keeps neighbouring changes from updating
        // it while protection is on.
        if (service.protectOwnedSupports() && service.isOwnedSupport(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Either flag is enough, because taking supports out of the list both leaves them standing
        // and stops their explosion drops; so with only removeSupportDrops on, supports still
        // survive explosions.
        if (service.protectOwnedSupports() || service.removeSupportDrops()) {
            event.blockList().removeIf(service::isOwnedSupport);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Same filtering as onBlockExplode, for explosions caused by entities.
        if (service.protectOwnedSupports() || service.removeSupportDrops()) {
            event.blockList().removeIf(service::isOwnedSupport);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockFromTo(BlockFromToEvent event) {
        // Both the source and the destination are checked, so liquid neither flows out of nor into
        // an owned support.
        if (service.protectOwnedSupports() && (service.isOwnedSupport(event.getBlock())
            || service.isOwnedSupport(event.getToBlock()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Each moved block and the block one step ahead in the push direction are checked, so a
        // piston can neither move a support nor push into one; any single match cancels the whole
        // push.
        if (service.protectOwnedSupports() && event.getBlocks().stream()
            .anyMatch(block -> service.isOwnedSupport(block)
                || service.isOwnedSupport(block.getRelative(event.getDirection())))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Same check as for extension, using each listed block and its neighbour in the event's
        // direction.
        if (service.protectOwnedSupports() && event.getBlocks().stream()
            .anyMatch(block -> service.isOwnedSupport(block)
                || service.isOwnedSupport(block.getRelative(event.getDirection())))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBlockBurn(BlockBurnEvent event) {
        // Burn, fade, form and spread are handled alike: while protection is on, any such change
        // to an owned support is cancelled.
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
    public void onBlockForm(org.bukkit.event.block.BlockFormEvent event) {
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
        // Cancelling stops the listed drops from entering the world, and each item entity is also
        // removed directly.
        if (service.removeSupportDrops() && service.isOwnedSupport(event.getBlock())) {
            event.setCancelled(true);
            event.getItems().forEach(item -> item.remove());
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onItemSpawn(ItemSpawnEvent event) {
        // The service decides from location and material; matching spawns are cancelled so support
        // items reaching the world by any path are blocked.
        if (service.isProtectedSupportItem(event.getLocation(), event.getEntity().getItemStack().getType())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Besides cancelling the pickup, the item entity is deleted so it cannot be picked up on a
        // later attempt.
        if (service.isProtectedSupportItem(event.getItem().getLocation(), event.getItem().getItemStack().getType())) {
            event.setCancelled(true);
            event.getItem().remove();
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.NORMAL)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // If the service opens a repair trade it returns true and the normal interaction is
        // cancelled; otherwise the villager's trades are refreshed before the default trade screen
        // opens.
        if (event.getRightClicked() instanceof AbstractVillager villager) {
            if (service.openRepairTradeIfNeeded(event.getPlayer(), villager)) {
                event.setCancelled(true);
            } else {
                service.refreshVillagerTrades(villager);
            }
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerTrade(PlayerTradeEvent event) {
        // Only trades that stayed uncancelled reach handleRepairTrade.
        service.handleRepairTrade(event);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-players, and clicks outside any inventory (null clicked inventory), are
        // ignored.
        if (!(event.getWhoClicked() instanceof org.bukkit.entity.Player player) || event.getClickedInventory() == null) {
            return;
        }
        org.bukkit.inventory.Inventory top = event.getView().getTopInventory();
        // Only clicks in the top inventory whose action takes items out count; shift-clicks from
        // the player's own inventory land in the bottom inventory and are skipped.
        if (!event.getClickedInventory().equals(top) || !removesFromContainer(event.getAction())) {
            return;
        }
        org.bukkit.inventory.InventoryHolder holder = top.getHolder();
        // Holders that are not block Containers, such as entity inventories, are not recorded.
        if (holder instanceof org.bukkit.block.Container container) {
            org.bukkit.block.Block block = container.getBlock();
            service.recordContainerTheft(player, block, "Removed item(s) from remembered village container.");
        }
    }

    /**
     * No ignoreCancelled, since close events cannot be cancelled; repair trades are stripped on
     * every villager inventory close.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof AbstractVillager villager) {
            service.stripRepairTrades(villager);
        }
    }

    /**
     * True for actions that take items out of the clicked slot; SWAP_WITH_CURSOR counts because
     * the slot's stack moves to the cursor, while PLACE_* actions fall to default and return
     * false.
     */
    private boolean removesFromContainer(InventoryAction action) {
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
}
