/*
 * Plugin entry point that builds and wires settings, storage, the economy service and two bridges,
 * then exposes them to the rest of the plugin. onEnable reads config, creates storage and the
 * service, and loads data. Only then does it register the service and the permission bridge with
 * Bukkit's services manager, followed by commands, optional reward listeners and the autosave
 * timer. onDisable stops autosave, saves and unregisters services. Reload pushes new settings into
 * the existing storage and service instead of rebuilding them.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StormEconomyPlugin extends JavaPlugin {
    private StormEconomySettings settings;

    private StormEconomyStorage storage;

    private StormEconomyService service;

    private ThunderPermsEconomyBridge permissionBridge;

    private BlockLedgerEconomyBridge blockLedgerBridge;

    private BukkitTask autosaveTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no config file exists yet.
        saveDefaultConfig();
        settings = StormEconomySettings.fromConfig(getConfig(), getLogger());
        storage = new StormEconomyStorage(
                getDataFolder(),
                getLogger(),
                settings.storage(),
                settings.maxHistoryEntries());
        service = new StormEconomyService(this, settings, storage);
        permissionBridge = new ThunderPermsEconomyBridge(getLogger());
        blockLedgerBridge = new BlockLedgerEconomyBridge(this);

        // Data is loaded before the API is registered, so a plugin that fetches the service
        // afterwards sees loaded accounts.
        service.load();
        // Highest priority makes this provider the one returned when the services manager picks
        // among several registrations for the same interface.
        getServer().getServicesManager().register(
                StormEconomyApi.class,
                service,
                this,
                ServicePriority.Highest);
        getServer().getServicesManager().register(
                StormEconomyPermissionBridge.class,
                permissionBridge,
                this,
                ServicePriority.Highest);
        registerCommands();
        registerOptionalRewardListeners();
        startAutosave();
        getLogger().info("StormEconomy enabled with " + service.storageDescription() + " storage.");
    }

    @Override
    public void onDisable() {
        stopAutosave();
        // service is still null if onEnable failed before creating it, for example while reading
        // settings.
        if (service != null) {
            service.save();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("StormEconomy disabled.");
    }

    public StormEconomySettings settings() {
        return settings;
    }

    public StormEconomyService service() {
        return service;
    }

    public ThunderPermsEconomyBridge permissionBridge() {
        return permissionBridge;
    }

    BlockLedgerEconomyBridge blockLedgerBridge() {
        return blockLedgerBridge;
    }

    public void reloadStormEconomy() {
        reloadConfig();
        settings = StormEconomySettings.fromConfig(getConfig(), getLogger());
        // Storage gets the new settings before the service reloads, so load reads through the
        // updated storage configuration.
        storage.updateSettings(settings.storage(), settings.maxHistoryEntries());
        service.updateSettings(settings);
        service.load();
        permissionBridge.refresh();
        // The timer is restarted so a changed autosave interval takes effect.
        stopAutosave();
        startAutosave();
    }

    private void registerCommands() {
        StormEconomyCommand executor = new StormEconomyCommand(this);
        for (String commandName : StormEconomyCommand.COMMAND_NAMES) {
            PluginCommand command = getCommand(commandName);
            if (command == null) {
                // A command missing from plugin.yml throws here and aborts plugin enable.
                throw new IllegalStateException("Command '" + commandName + "' is missing from plugin.yml.");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    private void registerOptionalRewardListeners() {
        // Listeners are chosen only at enable; reload neither registers nor unregisters them.
        // Switching a reward source on later therefore needs a restart, although the accolade
        // listener rechecks its toggle on every event.
        if (!settings.rewards().enabled() || !settings.detectSoftDependencies()) {
            return;
        }
        // Each listener needs both the named plugin to be enabled and its own reward toggle.
        if (enabled("StormMMO") && settings.rewards().stormMmo().enabled()) {
            getServer().getPluginManager().registerEvents(new StormMmoEconomyRewardListener(this), this);
        }
        if (enabled("Accolades") && settings.rewards().accolades().enabled()) {
            getServer().getPluginManager().registerEvents(new AccoladesEconomyRewardListener(this), this);
        }
        if (enabled("Teamwork") && settings.rewards().teamwork().enabled()) {
            getServer().getPluginManager().registerEvents(new TeamworkEconomyRewardListener(this), this);
        }
        if (enabled("Alignments") && settings.rewards().alignmentsEnabled()) {
            getServer().getPluginManager().registerEvents(new AlignmentsEconomyRewardListener(this), this);
        }
    }

    private boolean enabled(String pluginName) {
        Plugin plugin = getServer().getPluginManager().getPlugin(pluginName);
        return plugin != null && plugin.isEnabled();
    }

    private void startAutosave() {
        // Saves every autosaveIntervalTicks ticks, with the first save after the same delay; for
        // example, 6000 ticks is five minutes at 20 ticks per second.
        autosaveTask = PluginSchedulers.runTimer(
                this,
                () -> service.save(),
                settings.autosaveIntervalTicks(),
                settings.autosaveIntervalTicks());
    }

    private void stopAutosave() {
        if (autosaveTask != null) {
            // Clearing the field makes a second stop harmless.
            autosaveTask.cancel();
            autosaveTask = null;
        }
    }
}
