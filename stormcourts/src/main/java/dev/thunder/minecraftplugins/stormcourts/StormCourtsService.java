/*
 * Runs the court behind StormCourtsApi. Commands open cases, add evidence, issue warrants, take
 * jury or villager verdicts and apply sentences against one StormCourtsData object. tick() and
 * tickPursuitsOnly() expire warrants, release prisoners, grant sleep credit, stage villager
 * trials, walk the jail guard and drive NPC bounty squads. StormCourtsRuntimeIndexes keeps id
 * lookups over the same warrants, sentences and prisoners and is updated beside each status
 * change, so the tick loops visit only due or active records. Changes call markDirty, whose
 * revision counter the synchronous and async save paths compare. Other plugins are optional Bukkit
 * services or reflective lookups.
 */
package dev.thunder.minecraftplugins.stormcourts;
import dev.thunder.minecraftplugins.blockledger.ActionType;
import dev.thunder.minecraftplugins.blockledger.BlockLedgerApi;
import dev.thunder.minecraftplugins.blockledger.BlockLedgerReconstructionResult;
import dev.thunder.minecraftplugins.blockledger.LedgerEntry;
import dev.thunder.minecraftplugins.blockledger.QueryParameters;
import dev.thunder.minecraftplugins.blockledger.RadiusFilter;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.npcs.NpcRecord;
import dev.thunder.minecraftplugins.npcs.NpcRole;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.stormcontracts.ContractListing;
import dev.thunder.minecraftplugins.stormcontracts.ContractObjective;
import dev.thunder.minecraftplugins.stormcontracts.ContractObjectiveType;
import dev.thunder.minecraftplugins.stormcontracts.ReviewMode;
import dev.thunder.minecraftplugins.stormcontracts.StormContractsApi;
import dev.thunder.minecraftplugins.stormeconomy.EconomyResult;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi;
import dev.thunder.minecraftplugins.villagememory.VillageMemoryApi;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class StormCourtsService implements StormCourtsApi {
    private static final String NPC_NAMESPACE = "stormcourts";
    /**
     * Caps the entries fetched for each attached BlockLedger case and also the final sorted list
     * handed to a reconstruction, so one case never replays more than this many ledger entries.
     */
    private static final int RECONSTRUCTION_EVIDENCE_LIMIT = 250;
    /**
     * Upper bound on the time credited between two sleep-credit updates for one prisoner. A lag
     * spike or a long gap between ticks then earns at most ten seconds of sleep; with a multiplier
     * of 3, a 25 second gap counts as 10 seconds and removes 20 seconds from the sentence.
     */
    private static final long MAX_JAIL_SLEEP_CREDIT_ELAPSED_MILLIS = 10000L;
    /**
     * Release times are shown in the server's default zone (see formatReleaseTime), so the zone
     * letters tell the prisoner which clock the date refers to.
     */
    private static final DateTimeFormatter RELEASE_TIME_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm z");
    /**
     * Name-based UUIDs built from fixed strings are the same on every start, so these fixed actors
     * keep stable ids across restarts and link keys stored on NPCs and audit actor IDs keep
     * matching. The jail guard gets the same key on every start, so ensureLinkedFakePlayer finds
     * the existing guard instead of making a new one.
     */
    private static final UUID JAIL_GUARD_KEY = UUID.nameUUIDFromBytes(
            "stormcourts:jail-guard".getBytes(StandardCharsets.UTF_8));
    /**
     * A name-based UUID from a fixed string, so the server court actor has the same id after every
     * restart. Evidence, fines, sentences and audit entries issued by the server court all carry
     * this one actor id, and it stands in for a player in refunds and audit records.
     */
    private static final UUID SERVER_COURT_ACTOR_ID = UUID.nameUUIDFromBytes(
            "stormcourts:server-court".getBytes(StandardCharsets.UTF_8));
    /**
     * A fixed name-based id, so a case whose judge is the villager judge is still recognised by
     * villagerCourtAssigned after a restart, and audits and sentences written by the villager
     * court carry the same actor id.
     */
    private static final UUID VILLAGER_JUDGE_ID = UUID.nameUUIDFromBytes(
            "stormcourts:villager-judge".getBytes(StandardCharsets.UTF_8));
    /**
     * Entity types treated as hostile in the custody worlds. The set also holds projectiles such
     * as fireballs, wither skulls, shulker bullets and wind charges, so isHostileMob matches them
     * too and the spawn, target, damage and cleanup checks cover them.
     */
    private static final EnumSet<EntityType> HOSTILE_ENTITY_TYPES = EnumSet.of(EntityType.BLAZE,
            EntityType.BOGGED, EntityType.BREEZE, EntityType.BREEZE_WIND_CHARGE, EntityType.CAMEL_HUSK,
            EntityType.CAVE_SPIDER, EntityType.CREAKING, EntityType.CREEPER, EntityType.DRAGON_FIREBALL,
            EntityType.DROWNED, EntityType.ELDER_GUARDIAN, EntityType.ENDER_DRAGON, EntityType.ENDERMAN,
            EntityType.ENDERMITE, EntityType.EVOKER, EntityType.EVOKER_FANGS, EntityType.FIREBALL, EntityType.GHAST,
            EntityType.GIANT, EntityType.GUARDIAN, EntityType.HOGLIN, EntityType.HUSK, EntityType.ILLUSIONER,
            EntityType.MAGMA_CUBE, EntityType.PHANTOM, EntityType.PIGLIN, EntityType.PIGLIN_BRUTE, EntityType.PILLAGER,
            EntityType.RAVAGER, EntityType.SHULKER, EntityType.SHULKER_BULLET, EntityType.SILVERFISH,
            EntityType.SKELETON, EntityType.SLIME, EntityType.SMALL_FIREBALL, EntityType.SPIDER, EntityType.STRAY,
            EntityType.VEX, EntityType.VINDICATOR, EntityType.WARDEN, EntityType.WIND_CHARGE, EntityType.WITCH,
            EntityType.WITHER, EntityType.WITHER_SKELETON, EntityType.WITHER_SKULL, EntityType.ZOGLIN,
            EntityType.ZOMBIE, EntityType.ZOMBIE_NAUTILUS, EntityType.ZOMBIE_VILLAGER, EntityType.ZOMBIFIED_PIGLIN);

    private final StormCourtsPlugin plugin;
    /**
     * Settings and storage are not final because updateSettings swaps both on reload; code that
     * runs later, such as the async save, captures the storage it was queued with.
     */
    private StormCourtsSettings settings;
    private StormCourtsStorage storage;
    /**
     * Replaced wholesale by load(); every lookup reads the current object, so nothing should hold
     * on to an older instance across a load.
     */
    private StormCourtsData data = new StormCourtsData();
    /**
     * Id lookups over active warrants, sentences and prisoners. It is rebuilt from data on load
     * and otherwise kept in step by hand wherever a record's status or assignment changes.
     */
    private final StormCourtsRuntimeIndexes runtimeIndexes = new StormCourtsRuntimeIndexes();
    private JailLayout layout;
    private CourtWorldLayout courtLayout;
    private World jailWorld;
    private World courtWorld;
    private final NamespacedKey mobPrisonerKey;
    private final NamespacedKey bountyHunterTargetKey;
    private final NamespacedKey courtNpcKey;
    /**
     * dirty, dataRevision and savedRevision are read and written under saveStateLock. After a
     * successful write dirty becomes dataRevision > savedRevision, so edits made during the write
     * keep it true.
     */
    private boolean dirty;
    private long dataRevision;
    private long savedRevision;
    /**
     * saveStateLock guards the revision flags; saveIoLock serialises storage writes between save()
     * and runAsyncSave. runAsyncSave takes saveIoLock and then saveStateLock inside it, and no
     * path takes them in the opposite order.
     */
    private final Object saveStateLock = new Object();
    private final Object saveIoLock = new Object();
    /**
     * The one debounced save task; while it is pending, further markDirty calls schedule nothing.
     */
    private BukkitTask pendingSaveTask;
    /**
     * Set while an async write is in flight; a queue request during that time sets
     * asyncSaveFollowUpRequested instead of starting a second write.
     */
    private boolean asyncSaveRunning;
    private boolean asyncSaveFollowUpRequested;
    /**
     * Each warned flag makes its warning log once per service lifetime.
     */
    private boolean warnedNpcUnavailable;
    private boolean warnedCommandFoundryVanishUnavailable;
    /**
     * Raised only around the jail mob prisoner spawn so shouldCancelManagedWorldEntitySpawn lets
     * those hostile mobs into the jail world.
     */
    private boolean spawningMobPrisoner;
    /**
     * Wall-clock timestamps that throttle the periodic parts of tick().
     */
    private long lastManagedWorldCleanupMillis;
    private long lastGuardPatrolMillis;
    private long lastWildernessHunterCheckMillis;
    private long lastVillageRecallMillis;
    /**
     * Guard patrol state: whether the guard is walking the route, and the waypoint it is heading
     * for.
     */
    private boolean guardPatrolling;
    private int guardWaypointIndex;
    /**
     * Live pursuit squads keyed by warrant id. They are not saved, so squads rebuild from the
     * warrants after a restart.
     */
    private final Map<UUID, PursuitState> pursuits = new HashMap<>();
    /**
     * The latest player who helped against each wanted target, keyed by the target; capture
     * credits that hunter's contract objective.
     */
    private final Map<UUID, BountyAssist> bountyAssists = new HashMap<>();
    /**
     * Per-target times before which a new wilderness or village hunter wave may not start.
     */
    private final Map<UUID, Long> nextWildernessHunterMillis = new HashMap<>();
    private final Map<UUID, Long> nextVillageHunterMillis = new HashMap<>();
    /**
     * Last village each free online player was seen in, used as a release spot when neither the
     * warrant's village nor the current location gives one.
     */
    private final Map<UUID, VillageContext> lastKnownVillageByPlayer = new HashMap<>();
    /**
     * NPC record ids whose death already earned a bounty, with the time; entries older than ten
     * seconds are pruned.
     */
    private final Map<UUID, Long> creditedLinkedNpcKills = new HashMap<>();
    /**
     * Time of the last sleep-credit update for each prisoner sleeping in their cell; an entry
     * marks an open sleep session.
     */
    private final Map<UUID, Long> jailSleepCreditMillis = new HashMap<>();
    /**
     * Case id to BlockLedger session id for reconstructions started from this service.
     */
    private final Map<String, String> reconstructionSessionsByCase = new HashMap<>();
    /**
     * The NPC service is looked up once; a missing provider is cached as null and stays missing
     * until updateSettings or shutdown clears the resolved flag.
     */
    private NpcsApi cachedNpcsApi;
    private boolean cachedNpcsApiResolved;

    /**
     * A village snapshot from VillagePolitics or VillageMemory; the centre fields give release
     * positions.
     */
    private record VillageContext(String id, String name, String worldName, int centerX, int centerY, int centerZ) {
        /**
         * The id is normalized as case ids are, so lookups and comparisons agree. A blank name
         * falls back to the normalized id. A null world becomes an empty string, which
         * releasePositionForVillage rejects.
         */
        private VillageContext {
            id = CourtCase.normalizeId(id);
            name = name == null || name.isBlank() ? id : name.trim();
            worldName = worldName == null ? "" : worldName.trim();
        }

    }

    /**
     * One entry per wanted target; each later assist replaces the earlier one.
     */
    private record BountyAssist(UUID hunterId, String hunterName, long createdMillis) {}

    /**
     * Builds the layouts and data keys only; worlds, data and NPCs are set up by load(), which has
     * to run before tick().
     */
    public StormCourtsService(StormCourtsPlugin plugin, StormCourtsSettings settings, StormCourtsStorage storage) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
        this.layout = JailLayout.create(settings.jail().worldName(), settings.jail().baseY(), settings.jail().cellsPerRow());
        this.courtLayout = CourtWorldLayout.create(settings.courtWorld().worldName(), settings.courtWorld().baseY());
        this.mobPrisonerKey = new NamespacedKey(plugin, "mob_prisoner");
        this.bountyHunterTargetKey = new NamespacedKey(plugin, "bounty_hunter_target");
        this.courtNpcKey = new NamespacedKey(plugin, "court_npc");
    }

    /**
     * Cancels the debounced save, then the empty synchronized block waits until any storage write
     * holding saveIoLock has finished, so no write is still running when the storage reference is
     * swapped. Cached NPC service and open sleep sessions are dropped; layouts are rebuilt, but
     * worlds and data are left as they are until load().
     */
    public void updateSettings(StormCourtsSettings settings, StormCourtsStorage storage) {
        cancelPendingSaveTask();
        synchronized (saveIoLock) {
        }
        this.settings = settings;
        this.storage = storage;
        cachedNpcsApi = null;
        cachedNpcsApiResolved = false;
        jailSleepCreditMillis.clear();
        this.layout = JailLayout.create(settings.jail().worldName(), settings.jail().baseY(), settings.jail().cellsPerRow());
        this.courtLayout = CourtWorldLayout.create(settings.courtWorld().worldName(), settings.courtWorld().baseY());
    }

    /**
     * Order matters: data is read first, worlds are loaded or created before the layouts build
     * into them, stray hostiles are cleared, then mob prisoners and the guard spawn and the
     * indexes are rebuilt from the new data. The save counters restart at zero because the loaded
     * data matches storage.
     */
    public void load() {
        data = storage.load();
        layout = JailLayout.create(settings.jail().worldName(), settings.jail().baseY(), settings.jail().cellsPerRow());
        courtLayout = CourtWorldLayout.create(settings.courtWorld().worldName(), settings.courtWorld().baseY());
        jailWorld = ensureManagedWorld(settings.jail().worldName(), settings.jail().baseY(), "jail");
        courtWorld = ensureManagedWorld(settings.courtWorld().worldName(), settings.courtWorld().baseY(), "court");
        layout.build(jailWorld);
        configureJailWorld(jailWorld);
        courtLayout.build(courtWorld);
        cleanupManagedWorldHostiles();
        lastManagedWorldCleanupMillis = System.currentTimeMillis();
        jailSleepCreditMillis.clear();
        ensureMobPrisoners();
        ensureJailGuard(true);
        rebuildRuntimeIndexes(System.currentTimeMillis());
        synchronized (saveStateLock) {
            dirty = false;
            dataRevision = 0L;
            savedRevision = 0L;
            asyncSaveRunning = false;
            asyncSaveFollowUpRequested = false;
        }
    }

    /**
     * The order of steps is deliberate. Warrants expire before hunters are checked, so an expired
     * warrant starts no wave. Sleep credit runs before tickSentences, so a shortened sentence can
     * end this tick. tickSentences frees cells before reassignHoldingPrisoners fills them. The
     * cleanup interval is configured in ticks at 50 ms each.
     */
    public void tick() {
        if (!settings.enabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastManagedWorldCleanupMillis >= settings.performance().managedWorldCleanupIntervalTicks() * 50L) {
            cleanupManagedWorldHostiles();
            lastManagedWorldCleanupMillis = now;
        }
        maintainJailNight();
        rememberOnlinePlayerVillages(now);
        expireWarrants(now);
        tickWildernessBountyHunters(now);
        tickVillagerCourtFallback(now);
        tickJailSleepCredit(now);
        tickSentences(now);
        reassignHoldingPrisoners();
        tickGuard(now);
    }

    /**
     * Pursuits run only from this entry point; tick() does not move the bounty squads.
     */
    public void tickPursuitsOnly() {
        if (!settings.enabled()) {
            return;
        }
        tickPursuits(System.currentTimeMillis());
    }

    /**
     * Writes a copy of the data on the calling thread. The revision read with the copy is what the
     * write covers; Math.max keeps a slower async save that finishes later from lowering
     * savedRevision, and dirty stays true when the data changed after the copy.
     */
    public boolean save() {
        cancelPendingSaveTask();
        StormCourtsData snapshot = data.copy();
        long snapshotRevision;
        synchronized (saveStateLock) {
            snapshotRevision = dataRevision;
        }
        boolean saved;
        synchronized (saveIoLock) {
            saved = storage.save(snapshot);
        }
        if (saved) {
            synchronized (saveStateLock) {
                savedRevision = Math.max(savedRevision, snapshotRevision);
                dirty = dataRevision > savedRevision;
            }
        }
        return saved;
    }

    /**
     * Saves only when state has changed since the last successful save. In async
     * mode a background write is queued instead of saving on the calling thread.
     */
    public boolean saveIfDirty() {
        // In async mode true is returned as soon as a write is queued, so the result does not say
        // whether the write later succeeds.
        synchronized (saveStateLock) {
            if (!dirty) {
                return true;
            }
        }
        if (!settings.performance().asyncSaves()) {
            return save();
        }
        queueAsyncSaveIfDirty();
        return true;
    }

    /**
     * Passes the live data object, not the copy that save() writes.
     */
    public boolean backup() {
        return storage.backup(data);
    }

    /**
     * Cancels the debounced task and forgets the NPC service; it does not write data itself.
     */
    public void shutdown() {
        cancelPendingSaveTask();
        cachedNpcsApi = null;
        cachedNpcsApiResolved = false;
    }

    /**
     * Each change moves the revision forward by one, so any save that copied the data earlier no
     * longer counts as current.
     */
    private void markDirty() {
        synchronized (saveStateLock) {
            dirty = true;
            dataRevision++;
        }
        if (settings.performance().asyncSaves()) {
            scheduleAsyncSaveDebounced();
        }
    }

    /**
     * Debounces: the first change schedules a task after saveDebounceTicks and later changes in
     * that window are absorbed by it. The task clears its handle before queueing, so the next
     * change can schedule again. Nothing is scheduled while the plugin is disabled.
     */
    private void scheduleAsyncSaveDebounced() {
        if (pendingSaveTask != null || !plugin.isEnabled()) {
            return;
        }
        pendingSaveTask = PluginSchedulers.runLater(plugin, () -> {
            pendingSaveTask = null;
            queueAsyncSaveIfDirty();
        }, settings.performance().saveDebounceTicks());
    }

    /**
     * Claims the single async slot under the lock and records the revision, then copies the data
     * and the current storage on the calling thread. The write runs against that storage, so a
     * settings reload that swaps storage does not redirect a queued write.
     */
    private void queueAsyncSaveIfDirty() {
        long snapshotRevision;
        synchronized (saveStateLock) {
            if (!dirty) {
                return;
            }
            if (asyncSaveRunning) {
                asyncSaveFollowUpRequested = true;
                return;
            }
            asyncSaveRunning = true;
            snapshotRevision = dataRevision;
        }
        StormCourtsData snapshot = data.copy();
        StormCourtsStorage storageSnapshot = storage;
        PluginSchedulers.runAsync(plugin, () -> runAsyncSave(storageSnapshot, snapshot, snapshotRevision));
    }

    /**
     * Holds saveIoLock for the whole write. If a synchronous save has already covered this
     * revision, the write is skipped and treated as a success.
     */
    private void runAsyncSave(StormCourtsStorage storageSnapshot, StormCourtsData snapshot, long snapshotRevision) {
        boolean saved = true;
        synchronized (saveIoLock) {
            synchronized (saveStateLock) {
                if (savedRevision >= snapshotRevision) {
                    finishAsyncSave(true, snapshotRevision);
                    return;
                }
            }
            saved = storageSnapshot.save(snapshot);
        }
        finishAsyncSave(saved, snapshotRevision);
    }

    /**
     * Runs on the async thread, so follow-up work goes back to the main thread through
     * PluginSchedulers.run. Example: a snapshot at revision 5 finishes while the data is at
     * revision 7, so savedRevision becomes 5, dirty stays true and another write is queued. A
     * failed write does not retry at once but goes through the debounced path.
     */
    private void finishAsyncSave(boolean saved, long snapshotRevision) {
        boolean followUp;
        synchronized (saveStateLock) {
            if (saved) {
                savedRevision = Math.max(savedRevision, snapshotRevision);
                dirty = dataRevision > savedRevision;
            }
            asyncSaveRunning = false;
            followUp = asyncSaveFollowUpRequested || (dirty && dataRevision > savedRevision);
            asyncSaveFollowUpRequested = false;
        }
        if (!saved) {
            if (plugin.isEnabled()) {
                PluginSchedulers.run(plugin, this::scheduleAsyncSaveDebounced);
            }
        } else if (followUp && plugin.isEnabled()) {
            PluginSchedulers.run(plugin, this::queueAsyncSaveIfDirty);
        }
    }

    private void cancelPendingSaveTask() {
        if (pendingSaveTask != null) {
            pendingSaveTask.cancel();
            pendingSaveTask = null;
        }
    }

    /**
     * The index is given the cells reserved for mob prisoners along with the saved records.
     */
    private void rebuildRuntimeIndexes(long nowMillis) {
        runtimeIndexes.rebuild(data, mobPrisonerCellIds(), nowMillis);
    }

    @Override
    public Optional<CourtCaseView> courtCase(String caseId) {
        // Case ids are normalised before lookup, so the same forms accepted by commands work here.
        return Optional.ofNullable(data.cases().get(CourtCase.normalizeId(caseId))).map(CourtCaseView::from);
    }

    @Override
    public Collection<CourtCaseView> activeCases() {
        return data.cases().values().stream().filter(CourtCase::active).map(CourtCaseView::from).toList();
    }

    @Override
    public Collection<CourtWarrantView> activeWarrants() {
        // The index can still list ids whose warrant was revoked or has run out, so each one is
        // checked against the current time.
        long now = System.currentTimeMillis();
        return runtimeIndexes.activeWarrantIds().stream()
                .map(data.warrants()::get)
                .filter(warrant -> warrant != null && warrant.active(now))
                .map(CourtWarrantView::from)
                .toList();
    }

    @Override
    public Collection<CourtSentenceView> activeSentences(UUID playerId) {
        // Filters index entries by the live record for the same reason as activeWarrants.
        long now = System.currentTimeMillis();
        return runtimeIndexes.activeSentenceIdsForTarget(playerId).stream()
                .map(data.sentences()::get)
                .filter(sentence -> sentence != null && sentence.active(now))
                .map(CourtSentenceView::from)
                .toList();
    }

    @Override
    public boolean cleanRecord(UUID playerId) {
        // A player without a profile is passed as null and judged by CourtRules.
        PlayerCourtProfile profile = data.profiles().get(playerId);
        return CourtRules.cleanRecord(profile, System.currentTimeMillis(), settings.court().cleanRecordLookbackMillis());
    }

    @Override
    public boolean jailed(UUID playerId) {
        // True for any prisoner record, including court holding and prisoners who stay listed
        // while offline after their release fell due.
        return data.prisoners().containsKey(playerId);
    }

    @Override
    public JailStatusView jailStatus() {
        // Occupied cells come from the index, while the guard state is the in-memory patrol flag,
        // so it resets to middle-room after a restart.
        int occupied = occupiedCells().size();
        int holding = runtimeIndexes.holdingPrisonerCount();
        return new JailStatusView(
                layout.worldName(),
                layout.cells().size(),
                occupied,
                holding,
                guardPatrolling ? "patrolling" : "middle-room");
    }

    @Override
    public String storageDescription() {
        return storage.description();
    }

    @Override
    public boolean storageHealthy() {
        return storage.healthy();
    }

    public String storageIssue() {
        return storage.lastFailureMessage();
    }

    /**
     * Returns the live object, not a copy.
     */
    public StormCourtsData data() {
        return data;
    }

    public JailLayout layout() {
        return layout;
    }

    public OperationResult accuse(Player accuser, OfflinePlayer accused, String reason) {
        if (!settings.enabled()) {
            return OperationResult.failure("StormCourts is disabled.");
        }
        // A null target or self-accusation is rejected before the open-case limit is checked.
        if (accused == null || accused.getUniqueId().equals(accuser.getUniqueId())) {
            return OperationResult.failure("You must accuse another known player.");
        }
        // Counts only this accuser's cases that are still active, so closed cases free up room
        // under maxOpenCasesPerAccuser.
        long openCount = data.cases().values().stream()
                .filter(CourtCase::active)
                .filter(courtCase -> courtCase.accuserId().equals(accuser.getUniqueId()))
                .count();
        if (openCount >= settings.court().maxOpenCasesPerAccuser()) {
            return OperationResult.failure("You already have too many open court cases.");
        }
        return createCase(accuser.getUniqueId(), accuser.getName(), accused, reason);
    }

    /**
     * No open-case limit applies here; a console or other non-player sender is recorded as the
     * server court actor.
     */
    public OperationResult adminAccuse(CommandSender actor, OfflinePlayer accused, String reason) {
        if (!settings.enabled()) {
            return OperationResult.failure("StormCourts is disabled.");
        }
        if (accused == null) {
            return OperationResult.failure("You must name a known accused player.");
        }
        return createCase(actorIdOrServer(actor), actorName(actor), accused, reason);
    }

    /**
     * The accused's name falls back to the UUID text when the server has never cached a name for
     * them.
     */
    private OperationResult createCase(UUID accuserId, String accuserName, OfflinePlayer accused, String reason) {
        long now = System.currentTimeMillis();
        CourtCase courtCase = createCaseRecord(
                accuserId,
                accuserName,
                accused.getUniqueId(),
                accused.getName() == null ? accused.getUniqueId().toString() : accused.getName(),
                reason,
                now);
        emitCaseCreate(courtCase);
        return OperationResult.success("Case opened: " + courtCase.id() + ".");
    }

    /**
     * The trimmed reason also becomes the first STATEMENT evidence, filed by the accuser, so a new
     * case starts with one evidence entry and that entry counts toward maxEvidencePerCase. No
     * event is fired here; callers call emitCaseCreate.
     */
    private CourtCase createCaseRecord(UUID accuserId, String accuserName, UUID accusedId, String accusedName, String reason, long now) {
        String caseId = nextCaseId(now);
        CourtCase courtCase = new CourtCase(
                caseId,
                accuserId,
                accuserName,
                accusedId,
                accusedName,
                trim(reason, settings.court().playerStatementMaxLength()),
                now);
        data.cases().put(courtCase.id(), courtCase);
        addEvidenceInternal(courtCase.id(), EvidenceType.STATEMENT, accuserId, accuserName, courtCase.reason(), "", now);
        audit(accuserId, accuserName, "accuse", courtCase.id(), courtCase.reason());
        markDirty();
        return courtCase;
    }

    /**
     * The profile is created on first use, so opting out of a role also leaves a profile behind.
     */
    public OperationResult optIn(Player player, CourtRole role, boolean opted) {
        PlayerCourtProfile profile = profile(player.getUniqueId(), player.getName());
        profile.setOpted(role, opted);
        markDirty();
        audit(player.getUniqueId(), player.getName(), opted ? "opt-in" : "opt-out", role.name(), player.getName());
        return OperationResult.success((opted ? "Opted into " : "Opted out of ") + role.name().toLowerCase(Locale.ROOT) + ".");
    }

    /**
     * Statements are trimmed to playerStatementMaxLength. The evidence limit counts every evidence
     * type on the case, including the opening statement.
     */
    public OperationResult addStatementEvidence(Player player, String caseId, String text) {
        Optional<CourtCase> caseValue = findCase(caseId);
        if (caseValue.isEmpty()) {
            return OperationResult.failure(settings.messages().caseNotFound());
        }
        if (!canAddEvidence(player, caseValue.orElseThrow())) {
            return OperationResult.failure("You cannot add evidence to that case.");
        }
        if (evidenceCount(caseValue.orElseThrow().id()) >= settings.court().maxEvidencePerCase()) {
            return OperationResult.failure("That case already has the maximum evidence entries.");
        }
        addEvidenceInternal(caseValue.orElseThrow().id(), EvidenceType.STATEMENT, player.getUniqueId(), player.getName(),
                trim(text, settings.court().playerStatementMaxLength()), "", System.currentTimeMillis());
        audit(player.getUniqueId(), player.getName(), "evidence", caseValue.orElseThrow().id(), "statement");
        markDirty();
        return OperationResult.success("Evidence added to " + caseValue.orElseThrow().id() + ".");
    }

    /**
     * The admin warrant permission is what makes a player count as staff for ledger evidence.
     */
    public OperationResult attachLedgerEvidence(Player player, String caseId, EvidenceType type, String reference) {
        return attachLedgerEvidence(
                player.getUniqueId(),
                player.getName(),
                caseId,
                type,
                reference,
                player.hasPermission("stormcourts.admin.warrant"));
    }

    /**
     * The reference text is stored as given and not checked against the ledger;
     * loadReconstructionEntries parses it later. Non-staff may attach only to cases they opened.
     */
    private OperationResult attachLedgerEvidence(UUID actorId, String actorName, String caseId, EvidenceType type, String reference, boolean staff) {
        if (type != EvidenceType.BLOCK_LEDGER_CASE
                && type != EvidenceType.BLOCK_LEDGER_ENTRY
                && type != EvidenceType.CORE_PROTECT_LOOKUP) {
            return OperationResult.failure("External evidence must be a BlockLedger case, BlockLedger entry, or CoreProtect lookup reference.");
        }
        Optional<CourtCase> caseValue = findCase(caseId);
        if (caseValue.isEmpty()) {
            return OperationResult.failure(settings.messages().caseNotFound());
        }
        if (!staff && (actorId == null || !actorId.equals(caseValue.orElseThrow().accuserId()))) {
            return OperationResult.failure("Only the accuser or court staff can attach ledger evidence.");
        }
        if (evidenceCount(caseValue.orElseThrow().id()) >= settings.court().maxEvidencePerCase()) {
            return OperationResult.failure("That case already has the maximum evidence entries.");
        }
        // The switch has to cover every EvidenceType; the STATEMENT branch exists for that, since
        // the check above turns statements away.
        String label = switch (type) {
            case BLOCK_LEDGER_CASE -> "BlockLedger case";
            case BLOCK_LEDGER_ENTRY -> "BlockLedger entry";
            case CORE_PROTECT_LOOKUP -> "CoreProtect lookup";
            case STATEMENT -> "External evidence";
        };
        addEvidenceInternal(caseValue.orElseThrow().id(), type, actorId, actorName, label, reference, System.currentTimeMillis());
        audit(actorId, actorName, "ledger-evidence", caseValue.orElseThrow().id(), reference);
        markDirty();
        return OperationResult.success("Ledger evidence attached to " + caseValue.orElseThrow().id() + ".");
    }

    /**
     * Staff rights always apply; a console sender gets a null actor id on the evidence and audit,
     * unlike adminAccuse, which uses the server actor id.
     */
    public OperationResult adminAttachLedgerEvidence(CommandSender actor, String caseId, EvidenceType type, String reference) {
        return attachLedgerEvidence(actorId(actor), actorName(actor), caseId, type, reference, true);
    }

    /**
     * Roles are filled from online, opted-in, clean-record players before the status changes, and
     * the deadline gives players trialFillDeadlineMillis to staff the trial before the villager
     * fallback may step in.
     */
    public OperationResult startTrial(CommandSender actor, String caseId) {
        Optional<CourtCase> caseValue = findCase(caseId);
        if (caseValue.isEmpty()) {
            return OperationResult.failure(settings.messages().caseNotFound());
        }
        CourtCase courtCase = caseValue.orElseThrow();
        if (!courtCase.active()) {
            return OperationResult.failure("That case is closed.");
        }
        long now = System.currentTimeMillis();
        assignRoles(courtCase, now);
        courtCase.setStatus(CourtCaseStatus.IN_TRIAL);
        courtCase.setTrialDeadlineMillis(now + settings.court().trialFillDeadlineMillis());
        courtCase.setUpdatedMillis(now);
        audit(actorId(actor), actorName(actor), "trial-start", courtCase.id(), "jurors=" + courtCase.jurors().size());
        markDirty();
        // queueTrialReconstruction returns text beginning with a full stop, so the sentence ends
        // correctly whether or not a reconstruction was queued.
        return OperationResult.success("Trial started for " + courtCase.id() + queueTrialReconstruction(courtCase));
    }

  /**
   * queued means the async lookup was scheduled; the reconstruction can still fail later, and that
   * failure is reported by notifyReconstructionResult.
   */
  private record ReconstructionQueueResult(boolean queued, String message) {
    private ReconstructionQueueResult {
      // A null message becomes an empty string, so callers never receive null text and can hand it
      // straight to OperationResult or append it without a null check.
      message = message == null ? "" : message;
    }
  }


  /**
   * An admin-forced villager verdict. It does not check the case status, so the decision and
   * applyVerdict run on closed cases too.
   */
  public OperationResult villagerVerdict(CommandSender actor, String caseId) {
    Optional<CourtCase> found = findCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure(settings.messages().caseNotFound());
    }
    if (!settings.court().villagerFallbackEnabled()) {
      return OperationResult.failure("Villager judge fallback is disabled.");
    }
    CourtCase courtCase = found.orElseThrow();
    TrialVote verdict = villagerDecision(courtCase);
    applyVerdict(courtCase, verdict, System.currentTimeMillis());
    audit(actorId(actor), actor.getName(), "villager-verdict", courtCase.id(), verdict.name());
    markDirty();
    return OperationResult.success("Villager judge verdict for " + courtCase.id() + ": " + verdict.name() + ".");
  }

  /**
   * A juror may vote again; put replaces their earlier vote. After each vote
   * CourtRules.majorityVerdict is asked against the configured jury size, and a result is applied
   * at once.
   */
  public OperationResult vote(Player juror, String caseId, TrialVote vote) {
    Optional<CourtCase> found = findCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure(settings.messages().caseNotFound());
    }
    CourtCase courtCase = found.orElseThrow();
    if (!courtCase.jurors().containsKey(juror.getUniqueId())) {
      return OperationResult.failure("You are not assigned as a juror for that case.");
    }
    courtCase.juryVotes().put(juror.getUniqueId(), vote);
    courtCase.setUpdatedMillis(System.currentTimeMillis());
    Optional<TrialVote> majority = CourtRules.majorityVerdict(courtCase.juryVotes(), settings.court().jurySize());
    majority.ifPresent(verdict -> applyVerdict(courtCase, verdict, System.currentTimeMillis()));
    audit(juror.getUniqueId(), juror.getName(), "jury-vote", courtCase.id(), vote.name());
    markDirty();
    return OperationResult.success("Vote recorded for " + courtCase.id() + ".");
  }

  /**
   * One active warrant per case; a second request is refused while the first is still active.
   */
  public OperationResult issueWarrant(CommandSender issuer, String caseId, String reason) {
    Optional<CourtCase> found = findCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure(settings.messages().caseNotFound());
    }
    if (!canIssueWarrant(issuer, found.orElseThrow())) {
      return OperationResult.failure("Only clean-record player judges or court staff can issue warrants.");
    }
    long now = System.currentTimeMillis();
    CourtCase courtCase = found.orElseThrow();
    if (activeWarrantForCase(courtCase.id()).isPresent()) {
      return OperationResult.failure("That case already has an active warrant.");
    }
    CourtWarrant warrant = issueWarrantRecord(courtCase, actorId(issuer), actorName(issuer), reason, now);
    audit(actorId(issuer), actorName(issuer), "warrant-issue", courtCase.id(), warrant.reason());
    markDirty();
    return OperationResult.success("Warrant issued for " + courtCase.accusedName() + ".");
  }

  /**
   * Expiry is now plus activeDurationMillis. The index is updated with the new warrant and the
   * case goes back to AWAITING_TRIAL, the status the villager fallback looks for once the accused
   * is captured.
   */
  private CourtWarrant issueWarrantRecord(CourtCase courtCase, UUID issuerId, String issuerName, String reason, long now) {
    CourtWarrant warrant = new CourtWarrant(UUID.randomUUID(), courtCase.id(), courtCase.accusedId(), courtCase.accusedName(),
        issuerId, issuerName, reason, now, now + settings.warrants().activeDurationMillis());
    data.warrants().put(warrant.id(), warrant);
    runtimeIndexes.upsertWarrant(warrant, now);
    courtCase.setStatus(CourtCaseStatus.AWAITING_TRIAL);
    courtCase.setUpdatedMillis(now);
    markDirty();
    return warrant;
  }

  /**
   * Pursuit NPCs for the warrant are removed at once; the case status is left unchanged.
   */
  public OperationResult revokeWarrant(CommandSender actor, String caseId) {
    Optional<CourtWarrant> found = activeWarrantForCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure("No active warrant found for that case.");
    }
    found.orElseThrow().setStatus(WarrantStatus.REVOKED);
    runtimeIndexes.removeWarrant(found.orElseThrow().id());
    removePursuitNpc(found.orElseThrow().id());
    audit(actorId(actor), actor.getName(), "warrant-revoke", CourtCase.normalizeId(caseId), found.orElseThrow().id().toString());
    markDirty();
    return OperationResult.success("Warrant revoked.");
  }

  /**
   * A case without a GUILTY verdict can only be sentenced by a sender holding the admin sentence
   * permission.
   */
  public OperationResult sentence(
      CommandSender actor,
      String caseId,
      SentenceType type,
      List<String> args
  ) {
    Optional<CourtCase> found = findCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure(settings.messages().caseNotFound());
    }
    CourtCase courtCase = found.orElseThrow();
    if (courtCase.status() != CourtCaseStatus.GUILTY && !actor.hasPermission("stormcourts.admin.sentence")) {
      return OperationResult.failure("A guilty verdict is required before sentencing.");
    }
    long now = System.currentTimeMillis();
    CourtSentence sentence = new CourtSentence(
        UUID.randomUUID(),
        courtCase.id(),
        courtCase.accusedId(),
        courtCase.accusedName(),
        type,
        now
    );
    sentence.setActor(actorId(actor), actorName(actor));
    // configureSentence parses arguments and applySentence acts on them; the sentence is stored
    // only after both succeed, so a failed fine or permission change leaves no sentence record.
    OperationResult configured = configureSentence(sentence, actor, args, now);
    if (!configured.success()) {
      return configured;
    }
    OperationResult applied = applySentence(sentence, actor);
    if (!applied.success()) {
      return applied;
    }
    data.sentences().put(sentence.id(), sentence);
    runtimeIndexes.upsertSentence(sentence, now);
    // Fines and restitution leave the case status as it was, so further sentences can follow;
    // other types close it as SENTENCED.
    if (type != SentenceType.FINE && type != SentenceType.RESTITUTION) {
      courtCase.setStatus(CourtCaseStatus.SENTENCED);
    }
    courtCase.setUpdatedMillis(now);
    // Every applied sentence records a conviction on the accused's profile, which
    // CourtRules.cleanRecord reads.
    profile(courtCase.accusedId(), courtCase.accusedName()).recordConviction(now);
    audit(actorId(actor), actorName(actor), "sentence", courtCase.id(), sentence.type().name() + ":" + sentence.reason());
    markDirty();
    emitSentence(sentence);
    return OperationResult.success(sentenceAppliedMessage(sentence, applied));
  }

  /**
   * Inventory seizure can only be reversed while the player is online, because the escrowed items
   * go back into their inventory. A jailed player who is offline keeps their prisoner record;
   * since the sentence is then REVERSED, prisonerReleaseDue releases them on join.
   */
  public OperationResult reverseSentence(CommandSender actor, UUID sentenceId) {
    CourtSentence sentence = data.sentences().get(sentenceId);
    if (sentence == null) {
      return OperationResult.failure("Sentence not found.");
    }
    if (sentence.status() == SentenceStatus.REVERSED) {
      return OperationResult.failure("Sentence is already reversed.");
    }
    Player target = Bukkit.getPlayer(sentence.targetId());
    if (sentence.type() == SentenceType.INVENTORY_SEIZURE && target == null) {
      return OperationResult.failure("Inventory seizure reversal requires the player to be online.");
    }
    if (sentence.type() == SentenceType.JAIL) {
      releasePrisoner(sentence.targetId(), true);
    } else if (sentence.type() == SentenceType.INVENTORY_SEIZURE && target != null) {
      restoreEscrow(target, sentence);
    } else if (sentence.type() == SentenceType.PERMISSION_RESTRICTION) {
      thunderPerms().ifPresent(api -> api.unsetUserPermission(sentence.targetId(), sentence.value(), ""));
    }
    sentence.setStatus(SentenceStatus.REVERSED);
    runtimeIndexes.removeSentence(sentence.id());
    findCase(sentence.caseId()).ifPresent(courtCase -> {
      courtCase.setStatus(CourtCaseStatus.REVERSED);
      courtCase.setTrialDeadlineMillis(0L);
      courtCase.setUpdatedMillis(System.currentTimeMillis());
    });
    // Reversal also revokes every active warrant against the player and clears all their village
    // bounties, refunding any bounty contracts.
    revokeActiveWarrantsForPlayer(sentence.targetId());
    clearBountiesForPlayer(sentence.targetId());
    audit(actorId(actor), actor.getName(), "sentence-reverse", sentence.caseId(), sentence.id().toString());
    markDirty();
    return OperationResult.success("Sentence reversed.");
  }

  /**
   * The sentence linked to the player's prisoner record wins; otherwise the newest ACTIVE or
   * PENDING_CELL sentence in the index is reversed.
   */
  public OperationResult reverseActiveSentence(CommandSender actor, UUID targetId, String name) {
    PrisonerRecord prisoner = data.prisoners().get(targetId);
    if (prisoner != null && prisoner.sentenceId() != null) {
      CourtSentence sentence = data.sentences().get(prisoner.sentenceId());
      if (sentence != null && sentence.status() != SentenceStatus.REVERSED) {
        return reverseSentence(actor, sentence.id());
      }
    }
    Optional<CourtSentence> sentence = runtimeIndexes.activeSentenceIdsForTarget(targetId).stream()
        .map(data.sentences()::get)
        .filter(value -> value != null
            && (value.status() == SentenceStatus.ACTIVE || value.status() == SentenceStatus.PENDING_CELL))
        .max(Comparator.comparingLong(CourtSentence::createdMillis));
    if (sentence.isEmpty()) {
      return OperationResult.failure("No active sentence found for " + name + ".");
    }
    return reverseSentence(actor, sentence.orElseThrow().id());
  }

  public OperationResult startReconstruction(CommandSender actor, String caseId) {
    if (!settings.reconstruction().enabled()) {
      return OperationResult.failure("Court reconstruction is disabled.");
    }
    Optional<CourtCase> found = findCase(caseId);
    if (found.isEmpty()) {
      return OperationResult.failure("Case not found.");
    }
    // The LinkedHashSet drops duplicates but keeps the audience order, then adds the sender when
    // it is a player.
    LinkedHashSet<UUID> viewers = new LinkedHashSet<>(reconstructionAudienceIds(found.orElseThrow()));
    playerFromSender(actor)
        .map(OfflinePlayer::getUniqueId)
        .ifPresent(viewers::add);
    ReconstructionQueueResult queued = queueCaseReconstruction(found.orElseThrow(), viewers, Optional.of(actor));
    return queued.queued() ? OperationResult.success(queued.message()) : OperationResult.failure(queued.message());
  }

  /**
   * Accepts a case id or a session id: the normalised text is looked up as a case first, and
   * otherwise the raw text is passed to BlockLedger as the session id.
   */
  public OperationResult stopReconstruction(CommandSender actor, String caseOrSessionId) {
    Optional<BlockLedgerApi> api = blockLedger();
    if (api.isEmpty()) {
      return OperationResult.failure("BlockLedger is unavailable.");
    }
    String normalizedCaseId = CourtCase.normalizeId(caseOrSessionId);
    String sessionId = reconstructionSessionsByCase.getOrDefault(normalizedCaseId, caseOrSessionId);
    BlockLedgerReconstructionResult result = api.orElseThrow().stopReconstruction(sessionId);
    if (!result.success()) {
      return OperationResult.failure(result.message());
    }
    // Every case mapped to the stopped session is forgotten, not only the one named.
    reconstructionSessionsByCase.values().removeIf(sessionId::equals);
    audit(actorId(actor), actorName(actor), "reconstruction-stop", normalizedCaseId, sessionId);
    return OperationResult.success(result.message().isBlank() ? "Reconstruction stopped." : result.message());
  }

  /**
   * Joins a running session for the case when one is recorded; otherwise a new reconstruction is
   * queued for this player alone.
   */
  public OperationResult joinReconstruction(Player player, String caseOrSessionId) {
    String normalizedCaseId = CourtCase.normalizeId(caseOrSessionId);
    String existingSessionId = reconstructionSessionsByCase.get(normalizedCaseId);
    if (existingSessionId != null) {
      Optional<BlockLedgerApi> api = blockLedger();
      if (api.isEmpty()) {
        return OperationResult.failure("BlockLedger is unavailable.");
      }
      BlockLedgerReconstructionResult result = api.orElseThrow().viewReconstruction(existingSessionId, player);
      return result.success()
          ? OperationResult.success(result.message().isBlank() ? "Viewing reconstruction." : result.message())
          : OperationResult.failure(result.message());
    }
    Optional<CourtCase> found = findCase(normalizedCaseId);
    if (found.isEmpty()) {
      return OperationResult.failure("Case not found.");
    }
    ReconstructionQueueResult queued =
        queueCaseReconstruction(found.orElseThrow(), List.of(player.getUniqueId()), Optional.of(player));
    return queued.queued() ? OperationResult.success(queued.message()) : OperationResult.failure(queued.message());
  }

  public OperationResult leaveReconstruction(Player player) {
    // Falls back to the first world's spawn when the court world is not loaded.
    Location returnLocation = courtLayout.spawn().toLocation()
        .orElseGet(() -> Bukkit.getWorlds().getFirst().getSpawnLocation());
    player.teleport(returnLocation);
    return OperationResult.success("Left reconstruction viewing area.");
  }

  public void handleJoin(Player player) {
    // Refreshes the stored name so later lookups and role lists use the current one.
    profile(player.getUniqueId(), player.getName()).setPlayerName(player.getName());
    PrisonerRecord prisoner = data.prisoners().get(player.getUniqueId());
    if (prisoner != null) {
      CourtSentence sentence = prisoner.sentenceId() == null ? null : data.sentences().get(prisoner.sentenceId());
      long now = System.currentTimeMillis();
      // A release that falls due while the prisoner is offline, or an acquittal while held in
      // court, is handled here on join. The reversed flag is passed through for an acquittal or
      // when the linked sentence was reversed.
      boolean acquitted = courtHoldingAcquitted(prisoner);
      if (acquitted || prisonerReleaseDue(prisoner, sentence, now)) {
        releasePrisoner(player.getUniqueId(), acquitted || (sentence != null && sentence.status() == SentenceStatus.REVERSED));
      } else {
        teleportToAssignment(player, prisoner);
      }
      return;
    }
    // A non-prisoner who logs in inside a custody world is sent to the main spawn, for example
    // after their record ended while they were offline.
    if (isManagedCustodyWorld(player.getLocation()) && !player.hasPermission("stormcourts.admin.bypass")) {
      player.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
      player.sendMessage(message("&aYour court custody record has ended. You have been returned to spawn."));
    }
    rememberPlayerVillage(player);
  }

  /**
   * True only for a court-holding prisoner whose case ended NOT_GUILTY.
   */
  private boolean courtHoldingAcquitted(PrisonerRecord prisoner) {
    if (prisoner.assignmentType() != JailAssignmentType.COURT_HOLDING) {
      return false;
    }
    CourtCase courtCase = data.cases().get(prisoner.caseId());
    return courtCase != null && courtCase.status() == CourtCaseStatus.NOT_GUILTY;
  }

  /**
   * Only starts the baseline timestamp; the first credit is granted at the next update, measured
   * from this moment.
   */
  public void handleJailSleepStart(Player player) {
    long now = System.currentTimeMillis();
    if (!settings.enabled() || player == null) {
      return;
    }
    PrisonerRecord prisoner = data.prisoners().get(player.getUniqueId());
    if (canAccrueJailSleepCredit(player, prisoner, false)) {
      jailSleepCreditMillis.put(player.getUniqueId(), now);
    }
  }

  /**
   * Credits sleep up to now without requiring the sleeping state, since the player is already
   * leaving the bed, then closes the session.
   */
  public void handleJailSleepStop(Player player) {
    if (player == null) {
      return;
    }
    applyJailSleepCredit(player.getUniqueId(), player, System.currentTimeMillis(), false);
    jailSleepCreditMillis.remove(player.getUniqueId());
  }

  /**
   * Decides from the settings, the prisoner record and whether the bed lies inside the prisoner's
   * own assignment bounds.
   */
  public boolean shouldForceJailBedSleep(Player player, Location bedLocation) {
    if (player == null) {
      return false;
    }
    PrisonerRecord prisoner = data.prisoners().get(player.getUniqueId());
    return jailBedSleepAllowed(
        settings.enabled(),
        prisoner != null,
        prisoner == null ? null : prisoner.assignmentType(),
        bedInsideAssignment(prisoner, bedLocation)
    );
  }

  /**
   * Forces sleep with player.sleep(..., true); a failed call still counts when the player is
   * already asleep. A successful sleep opens a sleep-credit session.
   */
  public boolean forceJailBedSleep(Player player, Location bedLocation) {
    if (!shouldForceJailBedSleep(player, bedLocation)) {
      return false;
    }
    boolean sleeping = player.sleep(bedLocation, true);
    if (!sleeping && !player.isSleeping()) {
      return false;
    }
    handleJailSleepStart(player);
    return true;
  }

  public boolean shouldPreventJailBedRespawn(Player player, Location spawnLocation) {
    if (player == null) {
      return false;
    }
    return jailBedRespawnBlocked(
        data.prisoners().containsKey(player.getUniqueId()),
        isManagedCustodyWorld(player.getLocation()),
        isManagedCustodyWorld(spawnLocation)
    );
  }

  /**
   * Only a CELL prisoner in a bed inside their own cell may sleep; holding and court-holding
   * prisoners may not.
   */
  static boolean jailBedSleepAllowed(
      boolean enabled,
      boolean prisonerPresent,
      JailAssignmentType assignmentType,
      boolean bedInsideAssignment
  ) {
    return enabled
        && prisonerPresent
        && assignmentType == JailAssignmentType.CELL
        && bedInsideAssignment;
  }

  /**
   * Example: a prisoner standing in a normal world whose new spawn point is a jail bed is blocked,
   * while a player with no prisoner record is never blocked here.
   */
  static boolean jailBedRespawnBlocked(
      boolean prisonerPresent,
      boolean playerInCustodyWorld,
      boolean spawnInCustodyWorld
  ) {
    return prisonerPresent && (playerInCustodyWorld || spawnInCustodyWorld);
  }

  /**
   * Court holding counts as custody too, since the check is any prisoner record; the command is
   * lower-cased before it is compared with the allowed list.
   */
  public boolean shouldRestrictCommand(Player player, String command) {
    if (player.hasPermission("stormcourts.admin.bypass")) {
      return false;
    }
    boolean jailedOrCuffed = data.prisoners().containsKey(player.getUniqueId());
    if (jailedOrCuffed && settings.jail().restrictCommands()) {
      return !settings.jail().allowedCommands().contains(command.toLowerCase(Locale.ROOT));
    }
    return false;
  }

  public boolean shouldCancelBuild(Player player, Location location) {
    // A null player, such as a block change without a player, is cancelled in custody worlds as
    // well.
    return location != null
        && isManagedCustodyWorld(location)
        && (player == null || !player.hasPermission("stormcourts.admin.bypass"));
  }

  /**
   * The spawn reason is not consulted; every hostile spawn is judged the same way.
   */
  public boolean shouldCancelManagedWorldCreatureSpawn(Entity entity, CreatureSpawnEvent.SpawnReason reason) {
    return shouldCancelManagedWorldEntitySpawn(entity);
  }

  /**
   * Mob prisoners get through because spawningMobPrisoner is raised around their spawn.
   */
  public boolean shouldCancelManagedWorldEntitySpawn(Entity entity) {
    return entity != null
        && isHostileMob(entity)
        && !spawningMobPrisoner
        && isManagedCustodyWorld(entity.getWorld());
  }

  /**
   * Any mob in a custody world that is a mob prisoner or on the hostile list may not pick a player
   * as its target.
   */
  public boolean shouldCancelManagedWorldTarget(Entity entity, Entity target) {
    return target instanceof Player
        && entity != null
        && isManagedCustodyWorld(entity.getWorld())
        && (isMobPrisoner(entity) || isHostileMob(entity));
  }

  /**
   * A projectile is judged by its shooter, but a hostile projectile type such as a fireball is
   * cancelled even when the shooter is not on the hostile list. Player-caused damage is left
   * alone.
   */
  public boolean shouldCancelManagedWorldMobDamage(Entity damager, Entity victim) {
    if (!(victim instanceof Player) || damager == null || !isManagedCustodyWorld(victim.getLocation())) {
      return false;
    }
    Entity source = damageSource(damager);
    return source != null
        && !(source instanceof Player)
        && isManagedCustodyWorld(source.getWorld())
        && (isMobPrisoner(source) || isHostileMob(source) || isHostileMob(damager));
  }

  /**
   * Only projectiles tagged by shootBountyArrow are checked. A tagged arrow that hits a player
   * other than its target, or hits its target after their warrant ended, is cancelled.
   */
  public boolean shouldCancelBountyProjectileDamage(Entity damager, Entity victim) {
    if (!(damager instanceof Projectile projectile) || !(victim instanceof Player player)) {
      return false;
    }
    String targetId = projectile.getPersistentDataContainer().get(bountyHunterTargetKey, PersistentDataType.STRING);
    if (targetId == null || targetId.isBlank()) {
      return false;
    }
    return !targetId.equals(player.getUniqueId().toString()) || activeWarrantFor(player.getUniqueId()).isEmpty();
  }

  public boolean shouldCancelManagedWorldExplosion(Location location) {
    return location != null && isManagedCustodyWorld(location);
  }

  public boolean shouldCancelTeleport(Player player, Location to) {
    if (player == null || player.hasPermission("stormcourts.admin.bypass")) {
      return false;
    }
    PrisonerRecord prisoner = data.prisoners().get(player.getUniqueId());
    // A null destination counts as leaving the assignment.
    return prisoner != null && (to == null || !assignmentBounds(prisoner).contains(to));
  }

  public boolean shouldCancelChat(Player player) {
    return activeSentence(player.getUniqueId(), SentenceType.MUTE).isPresent();
  }

  /**
   * A prisoner stepping outside their assignment is teleported back and the move is cancelled; a
   * FREEZE sentence cancels every move.
   */
  public boolean shouldCancelMove(Player player, Location to) {
    if (player == null || player.hasPermission("stormcourts.admin.bypass")) {
      return false;
    }
    PrisonerRecord prisoner = data.prisoners().get(player.getUniqueId());
    if (prisoner != null && (to == null || !assignmentBounds(prisoner).contains(to))) {
      teleportToAssignment(player, prisoner);
      return true;
    }
    return activeSentence(player.getUniqueId(), SentenceType.FREEZE).isPresent();
  }

  public Optional<CourtWarrant> activeWarrantFor(UUID playerId) {
    long now = System.currentTimeMillis();
    // Index entries whose warrant is missing or no longer ACTIVE are pruned while scanning (one
    // past its expiry is left for expireWarrants). The first active warrant found is returned, so
    // any later entries are left for a later call.
    for (UUID warrantId : runtimeIndexes.activeWarrantIdsForTarget(playerId)) {
      CourtWarrant warrant = data.warrants().get(warrantId);
      if (warrant != null && warrant.active(now)) {
        return Optional.of(warrant);
      }
      if (warrant == null || warrant.status() != WarrantStatus.ACTIVE) {
        runtimeIndexes.removeWarrant(warrantId);
      }
    }
    return Optional.empty();
  }

  /**
   * Returns true after the death has been turned into a capture and false when the player has no
   * active warrant.
   */
  public boolean interceptDeathForCapture(Player player) {
    Optional<CourtWarrant> warrant = activeWarrantFor(player.getUniqueId());
    if (warrant.isEmpty()) {
      return false;
    }
    capture(player, warrant.orElseThrow(), "combat arrest");
    return true;
  }

  public double captureHealthThreshold() {
    return settings.warrants().captureHealthThreshold();
  }

  public void recordVillageDamage(Player player, Location location, String detail) {
    recordVillageDamage(player, location, null, detail);
  }

  /**
   * Materials on the ignore list add nothing; a null material is never ignored.
   */
  public void recordVillageDamage(Player player, Location location, Material material, String detail) {
    if (material != null && settings.villageEnforcement().ignoredDamageMaterials().contains(material)) {
      return;
    }
    recordVillageOffense(player, location, "damage", settings.villageEnforcement().damagePoints(),
        "BLOCK_DAMAGE", "VILLAGE_DAMAGE", detail);
  }

  /**
   * The item count is at least 1 and multiplies the points. Example: theftPoints 2 and 5 items add
   * 10 points, and the detail ends in " x5".
   */
  public void recordVillageTheft(Player player, Location location, int itemCount, String detail) {
    int amount = Math.max(1, itemCount);
    recordVillageOffense(player, location, "theft", settings.villageEnforcement().theftPoints() * amount,
        "THEFT", "VILLAGE_THEFT", detail + " x" + amount);
  }

  /**
   * Golem attacks and villager attacks use different point values and different politics and
   * alignment action names.
   */
  public void recordVillageAttack(Player player, Location location, boolean golem, String detail) {
    recordVillageOffense(player, location, "attack",
        golem ? settings.villageEnforcement().golemAttackPoints() : settings.villageEnforcement().villagerAttackPoints(),
        golem ? "GOLEM_ATTACK" : "VILLAGER_ATTACK",
        golem ? "DAMAGED_VILLAGE_GOLEM" : "ATTACKED_VILLAGER",
        detail);
  }

    /**
     * Carries the accusation details from the main thread into the async scan. targetName is
     * empty, not null, when no target was given.
     */
    private record EvidenceScanRequest(UUID accuserId, String accuserName, StoredPosition origin, String reason, UUID targetId, String targetName) {
        /**
         * With no target every suspect matches; otherwise a suspect matches by id or by name
         * ignoring case.
         */
        private boolean matches(SuspectKey suspect) {
            if (targetId == null && targetName.isBlank()) {
                return true;
            }
            return (targetId != null && targetId.equals(suspect.playerId()))
                    || (!targetName.isBlank() && targetName.equalsIgnoreCase(suspect.name()));
        }
    }

    /**
     * issues collects lookup failures; the two checked flags record which sources were queried.
     */
    private record EvidenceScanResult(Map<SuspectKey, List<EvidenceHit>> hits, boolean blockLedgerChecked,
                                      boolean coreProtectChecked, List<String> issues) {
        /**
         * Collects hits under every key that matches the target by id or name, so hits stored
         * under an id from BlockLedger and under a bare name from CoreProtect are merged.
         */
        private List<EvidenceHit> hitsFor(UUID targetId, String targetName) {
            List<EvidenceHit> results = new ArrayList<>();
            for (Map.Entry<SuspectKey, List<EvidenceHit>> entry : hits.entrySet()) {
                if ((targetId != null && targetId.equals(entry.getKey().playerId()))
                        || (!targetName.isBlank() && targetName.equalsIgnoreCase(entry.getKey().name()))) {
                    results.addAll(entry.getValue());
                }
            }
            return results;
        }
    }

    private record SuspectKey(UUID playerId, String name) {
        private SuspectKey {
            // A missing or blank name becomes "unknown", so such suspects share one name. Because
            // the name is part of equality, one player logged under two names gets two separate keys.
            name = name == null || name.isBlank() ? "unknown" : name.trim();
        }
    }

    /**
     * Null reference and summary become empty strings, so the evidence record never stores null
     * text.
     */
    private record EvidenceHit(EvidenceType type, String reference, String summary) {
        private EvidenceHit {
            reference = reference == null ? "" : reference.trim();
            summary = summary == null ? "" : summary.trim();
        }
    }

    /**
     * Reflective handles to the CoreProtect API, so no compile-time dependency on that plugin is
     * needed.
     */
    private record CoreProtectBridge(Object api, Method performLookup, Method parseResult) {
    }

    /**
     * Credits a bounty for killing one of this service's linked NPCs. Only a blow that takes the
     * victim to zero health counts, and each NPC is credited at most once per ten-second window.
     * Returns true when points were added.
     */
    public boolean recordLinkedNpcKill(Player attacker, Entity victim, double finalDamage) {
        if (!settings.enabled()
                || !settings.villageEnforcement().enabled()
                || attacker == null
                || victim == null
                || attacker.getUniqueId().equals(victim.getUniqueId())
                || !(victim instanceof LivingEntity livingVictim)
                || !shouldCreditLinkedNpcKill(livingVictim.getHealth(), finalDamage)) {
            return false;
        }
        Optional<NpcRecord> record = stormCourtsLinkedNpc(victim.getUniqueId());
        if (record.isEmpty()) {
            return false;
        }
        long nowMillis = System.currentTimeMillis();
        cleanupCreditedLinkedNpcKills(nowMillis);
        if (creditedLinkedNpcKills.containsKey(record.orElseThrow().uuid())) {
            return false;
        }
        PursuitMemberRole role = linkedNpcRole(record.orElseThrow());
        int points = linkedNpcKillPoints(role, settings);
        if (points <= 0) {
            return false;
        }
        Optional<VillageContext> currentVillage = currentVillage(attacker, victim.getLocation());
        // Inside a village the offense record for that village is used or created; outside one,
        // the kill counts only toward the offense tied to the attacker's active warrant.
        Optional<VillageOffenseRecord> offense = currentVillage
                .map(context -> data.villageOffenses().computeIfAbsent(
                        VillageOffenseRecord.key(attacker.getUniqueId(), context.id()),
                        ignored -> new VillageOffenseRecord(attacker.getUniqueId(), attacker.getName(), context.id(), context.name(), nowMillis)))
                .or(() -> activeWarrantOffense(attacker.getUniqueId(), activeWarrantFor(attacker.getUniqueId()), data.villageOffenses().values()));
        if (offense.isEmpty()) {
            return false;
        }
        applyLinkedNpcKillBounty(offense.orElseThrow(), attacker.getName(), points, nowMillis);
        ensureVillageCaseAndBounty(attacker, offense.orElseThrow(), "killed " + role.displayName(), nowMillis);
        creditedLinkedNpcKills.put(record.orElseThrow().uuid(), nowMillis);
        audit(SERVER_COURT_ACTOR_ID, "Village Court", "linked-npc-kill-bounty", offense.orElseThrow().caseId(),
                attacker.getName() + " killed " + role.displayName() + " for " + points + " points");
        markDirty();
        return true;
    }

    public void recordBountyAssist(Player hunter, Player target) {
        if (hunter == null || target == null || hunter.getUniqueId().equals(target.getUniqueId())) {
            return;
        }
        if (activeWarrantFor(target.getUniqueId()).isEmpty()) {
            return;
        }
        bountyAssists.put(target.getUniqueId(), new BountyAssist(hunter.getUniqueId(), hunter.getName(), System.currentTimeMillis()));
    }

    /**
     * Tries the NPC service's direct lookup first, then scans all NPCs and matches either the
     * record id or the id of its fake player, because the entity the player hit may be the fake
     * player.
     */
    private Optional<NpcRecord> stormCourtsLinkedNpc(UUID entityId) {
        Optional<NpcsApi> api = npcs();
        if (api.isEmpty() || entityId == null) {
            return Optional.empty();
        }
        Optional<NpcRecord> direct = api.orElseThrow().npc(entityId)
                .filter(this::stormCourtsLinkedNpc);
        if (direct.isPresent()) {
            return direct;
        }
        for (NpcRecord record : api.orElseThrow().allNpcs()) {
            if (!stormCourtsLinkedNpc(record)) {
                continue;
            }
            if (record.uuid().equals(entityId)) {
                return Optional.of(record);
            }
            Optional<Player> fakePlayer = api.orElseThrow().fakePlayer(record.uuid());
            if (fakePlayer.map(OfflinePlayer::getUniqueId).filter(entityId::equals).isPresent()) {
                return Optional.of(record);
            }
        }
        return Optional.empty();
    }

    /**
     * Only linked NPCs in the stormcourts namespace count.
     */
    private boolean stormCourtsLinkedNpc(NpcRecord record) {
        return record.linked()
                && record.linkNamespace()
                .filter(namespace -> "stormcourts".equals(namespace))
                .isPresent();
    }

    /**
     * The jail guard is recognised by its fixed key; other NPCs by display name, and names that
     * match no role count as a court guard.
     */
    private PursuitMemberRole linkedNpcRole(NpcRecord record) {
        if (record.linkKey().filter(JAIL_GUARD_KEY::equals).isPresent()) {
            return PursuitMemberRole.COURT_GUARD;
        }
        return PursuitMemberRole.fromDisplayName(record.name()).orElse(PursuitMemberRole.COURT_GUARD);
    }

    // Credited kills are remembered for ten seconds to avoid counting the same NPC death twice.
    private void cleanupCreditedLinkedNpcKills(long nowMillis) {
        creditedLinkedNpcKills.entrySet().removeIf(entry -> nowMillis - entry.getValue() > 10_000L);
    }

    /**
     * Lists the player's villages with a positive score, highest first, each with its fine capped
     * at the maximum fine.
     */
    public String bountySummary(UUID playerId) {
        List<VillageOffenseRecord> offenses = data.villageOffenses().values().stream()
                .filter(candidate -> candidate.playerId().equals(playerId))
                .filter(candidate -> candidate.score() > 0)
                .sorted(Comparator.comparing(VillageOffenseRecord::score).reversed())
                .toList();
        if (offenses.isEmpty()) {
            return "No village bounties.";
        }
        Optional<StormEconomyApi> economy = economy();
        List<String> parts = new ArrayList<>();
        for (VillageOffenseRecord offense : offenses) {
            long fineMinor = villageFineMinor(offense, settings);
            parts.add(villageBountyLine(offense.villageName(), offense.score(), formatFineAmount(fineMinor, economy), settings));
        }
        return String.join("; ", parts);
    }

    /**
     * Pursuits are cleared and warrants revoked even when no offense record changed.
     */
    public OperationResult clearBounties(CommandSender actor, UUID playerId, String playerName) {
        boolean changed = clearBountiesForPlayer(playerId);
        clearPursuitsForPlayer(playerId);
        if (changed) {
            audit(actorId(actor), actor.getName(), "bounty-clear", "", playerId.toString());
            return OperationResult.success("Cleared bounties for " + playerName + ".");
        }
        return OperationResult.success(playerName + " has no active village bounties.");
    }

    /**
     * Looks up the offense for the village the player stands in and adds the case, warrant and
     * contract where those exist.
     */
    public String currentVillageBountySummary(Player player) {
        if (player == null) {
            return "Only players can check their current village bounty.";
        }
        Optional<VillageContext> village = currentVillage(player, player.getLocation());
        if (village.isEmpty()) {
            return "You are not standing in a tracked village.";
        }
        VillageContext context = village.orElseThrow();
        VillageOffenseRecord offense = data.villageOffenses().get(VillageOffenseRecord.key(player.getUniqueId(), context.id()));
        if (offense == null || offense.score() <= 0) {
            return "No bounty in " + context.name() + ".";
        }
        List<String> parts = new ArrayList<>();
        parts.add(villageBountyLine(context.name(), offense.score(), formatFineAmount(villageFineMinor(offense, settings), economy()), settings));
        if (!offense.caseId().isBlank()) {
            parts.add("case " + offense.caseId());
            if (activeWarrantForCase(offense.caseId()).isPresent()) {
                parts.add("warrant active");
            }
        }
        if (!offense.contractId().isBlank()) {
            parts.add("contract " + offense.contractId());
        }
        return String.join(", ", parts) + ".";
    }

    /**
     * Offense records are keyed by player and village, so repeated offenses in one village add to
     * one score. The kind only picks the counter; any kind other than damage or theft counts as an
     * attack.
     */
    private void recordVillageOffense(Player player, Location location, String kind, int points, String politicsAction, String alignmentAction, String detail) {
        if (!settings.enabled() || !settings.villageEnforcement().enabled() || player == null || location == null) {
            return;
        }
        Optional<VillageContext> village = currentVillage(player, location);
        if (village.isEmpty()) {
            return;
        }
        VillageContext context = village.orElseThrow();
        long nowMillis = System.currentTimeMillis();
        VillageOffenseRecord offense = data.villageOffenses().computeIfAbsent(
                VillageOffenseRecord.key(player.getUniqueId(), context.id()),
                ignored -> new VillageOffenseRecord(player.getUniqueId(), player.getName(), context.id(), context.name(), nowMillis)
        );
        offense.setPlayerName(player.getName());
        offense.setVillageName(context.name());
        offense.setLastMillis(nowMillis);
        offense.addScore(points);
        if (kind.equals("damage")) {
            offense.incrementDamageCount();
        } else if (kind.equals("theft")) {
            offense.incrementTheftCount();
        } else {
            offense.incrementAttackCount();
        }

        // The politics weight is at least 1 and counts against the player (VillagePolitics adds the
        // signed amount). For example, points of 0 or -3 still record -1.
        recordPoliticsAction(player, context.id(), politicsAction, -Math.max(1, points), detail);
        // Alignments gets the action with the village as the actor, then the case, warrant and
        // contract check runs on the new score.
        recordAlignmentAction(player, alignmentAction, context, location, detail);
        ensureVillageCaseAndBounty(player, offense, detail, nowMillis);
        markDirty();
    }

    /**
     * Example: health 4 and damage 4 leave 0 and count; health 4 and damage 3 do not; NaN or
     * infinite values never count.
     */
    static boolean shouldCreditLinkedNpcKill(double health, double finalDamage) {
        return Double.isFinite(health)
                && Double.isFinite(finalDamage)
                && finalDamage > 0.0D
                && health - finalDamage <= 0.0D;
    }

    /**
     * Finds the player's offense whose case matches the warrant's case; the first match is used.
     */
    static Optional<VillageOffenseRecord> activeWarrantOffense(UUID playerId, Optional<CourtWarrant> activeWarrant, Collection<VillageOffenseRecord> offenses) {
        if (playerId == null || activeWarrant.isEmpty() || offenses == null) {
            return Optional.empty();
        }
        CourtWarrant warrant = activeWarrant.orElseThrow();
        return offenses.stream()
                .filter(offense -> offense.playerId().equals(playerId))
                .filter(offense -> offense.caseId().equals(warrant.caseId()))
                .findFirst();
    }

    /**
     * A linked NPC kill counts as an attack on the offense and moves its last-offense time.
     */
    static void applyLinkedNpcKillBounty(VillageOffenseRecord offense, String playerName, int points, long nowMillis) {
        offense.setPlayerName(playerName);
        offense.setLastMillis(nowMillis);
        offense.addScore(points);
        offense.incrementAttackCount();
    }

    /**
     * Nothing happens below warrantThreshold. At or above it, the offense's active case is reused,
     * or a new server case is opened and linked, with an evidence update when there is room. A
     * warrant is issued when the case has none active, then a contract may be posted. Example:
     * threshold 10 and score 12 give a case and warrant.
     */
    private void ensureVillageCaseAndBounty(Player player, VillageOffenseRecord offense, String detail, long nowMillis) {
        if (offense.score() < settings.villageEnforcement().warrantThreshold()) {
            return;
        }
        CourtCase courtCase = offense.caseId().isBlank() ? null : data.cases().get(offense.caseId());
        if (courtCase == null || !courtCase.active()) {
            courtCase = createCaseRecord(
                    SERVER_COURT_ACTOR_ID,
                    "Village Court",
                    player.getUniqueId(),
                    player.getName(),
                    "Automatic village bounty in " + offense.villageName() + ": " + offense.score() + " offense points.",
                    nowMillis
            );
            offense.setCaseId(courtCase.id());
            emitCaseCreate(courtCase);
        } else if (evidenceCount(courtCase.id()) < settings.court().maxEvidencePerCase()) {
            addEvidenceInternal(
                    courtCase.id(),
                    EvidenceType.STATEMENT,
                    SERVER_COURT_ACTOR_ID,
                    "Village Court",
                    "Village bounty update for " + offense.villageName() + ": " + offense.score() + " points. Latest: " + detail,
                    "",
                    nowMillis
            );
        }

        if (activeWarrantForCase(courtCase.id()).isEmpty()) {
            issueWarrantRecord(
                    courtCase,
                    SERVER_COURT_ACTOR_ID,
                    "Village Court",
                    "Automatic village bounty reached " + offense.score() + " points in " + offense.villageName() + ".",
                    nowMillis
            );
            offense.setWarrantIssued(true);
            audit(SERVER_COURT_ACTOR_ID, "Village Court", "auto-warrant", courtCase.id(), offense.villageName());
        }
        ensureVillageContract(offense, player, nowMillis);
    }

    /**
     * Posts a capture contract only when the integration and contract bounties are on, the score
     * reaches highBountyThreshold, no active contract is linked and the reward is positive.
     */
    private void ensureVillageContract(VillageOffenseRecord offense, Player target, long nowMillis) {
        if (!settings.integrations().stormContracts()
                || !settings.villageEnforcement().contractBountiesEnabled()
                || offense.score() < settings.villageEnforcement().highBountyThreshold()) {
            return;
        }
        Optional<StormContractsApi> api = stormContracts();
        if (api.isEmpty()) {
            return;
        }
        if (activeBountyContractExists(api.orElseThrow(), offense)) {
            return;
        }
        // The reward is score times bountyMinorPerPoint in minor currency units.
        long reward = bountyMinor(offense);
        if (reward <= 0L) {
            return;
        }
        String title = "Bounty: " + target.getName();
        String description = offense.villageName() + " has posted a capture contract for " + target.getName()
                + ". Bring them to StormCourts alive; the court decides guilt.";
        // The objective targets the player's UUID text with an amount of 1, the same target and
        // amount creditBountyContract reports on capture.
        List<ContractObjective> objectives = List.of(new ContractObjective(
                "capture",
                ContractObjectiveType.CAPTURE_PLAYER,
                target.getUniqueId().toString(),
                1.0D
        ));
        // Posted under a fixed actor id derived from the village id, so each village always
        // appears as the same contract creator.
        api.orElseThrow().postSystemContract(
                        villageActorId(offense.villageId()),
                        offense.villageName(),
                        title,
                        description,
                        ReviewMode.AUTO,
                        reward,
                        objectives,
                        settings.villageEnforcement().contractExpiryMillis()
                )
                .ifPresent(contractId -> {
                    offense.setContractId(contractId);
                    audit(SERVER_COURT_ACTOR_ID, "Village Court", "contract-bounty", offense.caseId(), contractId);
                });
    }

    /**
     * A linked contract that is gone or no longer active is unlinked and the change saved, so a
     * new contract can be posted.
     */
    private boolean activeBountyContractExists(StormContractsApi api, VillageOffenseRecord offense) {
        if (offense.contractId().isBlank()) {
            return false;
        }
        Optional<ContractListing> contract = api.contract(offense.contractId());
        if (contract.isPresent() && contract.orElseThrow().active()) {
            return true;
        }
        offense.setContractId("");
        markDirty();
        return false;
    }

    /**
     * Checks run on the main thread and the service handles are resolved there; the scan then runs
     * async, and its result is applied back on the main thread. The reply is sent before any case
     * exists.
     */
    public OperationResult autoAccuse(Player accuser, Optional<OfflinePlayer> requestedTarget, String reason) {
        if (!settings.enabled()) {
            return OperationResult.failure("StormCourts is disabled.");
        }
        if (accuser == null) {
            return OperationResult.failure(settings.messages().playerOnly());
        }
        if (requestedTarget.isPresent()
                && requestedTarget.orElseThrow().getUniqueId().equals(accuser.getUniqueId())) {
            return OperationResult.failure("You must accuse another known player.");
        }
        long openCount = data.cases().values().stream()
                .filter(CourtCase::active)
                .filter(courtCase -> courtCase.accuserId().equals(accuser.getUniqueId()))
                .count();
        if (openCount >= settings.court().maxOpenCasesPerAccuser()) {
            return OperationResult.failure("You already have too many open court cases.");
        }
        EvidenceScanRequest request = new EvidenceScanRequest(
                accuser.getUniqueId(),
                accuser.getName(),
                StoredPosition.from(accuser.getLocation()),
                trim(reason, settings.court().playerStatementMaxLength()),
                requestedTarget.map(OfflinePlayer::getUniqueId).orElse(null),
                requestedTarget.map(player -> player.getName() == null ? player.getUniqueId().toString() : player.getName()).orElse("")
        );
        Optional<BlockLedgerApi> blockLedger = blockLedger();
        Optional<CoreProtectBridge> coreProtect = coreProtect();
        PluginSchedulers.runAsync(plugin, () -> {
            EvidenceScanResult scan = scanEvidence(request, blockLedger, coreProtect);
            PluginSchedulers.run(plugin, () -> applyAutoAccuse(request, scan));
        });
        return OperationResult.success("Evidence scan started around your location. I will open the case once BlockLedger/CoreProtect results are checked.");
    }

    /**
     * Runs off the main thread. The origin is rebuilt from its stored form and fails when its
     * world is not loaded.
     */
    private EvidenceScanResult scanEvidence(EvidenceScanRequest request, Optional<BlockLedgerApi> blockLedger, Optional<CoreProtectBridge> coreProtect) {
        Map<SuspectKey, List<EvidenceHit>> hits = new LinkedHashMap<>();
        Optional<Location> origin = request.origin().toLocation();
        if (origin.isEmpty() || origin.orElseThrow().getWorld() == null) {
            return new EvidenceScanResult(hits, false, false, List.of("Invalid accusation location."));
        }
        List<String> issues = new ArrayList<>();
        boolean blockLedgerChecked = false;
        boolean coreProtectChecked = false;
        if (blockLedger.isPresent()) {
            blockLedgerChecked = true;
            scanBlockLedgerEvidence(request, origin.orElseThrow(), blockLedger.orElseThrow(), hits, issues);
        }
        if (coreProtect.isPresent()) {
            coreProtectChecked = true;
            scanCoreProtectEvidence(request, origin.orElseThrow(), coreProtect.orElseThrow(), hits, issues);
        }
        return new EvidenceScanResult(hits, blockLedgerChecked, coreProtectChecked, issues);
    }

    private void scanBlockLedgerEvidence(EvidenceScanRequest request, Location origin, BlockLedgerApi api,
                                         Map<SuspectKey, List<EvidenceHit>> hits, List<String> issues) {
        long nowMillis = System.currentTimeMillis();
        // The window runs from autoEvidenceLookbackMillis ago to now, clamped at zero, within
        // autoEvidenceRadius of the accuser, over the listed destructive action types.
        QueryParameters parameters = new QueryParameters(
                Set.of(),
                Math.max(0L, nowMillis - settings.court().autoEvidenceLookbackMillis()),
                nowMillis,
                RadiusFilter.nearby(
                        origin.getWorld().getName(),
                        origin.getBlockX(),
                        origin.getBlockY(),
                        origin.getBlockZ(),
                        settings.court().autoEvidenceRadius()
                ),
                EnumSet.of(
                        ActionType.BLOCK_BREAK,
                        ActionType.EXPLOSION,
                        ActionType.FIRE_IGNITE,
                        ActionType.FIRE_BURN,
                        ActionType.LIQUID_FLOW,
                        ActionType.BUCKET_EMPTY,
                        ActionType.CONTAINER_REMOVE,
                        ActionType.DISPENSE,
                        ActionType.ENTITY_CHANGE,
                        ActionType.PISTON
                ),
                Set.of(),
                Set.of(),
                Set.of(),
                1,
                settings.court().autoEvidenceMaxEntries()
        );
        try {
            for (LedgerEntry entry : api.lookup(parameters)) {
                // Entries without a user and the accuser's own entries are skipped.
                if (entry.userId() == null || entry.userId().equals(request.accuserId())) {
                    continue;
                }
                SuspectKey suspect = new SuspectKey(entry.userId(), entry.userName());
                if (!request.matches(suspect)) {
                    continue;
                }
                hits.computeIfAbsent(suspect, ignored -> new ArrayList<>()).add(new EvidenceHit(
                        EvidenceType.BLOCK_LEDGER_ENTRY,
                        Long.toString(entry.id()),
                        "BlockLedger " + entry.action().name() + " " + entry.targetType()
                                + " at " + entry.x() + "," + entry.y() + "," + entry.z()
                ));
            }
        } catch (SQLException exception) {
            issues.add("BlockLedger lookup failed: " + exception.getMessage());
        }
    }

    private record CoreProtectHit(String playerName, String action) {
        private CoreProtectHit {
            playerName = playerName == null ? "" : playerName.trim();
            action = action == null ? "lookup hit" : action.trim();
        }
    }

    /**
     * Calls CoreProtect's performLookup by reflection. A failed call is added to issues instead of
     * stopping the scan.
     */
    private void scanCoreProtectEvidence(
            EvidenceScanRequest request,
            Location origin,
            CoreProtectBridge bridge,
            Map<SuspectKey, List<EvidenceHit>> hits,
            List<String> issues
    ) {
        // With a named target the lookup is narrowed to that user; otherwise every user is
        // searched.
        List<String> users = request.targetName().isBlank() ? List.of() : List.of(request.targetName());
        try {
            // The lookback is converted to whole seconds, clamped to the int range and at least 1.
            // Example: seven days, 604,800,000 ms, becomes 604,800 seconds.
            Object raw = bridge.performLookup().invoke(
                    bridge.api(),
                    Math.max(1, (int) Math.min(Integer.MAX_VALUE, settings.court().autoEvidenceLookbackMillis() / 1000L)),
                    users,
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(0, 1, 2),
                    settings.court().autoEvidenceRadius(),
                    origin
            );
            if (!(raw instanceof List<?> rows)) {
                return;
            }
            int added = 0;
            for (Object row : rows) {
                if (!(row instanceof String[] values)) {
                    continue;
                }
                Optional<CoreProtectHit> hit = parseCoreProtectHit(bridge, values);
                // Rows by the accuser are skipped by a case-insensitive name match, since
                // CoreProtect rows carry no UUID.
                if (hit.isEmpty() || hit.orElseThrow().playerName().equalsIgnoreCase(request.accuserName())) {
                    continue;
                }
                SuspectKey suspect = new SuspectKey(null, hit.orElseThrow().playerName());
                if (!request.matches(suspect)) {
                    continue;
                }
                hits.computeIfAbsent(suspect, ignored -> new ArrayList<>())
                        .add(new EvidenceHit(EvidenceType.CORE_PROTECT_LOOKUP, String.join("|", values), "CoreProtect " + hit.orElseThrow().action()));
                added++;
                // Stops after autoEvidenceMaxEntries accepted rows.
                if (added >= settings.court().autoEvidenceMaxEntries()) {
                    return;
                }
            }
        } catch (IllegalAccessException | InvocationTargetException exception) {
            issues.add("CoreProtect lookup failed: " + exception.getMessage());
        }
    }

    /**
     * Reads the player and action from CoreProtect's parsed result. Blank names and names starting
     * with '#' are skipped. If reflection fails, the second column of the raw row is used as the
     * name, under the same rules.
     */
    private Optional<CoreProtectHit> parseCoreProtectHit(CoreProtectBridge bridge, String[] values) {
        try {
            Object parsed = bridge.parseResult().invoke(bridge.api(), new Object[]{values});
            Method playerMethod = parsed.getClass().getMethod("getPlayer");
            Method actionMethod = parsed.getClass().getMethod("getActionString");
            Object player = playerMethod.invoke(parsed);
            Object action = actionMethod.invoke(parsed);
            if (!(player instanceof String playerName) || playerName.isBlank() || playerName.startsWith("#")) {
                return Optional.empty();
            }
            return Optional.of(new CoreProtectHit(playerName, action == null ? "lookup hit" : action.toString()));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            if (values.length >= 2 && !values[1].isBlank() && !values[1].startsWith("#")) {
                return Optional.of(new CoreProtectHit(values[1], String.join(" ", values)));
            }
            return Optional.empty();
        }
    }

    /**
     * Runs on the main thread. With a named target a case is always opened, even with no hits.
     * Otherwise suspects are ranked by hit count and capped at autoEvidenceMaxSuspects, and one
     * case is opened per resolvable suspect other than the accuser.
     */
    private void applyAutoAccuse(EvidenceScanRequest request, EvidenceScanResult scan) {
        Player accuser = Bukkit.getPlayer(request.accuserId());
        if (request.targetId() != null) {
            OfflinePlayer target = Bukkit.getOfflinePlayer(request.targetId());
            CourtCase courtCase = createCaseRecord(request.accuserId(), request.accuserName(), target.getUniqueId(), target.getName() == null ? request.targetName() : target.getName(), request.reason(), System.currentTimeMillis());
            addExternalEvidence(courtCase, scan.hitsFor(request.targetId(), request.targetName()));
            emitCaseCreate(courtCase);
            // The count includes the opening statement, so a case with no external hits reports "1
            // evidence entry".
            sendAutoAccuseResult(accuser, "Case opened: " + courtCase.id() + " with " + evidenceCount(courtCase.id()) + " evidence entr" + (evidenceCount(courtCase.id()) == 1 ? "y" : "ies") + ".");
            return;
        }

        List<Map.Entry<SuspectKey, List<EvidenceHit>>> suspects = scan.hits().entrySet().stream()
                .filter(entry -> !entry.getValue().isEmpty())
                .sorted(Comparator.comparingInt((Map.Entry<SuspectKey, List<EvidenceHit>> entry) -> entry.getValue().size()).reversed())
                .limit(settings.court().autoEvidenceMaxSuspects())
                .toList();
        if (suspects.isEmpty()) {
            sendAutoAccuseResult(accuser, "No accused player could be identified from BlockLedger/CoreProtect near your location.");
            return;
        }
        List<String> opened = new ArrayList<>();
        for (Map.Entry<SuspectKey, List<EvidenceHit>> entry : suspects) {
            Optional<OfflinePlayer> suspect = resolveSuspect(entry.getKey());
            if (suspect.isEmpty() || suspect.orElseThrow().getUniqueId().equals(request.accuserId())) {
                continue;
            }
            CourtCase courtCase = createCaseRecord(request.accuserId(), request.accuserName(), suspect.orElseThrow().getUniqueId(), suspect.orElseThrow().getName() == null ? entry.getKey().name() : suspect.orElseThrow().getName(), request.reason(), System.currentTimeMillis());
            addExternalEvidence(courtCase, entry.getValue());
            emitCaseCreate(courtCase);
            opened.add(courtCase.id() + " vs " + courtCase.accusedName());
        }
        if (opened.isEmpty()) {
            sendAutoAccuseResult(accuser, "Evidence was found, but no suspect was cached as a known player.");
            return;
        }
        sendAutoAccuseResult(accuser, "Opened " + opened.size() + " auto accusation(s): " + String.join(", ", opened) + ".");
    }

    /**
     * Stops when the case reaches maxEvidencePerCase. Timestamps go now, now+1, now+2 and so on,
     * so the hits keep their order.
     */
    private void addExternalEvidence(CourtCase courtCase, List<EvidenceHit> hits) {
        int added = 0;
        long nowMillis = System.currentTimeMillis();
        for (EvidenceHit hit : hits) {
            if (evidenceCount(courtCase.id()) >= settings.court().maxEvidencePerCase()) {
                break;
            }
            // Offset each timestamp so the entries keep their order.
            addEvidenceInternal(
                    courtCase.id(),
                    hit.type(),
                    SERVER_COURT_ACTOR_ID,
                    hit.type() == EvidenceType.CORE_PROTECT_LOOKUP ? "CoreProtect" : "BlockLedger",
                    hit.summary(),
                    hit.reference(),
                    nowMillis + added
            );
            added++;
        }
    }

    /**
     * An id resolves straight to an OfflinePlayer; a bare name resolves only to an exact online
     * name or a cached offline player, otherwise empty.
     */
    private Optional<OfflinePlayer> resolveSuspect(SuspectKey suspect) {
        if (suspect.playerId() != null) {
            return Optional.of(Bukkit.getOfflinePlayer(suspect.playerId()));
        }
        if (suspect.name().isBlank()) {
            return Optional.empty();
        }
        Player online = Bukkit.getPlayerExact(suspect.name());
        if (online != null) {
            return Optional.of(online);
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(suspect.name());
        return cached == null ? Optional.empty() : Optional.of(cached);
    }

    private void sendAutoAccuseResult(Player accuser, String text) {
        if (accuser != null && accuser.isOnline()) {
            accuser.sendMessage(message("&e" + text));
        }
    }

    /**
     * Parses the sentence arguments for each type. Durations are given in seconds and stored as
     * absolute expiry times. Failures return before the sentence is stored.
     */
    private OperationResult configureSentence(CourtSentence sentence, CommandSender actor, List<String> args, long nowMillis) {
        List<String> values = args == null ? List.of() : args;
        switch (sentence.type()) {
            case JAIL -> {
                // Example: arguments "600 theft" give a 600 second jail term, capped at
                // maxJailMillis, with reason "theft"; without a number the default jail time
                // applies. At least one second is used.
                long seconds = parseLong(values, 0).orElse(settings.sentences().defaultJailMillis() / 1000L);
                long durationMillis = Math.min(settings.sentences().maxJailMillis(), Math.max(1L, seconds) * 1000L);
                sentence.setExpiresMillis(nowMillis + durationMillis);
                sentence.setReason(join(values, 1, "Jail sentence."));
            }
            case FINE -> {
                // Fine amounts are in minor units and must be between 1 and maxFineMinor.
                long amount = parseLong(values, 0).orElse(0L);
                if (amount <= 0L || amount > settings.sentences().maxFineMinor()) {
                    return OperationResult.failure("Fine amount is outside configured limits.");
                }
                sentence.setAmountMinor(amount);
                sentence.setReason(join(values, 1, "Court fine."));
            }
            case RESTITUTION -> {
                if (values.size() < 2) {
                    return OperationResult.failure("Usage: /court sentence <case> restitution <victim> <amount> [reason]");
                }
                // The victim may be an online name, a UUID or a cached name.
                OfflinePlayer victim = resolveKnownPlayer(values.get(0)).orElse(null);
                long amount = parseLong(values, 1).orElse(0L);
                if (victim == null || amount <= 0L || amount > settings.sentences().maxFineMinor()) {
                    return OperationResult.failure("Invalid restitution victim or amount.");
                }
                sentence.setVictim(victim.getUniqueId(), victim.getName() == null ? victim.getUniqueId().toString() : victim.getName());
                sentence.setAmountMinor(amount);
                sentence.setReason(join(values, 2, "Court restitution."));
            }
            case MUTE -> {
                long seconds = parseLong(values, 0).orElse(settings.sentences().defaultMuteMillis() / 1000L);
                sentence.setExpiresMillis(nowMillis + Math.max(1L, seconds) * 1000L);
                sentence.setReason(join(values, 1, "Court mute."));
            }
            case FREEZE -> {
                long seconds = parseLong(values, 0).orElse(settings.sentences().defaultFreezeMillis() / 1000L);
                sentence.setExpiresMillis(nowMillis + Math.max(1L, seconds) * 1000L);
                sentence.setReason(join(values, 1, "Court freeze."));
            }
            case PERMISSION_RESTRICTION -> {
                if (values.size() < 2) {
                    return OperationResult.failure("Usage: /court sentence <case> permission <node> <seconds> [reason]");
                }
                sentence.setValue(values.get(0));
                // A missing or non-numeric duration falls back to 300 seconds.
                sentence.setExpiresMillis(nowMillis + Math.max(1L, parseLong(values, 1).orElse(300L)) * 1000L);
                sentence.setReason(join(values, 2, "Court permission restriction."));
            }
            case COMMUNITY_SERVICE -> {
                sentence.setValue(values.isEmpty() ? "community-service" : values.get(0));
                sentence.setReason(join(values, 1, "Court community service."));
            }
            case INVENTORY_SEIZURE -> {
                if (!settings.sentences().allowInventorySeizure()) {
                    return OperationResult.failure("Inventory seizure is disabled by config.");
                }
                sentence.setReason(join(values, 0, "Court inventory seizure."));
            }
            case REPUTATION -> {
                if (!settings.sentences().allowReputationPenalties()) {
                    return OperationResult.failure("Reputation penalties are disabled by config.");
                }
                sentence.setValue(join(values, 0, "reputation"));
                sentence.setReason("Court reputation penalty.");
            }
            case EXILE -> {
                if (!settings.sentences().allowExile()) {
                    return OperationResult.failure("Exile sentences are disabled by config.");
                }
                sentence.setValue(join(values, 0, "exile"));
                sentence.setReason("Court exile.");
            }
            case BAN -> {
                if (!settings.sentences().allowBan()) {
                    return OperationResult.failure("Ban sentences are disabled by config.");
                }
                sentence.setValue(join(values, 0, "ban"));
                sentence.setReason("Court ban.");
            }
        }
        sentence.setActor(actorId(actor), actorName(actor));
        return OperationResult.success("Configured.");
    }

    /**
     * Jail, fine, restitution, permission and seizure act at once. The other types only return
     * success here; MUTE and FREEZE take effect through shouldCancelChat and shouldCancelMove
     * while the sentence is active.
     */
    private OperationResult applySentence(CourtSentence sentence, CommandSender actor) {
        return switch (sentence.type()) {
            case JAIL -> jailSentence(sentence);
            case FINE -> applyFine(sentence, actor);
            case RESTITUTION -> applyRestitution(sentence, actor);
            case MUTE, FREEZE, COMMUNITY_SERVICE, REPUTATION, EXILE, BAN -> OperationResult.success("Recorded.");
            case PERMISSION_RESTRICTION -> applyPermissionRestriction(sentence);
            case INVENTORY_SEIZURE -> applyInventorySeizure(sentence);
        };
    }

    /**
     * A new jail term replaces any existing custody. The old record leaves the index, and its
     * still-running sentence becomes COMPLETED. The original return position is kept, so release
     * goes back to where the player was before their first custody rather than into the jail.
     */
    private OperationResult jailSentence(CourtSentence sentence) {
        PrisonerRecord existing = data.prisoners().remove(sentence.targetId());
        if (existing != null) {
            runtimeIndexes.removePrisoner(existing);
            sentence.setAssignmentId(existing.cellId());
            CourtSentence previous = existing.sentenceId() == null ? null : data.sentences().get(existing.sentenceId());
            if (previous != null
                    && (previous.status() == SentenceStatus.ACTIVE || previous.status() == SentenceStatus.PENDING_CELL)) {
                previous.setStatus(SentenceStatus.COMPLETED);
                runtimeIndexes.removeSentence(previous.id());
            }
        }
        Player player = Bukkit.getPlayer(sentence.targetId());
        PrisonerRecord prisoner = assignPrisoner(
                sentence.targetId(),
                sentence.targetName(),
                sentence.caseId(),
                sentence.id(),
                sentence.expiresMillis(),
                existing != null && existing.returnPosition() != null ? existing.returnPosition() : player == null ? null : StoredPosition.from(player.getLocation())
        );
        // Without a free cell the prisoner waits in holding and the sentence is PENDING_CELL until
        // reassignHoldingPrisoners finds a cell.
        sentence.setAssignmentId(prisoner.assignmentType() == JailAssignmentType.HOLDING ? "holding" : prisoner.cellId());
        if (prisoner.assignmentType() == JailAssignmentType.HOLDING) {
            sentence.setStatus(SentenceStatus.PENDING_CELL);
        }
        if (player != null) {
            teleportToAssignment(player, prisoner);
            sendJailSentenceDetails(player, sentence, prisoner);
        }
        return OperationResult.success("Jailed.");
    }

    private OperationResult applyFine(CourtSentence sentence, CommandSender actor) {
        return applyFine(sentence, actorIdOrServer(actor));
    }

    /**
     * A null actor is charged as the server court actor. Success marks the sentence COMPLETED at
     * once, so it never waits in the due queue.
     */
    private OperationResult applyFine(CourtSentence sentence, UUID actorId) {
        Optional<StormEconomyApi> economy = economy();
        if (economy.isEmpty()) {
            return OperationResult.failure("StormEconomy is not available.");
        }
        EconomyResult result = economy.orElseThrow().fine(sentence.targetId(), sentence.amountMinor(), actorId == null ? SERVER_COURT_ACTOR_ID : actorId, "StormCourts case " + sentence.caseId());
        if (!result.success()) {
            return OperationResult.failure(result.message());
        }
        sentence.setStatus(SentenceStatus.COMPLETED);
        return OperationResult.success(result.message());
    }

    private OperationResult applyRestitution(CourtSentence sentence, CommandSender actor) {
        Optional<StormEconomyApi> economy = economy();
        if (economy.isEmpty() || sentence.victimId() == null) {
            return OperationResult.failure("StormEconomy or restitution victim is not available.");
        }
        // Restitution is recorded under the sentence's case id.
        EconomyResult result = economy.orElseThrow().restitute(sentence.targetId(), sentence.victimId(), sentence.victimName(), sentence.amountMinor(), actorIdOrServer(actor), sentence.caseId());
        if (!result.success()) {
            return OperationResult.failure(result.message());
        }
        sentence.setStatus(SentenceStatus.COMPLETED);
        return OperationResult.success(result.message());
    }

    /**
     * Economy-backed sentences also show the economy's own message.
     */
    private static String sentenceAppliedMessage(CourtSentence sentence, OperationResult applied) {
        if (sentence.type() == SentenceType.FINE || sentence.type() == SentenceType.RESTITUTION) {
            return "Sentence applied: " + sentence.id() + ". StormEconomy: " + applied.message();
        }
        return "Sentence applied: " + sentence.id() + ".";
    }

    private OperationResult applyPermissionRestriction(CourtSentence sentence) {
        Optional<ThunderPermsApi> permissions = thunderPerms();
        if (permissions.isEmpty()) {
            return OperationResult.failure("ThunderPerms is not available.");
        }
        // Sets the node to false for the target until the sentence expiry; tickSentences also
        // unsets it when the sentence completes.
        boolean applied = permissions.orElseThrow().setUserPermission(sentence.targetId(), sentence.targetName(), sentence.value(), false, sentence.expiresMillis(), "");
        return applied ? OperationResult.success("Permission restricted.") : OperationResult.failure("Permission restriction failed.");
    }

    /**
     * Each inventory stack is encoded into the sentence escrow; blank payloads are not kept. The
     * inventory is then cleared.
     */
    private OperationResult applyInventorySeizure(CourtSentence sentence) {
        Player player = Bukkit.getPlayer(sentence.targetId());
        if (player == null) {
            return OperationResult.failure("Inventory seizure requires the player to be online.");
        }
        for (ItemStack item : player.getInventory().getContents()) {
            String payload = ItemStackCodec.encode(item, plugin.getLogger());
            if (!payload.isBlank()) {
                sentence.escrowPayloads().add(payload);
            }
        }
        player.getInventory().clear();
        return OperationResult.success("Inventory seized into sentence escrow.");
    }

    /**
     * Items that do not fit are dropped at the player's feet. The escrow is emptied, so a second
     * restore adds nothing.
     */
    private void restoreEscrow(Player player, CourtSentence sentence) {
        for (String payload : sentence.escrowPayloads()) {
            ItemStackCodec.decode(payload, plugin.getLogger()).ifPresent(item -> {
                Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
                overflow.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
            });
        }
        sentence.escrowPayloads().clear();
    }

    /**
     * Picks the first free cell in layout order, otherwise HOLDING with an empty cell id.
     * Replacing an earlier record also removes it from the index, so one player never holds two
     * slots.
     */
    private PrisonerRecord assignPrisoner(UUID playerId, String playerName, String caseId, UUID sentenceId, long releaseMillis, StoredPosition returnPosition) {
        Set<String> occupied = occupiedCells();
        Optional<JailCell> openCell = layout.cells().stream().filter(cell -> !occupied.contains(cell.id())).findFirst();
        PrisonerRecord prisoner = new PrisonerRecord(
                playerId,
                playerName,
                caseId,
                sentenceId,
                openCell.isPresent() ? JailAssignmentType.CELL : JailAssignmentType.HOLDING,
                openCell.map(JailCell::id).orElse(""),
                System.currentTimeMillis(),
                releaseMillis
        );
        prisoner.setReturnPosition(returnPosition);
        PrisonerRecord previous = data.prisoners().put(playerId, prisoner);
        if (previous != null) {
            runtimeIndexes.removePrisoner(previous);
        }
        runtimeIndexes.addPrisoner(prisoner);
        return prisoner;
    }

    /**
     * Court holding has no sentence and releaseMillis 0, so prisonerReleaseDue never frees it by
     * time; it ends through an acquittal or a new sentence.
     */
    private PrisonerRecord assignCourtHolding(UUID playerId, String playerName, String caseId, StoredPosition returnPosition) {
        PrisonerRecord prisoner = new PrisonerRecord(
                playerId,
                playerName,
                caseId,
                null,
                JailAssignmentType.COURT_HOLDING,
                "",
                System.currentTimeMillis(),
                0L
        );
        prisoner.setReturnPosition(returnPosition);
        PrisonerRecord previous = data.prisoners().put(playerId, prisoner);
        if (previous != null) {
            runtimeIndexes.removePrisoner(previous);
        }
        runtimeIndexes.addPrisoner(prisoner);
        return prisoner;
    }

    /**
     * An offline prisoner keeps their record and false is returned. Their sentence is already
     * COMPLETED or REVERSED at that point, so handleJoin sees the release as due and finishes it
     * when they log in.
     */
    private boolean releasePrisoner(UUID playerId, boolean reversed) {
        PrisonerRecord prisoner = data.prisoners().get(playerId);
        if (prisoner == null) {
            return false;
        }
        jailSleepCreditMillis.remove(playerId);
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            markDirty();
            return false;
        }
        data.prisoners().remove(playerId);
        runtimeIndexes.removePrisoner(prisoner);
        Optional<Location> returnLocation = prisoner.returnPosition() == null ? Optional.empty() : prisoner.returnPosition().toLocation();
        // Falls back to the first world's spawn when there is no return position or its world is
        // not loaded.
        player.teleport(returnLocation.orElseGet(() -> Bukkit.getWorlds().getFirst().getSpawnLocation()));
        String releaseMessage = prisoner.assignmentType() == JailAssignmentType.COURT_HOLDING
                ? "&aYou are free to leave court custody."
                : reversed ? "&aYour court sentence was reversed." : "&aYour jail sentence has ended.";
        player.sendMessage(message(releaseMessage));
        completeReleasedPrisonerSentence(prisoner, reversed);
        clearPursuitsForPlayer(playerId);
        // A reversal always clears village bounties; a normal release clears them only when
        // clearBountyOnRelease is set.
        if (reversed || settings.villageEnforcement().clearBountyOnRelease()) {
            clearBountiesForPlayer(playerId);
        }
        markDirty();
        return true;
    }

  /**
   * A sentence that is already reversed keeps that status.
   */
  private void completeReleasedPrisonerSentence(PrisonerRecord prisoner, boolean reversed) {
    if (prisoner.sentenceId() == null) {
      return;
    }
    CourtSentence sentence = data.sentences().get(prisoner.sentenceId());
    if (sentence == null || sentence.status() == SentenceStatus.REVERSED) {
      return;
    }
    sentence.setStatus(reversed ? SentenceStatus.REVERSED : SentenceStatus.COMPLETED);
    runtimeIndexes.removeSentence(sentence.id());
  }

  /**
   * Release is due when the linked sentence has finished, when the prisoner's own releaseMillis
   * has passed, or when an active sentence's expiry has passed. A releaseMillis of 0 skips the
   * time check, as for court holding.
   */
  static boolean prisonerReleaseDue(PrisonerRecord prisoner, CourtSentence sentence, long nowMillis) {
    if (prisoner == null) {
      return false;
    }
    if (sentence != null && (sentence.status() == SentenceStatus.COMPLETED || sentence.status() == SentenceStatus.REVERSED)) {
      return true;
    }
    if (prisoner.releaseMillis() > 0L && nowMillis >= prisoner.releaseMillis()) {
      return true;
    }
    return sentence != null
        && (sentence.status() == SentenceStatus.ACTIVE || sentence.status() == SentenceStatus.PENDING_CELL)
        && sentence.expiresMillis() > 0L
        && nowMillis >= sentence.expiresMillis();
  }

  /**
   * The local occupied set grows as cells are handed out, so two holding prisoners never get the
   * same cell in one pass. The loop ends at the first prisoner without a cell, since none are left
   * for the rest.
   */
  private void reassignHoldingPrisoners() {
    Set<String> occupied = new HashSet<>(occupiedCells());
    for (UUID prisonerId : runtimeIndexes.prisonerIdsByAssignment(JailAssignmentType.HOLDING)) {
      PrisonerRecord prisoner = data.prisoners().get(prisonerId);
      if (prisoner == null || prisoner.assignmentType() != JailAssignmentType.HOLDING) {
        continue;
      }
      Optional<JailCell> openCell = layout.cells().stream().filter(cell -> !occupied.contains(cell.id())).findFirst();
      if (openCell.isEmpty()) {
        return;
      }
      runtimeIndexes.removePrisoner(prisoner);
      prisoner.setAssignmentType(JailAssignmentType.CELL);
      prisoner.setCellId(openCell.orElseThrow().id());
      runtimeIndexes.addPrisoner(prisoner);
      occupied.add(openCell.orElseThrow().id());
      CourtSentence sentence = prisoner.sentenceId() == null ? null : data.sentences().get(prisoner.sentenceId());
      if (sentence != null && sentence.status() == SentenceStatus.PENDING_CELL) {
        sentence.setStatus(SentenceStatus.ACTIVE);
        // The sentence becomes ACTIVE again and its assignment points at the new cell.
        sentence.setAssignmentId(openCell.orElseThrow().id());
        runtimeIndexes.upsertSentence(sentence, System.currentTimeMillis());
      }
      Player player = Bukkit.getPlayer(prisoner.playerId());
      if (player != null) {
        teleportToAssignment(player, prisoner);
      }
      markDirty();
    }
  }

  private Set<String> occupiedCells() {
    return runtimeIndexes.occupiedCellIds();
  }

  private void teleportToAssignment(Player player, PrisonerRecord prisoner) {
    // Nothing happens when the assignment's world is not loaded.
    assignmentSpawn(prisoner).toLocation().ifPresent(player::teleport);
  }

  private void sendJailSentenceDetails(Player player, CourtSentence sentence, PrisonerRecord prisoner) {
    long nowMillis = System.currentTimeMillis();
    // A sentence without an expiry shows a zero duration and "unknown" as its release time.
    long remainingMillis = sentence.expiresMillis() <= 0L ? 0L : Math.max(0L, sentence.expiresMillis() - nowMillis);
    player.sendMessage(message("&cJail sentence applied for case " + sentence.caseId() + "."));
    player.sendMessage(message("&eDuration: " + formatDuration(remainingMillis) + ". Release: " + formatReleaseTime(sentence.expiresMillis()) + "."));
    player.sendMessage(message("&eAssignment: " + assignmentDescription(prisoner) + "."));
  }

  private String assignmentDescription(PrisonerRecord prisoner) {
    if (prisoner == null) {
      return "holding";
    }
    return switch (prisoner.assignmentType()) {
      case CELL -> "cell " + prisoner.cellId();
      case COURT_HOLDING -> "court holding";
      case HOLDING -> "temporary jail holding";
    };
  }

  private String formatReleaseTime(long releaseMillis) {
    if (releaseMillis <= 0L) {
      return "unknown";
    }
    return RELEASE_TIME_FORMATTER.format(Instant.ofEpochMilli(releaseMillis).atZone(ZoneId.systemDefault()));
  }

  /**
   * Rounds up to whole seconds and prints only non-zero units. Example: 90,001 ms becomes 91
   * seconds, shown "1m 31s"; zero shows "0s".
   */
  private String formatDuration(long durationMillis) {
    long seconds = Math.max(0L, (durationMillis + 999L) / 1000L);
    long days = seconds / 86_400L;
    seconds %= 86_400L;
    long hours = seconds / 3_600L;
    seconds %= 3_600L;
    long minutes = seconds / 60L;
    seconds %= 60L;
    List<String> parts = new ArrayList<>();
    if (days > 0L) {
      parts.add(days + "d");
    }
    if (hours > 0L) {
      parts.add(hours + "h");
    }
    if (minutes > 0L) {
      parts.add(minutes + "m");
    }
    if (seconds > 0L || parts.isEmpty()) {
      parts.add(seconds + "s");
    }
    return String.join(" ", parts);
  }

  /**
   * Court holding uses the court world's holding area; cell and jail holding use the jail layout.
   */
  private CourtBounds assignmentBounds(PrisonerRecord prisoner) {
    if (prisoner != null && prisoner.assignmentType() == JailAssignmentType.COURT_HOLDING) {
      return courtLayout.holdingBounds();
    }
    return layout.assignmentBounds(prisoner);
  }

  private StoredPosition assignmentSpawn(PrisonerRecord prisoner) {
    if (prisoner != null && prisoner.assignmentType() == JailAssignmentType.COURT_HOLDING) {
      return courtLayout.holdingSpawn();
    }
    return layout.assignmentSpawn(prisoner);
  }


  private boolean bedInsideAssignment(PrisonerRecord prisoner, Location bedLocation) {
    return prisoner != null && bedLocation != null && assignmentBounds(prisoner).contains(bedLocation);
  }


  /**
   * Runs only for cases whose accused sits in court holding. Players first get a chance to staff
   * the trial; a staffed trial before its deadline is left to them. Otherwise, once any player
   * deadline has passed, a villager court is seated with the verdict due after
   * villagerHearingDelayMillis, and the verdict is given once that time passes.
   */
  private void tickVillagerCourtFallback(long nowMillis) {
    if (!settings.court().villagerFallbackEnabled()) {
      return;
    }
    for (UUID prisonerId : runtimeIndexes.prisonerIdsByAssignment(JailAssignmentType.COURT_HOLDING)) {
      PrisonerRecord prisoner = data.prisoners().get(prisonerId);
      if (prisoner == null || prisoner.assignmentType() != JailAssignmentType.COURT_HOLDING) {
        continue;
      }
      CourtCase courtCase = data.cases().get(prisoner.caseId());
      if (courtCase == null || !courtCase.active() || courtCase.status() == CourtCaseStatus.SENTENCED) {
        continue;
      }
      if (courtCase.status() != CourtCaseStatus.AWAITING_TRIAL && courtCase.status() != CourtCaseStatus.IN_TRIAL) {
        continue;
      }
      assignRoles(courtCase, nowMillis);
      boolean staffed = staffedCourtReady(courtCase);
      // A deadline of 0 means none is set and never counts as expired.
      boolean deadlineExpired = courtCase.trialDeadlineMillis() > 0L && nowMillis >= courtCase.trialDeadlineMillis();
      if (staffed && !deadlineExpired) {
        continue;
      }
      if (!villagerCourtAssigned(courtCase)) {
        if (courtCase.status() == CourtCaseStatus.IN_TRIAL && courtCase.trialDeadlineMillis() > nowMillis) {
          continue;
        }
        long verdictAtMillis = nowMillis + settings.court().villagerHearingDelayMillis();
        assignVillagerCourt(courtCase, nowMillis, verdictAtMillis);
        ensureVillagerCourtVisuals(courtCase);
        announceVillagerHearing(courtCase, verdictAtMillis);
        markDirty();
        continue;
      }
      ensureVillagerCourtVisuals(courtCase);
      if (!deadlineExpired) {
        continue;
      }
      // A guilty verdict also applies a village fine when there is an offense, then a jail term.
      TrialVote verdict = villagerDecision(courtCase);
      applyVerdict(courtCase, verdict, nowMillis);
      audit(VILLAGER_JUDGE_ID, "Villager Judge", "villager-auto-verdict", courtCase.id(), verdict.name());
      announceVillagerVerdict(courtCase, verdict);
      if (verdict == TrialVote.GUILTY) {
        applyVillagerJailSentence(courtCase, nowMillis);
      }
      markDirty();
    }
  }

  /**
   * Ready when a judge is set and the jury is full.
   */
  private boolean staffedCourtReady(CourtCase courtCase) {
    return courtCase.judgeId() != null && courtCase.jurors().size() >= settings.court().jurySize();
  }

  private boolean villagerCourtAssigned(CourtCase courtCase) {
    return VILLAGER_JUDGE_ID.equals(courtCase.judgeId());
  }

  /**
   * Villager juror ids are fixed per seat, so putIfAbsent never adds the same villager twice, and
   * the deadline becomes the verdict time.
   */
  private void assignVillagerCourt(CourtCase courtCase, long nowMillis, long verdictAtMillis) {
    courtCase.assignJudge(VILLAGER_JUDGE_ID, "Villager Judge");
    for (int index = 0; index < settings.court().jurySize(); index++) {
      courtCase.jurors().putIfAbsent(villagerJurorId(index), "Villager Juror " + (index + 1));
    }
    courtCase.setStatus(CourtCaseStatus.IN_TRIAL);
    courtCase.setTrialDeadlineMillis(verdictAtMillis);
    courtCase.setUpdatedMillis(nowMillis);
  }

  /**
   * Keeps one judge and jurySize jurors standing in the court world, and plays a villager sound to
   * the accused if they are there.
   */
  private void ensureVillagerCourtVisuals(CourtCase courtCase) {
    if (courtWorld == null) {
      return;
    }
    ensureCourtVillager("judge", "Villager Judge", courtLayout.judgeSpawn(), Villager.Profession.LIBRARIAN);
    for (int index = 0; index < settings.court().jurySize(); index++) {
      ensureCourtVillager("juror-" + index, "Villager Juror " + (index + 1), courtLayout.jurorSpawn(index), Villager.Profession.CARTOGRAPHER);
    }
    courtWorld.getPlayers().stream()
        .filter(player -> player.getUniqueId().equals(courtCase.accusedId()))
        .findFirst()
        .ifPresent(player -> player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_AMBIENT, 1.0F, 1.0F));
  }

  /**
   * Finds court villagers by their tag, removes duplicates beyond the first, spawns one when none
   * exists and reapplies the settings on every call. It is teleported only when it has left its
   * target block.
   */
  private void ensureCourtVillager(String key, String name, StoredPosition position, Villager.Profession profession) {
    Location target = position.toLocation().orElse(null);
    if (target == null || courtWorld == null) {
      return;
    }
    List<Villager> matches = courtWorld.getEntitiesByClass(Villager.class).stream()
        .filter(villager -> key.equals(villager.getPersistentDataContainer().get(courtNpcKey, PersistentDataType.STRING)))
        .toList();
    for (int index = 1; index < matches.size(); index++) {
      matches.get(index).remove();
    }
    Villager villager = matches.isEmpty() ? courtWorld.spawn(target, Villager.class) : matches.getFirst();
    villager.getPersistentDataContainer().set(courtNpcKey, PersistentDataType.STRING, key);
    villager.customName(Component.text(name));
    villager.setCustomNameVisible(true);
    villager.setAdult();
    villager.setProfession(profession);
    villager.setAI(false);
    villager.setInvulnerable(true);
    villager.setSilent(false);
    villager.setCollidable(false);
    villager.setRemoveWhenFarAway(false);
    if (!sameBlock(villager.getLocation(), target)) {
      villager.teleport(target);
    }
  }

  private void announceVillagerHearing(CourtCase courtCase, long verdictAtMillis) {
    Player accused = Bukkit.getPlayer(courtCase.accusedId());
    if (accused == null) {
      return;
    }
    // Rounds the remaining time up to whole seconds, at least 1.
    long seconds = Math.max(1L, (verdictAtMillis - System.currentTimeMillis() + 999L) / 1000L);
    accused.sendMessage(message("&eA Villager Judge and Villager Jury are hearing your case."));
    accused.sendMessage(message("&eVerdict in about " + seconds + " seconds. You must remain in court holding."));
  }

  private void announceVillagerVerdict(CourtCase courtCase, TrialVote verdict) {
    Player accused = Bukkit.getPlayer(courtCase.accusedId());
    if (accused == null) {
      return;
    }
    if (verdict == TrialVote.GUILTY) {
      accused.sendMessage(message("&cVillager verdict: guilty. You are being sentenced."));
    } else {
      accused.sendMessage(message("&aVillager verdict: not guilty. You are free to leave."));
    }
  }

  /**
   * Skipped when the case already has a jail sentence that was not reversed, so a verdict applied
   * again does not stack terms. The term is villagerAutoJailMillis capped by maxJailMillis, and
   * jailSentence replaces the court-holding record.
   */
  private void applyVillagerJailSentence(CourtCase courtCase, long nowMillis) {
    boolean existingSentence = data.sentences().values().stream()
        .anyMatch(sentence -> sentence.caseId().equals(courtCase.id())
            && sentence.type() == SentenceType.JAIL
            && sentence.status() != SentenceStatus.REVERSED);
    if (existingSentence) {
      return;
    }
    CourtSentence sentence = new CourtSentence(
        UUID.randomUUID(),
        courtCase.id(),
        courtCase.accusedId(),
        courtCase.accusedName(),
        SentenceType.JAIL,
        nowMillis);
    sentence.setActor(VILLAGER_JUDGE_ID, "Villager Judge");
    sentence.setExpiresMillis(nowMillis + Math.min(settings.sentences().villagerAutoJailMillis(), settings.sentences().maxJailMillis()));
    sentence.setReason("Automatic villager jail sentence.");
    OperationResult applied = jailSentence(sentence);
    if (!applied.success()) {
      audit(VILLAGER_JUDGE_ID, "Villager Judge", "villager-auto-sentence-failed", courtCase.id(), applied.message());
      return;
    }
    data.sentences().put(sentence.id(), sentence);
    runtimeIndexes.upsertSentence(sentence, nowMillis);
    courtCase.setStatus(CourtCaseStatus.SENTENCED);
    courtCase.setUpdatedMillis(nowMillis);
    profile(courtCase.accusedId(), courtCase.accusedName()).recordConviction(nowMillis);
    audit(VILLAGER_JUDGE_ID, "Villager Judge", "villager-auto-sentence", courtCase.id(), sentence.id().toString());
    emitSentence(sentence);
  }

  /**
   * Releases are collected and run after the loop, since releasePrisoner changes prisoners and
   * indexes. A sentence that is not yet due or no longer active is upserted again, which lets the
   * index reschedule or drop it.
   */
  private void tickSentences(long nowMillis) {
    List<UUID> release = new ArrayList<>();
    for (UUID sentenceId : runtimeIndexes.dueSentenceIds(nowMillis)) {
      CourtSentence sentence = data.sentences().get(sentenceId);
      if (sentence == null) {
        runtimeIndexes.removeSentence(sentenceId);
        continue;
      }
      if ((sentence.status() != SentenceStatus.ACTIVE && sentence.status() != SentenceStatus.PENDING_CELL)
          || sentence.expiresMillis() <= 0L
          || nowMillis < sentence.expiresMillis()) {
        runtimeIndexes.upsertSentence(sentence, nowMillis);
        continue;
      }
      sentence.setStatus(SentenceStatus.COMPLETED);
      runtimeIndexes.removeSentence(sentence.id());
      if (sentence.type() == SentenceType.JAIL) {
        release.add(sentence.targetId());
      } else if (sentence.type() == SentenceType.PERMISSION_RESTRICTION) {
        // An expired permission restriction is lifted here.
        thunderPerms().ifPresent(api -> api.unsetUserPermission(sentence.targetId(), sentence.value(), ""));
      }
      markDirty();
    }
    release.forEach(playerId -> releasePrisoner(playerId, false));
  }

  /**
   * A multiplier of 1 or below turns sleep credit off. Only cell prisoners are checked, and
   * sessions of anyone not credited this tick are closed.
   */
  private void tickJailSleepCredit(long nowMillis) {
    if (settings.sentences().jailSleepCreditMultiplier() <= 1.0D) {
      jailSleepCreditMillis.clear();
      return;
    }
    Set<UUID> sleepingPrisoners = new HashSet<>();
    for (UUID prisonerId : runtimeIndexes.prisonerIdsByAssignment(JailAssignmentType.CELL)) {
      if (applyJailSleepCredit(prisonerId, nowMillis, true)) {
        sleepingPrisoners.add(prisonerId);
      }
    }
    jailSleepCreditMillis.keySet().removeIf(playerId -> !sleepingPrisoners.contains(playerId));
  }

  private boolean applyJailSleepCredit(UUID playerId, long nowMillis, boolean requireSleeping) {
    return applyJailSleepCredit(playerId, Bukkit.getPlayer(playerId), nowMillis, requireSleeping);
  }

  /**
   * The first call only opens the session. Later calls take the elapsed time, capped at ten
   * seconds, times the multiplier minus one off the expiry. Example: multiplier 2 with one-second
   * ticks removes one second per second slept, so the term runs twice as fast. releaseMillis is
   * moved with the sentence.
   */
  private boolean applyJailSleepCredit(UUID playerId, Player player, long nowMillis, boolean requireSleeping) {
    PrisonerRecord prisoner = data.prisoners().get(playerId);
    if (!canAccrueJailSleepCredit(player, prisoner, requireSleeping)) {
      jailSleepCreditMillis.remove(playerId);
      return false;
    }
    CourtSentence sentence = data.sentences().get(prisoner.sentenceId());
    if (!canReduceJailSentence(sentence, nowMillis)) {
      jailSleepCreditMillis.remove(playerId);
      return false;
    }
    Long lastCreditMillis = jailSleepCreditMillis.put(playerId, nowMillis);
    if (lastCreditMillis == null) {
      return true;
    }
    long elapsedMillis = Math.min(MAX_JAIL_SLEEP_CREDIT_ELAPSED_MILLIS, Math.max(0L, nowMillis - lastCreditMillis));
    long extraCreditMillis = jailSleepExtraCreditMillis(elapsedMillis, settings.sentences().jailSleepCreditMultiplier());
    if (extraCreditMillis <= 0L) {
      return true;
    }
    long reducedExpiryMillis = reducedJailExpiryMillis(nowMillis, sentence.expiresMillis(), extraCreditMillis);
    if (reducedExpiryMillis >= sentence.expiresMillis()) {
      return true;
    }
    sentence.setExpiresMillis(reducedExpiryMillis);
    prisoner.setReleaseMillis(reducedExpiryMillis);
    runtimeIndexes.upsertSentence(sentence, nowMillis);
    markDirty();
    return true;
  }

  /**
   * The prisoner must be in a cell, have a sentence, be asleep when required, and stand in the
   * jail world inside their cell bounds.
   */
  private boolean canAccrueJailSleepCredit(Player player, PrisonerRecord prisoner, boolean requireSleeping) {
    return player != null
        && prisoner != null
        && prisoner.assignmentType() == JailAssignmentType.CELL
        && prisoner.sentenceId() != null
        && (!requireSleeping || player.isSleeping())
        && player.getWorld() != null
        && settings.jail().worldName().equals(player.getWorld().getName())
        && assignmentBounds(prisoner).contains(player.getLocation());
  }

  private boolean canReduceJailSentence(CourtSentence sentence, long nowMillis) {
    return sentence != null
        && sentence.type() == SentenceType.JAIL
        && (sentence.status() == SentenceStatus.ACTIVE || sentence.status() == SentenceStatus.PENDING_CELL)
        && sentence.expiresMillis() > nowMillis;
  }

  /**
   * Example: 10,000 ms at multiplier 1.5 gives 5,000 ms. Very large products saturate at
   * Long.MAX_VALUE.
   */
  static long jailSleepExtraCreditMillis(long elapsedMillis, double creditMultiplier) {
    if (elapsedMillis <= 0L || !Double.isFinite(creditMultiplier) || creditMultiplier <= 1.0D) {
      return 0L;
    }
    double creditMillis = elapsedMillis * (creditMultiplier - 1.0D);
    if (creditMillis >= Long.MAX_VALUE) {
      return Long.MAX_VALUE;
    }
    return Math.max(0L, Math.round(creditMillis));
  }

  /**
   * The new expiry never falls before now. Example: now 1,000, expiry 5,000 and credit 10,000 give
   * 1,000, so the term ends at the next check.
   */
  static long reducedJailExpiryMillis(long nowMillis, long currentExpiryMillis, long extraCreditMillis) {
    if (currentExpiryMillis <= 0L || extraCreditMillis <= 0L) {
      return currentExpiryMillis;
    }
    return Math.max(nowMillis, Math.max(0L, currentExpiryMillis - extraCreditMillis));
  }

  /**
   * Due warrants past their expiry become EXPIRED and lose their pursuit NPCs; the others are
   * upserted again so the index reschedules them.
   */
  private void expireWarrants(long nowMillis) {
    for (UUID warrantId : runtimeIndexes.dueWarrantIds(nowMillis)) {
      CourtWarrant warrant = data.warrants().get(warrantId);
      if (warrant == null) {
        runtimeIndexes.removeWarrant(warrantId);
        continue;
      }
      if (warrant.status() == WarrantStatus.ACTIVE && warrant.expiresMillis() > 0L && nowMillis > warrant.expiresMillis()) {
        warrant.setStatus(WarrantStatus.EXPIRED);
        runtimeIndexes.removeWarrant(warrant.id());
        removePursuitNpc(warrant.id());
        markDirty();
        continue;
      }
      runtimeIndexes.upsertWarrant(warrant, nowMillis);
    }
  }

  /**
   * maxActivePursuits counts warrants whose target is not in custody, whether or not the target is
   * online; later ones wait. maxPursuitMembersPerTick is one budget shared across all squads this
   * tick.
   */
  private void tickPursuits(long nowMillis) {
    if (settings.warrants().maxActivePursuits() <= 0) {
      return;
    }
    int active = 0;
    int processedMembers = 0;
    for (UUID warrantId : runtimeIndexes.activeWarrantIds()) {
      CourtWarrant warrant = data.warrants().get(warrantId);
      if (warrant == null) {
        runtimeIndexes.removeWarrant(warrantId);
        continue;
      }
      if (!warrant.active(nowMillis)) {
        // A warrant still ACTIVE past its expiry stays indexed until expireWarrants marks it EXPIRED.
        if (warrant.status() != WarrantStatus.ACTIVE) {
          runtimeIndexes.removeWarrant(warrant.id());
        }
        continue;
      }
      if (data.prisoners().containsKey(warrant.targetId())) {
        continue;
      }
      active++;
      if (active > settings.warrants().maxActivePursuits()) {
        continue;
      }
      Player target = Bukkit.getPlayer(warrant.targetId());
      if (target == null || !target.isOnline() || target.hasPermission("stormcourts.admin.bypass")) {
        continue;
      }
      if (!shouldPursue(warrant, target, nowMillis)) {
        removePursuitNpc(warrant.id());
        continue;
      }
      if (processedMembers >= settings.performance().maxPursuitMembersPerTick()) {
        break;
      }
      processedMembers += tickPursuit(warrant, target, nowMillis, settings.performance().maxPursuitMembersPerTick() - processedMembers);
    }
  }

    enum PursuitCombatMode {
        MELEE,
        BOW
    }

    enum PursuitWaveType {
        VILLAGE,
        WILDERNESS
    }

    /**
     * One NPC in a squad. npcKey is derived from the warrant id and a serial; index is both that
     * serial and the member's angle slot around the target. location stays null until the NPC has
     * spawned, which separates never spawned from died.
     */
    static final class PursuitMember {
        private final UUID npcKey;
        private final PursuitMemberRole role;
        private final int index;
        private long nextAttackMillis;
        private Location location;
        private boolean configured;
        private boolean defeated;
        private PursuitCombatMode combatMode;

        PursuitMember(UUID npcKey, PursuitMemberRole role, int index) {
            this.npcKey = npcKey;
            this.role = role;
            this.index = index;
        }

        private String displayName() {
            return role.displayName();
        }

        int index() {
            return index;
        }

        boolean defeated() {
            return defeated;
        }

        void markDefeated() {
            defeated = true;
        }
    }

    /**
     * Each squad moves at most once per pursuitTickIntervalTicks. Being outside any village picks
     * the wilderness roster. A fully defeated wave starts the cooldown. Returns how many members
     * were processed so the caller can charge its budget.
     */
    private int tickPursuit(CourtWarrant warrant, Player target, long nowMillis, int remainingBudget) {
        if (remainingBudget <= 0) {
            return 0;
        }
        Optional<NpcsApi> api = npcs();
        if (api.isEmpty()) {
            warnNpcUnavailable();
            return 0;
        }
        PursuitState state = pursuits.computeIfAbsent(warrant.id(), ignored -> new PursuitState(warrant.id()));
        if (nowMillis - state.lastMoveMillis < settings.warrants().pursuitTickIntervalTicks() * 50L) {
            return 0;
        }
        state.lastMoveMillis = nowMillis;
        boolean wilderness = currentVillage(target, target.getLocation()).isEmpty();
        ensurePursuitSquad(api.orElseThrow(), warrant, target, state, wilderness, nowMillis);
        if (pursuitWaveDefeated(state)) {
            finishPursuitWave(api.orElseThrow(), warrant, target, state, wilderness, nowMillis);
            return 0;
        }
        int processed = 0;
        for (PursuitMember member : nextPursuitMembers(state, remainingBudget)) {
            processed++;
            if (tickPursuitMember(
                    api.orElseThrow(), warrant, target, state, member, state.members.size(), nowMillis
            )) {
                // A capture ends the loop because the warrant is no longer active.
                break;
            }
        }
        if (pursuitWaveDefeated(state)) {
            finishPursuitWave(api.orElseThrow(), warrant, target, state, wilderness, nowMillis);
        }
        return processed;
    }

    // Round-robin over the squad so each tick only processes up to the remaining budget.
    static List<PursuitMember> nextPursuitMembers(PursuitState state, int remainingBudget) {
        if (state == null || remainingBudget <= 0 || state.members.isEmpty()) {
            return List.of();
        }
        List<PursuitMember> selected = new ArrayList<>();
        int checked = 0;
        while (checked < state.members.size() && selected.size() < remainingBudget) {
            int index = state.nextMemberIndex % state.members.size();
            PursuitMember member = state.members.get(index);
            state.nextMemberIndex = (index + 1) % state.members.size();
            checked++;
            if (!member.defeated) {
                selected.add(member);
            }
        }
        return selected;
    }

    /**
     * An empty squad is not defeated.
     */
    static boolean pursuitWaveDefeated(PursuitState state) {
        return state != null && !state.members.isEmpty()
                && state.members.stream().allMatch(PursuitMember::defeated);
    }

    /**
     * Wilderness waves rest for wildernessPursuitRestMillis and village waves for
     * villageHunterWaveCooldownMillis, each at least one second. The squad is removed so the next
     * wave starts fresh.
     */
    private void finishPursuitWave(
            NpcsApi api,
            CourtWarrant warrant,
            Player target,
            PursuitState state,
            boolean wilderness,
            long nowMillis
    ) {
        long cooldownMillis = wilderness
                ? settings.villageEnforcement().wildernessPursuitRestMillis()
                : settings.villageEnforcement().villageHunterWaveCooldownMillis();
        if (wilderness) {
            nextWildernessHunterMillis.put(target.getUniqueId(), nowMillis + Math.max(1_000L, cooldownMillis));
        } else {
            nextVillageHunterMillis.put(target.getUniqueId(), nowMillis + Math.max(1_000L, cooldownMillis));
        }
        resetPursuitWave(api, state);
        pursuits.remove(warrant.id());
    }

    private static void removeDefeatedPursuitMembers(PursuitState state) {
        if (state == null || state.members.isEmpty()) {
            return;
        }
        boolean removed = state.members.removeIf(PursuitMember::defeated);
        if (removed && !state.members.isEmpty()) {
            state.nextMemberIndex %= state.members.size();
        } else if (state.members.isEmpty()) {
            state.nextMemberIndex = 0;
        }
    }

    // Returns a serial not used by any current member and advances the stored counter past it.
    private static int nextPursuitMemberSerial(PursuitState state) {
        // Example: a stored counter of 2 and a member with index 4 return 5 and store 6.
        int next = state.nextMemberSerial;
        for (PursuitMember member : state.members) {
            next = Math.max(next, member.index + 1);
        }
        state.nextMemberSerial = next + 1;
        return next;
    }

    /**
     * Returns the first role in the desired order that has fewer live members than wanted.
     * Example: desired archer, guard, guard with one live guard gives archer.
     */
    static Optional<PursuitMemberRole> nextReplacementRole(
            List<PursuitMemberRole> desiredRoles,
            List<PursuitMember> currentMembers
    ) {
        if (desiredRoles == null || desiredRoles.isEmpty()) {
            return Optional.empty();
        }
        EnumMap<PursuitMemberRole, Integer> desiredCounts = roleCounts(desiredRoles);
        EnumMap<PursuitMemberRole, Integer> currentCounts = new EnumMap<>(PursuitMemberRole.class);
        for (PursuitMember member : currentMembers == null ? List.<PursuitMember>of() : currentMembers) {
            if (!member.defeated) {
                currentCounts.merge(member.role, 1, Integer::sum);
            }
        }
        for (PursuitMemberRole role : desiredRoles) {
            if (currentCounts.getOrDefault(role, 0) < desiredCounts.getOrDefault(role, 0)) {
                return Optional.of(role);
            }
        }
        return Optional.empty();
    }

    private static EnumMap<PursuitMemberRole, Integer> roleCounts(List<PursuitMemberRole> roles) {
        EnumMap<PursuitMemberRole, Integer> counts = new EnumMap<>(PursuitMemberRole.class);
        for (PursuitMemberRole role : roles) {
            counts.merge(role, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Removes the older single-NPC key first. A change between village and wilderness resets the
     * wave. An empty squad is built from the roster, which can be empty for a wilderness target
     * below threshold. Live members are refreshed, members that died are marked defeated, and
     * members never spawned are placed on a safe ring around the target.
     */
    private void ensurePursuitSquad(
            NpcsApi api,
            CourtWarrant warrant,
            Player target,
            PursuitState state,
            boolean wilderness,
            long nowMillis
    ) {
        removeLinkedPursuitNpc(api, legacyPursuitKey(warrant.id()));
        List<PursuitMemberRole> desiredRoles = wilderness
                ? wildernessPursuitRoles(bountyScoreForWarrant(warrant), settings)
                : villagePursuitRoles(warrant, settings);
        PursuitWaveType waveType = wilderness ? PursuitWaveType.WILDERNESS : PursuitWaveType.VILLAGE;
        if (state.waveType != null && state.waveType != waveType) {
            resetPursuitWave(api, state);
        }
        if (state.members.isEmpty()) {
            state.waveType = waveType;
            state.activeSquadSize = desiredRoles.size();
            state.lastKnownTargetLocation = target.getLocation();
            state.lastSeenTargetMillis = nowMillis;
            int targetSlots = desiredRoles.size();
            for (int slot = 0; slot < targetSlots; slot++) {
                int index = nextPursuitMemberSerial(state);
                PursuitMember member = new PursuitMember(
                        UUID.nameUUIDFromBytes(("stormcourts:warrant:" + warrant.id() + ":hunter:" + index)
                                .getBytes(StandardCharsets.UTF_8)),
                        desiredRoles.get(slot),
                        index
                );
                state.members.add(member);
            }
        }
        for (PursuitMember member : state.members) {
            if (member.defeated) {
                continue;
            }
            Optional<Player> live = api.linkedFakePlayer("stormcourts", member.npcKey)
                    .filter(player -> player.isValid() && !player.isDead());
            if (live.isPresent()) {
                member.location = live.orElseThrow().getLocation();
                configurePursuitMember(api, member, nowMillis);
                continue;
            }
            // A member that was already spawned but is no longer alive counts as defeated.
            if (member.configured || member.location != null) {
                defeatPursuitMember(api, member);
                continue;
            }
            // Spawns are spread around the target by member index; without a safe spot the member
            // waits for the next tick.
            Optional<Location> safeSpawn = safeSpawnAround(target.getLocation(), effectivePursuitSpawnDistance(), member.index, state.members.size());
            if (safeSpawn.isEmpty()) {
                continue;
            }
            member.location = safeSpawn.orElseThrow();
            member.nextAttackMillis = nowMillis + settings.warrants().pursuitInitialAttackDelayTicks() * 50L;
            boolean present = api.ensureLinkedFakePlayer(
                    "stormcourts",
                    member.npcKey,
                    member.displayName(),
                    member.location
            );
            // A failed spawn clears location again so the member still counts as never spawned.
            if (!present) {
                member.location = null;
                continue;
            }
            api.clearLinkedThreatTarget("stormcourts", member.npcKey);
            configurePursuitMember(api, member, nowMillis);
        }
    }

    private void resetPursuitWave(NpcsApi api, PursuitState state) {
        for (PursuitMember member : state.members) {
            removeLinkedPursuitNpc(api, member.npcKey);
        }
        state.members.clear();
        state.nextMemberIndex = 0;
        state.nextMemberSerial = 0;
        state.activeSquadSize = 0;
        state.waveType = null;
        state.lastKnownTargetLocation = null;
        state.lastSeenTargetMillis = 0L;
    }

    /**
     * Runs once per spawn. combatMode is reset first so setPursuitCombatMode always applies
     * equipment. The attack delay is only pushed later, never shortened.
     */
    private void configurePursuitMember(NpcsApi api, PursuitMember member, long nowMillis) {
        if (member.configured) {
            return;
        }
        api.setLinkedRole("stormcourts", member.npcKey, NpcRole.GUARD);
        api.setLinkedProtection("stormcourts", member.npcKey, false, 600L);
        api.setLinkedVulnerable("stormcourts", member.npcKey, true);
        api.clearLinkedThreatTarget("stormcourts", member.npcKey);
        member.combatMode = null;
        setPursuitCombatMode(api, member, member.role.defaultCombatMode());
        member.nextAttackMillis = Math.max(
                member.nextAttackMillis,
                nowMillis + settings.warrants().pursuitInitialAttackDelayTicks() * 50L
        );
        member.configured = true;
    }

    private void defeatPursuitMember(NpcsApi api, PursuitMember member) {
        removeLinkedPursuitNpc(api, member.npcKey);
        member.location = null;
        member.configured = false;
        member.combatMode = null;
        member.markDefeated();
    }

    /**
     * Temporary blocks are removed before the NPC itself.
     */
    private static void removeLinkedPursuitNpc(NpcsApi api, UUID npcKey) {
        api.removeTemporaryBlocks("stormcourts", npcKey);
        api.removeLinked("stormcourts", npcKey);
    }

    /**
     * Returns true only when the target was captured. The NPC moves toward the tracked point until
     * it can see and reach the target, then attacks once its cooldown has passed.
     */
    private boolean tickPursuitMember(
            NpcsApi api,
            CourtWarrant warrant,
            Player target,
            PursuitState state,
            PursuitMember member,
            int memberCount,
            long nowMillis
    ) {
        Optional<Player> fakePlayer = api.linkedFakePlayer("stormcourts", member.npcKey);
        if (fakePlayer.isEmpty() || !fakePlayer.orElseThrow().isValid() || fakePlayer.orElseThrow().isDead()) {
            if (member.configured || member.location != null) {
                defeatPursuitMember(api, member);
            }
            return false;
        }
        Player hunter = fakePlayer.orElseThrow();
        member.location = hunter.getLocation();
        // A target that changed world makes the hunter respawn near them.
        if (pursuitWorldMismatch(member.location, target.getLocation())) {
            relocateCrossWorldPursuitMember(api, target, member, memberCount, nowMillis);
            return false;
        }
        boolean canSeeTarget = hunter.hasLineOfSight(target);
        Optional<Location> trackedTarget = pursuitTrackingTarget(state, target.getLocation(), canSeeTarget, nowMillis);
        if (trackedTarget.isEmpty()) {
            if (state.lastKnownTargetLocation != null) {
                api.faceLinkedToward("stormcourts", member.npcKey, state.lastKnownTargetLocation);
            }
            api.clearLinkedThreatTarget("stormcourts", member.npcKey);
            return false;
        }
        Location movementTarget = trackedTarget.orElseThrow();
        double distanceSquared = member.location.distanceSquared(target.getLocation());
        double movementDistanceSquared = member.location.distanceSquared(movementTarget);
        // Bow mode applies to ranged-only roles, or to bow-capable roles beyond melee range but
        // within mercenaryBowRange with line of sight. Example: melee range 3, bow range 20,
        // visible target 10 blocks away gives bow mode.
        boolean bowCandidate = member.role.canUseBow()
                && distanceSquared > settings.warrants().captureAttackRange() * settings.warrants().captureAttackRange();
        boolean bowMode = member.role.rangedOnly()
                || (bowCandidate
                && distanceSquared <= settings.villageEnforcement().mercenaryBowRange()
                * settings.villageEnforcement().mercenaryBowRange()
                && canSeeTarget);
        double attackRange = bowMode
                ? rangedAttackRange(member.role, settings)
                : settings.warrants().captureAttackRange();
        // Example: bow range 16 stops at 12 blocks; melee range 3 stops at 1.95, but never under
        // 1.
        double stopDistance = bowMode
                ? Math.max(4.0D, attackRange * 0.75D)
                : Math.max(1.0D, attackRange * 0.65D);
        boolean canAttackTarget = canSeeTarget && distanceSquared <= attackRange * attackRange;
        if (!canAttackTarget) {
            moveOrFacePursuitMember(api, member, movementTarget, movementDistanceSquared, stopDistance);
            return false;
        }
        if (nowMillis < member.nextAttackMillis) {
            moveOrFacePursuitMember(api, member, movementTarget, movementDistanceSquared, stopDistance);
            return false;
        }
        PursuitCombatMode combatMode = bowMode ? PursuitCombatMode.BOW : PursuitCombatMode.MELEE;
        setPursuitCombatMode(api, member, combatMode);
        api.faceLinkedToward("stormcourts", member.npcKey, target.getLocation());
        double damage = pursuitDamage(member.role, combatMode, settings);
        // Example: health 6, damage 4 and threshold 2 capture the target instead of hitting it.
        if (target.getHealth() - damage <= settings.warrants().captureHealthThreshold()) {
            capture(target, warrant, member.displayName() + " combat arrest");
            return true;
        }
        if (combatMode == PursuitCombatMode.BOW) {
            shootBountyArrow(hunter, target, damage);
        } else {
            api.linkedNpcId("stormcourts", member.npcKey).ifPresentOrElse(
                    npcId -> api.attackFakePlayer(npcId, target, damage),
                    () -> target.damage(damage)
            );
        }
        // Cooldown is 1.6 seconds after a shot and 1 second after a melee hit.
        member.nextAttackMillis = nowMillis + (combatMode == PursuitCombatMode.BOW ? 1_600L : 1_000L);
        return false;
    }

    /**
     * Sight in the same world refreshes the last known spot. Before any sighting that spot is the
     * target's real location. After that, the last spot is followed while the memory time lasts;
     * past it, no target is returned.
     */
    private Optional<Location> pursuitTrackingTarget(
            PursuitState state,
            Location targetLocation,
            boolean canSeeTarget,
            long nowMillis
    ) {
        boolean trackingWorldCompatible = state.lastKnownTargetLocation == null
                || !pursuitWorldMismatch(state.lastKnownTargetLocation, targetLocation);
        if (canRefreshPursuitTracking(trackingWorldCompatible, canSeeTarget)) {
            state.lastKnownTargetLocation = targetLocation.clone();
            state.lastSeenTargetMillis = nowMillis;
            return Optional.of(state.lastKnownTargetLocation.clone());
        }
        if (state.lastKnownTargetLocation == null) {
            state.lastKnownTargetLocation = targetLocation.clone();
            state.lastSeenTargetMillis = nowMillis;
        }
        if (pursuitTrackingMemoryActive(nowMillis, state.lastSeenTargetMillis, settings.villageEnforcement().pursuitTrackingMemoryMillis())) {
            return Optional.of(state.lastKnownTargetLocation.clone());
        }
        return Optional.empty();
    }

    /**
     * Inside the stop distance the NPC only turns; otherwise it steps toward the target and the
     * cached location is refreshed from the fake player.
     */
    private void moveOrFacePursuitMember(
            NpcsApi api,
            PursuitMember member,
            Location movementTarget,
            double movementDistanceSquared,
            double stopDistance
    ) {
        if (movementDistanceSquared <= stopDistance * stopDistance) {
            api.faceLinkedToward("stormcourts", member.npcKey, movementTarget);
            return;
        }
        boolean moved = api.stepLinkedToward(
                "stormcourts",
                member.npcKey,
                movementTarget,
                settings.warrants().pursuitStepBlocks(),
                stopDistance
        );
        api.linkedFakePlayer("stormcourts", member.npcKey)
                .ifPresent(player -> member.location = player.getLocation());
        if (!moved) {
            api.faceLinkedToward("stormcourts", member.npcKey, movementTarget);
        }
    }

    /**
     * Despawns the member and rebuilds it around the target in their new world. Without a safe
     * spot it waits, and tickPursuitMember tries again.
     */
    private void relocateCrossWorldPursuitMember(
            NpcsApi api,
            Player target,
            PursuitMember member,
            int memberCount,
            long nowMillis
    ) {
        removeLinkedPursuitNpc(api, member.npcKey);
        member.location = null;
        member.configured = false;
        member.combatMode = null;
        Optional<Location> safeSpawn = safeSpawnAround(
                target.getLocation(),
                effectivePursuitSpawnDistance(),
                member.index,
                Math.max(1, memberCount)
        );
        if (safeSpawn.isEmpty()) {
            return;
        }
        member.location = safeSpawn.orElseThrow();
        member.nextAttackMillis = nowMillis + settings.warrants().pursuitInitialAttackDelayTicks() * 50L;
        if (!api.ensureLinkedFakePlayer("stormcourts", member.npcKey, member.displayName(), member.location)) {
            member.location = null;
            return;
        }
        api.clearLinkedThreatTarget("stormcourts", member.npcKey);
        configurePursuitMember(api, member, nowMillis);
    }

    /**
     * The arrow is tagged with the target's id so shouldCancelBountyProjectileDamage can reject
     * hits on anyone else. Pickup is disallowed. Speed 2.6 and spread 3.0 go to spawnArrow, and
     * shots from under 0.1 blocks away are skipped.
     */
    private void shootBountyArrow(Player archer, Player target, double damage) {
        Location from = archer.getEyeLocation().clone();
        Location to = target.getEyeLocation();
        Vector direction = to.toVector().subtract(from.toVector());
        if (direction.lengthSquared() <= 0.01D || from.getWorld() == null) {
            return;
        }
        Arrow arrow = from.getWorld().spawnArrow(
                from,
                direction.normalize(),
                2.6F,
                3.0F,
                Arrow.class
        );
        arrow.setShooter(archer);
        arrow.setDamage(damage);
        arrow.setCritical(false);
        arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        arrow.getPersistentDataContainer().set(
                bountyHunterTargetKey,
                PersistentDataType.STRING,
                target.getUniqueId().toString()
        );
        from.getWorld().playSound(from, Sound.ENTITY_ARROW_SHOOT, 1.0F, 0.9F);
    }

    /**
     * The warrant is closed and its NPCs removed before custody starts. The return position
     * prefers the warrant's village. An assisting hunter's contract is credited, health is set to
     * the threshold but at least 1, and the target is teleported into court holding.
     */
    private void capture(Player target, CourtWarrant warrant, String reason) {
        warrant.setStatus(WarrantStatus.CAPTURED);
        warrant.setCapturedMillis(System.currentTimeMillis());
        runtimeIndexes.removeWarrant(warrant.id());
        removePursuitNpc(warrant.id());
        assignCourtHolding(
                target.getUniqueId(),
                target.getName(),
                warrant.caseId(),
                releaseReturnPosition(target, warrant)
                    .orElseGet(() -> StoredPosition.from(target.getLocation()))
        );
        creditBountyContract(target.getUniqueId());
        findCase(warrant.caseId()).ifPresent(courtCase -> {
            courtCase.setStatus(CourtCaseStatus.AWAITING_TRIAL);
            courtCase.setUpdatedMillis(System.currentTimeMillis());
        });
        target.setHealth(Math.max(settings.warrants().captureHealthThreshold(), 1.0D));
        teleportToAssignment(target, data.prisoners().get(target.getUniqueId()));
        target.sendMessage(message("&cYou have been captured on a court warrant."));
        audit(null, "Guard", "capture", warrant.caseId(), reason);
        markDirty();
    }

    private void removePursuitNpc(UUID warrantId) {
        PursuitState state = pursuits.remove(warrantId);
        npcs().ifPresent(api -> {
            // The older single-NPC key is always removed too.
            removeLinkedPursuitNpc(api, legacyPursuitKey(warrantId));
            if (state != null) {
                for (PursuitMember member : state.members) {
                    removeLinkedPursuitNpc(api, member.npcKey);
                }
                return;
            }
            // Without tracked state, remove every hunter key this warrant could have produced.
            for (int index = 0; index < settings.villageEnforcement().wildernessMaxSquadSize(); index++) {
                removeLinkedPursuitNpc(api, UUID.nameUUIDFromBytes(
                        ("stormcourts:warrant:" + warrantId + ":hunter:" + index)
                                .getBytes(StandardCharsets.UTF_8)
                ));
            }
        });
    }

    /**
     * The guard rests at home until guardPatrolIntervalMillis has passed. It then walks the
     * waypoints from the second one, guardStepBlocks per tick, moving on within one block of each.
     * At the end it returns home and the rest timer restarts.
     */
    private void tickGuard(long nowMillis) {
        Optional<NpcsApi> api = npcs();
        if (api.isEmpty()) {
            warnNpcUnavailable();
            return;
        }
        ensureJailGuard(false);
        if (!guardPatrolling && nowMillis - lastGuardPatrolMillis < settings.jail().guardPatrolIntervalMillis()) {
            moveGuard(layout.guardHome());
            return;
        }
        if (!guardPatrolling) {
            guardPatrolling = true;
            guardWaypointIndex = 1;
        }
        List<StoredPosition> route = layout.patrolWaypoints();
        if (guardWaypointIndex >= route.size()) {
            guardPatrolling = false;
            lastGuardPatrolMillis = nowMillis;
            moveGuard(layout.guardHome());
            return;
        }
        StoredPosition target = route.get(guardWaypointIndex);
        Location current = api.orElseThrow().linkedFakePlayer("stormcourts", JAIL_GUARD_KEY)
                .map(OfflinePlayer::getLocation)
                .or(() -> layout.guardHome().toLocation())
                .orElse(null);
        Optional<Location> targetLocation = target.toLocation();
        if (current == null || targetLocation.isEmpty()) {
            return;
        }
        Location next = stepToward(current, targetLocation.orElseThrow(), settings.jail().guardStepBlocks());
        api.orElseThrow().moveLinked("stormcourts", JAIL_GUARD_KEY, next);
        if (next.distanceSquared(targetLocation.orElseThrow()) <= 1.0D) {
            guardWaypointIndex++;
        }
    }

    /**
     * Role, protection and sword are set only when a new guard is created.
     */
    private void ensureJailGuard(boolean warn) {
        Optional<NpcsApi> npcs = npcs();
        if (npcs.isEmpty()) {
            if (warn) {
                warnNpcUnavailable();
            }
            return;
        }
        // ensureLinkedFakePlayer also answers true for a guard that is there (after moving it home),
        // so a present guard is left on its patrol.
        if (npcs.orElseThrow().linkedFakePlayer("stormcourts", JAIL_GUARD_KEY).isPresent()) {
            return;
        }
        layout.guardHome().toLocation().ifPresent(location -> {
            boolean created = npcs.orElseThrow().ensureLinkedFakePlayer("stormcourts", JAIL_GUARD_KEY, jailGuardDisplayName(), location);
            if (created) {
                npcs.orElseThrow().setLinkedRole("stormcourts", JAIL_GUARD_KEY, NpcRole.GUARD);
                npcs.orElseThrow().setLinkedProtection("stormcourts", JAIL_GUARD_KEY, true, 400L);
                npcs.orElseThrow().setLinkedEquipment("stormcourts", JAIL_GUARD_KEY, Map.of(EquipmentSlot.HAND, new ItemStack(Material.IRON_SWORD)));
            }
        });
    }

    /**
     * A configured "Village Guard", in any case, is shown as "Guard"; any other name is used as
     * given.
     */
    private String jailGuardDisplayName() {
        return "Village Guard".equalsIgnoreCase(settings.jail().guardName())
            ? "Guard"
            : settings.jail().guardName();
    }

    private void moveGuard(StoredPosition position) {
        Optional<NpcsApi> npcs = npcs();
        Optional<Location> location = position.toLocation();
        if (npcs.isPresent() && location.isPresent()) {
            npcs.orElseThrow().moveLinked("stormcourts", JAIL_GUARD_KEY, location.orElseThrow());
        }
    }

    /**
     * Loads the world or creates it with the void generator; a failed creation throws and stops
     * load().
     */
    private World ensureManagedWorld(String worldName, int y, String purpose) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            world = Bukkit.createWorld(new WorldCreator(worldName).generator(new EmptyChunkGenerator(y)));
        }
        if (world == null) {
            throw new IllegalStateException("Could not create " + purpose + " world '" + worldName + "'.");
        }
        configureManagedWorld(world);
        if ("jail".equals(purpose)) {
            configureJailWorld(world);
        }
        return world;
    }

    private void configureManagedWorld(World world) {
        world.setGameRule(GameRules.SPAWN_MOBS, false);
        world.setGameRule(GameRules.SPAWN_MONSTERS, false);
        world.setGameRule(GameRules.MOB_GRIEFING, false);
        world.setGameRule(GameRules.TNT_EXPLODES, false);
        world.setGameRule(GameRules.PROJECTILES_CAN_BREAK_BLOCKS, false);
        world.setGameRule(GameRules.SPAWNER_BLOCKS_WORK, false);
        world.setGameRule(GameRules.SPAWN_PATROLS, false);
        world.setGameRule(GameRules.SPAWN_WARDENS, false);
        world.setGameRule(GameRules.SPAWN_PHANTOMS, false);
        world.setGameRule(GameRules.SPREAD_VINES, false);
        world.setGameRule(GameRules.RAIDS, false);
    }

    /**
     * Time and weather stop, and the sleeping percentage comes from JailWorldRules.
     */
    private void configureJailWorld(World world) {
        world.setGameRule(GameRules.ADVANCE_TIME, false);
        world.setGameRule(GameRules.ADVANCE_WEATHER, false);
        world.setGameRule(GameRules.PLAYERS_SLEEPING_PERCENTAGE, JailWorldRules.SLEEP_SKIP_BLOCKING_PERCENTAGE);
        forceJailNight(world);
    }

    private void maintainJailNight() {
        if (jailWorld != null) {
            forceJailNight(jailWorld);
        }
    }

    /**
     * The time is reset only when JailWorldRules says so, and storms are cleared.
     */
    private void forceJailNight(World world) {
        if (JailWorldRules.timeNeedsReset(world.getTime())) {
            world.setTime(JailWorldRules.LOCKED_NIGHT_TIME);
        }
        if (world.hasStorm()) {
            world.setStorm(false);
        }
        if (world.isThundering()) {
            world.setThundering(false);
        }
    }

    /**
     * Removes every tagged mob prisoner and respawns them into the first cells. Types cycle by
     * cell index: zombie, skeleton, husk, pillager, so the sixth cell gets a skeleton. The flag is
     * lowered in finally so a failed spawn cannot leave it raised.
     */
    private void ensureMobPrisoners() {
        if (jailWorld == null) {
            return;
        }
        for (Entity entity : jailWorld.getEntities()) {
            if (entity.getPersistentDataContainer().has(mobPrisonerKey, PersistentDataType.BYTE)) {
                entity.remove();
            }
        }
        if (!settings.jail().mobPrisonersEnabled() || settings.jail().mobPrisonerCount() <= 0) {
            return;
        }
        List<JailCell> ordered = layout.cells();
        int count = Math.min(settings.jail().mobPrisonerCount(), ordered.size());
        for (int index = 0; index < count; index++) {
            JailCell cell = ordered.get(index);
            Optional<Location> location = cell.spawn().toLocation();
            if (location.isEmpty()) {
                continue;
            }
            EntityType type = switch (index % 4) {
                case 0 -> EntityType.ZOMBIE;
                case 1 -> EntityType.SKELETON;
                case 2 -> EntityType.HUSK;
                default -> EntityType.PILLAGER;
            };
            spawningMobPrisoner = true;
            Entity entity;
            try {
                entity = jailWorld.spawnEntity(location.orElseThrow(), type);
            } finally {
                spawningMobPrisoner = false;
            }
            entity.getPersistentDataContainer().set(mobPrisonerKey, PersistentDataType.BYTE, (byte) 1);
            entity.customName(Component.text("Infinite Sentence"));
            entity.setCustomNameVisible(true);
            entity.setInvulnerable(true);
            if (entity instanceof Mob mob) {
                mob.setAI(false);
                mob.setAware(false);
                mob.setTarget(null);
                mob.setSilent(true);
                mob.setRemoveWhenFarAway(false);
                mob.setPersistent(true);
            }
        }
    }

    /**
     * Must pick the same first cells as ensureMobPrisoners, so the index treats those cells as
     * taken.
     */
    private Set<String> mobPrisonerCellIds() {
        if (!settings.jail().mobPrisonersEnabled() || settings.jail().mobPrisonerCount() <= 0) {
            return Set.of();
        }
        Set<String> ids = new HashSet<>();
        int count = Math.min(settings.jail().mobPrisonerCount(), layout.cells().size());
        for (int index = 0; index < count; index++) {
            ids.add(layout.cells().get(index).id());
        }
        return ids;
    }

    private void tickWildernessBountyHunters(long nowMillis) {
        // The check interval is configured in ticks; 50 ms per tick.
        if (!settings.villageEnforcement().wildernessBountyHunters()
                || nowMillis - lastWildernessHunterCheckMillis
                < settings.villageEnforcement().wildernessCheckIntervalTicks() * 50L) {
            return;
        }
        // Each check first removes tagged pillagers whose target has no active warrant.
        lastWildernessHunterCheckMillis = nowMillis;
        cleanupExpiredBountyHunters(nowMillis);
        Optional<NpcsApi> checkedNpcs = npcs();
        if (checkedNpcs.isEmpty() || !checkedNpcs.orElseThrow().nmsAvailable()) {
            warnNpcUnavailable();
            removeAllTaggedBountyHunters();
            return;
        }
        removeAllTaggedBountyHunters();
        int chance = settings.villageEnforcement().wildernessSpawnChancePercent();
        if (chance <= 0) {
            return;
        }
        // Eligible targets are online, not bypassing, free, outside villages, not suppressed,
        // above the wilderness threshold and under an active warrant. A roll of nextInt(100) below
        // the chance passes; at 25 that is values 0 to 24.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("stormcourts.admin.bypass")
                    && !data.prisoners().containsKey(player.getUniqueId())
                    && currentVillage(player, player.getLocation()).isEmpty()
                    && !huntingSuppressed(player)
                    && highestBountyScore(player.getUniqueId()) >= settings.villageEnforcement().wildernessHunterThreshold()) {
                Optional<CourtWarrant> warrant = activeWarrantFor(player.getUniqueId());
                if (warrant.isEmpty()) {
                    continue;
                }
                if (nowMillis < nextWildernessHunterMillis.getOrDefault(player.getUniqueId(), 0L)
                        || ThreadLocalRandom.current().nextInt(100) >= chance) {
                    continue;
                }
                activateWildernessPursuit(player, warrant.orElseThrow(), nowMillis);
            }
        }
    }

    /**
     * Tagged pillagers without a valid target id or an active warrant are removed.
     */
    private void cleanupExpiredBountyHunters(long nowMillis) {
        for (World world : Bukkit.getWorlds()) {
            for (Pillager pillager : world.getEntitiesByClass(Pillager.class)) {
                String targetText = pillager.getPersistentDataContainer()
                        .get(bountyHunterTargetKey, PersistentDataType.STRING);
                if (targetText == null) {
                    continue;
                }
                Optional<UUID> targetId = parseUuid(targetText);
                if (targetId.isEmpty() || activeWarrantFor(targetId.orElseThrow()).isEmpty()) {
                    pillager.remove();
                }
            }
        }
    }

    private void removeAllTaggedBountyHunters() {
        for (World world : Bukkit.getWorlds()) {
            for (Pillager pillager : world.getEntitiesByClass(Pillager.class)) {
                if (pillager.getPersistentDataContainer().has(bountyHunterTargetKey, PersistentDataType.STRING)) {
                    pillager.remove();
                }
            }
        }
    }

    /**
     * Opens a wilderness window of at least 20 seconds and sets the next allowed start;
     * tickPursuits spawns the actual squad.
     */
    private void activateWildernessPursuit(Player target, CourtWarrant warrant, long nowMillis) {
        if (huntingSuppressed(target)) {
            return;
        }
        PursuitState state = pursuits.computeIfAbsent(warrant.id(), ignored ->
                new PursuitState(warrant.id()));
        long activeFor = Math.max(20_000L, settings.villageEnforcement().wildernessHunterCooldownMillis());
        state.wildernessActiveUntilMillis = nowMillis + activeFor;
        nextWildernessHunterMillis.put(target.getUniqueId(), nowMillis
                + Math.max(1_000L, settings.villageEnforcement().wildernessHunterCooldownMillis()));
        audit(SERVER_COURT_ACTOR_ID, "Village Court", "wilderness-hunter", warrant.caseId(), target.getName() + " at " + nowMillis);
    }

    /**
     * Hidden or suppressed targets start a cooldown. Without an offense record, pursuit happens
     * only inside a village. In the wilderness it needs the threshold score and an open window. In
     * the offense's own village it always proceeds, and in another village only when allied
     * villages enforce and are allied.
     */
    private boolean shouldPursue(CourtWarrant warrant, Player target, long nowMillis) {
        Optional<VillageOffenseRecord> offense = offenseForCase(warrant.caseId());
        Optional<VillageContext> current = currentVillage(target, target.getLocation());
        if (huntingSuppressed(target)) {
            suspendPursuitForHiddenPlayer(warrant, target, current.isEmpty(), nowMillis);
            return false;
        }
        if (offense.isEmpty()) {
            return current.isPresent() && !villagePursuitCoolingDown(warrant.id(), target.getUniqueId(), nowMillis);
        }
        if (current.isEmpty()) {
            PursuitState state = pursuits.get(warrant.id());
            return offense.orElseThrow().score() >= settings.villageEnforcement().wildernessHunterThreshold()
                    && state != null
                    && !wildernessPursuitCoolingDown(warrant.id(), target.getUniqueId(), nowMillis)
                    && nowMillis <= state.wildernessActiveUntilMillis;
        }
        if (current.orElseThrow().id().equals(offense.orElseThrow().villageId())) {
            return !villagePursuitCoolingDown(warrant.id(), target.getUniqueId(), nowMillis);
        }
        return settings.villageEnforcement().alliedVillagesEnforce()
                && alliedVillage(offense.orElseThrow().villageId(), current.orElseThrow().id())
                && !villagePursuitCoolingDown(warrant.id(), target.getUniqueId(), nowMillis);
    }

    /**
     * A squad with live members never counts as cooling down, so a running wave finishes.
     */
    private boolean villagePursuitCoolingDown(UUID warrantId, UUID targetId, long nowMillis) {
        PursuitState state = pursuits.get(warrantId);
        if (hasNonDefeatedPursuitMembers(state)) {
            return false;
        }
        return nowMillis < nextVillageHunterMillis.getOrDefault(targetId, 0L);
    }

    /**
     * An empty squad inside its wilderness window is also allowed, so the first wave can spawn.
     */
    private boolean wildernessPursuitCoolingDown(UUID warrantId, UUID targetId, long nowMillis) {
        PursuitState state = pursuits.get(warrantId);
        if (hasNonDefeatedPursuitMembers(state)
                || (state != null && state.members.isEmpty() && nowMillis <= state.wildernessActiveUntilMillis)) {
            return false;
        }
        return nowMillis < nextWildernessHunterMillis.getOrDefault(targetId, 0L);
    }

    private static boolean hasNonDefeatedPursuitMembers(PursuitState state) {
        return state != null && state.members.stream().anyMatch(member -> !member.defeated);
    }

    private void suspendPursuitForHiddenPlayer(CourtWarrant warrant, Player target, boolean wilderness, long nowMillis) {
        if (wilderness) {
            nextWildernessHunterMillis.put(target.getUniqueId(), nowMillis
                    + Math.max(1_000L, settings.villageEnforcement().wildernessPursuitRestMillis()));
        } else {
            nextVillageHunterMillis.put(target.getUniqueId(), nowMillis
                    + Math.max(1_000L, settings.villageEnforcement().villageHunterWaveCooldownMillis()));
        }
    }

    /**
     * Suppresses hunting for a vanished player, any world other than the overworld, or depth below
     * the surface beyond the allowed blocks. Example: surface 64, player at 50 and allowed depth
     * 10 give 14 > 10, suppressed.
     */
    private boolean huntingSuppressed(Player target) {
        if (target == null || target.getWorld() == null) {
            return true;
        }
        if (commandFoundryVanished(target)) {
            return true;
        }
        World world = target.getWorld();
        if (huntSuppressedByEnvironment(world.getEnvironment().name())) {
            return true;
        }
        Location location = target.getLocation();
        int surfaceY = world.getHighestBlockYAt(location);
        return huntSuppressedByDepth(
                location.getBlockY(),
                surfaceY,
                settings.villageEnforcement().pursuitUndergroundDepthBlocks());
    }

    /**
     * Reflective CommandFoundry lookup; failures log once and the player counts as visible.
     */
    private boolean commandFoundryVanished(Player target) {
        if (target == null || !settings.integrations().commandFoundry()
                || !Bukkit.getPluginManager().isPluginEnabled("CommandFoundry")) {
            return false;
        }
        try {
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.commandfoundry.CommandFoundryApi");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return false;
            }
            Method method = apiClass.getMethod("isVanished", UUID.class);
            Object result = method.invoke(registration.getProvider(), target.getUniqueId());
            return Boolean.TRUE.equals(result);
        } catch (ClassNotFoundException | NoSuchMethodException
                 | IllegalAccessException | InvocationTargetException exception) {
            warnCommandFoundryVanishUnavailable(exception);
            return false;
        }
    }

    private void warnCommandFoundryVanishUnavailable(ReflectiveOperationException exception) {
        if (warnedCommandFoundryVanishUnavailable) {
            return;
        }
        warnedCommandFoundryVanishUnavailable = true;
        plugin.getLogger().log(Level.WARNING,
                "CommandFoundry vanish integration is unavailable; StormCourts pursuits may target vanished players.",
                exception);
    }

    /**
     * Staff, both parties and every assigned court role may add evidence.
     */
    private boolean canAddEvidence(Player player, CourtCase courtCase) {
        return player.hasPermission("stormcourts.admin.warrant")
                || player.getUniqueId().equals(courtCase.accuserId())
                || player.getUniqueId().equals(courtCase.accusedId())
                || courtCase.jurors().containsKey(player.getUniqueId())
                || player.getUniqueId().equals(courtCase.judgeId())
                || player.getUniqueId().equals(courtCase.prosecutorId())
                || player.getUniqueId().equals(courtCase.defenceId());
    }

    /**
     * Non-staff judges need the setting, a JUDGE opt-in, a clean record, the judge permission, and
     * must not be the accused.
     */
    private boolean canIssueWarrant(CommandSender sender, CourtCase courtCase) {
        if (sender.hasPermission("stormcourts.admin.warrant")) {
            return true;
        }
        Optional<Player> player = playerFromSender(sender);
        if (player.isEmpty()) {
            return false;
        }
        PlayerCourtProfile profile = profile(player.orElseThrow().getUniqueId(), player.orElseThrow().getName());
        return settings.warrants().playerJudgesCanIssue()
                && profile.optedInto(CourtRole.JUDGE)
                && cleanRecord(player.orElseThrow().getUniqueId())
                && player.orElseThrow().hasPermission("stormcourts.judge")
                && !player.orElseThrow().getUniqueId().equals(courtCase.accusedId());
    }

    /**
     * Fills empty seats only, taking the first eligible profile by name. Prosecutor and defence
     * are kept apart only from the parties, while jurors also exclude the judge. Existing jurors
     * stay.
     */
    private void assignRoles(CourtCase courtCase, long nowMillis) {
        Set<UUID> parties = new HashSet<>(List.of(courtCase.accuserId(), courtCase.accusedId()));
        if (courtCase.judgeId() == null) {
            eligibleProfiles(CourtRole.JUDGE, nowMillis, parties)
                    .stream().findFirst()
                    .ifPresent(profile -> courtCase.assignJudge(profile.playerId(), profile.playerName()));
        }
        if (courtCase.prosecutorId() == null) {
            eligibleProfiles(CourtRole.PROSECUTOR, nowMillis, parties)
                    .stream().findFirst()
                    .ifPresent(profile -> courtCase.assignProsecutor(profile.playerId(), profile.playerName()));
        }
        if (courtCase.defenceId() == null) {
            eligibleProfiles(CourtRole.DEFENCE, nowMillis, parties)
                    .stream().findFirst()
                    .ifPresent(profile -> courtCase.assignDefence(profile.playerId(), profile.playerName()));
        }
        Set<UUID> excluded = new HashSet<>(parties);
        if (courtCase.judgeId() != null) {
            excluded.add(courtCase.judgeId());
        }
        for (PlayerCourtProfile juror : eligibleProfiles(CourtRole.JUROR, nowMillis, excluded)) {
            if (courtCase.jurors().size() >= settings.court().jurySize()) {
                break;
            }
            courtCase.jurors().putIfAbsent(juror.playerId(), juror.playerName());
        }
    }

    /**
     * Only opted-in, online, clean-record profiles outside the excluded set, sorted by name
     * ignoring case so the choice is repeatable.
     */
    private List<PlayerCourtProfile> eligibleProfiles(CourtRole role, long nowMillis, Set<UUID> excluded) {
        return data.profiles().values().stream()
                .filter(profile -> profile.optedInto(role))
                .filter(profile -> !excluded.contains(profile.playerId()))
                .filter(profile -> {
                    Player player = Bukkit.getPlayer(profile.playerId());
                    return player != null && player.isOnline();
                })
                .filter(profile -> {
                    return CourtRules.cleanRecord(profile, nowMillis, settings.court().cleanRecordLookbackMillis());
                })
                .sorted(Comparator.comparing(PlayerCourtProfile::playerName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Auto-play on trial start. A failure goes to the audience only when warnings are enabled.
     */
    private String queueTrialReconstruction(CourtCase courtCase) {
        if (!settings.reconstruction().enabled() || !settings.reconstruction().autoPlayOnTrialStart()) {
            return ".";
        }
        List<UUID> viewers = reconstructionAudienceIds(courtCase);
        ReconstructionQueueResult result = queueCaseReconstruction(courtCase, viewers, Optional.empty());
        if (result.queued()) {
            return ". " + result.message();
        }
        if (reconstructionWarningsEnabled()) {
            notifyReconstructionResult(courtCase.id(), viewers, Optional.empty(),
                    BlockLedgerReconstructionResult.failure(result.message(), List.of()));
            return ". Reconstruction unavailable: " + result.message();
        }
        return ".";
    }

    /**
     * Audience words are matched as substrings, so "judge-jury-parties" or "all" includes everyone
     * and "part" matches parties. Only online players are kept.
     */
    private List<UUID> reconstructionAudienceIds(CourtCase courtCase) {
        String audience = settings.reconstruction().audience();
        boolean broad = audience.equals("all") || audience.contains("judge-jury-parties");
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        if (broad || audience.contains("judge")) {
            addIfPresent(ids, courtCase.judgeId());
        }
        if (broad || audience.contains("jury") || audience.contains("juror")) {
            ids.addAll(courtCase.jurors().keySet());
        }
        if (broad || audience.contains("part")) {
            addIfPresent(ids, courtCase.accuserId());
            addIfPresent(ids, courtCase.accusedId());
            addIfPresent(ids, courtCase.prosecutorId());
            addIfPresent(ids, courtCase.defenceId());
        }
        return ids.stream().filter(playerId -> {
            Player player = Bukkit.getPlayer(playerId);
            return player != null && player.isOnline();
        }).toList();
    }

    /**
     * Evidence is read on the main thread. The ledger lookup runs async, and starting the session
     * and notifying return to the main thread, where a successful session is recorded for the
     * case.
     */
    private ReconstructionQueueResult queueCaseReconstruction(CourtCase courtCase, Collection<UUID> viewerIds,
            Optional<CommandSender> requester) {
        if (!settings.reconstruction().enabled()) {
            return new ReconstructionQueueResult(false, "Court reconstruction is disabled.");
        }
        Optional<BlockLedgerApi> api = blockLedger();
        if (api.isEmpty()) {
            return new ReconstructionQueueResult(false, "BlockLedger is unavailable.");
        }
        List<CourtEvidence> evidence = reconstructionEvidence(courtCase.id());
        if (evidence.isEmpty()) {
            return new ReconstructionQueueResult(false,
                    "No BlockLedger reconstruction evidence is attached to this case.");
        }
        String caseId = courtCase.id();
        List<UUID> viewerSnapshot = List.copyOf(new LinkedHashSet<>(viewerIds));
        PluginSchedulers.runAsync(plugin, () -> {
            List<LedgerEntry> entries;
            BlockLedgerReconstructionResult lookupFailure;
            try {
                entries = loadReconstructionEntries(api.orElseThrow(), evidence);
                lookupFailure = entries.isEmpty()
                        ? BlockLedgerReconstructionResult.failure("No BlockLedger evidence entries were found for this case.",
                        List.of()) : null;
            } catch (SQLException exception) {
                String detail = exception.getMessage() == null ? exception.getClass().getSimpleName()
                        : exception.getMessage();
                PluginSchedulers.run(plugin,
                        () -> notifyReconstructionResult(caseId, viewerSnapshot, requester,
                        BlockLedgerReconstructionResult.failure("BlockLedger reconstruction lookup failed: " + detail,
                        List.of(detail))));
                return;
            }
            if (lookupFailure != null) {
                PluginSchedulers.run(plugin,
                        () -> notifyReconstructionResult(caseId, viewerSnapshot, requester, lookupFailure));
                return;
            }
            PluginSchedulers.run(plugin, () -> {
                BlockLedgerReconstructionResult result = api.orElseThrow()
                        .startReconstruction(entries, onlinePlayers(viewerSnapshot));
                if (result.success()) {
                    reconstructionSessionsByCase.put(caseId, result.sessionId());
                    audit(requester.map(StormCourtsService::actorIdOrServer).orElse(SERVER_COURT_ACTOR_ID),
                            requester.map(StormCourtsService::actorName).orElse("StormCourts"),
                            "reconstruction-prepare", caseId, result.sessionId());
                }
                notifyReconstructionResult(caseId, viewerSnapshot, requester, result);
            });
        });
        return new ReconstructionQueueResult(true, "Reconstruction request queued for " + caseId + ".");
    }

    /**
     * Attached case references are fetched up to the limit each, and entry ids are gathered and
     * fetched in one call. Entries are deduplicated by id, ids of 0 or less are dropped, then
     * sorted by time and id and capped.
     */
    private List<LedgerEntry> loadReconstructionEntries(BlockLedgerApi api, Collection<CourtEvidence> evidence)
            throws SQLException {
        LinkedHashMap<Long, LedgerEntry> entries = new LinkedHashMap<>();
        LinkedHashSet<Long> entryIds = new LinkedHashSet<>();
        for (CourtEvidence item : evidence) {
            if (item.type() == EvidenceType.BLOCK_LEDGER_ENTRY) {
                entryIds.addAll(parseEntryIds(item.reference()));
                continue;
            }
            if (item.type() == EvidenceType.BLOCK_LEDGER_CASE && !item.reference().isBlank()) {
                for (LedgerEntry entry : api.caseEntries(item.reference(), RECONSTRUCTION_EVIDENCE_LIMIT)) {
                    if (entry.id() > 0L) {
                        entries.putIfAbsent(entry.id(), entry);
                    }
                }
            }
        }
        if (!entryIds.isEmpty()) {
            for (LedgerEntry entry : api.entriesByIds(entryIds)) {
                if (entry.id() > 0L) {
                    entries.putIfAbsent(entry.id(), entry);
                }
            }
        }
        return entries.values().stream()
                .sorted(Comparator.comparingLong(LedgerEntry::timestampMillis).thenComparingLong(LedgerEntry::id))
                .limit(RECONSTRUCTION_EVIDENCE_LIMIT).toList();
    }

    private List<CourtEvidence> reconstructionEvidence(String caseId) {
        String normalized = CourtCase.normalizeId(caseId);
        return data.evidence().values().stream().filter(evidence -> evidence.caseId().equals(normalized))
                .filter(evidence -> evidence.type() == EvidenceType.BLOCK_LEDGER_CASE
                || evidence.type() == EvidenceType.BLOCK_LEDGER_ENTRY).toList();
    }

    private List<Player> onlinePlayers(Collection<UUID> playerIds) {
        return playerIds.stream().map(Bukkit::getPlayer).filter(player -> player != null && player.isOnline()).toList();
    }

    /**
     * Failures with no requester are silent under a silent policy. A requester who is also a
     * viewer gets the message once.
     */
    private void notifyReconstructionResult(String caseId, Collection<UUID> viewerIds,
            Optional<CommandSender> requester, BlockLedgerReconstructionResult result) {
        if (!result.success() && requester.isEmpty() && !reconstructionWarningsEnabled()) {
            return;
        }
        String text = result.success()
                ? "Crime reconstruction preparing for " + caseId + ": " + result.sessionId()
                + ". BlockLedger will send a view link when it is ready."
                : "Crime reconstruction unavailable for " + caseId + ": "
                + fallback(result.message(), "BlockLedger returned no reason.");
        Set<UUID> notifiedPlayers = new HashSet<>();
        requester.ifPresent(sender -> {
            sender.sendMessage(message(text));
            playerFromSender(sender).map(OfflinePlayer::getUniqueId).ifPresent(notifiedPlayers::add);
        });
        for (Player player : onlinePlayers(viewerIds)) {
            if (notifiedPlayers.add(player.getUniqueId())) {
                player.sendMessage(message(text));
            }
        }
    }

    private boolean reconstructionWarningsEnabled() {
        String policy = settings.reconstruction().failurePolicy();
        return !policy.equalsIgnoreCase("silent") && !policy.equalsIgnoreCase("ignore");
    }

    /**
     * Splits on commas and whitespace and skips tokens that are not numbers; "12, 15 abc 20" gives
     * 12, 15 and 20.
     */
    private Set<Long> parseEntryIds(String reference) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        if (reference != null && !reference.isBlank()) {
            for (String token : reference.split("[,\\s]+")) {
                if (!token.isBlank()) {
                    try {
                        ids.add(Long.parseLong(token));
                    } catch (NumberFormatException e) {}
                }
            }
            return ids;
        }
        return ids;
    }

    private static void addIfPresent(Collection<UUID> ids, UUID playerId) {
        if (playerId != null) {
            ids.add(playerId);
        }
    }

    private static String fallback(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }

    /**
     * Guilty when the village offense reaches warrantThreshold, when any ledger or CoreProtect
     * evidence exists, or when statements come from two different submitters. Example: only the
     * accuser's opening statement gives not guilty.
     */
    private TrialVote villagerDecision(CourtCase courtCase) {
        if (offenseForCase(courtCase.id())
                .filter(offense -> offense.score() >= settings.villageEnforcement().warrantThreshold()).isPresent()) {
            return TrialVote.GUILTY;
        }
        List<CourtEvidence> entries = data.evidence().values().stream()
                .filter(evidence -> evidence.caseId().equals(courtCase.id())).toList();
        boolean ledgerEvidence = entries.stream()
                .anyMatch(evidence -> evidence.type() == EvidenceType.BLOCK_LEDGER_CASE
                || evidence.type() == EvidenceType.BLOCK_LEDGER_ENTRY
                || evidence.type() == EvidenceType.CORE_PROTECT_LOOKUP);
        long independentStatements = entries.stream().filter(evidence -> evidence.type() == EvidenceType.STATEMENT)
                .map(CourtEvidence::submitterId).distinct().count();
        return !ledgerEvidence && independentStatements < 2L ? TrialVote.NOT_GUILTY : TrialVote.GUILTY;
    }

    /**
     * Guilty leads to a village fine when there is an offense. Not guilty revokes the case's
     * warrants, frees the accused from custody for this case and may clear the case's bounties.
     */
    private void applyVerdict(CourtCase courtCase, TrialVote vote, long nowMillis) {
        courtCase.setVerdict(vote);
        courtCase.setStatus(vote == TrialVote.GUILTY ? CourtCaseStatus.GUILTY : CourtCaseStatus.NOT_GUILTY);
        courtCase.setUpdatedMillis(nowMillis);
        if (vote == TrialVote.GUILTY) {
            applyVillageFineSentence(courtCase, nowMillis);
            return;
        }
        if (vote == TrialVote.NOT_GUILTY) {
            runtimeIndexes.activeWarrantIdsForCase(courtCase.id()).stream().map(data.warrants()::get)
                    .filter(warrant -> warrant != null).forEach(warrant -> {
                warrant.setStatus(WarrantStatus.REVOKED);
                runtimeIndexes.removeWarrant(warrant.id());
                removePursuitNpc(warrant.id());
            });
            PrisonerRecord held = data.prisoners().get(courtCase.accusedId());
            if (held != null && courtCase.id().equals(held.caseId())) {
                releasePrisoner(courtCase.accusedId(), true);
                clearPursuitsForPlayer(courtCase.accusedId());
            }
            if (settings.villageEnforcement().clearBountyOnNotGuilty()) {
                clearBountiesForCase(courtCase.id());
            }
            markDirty();
        }
    }

    /**
     * One fine per case. Failures are audited and told to the accused, and the sentence is stored
     * only after the fine succeeds.
     */
    private void applyVillageFineSentence(CourtCase courtCase, long nowMillis) {
        Optional<VillageOffenseRecord> offense = offenseForCase(courtCase.id());
        if (!offense.isEmpty() && !hasFineSentence(courtCase.id())) {
            long amountMinor = villageFineMinor(offense.orElseThrow(), settings);
            if (amountMinor <= 0L) {
                return;
            }
            CourtSentence sentence = new CourtSentence(UUID.randomUUID(), courtCase.id(), courtCase.accusedId(),
                    courtCase.accusedName(), SentenceType.FINE, nowMillis);
            sentence.setActor(SERVER_COURT_ACTOR_ID, "Village Court");
            sentence.setAmountMinor(amountMinor);
            sentence.setReason("Village fine for " + offense.orElseThrow().villageName() + " ("
                    + offense.orElseThrow().score() + " bounty points).");
            OperationResult applied = applyFine(sentence, SERVER_COURT_ACTOR_ID);
            if (!applied.success()) {
                audit(SERVER_COURT_ACTOR_ID, "Village Court", "village-fine-failed", courtCase.id(), applied.message());
                Player accused = Bukkit.getPlayer(courtCase.accusedId());
                if (accused != null) {
                    accused.sendMessage(message("&cCourt fine could not be collected: " + applied.message()));
                }
                return;
            }
            data.sentences().put(sentence.id(), sentence);
            runtimeIndexes.upsertSentence(sentence, nowMillis);
            audit(SERVER_COURT_ACTOR_ID, "Village Court", "village-fine-sentence", courtCase.id(),
                    sentence.id() + ":" + amountMinor);
            Player accused = Bukkit.getPlayer(courtCase.accusedId());
            if (accused != null) {
                accused.sendMessage(message("&cCourt fine collected for " + offense.orElseThrow().villageName() + ": "
                        + formatFineAmount(amountMinor, economy()) + "."));
            }
            markDirty();
            emitSentence(sentence);
            return;
        }
    }

    private boolean hasFineSentence(String caseId) {
        String normalized = CourtCase.normalizeId(caseId);
        return data.sentences().values().stream()
                .anyMatch(sentence -> sentence.caseId().equals(normalized) && sentence.type() == SentenceType.FINE
                && sentence.status() != SentenceStatus.REVERSED);
    }

    /**
     * Adds evidence with a random id and does not check the evidence limit; callers check it.
     */
    private void addEvidenceInternal(String caseId, EvidenceType type, UUID submitterId, String submitterName,
            String text, String reference, long nowMillis) {
        CourtEvidence evidence = new CourtEvidence(UUID.randomUUID(), CourtCase.normalizeId(caseId), type, submitterId,
                submitterName, text, reference, nowMillis);
        data.evidence().put(evidence.id(), evidence);
    }

    /**
     * Scans all evidence for the case on each call.
     */
    private int evidenceCount(String caseId) {
        return (int) data.evidence().values().stream()
                .filter(evidence -> evidence.caseId().equals(CourtCase.normalizeId(caseId))).count();
    }

    private PlayerCourtProfile profile(UUID playerId, String playerName) {
        return data.profiles()
                .computeIfAbsent(playerId, ignored -> new PlayerCourtProfile(playerId, playerName));
    }

    private Optional<CourtCase> findCase(String caseId) {
        return Optional.ofNullable(data.cases().get(CourtCase.normalizeId(caseId)));
    }

    /**
     * Prunes the index as it goes: ids whose warrant is missing or no longer ACTIVE are removed
     * (one past its expiry is left for expireWarrants), and the first still-active warrant is
     * returned.
     */
    private Optional<CourtWarrant> activeWarrantForCase(String caseId) {
        long nowMillis = System.currentTimeMillis();
        for (UUID warrantId : runtimeIndexes.activeWarrantIdsForCase(caseId)) {
            CourtWarrant warrant = data.warrants().get(warrantId);
            if (warrant != null && warrant.active(nowMillis)) {
                return Optional.of(warrant);
            }
            if (warrant == null || warrant.status() != WarrantStatus.ACTIVE) {
                runtimeIndexes.removeWarrant(warrantId);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns an active sentence of the given type. Active entries of other types stay indexed;
     * missing or inactive ones are pruned.
     */
    private Optional<CourtSentence> activeSentence(UUID playerId, SentenceType type) {
        long nowMillis = System.currentTimeMillis();
        for (UUID sentenceId : runtimeIndexes.activeSentenceIdsForTarget(playerId)) {
            CourtSentence sentence = data.sentences().get(sentenceId);
            if (sentence != null && sentence.type() == type && sentence.active(nowMillis)) {
                return Optional.of(sentence);
            }
            if (sentence != null && sentence.active(nowMillis)) {
                continue;
            }
            runtimeIndexes.removeSentence(sentenceId);
        }
        return Optional.empty();
    }

    /**
     * Tries an exact online name, then UUID text, then a cached offline name.
     */
    private Optional<OfflinePlayer> resolveKnownPlayer(String value) {
        Player online = Bukkit.getPlayerExact(value);
        if (online != null) {
            return Optional.of(online);
        }
        try {
            return Optional.of(Bukkit.getOfflinePlayer(UUID.fromString(value)));
        } catch (IllegalArgumentException exception) {
            OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(value);
            return cached == null ? Optional.empty() : Optional.of(cached);
        }
    }

    private Optional<NpcsApi> npcs() {
        if (!settings.integrations().npcs()) {
            return Optional.empty();
        }
        if (cachedNpcsApiResolved) {
            return Optional.ofNullable(cachedNpcsApi);
        }
        RegisteredServiceProvider<NpcsApi> provider = Bukkit.getServicesManager().getRegistration(NpcsApi.class);
        cachedNpcsApi = provider == null ? null : provider.getProvider();
        cachedNpcsApiResolved = true;
        return Optional.ofNullable(cachedNpcsApi);
    }

    /**
     * Unlike the NPC service, these services are looked up on each call.
     */
    private Optional<StormEconomyApi> economy() {
        if (!settings.integrations().stormEconomy()) {
            return Optional.empty();
        }
        RegisteredServiceProvider<StormEconomyApi> provider = Bukkit.getServicesManager()
                .getRegistration(StormEconomyApi.class);
        return provider == null ? Optional.empty() : Optional.of(provider.getProvider());
    }

    private Optional<ThunderPermsApi> thunderPerms() {
        if (!settings.integrations().thunderPerms()) {
            return Optional.empty();
        }
        RegisteredServiceProvider<ThunderPermsApi> provider = Bukkit.getServicesManager()
                .getRegistration(ThunderPermsApi.class);
        return provider == null ? Optional.empty() : Optional.of(provider.getProvider());
    }

    private Optional<BlockLedgerApi> blockLedger() {
        if (!settings.integrations().blockLedger()) {
            return Optional.empty();
        }
        RegisteredServiceProvider<BlockLedgerApi> provider = Bukkit.getServicesManager()
                .getRegistration(BlockLedgerApi.class);
        return provider == null ? Optional.empty() : Optional.of(provider.getProvider());
    }

    private Optional<StormContractsApi> stormContracts() {
        if (!settings.integrations().stormContracts()) {
            return Optional.empty();
        }
        RegisteredServiceProvider<StormContractsApi> provider = Bukkit.getServicesManager()
                .getRegistration(StormContractsApi.class);
        return provider == null ? Optional.empty() : Optional.of(provider.getProvider());
    }

    private Optional<VillageMemoryApi> villageMemory() {
        if (!settings.integrations().villageMemory()) {
            return Optional.empty();
        }
        RegisteredServiceProvider<VillageMemoryApi> provider = Bukkit.getServicesManager()
                .getRegistration(VillageMemoryApi.class);
        return provider == null ? Optional.empty() : Optional.of(provider.getProvider());
    }

    /**
     * CoreProtect methods are found by reflection on each call; a failure is logged and gives
     * empty.
     */
    private Optional<CoreProtectBridge> coreProtect() {
        if (settings.integrations().coreProtect() && Bukkit.getPluginManager().isPluginEnabled("CoreProtect")) {
            try {
                Plugin coreProtectPlugin = Bukkit.getPluginManager().getPlugin("CoreProtect");
                if (coreProtectPlugin == null) {
                    return Optional.empty();
                }
                Object api = coreProtectPlugin.getClass().getMethod("getAPI").invoke(coreProtectPlugin);
                Method performLookup = api.getClass()
                        .getMethod("performLookup", int.class, List.class, List.class, List.class, List.class,
                        List.class, int.class, Location.class);
                Method parseResult = api.getClass().getMethod("parseResult", String[].class);
                return Optional.of(new CoreProtectBridge(api, performLookup, parseResult));
            } catch (ReflectiveOperationException exception) {
                plugin.getLogger()
                        .warning("CoreProtect integration is present but could not be attached: "
                        + exception.getMessage());
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Runs at most every five seconds and skips prisoners, so a jail or court location never
     * replaces their last village.
     */
    private void rememberOnlinePlayerVillages(long nowMillis) {
        if (nowMillis - lastVillageRecallMillis < 5000L) {
            return;
        }
        lastVillageRecallMillis = nowMillis;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!data.prisoners().containsKey(player.getUniqueId())) {
                rememberPlayerVillage(player);
            }
        }
    }

    private Optional<VillageContext> rememberPlayerVillage(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        Optional<VillageContext> village = currentVillage(player, player.getLocation());
        village.ifPresent(context -> lastKnownVillageByPlayer.put(player.getUniqueId(), context));
        return village;
    }

    /**
     * Prefers the warrant's offense village, then the target's current village, then their last
     * remembered village.
     */
    private Optional<StoredPosition> releaseReturnPosition(Player target, CourtWarrant warrant) {
        Optional<StoredPosition> warrantVillage = offenseForCase(warrant.caseId())
                .flatMap(offense -> villageContextById(offense.villageId())).flatMap(this::releasePositionForVillage);
        if (warrantVillage.isPresent()) {
            return warrantVillage;
        }
        Optional<StoredPosition> currentVillage = currentVillage(target, target.getLocation())
                .flatMap(this::releasePositionForVillage);
        if (currentVillage.isPresent()) {
            return currentVillage;
        }
        return Optional.ofNullable(lastKnownVillageByPlayer.get(target.getUniqueId()))
                .flatMap(this::releasePositionForVillage);
    }

    private Optional<VillageContext> villageContextById(String villageId) {
        if (villageId != null && !villageId.isBlank()) {
            return villageMemory().flatMap(api -> api.village(villageId))
                    .map(village -> new VillageContext(village.id(), village.name(), village.worldName(),
                    village.centerX(), village.centerY(), village.centerZ()));
        }
        return Optional.empty();
    }

    /**
     * Tries the village centre, then the surface above it, and uses the surface spot even when it
     * is not safe.
     */
    private Optional<StoredPosition> releasePositionForVillage(VillageContext context) {
        if (context != null && !context.worldName().isBlank()) {
            World world = Bukkit.getWorld(context.worldName());
            if (world == null) {
                return Optional.empty();
            }
            Location center = new Location(world, context.centerX() + 0.5, context.centerY(), context.centerZ() + 0.5);
            Optional<Location> safe = safeStandingLocation(center);
            if (safe.isEmpty()) {
                Location surface = center.clone();
                surface.setY(world.getHighestBlockYAt(surface) + 1.0);
                safe = safeStandingLocation(surface).or(() -> Optional.of(surface));
            }
            return safe.map(StoredPosition::from);
        }
        return Optional.empty();
    }

    /**
     * VillagePolitics is asked first, then VillageMemory.
     */
    private Optional<VillageContext> currentVillage(Player player, Location location) {
        Optional<VillageContext> politicsVillage = currentPoliticsVillage(player);
        if (politicsVillage.isPresent()) {
            return politicsVillage;
        }
        return villageMemory()
                .flatMap(api -> api.currentVillage(location))
                .map(village -> new VillageContext(
                        village.id(),
                        village.name(),
                        village.worldName(),
                        village.centerX(),
                        village.centerY(),
                        village.centerZ()
                ));
    }

    /**
     * Missing classes or linkage errors count as an absent service.
     */
    private Optional<Object> optionalService(String className, boolean enabled) {
        if (!enabled) {
            return Optional.empty();
        }
        try {
            Class<?> apiClass = Class.forName(className);
            RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(apiClass);
            return provider == null ? Optional.empty() : Optional.of(provider.getProvider());
        } catch (ClassNotFoundException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    /**
     * Calls VillagePolitics by reflection and maps its village view into a VillageContext.
     */
    private Optional<VillageContext> currentPoliticsVillage(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        Optional<Object> service = optionalService(
                "dev.thunder.minecraftplugins.villagepolitics.VillagePoliticsApi",
                settings.integrations().villagePolitics());
        if (service.isEmpty()) {
            return Optional.empty();
        }
        try {
            Object raw = service.orElseThrow().getClass()
                    .getMethod("currentVillage", Player.class)
                    .invoke(service.orElseThrow(), player);
            if (!(raw instanceof Optional<?> optional) || optional.isEmpty()) {
                return Optional.empty();
            }
            return villageContext(optional.orElseThrow());
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("VillagePolitics current-village lookup failed: " + exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * The action name is looked up in the politics enum; an unknown name throws
     * IllegalArgumentException, which is caught and logged.
     */
    private void recordPoliticsAction(
            Player player,
            String villageId,
            String actionName,
            int amount,
            String detail
    ) {
        Optional<Object> service = optionalService(
                "dev.thunder.minecraftplugins.villagepolitics.VillagePoliticsApi",
                settings.integrations().villagePolitics());
        if (service.isEmpty()) {
            return;
        }
        try {
            Class<? extends Enum<?>> actionClass = enumClass(
                    "dev.thunder.minecraftplugins.villagepolitics.PoliticsAction");
            Object action = enumValue(actionClass, actionName);
            service.orElseThrow().getClass()
                    .getMethod(
                            "recordAction",
                            Player.class,
                            String.class,
                            actionClass,
                            int.class,
                            String.class,
                            boolean.class
                    )
                    .invoke(service.orElseThrow(), player, villageId, action, amount, detail, false);
        } catch (ReflectiveOperationException | IllegalArgumentException exception) {
            plugin.getLogger().warning("VillagePolitics action credit failed: " + exception.getMessage());
        }
    }

    /**
     * Allied only when the relationship tier is the enum constant named ALLY.
     */
    private boolean alliedVillage(String firstVillageId, String secondVillageId) {
        Optional<Object> service = optionalService(
                "dev.thunder.minecraftplugins.villagepolitics.VillagePoliticsApi",
                settings.integrations().villagePolitics());
        if (service.isEmpty()) {
            return false;
        }
        try {
            Object relationship = service.orElseThrow().getClass()
                    .getMethod("relationship", String.class, String.class)
                    .invoke(service.orElseThrow(), firstVillageId, secondVillageId);
            Object tier = relationship.getClass().getMethod("tier").invoke(relationship);
            return tier instanceof Enum<?> enumValue && enumValue.name().equals("ALLY");
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("VillagePolitics relationship lookup failed: " + exception.getMessage());
            return false;
        }
    }

    private Optional<VillageContext> villageContext(Object view) throws ReflectiveOperationException {
        return Optional.of(new VillageContext(
                view.getClass().getMethod("id").invoke(view).toString(),
                view.getClass().getMethod("name").invoke(view).toString(),
                view.getClass().getMethod("worldName").invoke(view).toString(),
                ((Number) view.getClass().getMethod("centerX").invoke(view)).intValue(),
                ((Number) view.getClass().getMethod("centerY").invoke(view)).intValue(),
                ((Number) view.getClass().getMethod("centerZ").invoke(view)).intValue()
        ));
    }

    /**
     * Records the action in Alignments against the village actor id, with the world name or an
     * empty string.
     */
    private void recordAlignmentAction(
            Player player,
            String actionName,
            VillageContext context,
            Location location,
            String detail
    ) {
        Optional<Object> service = optionalService(
                "com.thunder.alignments.AlignmentsApi",
                settings.integrations().alignments());
        if (service.isEmpty()) {
            return;
        }
        try {
            Class<? extends Enum<?>> actionClass = enumClass("com.thunder.alignments.AlignmentAction");
            Object action = enumValue(actionClass, actionName);
            service.orElseThrow().getClass()
                    .getMethod(
                            "recordAction",
                            UUID.class,
                            String.class,
                            actionClass,
                            UUID.class,
                            String.class,
                            String.class,
                            String.class,
                            boolean.class
                    )
                    .invoke(
                            service.orElseThrow(),
                            player.getUniqueId(),
                            player.getName(),
                            action,
                            villageActorId(context.id()),
                            context.name(),
                            location.getWorld() == null ? "" : location.getWorld().getName(),
                            detail,
                            false
                    );
        } catch (ReflectiveOperationException | IllegalArgumentException exception) {
            plugin.getLogger().warning("Alignments village action credit failed: " + exception.getMessage());
        }
    }

    private long bountyMinor(VillageOffenseRecord offense) {
        return bountyMinorForScore(offense.score(), settings);
    }

    /**
     * Example: score 25 and 100 per point give 2,500. A negative score counts as 0, and overflow
     * saturates at Long.MAX_VALUE.
     */
    static long bountyMinorForScore(int score, StormCourtsSettings settings) {
        long safeScore = Math.max(0L, (long) score);
        long perPoint = Math.max(0L, settings.villageEnforcement().bountyMinorPerPoint());
        if (safeScore == 0L || perPoint == 0L) {
            return 0L;
        }
        if (safeScore > Long.MAX_VALUE / perPoint) {
            return Long.MAX_VALUE;
        }
        return safeScore * perPoint;
    }

    /**
     * The fine is the bounty amount capped at maxFineMinor; a zero maximum gives no fine.
     */
    static long villageFineMinor(VillageOffenseRecord offense, StormCourtsSettings settings) {
        long maximumFine = Math.max(0L, settings.sentences().maxFineMinor());
        if (offense == null || maximumFine == 0L) {
            return 0L;
        }
        return Math.min(bountyMinorForScore(offense.score(), settings), maximumFine);
    }

    /**
     * Thresholds are checked from highest to lowest, so the strongest match wins.
     */
    static String villageBountySeverity(int score, StormCourtsSettings settings) {
        if (score >= settings.villageEnforcement().wildernessDiamondMercenaryThreshold()) {
            return "Extreme";
        }
        if (score >= settings.villageEnforcement().wildernessIronMercenaryThreshold()) {
            return "Severe";
        }
        if (score >= settings.villageEnforcement().highBountyThreshold()) {
            return "High";
        }
        if (score >= settings.villageEnforcement().warrantThreshold()) {
            return "Wanted";
        }
        return "Low";
    }

    /**
     * Missing names or fines use fallback text, and the score shown is at least 0.
     */
    static String villageBountyLine(String villageName, int score, String formattedFine, StormCourtsSettings settings) {
        return fallback(villageName, "Unknown village")
                + ": " + Math.max(0, score) + " bounty points ("
                + villageBountySeverity(score, settings) + "), fine "
                + fallback(formattedFine, "0.00 coins");
    }

    /**
     * Example: 123456 minor units show as "1,234.56 coins".
     */
    static String fallbackFineAmount(long amountMinor) {
        long safeAmount = Math.max(0L, amountMinor);
        return String.format(Locale.ROOT, "%,d.%02d coins", safeAmount / 100L, safeAmount % 100L);
    }

    private String formatFineAmount(long amountMinor, Optional<StormEconomyApi> economy) {
        return economy
                .map(api -> api.formatter().format(amountMinor))
                .orElseGet(() -> fallbackFineAmount(amountMinor));
    }

    private int bountyScoreForWarrant(CourtWarrant warrant) {
        return offenseForCase(warrant.caseId()).map(VillageOffenseRecord::score).orElse(0);
    }

    private List<PursuitMemberRole> villagePursuitRoles(CourtWarrant warrant, StormCourtsSettings settings) {
        return villagePursuitRoles(bountyScoreForWarrant(warrant), settings);
    }

    /**
     * Example: threshold 20, 10 points per extra and score 35 give ceil(15/10) = 2 extras, so
     * three members: one archer and two guards, capped by the maximum squad size. Scores below the
     * threshold still give one archer.
     */
    static List<PursuitMemberRole> villagePursuitRoles(int bountyScore, StormCourtsSettings settings) {
        int threshold = Math.max(1, settings.villageEnforcement().highBountyThreshold());
        int perExtra = Math.max(1, settings.villageEnforcement().bountyHunterPointsPerExtra());
        int extra = Math.max(0, (bountyScore - threshold + perExtra - 1) / perExtra);
        int count = Math.max(1, Math.min(settings.villageEnforcement().bountyHunterMaxSquadSize(), 1 + extra));
        List<PursuitMemberRole> roles = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            roles.add(index == 0 ? PursuitMemberRole.HUNTER_ARCHER : PursuitMemberRole.HUNTER_GUARD);
        }
        return List.copyOf(roles);
    }

    /**
     * Diamond mercenaries are added first, then iron, then hunters, up to the squad maximum. A
     * score below the hunter threshold gives an empty roster.
     */
    static List<PursuitMemberRole> wildernessPursuitRoles(int bountyScore, StormCourtsSettings settings) {
        StormCourtsSettings.VillageEnforcement enforcement = settings.villageEnforcement();
        if (bountyScore < enforcement.wildernessHunterThreshold()) {
            return List.of();
        }
        List<PursuitMemberRole> roles = new ArrayList<>();
        int diamondCount = tierCount(
                bountyScore,
                enforcement.wildernessDiamondMercenaryThreshold(),
                enforcement.wildernessDiamondMercenaryPointsPerExtra(),
                enforcement.wildernessDiamondMercenaryMaxCount()
        );
        int ironCount = tierCount(
                bountyScore,
                enforcement.wildernessIronMercenaryThreshold(),
                enforcement.wildernessIronMercenaryPointsPerExtra(),
                enforcement.wildernessIronMercenaryMaxCount()
        );
        int hunterCount = tierCount(
                bountyScore,
                enforcement.wildernessHunterThreshold(),
                enforcement.wildernessHunterPointsPerExtra(),
                enforcement.wildernessHunterMaxCount()
        );
        addRoles(roles, PursuitMemberRole.DIAMOND_MERCENARY, diamondCount, enforcement.wildernessMaxSquadSize());
        addRoles(roles, PursuitMemberRole.IRON_MERCENARY, ironCount, enforcement.wildernessMaxSquadSize());
        addRoles(roles, PursuitMemberRole.BOUNTY_HUNTER, hunterCount, enforcement.wildernessMaxSquadSize());
        return List.copyOf(roles);
    }

    /**
     * Example: score 50, threshold 30, 10 per extra and maximum 3 give 3.
     */
    private static int tierCount(int score, int threshold, int pointsPerExtra, int maxCount) {
        if (score < threshold || maxCount <= 0) {
            return 0;
        }
        int extra = Math.max(0, (score - threshold) / Math.max(1, pointsPerExtra));
        return Math.min(maxCount, 1 + extra);
    }

    private static void addRoles(List<PursuitMemberRole> roles, PursuitMemberRole role, int count, int maxTotal) {
        for (int index = 0; index < count && roles.size() < maxTotal; index++) {
            roles.add(role);
        }
    }

    /**
     * Equipment is sent only when the mode changes.
     */
    private void setPursuitCombatMode(NpcsApi api, PursuitMember member, PursuitCombatMode mode) {
        if (member.combatMode == mode) {
            return;
        }
        api.setLinkedEquipment("stormcourts", member.npcKey, pursuitEquipment(member.role, mode));
        member.combatMode = mode;
    }

    static Map<EquipmentSlot, ItemStack> pursuitEquipment(PursuitMemberRole role, PursuitCombatMode mode) {
        EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
        pursuitEquipmentSpec(role, mode).forEach((slot, spec) -> equipment.put(slot, itemStack(spec)));
        return Map.copyOf(equipment);
    }

    /**
     * Archers carry a bow in either mode. Mercenaries switch between an enchanted bow and a sword,
     * and the other roles wear fixed gear.
     */
    static Map<EquipmentSlot, PursuitItemSpec> pursuitEquipmentSpec(
            PursuitMemberRole role,
            PursuitCombatMode mode
    ) {
        EnumMap<EquipmentSlot, PursuitItemSpec> equipment = new EnumMap<>(EquipmentSlot.class);
        switch (role) {
            case HUNTER_ARCHER -> {
                equipment.put(EquipmentSlot.HEAD, plainItem(Material.LEATHER_HELMET));
                equipment.put(EquipmentSlot.CHEST, plainItem(Material.LEATHER_CHESTPLATE));
                equipment.put(EquipmentSlot.LEGS, plainItem(Material.LEATHER_LEGGINGS));
                equipment.put(EquipmentSlot.FEET, plainItem(Material.LEATHER_BOOTS));
                equipment.put(EquipmentSlot.HAND, plainItem(Material.BOW));
            }
            case HUNTER_GUARD, BOUNTY_HUNTER, COURT_GUARD -> {
                equipment.put(EquipmentSlot.HEAD, plainItem(Material.LEATHER_HELMET));
                equipment.put(EquipmentSlot.CHEST, plainItem(Material.CHAINMAIL_CHESTPLATE));
                equipment.put(EquipmentSlot.LEGS, plainItem(Material.LEATHER_LEGGINGS));
                equipment.put(EquipmentSlot.FEET, plainItem(Material.LEATHER_BOOTS));
                equipment.put(EquipmentSlot.HAND, plainItem(Material.STONE_SWORD));
                equipment.put(EquipmentSlot.OFF_HAND, plainItem(Material.SHIELD));
            }
            case IRON_MERCENARY -> mercenaryEquipment(
                    equipment,
                    Material.IRON_HELMET,
                    Material.IRON_CHESTPLATE,
                    Material.IRON_LEGGINGS,
                    Material.IRON_BOOTS,
                    Material.IRON_SWORD,
                    mode
            );
            case DIAMOND_MERCENARY -> mercenaryEquipment(
                    equipment,
                    Material.DIAMOND_HELMET,
                    Material.DIAMOND_CHESTPLATE,
                    Material.DIAMOND_LEGGINGS,
                    Material.DIAMOND_BOOTS,
                    Material.DIAMOND_SWORD,
                    mode
            );
            default -> {
            }
        }
        return Map.copyOf(equipment);
    }

    private static void mercenaryEquipment(
            EnumMap<EquipmentSlot, PursuitItemSpec> equipment,
            Material helmet,
            Material chestplate,
            Material leggings,
            Material boots,
            Material sword,
            PursuitCombatMode mode
    ) {
        equipment.put(EquipmentSlot.HEAD, enchantedArmor(helmet));
        equipment.put(EquipmentSlot.CHEST, enchantedArmor(chestplate));
        equipment.put(EquipmentSlot.LEGS, enchantedArmor(leggings));
        equipment.put(EquipmentSlot.FEET, enchantedArmor(boots));
        equipment.put(EquipmentSlot.HAND, mode == PursuitCombatMode.BOW
                ? enchantedBow()
                : enchantedSword(sword));
        equipment.put(EquipmentSlot.OFF_HAND, plainItem(Material.SHIELD));
    }

    private static PursuitItemSpec plainItem(Material material) {
        return new PursuitItemSpec(material, Map.of());
    }

    private static PursuitItemSpec enchantedArmor(Material material) {
        return new PursuitItemSpec(material, Map.of(
                PursuitEnchantment.PROTECTION, 2,
                PursuitEnchantment.UNBREAKING, 2
        ));
    }

    private static PursuitItemSpec enchantedSword(Material material) {
        return new PursuitItemSpec(material, Map.of(
                PursuitEnchantment.SHARPNESS, 2,
                PursuitEnchantment.UNBREAKING, 2
        ));
    }

    private static PursuitItemSpec enchantedBow() {
        return new PursuitItemSpec(Material.BOW, Map.of(
                PursuitEnchantment.POWER, 2,
                PursuitEnchantment.UNBREAKING, 2
        ));
    }

    /**
     * addUnsafeEnchantment skips the vanilla checks on level and item type.
     */
    private static ItemStack itemStack(PursuitItemSpec spec) {
        ItemStack item = new ItemStack(spec.material());
        spec.enchantments().forEach((enchantment, level) ->
                item.addUnsafeEnchantment(enchantment.bukkit(), level));
        return item;
    }

    /**
     * Archer arrows and mercenary arrows use separate damage settings; mercenaries have their own
     * melee value.
     */
    static double pursuitDamage(PursuitMemberRole role, PursuitCombatMode mode, StormCourtsSettings settings) {
        if (mode == PursuitCombatMode.BOW) {
            return role == PursuitMemberRole.HUNTER_ARCHER
                    ? settings.villageEnforcement().bountyHunterArcherDamage()
                    : settings.villageEnforcement().mercenaryArrowDamage();
        }
        return switch (role) {
            case IRON_MERCENARY, DIAMOND_MERCENARY -> settings.villageEnforcement().mercenaryMeleeDamage();
            default -> settings.villageEnforcement().bountyHunterMeleeDamage();
        };
    }

    static double rangedAttackRange(PursuitMemberRole role, StormCourtsSettings settings) {
        return role == PursuitMemberRole.HUNTER_ARCHER
                ? settings.villageEnforcement().bountyHunterArcherRange()
                : settings.villageEnforcement().mercenaryBowRange();
    }

    static int linkedNpcKillPoints(PursuitMemberRole role, StormCourtsSettings settings) {
        return switch (role) {
            case HUNTER_ARCHER -> settings.villageEnforcement().linkedHunterArcherKillPoints();
            case HUNTER_GUARD -> settings.villageEnforcement().linkedHunterGuardKillPoints();
            case BOUNTY_HUNTER -> settings.villageEnforcement().linkedBountyHunterKillPoints();
            case IRON_MERCENARY -> settings.villageEnforcement().linkedIronMercenaryKillPoints();
            case DIAMOND_MERCENARY -> settings.villageEnforcement().linkedDiamondMercenaryKillPoints();
            case COURT_GUARD -> settings.villageEnforcement().linkedCourtGuardKillPoints();
        };
    }

    private int highestBountyScore(UUID playerId) {
        return data.villageOffenses().values().stream()
                .filter(offense -> offense.playerId().equals(playerId))
                .mapToInt(VillageOffenseRecord::score)
                .max()
                .orElse(0);
    }

    /**
     * The first offense linked to the case is used.
     */
    private Optional<VillageOffenseRecord> offenseForCase(String caseId) {
        String normalized = CourtCase.normalizeId(caseId);
        return data.villageOffenses().values().stream()
                .filter(offense -> offense.caseId().equals(normalized))
                .findFirst();
    }

    /**
     * Each contract is refunded before its offense record is removed.
     */
    private boolean clearBountiesForPlayer(UUID playerId) {
        boolean changed = false;
        Iterator<VillageOffenseRecord> iterator = data.villageOffenses().values().iterator();
        while (iterator.hasNext()) {
            VillageOffenseRecord offense = iterator.next();
            if (offense.playerId().equals(playerId)) {
                refundBountyContract(offense, "village_bounty_cleared");
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            markDirty();
        }
        return changed;
    }

    private void clearBountiesForCase(String caseId) {
        String normalized = CourtCase.normalizeId(caseId);
        boolean changed = false;
        Iterator<VillageOffenseRecord> iterator = data.villageOffenses().values().iterator();
        while (iterator.hasNext()) {
            VillageOffenseRecord offense = iterator.next();
            if (offense.caseId().equals(normalized)) {
                refundBountyContract(offense, "village_bounty_case_cleared");
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            markDirty();
        }
    }

    record PursuitItemSpec(Material material, Map<PursuitEnchantment, Integer> enchantments) {
        PursuitItemSpec {
            // Enchantments are stored as an immutable copy, and null becomes an empty map, so
            // specs can be shared between members. Map.copyOf rejects null keys and values.
            enchantments = enchantments == null ? Map.of() : Map.copyOf(enchantments);
        }
    }

    enum PursuitEnchantment {
        PROTECTION,
        UNBREAKING,
        SHARPNESS,
        POWER;

        private Enchantment bukkit() {
            return switch (this) {
                case PROTECTION -> Enchantment.PROTECTION;
                case UNBREAKING -> Enchantment.UNBREAKING;
                case SHARPNESS -> Enchantment.SHARPNESS;
                case POWER -> Enchantment.POWER;
            };
        }
    }

    /**
     * Removes NPCs before revoking warrants, then clears assists and cooldowns.
     */
    private void clearPursuitsForPlayer(UUID playerId) {
        runtimeIndexes.activeWarrantIdsForTarget(playerId).forEach(this::removePursuitNpc);
        revokeActiveWarrantsForPlayer(playerId);
        bountyAssists.remove(playerId);
        nextWildernessHunterMillis.remove(playerId);
        nextVillageHunterMillis.remove(playerId);
    }

    private void revokeActiveWarrantsForPlayer(UUID playerId) {
        boolean changed = false;
        long nowMillis = System.currentTimeMillis();
        for (UUID warrantId : runtimeIndexes.activeWarrantIdsForTarget(playerId)) {
            CourtWarrant warrant = data.warrants().get(warrantId);
            if (warrant == null) {
                runtimeIndexes.removeWarrant(warrantId);
                continue;
            }
            if (warrant.active(nowMillis)) {
                warrant.setStatus(WarrantStatus.REVOKED);
                runtimeIndexes.removeWarrant(warrant.id());
                removePursuitNpc(warrant.id());
                changed = true;
            }
        }
        if (changed) {
            markDirty();
        }
    }

    /**
     * Refunds as the server court actor and audits only a successful refund.
     */
    private void refundBountyContract(VillageOffenseRecord offense, String reason) {
        if (offense.contractId().isBlank() || !settings.integrations().stormContracts()) {
            return;
        }
        stormContracts().ifPresent(api -> {
            boolean refunded = api.refund(offense.contractId(), SERVER_COURT_ACTOR_ID, "Village Court", reason);
            if (refunded) {
                audit(SERVER_COURT_ACTOR_ID, "Village Court", "contract-refund", offense.caseId(),
                        offense.contractId());
            }
        });
    }

    /**
     * Credits the most recent assisting hunter if they are online, then forgets the assist.
     */
    private void creditBountyContract(UUID targetId) {
        BountyAssist assist = bountyAssists.remove(targetId);
        if (assist == null) {
            return;
        }
        Player hunter = Bukkit.getPlayer(assist.hunterId());
        if (hunter == null || !hunter.isOnline()) {
            return;
        }
        stormContracts().ifPresent(api -> api.credit(
                hunter,
                ContractObjectiveType.CAPTURE_PLAYER,
                targetId.toString(),
                1.0D));
    }

    /**
     * Removes hostile entities from both custody worlds, but keeps mob prisoners.
     */
    private void cleanupManagedWorldHostiles() {
        cleanupManagedWorldHostiles(jailWorld);
        cleanupManagedWorldHostiles(courtWorld);
    }

    private void cleanupManagedWorldHostiles(World world) {
        if (world == null) {
            return;
        }
        for (Entity entity : world.getEntities()) {
            if (isHostileMob(entity) && !isMobPrisoner(entity)) {
                entity.remove();
            }
        }
    }

    private boolean isMobPrisoner(Entity entity) {
        return entity != null
                && entity.getPersistentDataContainer().has(mobPrisonerKey, PersistentDataType.BYTE);
    }

    private boolean isHostileMob(Entity entity) {
        return entity != null && HOSTILE_ENTITY_TYPES.contains(entity.getType());
    }

    private Entity damageSource(Entity damager) {
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    private boolean isManagedCustodyWorld(Location location) {
        if (location.getWorld() == null) {
            return false;
        }
        return isManagedCustodyWorld(location.getWorld());
    }

    private boolean isManagedCustodyWorld(World world) {
        if (world == null) {
            return false;
        }
        String name = world.getName();
        return name.equals(layout.worldName()) || name.equals(courtLayout.worldName());
    }

    private void warnNpcUnavailable() {
        if (!warnedNpcUnavailable) {
            warnedNpcUnavailable = true;
            plugin.getLogger().warning("NPCs integration is unavailable; StormCourts jail guard and bounty hunter visuals are disabled.");
        }
    }

    private static Location spawnNear(Location target, double distance) {
        Location location = target.clone();
        location.add(new Vector(distance, 0.0D, 0.0D));
        return location;
    }

    /**
     * Hunters spawn at least 12 blocks beyond archer range; with a range of 16 that is 28.
     */
    private double effectivePursuitSpawnDistance() {
        return Math.max(settings.warrants().pursuitSpawnDistance(),
                settings.villageEnforcement().bountyHunterArcherRange() + 12.0D);
    }

    /**
     * Tries four rings 8 blocks apart and twelve angles 30° apart, starting from this member's
     * slot. Example: member 1 of 4 starts at 90°. Custody worlds are refused.
     */
    private Optional<Location> safeSpawnAround(Location target, double distance, int index, int count) {
        if (target.getWorld() == null || isManagedCustodyWorld(target)) {
            return Optional.empty();
        }
        double baseAngle = Math.PI * 2.0D / Math.max(1, count) * index;
        for (int ring = 0; ring < 4; ring++) {
            double radius = distance + ring * 8.0D;
            for (int attempt = 0; attempt < 12; attempt++) {
                double angle = baseAngle + (Math.PI / 6.0D) * attempt;
                Location candidate = target.clone().add(
                        Math.cos(angle) * radius,
                        0.0D,
                        Math.sin(angle) * radius);
                var safe = safeStandingLocation(candidate);
                if (safe.isPresent()) {
                    Location result = safe.orElseThrow();
                    result.setYaw(yawToward(result, target));
                    return Optional.of(result);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Loads the chunk if needed, then scans from 8 blocks above down to 24 below for solid ground
     * with two free blocks above.
     */
    private Optional<Location> safeStandingLocation(Location base) {
        World world = base.getWorld();
        if (world == null || isManagedCustodyWorld(base)) {
            return Optional.empty();
        }
        int chunkX = base.getBlockX() >> 4;
        int chunkZ = base.getBlockZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            world.loadChunk(chunkX, chunkZ, true);
        }

        int x = base.getBlockX();
        int z = base.getBlockZ();
        int startY = base.getBlockY();
        int maxY = Math.min(world.getMaxHeight() - 2, startY + 8);
        int minY = Math.max(world.getMinHeight() + 1, startY - 24);
        for (int y = maxY; y >= minY; y--) {
            if (canStandAt(world, x, y, z)) {
                return Optional.of(new Location(world, x + 0.5D, y, z + 0.5D, base.getYaw(), 0.0F));
            }
        }
        return Optional.empty();
    }

    private boolean canStandAt(World world, int x, int feetY, int z) {
        Block ground = world.getBlockAt(x, feetY - 1, z);
        Block feet = world.getBlockAt(x, feetY, z);
        Block head = world.getBlockAt(x, feetY + 1, z);
        return supportsStanding(ground) && isBodySpace(feet) && isBodySpace(head);
    }

    private boolean supportsStanding(Block block) {
        return !block.isPassable() && !block.isLiquid();
    }

    private boolean isBodySpace(Block block) {
        return block.isPassable() && !block.isLiquid();
    }

    private static Location spawnAround(Location target, double distance, int index, int count) {
        double angle = Math.PI * 2.0D / Math.max(1, count) * index;
        Location location = target.clone();
        location.add(new Vector(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance));
        return location;
    }

    private static UUID legacyPursuitKey(UUID warrantId) {
        return UUID.nameUUIDFromBytes(("stormcourts:warrant:" + warrantId)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Moves horizontally only. A different world jumps straight to the target. Example: 5 blocks
     * away with a step of 2 moves 2 blocks.
     */
    private static Location stepToward(Location current, Location target, double maxStep) {
        if (!sameWorld(current, target)) {
            return target.clone();
        }
        Vector offset = target.toVector().subtract(current.toVector());
        offset.setY(0.0D);
        double distance = offset.length();
        if (distance <= maxStep || distance <= 0.001D) {
            Location result = target.clone();
            result.setYaw(yawToward(current, target));
            return result;
        }
        Vector direction = offset.normalize().multiply(Math.min(maxStep, distance));
        Location result = current.clone().add(direction);
        result.setYaw(yawToward(current, target));
        result.setPitch(0.0F);
        return result;
    }

    /**
     * Uses Minecraft's yaw convention: a target toward +z gives 0 and one toward +x gives -90.
     */
    private static float yawToward(Location from, Location to) {
        double x = to.getX() - from.getX();
        double z = to.getZ() - from.getZ();
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    private static boolean sameWorld(Location first, Location second) {
        return first.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

    static boolean pursuitWorldMismatch(Location first, Location second) {
        return first == null || second == null || first.getWorld() == null || second.getWorld() == null
                || pursuitWorldMismatch(first.getWorld().getName(), second.getWorld().getName());
    }

    static boolean pursuitWorldMismatch(String firstWorldName, String secondWorldName) {
        return firstWorldName == null || secondWorldName == null || !firstWorldName.equals(secondWorldName);
    }

    static boolean huntSuppressedByEnvironment(String environmentName) {
        return environmentName == null || !"NORMAL".equalsIgnoreCase(environmentName);
    }

    /**
     * Example: surface 64, player 55, allowed 10 gives 9, not suppressed.
     */
    static boolean huntSuppressedByDepth(int playerBlockY, int surfaceBlockY, int allowedDepthBlocks) {
        return surfaceBlockY - playerBlockY > Math.max(0, allowedDepthBlocks);
    }

    static boolean canRefreshPursuitTracking(boolean sameWorld, boolean hasLineOfSight) {
        return sameWorld && hasLineOfSight;
    }

    /**
     * A last-seen time of 0 or a memory of 0 turns tracking memory off.
     */
    static boolean pursuitTrackingMemoryActive(long nowMillis, long lastSeenMillis, long memoryMillis) {
        return lastSeenMillis > 0 && memoryMillis > 0 && nowMillis - lastSeenMillis <= memoryMillis;
    }

    private static boolean sameBlock(Location first, Location second) {
        return sameWorld(first, second)
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * An index out of range or non-numeric text gives empty.
     */
    private static Optional<Long> parseLong(List<String> values, int index) {
        if (values.size() <= index) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.parseLong(values.get(index)));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    private static String join(List<String> values, int start, String fallback) {
        if (values.size() <= start) {
            return fallback;
        }
        return String.join(" ", values.subList(start, values.size())).trim();
    }

    /**
     * Null becomes "" and longer text is cut to maxLength.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.length() <= maxLength ? trimmed : trimmed.substring(0, maxLength);
    }

    /**
     * Resolves execute-as proxies to the player they run as.
     */
    private static Optional<Player> playerFromSender(CommandSender sender) {
        if (sender instanceof Player player) {
            return Optional.of(player);
        }
        if (sender instanceof ProxiedCommandSender proxied && proxied.getCallee() instanceof Player player) {
            return Optional.of(player);
        }
        return Optional.empty();
    }

    private static UUID actorId(CommandSender sender) {
        return playerFromSender(sender).map(OfflinePlayer::getUniqueId).orElse(null);
    }

    private static UUID actorIdOrServer(CommandSender sender) {
        UUID actorId = actorId(sender);
        return actorId == null ? SERVER_COURT_ACTOR_ID : actorId;
    }

    private static String actorName(CommandSender sender) {
        return playerFromSender(sender).map(Player::getName).orElseGet(sender::getName);
    }

    /**
     * Keeps only the newest 1,000 audit records.
     */
    private void audit(UUID actorId, String actorName, String action, String target, String detail) {
        data.audits().add(new CourtAuditRecord(UUID.randomUUID(), actorId, actorName, action, target, detail,
                System.currentTimeMillis()));
        while (data.audits().size() > 1_000) {
            data.audits().removeFirst();
        }
    }

    private void emitCaseCreate(CourtCase courtCase) {
        if (settings.integrations().emitBukkitEvents()) {
            Bukkit.getPluginManager().callEvent(new StormCourtCaseCreateEvent(CourtCaseView.from(courtCase)));
        }
    }

    private void emitSentence(CourtSentence sentence) {
        if (settings.integrations().emitBukkitEvents()) {
            Bukkit.getPluginManager().callEvent(new StormCourtSentenceEvent(CourtSentenceView.from(sentence)));
        }
    }

    /**
     * The base is the time in base 36; collisions add -2, -3 and so on.
     */
    private String nextCaseId(long nowMillis) {
        String base = "case-" + Long.toUnsignedString(nowMillis, 36);
        String candidate = base;
        int suffix = 2;
        while (data.cases().containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    /**
     * Turns '&' codes into section-sign colour codes.
     */
    private String message(String text) {
        return (settings.messages().prefix() + text).replace('&', '\u00a7');
    }

    /**
     * A stable actor id for each normalised village id.
     */
    private static UUID villageActorId(String villageId) {
        return UUID.nameUUIDFromBytes(("stormcourts:village:" + CourtCase.normalizeId(villageId))
                .getBytes(StandardCharsets.UTF_8));
    }

    private static UUID villagerJurorId(int index) {
        return UUID.nameUUIDFromBytes(("stormcourts:villager-juror:" + index)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static Optional<UUID> parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    private static Class<? extends Enum<?>> enumClass(String className) throws ClassNotFoundException {
        return (Class<? extends Enum<?>>) Class.forName(className).asSubclass(Enum.class);
    }

    private static Object enumValue(Class<? extends Enum<?>> enumClass, String constantName) {
        return Enum.valueOf((Class) enumClass, constantName);
    }

    /**
     * canUseBow is always true for ranged-only roles.
     */
    enum PursuitMemberRole {
        HUNTER_ARCHER("Archer", true, false),
        HUNTER_GUARD("Guard", false, false),
        BOUNTY_HUNTER("Hunter", false, false),
        IRON_MERCENARY("Mercenary", false, true),
        DIAMOND_MERCENARY("Elite Mercenary", false, true),
        COURT_GUARD("Jail Guard", false, false);

        private final String displayName;
        private final boolean rangedOnly;
        private final boolean canUseBow;

        PursuitMemberRole(String displayName, boolean rangedOnly, boolean canUseBow) {
            this.displayName = displayName;
            this.rangedOnly = rangedOnly;
            this.canUseBow = rangedOnly || canUseBow;
        }

        String displayName() {
            return displayName;
        }

        private boolean rangedOnly() {
            return rangedOnly;
        }

        private boolean canUseBow() {
            return canUseBow;
        }

        private PursuitCombatMode defaultCombatMode() {
            return rangedOnly ? PursuitCombatMode.BOW : PursuitCombatMode.MELEE;
        }

        /**
         * Matches display names ignoring case, then common aliases.
         */
        static Optional<PursuitMemberRole> fromDisplayName(String displayName) {
            if (displayName == null || displayName.isBlank()) {
                return Optional.empty();
            }
            for (PursuitMemberRole role : values()) {
                if (role.displayName.equalsIgnoreCase(displayName.trim())) {
                    return Optional.of(role);
                }
            }
            return switch (displayName.trim().toLowerCase(Locale.ROOT)) {
                case "hunter archer", "archer" -> Optional.of(HUNTER_ARCHER);
                case "hunter guard", "guard" -> Optional.of(HUNTER_GUARD);
                case "bounty hunter", "hunter" -> Optional.of(BOUNTY_HUNTER);
                case "iron mercenary", "mercenary" -> Optional.of(IRON_MERCENARY);
                case "diamond mercenary", "elite mercenary" -> Optional.of(DIAMOND_MERCENARY);
                case "village guard", "jail guard", "court guard" -> Optional.of(COURT_GUARD);
                default -> Optional.empty();
            };
        }
    }

    /**
     * Per-warrant pursuit state: the squad, the round-robin position, the wilderness window and
     * last sighting.
     */
    static final class PursuitState {
        private final UUID warrantId;
        private final List<PursuitMember> members = new ArrayList<>();
        private long lastMoveMillis;
        private long wildernessActiveUntilMillis;
        private long lastSeenTargetMillis;
        private Location lastKnownTargetLocation;
        private PursuitWaveType waveType;
        private int nextMemberIndex;
        private int nextMemberSerial;
        private int activeSquadSize;

        PursuitState(UUID warrantId) {
            this.warrantId = warrantId;
        }

        List<PursuitMember> members() {
            return members;
        }

        int nextMemberIndex() {
            return nextMemberIndex;
        }

        void resetDefeatedMembers() {
            for (PursuitMember member : members) {
                if (!member.defeated) {
                    continue;
                }
                member.defeated = false;
                member.location = null;
                member.configured = false;
                member.combatMode = null;
            }
            nextMemberIndex = 0;
            activeSquadSize = members.size();
            lastKnownTargetLocation = null;
            lastSeenTargetMillis = 0L;
        }
    }
}
