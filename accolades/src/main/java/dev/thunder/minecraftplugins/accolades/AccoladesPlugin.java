/*
 * Runs the plugin's lifecycle and exposes its public API. On enable it copies a legacy data
 * folder, merges config defaults, and builds settings from that config. It then creates the
 * trackers, cooldown managers and history service, registers itself as the AccoladesApi service,
 * and starts the listener, command and two timers. On disable it stops the timers, flushes history
 * and empties every runtime map. A reload rebuilds settings and the history service in place,
 * re-points the announcement service at the new history, and keeps tracked data unless the
 * settings ask for it to be cleared.
 */
package dev.thunder.minecraftplugins.accolades;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Starts the Accolades plugin and wires together its services.
 */
public final class AccoladesPlugin extends JavaPlugin implements AccoladesApi {
    /**
     * These services are assigned during onEnable, so onDisable null-checks each one in case
     * enabling stopped before they were created.
     */
    private ProtectionTracker tracker;
    private KillCreditTracker killCreditTracker;
    private CooldownManager cooldownManager;
    private RewardCooldownManager rewardCooldownManager;
    private AccoladesAnnouncementService announcementService;
    private AccoladesHistoryService historyService;
    private AccoladesListener listener;
    /**
     * Replaced as a whole object on each reload, so callers of settings() always get the latest
     * values.
     */
    private AccoladesSettings settings;
    /**
     * Timer handles stay null while no task is running, which lets the stop methods be called more
     * than once without harm.
     */
    private BukkitTask cleanupTask;
    private BukkitTask historySaveTask;

    @Override
    public void onEnable() {
        // The migration runs before the config loads, so a config.yml copied from the legacy
        // folder is read as-is, because saveDefaultConfig only writes the jar copy when no file
        // exists yet.
        migrateLegacyDataFolderIfNeeded();
        loadMergedConfig();
        settings = AccoladesSettings.fromConfig(getConfig(), getLogger());

        // Each tracker and cooldown manager reads time through the System::currentTimeMillis
        // supplier, while expiry windows and limits come from the freshly built settings.
        tracker = new ProtectionTracker(System::currentTimeMillis, settings.trackingExpirationMillis(), settings.maxVictimsPerAttacker());
        killCreditTracker = new KillCreditTracker(System::currentTimeMillis, settings.protectorCreditMillis());
        cooldownManager = new CooldownManager(System::currentTimeMillis);
        rewardCooldownManager = new RewardCooldownManager(System::currentTimeMillis);
        historyService = new AccoladesHistoryService(new AccoladesHistoryStore(getDataFolder(), settings.storage(), getLogger()));
        // History is loaded before the announcement service is built, because that service is
        // handed this history instance.
        historyService.load(settings);
        announcementService = new AccoladesAnnouncementService(this, cooldownManager, rewardCooldownManager, historyService);

        // The service is registered at Highest priority, so other plugins looking up AccoladesApi
        // through the services manager receive this instance; unregisterAll in onDisable removes
        // it again.
        getServer().getServicesManager().register(AccoladesApi.class, this, this, ServicePriority.Highest);

        listener = new AccoladesListener(this, tracker, killCreditTracker, announcementService);
        getServer().getPluginManager().registerEvents(listener, this);

        registerCommand();
        // Both timers start last, because the cleanup lambda dereferences the tracker, cooldown
        // and listener fields assigned above.
        startCleanupTask();
        startHistorySaveTask();
        getLogger().info("Accolades enabled. History entries=" + historyService.size() + ", storage=" + historyService.storageDescription() + ".");
    }

    @Override
    public void onDisable() {
        // The timers are cancelled first, so no further scheduled save is queued alongside the
        // final flush below.
        stopCleanupTask();
        stopHistorySaveTask();
        if (historyService != null) {
            historyService.saveIfDirty();
        }
        if (tracker != null) {
            tracker.clear();
        }
        if (killCreditTracker != null) {
            killCreditTracker.clear();
        }
        if (listener != null) {
            listener.clearRuntimeTrackers();
        }
        if (cooldownManager != null) {
            cooldownManager.clear();
        }
        if (rewardCooldownManager != null) {
            rewardCooldownManager.clear();
        }
        // Removes every service registration this plugin owns, including the AccoladesApi entry.
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("Accolades disabled.");
    }

    public AccoladesSettings settings() {
        return settings;
    }

    /**
     * These counters dereference fields without a null check, so they are only usable after
     * onEnable has completed.
     */
    public int trackedAttackers() {
        return tracker.trackedAttackers();
    }

    public int trackedVictims() {
        return tracker.trackedVictims();
    }

    public int pendingKillCredits() {
        return killCreditTracker.size();
    }

    public int activeAnnouncementCooldowns() {
        return cooldownManager.size();
    }

    public int activeRewardCooldowns() {
        return rewardCooldownManager.size();
    }

    public AccoladesHistoryService historyService() {
        return historyService;
    }

    @Override
    public boolean recordExternalAccolade(AccoladeAnnouncement announcement, Collection<UUID> cooldownSubjects) {
        // Returns false when the announcement service has not been built yet; otherwise it passes
        // along the current settings object.
        return announcementService != null && announcementService.announceExternal(announcement, cooldownSubjects, settings);
    }

    @Override
    public List<AccoladeHistoryEntry> recentHistory(int limit) {
        // Reads the historyService field on each call, so after a reload these API methods use the
        // rebuilt service.
        return historyService.recent(limit);
    }

    @Override
    public Optional<AccoladePlayerStats> statsFor(String selector) {
        return historyService.statsFor(selector);
    }

    @Override
    public int historySize() {
        return historyService.size();
    }

    @Override
    public String storageDescription() {
        return historyService.storageDescription();
    }

    @Override
    public boolean storageHealthy() {
        return historyService.storageHealthy();
    }

    /**
     * Reloads configuration, runtime cooldowns, and tracking windows without restarting the plugin.
     */
    public void reloadAccolades() {
        // Entries are captured from the old service before it is replaced, so history survives a
        // reload even when the storage settings point the new store somewhere else.
        List<AccoladeHistoryEntry> existingHistory = historyService == null ? List.of() : historyService.entries();
        if (historyService != null) {
            historyService.saveIfDirty();
        }
        loadMergedConfig();
        settings = AccoladesSettings.fromConfig(getConfig(), getLogger());
        historyService = new AccoladesHistoryService(new AccoladesHistoryStore(getDataFolder(), settings.storage(), getLogger()));
        historyService.replace(existingHistory, settings);
        // Saving right after replace writes the carried-over entries into the newly configured
        // store if replace left it dirty.
        historyService.saveIfDirty();
        // The announcement service holds its own reference; without re-pointing it, new accolades
        // would be recorded into the discarded service.
        announcementService.setHistoryService(historyService);
        // Limits change in place, so existing tracked attackers and kill credits are kept unless
        // the clear flags below are set.
        tracker.setLimits(settings.trackingExpirationMillis(), settings.maxVictimsPerAttacker());
        killCreditTracker.setExpirationMillis(settings.protectorCreditMillis());
        if (settings.clearAttackMemoryOnReload()) {
            tracker.clear();
            killCreditTracker.clear();
            listener.clearRuntimeTrackers();
        }
        if (settings.clearCooldownsOnReload()) {
            cooldownManager.clear();
            rewardCooldownManager.clear();
        }
        // The save timer reads its interval only when it starts, so it is restarted to pick up a
        // changed historySaveIntervalTicks.
        stopHistorySaveTask();
        startHistorySaveTask();
    }

    /**
     * Imports the old Lifesaver data folder once, if this is the first Accolades startup.
     */
    private void migrateLegacyDataFolderIfNeeded() {
        File currentFolder = getDataFolder();
        File parentFolder = currentFolder.getParentFile();
        // getParentFile returns null when the data folder path has no parent, and then there is
        // nowhere to look for the legacy folder.
        if (parentFolder == null) {
            return;
        }

        File legacyFolder = new File(parentFolder, "Lifesaver");
        // Migration only happens when the legacy folder is a directory and the current folder is
        // absent or empty; an I/O error while checking also counts as non-empty, so the copy is
        // skipped.
        if (!legacyFolder.isDirectory() || !dataFolderEmpty(currentFolder.toPath())) {
            return;
        }

        try {
            // If the copy fails partway, the files already copied stay in place and enabling
            // continues after the warning.
            copyDirectory(legacyFolder.toPath(), currentFolder.toPath());
            getLogger().info("Imported legacy Lifesaver data into the Accolades data folder.");
        } catch (IOException exception) {
            getLogger().log(Level.WARNING, "Could not import legacy Lifesaver data. Accolades will continue with current data.", exception);
        }
    }

    /**
     * Loads the jar's default config and restores any missing keys from older installs.
     */
    private void loadMergedConfig() {
        saveDefaultConfig();
        reloadConfig();

        // The two calls are separate statements, so both always run; the file is saved and re-read
        // only when at least one of them changed something.
        boolean mergedDefaults = mergeMissingDefaults();
        boolean migratedLegacyValues = migrateLegacyConfigValues();
        if (mergedDefaults || migratedLegacyValues) {
            saveConfig();
            reloadConfig();
            if (mergedDefaults) {
                getLogger().info("Merged missing Accolades config defaults.");
            }
            if (migratedLegacyValues) {
                getLogger().info("Migrated legacy Accolades config values from Lifesaver defaults.");
            }
        }
    }

    /**
     * Adds missing config sections and keys without overwriting user-edited values.
     */
    private boolean mergeMissingDefaults() {
        try (InputStream stream = getResource("config.yml")) {
            if (stream == null) {
                getLogger().warning("Could not merge Accolades config defaults because config.yml is missing from the jar.");
                return false;
            }

            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
                return mergeMissingDefaults(getConfig(), defaults);
            }
        } catch (IOException exception) {
            getLogger().warning("Could not merge Accolades config defaults: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Recursively copies missing keys from the default config into the live config.
     */
    private boolean mergeMissingDefaults(ConfigurationSection target, ConfigurationSection defaults) {
        boolean changed = false;
        // getKeys(false) returns only direct children; nested sections are handled by the
        // recursive calls.
        for (String key : defaults.getKeys(false)) {
            if (defaults.isConfigurationSection(key)) {
                ConfigurationSection defaultSection = defaults.getConfigurationSection(key);
                if (defaultSection == null) {
                    continue;
                }
                // contains(key, true) ignores the config's attached defaults, which would
                // otherwise make every jar key look present and stop it from being written to the
                // file.
                if (!target.contains(key, true)) {
                    ConfigurationSection targetSection = target.createSection(key);
                    changed |= mergeMissingDefaults(targetSection, defaultSection);
                    // Creating the section is itself a change, so changed is set even when the
                    // default section is empty.
                    changed = true;
                } else {
                    // When the user has replaced a default section with a plain value, such as a
                    // boolean, that value is left untouched and nothing is merged beneath it.
                    if (target.isConfigurationSection(key)) {
                        ConfigurationSection targetSection = target.getConfigurationSection(key);
                        if (targetSection == null) {
                            continue;
                        }
                        changed |= mergeMissingDefaults(targetSection, defaultSection);
                    }
                }
            } else if (!target.contains(key, true)) {
                // Scalars are copied only when absent, so a user value is never overwritten, even
                // if its type differs from the default.
                target.set(key, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Migrates only known old plugin defaults without overwriting deliberate custom values.
     */
    private boolean migrateLegacyConfigValues() {
        boolean changed = false;
        String tablePrefix = getConfig().getString("storage.table-prefix", "");
        // The check trims and lowercases, so " Lifesaver_ " is rewritten to accolades_, while any
        // other prefix, such as "lifesaver2_", is kept.
        if ("lifesaver_".equals(tablePrefix.trim().toLowerCase(Locale.ROOT))) {
            getConfig().set("storage.table-prefix", "accolades_");
            changed = true;
        }
        // Each comment update is combined with |=, so all three paths are checked and any
        // difference triggers the save in loadMergedConfig.
        changed |= setCommentsIfChanged(
            "saves.remaining-health-threshold",
            List.of(
                "Announce an accolade event instead of a normal protection event when the attack",
                "would kill the victim or leaves them at or below this many health points.",
                "Totem-style self-resurrections clear the victim's recent record and do not count as saves.",
                "Minecraft uses 2 health points per heart."
            )
        );
        changed |= setCommentsIfChanged(
            "rewards.save.enabled",
            List.of("Disabled by default. Runs only after an accolade announcement is actually sent.")
        );
        changed |= setCommentsIfChanged(
            "integrations.emit-bukkit-events",
            List.of("Emits AccoladeEvent for optional integrations such as Alignments.")
        );
        return changed;
    }

    private boolean setCommentsIfChanged(String path, List<String> comments) {
        // List equality compares both the order and the text of the lines, so even one changed
        // line rewrites the whole comment block.
        if (getConfig().getComments(path).equals(comments)) {
            return false;
        }

        getConfig().setComments(path, comments);
        return true;
    }

    /**
     * Returns whether a data folder is absent or contains no files or directories.
     */
    private boolean dataFolderEmpty(Path folder) {
        // A missing folder counts as empty, but a regular file at that path counts as non-empty,
        // which blocks the migration.
        if (!Files.exists(folder)) {
            return true;
        }
        if (!Files.isDirectory(folder)) {
            return false;
        }
        try (Stream<Path> children = Files.list(folder)) {
            // findAny stops at the first entry, so large folders are not listed in full.
            return children.findAny().isEmpty();
        } catch (IOException exception) {
            getLogger().log(Level.WARNING, "Could not inspect Accolades data folder before migration.", exception);
            return false;
        }
    }

    /**
     * Copies a folder tree without overwriting files that already exist at the destination.
     */
    private void copyDirectory(Path sourceRoot, Path targetRoot) throws IOException {
        Files.createDirectories(targetRoot);
        try (Stream<Path> paths = Files.walk(sourceRoot)) {
            // Sorting puts each directory before the paths inside it, so createDirectories runs
            // before any file is copied into that directory.
            List<Path> orderedPaths = paths.sorted().toList();
            for (Path source : orderedPaths) {
                // Relativizing the source root itself gives an empty path, which resolves back to
                // targetRoot.
                Path target = targetRoot.resolve(sourceRoot.relativize(source));
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else if (!Files.exists(target)) {
                    Files.copy(source, target);
                }
            }
        }
    }

    private void registerCommand() {
        PluginCommand command = getCommand("accolades");
        if (command == null) {
            // Throwing here makes enabling fail when plugin.yml does not declare the command.
            throw new IllegalStateException("Command 'accolades' is missing from plugin.yml.");
        }

        AccoladesCommand accoladesCommand = new AccoladesCommand(this);
        // A single command object handles both execution and tab completion.
        command.setExecutor(accoladesCommand);
        command.setTabCompleter(accoladesCommand);
    }

    /**
     * Starts the periodic cleanup task for short-lived tracking and cooldown maps.
     */
    private void startCleanupTask() {
        // Delay and period are both 600, the same kind of interval the history timer passes as
        // ticks; each run expires stale entries across all five runtime stores.
        cleanupTask = PluginSchedulers.runTimer(this, () -> {
            tracker.cleanup();
            killCreditTracker.cleanup();
            cooldownManager.cleanup();
            rewardCooldownManager.cleanup();
            listener.cleanupRuntimeTrackers();
        }, 600L, 600L);
    }

    private void stopCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    /**
     * Flushes queued history events without doing file I/O on the server tick thread.
     */
    private void startHistorySaveTask() {
        // The lambda reads the historyService field on every run, so after a reload it flushes the
        // new service without capturing the old one.
        historySaveTask = PluginSchedulers.runAsyncTimer(this,
            () -> historyService.saveIfDirty(),
            settings.historySaveIntervalTicks(),
            settings.historySaveIntervalTicks());
    }

    private void stopHistorySaveTask() {
        if (historySaveTask != null) {
            historySaveTask.cancel();
            historySaveTask = null;
        }
    }

}
