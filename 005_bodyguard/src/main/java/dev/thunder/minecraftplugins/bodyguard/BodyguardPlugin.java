/*
 * Runs the plugin lifecycle and keeps a map of persisted bodyguard snapshots that links live
 * registry records to storage. onEnable builds settings, registry, storage, trackers and service
 * in dependency order, loads snapshots, reattaches guards already alive, restores guards for
 * online players, then starts a controller timer that calls service.tick and a save timer that
 * writes only when storageDirty is set. Changes to the snapshot map set storageDirty, and a
 * successful save clears it. The BodyguardApi queries return empty results while the registry is
 * null.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main plugin lifecycle class.
 *
 * <p>{@link BodyguardRegistry} decides whether an entity is one of our guards, while
 * {@link RecentThreatTracker} keeps short-lived "who recently hurt my owner?" memory for every player.</p>
 */
public final class BodyguardPlugin extends JavaPlugin implements BodyguardApi {
    private BodyguardSettings settings;
    private BodyguardRegistry registry;
    private RecentThreatTracker threatTracker;
    private GuardKillCreditTracker killCreditTracker;
    private BodyguardService service;
    private FakePlayerBridge fakePlayerBridge;
    private BodyguardStorage storage;
    /**
     * Snapshots keyed by guard entity UUID. Each save re-sorts them by UUID string, so insertion
     * order does not affect what is written.
     */
    private final Map<UUID, BodyguardSnapshot> persistedBodyguards = new LinkedHashMap<>();
    private BukkitTask controllerTask;
    private BukkitTask saveTask;
    /**
     * Set by remember, forget and deferred save requests; cleared only by a save that succeeds, so
     * a failed write is retried by the save timer.
     */
    private boolean storageDirty;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = BodyguardSettings.fromConfig(getConfig(), getLogger());

        BodyguardKeys keys = new BodyguardKeys(this);
        registry = new BodyguardRegistry(keys);
        storage = new BodyguardStorage(getDataFolder(), settings.storage(), getLogger());
        // Needs storage already built, and must fill the map before reconcileLoadedStorageRecords
        // reads it.
        loadPersistedBodyguards();
        fakePlayerBridge = new FakePlayerBridge(this);
        // Both trackers age their entries against wall-clock milliseconds, using the two memory
        // durations from settings.
        threatTracker = new RecentThreatTracker(System::currentTimeMillis, settings.lifesaverMemoryMillis());
        killCreditTracker = new GuardKillCreditTracker(System::currentTimeMillis, settings.hostileMemoryMillis());
        service = new BodyguardService(this, registry, threatTracker, killCreditTracker, new HostileMobClassifier(),
            new FollowPositionPlanner(), new LifesaverBridge(this), fakePlayerBridge);

        getServer().getServicesManager().register(BodyguardApi.class, this, this, ServicePriority.Highest);

        // First reattaches tagged guards found in loaded worlds, then matches stored snapshots to
        // live mobs; snapshotActiveBodyguards then refreshes every live guard's snapshot, which
        // sets storageDirty whenever any guard exists.
        int restored = registry.restoreFromLoadedWorlds();
        int reconciled = reconcileLoadedStorageRecords();
        snapshotActiveBodyguards();
        // Registered only after the registry is filled, so early events already see the reattached
        // guards.
        getServer().getPluginManager().registerEvents(new BodyguardListener(this, registry, service), this);
        registerCommand();
        // Players already online never fire a join event for this enable, so their stored guards
        // are restored directly.
        for (Player player : getServer().getOnlinePlayers()) {
            restoreStoredBodyguards(player, true);
        }
        startControllerTask();
        startSaveTask();
        // Writes at once if loading, reconciling or restoring changed anything, instead of waiting
        // for the first save interval.
        if (storageDirty) {
            savePersistedBodyguards();
        }

        getLogger().info("Bodyguard enabled. Restored " + restored + " tagged bodyguard(s), reconciled "
            + reconciled + " stored bodyguard(s), storage=" + storage.description() + ".");
    }

    @Override
    public void onDisable() {
        // Timers are stopped first so no tick or periodic save runs during teardown.
        stopControllerTask();
        stopSaveTask();
        // These null checks cover fields that an interrupted onEnable may have left unset.
        if (settings != null && registry != null) {
            // Snapshots and saves before any entity is removed, so the final positions are
            // captured.
            snapshotActiveBodyguards();
            savePersistedBodyguards();
            if (fakePlayerBridge != null) {
                // Fake-player visuals are removed by entity id before the registry removes its
                // guards.
                for (BodyguardRecord record : registry.allRecords()) {
                    if (record.appearance() == BodyguardAppearance.FAKE_PLAYER) {
                        fakePlayerBridge.remove(record.entityId());
                    }
                }
            }
            registry.removeAll(settings.cleanupOnDisable());
        }
        if (threatTracker != null) {
            threatTracker.clear();
        }
        if (killCreditTracker != null) {
            killCreditTracker.clear();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("Bodyguard disabled.");
    }

    public BodyguardSettings settings() {
        return settings;
    }

    public BodyguardRegistry registry() {
        return registry;
    }

    public RecentThreatTracker threatTracker() {
        return threatTracker;
    }

    public GuardKillCreditTracker killCreditTracker() {
        return killCreditTracker;
    }

    public BodyguardService service() {
        return service;
    }

    public FakePlayerBridge fakePlayerBridge() {
        return fakePlayerBridge;
    }

    @Override
    public String storageDescription() {
        return storage == null ? "unavailable" : storage.description();
    }

    @Override
    public boolean storageHealthy() {
        return storage != null && storage.healthy();
    }

    public Optional<String> storageIssue() {
        return storage == null ? Optional.of("Storage is unavailable.") : storage.lastFailureMessage();
    }

    @Override
    public int persistedBodyguardCount() {
        return persistedBodyguards.size();
    }

    @Override
    public Optional<BodyguardRecord> bodyguard(UUID entityId) {
        return registry == null ? Optional.empty() : registry.record(entityId);
    }

    @Override
    public List<BodyguardRecord> bodyguardsOwnedBy(UUID ownerId) {
        return registry == null ? List.of() : registry.ownedBy(ownerId);
    }

    @Override
    public Collection<BodyguardRecord> activeBodyguards() {
        return registry == null ? List.of() : registry.allRecords();
    }

    public void rememberBodyguard(BodyguardRecord record) {
        rememberBodyguard(record, false);
    }

    public void rememberBodyguard(BodyguardRecord record, boolean suspended) {
        // The current mob location is stored when the registry can find the mob and null
        // otherwise; the timestamp later orders restores in persistedForOwner.
        persistedBodyguards.put(record.entityId(), BodyguardSnapshot.from(record,
            registry.mob(record.entityId()).map(Entity::getLocation).orElse(null),
            suspended,
            System.currentTimeMillis()));
        storageDirty = true;
    }

    public void forgetBodyguard(UUID entityId) {
        // Only an actual removal sets the dirty flag; an unknown id changes nothing.
        if (persistedBodyguards.remove(entityId) != null) {
            storageDirty = true;
        }
    }

    public void requestBodyguardSave() {
        // Either writes now or leaves the write to the save timer, depending on
        // storageSaveAfterMutations.
        if (settings != null && settings.storageSaveAfterMutations()) {
            savePersistedBodyguards();
        } else {
            storageDirty = true;
        }
    }

    public boolean savePersistedBodyguards() {
        if (storage == null) {
            return false;
        }
        snapshotActiveBodyguards();
        // Sorting by UUID string gives a stable order, so identical contents always produce the
        // same output.
        boolean saved = storage.save(persistedBodyguards.values().stream()
            .sorted(Comparator.comparing(snapshot -> snapshot.entityId().toString()))
            .toList());
        // Returns false without storage and leaves storageDirty set when the write fails.
        if (saved) {
            storageDirty = false;
        }
        return saved;
    }

    public Optional<File> backupPersistedBodyguards() {
        if (storage == null) {
            return Optional.empty();
        }
        snapshotActiveBodyguards();
        // Writes the same sorted snapshot list to a backup without touching storageDirty.
        return storage.backup(persistedBodyguards.values().stream()
            .sorted(Comparator.comparing(snapshot -> snapshot.entityId().toString()))
            .toList());
    }

    public int restoreStoredBodyguards(Player owner, boolean automatic) {
        if (settings == null || service == null) {
            return 0;
        }
        // An automatic restore with both restore settings off returns 0 before any snapshot is
        // read.
        if (automatic && !settings.restoreDespawnedOnJoin() && !settings.restoreMissingActiveBodyguards()) {
            return 0;
        }

        int restored = 0;
        // persistedForOwner returns a separate list, so removing and putting map entries inside
        // this loop is allowed.
        for (BodyguardSnapshot snapshot : persistedForOwner(owner.getUniqueId())) {
            if (registry.record(snapshot.entityId()).isPresent()) {
                continue;
            }
            // Example: with restoreDespawnedOnJoin false and restoreMissingActiveBodyguards true,
            // suspended snapshots are skipped and unsuspended ones are restored. A manual call
            // skips neither kind.
            if (automatic) {
                if (snapshot.suspended()) {
                    if (!settings.restoreDespawnedOnJoin()) {
                        continue;
                    }
                } else if (!settings.restoreMissingActiveBodyguards()) {
                    continue;
                }
            }
            // The cap is checked against live guards before each restore. With a limit of 3 and 2
            // guards alive, one snapshot is restored and the loop stops.
            if (registry.ownedBy(owner.getUniqueId()).size() >= settings.maxBodyguardsPerPlayer()) {
                break;
            }
            Optional<BodyguardRecord> record = service.restoreStored(owner, snapshot);
            if (record.isPresent()) {
                // The old entry is removed before remembering in case the restored record carries
                // a different entity id than the snapshot.
                persistedBodyguards.remove(snapshot.entityId());
                rememberBodyguard(record.orElseThrow(), false);
                restored++;
            }
        }
        if (restored > 0) {
            requestBodyguardSave();
        }
        return restored;
    }

    /**
     * Reloads settings and storage, updates tracker expirations and restarts the background tasks so new
     * interval settings apply.
     */
    public void reloadBodyguard() {
        // Pending changes are written through the old storage before it is replaced. The in-memory
        // map is kept and is written to the new storage by the save request at the end.
        savePersistedBodyguards();
        reloadConfig();
        settings = BodyguardSettings.fromConfig(getConfig(), getLogger());
        storage = new BodyguardStorage(getDataFolder(), settings.storage(), getLogger());
        threatTracker.setExpirationMillis(settings.lifesaverMemoryMillis());
        killCreditTracker.setExpirationMillis(settings.hostileMemoryMillis());
        // Timers are restarted so new interval settings take effect; the tracker expirations above
        // apply without rebuilding the trackers.
        stopControllerTask();
        stopSaveTask();
        startControllerTask();
        startSaveTask();
        requestBodyguardSave();
    }

    private void registerCommand() {
        PluginCommand command = getCommand("bodyguard");
        // Throwing here makes onEnable fail when the command is not declared.
        if (command == null) {
            throw new IllegalStateException("Command 'bodyguard' is missing from plugin.yml.");
        }
        BodyguardCommand executor = new BodyguardCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void startControllerTask() {
        // The first run waits one full interval, then repeats at the same interval.
        controllerTask = getServer().getScheduler().runTaskTimer(this, service::tick, settings.updateIntervalTicks(),
            settings.updateIntervalTicks());
    }

    private void stopControllerTask() {
        if (controllerTask != null) {
            controllerTask.cancel();
            controllerTask = null;
        }
    }

    private void startSaveTask() {
        saveTask = getServer().getScheduler().runTaskTimer(this, () -> {
            if (storageDirty) {
                savePersistedBodyguards();
            }
        }, settings.storageSaveIntervalTicks(), settings.storageSaveIntervalTicks());
    }

    private void stopSaveTask() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    private void loadPersistedBodyguards() {
        persistedBodyguards.clear();
        for (BodyguardSnapshot snapshot : storage.load()) {
            persistedBodyguards.put(snapshot.entityId(), snapshot);
        }
    }

    /**
     * Only snapshots whose entity is loaded, is a Mob and is still valid are prepared and
     * registered; the rest stay in the map for later restores.
     */
    private int reconcileLoadedStorageRecords() {
        int reconciled = 0;
        for (BodyguardSnapshot snapshot : persistedBodyguards.values()) {
            Entity entity = getServer().getEntity(snapshot.entityId());
            if (entity instanceof Mob mob && mob.isValid()) {
                service.prepareStoredMob(snapshot.toRecord(), mob);
                registry.register(mob, snapshot.toRecord());
                reconciled++;
            }
        }
        return reconciled;
    }

    /**
     * Refreshes the snapshot of every registered guard whose mob can still be found, which also
     * sets storageDirty.
     */
    private void snapshotActiveBodyguards() {
        if (registry == null) {
            return;
        }
        for (BodyguardRecord record : registry.allRecords()) {
            if (registry.mob(record.entityId()).isPresent()) {
                rememberBodyguard(record, false);
            }
        }
    }

    /**
     * Returns the owner's snapshots, oldest updatedMillis first, so the longest-stored guards are
     * restored first under the per-player cap.
     */
    private Collection<BodyguardSnapshot> persistedForOwner(UUID ownerId) {
        return persistedBodyguards.values().stream()
            .filter(snapshot -> snapshot.ownerId().equals(ownerId))
            .sorted(Comparator.comparing(BodyguardSnapshot::updatedMillis))
            .toList();
    }
}
