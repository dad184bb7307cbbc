/*
 * Decides whether a villager should be sent to empty its inventory into the warehouse. The caller
 * gathers the villager's state, slot fullness and cooldown through the helpers, then passes
 * everything to shouldDispatch.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import org.bukkit.inventory.ItemStack;

/**
 * When a villager is sent to empty its inventory into the village warehouse.
 */
final class WarehouseInventoryDepositRules {
    private WarehouseInventoryDepositRules() {
    }

    // A null cooldown means none is set.
    static boolean cooldownActive(long nowMillis, Long untilMillis) {
        // The cooldown ends exactly at untilMillis: with until 1000 it is active at 999 and over
        // at 1000.
        return untilMillis != null && untilMillis > nowMillis;
    }

    /**
     * Counts empty slots against a limit: 27 slots with 2 empty pass a limit of 2, and 3 empty
     * fail it.
     */
    static boolean fullEnough(ItemStack[] contents, int fullEmptySlots) {
        int empty = 0;
        for (ItemStack item : contents) {
            // Null entries, air and stacks of zero or fewer items all count as empty slots.
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                empty++;
            }
        }
        return empty <= fullEmptySlots;
    }

    static boolean shouldDispatch(boolean enabled, boolean warehouseKnown, boolean busy, boolean sleeping,
                                  boolean trading, boolean requireFull, boolean fullEnough, int depositableItems,
                                  int cargoAmount, int minItems, boolean cooldownActive, int activeDepositors,
                                  int maxActivePerVillage) {
        // The cargo-or-inventory amount check is delegated to ResourceCollectionRules. A full cap
        // still blocks dispatch: with a maximum of 2 and 2 active depositors, a third is not sent.
        return enabled && warehouseKnown && !busy && !sleeping && !trading
                && (!requireFull || fullEnough)
                && ResourceCollectionRules.shouldDepositCargoOrInventory(depositableItems, cargoAmount, minItems)
                && !cooldownActive
                && activeDepositors < maxActivePerVillage;
    }
}
