// Stand-in server: the scheduler, run by ticks (Bukkit's and Paper's region/async schedulers).
package dev.thunder.minecraftplugins.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Time is counted in ticks and moves only in {@link #tick()}. Each tick runs the sync tasks that
 * are due on the calling thread, in order of scheduling, and hands the async tasks that are due
 * to a thread pool; a tick ends once the async runs it started are finished. A task asked to run
 * now runs on the next tick (async: at once); a delay below one tick counts as one. Paper's
 * region and global schedulers run as sync tasks, its async scheduler as async tasks with
 * 50 ms to a tick.
 */
public final class StandInScheduler implements BukkitScheduler
{
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable ->
    {
        Thread thread = new Thread(runnable, "StandIn async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    StandInScheduler(StandInServer server)
    {
        this.server = server;
    }

    /** One scheduled task; a period of 0 means it runs once. */
    private final class Task implements BukkitTask, ScheduledTask
    {
        private final int id = ids.getAndIncrement();
        private final Plugin owner;
        private final boolean sync;
        private final Consumer<Task> body;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin owner, boolean sync, Consumer<Task> body, long delay, long period, boolean queued)
        {
            // Throws IllegalStateException here, where Bukkit throws IllegalPluginAccessException,
            // which is a RuntimeException and not an IllegalStateException.
            if(!owner.isEnabled())
                throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.owner = owner;
            this.sync = sync;
            this.body = body;
            // A period of 0 or less makes a one-shot task here. Bukkit instead treats a timer
            // period of 0 as 1 and repeats the task every tick.
            this.period = period < 1 ? 0 : period;
            synchronized(tasks)
            {
                this.nextRun = currentTick + Math.max(1L, delay);
                if(queued)
                    tasks.add(this);
            }
        }

        private void run()
        {
            if(cancelled)
                return;
            try
            {
                body.accept(this);
            }
            catch(Throwable exception)
            {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", exception);
            }
        }

        @Override
        public int getTaskId()
        {
            return id;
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
            return cancelled;
        }

        @Override
        public void cancel()
        {
            cancelled = true;
            synchronized(tasks)
            {
                tasks.remove(this);
            }
        }
    }

    private Task schedule(Plugin plugin, boolean sync, Consumer<Task> body, long delay, long period)
    {
        return new Task(plugin, sync, body, delay, period, true);
    }

    /** An async task that starts at once. */
    private Task async(Plugin plugin, Consumer<Task> body)
    {
        Task task = new Task(plugin, false, body, 0, 0, false);
        submit(task);
        return task;
    }

    private void submit(Task task)
    {
        synchronized(running)
        {
            running.add(pool.submit(task::run));
        }
    }

    /** The number of ticks run so far. */
    public long currentTick()
    {
        synchronized(tasks)
        {
            return currentTick;
        }
    }

    /** Advances one tick. */
    public void tick()
    {
        List<Task> due = new ArrayList<>();
        synchronized(tasks)
        {
            currentTick++;
            for(Task task : new ArrayList<>(tasks))
            {
                if(task.nextRun > currentTick)
                    continue;
                due.add(task);
                if(task.period > 0)
                    task.nextRun = currentTick + task.period;
                else
                    tasks.remove(task);
            }
        }
        for(Task task : due)
        {
            if(task.cancelled || !task.owner.isEnabled())
                continue;
            if(task.sync)
                task.run();
            else
                submit(task);
        }
        // A real server never waits for async tasks at the end of a tick. This blocks until the
        // runs started this tick finish, waiting up to 30 seconds for each, so their effects are
        // visible once tick() returns.
        awaitAsync();
    }

    private void awaitAsync()
    {
        while(true)
        {
            Future<?> future;
            synchronized(running)
            {
                running.removeIf(Future::isDone);
                if(running.isEmpty())
                    return;
                future = running.get(0);
            }
            try
            {
                future.get(30, TimeUnit.SECONDS);
            }
            catch(Exception exception)
            {
                server.getLogger().log(Level.WARNING, "An async task did not finish within the tick", exception);
                synchronized(running)
                {
                    running.remove(future);
                }
            }
        }
    }

    public void cancelTasks(Plugin plugin)
    {
        synchronized(tasks)
        {
            for(Task task : new ArrayList<>(tasks))
            {
                if(task.owner == plugin)
                    task.cancel();
            }
        }
    }

    /** As Paper does at shutdown, the async runs still going are waited for once the plug-ins are disabled. */
    void shutdown()
    {
        awaitAsync();
        pool.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task)
    {
        return schedule(plugin, true, ignored -> task.run(), 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task)
    {
        return async(plugin, ignored -> task.run());
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay)
    {
        return schedule(plugin, true, ignored -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period)
    {
        return schedule(plugin, true, ignored -> task.run(), delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period)
    {
        return schedule(plugin, false, ignored -> task.run(), delay, period);
    }

    public GlobalRegionScheduler global()
    {
        return new GlobalRegionScheduler()
        {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task)
            {
                return schedule(plugin, true, task::accept, 0, 0);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks)
            {
                return schedule(plugin, true, task::accept, delayTicks, 0);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks)
            {
                return schedule(plugin, true, task::accept, initialDelayTicks, periodTicks);
            }
        };
    }

    public RegionScheduler region()
    {
        // The location is ignored and every task joins the one sync queue, unlike Paper, which
        // runs the task on the region that owns the location.
        return (plugin, location, task) -> schedule(plugin, true, task::accept, 0, 0);
    }

    public AsyncScheduler async()
    {
        return new AsyncScheduler()
        {
            @Override
            public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task)
            {
                return async(plugin, task::accept);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit)
            {
                // Paper's async scheduler times tasks by the clock, but here both times become
                // ticks by integer division by 50 ms. A 120 ms period gives 2 ticks (100 ms), a 30
                // ms period is raised to 1 tick, and an initial delay under 50 ms still waits one
                // tick.
                return schedule(plugin, false, task::accept, unit.toMillis(initialDelay) / 50, Math.max(1L, unit.toMillis(period) / 50));
            }
        };
    }

    /** The scheduler of one entity: its tasks run while the entity is valid, else {@code retired} runs. */
    public EntityScheduler entity(Entity entity)
    {
        return (plugin, task, retired) ->
        {
            if(!entity.isValid())
                return null;
            return schedule(plugin, true, scheduled ->
            {
                if(entity.isValid())
                    task.accept(scheduled);
                else if(retired != null)
                    retired.run();
            }, 0, 0);
        };
    }
}
