/*
 * Plugin entry point. It builds the settings, registry, storage, trackers and service, and exposes
 * them through the registered BodyguardApi service. It keeps `persistedBodyguards`, an in-memory
 * map of snapshots, in step with live guards. On enable, stored snapshots are loaded before tagged
 * entities are restored and stored records are reconciled against loaded entities. Live guards are
 * then snapshotted, the listener and command are registered, online players get their guards back,
 * and the tick and autosave timers start. Changes set `storageDirty`; the save timer writes only
 * while it is set, and only a successful save clears it.
 */
package dev.thunder.minecraftplugins.bodyguard;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.util.Collection;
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

public final class BodyguardPlugin extends JavaPlugin implements BodyguardApi {
    private BodyguardSettings settings;
    private BodyguardRegistry registry;
    private RecentThreatTracker threatTracker;
    private GuardKillCreditTracker killCreditTracker;
    private BodyguardService service;
    private FakePlayerBridge fakePlayerBridge;
    private BodyguardStorage storage;
    /**
     * Keyed by bodyguard entity id, and holding both live guards and despawned (suspended) ones
     * waiting to be restored.
     */
    private final Map<UUID, BodyguardSnapshot> persistedBodyguards = new LinkedHashMap<>();
    private BukkitTask controllerTask;
    private BukkitTask saveTask;
    /**
     * True while the map may differ from what was last written successfully.
     */
    private boolean storageDirty;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = BodyguardSettings.fromConfig(getConfig(), getLogger());
        BodyguardKeys keys = new BodyguardKeys(this);
        registry = new BodyguardRegistry(keys);
        storage = new BodyguardStorage(getDataFolder(), settings.storage(), getLogger());
        // Must run before reconciliation, which walks this map.
        loadPersistedBodyguards();
        fakePlayerBridge = new FakePlayerBridge(this);
        threatTracker = new RecentThreatTracker(System::currentTimeMillis, settings.accoladesMemoryMillis());
        killCreditTracker = new GuardKillCreditTracker(System::currentTimeMillis, settings.hostileMemoryMillis());
        service = new BodyguardService(this, registry, threatTracker, killCreditTracker,
                new HostileMobClassifier(), new FollowPositionPlanner(), new AccoladesBridge(this), fakePlayerBridge);
        getServer().getServicesManager().register(BodyguardApi.class, this, this, ServicePriority.Highest);

        int restored = registry.restoreFromLoadedWorlds();
        int reconciled = reconcileLoadedStorageRecords();
        // Adds snapshots for tag-restored guards that storage did not yet hold.
        snapshotActiveBodyguards();
        getServer().getPluginManager().registerEvents(new BodyguardListener(this, registry, service), this);
        registerCommand();
        for (Player player : getServer().getOnlinePlayers()) {
            restoreStoredBodyguards(player, true);
        }
        startControllerTask();
        startSaveTask();
        // Writes startup changes immediately instead of waiting for the first timer run.
        if (storageDirty) {
            savePersistedBodyguards();
        }
        getLogger().info("Bodyguard enabled. Restored " + restored + " tagged bodyguard(s), reconciled "
                + reconciled + " stored bodyguard(s), storage=" + storage.description() + ".");
    }

    @Override
    public void onDisable() {
        stopControllerTask();
        stopSaveTask();
        // Null checks cover an enable that failed before these fields were set.
        if (settings != null && registry != null) {
            snapshotActiveBodyguards();
            savePersistedBodyguards();
            if (fakePlayerBridge != null) {
                // Fake-player visuals are removed before the registry removes the guard entities.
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

    public java.util.Optional<String> storageIssue() {
        return storage == null ? java.util.Optional.of("Storage is unavailable.") : storage.lastFailureMessage();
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

    /**
     * Stores the mob's current location when the mob can be found, otherwise a null location.
     */
    public void rememberBodyguard(BodyguardRecord record, boolean suspended) {
        persistedBodyguards.put(record.entityId(), BodyguardSnapshot.from(record,
                registry.mob(record.entityId()).map(Entity::getLocation).orElse(null),
                suspended, System.currentTimeMillis()));
        storageDirty = true;
    }

    public void forgetBodyguard(UUID entityId) {
        // Marks the store dirty only when an entry was actually removed.
        if (persistedBodyguards.remove(entityId) != null) {
            storageDirty = true;
        }
    }

    public void requestBodyguardSave() {
        // When saving after every change is configured, this writes at once; otherwise the write
        // is left to the save timer.
        if (settings != null && settings.storageSaveAfterMutations()) {
            savePersistedBodyguards();
            return;
        }
        storageDirty = true;
    }

    public boolean savePersistedBodyguards() {
        if (storage == null) {
            return false;
        }
        // Refreshes live guards' snapshots first, so saved locations are current.
        snapshotActiveBodyguards();
        // Sorted by UUID string, so file order stays stable whatever order the map holds.
        boolean saved = storage.save(persistedBodyguards.values().stream()
                .sorted(java.util.Comparator.comparing(snapshot -> snapshot.entityId().toString()))
                .toList());
        // A failed save leaves the dirty flag set, so the timer retries.
        if (saved) {
            storageDirty = false;
        }
        return saved;
    }

    public java.util.Optional<java.io.File> backupPersistedBodyguards() {
        if (storage == null) {
            return java.util.Optional.empty();
        }
        // Writes the same sorted snapshot list as a backup without touching the dirty flag.
        snapshotActiveBodyguards();
        return storage.backup(persistedBodyguards.values().stream()
                .sorted(java.util.Comparator.comparing(snapshot -> snapshot.entityId().toString()))
                .toList());
    }

    /**
     * Manual calls ignore both restore settings. Automatic ones filter per snapshot: with
     * despawned-on-join restore on and missing-active restore off, suspended snapshots come back
     * but active ones whose entity vanished do not.
     */
    public int restoreStoredBodyguards(Player owner, boolean automatic) {
        if (settings == null || service == null) {
            return 0;
        }
        if (automatic && !settings.restoreDespawnedOnJoin() && !settings.restoreMissingActiveBodyguards()) {
            return 0;
        }
        int restored = 0;
        // `persistedForOwner` returns a new list, so removing from and adding to the map inside
        // this loop is allowed.
        for (BodyguardSnapshot snapshot : persistedForOwner(owner.getUniqueId())) {
            if (registry.record(snapshot.entityId()).isPresent()) {
                continue;
            }
            if (automatic && (snapshot.suspended()
                    ? !settings.restoreDespawnedOnJoin() : !settings.restoreMissingActiveBodyguards())) {
                continue;
            }
            // The cap is checked before each restore and stops the whole loop. Example: with a cap
            // of 2, one live guard and two snapshots, the first snapshot is restored and the
            // second hits the break.
            if (registry.ownedBy(owner.getUniqueId()).size() >= settings.maxBodyguardsPerPlayer()) {
                break;
            }
            Optional<BodyguardRecord> restoredRecord = service.restoreStored(owner, snapshot);
            if (restoredRecord.isEmpty()) {
                continue;
            }
            // The old snapshot is dropped and the restored record is snapshotted as not suspended
            // under its own id, so a changed entity id leaves no duplicate.
            persistedBodyguards.remove(snapshot.entityId());
            rememberBodyguard(restoredRecord.orElseThrow(), false);
            restored++;
        }
        if (restored > 0) {
            requestBodyguardSave();
        }
        return restored;
    }

    /**
     * Saves to the old storage before the settings and storage are rebuilt. Trackers keep their
     * entries but get new expiry times, and timers restart to pick up new intervals. The in-memory
     * map is not reloaded from the new storage; it is written there, or marked dirty.
     */
    public void reloadBodyguard() {
        savePersistedBodyguards();
        reloadConfig();
        settings = BodyguardSettings.fromConfig(getConfig(), getLogger());
        storage = new BodyguardStorage(getDataFolder(), settings.storage(), getLogger());
        threatTracker.setExpirationMillis(settings.accoladesMemoryMillis());
        killCreditTracker.setExpirationMillis(settings.hostileMemoryMillis());
        stopControllerTask();
        stopSaveTask();
        startControllerTask();
        startSaveTask();
        requestBodyguardSave();
    }

    private void registerCommand() {
        PluginCommand command = getCommand("bodyguard");
        if (command == null) {
            // Throwing here makes onEnable fail.
            throw new IllegalStateException("Command 'bodyguard' is missing from plugin.yml.");
        }
        BodyguardCommand bodyguardCommand = new BodyguardCommand(this);
        command.setExecutor(bodyguardCommand);
        command.setTabCompleter(bodyguardCommand);
    }

    private void startControllerTask() {
        // Both the initial delay and the period use the update interval.
        controllerTask = PluginSchedulers.runTimer(this, service::tick,
                settings.updateIntervalTicks(), settings.updateIntervalTicks());
    }

    private void stopControllerTask() {
        if (controllerTask != null) {
            controllerTask.cancel();
            controllerTask = null;
        }
    }

    private void startSaveTask() {
        saveTask = PluginSchedulers.runTimer(this, () -> {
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

    private int reconcileLoadedStorageRecords() {
        int reconciled = 0;
        for (BodyguardSnapshot snapshot : persistedBodyguards.values()) {
            Entity entity = getServer().getEntity(snapshot.entityId());
            // Only valid mobs are re-registered; other snapshots stay in the map for later
            // restoration.
            if (entity instanceof Mob mob && mob.isValid()) {
                service.prepareStoredMob(snapshot.toRecord(), mob);
                registry.register(mob, snapshot.toRecord());
                reconciled++;
            }
        }
        return reconciled;
    }

    private void snapshotActiveBodyguards() {
        if (registry == null) {
            return;
        }
        for (BodyguardRecord record : registry.allRecords()) {
            // Records whose mob cannot currently be found keep their last snapshot.
            if (registry.mob(record.entityId()).isPresent()) {
                rememberBodyguard(record, false);
            }
        }
    }

    private Collection<BodyguardSnapshot> persistedForOwner(UUID ownerId) {
        return persistedBodyguards.values().stream()
                .filter(snapshot -> snapshot.ownerId().equals(ownerId))
                .sorted(java.util.Comparator.comparing(BodyguardSnapshot::updatedMillis))
                .toList();
    }
}
