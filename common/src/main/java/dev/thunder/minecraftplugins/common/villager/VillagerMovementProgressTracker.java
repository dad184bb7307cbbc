package dev.thunder.minecraftplugins.common.villager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Tells, per villager, whether it still makes progress toward its target: reaching a new block or
 * getting closer counts; no progress for the stall window is a stall.
 */
public final class VillagerMovementProgressTracker
{
    /**
     * stalledSinceMillis is the last progress time while no progress is seen, 0 on progress.
     */
    public record MovementProgress(boolean stalled, long stalledSinceMillis)
    {
    }

    private record Observation(Location target, String block, double bestDistanceSquared, long lastProgressMillis)
    {
    }

    private final Map<UUID, Observation> observations = new HashMap<>();
    private final Map<UUID, Integer> recoveries = new HashMap<>();

    public MovementProgress observe(UUID villagerId, Location current, Location target, long nowMillis, long stallWindowMillis)
    {
        String block = current.getWorld().getName() + ":" + current.getBlockX() + ":" + current.getBlockY() + ":" + current.getBlockZ();
        double distance = current.getWorld().equals(target.getWorld()) ? current.distanceSquared(target) : Double.MAX_VALUE;
        Observation previous = observations.get(villagerId);
        if(previous == null || !sameTarget(previous.target(), target)
                || !previous.block().equals(block) || distance < previous.bestDistanceSquared())
        {
            double best = previous == null || !sameTarget(previous.target(), target) ? distance : Math.min(distance, previous.bestDistanceSquared());
            observations.put(villagerId, new Observation(target.clone(), block, best, nowMillis));
            return new MovementProgress(false, 0L);
        }
        return new MovementProgress(nowMillis - previous.lastProgressMillis() >= stallWindowMillis, previous.lastProgressMillis());
    }

    public int recordRecovery(UUID villagerId)
    {
        return recoveries.merge(villagerId, 1, Integer::sum);
    }

    public void clear()
    {
        observations.clear();
        recoveries.clear();
    }

    public void clear(UUID villagerId)
    {
        observations.remove(villagerId);
        recoveries.remove(villagerId);
    }

    public void retainAll(Collection<UUID> villagerIds)
    {
        observations.keySet().retainAll(villagerIds);
        recoveries.keySet().retainAll(villagerIds);
    }

    private static boolean sameTarget(Location first, Location second)
    {
        return first.getWorld() == second.getWorld()
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }
}
