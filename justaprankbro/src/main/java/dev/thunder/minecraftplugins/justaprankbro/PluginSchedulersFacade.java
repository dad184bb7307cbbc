/*
 * Schedules a delayed task through the shared PluginSchedulers helper, raising any delay below one
 * tick, including zero or negative, to one.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

final class PluginSchedulersFacade {
    private PluginSchedulersFacade() {
    }

    static BukkitTask runLater(Plugin plugin, Runnable runnable, long delayTicks) {
        return PluginSchedulers.runLater(plugin, runnable, Math.max(1L, delayTicks));
    }
}
