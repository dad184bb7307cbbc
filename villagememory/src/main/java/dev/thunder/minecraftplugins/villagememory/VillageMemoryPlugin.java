/*
 * Plugin entry point that builds the settings and the service and wires them into the server.
 * Enable runs in a fixed order: merge the config, build settings, create the SQL-backed service,
 * then load it and run maintenance. Only after that does it register the API service, listener,
 * command and timers. Reload saves first and aborts if that fails; otherwise it rereads the
 * config, swaps storage, reruns maintenance and restarts the timers. Disable stops the timers,
 * releases chunk tickets and saves.
 */
package dev.thunder.minecraftplugins.villagememory;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class VillageMemoryPlugin extends JavaPlugin {
    private VillageMemorySettings settings;
    private VillageMemoryService service;
    /**
     * Timers created by startTasks, kept so stopTasks can cancel them on reload and on disable.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    @Override
    public void onEnable() {
        loadMergedConfig();
        settings = VillageMemorySettings.fromConfig(getConfig(), getLogger());
        // storage() reads settings, so settings must be assigned first.
        service = new VillageMemoryService(this, storage());
        service.load();
        service.runStartupMaintenance();
        // Highest priority makes lookups of VillageMemoryApi return this service ahead of other
        // providers.
        getServer().getServicesManager().register(VillageMemoryApi.class, service, this, ServicePriority.Highest);
        getServer().getPluginManager().registerEvents(new VillageMemoryListener(service), this);
        registerCommand();
        startTasks();
        getLogger().info("VillageMemory enabled.");
    }

    @Override
    public void onDisable() {
        stopTasks();
        // service is still null if onEnable failed before creating it.
        if (service != null) {
            service.releaseChunkTickets();
            if (!service.save()) {
                getLogger().severe("VillageMemory could not save data during shutdown. Check storage settings before stopping again.");
            }
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("VillageMemory disabled.");
    }

    public VillageMemorySettings settings() {
        return settings;
    }

    public VillageMemoryService service() {
        return service;
    }

    public boolean reloadVillageMemory() {
        // Saving comes first so a failure leaves old settings, storage and tasks untouched.
        if (!service.save()) {
            getLogger().severe("VillageMemory reload aborted because current data could not be saved.");
            return false;
        }
        loadMergedConfig();
        settings = VillageMemorySettings.fromConfig(getConfig(), getLogger());
        // Chunk tickets are released before storage is swapped, and maintenance then runs against
        // the new storage.
        service.releaseChunkTickets();
        service.updateStorage(storage());
        service.runStartupMaintenance();
        // Tasks are restarted so that changed intervals and toggles take effect.
        stopTasks();
        startTasks();
        return true;
    }

    private void loadMergedConfig() {
        // saveDefaultConfig writes the bundled file only when none exists; the merged result is
        // saved and read back only if merging changed anything.
        saveDefaultConfig();
        reloadConfig();
        if (mergeMissingDefaults()) {
            saveConfig();
            reloadConfig();
            getLogger().info("Merged missing VillageMemory config defaults.");
        }
    }

    private boolean mergeMissingDefaults() {
        try (InputStream stream = getResource("config.yml")) {
            if (stream == null) {
                getLogger().warning("Could not merge VillageMemory config defaults because config.yml is missing from the jar.");
                return false;
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
                return mergeMissingDefaults(getConfig(), defaults);
            }
        } catch (IOException exception) {
            getLogger().warning("Could not merge VillageMemory config defaults: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Recursively copies keys missing from target without overwriting existing values. Example:
     * defaults a.b=1, a.c=2 and user a.b=5 gives a.c=2 added, a.b still 5, and a result of true. A
     * user scalar where the default has a section is kept, and nothing is merged under it.
     */
    private boolean mergeMissingDefaults(ConfigurationSection target, ConfigurationSection defaults) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            if (defaults.isConfigurationSection(key)) {
                ConfigurationSection defaultSection = defaults.getConfigurationSection(key);
                if (defaultSection == null) {
                    continue;
                }
                // contains with ignoreDefault true looks only at values actually set in the file.
                if (!target.contains(key, true)) {
                    ConfigurationSection targetSection = target.createSection(key);
                    changed |= mergeMissingDefaults(targetSection, defaultSection);
                    // Creating the section already changed the config, even when the default
                    // section has no keys.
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

    private VillageMemoryStorage storage() {
        // Builds a new storage object on each call, from the current settings.
        return new SqlVillageMemoryStorage(settings.storage().database(), getDataFolder(), getLogger());
    }

    private void registerCommand() {
        PluginCommand command = getCommand("villagememory");
        if (command == null) {
            throw new IllegalStateException("Command 'villagememory' is missing from plugin.yml.");
        }
        VillageMemoryCommand handler = new VillageMemoryCommand(this);
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }

    private void startTasks() {
        // The first automatic scan runs 20 ticks after start, then at the configured interval.
        if (settings.detection().autoScan()) {
            tasks.add(PluginSchedulers.runTimer(
                this,
                service::rescanLoadedVillages,
                20L,
                settings.detection().autoScanIntervalTicks()
            ));
        }
        // Repairs always run; the first run comes after one full interval.
        tasks.add(PluginSchedulers.runTimer(
            this,
            service::tickRepairs,
            settings.repair().intervalTicks(),
            settings.repair().intervalTicks()
        ));
        if (settings.snapshot().incremental().enabled()) {
            // Incremental snapshots advance every tick while enabled.
            tasks.add(PluginSchedulers.runTimer(this, service::tickSnapshots, 1L, 1L));
        }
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
