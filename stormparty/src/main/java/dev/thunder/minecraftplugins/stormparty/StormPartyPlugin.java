/*
 * Boots StormParty by building settings, storage, the two integration bridges and the party
 * service in dependency order, then loading saved data. It publishes the service and the
 * permission bridge through the Bukkit services manager, wires commands and listeners, and
 * schedules periodic saves. reloadStormParty reapplies a freshly read config to the same objects
 * instead of recreating them. onDisable cancels the timer, saves once more and withdraws the
 * service registrations.
 */
package dev.thunder.minecraftplugins.stormparty;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StormPartyPlugin extends JavaPlugin {
    private StormPartySettings settings;
    private StormPartyStorage storage;
    private StormPartyService service;
    private ThunderPermsPartyBridge permissionBridge;
    private StormPartyEconomyBridge economyBridge;
    private BukkitTask autosaveTask;

    @Override
    public void onEnable() {
        // Settings come first because every later constructor reads from them, and the economy
        // bridge must exist before the service that receives it.
        saveDefaultConfig();
        settings = StormPartySettings.fromConfig(getConfig(), getLogger());
        storage = new StormPartyStorage(getDataFolder(), getLogger(), settings.storage());
        permissionBridge = new ThunderPermsPartyBridge(getLogger(), settings.thunderPermsIntegration());
        economyBridge = new StormPartyEconomyBridge(getLogger(), settings.stormEconomyIntegration());
        service = new StormPartyService(this, settings, storage, economyBridge);
        // Data is loaded before the API is registered, so other plugins that fetch StormPartyApi
        // see loaded data.
        service.load();

        getServer().getServicesManager().register(StormPartyApi.class, service, this, ServicePriority.Highest);
        getServer().getServicesManager().register(StormPartyPermissionBridge.class, permissionBridge, this, ServicePriority.Highest);
        registerCommands();
        registerListeners();
        startAutosave();
        getLogger().info("StormParty enabled with " + service.storageDescription() + " storage.");
    }

    @Override
    public void onDisable() {
        // The timer is cancelled before the final save. The null check covers an enable that
        // failed before the service was built.
        stopAutosave();
        if (service != null) {
            service.save();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("StormParty disabled.");
    }

    public StormPartySettings settings() {
        return settings;
    }

    public StormPartyService service() {
        return service;
    }

    public ThunderPermsPartyBridge permissionBridge() {
        return permissionBridge;
    }

    public StormPartyEconomyBridge economyBridge() {
        return economyBridge;
    }

    /**
     * Settings are re-read and pushed into storage, both bridges and the service in that order,
     * and then data is loaded again. Autosave is restarted so a changed interval takes effect;
     * listeners and commands registered at enable are left as they are.
     */
    public void reloadStormParty() {
        reloadConfig();
        settings = StormPartySettings.fromConfig(getConfig(), getLogger());
        storage.updateSettings(settings.storage());
        permissionBridge.refresh(settings.thunderPermsIntegration());
        economyBridge.refresh(settings.stormEconomyIntegration());
        service.updateSettings(settings);
        service.load();
        stopAutosave();
        startAutosave();
    }

    private void registerCommands() {
        StormPartyCommand executor = new StormPartyCommand(this);
        for (String commandName : new String[]{"party", "pc", "stormparty"}) {
            PluginCommand command = getCommand(commandName);
            // A command absent from plugin.yml aborts enabling with an exception rather than being
            // silently left without a handler.
            if (command == null) {
                throw new IllegalStateException("Command '" + commandName + "' is missing from plugin.yml.");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new StormPartyListener(this), this);
        // Each optional listener needs both its config switch and the named plugin enabled at this
        // moment; a plugin enabled later is not picked up, not even by reloadStormParty.
        if (settings.stormMmoIntegration() && enabled("StormMMO")) {
            getServer().getPluginManager().registerEvents(new StormMmoPartyShareListener(this), this);
        }
        if (settings.stormEconomyIntegration() && enabled("StormEconomy")) {
            getServer().getPluginManager().registerEvents(new StormEconomyPartyShareListener(this), this);
        }
        if (settings.teamworkIntegration() && enabled("Teamwork")) {
            getServer().getPluginManager().registerEvents(new TeamworkPartyBridge(this), this);
            getLogger().info("StormParty integration listener registered for Teamwork.");
        }
    }

    private boolean enabled(String pluginName) {
        Plugin plugin = getServer().getPluginManager().getPlugin(pluginName);
        return plugin != null && plugin.isEnabled();
    }

    private void startAutosave() {
        // The configured interval in ticks is passed as both timing arguments, so with 6000 the
        // first save and each later one come 6000 ticks apart.
        autosaveTask = PluginSchedulers.runTimer(
                this,
                () -> service.save(),
                settings.autosaveIntervalTicks(),
                settings.autosaveIntervalTicks()
        );
    }

    private void stopAutosave() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
    }
}
