// Stand-in of StormDisguises, another project's plug-in.
package dev.thunder.minecraftplugins.stormdisguises;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the StormDisguisesApi service.
 */
public final class StormDisguisesPlugin extends JavaPlugin implements StormDisguisesApi
{
    @Override
    public void onEnable()
    {
        getServer().getServicesManager().register(StormDisguisesApi.class, this, this, ServicePriority.Normal);
    }
}
