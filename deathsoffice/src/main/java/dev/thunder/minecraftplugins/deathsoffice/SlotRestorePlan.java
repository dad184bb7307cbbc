/*
 * Works out which inventory slot each recorded item goes back into. An item keeps its own slot
 * when that slot lies inside the inventory and is still free; otherwise it gets the lowest free
 * slot. Items are handled in list order, so earlier items win a contested slot. Items that find no
 * free slot are returned apart from the placements.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SlotRestorePlan {
    private SlotRestorePlan() {
    }

    public static Plan plan(int inventorySize, Set<Integer> occupiedSlots, List<DeathItemRecord> items) {
        // The caller's set is copied, so it is never changed here; each chosen slot is added to
        // the copy so later items cannot reuse it.
        Set<Integer> reserved = new HashSet<>(occupiedSlots);
        List<Placement> placements = new ArrayList<>();
        List<DeathItemRecord> remaining = new ArrayList<>();
        for (DeathItemRecord item : items) {
            int slot = -1;
            // Fall back to the first free slot when the original one is invalid or taken.
            if (!validSlot(inventorySize, item.slot()) || reserved.contains(item.slot())) {
                // Example: with size 4, occupied {0, 1} and an item recorded at slot 1, the scan
                // skips 0 and 1 and picks 2.
                for (int candidate = 0; candidate < inventorySize; candidate++) {
                    if (!reserved.contains(candidate)) {
                        slot = candidate;
                        break;
                    }
                }
            } else {
                slot = item.slot();
            }
            // The slot stays -1 only when the scan found no free slot, meaning every slot is
            // reserved or the size is zero or less.
            if (slot < 0) {
                remaining.add(item);
                continue;
            }
            reserved.add(slot);
            placements.add(new Placement(item, slot));
        }
        return new Plan(placements, remaining);
    }

    private static boolean validSlot(int inventorySize, int slot) {
        return slot >= 0 && slot < inventorySize;
    }


    public record Placement(DeathItemRecord item, int slot) {
    }

    public record Plan(List<Placement> placements, List<DeathItemRecord> remaining) {
        public List<DeathItemRecord> placedItems() {
            // Returns the items in the order they were placed.
            return placements.stream().map(Placement::item).toList();
        }
    }
}
