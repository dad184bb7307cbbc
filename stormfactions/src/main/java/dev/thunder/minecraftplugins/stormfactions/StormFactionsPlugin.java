/*
 * Wires the factions plugin together at enable time. It loads settings from the config, builds
 * storage, the two bridges and the service, loads saved data, and publishes the service and
 * permission bridge through the Bukkit services manager. It then hooks up commands and listeners
 * and starts two repeating tasks. Reload does not recreate these objects: it builds new settings,
 * pushes them into the existing ones and restarts the tasks. Disable cancels the timers first,
 * then saves once and unregisters everything this plugin registered.
 */
package dev.thunder.minecraftplugins.stormfactions;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StormFactionsPlugin extends JavaPlugin {
    private StormFactionsSettings settings;
    private StormFactionsStorage storage;
    private StormFactionsService service;
    private ThunderPermsFactionsBridge permissionBridge;
    private StormFactionsEconomyBridge economyBridge;
    private BukkitTask autosaveTask;
    private BukkitTask powerTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = StormFactionsSettings.fromConfig(getConfig(), getLogger());
        storage = new StormFactionsStorage(getDataFolder(), getLogger(), settings.storage());
        permissionBridge = new ThunderPermsFactionsBridge(getLogger(), settings.thunderPermsIntegration());
        economyBridge = new StormFactionsEconomyBridge(getLogger(), settings.stormEconomyIntegration());
        service = new StormFactionsService(this, settings, storage, economyBridge);
        // Data is loaded before the service is registered, so anything that resolves the API
        // through the services manager gets a service whose load has already run.
        service.load();
        getServer().getServicesManager().register(StormFactionsApi.class, service, this, ServicePriority.Highest);
        getServer().getServicesManager().register(StormFactionsPermissionBridge.class, permissionBridge, this, ServicePriority.Highest);
        registerCommands();
        getServer().getPluginManager().registerEvents(new StormFactionsListener(this), this);
        // The Teamwork listener is added only when the setting is on and the Teamwork plugin is
        // installed and enabled right now. Reload never re-checks this, so turning the setting on
        // later does not register the listener.
        if (settings.teamworkIntegration() && enabled("Teamwork")) {
            getServer().getPluginManager().registerEvents(new TeamworkFactionsBridge(this), this);
            getLogger().info("StormFactions integration listener registered for Teamwork.");
        }
        startTasks();
        getLogger().info("StormFactions enabled with " + service.storageDescription() + " storage.");
    }

    @Override
    public void onDisable() {
        stopTasks();
        // The service stays null if onEnable stopped before constructing it, so the final save is
        // skipped in that case.
        if (service != null) {
            service.save();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("StormFactions disabled.");
    }

    public StormFactionsSettings settings() { return settings; }
    public StormFactionsService service() { return service; }
    public ThunderPermsFactionsBridge permissionBridge() { return permissionBridge; }
    public StormFactionsEconomyBridge economyBridge() { return economyBridge; }

    /**
     * New settings are pushed into storage and both bridges before the service reloads its data.
     * The tasks are restarted last so a changed autosave interval takes effect. Commands and
     * listeners are left as registered.
     */
    public void reloadStormFactions() {
        reloadConfig();
        settings = StormFactionsSettings.fromConfig(getConfig(), getLogger());
        storage.updateSettings(settings.storage());
        permissionBridge.refresh(settings.thunderPermsIntegration());
        economyBridge.refresh(settings.stormEconomyIntegration());
        service.updateSettings(settings);
        service.load();
        stopTasks();
        startTasks();
    }

    private void registerCommands() {
        StormFactionsCommand executor = new StormFactionsCommand(this);
        // All three command names share one executor instance. A name not declared in plugin.yml
        // stops enabling with an exception.
        for (String commandName : new String[]{"f", "fc", "stormfactions"}) {
            PluginCommand command = getCommand(commandName);
            if (command == null) throw new IllegalStateException("Command '" + commandName + "' is missing from plugin.yml.");
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    private void startTasks() {
        // The first save runs after one full interval rather than immediately. The default of 6000
        // ticks is five minutes at 20 ticks per second.
        autosaveTask = PluginSchedulers.runTimer(this, () -> service.save(), settings.autosaveIntervalTicks(), settings.autosaveIntervalTicks());
        // Every 600 ticks (30 seconds at 20 ticks per second), each online player is handed to the
        // service together with the current wall-clock time in milliseconds. This period is fixed
        // and does not come from settings.
        powerTask = PluginSchedulers.runTimer(this, () -> getServer().getOnlinePlayers().forEach(player -> service.regenPower(player.getUniqueId(), player.getName(), System.currentTimeMillis())), 600L, 600L);
    }

    /**
     * Nulling the references makes repeated calls harmless, which lets reload call this before
     * startTasks.
     */
    private void stopTasks() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
        if (powerTask != null) {
            powerTask.cancel();
            powerTask = null;
        }
    }

    private boolean enabled(String pluginName) {
        // Returns true only when the named plugin is both installed and currently enabled.
        Plugin plugin = getServer().getPluginManager().getPlugin(pluginName);
        return plugin != null && plugin.isEnabled();
    }
}
