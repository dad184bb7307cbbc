/*
 * Builds and wires StormMMO's components on enable: settings from config, then storage, the
 * service, ability manager, anti-exploit tracker and integration manager, each receiving the
 * plugin to reach the others through its accessors. Profiles are loaded and integrations refreshed
 * before the service is published as the API, commands and listener are registered, and the
 * autosave timer starts. Disable stops the timer, does a final save and unregisters this plugin's
 * services; reload re-reads config, pushes storage settings, reloads profiles, refreshes
 * integrations and restarts autosave.
 */
package dev.thunder.minecraftplugins.stormmmo;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * StormMMO entrypoint. The plugin owns storage, profile lifecycle, command
 * wiring, hooks, and the public API registration.
 */
public final class StormMmoPlugin extends JavaPlugin {
    private StormMmoSettings settings;
    private StormMmoStorage storage;
    private StormMmoService service;
    private AbilityManager abilityManager;
    private StormAntiExploitTracker antiExploitTracker;
    private StormMmoIntegrationManager integrationManager;
    private BukkitTask autosaveTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so getConfig below always has a
        // file to read.
        saveDefaultConfig();
        settings = StormMmoSettings.fromConfig(getConfig(), getLogger());
        storage = new StormMmoStorage(getDataFolder(), getLogger(), settings.storage());
        service = new StormMmoService(this, storage);
        abilityManager = new AbilityManager(this);
        antiExploitTracker = new StormAntiExploitTracker(this);
        integrationManager = new StormMmoIntegrationManager(this);
        // Profiles are loaded before the service is published as the API and before event
        // listeners are registered.
        service.loadAll();
        integrationManager.refresh();
        // The service object itself is exposed to other plugins as the StormMmoApi implementation.
        getServer().getServicesManager().register(StormMmoApi.class, service, this, ServicePriority.Highest);
        registerCommands();
        getServer().getPluginManager().registerEvents(new StormMmoListener(this), this);
        startAutosave();
        getLogger().info("StormMMO enabled with " + storage.description() + " storage.");
    }

    @Override
    public void onDisable() {
        // The timer is cancelled first so no scheduled save can run after the final save.
        stopAutosave();
        // Service stays null if enable failed before creating it, in which case there is nothing
        // to save.
        if (service != null) {
            service.saveAll();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("StormMMO disabled.");
    }

    public StormMmoSettings settings() {
        return settings;
    }

    public StormMmoStorage storage() {
        return storage;
    }

    public StormMmoService service() {
        return service;
    }

    public AbilityManager abilityManager() {
        return abilityManager;
    }

    public StormAntiExploitTracker antiExploitTracker() {
        return antiExploitTracker;
    }

    public StormMmoIntegrationManager integrationManager() {
        return integrationManager;
    }

    public void reloadStormMmo() {
        reloadConfig();
        settings = StormMmoSettings.fromConfig(getConfig(), getLogger());
        // Storage keeps its instance and only receives new settings, while the settings object is
        // replaced.
        storage.updateSettings(settings.storage());
        service.loadAll();
        integrationManager.refresh();
        // Restarting the timer makes a changed autosave interval take effect.
        stopAutosave();
        startAutosave();
    }

    private void registerCommands() {
        StormMmoCommand executor = new StormMmoCommand(this);
        // Each name must be declared in plugin.yml; a missing one aborts enable with an exception,
        // and one executor instance handles every command.
        for (String name : new String[] {
                "stormmmo", "stormstats", "stormskill", "stormtop", "stormrank",
                "storminspect", "stormability", "stormcooldowns", "stormxp", "stormlevel"
        }) {
            PluginCommand command = getCommand(name);
            if (command == null) {
                throw new IllegalStateException("Command '" + name + "' is missing from plugin.yml.");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    private void startAutosave() {
        // The interval is in ticks and used as both initial delay and period, so 6000 ticks saves
        // every five minutes at 20 ticks per second.
        autosaveTask = PluginSchedulers.runTimer(
                this,
                () -> service.saveAll(),
                settings.autosaveIntervalTicks(),
                settings.autosaveIntervalTicks()
        );
    }

    private void stopAutosave() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            // Nulling the handle makes repeated stop calls harmless.
            autosaveTask = null;
        }
    }
}
