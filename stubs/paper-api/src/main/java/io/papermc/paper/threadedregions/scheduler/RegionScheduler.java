// Stand-in of the Paper server API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler
{
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
