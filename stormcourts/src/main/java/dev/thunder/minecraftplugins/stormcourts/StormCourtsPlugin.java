/*
 * Plugin entry point that wires settings, storage and the service together, publishes the service
 * as the API, registers three commands and a listener, and runs three repeating tasks. onEnable
 * loads data before exposing anything, onDisable stops tasks before the final save, and reload
 * rebuilds settings and storage then restarts tasks so new intervals apply.
 */
package dev.thunder.minecraftplugins.stormcourts;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StormCourtsPlugin extends JavaPlugin {

    private StormCourtsSettings settings;
    private StormCourtsStorage storage;
    private StormCourtsService service;
    private BukkitTask autosaveTask;
    private BukkitTask tickTask;
    private BukkitTask pursuitTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = StormCourtsSettings.fromConfig(getConfig(), getLogger());
        // The factory chooses the storage backend from the settings.
        storage = StormCourtsStorageFactory.create(settings, getDataFolder(), getLogger());
        service = new StormCourtsService(this, settings, storage);
        // Data is loaded before the API, commands and listener are registered, so nothing can
        // query or change an empty service.
        service.load();
        // Highest priority makes this provider preferred when other plugins look up StormCourtsApi
        // through the services manager.
        getServer().getServicesManager().register(StormCourtsApi.class, service, this, ServicePriority.Highest);
        registerCommands();
        getServer().getPluginManager().registerEvents(new StormCourtsListener(this), this);
        startTasks();
        getLogger().info("StormCourts enabled with " + service.storageDescription() + " storage.");
    }

    @Override
    public void onDisable() {
        // Tasks stop first so that no autosave or tick runs during or after the final save.
        stopTasks();
        // The service can be null if onEnable failed before it was created.
        if (service != null) {
            service.save();
            service.shutdown();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("StormCourts disabled.");
    }

    public StormCourtsSettings settings() {
        return settings;
    }

    public StormCourtsService service() {
        return service;
    }

    /**
     * Storage is recreated because the backend settings may have changed; the service takes the
     * new pair and reloads data from that storage.
     */
    public void reloadStormCourts() {
        reloadConfig();
        settings = StormCourtsSettings.fromConfig(getConfig(), getLogger());
        storage = StormCourtsStorageFactory.create(settings, getDataFolder(), getLogger());
        service.updateSettings(settings, storage);
        service.load();
        // Restarting is needed because timers keep the intervals they were started with.
        stopTasks();
        startTasks();
    }

    /**
     * Each of the three commands shares one executor that also handles tab completion; a command
     * missing from plugin.yml throws, which aborts enable.
     */
    private void registerCommands() {
        StormCourtsCommand commandExecutor = new StormCourtsCommand(this);
        PluginCommand court = getCommand("court");
        if (court == null) {
            throw new IllegalStateException("Command 'court' is missing from plugin.yml.");
        }
        court.setExecutor(commandExecutor);
        court.setTabCompleter(commandExecutor);
        PluginCommand accuse = getCommand("accuse");
        if (accuse == null) {
            throw new IllegalStateException("Command 'accuse' is missing from plugin.yml.");
        }
        accuse.setExecutor(commandExecutor);
        accuse.setTabCompleter(commandExecutor);
        PluginCommand bounty = getCommand("bounty");
        if (bounty == null) {
            throw new IllegalStateException("Command 'bounty' is missing from plugin.yml.");
        }
        bounty.setExecutor(commandExecutor);
        bounty.setTabCompleter(commandExecutor);
    }

    private void startTasks() {
        // The same configured value serves as both the initial delay and the period, so the first
        // autosave waits one full interval.
        autosaveTask = PluginSchedulers.runTimer(this, () -> service.saveIfDirty(), settings.autosaveIntervalTicks(), settings.autosaveIntervalTicks());
        // Runs every 20 ticks, which is once per second at Minecraft's normal tick rate.
        tickTask = PluginSchedulers.runTimer(this, () -> service.tick(), 20L, 20L);
        // Pursuits tick on their own configured interval.
        pursuitTask = PluginSchedulers.runTimer(this, () -> service.tickPursuitsOnly(),
                settings.warrants().pursuitTickIntervalTicks(),
                settings.warrants().pursuitTickIntervalTicks());
    }

    /**
     * Null checks let this run before any task exists, and nulling the fields makes a second call
     * do nothing.
     */
    private void stopTasks() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        if (pursuitTask != null) {
            pursuitTask.cancel();
            pursuitTask = null;
        }
    }
}
