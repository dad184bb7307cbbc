// Stand-in of CoreProtect, another project's plug-in.
package net.coreprotect;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Logs the block breaks and places it sees, and answers lookups on them through {@link #getAPI()}.
 */
public final class CoreProtect extends JavaPlugin implements Listener
{
    /**
     * This stub keeps only player block breaks and places, in memory; CoreProtect logs many more
     * actions to a database.
     */
    private final CoreProtectAPI api = new CoreProtectAPI();

    @Override
    public void onEnable()
    {
        getServer().getPluginManager().registerEvents(this, this);
    }

    public CoreProtectAPI getAPI()
    {
        return api;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event)
    {
        api.log(event.getPlayer().getName(), event.getBlock(), CoreProtectAPI.ACTION_BREAK);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event)
    {
        api.log(event.getPlayer().getName(), event.getBlockPlaced(), CoreProtectAPI.ACTION_PLACE);
    }
}
