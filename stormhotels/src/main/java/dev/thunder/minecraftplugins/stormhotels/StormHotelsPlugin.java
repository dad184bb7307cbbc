/*
 * Starts and stops the plugin. onEnable builds settings, storage, the service (loading its data)
 * and the GUI, then registers the service as StormHotelsApi, binds the commands and listener, and
 * starts two repeating timers for autosave and lease checks. Other classes reach these parts only
 * through the getters. Reloading swaps settings and storage while keeping the loaded data, then
 * restarts the timers.
 */
package dev.thunder.minecraftplugins.stormhotels;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Bukkit entry point for StormHotels. */
public final class StormHotelsPlugin extends JavaPlugin {
    private StormHotelsSettings settings;
    private StormHotelsService service;
    private StormHotelsGui gui;
    private BukkitTask saveTask;
    private BukkitTask leaseTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = StormHotelsSettings.fromConfig(getConfig(), getLogger());
        StormHotelsStorage storage = StormHotelsStorageFactory.create(settings, getDataFolder(), getLogger());
        service = new StormHotelsService(this, settings, storage);
        // Data is loaded before the API, commands, listener and timers are registered, so none of
        // them can see an empty service.
        service.load();
        gui = new StormHotelsGui(this);

        // Registered at Highest priority, so this provider is the one other plugins get.
        getServer().getServicesManager().register(StormHotelsApi.class, service, this, ServicePriority.Highest);
        StormHotelsCommand executor = new StormHotelsCommand(this);
        for (String commandName : StormHotelsCommand.COMMAND_NAMES) {
            PluginCommand command = getCommand(commandName);
            // Failing here stops the enable before any listener or timer is registered.
            if (command == null) {
                throw new IllegalStateException("Command '" + commandName + "' is missing from plugin.yml.");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
        getServer().getPluginManager().registerEvents(new StormHotelsListener(this), this);
        startTasks();
        getLogger().info("StormHotels enabled with " + service.storageDescription() + " storage.");
    }

    @Override
    public void onDisable() {
        // Timers are stopped first so that no autosave or lease tick runs during or after the
        // final save.
        stopTasks();
        // service is still null if onEnable threw before it was assigned.
        if (service != null) {
            service.save();
        }
        // Removes the StormHotelsApi registration made in onEnable.
        getServer().getServicesManager().unregisterAll(this);
    }

    public StormHotelsSettings settings() {
        return settings;
    }

    public StormHotelsService service() {
        return service;
    }

    public StormHotelsGui gui() {
        return gui;
    }

    /**
     * Settings and storage are replaced; the data in memory is kept and goes to the new storage
     * on the next save.
     */
    public void reloadStormHotels() {
        reloadConfig();
        settings = StormHotelsSettings.fromConfig(getConfig(), getLogger());
        service.updateSettings(settings, StormHotelsStorageFactory.create(settings, getDataFolder(), getLogger()));
        // Restarted so the new autosave and lease-check intervals take effect.
        stopTasks();
        startTasks();
    }

    private void startTasks() {
        // The first run waits one full interval rather than running at once.
        saveTask = PluginSchedulers.runTimer(this, () -> service.save(),
                settings.autosaveIntervalTicks(), settings.autosaveIntervalTicks());
        leaseTask = PluginSchedulers.runTimer(this, () -> service.tick(),
                settings.leaseCheckIntervalTicks(), settings.leaseCheckIntervalTicks());
    }

    private void stopTasks() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        if (leaseTask != null) {
            leaseTask.cancel();
            leaseTask = null;
        }
    }
}
