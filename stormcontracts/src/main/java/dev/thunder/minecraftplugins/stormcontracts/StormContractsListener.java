/*
 * Turns game activity into contract progress and routes inventory and chat input to the plugin's
 * GUI. Block breaks, crafts, pickups and mob kills each call plugin.service().credit with an
 * objective type, a target made from the material or entity key in minimal form (so vanilla keys
 * drop their namespace) and an amount. Player kills go through creditPlayerKill instead. Progress
 * handlers run at MONITOR, so they only observe the final outcome of an event. The chat handler
 * runs at LOWEST so a prompt answer is cancelled before later listeners see it.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Credits tracked objectives from game activity and hands GUI input to StormContractsGui.
 * DELIVER_ITEM is taken on submit and CAPTURE_PLAYER is credited by StormCourts.
 */
public final class StormContractsListener implements Listener {
    /**
     * Used on every event to reach the current service and GUI; neither is stored in this
     * listener.
     */
    private final StormContractsPlugin plugin;

    public StormContractsListener(StormContractsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Each broken block counts as one unit of its material.
        plugin.service().credit(event.getPlayer(), ContractObjectiveType.MINE_BLOCK,
                event.getBlock().getType().key().asMinimalString(), 1D);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // The recipe result describes a single craft, so its amount is the per-batch output.
        ItemStack result = event.getRecipe().getResult();
        // Clickers that are not players and recipes whose result is air earn no credit.
        if (event.getWhoClicked() instanceof Player player && result != null && !result.getType().isAir()) {
            double amount = result.getAmount();
            // A shift-click crafts several batches at once, so the per-batch amount is scaled by
            // the estimated batch count.
            if (event.isShiftClick()) {
                amount *= shiftCraftBatches(event, player, result);
            }
            // The estimate is zero when not even one result fits in the inventory, and then
            // nothing is credited.
            if (amount > 0) {
                plugin.service().credit(player, ContractObjectiveType.CRAFT_ITEM,
                        result.getType().key().asMinimalString(), amount);
            }
        }
    }

    /**
     * Estimates the number of shift-click batches as the smaller of the lowest ingredient count in
     * the grid and the number of results that fit in the player's storage slots. Example: grid
     * stacks of 5 and 3 give 3 batches. A 4-stick result with one empty 64-slot fits 64 / 4 = 16,
     * so 3 batches and 3 × 4 = 12 sticks are credited.
     */
    private static int shiftCraftBatches(CraftItemEvent event, Player player, ItemStack result) {
        int batches = Integer.MAX_VALUE;
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            if (ingredient != null && !ingredient.getType().isAir()) {
                batches = Math.min(batches, ingredient.getAmount());
            }
        }
        // A grid with no non-air ingredient counts as one batch, which leaves the amount as
        // clicked.
        if (batches == Integer.MAX_VALUE) {
            return 1;
        }
        int space = 0;
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) {
                // An empty slot can take a full stack of the result.
                space += result.getMaxStackSize();
            } else if (slot.isSimilar(result)) {
                // A partial stack of the same item adds its remaining room. The clamp stops an
                // overfull stack from subtracting space.
                space += Math.max(0, slot.getMaxStackSize() - slot.getAmount());
            }
        }
        // Integer division rounds down to whole batches. The divisor is at least one.
        return Math.min(batches, space / Math.max(1, result.getAmount()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            // The whole picked-up stack size is credited at once.
            ItemStack item = event.getItem().getItemStack();
            plugin.service().credit(player, ContractObjectiveType.COLLECT_ITEM,
                    item.getType().key().asMinimalString(), item.getAmount());
        }
    }

    /**
     * Player deaths are left to onPlayerDeath, which credits kill bounties.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        // Only non-player entities killed by a player credit KILL_ENTITY.
        if (!(event.getEntity() instanceof Player) && killer != null) {
            plugin.service().credit(killer, ContractObjectiveType.KILL_ENTITY,
                    event.getEntity().getType().key().asMinimalString(), 1D);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        if (killer != null) {
            plugin.service().creditPlayerKill(killer, event.getEntity());
        }
    }

    /**
     * Every inventory click, drag and close is handed to the GUI with no filtering here.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        plugin.gui().handleClick(event);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        plugin.gui().handleDrag(event);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        plugin.gui().handleClose(event);
    }

    /**
     * A chat line that answers a GUI prompt is kept out of public chat.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // handleChat receives the message flattened to plain text; a true result means the line
        // was consumed as a prompt answer.
        if (plugin.gui().handleChat(event.getPlayer(), PlainTextComponentSerializer.plainText().serialize(event.message()))) {
            event.setCancelled(true);
        }
    }
}
