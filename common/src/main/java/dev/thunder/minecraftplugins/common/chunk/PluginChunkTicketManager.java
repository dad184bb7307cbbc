/*
 * Holds plugin chunk tickets for named owners and keeps them in line with what those owners want.
 * Each reconcile call builds a capped wanted set, tickets the chunks it does not yet hold, and
 * starts a release timer for held chunks that dropped out of that set. ticketOwners and
 * pendingReleaseSince carry this state between calls, and releaseAll empties both.
 */
package dev.thunder.minecraftplugins.common.chunk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the chunks that owners (e.g. villages) want loaded under a plugin chunk ticket, within a
 * per-owner and a total cap. A chunk no longer wanted keeps its ticket until the release delay has
 * passed.
 */
public final class PluginChunkTicketManager
{
    public record Settings(boolean enabled, int maxChunksPerOwner, int maxChunksTotal, long releaseDelayMillis)
    {
    }

    public record Snapshot(int ticketedChunks, int pendingReleaseChunks, int capDeniedChunks)
    {
    }

    private final Plugin plugin;
    private final Map<ChunkKey, String> ticketOwners = new LinkedHashMap<>();
    private final Map<ChunkKey, Long> pendingReleaseSince = new HashMap<>();
    private Snapshot lastSnapshot = new Snapshot(0, 0, 0);

    public PluginChunkTicketManager(Plugin plugin)
    {
        this.plugin = plugin;
    }

    /**
     * Set order is priority: the first chunks of each owner are ticketed first, and the caps
     * refuse the rest.
     */
    public void reconcile(Map<String, ? extends Set<ChunkKey>> desiredByOwner, Settings settings)
    {
        // Disabling drops every ticket at once, skipping the release delay.
        if(!settings.enabled())
        {
            releaseAll();
            return;
        }
        long now = System.currentTimeMillis();
        Map<ChunkKey, String> wanted = new LinkedHashMap<>();
        int denied = 0;
        for(Map.Entry<String, ? extends Set<ChunkKey>> entry : desiredByOwner.entrySet())
        {
            int ownerCount = 0;
            for(ChunkKey chunk : entry.getValue())
            {
                // These chunks are skipped without counting as denied: null chunks, chunks already
                // claimed by an earlier owner, and chunks whose world Bukkit does not have loaded.
                if(chunk == null || wanted.containsKey(chunk) || Bukkit.getWorld(chunk.worldName()) == null)
                {
                    continue;
                }
                // Example: the caps are 2 per owner and 3 in total, A wants c1, c2 and c3, and B
                // wants c4 and c5. A gets c1 and c2, and c3 is denied. B gets c4, and c5 is denied
                // because the total is full.
                if(ownerCount >= settings.maxChunksPerOwner() || wanted.size() >= settings.maxChunksTotal())
                {
                    denied++;
                    continue;
                }
                wanted.put(chunk, entry.getKey());
                ownerCount++;
            }
        }
        for(Map.Entry<ChunkKey, String> entry : wanted.entrySet())
        {
            ChunkKey chunk = entry.getKey();
            // Only chunks not yet held get a new ticket. Held chunks just take the current owner,
            // and any release timer they had is cancelled.
            if(!ticketOwners.containsKey(chunk))
            {
                Bukkit.getWorld(chunk.worldName()).addPluginChunkTicket(chunk.x(), chunk.z(), plugin);
            }
            ticketOwners.put(chunk, entry.getValue());
            pendingReleaseSince.remove(chunk);
        }
        Iterator<Map.Entry<ChunkKey, String>> iterator = ticketOwners.entrySet().iterator();
        while(iterator.hasNext())
        {
            ChunkKey chunk = iterator.next().getKey();
            if(wanted.containsKey(chunk))
            {
                continue;
            }
            // A held chunk is stamped the first time it is found unwanted. It loses its ticket
            // once the delay has passed since that stamp, so a delay of 0 releases it in the same
            // call.
            long since = pendingReleaseSince.computeIfAbsent(chunk, key -> now);
            if(now - since >= settings.releaseDelayMillis())
            {
                removeTicket(chunk);
                pendingReleaseSince.remove(chunk);
                // Removing through the iterator keeps the loop over ticketOwners valid.
                iterator.remove();
            }
        }
        lastSnapshot = new Snapshot(ticketOwners.size(), pendingReleaseSince.size(), denied);
    }

    public void releaseAll()
    {
        ticketOwners.keySet().forEach(this::removeTicket);
        ticketOwners.clear();
        pendingReleaseSince.clear();
        lastSnapshot = new Snapshot(0, 0, 0);
    }

    public boolean ticketed(ChunkKey chunk)
    {
        return ticketOwners.containsKey(chunk);
    }

    public int ticketedCount(String owner)
    {
        return (int) ticketOwners.values().stream().filter(owner::equals).count();
    }

    public int pendingReleaseCount(String owner)
    {
        // A pending chunk counts for the owner recorded when it was last wanted.
        return (int) pendingReleaseSince.keySet().stream().filter(chunk -> owner.equals(ticketOwners.get(chunk))).count();
    }

    public Snapshot lastSnapshot()
    {
        return lastSnapshot;
    }

    private void removeTicket(ChunkKey chunk)
    {
        // A world that is not loaded has no ticket to remove, but the caller still forgets the
        // chunk.
        World world = Bukkit.getWorld(chunk.worldName());
        if(world != null)
        {
            world.removePluginChunkTicket(chunk.x(), chunk.z(), plugin);
        }
    }
}
