package dev.thunder.minecraftplugins.stormcourts;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class StormCourtsService implements StormCourtsApi {
    private static final String NPC_NAMESPACE = "stormcourts";
    private static final int RECONSTRUCTION_EVIDENCE_LIMIT = 250;
    private static final long MAX_JAIL_SLEEP_CREDIT_ELAPSED_MILLIS = 10000L;
    private static final DateTimeFormatter RELEASE_TIME_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm z");
    /**
     * Name-based UUIDs are the same on every start, so these fixed actors keep stable ids across
     * restarts.
     */
    private static final UUID JAIL_GUARD_KEY = UUID.nameUUIDFromBytes(
            "stormcourts:jail-guard".getBytes(StandardCharsets.UTF_8));
    private static final UUID SERVER_COURT_ACTOR_ID = UUID.nameUUIDFromBytes(
            "stormcourts:server-court".getBytes(StandardCharsets.UTF_8));
    private static final UUID VILLAGER_JUDGE_ID = UUID.nameUUIDFromBytes(
            "stormcourts:villager-judge".getBytes(StandardCharsets.UTF_8));
    /**
     * The set covers projectiles and effect entities such as fireballs, wind charges, shulker
     * bullets and evoker fangs, not only mobs.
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
    private StormCourtsSettings settings;
    private StormCourtsStorage storage;
    private StormCourtsData data = new StormCourtsData();
    private final StormCourtsRuntimeIndexes runtimeIndexes = new StormCourtsRuntimeIndexes();
    private JailLayout layout;
    private CourtWorldLayout courtLayout;
    private World jailWorld;
    private World courtWorld;
    private final NamespacedKey mobPrisonerKey;
    private final NamespacedKey bountyHunterTargetKey;
    private final NamespacedKey courtNpcKey;
    private boolean dirty;
    private long dataRevision;
    private long savedRevision;
    private final Object saveStateLock = new Object();
    private final Object saveIoLock = new Object();
    private BukkitTask pendingSaveTask;
    private boolean asyncSaveRunning;
    private boolean asyncSaveFollowUpRequested;
    private boolean warnedNpcUnavailable;
    private boolean warnedCommandFoundryVanishUnavailable;
    private boolean spawningMobPrisoner;
    private long lastManagedWorldCleanupMillis;
    private long lastGuardPatrolMillis;
    private long lastWildernessHunterCheckMillis;
    private long lastVillageRecallMillis;
    private boolean guardPatrolling;
    private int guardWaypointIndex;
    private final Map<UUID, PursuitState> pursuits = new HashMap<>();
    private final Map<UUID, BountyAssist> bountyAssists = new HashMap<>();
    private final Map<UUID, Long> nextWildernessHunterMillis = new HashMap<>();
    private final Map<UUID, Long> nextVillageHunterMillis = new HashMap<>();
    private final Map<UUID, VillageContext> lastKnownVillageByPlayer = new HashMap<>();
    private final Map<UUID, Long> creditedLinkedNpcKills = new HashMap<>();
    private final Map<UUID, Long> jailSleepCreditMillis = new HashMap<>();
    private final Map<String, String> reconstructionSessionsByCase = new HashMap<>();
    private NpcsApi cachedNpcsApi;
    private boolean cachedNpcsApiResolved;

    private record VillageContext(String id, String name, String worldName, int centerX, int centerY, int centerZ) {
        /**
         * Ids are normalized to match case-id lookups. A blank name falls back to the id and a
         * null world becomes empty.
         */
        private VillageContext {
            id = CourtCase.normalizeId(id);
            name = name == null || name.isBlank() ? id : name.trim();
            worldName = worldName == null ? "" : worldName.trim();
        }

    }

    private record BountyAssist(UUID hunterId, String hunterName, long createdMillis) {}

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

    public void updateSettings(StormCourtsSettings settings, StormCourtsStorage storage) {
        // A debounced save that has not started yet is dropped so it cannot fire against the
        // outgoing settings.
        cancelPendingSaveTask();
        // Taking and releasing saveIoLock with an empty body waits until any write in progress
        // finishes, so storage is not swapped while a write is mid-way. An async save that has not
        // yet started still writes to the storage it captured when it was queued.
        synchronized (saveIoLock) {
        }
        this.settings = settings;
        this.storage = storage;
        // Clearing the cache makes the NPC API be looked up again on next use.
        cachedNpcsApi = null;
        cachedNpcsApiResolved = false;
        jailSleepCreditMillis.clear();
        this.layout = JailLayout.create(settings.jail().worldName(), settings.jail().baseY(), settings.jail().cellsPerRow());
        this.courtLayout = CourtWorldLayout.create(settings.courtWorld().worldName(), settings.courtWorld().baseY());
    }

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
        // The timer restarts here so the first tick does not repeat the cleanup just done.
        lastManagedWorldCleanupMillis = System.currentTimeMillis();
        jailSleepCreditMillis.clear();
        ensureMobPrisoners();
        ensureJailGuard(true);
        // Rebuilt after the mob prisoners are ensured, because the index takes their cell ids.
        rebuildRuntimeIndexes(System.currentTimeMillis());
        // Freshly loaded data counts as saved. This also discards any revisions bumped by the
        // setup steps above.
        synchronized (saveStateLock) {
            dirty = false;
            dataRevision = 0L;
            savedRevision = 0L;
            asyncSaveRunning = false;
            asyncSaveFollowUpRequested = false;
        }
    }

    public void tick() {
        if (!settings.enabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Ticks are converted to milliseconds at 50 ms per tick, so 1200 ticks means a cleanup at
        // most every 60000 ms.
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
     * Pursuits are ticked on their own schedule, separate from tick().
     */
    public void tickPursuitsOnly() {
        if (!settings.enabled()) {
            return;
        }
        tickPursuits(System.currentTimeMillis());
    }

    /**
     * Writes on the calling thread. savedRevision only advances to the revision read here, so
     * edits made during the write leave dirty set.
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
                // Math.max keeps an older snapshot that finishes late from moving savedRevision
                // backwards. For example, if revision 7 is already saved and a snapshot of 5
                // completes, savedRevision stays 7.
                savedRevision = Math.max(savedRevision, snapshotRevision);
                // If markDirty ran during the write (revision 6 while snapshot 5 was saved), dirty
                // stays true so the newer state is written later.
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
        synchronized (saveStateLock) {
            // Nothing to write counts as success.
            if (!dirty) {
                return true;
            }
        }
        if (!settings.performance().asyncSaves()) {
            return save();
        }
        queueAsyncSaveIfDirty();
        // In async mode true only means a write was queued, not that it succeeded.
        return true;
    }

    public boolean backup() {
        return storage.backup(data);
    }

    public void shutdown() {
        cancelPendingSaveTask();
        cachedNpcsApi = null;
        cachedNpcsApiResolved = false;
    }

    /**
     * Every change bumps the revision. Saves compare revisions rather than a single flag, so a
     * change that lands during a write is never marked as saved.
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

    private void scheduleAsyncSaveDebounced() {
        // At most one debounced task is pending, and none is scheduled once the plugin is
        // disabled.
        if (pendingSaveTask != null || !plugin.isEnabled()) {
            return;
        }
        pendingSaveTask = PluginSchedulers.runLater(plugin, () -> {
            // The field is cleared first so changes made from here on can schedule a new debounce.
            pendingSaveTask = null;
            queueAsyncSaveIfDirty();
        }, settings.performance().saveDebounceTicks());
    }

    private void queueAsyncSaveIfDirty() {
        long snapshotRevision;
        synchronized (saveStateLock) {
            if (!dirty) {
                return;
            }
            // Only one async writer runs at a time. A request made while one is running is
            // remembered and replayed when it finishes.
            if (asyncSaveRunning) {
                asyncSaveFollowUpRequested = true;
                return;
            }
            asyncSaveRunning = true;
            // The revision is read under the lock before the copy, so the copy holds at least this
            // revision's changes.
            snapshotRevision = dataRevision;
        }
        StormCourtsData snapshot = data.copy();
        // The storage is captured so a later updateSettings swap does not redirect this write.
        StormCourtsStorage storageSnapshot = storage;
        PluginSchedulers.runAsync(plugin, () -> runAsyncSave(storageSnapshot, snapshot, snapshotRevision));
    }

    private void runAsyncSave(StormCourtsStorage storageSnapshot, StormCourtsData snapshot, long snapshotRevision) {
        boolean saved = true;
        synchronized (saveIoLock) {
            synchronized (saveStateLock) {
                // A newer or equal revision was already written, for example by a synchronous
                // save(), so this older snapshot is skipped to keep it from overwriting newer
                // data.
                if (savedRevision >= snapshotRevision) {
                    finishAsyncSave(true, snapshotRevision);
                    return;
                }
            }
            saved = storageSnapshot.save(snapshot);
        }
        finishAsyncSave(saved, snapshotRevision);
    }

    private void finishAsyncSave(boolean saved, long snapshotRevision) {
        boolean followUp;
        synchronized (saveStateLock) {
            if (saved) {
                savedRevision = Math.max(savedRevision, snapshotRevision);
                dirty = dataRevision > savedRevision;
            }
            asyncSaveRunning = false;
            // A follow-up also runs when changes arrived during the write, even if no explicit
            // request was recorded.
            followUp = asyncSaveFollowUpRequested || (dirty && dataRevision > savedRevision);
            asyncSaveFollowUpRequested = false;
        }
        if (!saved) {
            // After a failure dirty stays set, and the retry waits a full debounce period instead
            // of looping immediately.
            scheduleAsyncSaveDebounced();
        } else if (followUp && plugin.isEnabled()) {
            // finishAsyncSave runs on the async thread. The follow-up is handed back to the
            // scheduler because it copies live data.
            PluginSchedulers.run(plugin, this::queueAsyncSaveIfDirty);
        }
    }

    private void cancelPendingSaveTask() {
        if (pendingSaveTask != null) {
            pendingSaveTask.cancel();
            pendingSaveTask = null;
        }
    }

    private void rebuildRuntimeIndexes(long nowMillis) {
        runtimeIndexes.rebuild(data, mobPrisonerCellIds(), nowMillis);
    }

    @Override
    public Optional<CourtCaseView> courtCase(String caseId) {
        // Ids are stored normalized, so lookups must normalize too.
        return Optional.ofNullable(data.cases().get(CourtCase.normalizeId(caseId))).map(CourtCaseView::from);
    }

    @Override
    public Collection<CourtCaseView> activeCases() {
        return data.cases().values().stream().filter(CourtCase::active).map(CourtCaseView::from).toList();
    }

    @Override
    public Collection<CourtWarrantView> activeWarrants() {
        long now = System.currentTimeMillis();
        // The index is only refreshed on rebuild. Entries are looked up again and filtered by
        // active(now) because a warrant can expire or vanish in between.
        return runtimeIndexes.activeWarrantIds().stream()
                .map(data.warrants()::get)
                .filter(warrant -> warrant != null && warrant.active(now))
                .map(CourtWarrantView::from)
                .toList();
    }

    @Override
    public Collection<CourtSentenceView> activeSentences(UUID playerId) {
        long now = System.currentTimeMillis();
        // Same stale-entry filtering as activeWarrants, applied to this player's sentences.
        return runtimeIndexes.activeSentenceIdsForTarget(playerId).stream()
                .map(data.sentences()::get)
                .filter(sentence -> sentence != null && sentence.active(now))
                .map(CourtSentenceView::from)
                .toList();
    }

    @Override
    public boolean cleanRecord(UUID playerId) {
        PlayerCourtProfile profile = data.profiles().get(playerId);
        return CourtRules.cleanRecord(profile, System.currentTimeMillis(), settings.court().cleanRecordLookbackMillis());
    }

    @Override
    public boolean jailed(UUID playerId) {
        // A player counts as jailed exactly while they have an entry in the prisoners map.
        return data.prisoners().containsKey(playerId);
    }

    @Override
    public JailStatusView jailStatus() {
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
        // A null accused means the player name did not resolve. Self-accusation is refused.
        if (accused == null || accused.getUniqueId().equals(accuser.getUniqueId())) {
            return OperationResult.failure("You must accuse another known player.");
        }
        long openCount = data.cases().values().stream()
                .filter(CourtCase::active)
                .filter(courtCase -> courtCase.accuserId().equals(accuser.getUniqueId()))
                .count();
        // Only this accuser's active cases count. Because of >=, a limit of 3 allows exactly 3
        // open cases.
        if (openCount >= settings.court().maxOpenCasesPerAccuser()) {
            return OperationResult.failure("You already have too many open court cases.");
        }
        return createCase(accuser.getUniqueId(), accuser.getName(), accused, reason);
    }

    public OperationResult adminAccuse(CommandSender actor, OfflinePlayer accused, String reason) {
        if (!settings.enabled()) {
            return OperationResult.failure("StormCourts is disabled.");
        }
        if (accused == null) {
            return OperationResult.failure("You must name a known accused player.");
        }
        // The staff path skips the open-case limit and the self-accusation check.
        return createCase(actorIdOrServer(actor), actorName(actor), accused, reason);
    }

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
        // The reason becomes the case's first statement. It is added without the evidence-limit
        // check but counts toward that limit afterwards.
        addEvidenceInternal(courtCase.id(), EvidenceType.STATEMENT, accuserId, accuserName, courtCase.reason(), "", now);
        audit(accuserId, accuserName, "accuse", courtCase.id(), courtCase.reason());
        markDirty();
        return courtCase;
    }

    public OperationResult optIn(Player player, CourtRole role, boolean opted) {
        PlayerCourtProfile profile = profile(player.getUniqueId(), player.getName());
        profile.setOpted(role, opted);
        markDirty();
        audit(player.getUniqueId(), player.getName(), opted ? "opt-in" : "opt-out", role.name(), player.getName());
        return OperationResult.success((opted ? "Opted into " : "Opted out of ") + role.name().toLowerCase(Locale.ROOT) + ".");
    }

    public OperationResult addStatementEvidence(Player player, String caseId, String text) {
        Optional<CourtCase> caseValue = findCase(caseId);
        if (caseValue.isEmpty()) {
            return OperationResult.failure(settings.messages().caseNotFound());
        }
        // Permission to add evidence is checked before the evidence limit.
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

    public OperationResult attachLedgerEvidence(Player player, String caseId, EvidenceType type, String reference) {
        return attachLedgerEvidence(
                player.getUniqueId(),
                player.getName(),
                caseId,
                type,
                reference,
                player.hasPermission("stormcourts.admin.warrant"));
    }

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
        // Without staff rights only the accuser may attach. A null actor id can only pass as
        // staff.
        if (!staff && (actorId == null || !actorId.equals(caseValue.orElseThrow().accuserId()))) {
            return OperationResult.failure("Only the accuser or court staff can attach ledger evidence.");
        }
        if (evidenceCount(caseValue.orElseThrow().id()) >= settings.court().maxEvidencePerCase()) {
            return OperationResult.failure("That case already has the maximum evidence entries.");
        }
        String label = switch (type) {
            case BLOCK_LEDGER_CASE -> "BlockLedger case";
            case BLOCK_LEDGER_ENTRY -> "BlockLedger entry";
            case CORE_PROTECT_LOOKUP -> "CoreProtect lookup";
            // Listed only so the switch expression covers every constant. The type check above
            // keeps this branch from being reached.
            case STATEMENT -> "External evidence";
        };
        addEvidenceInternal(caseValue.orElseThrow().id(), type, actorId, actorName, label, reference, System.currentTimeMillis());
        audit(actorId, actorName, "ledger-evidence", caseValue.orElseThrow().id(), reference);
        markDirty();
        return OperationResult.success("Ledger evidence attached to " + caseValue.orElseThrow().id() + ".");
    }

    public OperationResult adminAttachLedgerEvidence(CommandSender actor, String caseId, EvidenceType type, String reference) {
        // The admin path always counts as staff.
        return attachLedgerEvidence(actorId(actor), actorName(actor), caseId, type, reference, true);
    }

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
        // Roles are assigned before the status change so the audit below reports the filled jury
        // size.
        assignRoles(courtCase, now);
        courtCase.setStatus(CourtCaseStatus.IN_TRIAL);
        // The trial deadline is measured from this start time.
        courtCase.setTrialDeadlineMillis(now + settings.court().trialFillDeadlineMillis());
        courtCase.setUpdatedMillis(now);
        audit(actorId(actor), actorName(actor), "trial-start", courtCase.id(), "jurors=" + courtCase.jurors().size());
        markDirty();
        return OperationResult.success("Trial started for " + courtCase.id() + queueTrialReconstruction(courtCase));
    }
}
