/*
 * Starts the plugin. It merges the jar's default config into the user's file, builds settings,
 * requires the VillageMemory API service, and then wires integrations, the service, the GUI, the
 * listener, the commands and the repeating timers. Settings must exist before storage and
 * integrations are built, and the service is loaded before it is registered as an API or exposed
 * to listeners and timers. Reload saves first and stops on failure, then re-reads config and
 * passes the new settings to integrations, storage and the timers. Shutdown cancels the timers,
 * then saves.
 */
package dev.thunder.minecraftplugins.villagepolitics;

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

public final class VillagePoliticsPlugin extends JavaPlugin {
    private VillagePoliticsSettings settings;
    private VillagePoliticsService service;
    private VillagePoliticsIntegrations integrations;
    private VillagePoliticsGui gui;
    /**
     * Holds every timer started by startTasks so stopTasks can cancel them. The list is cleared
     * after cancelling, so each reload starts from an empty list.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    @Override
    public void onEnable() {
        loadMergedConfig();
        this.settings = VillagePoliticsSettings.fromConfig(getConfig(), getLogger());

        // Without the VillageMemory provider the plugin disables itself and returns, leaving
        // service, gui and integrations null.
        RegisteredServiceProvider<VillageMemoryApi> provider = getServer().getServicesManager().getRegistration(VillageMemoryApi.class);
        if (provider == null) {
            getLogger().severe("VillagePolitics requires the VillageMemory API service. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.integrations = new VillagePoliticsIntegrations(getLogger());
        this.integrations.refresh(settings.integrations());
        this.service = new VillagePoliticsService(this, provider.getProvider(), storage(), integrations);
        this.gui = new VillagePoliticsGui(this);
        // Data is loaded before the service is published or any event or timer can reach it.
        this.service.load();

        getServer().getServicesManager().register(VillagePoliticsApi.class, service, this, ServicePriority.Highest);
        getServer().getPluginManager().registerEvents(new VillagePoliticsListener(service), this);
        getServer().getPluginManager().registerEvents(gui, this);
        registerCommands();
        startTasks();

        getLogger().info(settings.enabled() ? "VillagePolitics enabled." : "VillagePolitics loaded disabled by config.");
    }

    @Override
    public void onDisable() {
        stopTasks();
        // The service is null when enable stopped early, so no save is attempted then. A failed
        // save is only logged, because shutdown continues anyway.
        if (service != null && !service.save()) {
            getLogger().severe("VillagePolitics could not save data during shutdown. Check storage settings before stopping again.");
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("VillagePolitics disabled.");
    }

    public VillagePoliticsSettings settings() {
        return settings;
    }

    public VillagePoliticsService service() {
        return service;
    }

    public VillagePoliticsGui gui() {
        return gui;
    }

    public boolean reloadVillagePolitics() {
        // A failed save returns false before anything changes, so the old config, storage and
        // timers stay in place.
        if (!service.save()) {
            getLogger().severe("VillagePolitics reload aborted because current data could not be saved.");
            return false;
        }

        loadMergedConfig();
        this.settings = VillagePoliticsSettings.fromConfig(getConfig(), getLogger());
        integrations.refresh(settings.integrations());
        // A new storage object is built from the freshly read database settings and handed to the
        // existing service.
        service.updateStorage(storage());
        // Timers are restarted so new intervals take effect. If the new config disables the
        // plugin, startTasks adds none.
        stopTasks();
        startTasks();
        return true;
    }

    private VillagePoliticsStorage storage() {
        // Builds a new SQL storage each call from the current settings, so settings must be
        // assigned before this is called.
        return new SqlVillagePoliticsStorage(getDataFolder(), getLogger(), settings.storage().database());
    }

    private void registerCommands() {
        // A single handler serves all three commands. A command missing from plugin.yml throws out
        // of onEnable after the service has already been registered.
        VillagePoliticsCommand handler = new VillagePoliticsCommand(this);

        PluginCommand playerCommand = getCommand("politics");
        if (playerCommand == null) {
            throw new IllegalStateException("Command 'politics' is missing from plugin.yml.");
        }
        playerCommand.setExecutor(handler);
        playerCommand.setTabCompleter(handler);

        PluginCommand mayorCommand = getCommand("mayor");
        if (mayorCommand == null) {
            throw new IllegalStateException("Command 'mayor' is missing from plugin.yml.");
        }
        mayorCommand.setExecutor(handler);
        mayorCommand.setTabCompleter(handler);

        PluginCommand adminCommand = getCommand("villagepolitics");
        if (adminCommand == null) {
            throw new IllegalStateException("Command 'villagepolitics' is missing from plugin.yml.");
        }
        adminCommand.setExecutor(handler);
        adminCommand.setTabCompleter(handler);
    }

    /**
     * Uses the same value for delay and period, so each job first runs one full interval after
     * start. A disabled config starts no timers at all.
     */
    private void startTasks() {
        if (!settings.enabled()) {
            return;
        }

        tasks.add(PluginSchedulers.runTimer(
                this,
                service::tickRelationships,
                settings.relationships().scanIntervalTicks(),
                settings.relationships().scanIntervalTicks()
        ));
        tasks.add(PluginSchedulers.runTimer(
                this,
                service::tickEvents,
                settings.events().scanIntervalTicks(),
                settings.events().scanIntervalTicks()
        ));
        tasks.add(PluginSchedulers.runTimer(
                this,
                service::saveIfDirty,
                settings.storage().autosaveIntervalTicks(),
                settings.storage().autosaveIntervalTicks()
        ));
        tasks.add(PluginSchedulers.runTimer(
                this,
                service::tickTradeRoutes,
                settings.trade().tickIntervalTicks(),
                settings.trade().tickIntervalTicks()
        ));
    }

    private void stopTasks() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }

    private void loadMergedConfig() {
        // The jar's config is written only when no file exists yet. The file is saved and read
        // again only when the merge actually added keys.
        saveDefaultConfig();
        reloadConfig();
        if (mergeMissingDefaults()) {
            saveConfig();
            reloadConfig();
            getLogger().info("Merged missing VillagePolitics config defaults.");
        }
    }

    private boolean mergeMissingDefaults() {
        try (InputStream stream = getResource("config.yml")) {
            // getResource returns null when config.yml is not packaged, and the merge is then
            // skipped with a warning.
            if (stream == null) {
                getLogger().warning("Could not merge VillagePolitics config defaults because config.yml is missing from the jar.");
                return false;
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
                return mergeMissingDefaults(getConfig(), defaults);
            }
        } catch (IOException exception) {
            getLogger().warning("Could not merge VillagePolitics config defaults: " + exception.getMessage());
            return false;
        }
    }

    // Copies keys missing from the target, recursing into sections; returns whether anything changed.
    private boolean mergeMissingDefaults(ConfigurationSection target, ConfigurationSection defaults) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            if (defaults.isConfigurationSection(key)) {
                ConfigurationSection defaultSection = defaults.getConfigurationSection(key);
                if (defaultSection == null) {
                    continue;
                }
                // Passing true for ignoreDefault makes only keys present in the user's file count,
                // not values supplied by defaults.
                if (!target.contains(key, true)) {
                    ConfigurationSection targetSection = target.createSection(key);
                    changed |= mergeMissingDefaults(targetSection, defaultSection);
                    // Set even when the default section is empty, so a newly created empty section
                    // is still saved.
                    changed = true;
                    continue;
                }
                // If the user has a plain value where the default has a section, that value is
                // left as it is and nothing below it is merged.
                if (target.isConfigurationSection(key)) {
                    ConfigurationSection targetSection = target.getConfigurationSection(key);
                    if (targetSection != null) {
                        changed |= mergeMissingDefaults(targetSection, defaultSection);
                    }
                }
                continue;
            }
            // Leaf keys are only added when absent; values the user has set are never overwritten.
            if (!target.contains(key, true)) {
                target.set(key, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }
}
