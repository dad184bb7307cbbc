/*
 * Implements the villager logistics hooks through the Bukkit API alone. Inventory reads and writes
 * go through the villager's Bukkit inventory and copy stacks in both directions. Pickup adds a
 * ground item's stack to that inventory and then removes the entity. The three movement hooks do
 * nothing, so villagers keep their own AI.
 */
package dev.thunder.minecraftplugins.villagegrowth.internals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class PaperVillageGrowthInternals implements VillageGrowthInternals {
    @Override
    public String mode() {
        return "paper";
    }

    @Override
    public boolean available() {
        return true;
    }

    @Override
    public boolean usesNativeVillagerInventory() {
        return false;
    }

    @Override
    public List<VillagerInventorySlot> villagerInventory(Villager villager) {
        org.bukkit.inventory.ItemStack[] contents = villager.getInventory().getContents();
        List<VillagerInventorySlot> slots = new ArrayList<>(contents.length);
        for (int slot = 0; slot < contents.length; slot++) {
            org.bukkit.inventory.ItemStack item = contents[slot];
            // Only occupied slots are kept, each with its original index so a later
            // setVillagerInventorySlot call writes back to the same place; null, air and
            // zero-amount stacks are skipped.
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                slots.add(new VillagerInventorySlot(slot, item.clone()));
            }
        }
        // The returned list cannot be modified, and its stacks are clones, so editing them leaves
        // the villager unchanged.
        return List.copyOf(slots);
    }

    @Override
    public void setVillagerInventorySlot(Villager villager, int slot, org.bukkit.inventory.ItemStack item) {
        Inventory inventory = villager.getInventory();
        // Out-of-range slots are ignored without throwing.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        // Null, air or non-positive stacks clear the slot; any other stack is stored as a clone.
        inventory.setItem(slot, item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone());
    }

    @Override
    public PickupResult forcePickup(Villager villager, Item item) {
        org.bukkit.inventory.ItemStack stack = item.getItemStack();
        if (stack == null || stack.getAmount() <= 0 || stack.getType().isAir()) {
            return PickupResult.failed("invalid item");
        }

        int originalAmount = stack.getAmount();
        // addItem returns the parts that did not fit, keyed by argument index, and their amounts
        // are summed here.
        Map<Integer, org.bukkit.inventory.ItemStack> leftovers = villager.getInventory().addItem(stack.clone());
        int leftoverAmount = leftovers.values().stream()
                .mapToInt(org.bukkit.inventory.ItemStack::getAmount)
                .sum();
        // For a 16-item stack where 6 do not fit, inventoryAmount is 16 - 6 = 10 and cargoAmount
        // is 16 - 10 = 6, so the part left out is reported as cargo.
        int inventoryAmount = Math.max(0, originalAmount - leftoverAmount);
        int cargoAmount = Math.max(0, originalAmount - inventoryAmount);
        if (inventoryAmount + cargoAmount <= 0) {
            return PickupResult.failed("villager inventory rejected item");
        }
        // The ground entity is removed once the amounts are counted, including the cargo part.
        item.remove();
        return new PickupResult(inventoryAmount, cargoAmount, true, "");
    }

    /**
     * The three movement hooks are no-ops, so callers can invoke them whichever implementation is
     * active.
     */
    @Override
    public void markCollectTarget(Villager villager, Item item, double speed, int ttlTicks) {
        // Paper fallback has no villager Brain control.
    }

    @Override
    public void markDepositTarget(Villager villager, Location location, double speed, int ttlTicks) {
        // Paper fallback has no villager Brain control.
    }

    @Override
    public void clearLogisticsControl(Villager villager) {
        // Nothing to clear without NMS Brain control.
    }
}
