/*
 * Plugin entry point that wires the service together. On enable it merges missing config defaults
 * from the bundled config.yml, builds settings, and requires the VillageMemory API service. It
 * then creates the service with SQL storage, loads its data, publishes it as VillageGrowthApi,
 * registers the listener and command, starts the repeating tasks, and schedules delayed cleanups.
 * Reload saves first and aborts on failure, then rebuilds settings, storage and tasks. Disable
 * stops the tasks, releases runtime state through the service, and saves last.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class VillageGrowthPlugin extends JavaPlugin {
    private VillageGrowthSettings settings;
    private VillageGrowthService service;
    private VillageMemoryApi villageMemory;
    /**
     * Holds every repeating task started by startTasks so that stopTasks can cancel them all.
     * Reload depends on this to avoid running two copies of each timer.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    @Override
    public void onEnable() {
        // Config must be merged and settings built before storage() runs, because storage() reads
        // settings.storage().
        loadMergedConfig();
        settings = VillageGrowthSettings.fromConfig(getConfig(), getLogger());

        RegisteredServiceProvider<VillageMemoryApi> registration =
                getServer().getServicesManager().getRegistration(VillageMemoryApi.class);
        // Without the VillageMemory service the plugin disables itself and returns early. service
        // stays null, which onDisable checks.
        if (registration == null) {
            getLogger().severe("VillageGrowth requires the VillageMemory API service. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        villageMemory = registration.getProvider();

        service = new VillageGrowthService(this, villageMemory, storage());
        // Data is loaded before the service is registered as an API or receives any events.
        service.load();
        getServer().getServicesManager().register(VillageGrowthApi.class, service, this, ServicePriority.Highest);
        getServer().getPluginManager().registerEvents(new VillageGrowthListener(this, service), this);

        registerCommand();
        startTasks();
        // Blocked-world cleanup runs after 20 ticks and the startup cleanup policy after 40, both
        // once the server has started ticking.
        PluginSchedulers.runLater(this, service::cleanupBlockedWorldGrowth, 20L);
        PluginSchedulers.runLater(this, service::applyStartupCleanupPolicy, 40L);
        getLogger().info("VillageGrowth enabled.");
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled first, so no timer touches the service while it is being shut down.
        stopTasks();
        if (service != null) {
            service.stopCleanupJob();
            service.cancelTemplatePreviews();
            service.releaseRuntimeCargo();
            service.cleanupTransportBoats();
            service.releaseChunkTickets();
        }
        // The save runs after all runtime cleanup, so it stores the state left by those calls.
        if (service != null && !service.save()) {
            getLogger().severe("VillageGrowth could not save data during shutdown. "
                    + "Check storage settings before stopping again.");
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("VillageGrowth disabled.");
    }

    public VillageGrowthSettings settings() {
        return settings;
    }

    public VillageGrowthService service() {
        return service;
    }

    public boolean reloadVillageGrowth() {
        // A failed save aborts the reload before anything changes, and the caller gets false.
        if (!service.save()) {
            getLogger().severe("VillageGrowth reload aborted because current data could not be saved.");
            return false;
        }
        loadMergedConfig();
        settings = VillageGrowthSettings.fromConfig(getConfig(), getLogger());
        // The cleanup job is stopped and chunk tickets are released before storage is swapped. The
        // tasks are then restarted so they use the new intervals and flags.
        service.stopCleanupJob();
        service.releaseChunkTickets();
        service.updateStorage(storage());
        stopTasks();
        startTasks();
        // Blocked-world cleanup is rerun after one tick because the reloaded settings may block
        // different worlds.
        PluginSchedulers.runLater(this, service::cleanupBlockedWorldGrowth, 1L);
        return true;
    }

    private VillageGrowthStorage storage() {
        return new SqlVillageGrowthStorage(
                settings.storage().database(),
                getDataFolder(),
                getLogger()
        );
    }

    private void loadMergedConfig() {
        // saveDefaultConfig writes the bundled file only when none exists. After a merge, the file
        // is saved and read again so memory matches disk.
        saveDefaultConfig();
        reloadConfig();
        if (mergeMissingDefaults()) {
            saveConfig();
            reloadConfig();
            getLogger().info("Merged missing VillageGrowth config defaults.");
        }
    }

    private boolean mergeMissingDefaults() {
        // Returns true only when at least one missing key was added, which is what triggers the
        // save in loadMergedConfig.
        try (InputStream resource = getResource("config.yml")) {
            if (resource == null) {
                getLogger().warning("Could not merge VillageGrowth config defaults because config.yml is missing from the jar.");
                return false;
            }
            try (InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
                return mergeMissingDefaults(getConfig(), defaults);
            }
        } catch (IOException exception) {
            getLogger().warning("Could not merge VillageGrowth config defaults: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Recurses through the bundled defaults. A missing section is created, filled and always
     * counts as a change. An existing section is merged key by key. A key present as a plain value
     * where the default is a section is left untouched, and existing user values are never
     * overwritten. For example, if the user file has a.x and the defaults have a.x and a.y, only
     * a.y is added.
     */
    private boolean mergeMissingDefaults(ConfigurationSection target, ConfigurationSection defaults) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            if (defaults.isConfigurationSection(key)) {
                ConfigurationSection defaultSection = defaults.getConfigurationSection(key);
                if (defaultSection == null) {
                    continue;
                }
                // contains with ignoreDefault true checks only the user file. Bukkit attaches the
                // jar defaults to getConfig(), so without it every default key would look present
                // and nothing would be merged.
                if (!target.contains(key, true)) {
                    ConfigurationSection targetSection = target.createSection(key);
                    changed |= mergeMissingDefaults(targetSection, defaultSection);
                    changed = true;
                    continue;
                }
                if (target.isConfigurationSection(key)) {
                    ConfigurationSection targetSection = target.getConfigurationSection(key);
                    if (targetSection != null) {
                        changed |= mergeMissingDefaults(targetSection, defaultSection);
                    }
                }
                continue;
            }
            if (!target.contains(key, true)) {
                target.set(key, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }

    private void registerCommand() {
        PluginCommand command = getCommand("villagegrowth");
        if (command == null) {
            // Throwing here aborts onEnable after the service and listener are already registered.
            throw new IllegalStateException("Command 'villagegrowth' is missing from plugin.yml.");
        }
        VillageGrowthCommand handler = new VillageGrowthCommand(this);
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }

    private void startTasks() {
        // Planning scans start after 40 ticks and repeat at the configured interval. Maintenance
        // runs every tick while building is enabled, alongside the build timer.
        if (settings.planning().enabled()) {
            tasks.add(PluginSchedulers.runTimer(
                    this,
                    service::scanAndPlan,
                    40L,
                    settings.planning().scanIntervalTicks()
            ));
        }
        if (settings.building().enabled()) {
            tasks.add(PluginSchedulers.runTimer(this, service::tickMaintenance, 1L, 1L));
            tasks.add(PluginSchedulers.runTimer(
                    this,
                    service::tickBuilds,
                    settings.building().intervalTicks(),
                    settings.building().intervalTicks()
            ));
        }
        if (settings.building().boats().enabled()) {
            tasks.add(PluginSchedulers.runTimer(
                    this,
                    service::tickTransportBoats,
                    1L,
                    settings.building().boats().tickIntervalTicks()
            ));
        }
        // The autosave timer always runs, whatever features are enabled, and calls saveIfDirty.
        tasks.add(PluginSchedulers.runTimer(
                this,
                service::saveIfDirty,
                settings.storage().autosaveIntervalTicks(),
                settings.storage().autosaveIntervalTicks()
        ));
    }

    private void stopTasks() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }
}
