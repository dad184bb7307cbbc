/*
 * Plugin entry point that wires the tracking, cooldown, announcement and history parts together
 * and exposes them as the LifesaverApi service. onEnable reads settings first, because the
 * trackers, the history store and the save timer are all sized from them. It then registers the
 * service, listener and command and starts two repeating tasks. onDisable stops the tasks, flushes
 * unsaved history and empties in-memory state, using null checks so it copes with an enable that
 * failed partway. reloadLifesaver rebuilds the settings and the history service but keeps the
 * trackers and cooldown maps unless the config asks to clear them.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class LifesaverPlugin extends JavaPlugin implements LifesaverApi {
    private ProtectionTracker tracker;
    private KillCreditTracker killCreditTracker;
    private CooldownManager cooldownManager;
    private RewardCooldownManager rewardCooldownManager;
    private LifesaverAnnouncementService announcementService;
    private LifesaverHistoryService historyService;
    private LifesaverSettings settings;
    private BukkitTask cleanupTask;
    private BukkitTask historySaveTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Settings must load before anything below, since the trackers, history store and
        // save-task interval all read from them.
        settings = LifesaverSettings.fromConfig(getConfig(), getLogger());

        // All four time-based parts take the wall clock through a supplier, so their expiry is
        // measured in epoch milliseconds.
        tracker = new ProtectionTracker(System::currentTimeMillis, settings.trackingExpirationMillis(), settings.maxVictimsPerAttacker());
        killCreditTracker = new KillCreditTracker(System::currentTimeMillis, settings.protectorCreditMillis());
        cooldownManager = new CooldownManager(System::currentTimeMillis);
        rewardCooldownManager = new RewardCooldownManager(System::currentTimeMillis);
        historyService = new LifesaverHistoryService(new LifesaverHistoryStore(getDataFolder(), settings.storage(), getLogger()));
        // History is loaded here, before the announcement service and the API can reach it.
        historyService.load(settings);
        announcementService = new LifesaverAnnouncementService(this, cooldownManager, rewardCooldownManager, historyService);

        // This plugin is registered at Highest priority as both provider and owner, so plugins
        // that resolve LifesaverApi get this instance; onDisable undoes it with unregisterAll.
        getServer().getServicesManager().register(
                LifesaverApi.class,
                this,
                this,
                ServicePriority.Highest
        );

        getServer().getPluginManager().registerEvents(
                new LifesaverListener(this, tracker, killCreditTracker, announcementService),
                this
        );

        registerCommand();
        startCleanupTask();
        startHistorySaveTask();

        getLogger().info("Lifesaver enabled. History entries=" + historyService.size() + ", storage=" + historyService.storageDescription() + ".");
    }

    @Override
    public void onDisable() {
        // The timers stop first so that no scheduled save or cleanup fires after the final flush
        // below.
        stopCleanupTask();
        stopHistorySaveTask();

        // Any field may still be null if onEnable failed partway, hence the separate checks.
        if (historyService != null) {
            historyService.saveIfDirty();
        }

        if (tracker != null) {
            tracker.clear();
        }

        if (killCreditTracker != null) {
            killCreditTracker.clear();
        }

        if (cooldownManager != null) {
            cooldownManager.clear();
        }

        if (rewardCooldownManager != null) {
            rewardCooldownManager.clear();
        }

        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("Lifesaver disabled.");
    }

    public LifesaverSettings settings() {
        return settings;
    }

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

    public LifesaverHistoryService historyService() {
        return historyService;
    }

    @Override
    public boolean announceExternalProtection(ProtectionAnnouncement announcement, Collection<UUID> cooldownSubjects) {
        // Returns false rather than throwing when called before the announcement service exists.
        return announcementService != null && announcementService.announceExternal(announcement, cooldownSubjects, settings);
    }

    @Override
    public List<LifesaverHistoryEntry> recentHistory(int limit) {
        return historyService.recent(limit);
    }

    @Override
    public Optional<LifesaverPlayerStats> statsFor(String selector) {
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

    public void reloadLifesaver() {
        // The current entries are captured and flushed before the config reload, because the new
        // history service is built from the new storage settings. replace carries the entries
        // over, and saveIfDirty persists them if they are left unsaved.
        List<LifesaverHistoryEntry> existingHistory = historyService == null ? List.of() : historyService.entries();
        if (historyService != null) {
            historyService.saveIfDirty();
        }
        reloadConfig();
        settings = LifesaverSettings.fromConfig(getConfig(), getLogger());
        historyService = new LifesaverHistoryService(new LifesaverHistoryStore(getDataFolder(), settings.storage(), getLogger()));
        historyService.replace(existingHistory, settings);
        historyService.saveIfDirty();
        // The announcement service is kept, so it must be pointed at the new history instance or
        // it would go on using the discarded one.
        announcementService.setHistoryService(historyService);

        // Trackers survive reloads and only take the new limits; their entries stay unless
        // reload.clear-attack-memory is set.
        tracker.setLimits(settings.trackingExpirationMillis(), settings.maxVictimsPerAttacker());
        killCreditTracker.setExpirationMillis(settings.protectorCreditMillis());

        if (settings.clearAttackMemoryOnReload()) {
            tracker.clear();
            killCreditTracker.clear();
        }

        if (settings.clearCooldownsOnReload()) {
            cooldownManager.clear();
            rewardCooldownManager.clear();
        }

        // Restarted so the timer picks up a changed history.save-interval-ticks; the lambda reads
        // the historyService field on each run, so it already sees the new instance.
        stopHistorySaveTask();
        startHistorySaveTask();
    }

    private void registerCommand() {
        // Enable fails outright if plugin.yml lacks the command; one object handles both execution
        // and tab completion.
        PluginCommand command = getCommand("lifesaver");
        if (command == null) {
            throw new IllegalStateException("Command 'lifesaver' is missing from plugin.yml.");
        }

        LifesaverCommand lifesaverCommand = new LifesaverCommand(this);
        command.setExecutor(lifesaverCommand);
        command.setTabCompleter(lifesaverCommand);
    }

    private void startCleanupTask() {
        // Every 600 ticks (30 seconds at the normal 20 ticks per second), after a first 600-tick
        // delay, expired entries are purged from all four time-based maps on the main thread.
        cleanupTask = getServer().getScheduler().runTaskTimer(this, () -> {
            tracker.cleanup();
            killCreditTracker.cleanup();
            cooldownManager.cleanup();
            rewardCooldownManager.cleanup();
        }, 600L, 600L);
    }

    private void stopCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    private void startHistorySaveTask() {
        // Delay and period both come from history.save-interval-ticks, which settings limit to 100
        // to 36,000 ticks, falling back to 1,200 when out of range.
        historySaveTask = getServer().getScheduler().runTaskTimer(
                this,
                () -> historyService.saveIfDirty(),
                settings.historySaveIntervalTicks(),
                settings.historySaveIntervalTicks()
        );
    }

    private void stopHistorySaveTask() {
        if (historySaveTask != null) {
            historySaveTask.cancel();
            historySaveTask = null;
        }
    }
}
