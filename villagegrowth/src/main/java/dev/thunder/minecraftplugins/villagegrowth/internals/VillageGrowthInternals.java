/*
 * Contract for the villager logistics operations: reading and writing a villager's inventory by
 * slot, forcing a ground item into it, and steering or releasing the villager's movement. mode and
 * available describe the chosen implementation. The two records carry slot snapshots and pickup
 * outcomes.
 */
package dev.thunder.minecraftplugins.villagegrowth.internals;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

public interface VillageGrowthInternals {
    String mode();

    boolean available();

    boolean usesNativeVillagerInventory();

    List<VillagerInventorySlot> villagerInventory(Villager villager);

    void setVillagerInventorySlot(Villager villager, int slot, org.bukkit.inventory.ItemStack item);

    PickupResult forcePickup(Villager villager, Item item);

    void markCollectTarget(Villager villager, Item item, double speed, int ttlTicks);

    void markDepositTarget(Villager villager, Location location, double speed, int ttlTicks);

    void clearLogisticsControl(Villager villager);

    record VillagerInventorySlot(int slot, org.bukkit.inventory.ItemStack item) {
    }

    record PickupResult(int inventoryAmount, int cargoAmount, boolean itemRemoved, String failureReason) {
        /**
         * Negative parts count as zero, so amounts of 5 and -2 give a total of 5.
         */
        public int totalCarried() {
            return Math.max(0, inventoryAmount) + Math.max(0, cargoAmount);
        }

        /**
         * A failed pickup has zero amounts, itemRemoved false and the given reason.
         */
        public static PickupResult failed(String reason) {
            return new PickupResult(0, 0, false, reason);
        }
    }
}
