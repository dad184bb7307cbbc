/*
 * Spots a mover that is bouncing between two blocks or not leaving its block. Ticks build up while
 * each proposed step either reverses the last one (A→B, then B→A) or stays in the same block, and
 * any other step resets them to zero. Each call stores its step for the next comparison.
 */
package dev.thunder.minecraftplugins.npcs;

import org.bukkit.Location;
import org.bukkit.World;

final class MovementOscillationTracker {
    private StepBlock lastFrom;
    private StepBlock lastTo;
    private long unstableTicks;

    boolean unstableForAtLeast(Location current, Location proposed, long tickDelta, long thresholdTicks) {
        StepBlock from = StepBlock.from(current);
        StepBlock to = StepBlock.from(proposed);
        boolean flip = from.equals(this.lastTo) && to.equals(this.lastFrom);
        boolean repeat = from.equals(to);
        if (flip || repeat) {
            this.unstableTicks += Math.max(1L, tickDelta);
        } else {
            this.unstableTicks = 0L;
        }
        this.lastFrom = from;
        this.lastTo = to;
        // A threshold of zero or below counts as 1.
        return this.unstableTicks >= Math.max(1L, thresholdTicks);
    }

    void clear() {
        this.lastFrom = null;
        this.lastTo = null;
        this.unstableTicks = 0L;
    }

    private record StepBlock(String worldName, int x, int y, int z) {
        private static StepBlock from(Location location) {
            // A null location becomes block 0,0,0 with an empty world name, rather than throwing.
            World world = location == null ? null : location.getWorld();
            return new StepBlock(
                    world == null ? "" : world.getName(),
                    location == null ? 0 : location.getBlockX(),
                    location == null ? 0 : location.getBlockY(),
                    location == null ? 0 : location.getBlockZ()
            );
        }
    }
}
