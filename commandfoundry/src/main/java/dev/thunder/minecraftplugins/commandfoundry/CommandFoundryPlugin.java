/*
 * Entry point that builds settings, then storage from those settings, then the service, and loads
 * data before registering commands and listeners. The service is exposed to other plugins as
 * CommandFoundryApi. Every command name is bound to one shared executor, and a repeating task
 * saves data. Reloading rebuilds settings and storage but keeps the same service object, so the
 * listener and command executor keep working without re-registration.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class CommandFoundryPlugin extends JavaPlugin {
    private CommandFoundrySettings settings;
    private CommandFoundryStorage storage;
    private CommandFoundryService service;
    private BukkitTask autosaveTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = CommandFoundrySettings.fromConfig(getConfig(), getLogger());
        storage = CommandFoundryStorageFactory.create(settings, getDataFolder(), getLogger());
        service = new CommandFoundryService(this, settings, storage);
        service.load();
        // Highest priority makes services-manager lookups of CommandFoundryApi resolve to this
        // service ahead of lower-priority providers.
        getServer().getServicesManager().register(CommandFoundryApi.class, service, this, ServicePriority.Highest);
        registerCommands();
        getServer().getPluginManager().registerEvents(new CommandFoundryListener(this), this);
        startAutosave();
        service.applyVanishToOnlinePlayers();
        getLogger().info("CommandFoundry enabled with " + service.storageDescription() + " storage.");
    }

    @Override
    public void onDisable() {
        stopAutosave();
        // service is still null if onEnable failed before creating it. Runtime vanish effects are
        // cleared before the final save.
        if (service != null) {
            service.clearRuntimeVanishEffects();
            service.save();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("CommandFoundry disabled.");
    }

    public CommandFoundrySettings settings() {
        return settings;
    }

    public CommandFoundryService service() {
        return service;
    }

    /**
     * The new settings and storage are handed to the existing service, which reloads its data.
     * Autosave is restarted last so it picks up the new interval.
     */
    public void reloadCommandFoundry() {
        reloadConfig();
        settings = CommandFoundrySettings.fromConfig(getConfig(), getLogger());
        storage = CommandFoundryStorageFactory.create(settings, getDataFolder(), getLogger());
        service.updateSettings(settings, storage);
        service.load();
        service.applyVanishToOnlinePlayers();
        stopAutosave();
        startAutosave();
    }

    private void registerCommands() {
        CommandFoundryCommand executor = new CommandFoundryCommand(this);
        for (String commandName : CommandFoundryCommand.COMMAND_NAMES) {
            PluginCommand command = getCommand(commandName);
            if (command == null) {
                // A command name with no plugin.yml entry throws, which aborts enabling.
                throw new IllegalStateException("Command '" + commandName + "' is missing from plugin.yml.");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    private void startAutosave() {
        // The interval is used for both the initial delay and the period, so the first autosave
        // comes one full interval after start.
        autosaveTask = PluginSchedulers.runTimer(this, () -> service.save(),
                settings.autosaveIntervalTicks(), settings.autosaveIntervalTicks());
    }

    private void stopAutosave() {
        // If no task is running this does nothing, and clearing the field makes a second call do
        // nothing too.
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
    }
}
