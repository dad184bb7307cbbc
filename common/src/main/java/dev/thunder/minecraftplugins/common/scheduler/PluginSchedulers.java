/*
 * Routes task scheduling through static methods that choose a backend once, at class load. Servers
 * whose name or version mentions Folia or StormServer get the global-region, region, entity and
 * async schedulers; all other servers get Bukkit's classic scheduler. On the regionized path each
 * task runs inside runSafely, and the returned ScheduledTask is adapted to a BukkitTask with a
 * negative ID from a shared counter. Callers therefore use one cancel and status API on either
 * runtime.
 */
package dev.thunder.minecraftplugins.common.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runtime-aware scheduler facade.
 *
 * Uses Bukkit's scheduler on non-regionized servers and the global, region,
 * entity and async schedulers on Folia and StormServer.
 */
public final class PluginSchedulers
{
    /**
     * Shared counter for synthetic task IDs; getAndDecrement hands out -1, -2, -3 and so on.
     */
    private static final AtomicInteger TASK_IDS = new AtomicInteger(-1);
    /**
     * Computed once when the class initializes, so Bukkit must already be running the first time
     * this class is used.
     */
    private static final boolean REGIONIZED_RUNTIME = detectRegionizedRuntime();

    private PluginSchedulers()
    {
    }

    public static BukkitTask run(Plugin plugin, Runnable task)
    {
        if(!REGIONIZED_RUNTIME)
            return Bukkit.getScheduler().runTask(plugin, task);
        return wrap(plugin, true, Bukkit.getGlobalRegionScheduler().run(plugin, ignored -> runSafely(plugin, task)));
    }

    public static BukkitTask runLater(Plugin plugin, Runnable task, long delayTicks)
    {
        if(!REGIONIZED_RUNTIME)
            return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        return wrap(plugin, true, Bukkit.getGlobalRegionScheduler().runDelayed(plugin, ignored -> runSafely(plugin, task), delayTicks));
    }

    public static BukkitTask runTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks)
    {
        if(!REGIONIZED_RUNTIME)
            return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        // The regionized timer raises delay and period to at least one tick, while the Bukkit
        // branch passes them through unchanged; a delay of 0 becomes 1 here.
        return wrap(plugin, true, Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, ignored -> runSafely(plugin, task), Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    public static BukkitTask runAsync(Plugin plugin, Runnable task)
    {
        if(!REGIONIZED_RUNTIME)
            return Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        return wrap(plugin, false, Bukkit.getAsyncScheduler().runNow(plugin, ignored -> runSafely(plugin, task)));
    }

    public static BukkitTask runAsyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks)
    {
        if(!REGIONIZED_RUNTIME)
            return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        // The async scheduler counts wall-clock time, so tick values are converted to
        // milliseconds.
        return wrap(plugin, false, Bukkit.getAsyncScheduler().runAtFixedRate(plugin, ignored -> runSafely(plugin, task), ticksToMillis(delayTicks), ticksToMillis(periodTicks), TimeUnit.MILLISECONDS));
    }

    /** Schedules work on the region that owns a specific Bukkit location. */
    public static BukkitTask runAtLocation(Plugin plugin, Location location, Runnable task)
    {
        // Without regions the location is ignored and the task goes to the main scheduler.
        if(!REGIONIZED_RUNTIME)
            return run(plugin, task);
        return wrap(plugin, true, Bukkit.getRegionScheduler().run(plugin, location, ignored -> runSafely(plugin, task)));
    }

    /** Schedules work on the region that owns an entity. */
    public static BukkitTask runAtEntity(Plugin plugin, Entity entity, Runnable task, Runnable retired)
    {
        if(!REGIONIZED_RUNTIME)
            return run(plugin, task);

        // The retired callback is handed to the entity scheduler; the Bukkit branch above never
        // uses it.
        ScheduledTask scheduledTask = entity.getScheduler().run(plugin, ignored -> runSafely(plugin, task), retired);
        // A null result means the entity scheduler did not take the task, so an already-cancelled
        // task with an ID from the same counter is returned instead of null.
        return scheduledTask == null
            ? new CancelledBukkitTask(TASK_IDS.getAndDecrement(), plugin, true)
            : wrap(plugin, true, scheduledTask);
    }

    public static boolean regionizedRuntime()
    {
        return REGIONIZED_RUNTIME;
    }

    private static BukkitTask wrap(Plugin plugin, boolean sync, ScheduledTask task)
    {
        return new RegionizedBukkitTask(TASK_IDS.getAndDecrement(), plugin, sync, task);
    }

    private static long ticksToMillis(long ticks)
    {
        // One tick is taken as 50 ms, and values below one tick count as one: 0 ticks gives 50 ms,
        // 20 ticks gives 1000 ms.
        return Math.max(1L, ticks) * 50L;
    }

    private static void runSafely(Plugin plugin, Runnable task)
    {
        try
        {
            task.run();
        }
        catch(RuntimeException exception)
        {
            // Logs under the owning plugin's logger, then rethrows so the scheduler still sees the
            // failure; Errors are not caught and pass through unlogged.
            plugin.getLogger().log(Level.SEVERE, "Scheduled task failed.", exception);
            throw exception;
        }
    }

    private static boolean detectRegionizedRuntime()
    {
        // A case-insensitive substring match on either the server name or the version string is
        // enough.
        String name = Bukkit.getName().toLowerCase(Locale.ROOT);
        String version = Bukkit.getVersion().toLowerCase(Locale.ROOT);
        return name.contains("folia")
            || name.contains("stormserver")
            || version.contains("folia")
            || version.contains("stormserver");
    }

    private static final class RegionizedBukkitTask implements BukkitTask
    {
        private final int taskId;
        private final Plugin owner;
        private final boolean sync;
        private final ScheduledTask task;
        /**
         * Set by cancel so isCancelled turns true at once, even before the wrapped task reports
         * it; volatile so the write is seen on other threads.
         */
        private volatile boolean cancelled;

        private RegionizedBukkitTask(int taskId, Plugin owner, boolean sync, ScheduledTask task)
        {
            this.taskId = taskId;
            this.owner = owner;
            this.sync = sync;
            this.task = task;
        }

        @Override
        public int getTaskId()
        {
            return taskId;
        }

        @Override
        public Plugin getOwner()
        {
            return owner;
        }

        @Override
        public boolean isSync()
        {
            return sync;
        }

        @Override
        public boolean isCancelled()
        {
            return cancelled || task.isCancelled();
        }

        @Override
        public void cancel()
        {
            cancelled = true;
            task.cancel();
        }
    }

    /**
     * Stands in for an entity task that was never scheduled: it always reports cancelled, and
     * cancel does nothing.
     */
    private static final class CancelledBukkitTask implements BukkitTask
    {
        private final int taskId;
        private final Plugin owner;
        private final boolean sync;

        private CancelledBukkitTask(int taskId, Plugin owner, boolean sync)
        {
            this.taskId = taskId;
            this.owner = owner;
            this.sync = sync;
        }

        @Override
        public int getTaskId()
        {
            return taskId;
        }

        @Override
        public Plugin getOwner()
        {
            return owner;
        }

        @Override
        public boolean isSync()
        {
            return sync;
        }

        @Override
        public boolean isCancelled()
        {
            return true;
        }

        @Override
        public void cancel()
        {
        }
    }
}
