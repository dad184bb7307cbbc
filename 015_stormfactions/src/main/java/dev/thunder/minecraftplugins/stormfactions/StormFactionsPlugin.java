/*
 * Builds the plugin's objects on enable and tears them down on disable. Enable reads settings,
 * creates storage, the permission and economy bridges and the service, loads data, publishes the
 * service and permission bridge through the Bukkit services manager, binds the commands and a
 * listener, and starts two repeating tasks. The order matters: the service takes storage and the
 * economy bridge, and both tasks call the service, so they start last. Reload keeps the same
 * objects and pushes new settings into them, reloads data and restarts the tasks so a changed
 * autosave interval takes effect.
 */
package dev.thunder.minecraftplugins.stormfactions;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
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
        // Writes the bundled config only when none exists yet, so getConfig on the next line
        // always has a file to read.
        saveDefaultConfig();
        settings = StormFactionsSettings.fromConfig(getConfig(), getLogger());
        storage = new StormFactionsStorage(getDataFolder(), getLogger(), settings.storage());
        permissionBridge = new ThunderPermsFactionsBridge(getLogger(), settings.thunderPermsIntegration());
        economyBridge = new StormFactionsEconomyBridge(getLogger(), settings.stormEconomyIntegration());
        service = new StormFactionsService(this, settings, storage, economyBridge);
        // Data is loaded before the API is registered below, so anything resolving the service
        // afterwards sees loaded state.
        service.load();

        // Highest priority makes a services-manager lookup for StormFactionsApi prefer this
        // provider over any registered at a lower priority.
        getServer().getServicesManager().register(
                StormFactionsApi.class,
                service,
                this,
                ServicePriority.Highest
        );
        getServer().getServicesManager().register(
                StormFactionsPermissionBridge.class,
                permissionBridge,
                this,
                ServicePriority.Highest
        );
        registerCommands();
        getServer().getPluginManager().registerEvents(new StormFactionsListener(this), this);
        startTasks();
        getLogger().info("StormFactions enabled with " + service.storageDescription() + " storage.");
    }

    @Override
    public void onDisable() {
        stopTasks();
        // The service is null when onEnable stopped before creating it, and the final save is
        // skipped in that case.
        if (service != null) {
            service.save();
        }
        // Removes both registrations made in onEnable in one call.
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("StormFactions disabled.");
    }

    public StormFactionsSettings settings() {
        return settings;
    }

    public StormFactionsService service() {
        return service;
    }

    public ThunderPermsFactionsBridge permissionBridge() {
        return permissionBridge;
    }

    public StormFactionsEconomyBridge economyBridge() {
        return economyBridge;
    }

    /**
     * The existing storage, bridges and service are updated in place, so the registered services
     * and any references handed out by the getters stay valid across a reload.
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
        // Each of the three names must be declared in plugin.yml; a missing one throws and aborts
        // enabling. One executor serves both execution and tab completion.
        for (String commandName : new String[] {"f", "fc", "stormfactions"}) {
            PluginCommand command = getCommand(commandName);
            if (command == null) {
                throw new IllegalStateException("Command '" + commandName + "' is missing from plugin.yml.");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    /**
     * Autosave first runs after one full interval and then repeats at that interval. The power
     * timer uses 600 ticks, which is 30 seconds at the standard 20 ticks per second, and passes
     * each online player with the current wall-clock time.
     */
    private void startTasks() {
        autosaveTask = PluginSchedulers.runTimer(
                this,
                () -> service.save(),
                settings.autosaveIntervalTicks(),
                settings.autosaveIntervalTicks()
        );
        powerTask = PluginSchedulers.runTimer(
                this,
                () -> getServer().getOnlinePlayers().forEach(player -> service.regenPower(
                        player.getUniqueId(),
                        player.getName(),
                        System.currentTimeMillis()
                )),
                600L,
                600L
        );
    }

    /**
     * Clearing the fields lets stopTasks run again, as reload and then disable do, without
     * cancelling a task twice.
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
}
