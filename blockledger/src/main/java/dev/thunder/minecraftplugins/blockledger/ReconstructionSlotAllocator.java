/*
 * Returns the first slot number at or after the cursor that is absent from usedSlots, and moves
 * the cursor past it. The search wraps from Integer.MAX_VALUE to 0.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Set;

/** Reserves the next free reconstruction session slot. */
final class ReconstructionSlotAllocator
{
    /**
     * Throws after this many consecutive used candidates in one call.
     */
    private static final int MAX_SLOT_SCAN = 65_536;

    private int nextSlot;

    int reserve(Set<Integer> usedSlots)
    {
        int candidate = Math.max(0, nextSlot);
        for (int attempt = 0; attempt < MAX_SLOT_SCAN; attempt++)
        {
            if (!usedSlots.contains(candidate))
            {
                nextSlot = candidate == Integer.MAX_VALUE ? 0 : candidate + 1;
                return candidate;
            }
            candidate = candidate == Integer.MAX_VALUE ? 0 : candidate + 1;
        }
        throw new IllegalStateException("No free reconstruction session slots are available.");
    }
}
