/*
 * Plugin entry point that wires settings, storage, service and GUI together and drives their
 * lifecycle. On enable it reads config, builds the storage for the configured type, loads data
 * into the service, then exposes the service as the API and registers commands, listeners and
 * timers. On disable and reload it saves before the storage is dropped. Reload rebuilds settings
 * and storage, hands them to the existing service, and restarts the timers.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StormContractsPlugin extends JavaPlugin {
    private StormContractsSettings settings;
    private StormContractsStorage storage;
    private StormContractsService service;
    private StormContractsGui gui;
    private BukkitTask autosaveTask;
    private BukkitTask tickTask;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so getConfig() below always has a file to
        // read.
        saveDefaultConfig();
        settings = StormContractsSettings.fromConfig(getConfig(), getLogger());
        storage = StormContractsStorageFactory.create(settings, getDataFolder(), getLogger());
        service = new StormContractsService(this, settings, storage);
        gui = new StormContractsGui(this);
        // Data is loaded before the API, commands, listeners and timers are registered, so none of
        // them can see an empty service.
        service.load();
        getServer().getServicesManager().register(StormContractsApi.class, service, this, ServicePriority.Highest);
        registerCommands();
        getServer().getPluginManager().registerEvents(new StormContractsListener(this), this);
        getServer().getPluginManager().registerEvents(new StormContractsStormQuestsBridge(this), this);
        startTasks();
        getLogger().info("StormContracts enabled with " + service.storageDescription() + " storage.");
    }

    @Override
    public void onDisable() {
        // Timers are cancelled first so no autosave or tick can run after the final save.
        stopTasks();
        if (gui != null) {
            gui.returnAllDrafts();
        }
        // The null checks cover an onEnable that threw before these fields were assigned.
        if (service != null) {
            service.save();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("StormContracts disabled.");
    }

    public StormContractsSettings settings() {
        return settings;
    }

    public StormContractsService service() {
        return service;
    }

    public StormContractsGui gui() {
        return gui;
    }

    /**
     * Saves current data to the existing storage, rebuilds settings and storage, then loads from
     * the new storage.
     */
    public void reloadStormContracts() {
        // Saved through the old storage before it is replaced, so unsaved changes are not lost
        // when the backend or its settings change.
        service.save();
        reloadConfig();
        settings = StormContractsSettings.fromConfig(getConfig(), getLogger());
        storage = StormContractsStorageFactory.create(settings, getDataFolder(), getLogger());
        service.updateSettings(settings, storage);
        service.load();
        // Restarted so a changed autosave interval takes effect.
        stopTasks();
        startTasks();
    }

    private void registerCommands() {
        StormContractsCommand executor = new StormContractsCommand(this);
        for (String commandName : StormContractsCommand.COMMAND_NAMES) {
            PluginCommand command = getCommand(commandName);
            if (command == null) {
                // Fails enabling outright when any command name has no plugin.yml entry, rather
                // than leaving part of the commands unbound.
                throw new IllegalStateException("Command '" + commandName + "' is missing from plugin.yml.");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    private void startTasks() {
        // First run comes after one full interval, then it repeats; the default 6000 ticks is five
        // minutes at 20 ticks per second.
        autosaveTask = PluginSchedulers.runTimer(this, () -> service.save(),
                settings.autosaveIntervalTicks(), settings.autosaveIntervalTicks());
        // Service tick first runs after 40 ticks, then every 1200 ticks, one minute at 20 ticks
        // per second.
        tickTask = PluginSchedulers.runTimer(this, () -> service.tick(), 40L, 20L * 60L);
    }

    private void stopTasks() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }
}
