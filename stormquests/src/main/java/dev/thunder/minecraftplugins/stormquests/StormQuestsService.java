/*
 * Keeps the quest system's state in memory and serves it through the StormQuestsApi methods. Quest
 * definitions, per-player quest states, point accounts, shop purchases, journals, tracking and the
 * audit log all live in one StormQuestsData object: load replaces it, and mutating methods edit it
 * in place. Player actions pass through gates (availability, delivery, shop limits) into state
 * changes, then out to side effects. Those side effects are runtime setup and cleanup, journal
 * refresh, NPC bridge callbacks, rewards from optional plugins found through the Bukkit services
 * manager, Bukkit events and audit records. Most mutations end in requestSave, which either writes
 * at once or marks the data dirty for a debounced async write of a copy; saveLock guards the flags
 * shared between callers and that writer. load should run first so the data holds stored content
 * rather than the freshly constructed default.
 */
package dev.thunder.minecraftplugins.stormquests;

import com.thunder.alignments.AlignmentAction;
import com.thunder.alignments.AlignmentsApi;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.stormeconomy.EconomyResult;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import dev.thunder.minecraftplugins.stormmmo.MmoSkill;
import dev.thunder.minecraftplugins.stormmmo.StormMmoApi;
import dev.thunder.minecraftplugins.stormparty.StormPartyApi;
import dev.thunder.minecraftplugins.stormquests.event.StormQuestAcceptEvent;
import dev.thunder.minecraftplugins.stormquests.event.StormQuestCompleteEvent;
import dev.thunder.minecraftplugins.stormquests.event.StormQuestDefinitionUpdateEvent;
import dev.thunder.minecraftplugins.stormquests.event.StormQuestPointChangeEvent;
import dev.thunder.minecraftplugins.stormquests.event.StormQuestProgressEvent;
import dev.thunder.minecraftplugins.stormquests.event.StormQuestRewardEvent;
import dev.thunder.minecraftplugins.stormquests.event.StormQuestShopPurchaseEvent;
import dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scheduler.BukkitTask;

/**
 * Quest data is read and changed without locking; only the save flags are synchronized, and async
 * saves hand storage a copy taken under saveLock instead of the live data.
 */
public final class StormQuestsService implements StormQuestsApi {
    private final StormQuestsPlugin plugin;
    /**
     * Replaced together with storage by updateSettings; methods read it on each call, so a reload
     * changes limits, integration toggles and save timing from the next call on.
     */
    private StormQuestsSettings settings;
    /**
     * An async write captures its target storage under saveLock, so swapping this field does not
     * redirect a write already in flight.
     */
    private StormQuestsStorage storage;
    /**
     * The live data; load swaps in what storage returns, and saves only ever pass storage a copy.
     */
    private StormQuestsData data = new StormQuestsData();
    /**
     * Guards dirty, saveRunning and pendingSaveTask, and is the monitor that waitForSaveToFinish
     * waits on and finished writes notify.
     */
    private final Object saveLock = new Object();
    /**
     * At most one debounced save task is pending at a time; null means none is scheduled.
     */
    private BukkitTask pendingSaveTask;
    /**
     * Set when data has changes not yet written, by requestSave and by any failed write so a later
     * flush retries.
     */
    private boolean dirty;
    /**
     * True while a storage write is in progress; new saves wait or reschedule instead of
     * overlapping it.
     */
    private boolean saveRunning;

    public StormQuestsService(StormQuestsPlugin plugin, StormQuestsSettings settings, StormQuestsStorage storage) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
    }

    /**
     * Only swaps references; a write already running keeps the storage it captured, and the next
     * save goes to the new one.
     */
    public void updateSettings(StormQuestsSettings newSettings, StormQuestsStorage newStorage) {
        this.settings = newSettings;
        this.storage = newStorage;
    }

    /**
     * Replaces the in-memory data with the stored data. It then seeds bundled quests when that
     * setting is on (the seeder is not called otherwise because && short-circuits) and repairs
     * stored progress against current definitions. A save is requested only when one of those
     * steps reported a change.
     */
    public void load() {
        this.data = storage.load();
        boolean changed = false;
        if (settings.premadeQuests().seedDefaults() && PremadeQuestSeeder.seed(data)) {
            audit((UUID) null, "premade_seed", "defaults", "Seeded or refreshed bundled StormQuests premade quests.");
            changed = true;
        }
        changed |= reconcileBundledQuestProgress();
        if (changed) {
            requestSave();
        }
    }

    /**
     * Synchronous write on the calling thread. A pending debounced task is cancelled and any
     * running write is awaited first, so two writes never overlap. dirty is cleared before writing
     * and restored on failure; if storage throws, the finally block still clears saveRunning,
     * marks dirty and wakes waiters before the exception propagates.
     */
    public boolean save() {
        cancelPendingSave();
        waitForSaveToFinish();
        // The copy is taken outside saveLock and reflects data as of this point; edits after it
        // need another requestSave to be written.
        StormQuestsData snapshot = data.copy();
        StormQuestsStorage targetStorage = storage;
        synchronized (saveLock) {
            saveRunning = true;
            dirty = false;
        }
        boolean saved = false;
        try {
            saved = targetStorage.save(snapshot);
        } finally {
            synchronized (saveLock) {
                saveRunning = false;
                if (!saved) {
                    dirty = true;
                }
                saveLock.notifyAll();
            }
        }
        return saved;
    }

    /**
     * Waits for any running write before copying, then gives storage a copy; a pending debounced
     * save stays scheduled.
     */
    public boolean backup() {
        waitForSaveToFinish();
        return storage.backup(data.copy());
    }

    /**
     * With async saves off this writes at once. Otherwise it marks dirty and schedules a flush
     * after saveDebounceTicks; scheduleSaveLocked ignores the call while a task is pending, so a
     * burst of edits shares one write. With a debounce of 40 ticks, three edits in the same tick
     * produce a single save about 40 ticks later.
     */
    public void requestSave() {
        if (!settings.performance().asyncSaves()) {
            save();
            return;
        }
        synchronized (saveLock) {
            dirty = true;
            scheduleSaveLocked(settings.performance().saveDebounceTicks());
        }
    }

    /**
     * Starts an async write now if data is dirty instead of waiting for the debounce; with async
     * saves off there is no queue and nothing happens.
     */
    public void flushAsyncSaveQueue() {
        if (settings.performance().asyncSaves()) {
            flushDirtyAsync();
        }
    }

    /**
     * In async mode this is the same immediate flush; in sync mode dirty is read under the lock
     * and a blocking save runs only when it is set.
     */
    public void saveIfDirty() {
        if (settings.performance().asyncSaves()) {
            flushDirtyAsync();
            return;
        }
        boolean shouldSave;
        synchronized (saveLock) {
            shouldSave = dirty;
        }
        if (shouldSave) {
            save();
        }
    }

    /**
     * Caller must hold saveLock. Nothing is scheduled while a write runs (its completion block
     * reschedules if still dirty), while a task is already pending, or once the plugin is
     * disabled. Math.max turns a zero or negative debounce into one tick.
     */
    private void scheduleSaveLocked(long delayTicks) {
        if (saveRunning || pendingSaveTask != null || !plugin.isEnabled()) {
            return;
        }
        pendingSaveTask = PluginSchedulers.runLater(plugin, this::flushDirtyAsync, Math.max(1L, delayTicks));
    }

    /**
     * Under saveLock it clears the pending-task slot, copies the data, captures the storage,
     * clears dirty and sets saveRunning; the write itself then runs off-thread. Edits made during
     * the write set dirty again and are picked up by the reschedule in the completion block.
     */
    private void flushDirtyAsync() {
        StormQuestsData snapshot;
        StormQuestsStorage targetStorage;
        synchronized (saveLock) {
            pendingSaveTask = null;
            // Nothing to write when clean; while a write is running, the dirty flag is left for
            // that write's completion block, which reschedules.
            if (!dirty || saveRunning) {
                if (dirty) {
                    scheduleSaveLocked(settings.performance().saveDebounceTicks());
                }
                return;
            }
            snapshot = data.copy();
            targetStorage = storage;
            dirty = false;
            saveRunning = true;
        }
        PluginSchedulers.runAsync(plugin, () -> {
            boolean saved;
            try {
                saved = targetStorage.save(snapshot);
            } catch (RuntimeException exception) {
                saved = false;
                plugin.getLogger().log(Level.SEVERE, "StormQuests async save failed.", exception);
            }
            // A failed write marks dirty so the data is retried after another debounce; notifyAll
            // wakes save or backup calls blocked in waitForSaveToFinish.
            synchronized (saveLock) {
                saveRunning = false;
                if (!saved) {
                    dirty = true;
                }
                if (dirty && plugin.isEnabled()) {
                    scheduleSaveLocked(settings.performance().saveDebounceTicks());
                }
                saveLock.notifyAll();
            }
        });
    }

    /**
     * Only stops a task that has not run yet; a write already started is left to finish and is
     * waited for separately.
     */
    private void cancelPendingSave() {
        synchronized (saveLock) {
            if (pendingSaveTask != null) {
                pendingSaveTask.cancel();
                pendingSaveTask = null;
            }
        }
    }

    /**
     * Blocks the calling thread until no write is running; the loop re-checks after every wake-up.
     * An interrupt restores the thread's interrupt flag and aborts with IllegalStateException
     * rather than continuing while a write may still be in progress.
     */
    private void waitForSaveToFinish() {
        synchronized (saveLock) {
            while (saveRunning) {
                try {
                    saveLock.wait();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for StormQuests save to finish.", exception);
                }
            }
        }
    }

    /**
     * Returns the live object, not a copy; edits made through it are written only when something
     * later marks the data dirty or saves directly.
     */
    public StormQuestsData data() {
        return data;
    }

    @Override
    public Optional<QuestDefinition> quest(String questId) {
        // The raw id goes through QuestValidation.normalizeId before the lookup; an unknown id
        // yields an empty Optional.
        return Optional.ofNullable(data.quests().get(QuestValidation.normalizeId(questId)));
    }

    @Override
    public Collection<QuestDefinition> quests() {
        // Sorted by id on every call into an unmodifiable list; the definitions inside are the
        // live objects.
        return data.quests().values().stream().sorted(Comparator.comparing(QuestDefinition::id)).toList();
    }

    public Collection<QuestDefinition> enabledQuests() {
        return quests().stream().filter(QuestDefinition::enabled).toList();
    }

    /**
     * Checks run in a fixed order and the first failure decides the result. The order is: enabled
     * definition, existing state (active, finished non-repeatable, cooldown), active-quest limit,
     * journal space, prerequisite quests, StormMMO skill levels, and last the NPC village gate. A
     * null player skips every per-player check and reports the quest available.
     */
    public QuestAvailability questAvailability(Player player, QuestDefinition quest) {
        if (quest == null || !quest.enabled()) {
            return QuestAvailability.locked("Quest not found.");
        }
        if (player == null) {
            return QuestAvailability.available();
        }
        long now = System.currentTimeMillis();
        Optional<PlayerQuestState> existing = state(player.getUniqueId(), quest.id());
        if (existing.isPresent()) {
            PlayerQuestState current = existing.orElseThrow();
            if (current.status() == QuestStatus.ACTIVE) {
                return QuestAvailability.active();
            }
            if (!quest.repeatable() && current.status() == QuestStatus.COMPLETED) {
                return QuestAvailability.completed();
            }
            // Reached for repeatable completed quests and for abandoned ones. A quest completed
            // with a one-hour cooldown and checked 20 minutes later reports 40m left; with no
            // stored state this check is skipped.
            if (current.cooldownUntilMillis() > now) {
                return QuestAvailability.cooldown("That quest is on cooldown for " + formatDuration(current.cooldownUntilMillis() - now) + ".");
            }
        }
        // With maxActivePerPlayer at 3 and three ACTIVE states, a fourth quest is locked; the
        // quest being checked is not among them, since an active one already returned above.
        if (activeQuests(player.getUniqueId()).size() >= settings.quests().maxActivePerPlayer()) {
            return QuestAvailability.locked("You have too many active quests.");
        }
        if (!canRecordJournalQuest(player.getUniqueId(), quest.id())) {
            return QuestAvailability.locked("Your Quest Journal is full. Complete or abandon an active quest before accepting another.");
        }
        OperationResult prerequisiteGate = prerequisiteGate(player, quest);
        if (!prerequisiteGate.success()) {
            return QuestAvailability.locked(prerequisiteGate.message());
        }
        OperationResult mmoGate = mmoRequirementGate(player, quest);
        if (!mmoGate.success()) {
            return QuestAvailability.locked(mmoGate.message());
        }
        OperationResult villageGate = plugin.npcBridge().canAcceptQuest(player, quest);
        if (!villageGate.success()) {
            return QuestAvailability.locked(villageGate.message());
        }
        return QuestAvailability.available();
    }

    @Override
    public Collection<ShopReward> shopRewards() {
        return data.shopRewards().values().stream().sorted(Comparator.comparing(ShopReward::id)).toList();
    }

    public Collection<ShopReward> enabledShopRewards() {
        return shopRewards().stream().filter(ShopReward::enabled).toList();
    }

    @Override
    public List<QuestProgressSnapshot> activeQuests(UUID playerId) {
        // Ordered by accept time through states(), each state turned into a snapshot.
        return states(playerId).stream()
                .filter(state -> state.status() == QuestStatus.ACTIVE)
                .map(QuestProgressSnapshot::fromState)
                .toList();
    }

    @Override
    public Optional<QuestProgressSnapshot> progress(UUID playerId, String questId) {
        // The quest id is used as given, unlike quest(), so a lookup only matches when it already
        // has the stored key form; any status is returned, not just ACTIVE.
        return Optional.ofNullable(data.playerStates().get(PlayerQuestState.key(playerId, questId)))
                .map(QuestProgressSnapshot::fromState);
    }

    public Optional<PlayerQuestState> state(UUID playerId, String questId) {
        return Optional.ofNullable(data.playerStates().get(PlayerQuestState.key(playerId, questId)));
    }

    /**
     * Capped at maxQuestPages by QuestJournalSlots; a player with no stored journal starts from an
     * empty list.
     */
    public List<String> journalQuestIds(UUID playerId) {
        return QuestJournalSlots.normalizedCopy(data.questJournals().getOrDefault(playerId, List.of()), settings.journal().maxQuestPages());
    }

    @Override
    public Optional<String> trackedQuest(UUID playerId) {
        // Reading has a side effect: an entry pointing at a quest no longer ACTIVE for the player
        // is removed. That removal requests no save, so it is written only with the next save.
        String questId = data.trackedQuests().get(playerId);
        if (questId != null && state(playerId, questId).map(PlayerQuestState::status).orElse(QuestStatus.ABANDONED) == QuestStatus.ACTIVE) {
            return Optional.of(questId);
        }
        data.trackedQuests().remove(playerId);
        return Optional.empty();
    }

    public OperationResult trackQuest(Player player, String questId) {
        String normalized = QuestValidation.normalizeId(questId);
        // These three words clear tracking instead of naming a quest.
        if (normalized.equals("off") || normalized.equals("none") || normalized.equals("clear")) {
            data.trackedQuests().remove(player.getUniqueId());
            requestSave();
            return OperationResult.success("Quest tracking disabled.");
        }
        PlayerQuestState state = data.playerStates().get(PlayerQuestState.key(player.getUniqueId(), normalized));
        if (state == null || state.status() != QuestStatus.ACTIVE) {
            return OperationResult.failure("That quest is not active.");
        }
        data.trackedQuests().put(player.getUniqueId(), normalized);
        requestSave();
        return OperationResult.success("Now tracking: " + quest(normalized).map(QuestDefinition::displayName).orElse(normalized));
    }

    @Override
    public PointAccount pointAccount(UUID playerId) {
        // Creates and stores a new account on the first lookup, even from a read; it is written
        // with the next save.
        return data.pointAccounts().computeIfAbsent(playerId, PointAccount::new);
    }

    @Override
    public boolean grantPoints(UUID playerId, int amount, String reason) {
        return changePoints(playerId, amount, reason, true);
    }

    @Override
    public boolean revokePoints(UUID playerId, int amount, String reason) {
        return changePoints(playerId, amount, reason, false);
    }

    @Override
    public boolean acceptQuest(Player player, String questId) {
        return acceptQuestResult(player, questId).success();
    }

    /**
     * Availability is checked again here so API callers and commands share the same gates. On
     * success every objective starts at 0 and the new state replaces any earlier completed or
     * abandoned state under the same player-and-quest key.
     */
    public OperationResult acceptQuestResult(Player player, String questId) {
        QuestDefinition quest = data.quests().get(QuestValidation.normalizeId(questId));
        if (quest == null || !quest.enabled()) {
            return OperationResult.failure("Quest not found.");
        }
        long now = System.currentTimeMillis();
        QuestAvailability availability = questAvailability(player, quest);
        if (!availability.acceptable()) {
            return OperationResult.failure(acceptanceFailureMessage(availability));
        }
        PlayerQuestState state = new PlayerQuestState(player.getUniqueId(), quest.id(), now);
        for (QuestObjective objective : quest.objectives()) {
            state.progress().put(objective.id(), 0D);
        }
        // The state is stored before the journal, runtime, NPC and event steps so that anything
        // reading player states finds the quest ACTIVE.
        data.playerStates().put(state.key(), state);
        recordJournalQuest(player, quest.id());
        plugin.runtime().prepareQuest(player, quest);
        emit(new StormQuestAcceptEvent(player, quest));
        plugin.npcBridge().onQuestAccepted(player, quest);
        playCutscene(player, quest.acceptCutscene(), quest.id(), "accept");
        audit(player, "quest_accept", quest.id(), "Accepted quest " + quest.id());
        requestSave();
        return OperationResult.success("Quest accepted: " + quest.displayName());
    }

    /**
     * A switch expression over the enum must cover every status; blank reasons fall back to
     * generic text.
     */
    private String acceptanceFailureMessage(QuestAvailability availability) {
        return switch (availability.status()) {
            case ACTIVE -> "You already have that quest active.";
            case COMPLETED -> "That quest has already been completed.";
            case AVAILABLE -> "";
            case COOLDOWN -> availability.reason().isBlank() ? "That quest is on cooldown." : availability.reason();
            case LOCKED -> availability.reason().isBlank() ? "That quest is locked." : availability.reason();
        };
    }

    /**
     * Runs at load. Every stored state, whatever its status, gains a 0 entry for each objective
     * its definition now lists but the state lacks; states whose quest no longer exists are
     * skipped. For example, a state saved with only escort progress, whose quest now also lists
     * calm, gets calm = 0. LinkedHashSet drops repeated objective ids while keeping definition
     * order.
     */
    private boolean reconcileBundledQuestProgress() {
        boolean changed = false;
        for (PlayerQuestState state : data.playerStates().values()) {
            QuestDefinition quest = data.quests().get(state.questId());
            if (quest == null) {
                continue;
            }
            Set<String> activeObjectiveIds = quest.objectives().stream()
                    .map(QuestObjective::id)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            for (String objectiveId : activeObjectiveIds) {
                if (!state.progress().containsKey(objectiveId)) {
                    state.progress().put(objectiveId, 0D);
                    changed = true;
                }
            }
            if (state.status() != QuestStatus.ACTIVE) {
                continue;
            }
            // An active escort marked done while the calm step never progressed is reset.
            if (state.questId().equals("lost-villager-escort")
                    && state.progress().getOrDefault("escort", 0D) >= 1D
                    && state.progress().getOrDefault("calm", 0D) <= 0D) {
                state.progress().put("escort", 0D);
                audit(state.playerId(), "quest_progress_repair", state.questId(), "Reset bugged lost-villager escort completion after bundled quest refresh.");
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean abandonQuest(UUID playerId, String questId) {
        return abandonQuestResult(playerId, questId).success();
    }

    /**
     * The state is kept with status ABANDONED rather than removed, so later availability checks
     * still see it; the quest id is used without normalizing. The two-argument Map.remove clears
     * tracking only when it points at this quest.
     */
    public OperationResult abandonQuestResult(UUID playerId, String questId) {
        PlayerQuestState state = data.playerStates().get(PlayerQuestState.key(playerId, questId));
        if (state == null || state.status() != QuestStatus.ACTIVE) {
            return OperationResult.failure("That quest is not active.");
        }
        state.setStatus(QuestStatus.ABANDONED);
        plugin.runtime().cleanup(playerId, state.questId());
        data.trackedQuests().remove(playerId, state.questId());
        updateOnlineJournal(playerId);
        audit(playerId, "quest_abandon", state.questId(), "Abandoned quest " + state.questId());
        requestSave();
        return OperationResult.success("Quest abandoned.");
    }

    @Override
    public boolean completeQuest(Player player, String questId) {
        return completeQuestResult(player, questId).success();
    }

    /**
     * Delivery items are taken first because they fill DELIVER_ITEM objectives, and only then are
     * all objectives checked; delivered progress stays recorded even if another objective then
     * fails the check. Status becomes COMPLETED before rewards, callbacks and events run, so a
     * nested completion attempt finds the quest no longer ACTIVE and cannot pay twice.
     */
    public OperationResult completeQuestResult(Player player, String questId) {
        QuestDefinition quest = data.quests().get(QuestValidation.normalizeId(questId));
        if (quest == null) {
            return OperationResult.failure("Quest not found.");
        }
        PlayerQuestState state = data.playerStates().get(PlayerQuestState.key(player.getUniqueId(), quest.id()));
        if (state == null || state.status() != QuestStatus.ACTIVE) {
            return OperationResult.failure("That quest is not active.");
        }
        OperationResult delivery = applyDeliverObjectives(player, quest, state);
        if (!delivery.success()) {
            return delivery;
        }
        if (!complete(state, quest)) {
            return OperationResult.failure("Quest objectives are not complete.");
        }
        long now = System.currentTimeMillis();
        state.setStatus(QuestStatus.COMPLETED);
        state.setCompletedMillis(now);
        // A repeatable quest with cooldownMillis 3,600,000 completed at time t reopens at t +
        // 3,600,000; non-repeatable quests store 0, and questAvailability blocks them by status
        // instead.
        state.setCooldownUntilMillis(quest.repeatable() ? now + quest.cooldownMillis() : 0L);
        plugin.runtime().cleanup(player.getUniqueId(), quest.id());
        data.trackedQuests().remove(player.getUniqueId(), quest.id());
        reward(player, quest);
        plugin.npcBridge().onQuestCompleted(player, quest);
        playCutscene(player, quest.completeCutscene(), quest.id(), "complete");
        emit(new StormQuestCompleteEvent(player, quest));
        audit(player, "quest_complete", quest.id(), "Completed quest " + quest.id());
        plugin.npcBridge().refreshTraderOffers();
        plugin.journal().updateJournal(player, false);
        requestSave();
        return OperationResult.success("Quest complete: " + quest.displayName());
    }

    /**
     * Plays at once or after delayTicks, and the player check runs at playback time because the
     * player can leave during the delay. The title fades in over 300 ms, stays 2200 ms and fades
     * out over 600 ms. The sound plays at the player's location at volume 0.7 and normal pitch,
     * and a key QuestSoundKeys cannot play is audited instead.
     */
    private void playCutscene(Player player, QuestCutscene cutscene, String questId, String phase) {
        if (!cutscene.playable()) {
            return;
        }
        Runnable playback = () -> {
            if (!player.isOnline() && !player.isValid()) {
                return;
            }
            if (!cutscene.title().isBlank() || !cutscene.subtitle().isBlank()) {
                player.showTitle(Title.title(
                        MessageFormatter.component(cutscene.title()),
                        MessageFormatter.component(cutscene.subtitle()),
                        Title.Times.times(Duration.ofMillis(300L), Duration.ofMillis(2200L), Duration.ofMillis(600L))
                ));
            }
            if (!cutscene.sound().isBlank()) {
                QuestSoundKeys.playableSoundKey(cutscene.sound()).ifPresentOrElse(
                        sound -> player.playSound(player.getLocation(), sound, 0.7F, 1.0F),
                        () -> audit(player, "quest_cutscene_sound_invalid", questId, phase + ":" + cutscene.sound())
                );
            }
        };
        if (cutscene.delayTicks() > 0) {
            PluginSchedulers.runLater(plugin, playback, cutscene.delayTicks());
        } else {
            playback.run();
        }
    }

    /**
     * The actor is credited first. Then each nearby party member other than the actor, in range for
     * any of the actor's matching active party-shared quests, is credited once through creditPlayer.
     * creditPlayer credits every matching objective in that member's own active quests.
     * Non-positive amounts and a disabled plugin credit nothing.
     */
    public boolean credit(Player actor, ObjectiveType type, String target, double amount) {
        if (!settings.enabled() || amount <= 0D) {
            return false;
        }
        // Captured before crediting so that quests the actor finishes during this call, when
        // auto-completion is on, still spread progress to the party.
        List<PlayerQuestState> actorStates = activeStates(actor.getUniqueId());
        boolean changed = creditPlayer(actor, actor, type, target, amount, false);
        // A member eligible through several shared quests is collected once, so each member is
        // credited once per call.
        Set<UUID> recipients = new LinkedHashSet<>();
        for (PlayerQuestState actorState : actorStates) {
            QuestDefinition quest = data.quests().get(actorState.questId());
            if (quest == null || !quest.enabled() || !quest.partySharing() || !matchesAny(quest, type, target)) {
                continue;
            }
            recipients.addAll(sharedTargets(actor, quest));
        }
        for (UUID recipient : recipients) {
            Player member = sharePlayer(recipient);
            if (member != null && !member.getUniqueId().equals(actor.getUniqueId())) {
                // The member's own matching objectives are credited, including quests the actor
                // does not share; the actor is passed only for the share audit record.
                changed |= creditPlayer(member, actor, type, target, amount, true);
            }
        }
        if (changed && settings.quests().autoCompleteWhenReady()) {
            completeReadyQuests(actor);
        }
        return changed;
    }

    @Override
    public boolean buyShopReward(Player player, String rewardId) {
        return buyShopRewardResult(player, rewardId).success();
    }

    /**
     * Creates or rewrites a single-objective quest owned by another plugin; the owner and quest id
     * must pass ExternalQuestPolicy, the objective id must be valid and the amount positive. The
     * definition is forced enabled, repeatable with no cooldown and unshared, with no money,
     * points, MMO or command rewards. Its one objective counts EXTERNAL_PROGRESS against the
     * owner-scoped target. An identical repeat call returns true with no event, audit or save.
     */
    @Override
    public boolean upsertExternalQuest(String ownerKey, String questId, String displayName, String description,
                                       String objectiveId, String objectiveTarget, double objectiveAmount) {
        String owner = QuestValidation.normalizeId(ownerKey);
        String normalizedQuest = QuestValidation.normalizeId(questId);
        String normalizedObjective = QuestValidation.normalizeId(objectiveId);
        if (!ExternalQuestPolicy.validExternalQuest(owner, normalizedQuest)
                || !QuestValidation.validId(normalizedObjective)
                || objectiveAmount <= 0D) {
            return false;
        }
        QuestDefinition existingQuest = data.quests().get(normalizedQuest);
        if (externalQuestUpsertUnchanged(existingQuest, displayName, description, normalizedObjective,
                ExternalQuestPolicy.externalTarget(owner, objectiveTarget), objectiveAmount)) {
            return true;
        }
        // putIfAbsent stores the new definition or keeps the existing one, and the setters below
        // edit that same object in place.
        QuestDefinition quest = existingQuest == null ? new QuestDefinition(normalizedQuest, displayName) : existingQuest;
        data.quests().putIfAbsent(normalizedQuest, quest);
        quest.setDisplayName(displayName);
        quest.setDescription(description);
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(0L);
        quest.setPartySharing(false);
        // Objectives and reward commands added to this quest by any other route are dropped on
        // every upsert that changes something.
        quest.objectives().clear();
        quest.objectives().add(new QuestObjective(normalizedObjective, ObjectiveType.EXTERNAL_PROGRESS,
                ExternalQuestPolicy.externalTarget(owner, objectiveTarget), objectiveAmount));
        quest.rewards().commands().clear();
        quest.rewards().setMoneyMinor(0L);
        quest.rewards().setQuestPoints(0);
        quest.rewards().setMmoSkill("");
        quest.rewards().setMmoXp(0D);
        emit(new StormQuestDefinitionUpdateEvent(Bukkit.getConsoleSender(), quest, "external_upsert"));
        audit((UUID) null, "external_upsert", quest.id(), "Owner " + owner + " upserted external quest.");
        requestSave();
        return true;
    }

    /**
     * Returns true only when an upsert would leave the definition as it is. The display name goes
     * through a throwaway QuestDefinition so it gets the same handling as the constructor. The
     * description is compared trimmed, with null as empty, and amounts use Double.compare for an
     * exact match.
     */
    static boolean externalQuestUpsertUnchanged(QuestDefinition quest, String displayName, String description,
                                                String objectiveId, String objectiveTarget, double objectiveAmount) {
        if (quest == null || !quest.enabled() || !quest.repeatable() || quest.cooldownMillis() != 0L
                || quest.partySharing() || !quest.displayName().equals(new QuestDefinition(quest.id(), displayName).displayName())
                || !quest.description().equals(description == null ? "" : description.trim()) || quest.objectives().size() != 1
                || !quest.rewards().empty() || !quest.rewards().mmoSkill().isBlank()) {
            return false;
        }
        QuestObjective objective = quest.objectives().getFirst();
        return objective.id().equals(objectiveId)
                && objective.type() == ObjectiveType.EXTERNAL_PROGRESS
                && objective.target().equals(objectiveTarget)
                && Double.compare(objective.amount(), objectiveAmount) == 0;
    }

    @Override
    public boolean creditExternalProgress(Player player, String ownerKey, String questId, String objectiveId, double amount) {
        if (amount <= 0D) {
            return false;
        }
        String owner = QuestValidation.normalizeId(ownerKey);
        String normalizedQuest = QuestValidation.normalizeId(questId);
        String normalizedObjective = QuestValidation.normalizeId(objectiveId);
        if (!ExternalQuestPolicy.validExternalQuest(owner, normalizedQuest)) {
            return false;
        }
        QuestDefinition quest = data.quests().get(normalizedQuest);
        PlayerQuestState state = data.playerStates().get(PlayerQuestState.key(player.getUniqueId(), normalizedQuest));
        if (quest == null || state == null || state.status() != QuestStatus.ACTIVE) {
            return false;
        }
        boolean changed = false;
        for (QuestObjective objective : quest.objectives()) {
            if (objective.type() != ObjectiveType.EXTERNAL_PROGRESS || !objective.id().equals(normalizedObjective)) {
                continue;
            }
            double previous = state.progress().getOrDefault(objective.id(), 0D);
            double next = Math.min(objective.amount(), previous + amount);
            if (Double.compare(previous, next) == 0) {
                continue;
            }
            state.progress().put(objective.id(), next);
            changed = true;
            emit(new StormQuestProgressEvent(player, quest, objective, ObjectiveType.EXTERNAL_PROGRESS, objective.target(), previous, next));
            audit(player, "external_progress", quest.id(), "Credited " + amount + " external progress for " + owner + ".");
        }
        if (changed) {
            plugin.journal().updateJournal(player, false);
            if (settings.quests().autoCompleteWhenReady()) {
                completeReadyQuests(player);
            }
            requestSave();
        }
        return changed;
    }

    /**
     * Unlike deleteQuest, tracking entries naming the quest are dropped at once for every player.
     */
    @Override
    public boolean removeExternalQuest(String ownerKey, String questId) {
        String owner = QuestValidation.normalizeId(ownerKey);
        String normalizedQuest = QuestValidation.normalizeId(questId);
        if (!ExternalQuestPolicy.validExternalQuest(owner, normalizedQuest)) {
            return false;
        }
        QuestDefinition removed = data.quests().remove(normalizedQuest);
        if (removed == null) {
            return false;
        }
        removePlayerData(removed.id());
        data.trackedQuests().entrySet().removeIf(entry -> entry.getValue().equals(removed.id()));
        emit(new StormQuestDefinitionUpdateEvent(Bukkit.getConsoleSender(), removed, "external_remove"));
        audit((UUID) null, "external_remove", removed.id(), "Owner " + owner + " removed external quest.");
        plugin.journal().updateAllOnline();
        requestSave();
        return true;
    }

    /** Removes the player states, runtime records and journal entries of a removed quest. */
    private void removePlayerData(String questId) {
        data.playerStates().entrySet().removeIf(entry -> entry.getValue().questId().equals(questId));
        // Player ids are gathered into a list first, so the stream over runtimeRecords has
        // finished before runtime cleanup runs.
        data.runtimeRecords().values().stream()
                .filter(record -> record.questId().equals(questId))
                .map(QuestRuntimeRecord::playerId)
                .toList()
                .forEach(playerId -> plugin.runtime().cleanup(playerId, questId));
        // Journals left empty by the removal are then dropped, so no player keeps an empty list.
        data.questJournals().values().forEach(journal -> journal.removeIf(entry -> questId.equals(entry)));
        data.questJournals().entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Checks run in order: enabled reward, permission, command validation, purchase limit,
     * cooldown, then points, and only the last one spends anything. Points are spent before
     * commands dispatch, and the purchase is recorded with the same timestamp the cooldown check
     * used.
     */
    public OperationResult buyShopRewardResult(Player player, String rewardId) {
        ShopReward reward = data.shopRewards().get(QuestValidation.normalizeId(rewardId));
        if (reward == null || !reward.enabled()) {
            return OperationResult.failure("Shop reward not found.");
        }
        if (!reward.permission().isBlank() && !hasPermission(player, reward.permission())) {
            return OperationResult.failure("You do not have permission to buy that reward.");
        }
        List<String> issues = QuestValidation.validateCommands(reward.commands(), settings);
        if (!issues.isEmpty()) {
            return OperationResult.failure("Shop reward is disabled by command safety validation.");
        }
        long now = System.currentTimeMillis();
        // A purchaseLimit of 0 or less means no limit; with a limit of 2 and two recorded
        // purchases, the third attempt fails.
        if (reward.purchaseLimit() > 0 && purchaseCount(player.getUniqueId(), reward.id()) >= reward.purchaseLimit()) {
            return OperationResult.failure("You have reached the purchase limit for that reward.");
        }
        long latestPurchase = latestPurchaseMillis(player.getUniqueId(), reward.id());
        // With no purchase recorded, latestPurchase is 0 and the check passes; with a one-hour
        // cooldown and a purchase 20 minutes ago, the message reads 40m.
        if (reward.cooldownMillis() > 0L && latestPurchase + reward.cooldownMillis() > now) {
            return OperationResult.failure("That reward is on cooldown for " + formatDuration((latestPurchase + reward.cooldownMillis()) - now) + ".");
        }
        PointAccount account = pointAccount(player.getUniqueId());
        if (!account.spend(reward.pointCost())) {
            return OperationResult.failure("You do not have enough quest points.");
        }
        dispatchCommands(player, reward.commands(), "shop:" + reward.id());
        data.purchases().add(new PurchaseRecord(player.getUniqueId(), reward.id(), now));
        // The previous balance is rebuilt by adding the cost back: 50 points and a 20-point reward
        // give an event from 50 to 30 with change -20.
        emit(new StormQuestPointChangeEvent(player.getUniqueId(), account.available() + reward.pointCost(), account.available(), -reward.pointCost(), "shop:" + reward.id()));
        emit(new StormQuestShopPurchaseEvent(player, reward));
        audit(player, "shop_purchase", reward.id(), "Purchased shop reward " + reward.id() + " for " + reward.pointCost() + " point(s).");
        requestSave();
        return OperationResult.success("Purchased " + reward.displayName() + ".");
    }

    /**
     * The map put replaces any definition already stored under the same id; new quests get the
     * configured default share range.
     */
    public QuestDefinition createQuest(CommandSender actor, String questId, String displayName) {
        QuestDefinition quest = new QuestDefinition(questId, displayName);
        quest.setPartyShareRange(settings.quests().defaultPartyShareRange());
        data.quests().put(quest.id(), quest);
        emit(new StormQuestDefinitionUpdateEvent(actor, quest, "create"));
        audit(actor, "quest_definition_create", quest.id(), "Created quest " + quest.id());
        requestSave();
        return quest;
    }

    /**
     * Removes player states, runtime records and journal entries for the quest. Tracking that
     * still names it is dropped lazily by trackedQuest once no ACTIVE state remains.
     */
    public boolean deleteQuest(CommandSender actor, String questId) {
        QuestDefinition removed = data.quests().remove(QuestValidation.normalizeId(questId));
        if (removed == null) {
            return false;
        }
        removePlayerData(removed.id());
        emit(new StormQuestDefinitionUpdateEvent(actor, removed, "delete"));
        audit(actor, "quest_definition_delete", removed.id(), "Deleted quest " + removed.id());
        plugin.journal().updateAllOnline();
        requestSave();
        return true;
    }

    /**
     * Fails when the source is missing or the normalized target id is taken, so a clone never
     * replaces an existing quest.
     */
    public Optional<QuestDefinition> cloneQuest(CommandSender actor, String sourceId, String newId) {
        QuestDefinition source = data.quests().get(QuestValidation.normalizeId(sourceId));
        if (source == null || data.quests().containsKey(QuestValidation.normalizeId(newId))) {
            return Optional.empty();
        }
        QuestDefinition copy = source.copy(newId);
        data.quests().put(copy.id(), copy);
        emit(new StormQuestDefinitionUpdateEvent(actor, copy, "clone"));
        audit(actor, "quest_definition_clone", copy.id(), "Cloned " + source.id() + " to " + copy.id());
        plugin.journal().updateAllOnline();
        requestSave();
        return Optional.of(copy);
    }

    /**
     * Validation only guards enabling: a disabled quest with validation issues stays disabled and
     * the call returns empty, the same result as an unknown id. Disabling is always allowed.
     */
    public Optional<QuestDefinition> toggleQuest(CommandSender actor, String questId) {
        QuestDefinition quest = data.quests().get(QuestValidation.normalizeId(questId));
        if (quest == null) {
            return Optional.empty();
        }
        if (!quest.enabled()) {
            List<String> issues = QuestValidation.validateQuest(quest, settings);
            if (!issues.isEmpty()) {
                return Optional.empty();
            }
        }
        quest.setEnabled(!quest.enabled());
        emit(new StormQuestDefinitionUpdateEvent(actor, quest, "toggle"));
        audit(actor, "quest_definition_toggle", quest.id(), "Set enabled=" + quest.enabled());
        plugin.journal().updateAllOnline();
        requestSave();
        return Optional.of(quest);
    }

    /**
     * Objective ids are numbered from the current count, so a quest with two objectives gets
     * obj-3. The edit disables the quest; questAvailability then refuses it until it passes
     * validation through toggleQuest.
     */
    public Optional<QuestDefinition> addObjective(CommandSender actor, String questId, ObjectiveType type, String target, double amount) {
        QuestDefinition quest = data.quests().get(QuestValidation.normalizeId(questId));
        if (quest == null) {
            return Optional.empty();
        }
        String objectiveId = "obj-" + (quest.objectives().size() + 1);
        quest.objectives().add(new QuestObjective(objectiveId, type, target, amount));
        quest.setEnabled(false);
        emit(new StormQuestDefinitionUpdateEvent(actor, quest, "objective_add"));
        audit(actor, "quest_definition_objective", quest.id(), "Added objective " + objectiveId);
        plugin.journal().updateAllOnline();
        requestSave();
        return Optional.of(quest);
    }

    /**
     * Blocked commands are refused up front. The stored text is trimmed, the audit detail is
     * redacted, and the quest is disabled until revalidated.
     */
    public Optional<QuestDefinition> addRewardCommand(CommandSender actor, String questId, String commandText) {
        QuestDefinition quest = data.quests().get(QuestValidation.normalizeId(questId));
        if (quest == null || settings.blockedRewardCommand(commandText)) {
            return Optional.empty();
        }
        quest.rewards().commands().add(commandText.trim());
        quest.setEnabled(false);
        emit(new StormQuestDefinitionUpdateEvent(actor, quest, "reward_command_add"));
        audit(actor, "quest_definition_reward_command", quest.id(), SensitiveTextRedactor.redact(commandText));
        plugin.journal().updateAllOnline();
        requestSave();
        return Optional.of(quest);
    }

    /**
     * Shared ending for definition edits made outside this class: event, an audit action prefixed
     * with quest_definition_, journal refresh for online players and save.
     */
    public void definitionUpdated(CommandSender actor, QuestDefinition quest, String action, String detail) {
        emit(new StormQuestDefinitionUpdateEvent(actor, quest, action));
        audit(actor, "quest_definition_" + action, quest.id(), detail);
        plugin.journal().updateAllOnline();
        requestSave();
    }

    public List<String> validateQuest(String questId) {
        QuestDefinition quest = data.quests().get(QuestValidation.normalizeId(questId));
        if (quest == null) {
            return List.of("Quest not found.");
        }
        return QuestValidation.validateQuest(quest, settings);
    }

    /**
     * A blank quest id resets everything for the player: runtime records, all states, the journal
     * and tracking. A quest id resets only that quest's state and journal entry, plus tracking if
     * it names that quest. Point accounts and purchase records are never touched. Journal refresh,
     * audit, trader refresh and save happen only when something was removed.
     */
    public boolean reset(CommandSender actor, UUID playerId, String questId) {
        String normalizedQuest = QuestValidation.normalizeId(questId);
        boolean removed;
        if (normalizedQuest.isBlank()) {
            // Quest ids come from the player's runtime records and are listed before cleanup runs.
            data.runtimeRecords().values().stream()
                    .filter(record -> record.playerId().equals(playerId))
                    .map(QuestRuntimeRecord::questId)
                    .toList()
                    .forEach(id -> plugin.runtime().cleanup(playerId, id));
            removed = data.playerStates().entrySet().removeIf(entry -> entry.getValue().playerId().equals(playerId));
            removed |= data.questJournals().remove(playerId) != null;
            removed |= data.trackedQuests().remove(playerId) != null;
        } else {
            plugin.runtime().cleanup(playerId, normalizedQuest);
            removed = data.playerStates().remove(PlayerQuestState.key(playerId, normalizedQuest)) != null;
            List<String> journal = data.questJournals().get(playerId);
            if (journal != null) {
                removed |= journal.removeIf(entry -> entry.equals(normalizedQuest));
                if (journal.isEmpty()) {
                    data.questJournals().remove(playerId);
                }
            }
            removed |= data.trackedQuests().remove(playerId, normalizedQuest);
        }
        if (removed) {
            updateOnlineJournal(playerId);
            audit(actor, "reset", playerId.toString(), normalizedQuest.isBlank() ? "Reset all quest progress." : "Reset quest " + normalizedQuest);
            plugin.npcBridge().refreshTraderOffers();
            requestSave();
        }
        return removed;
    }

    /**
     * Tries, in order: UUID text, an exact online name, ThunderPerms's user lookup, then a
     * case-insensitive match among online players; empty when all fail or the input is blank.
     */
    public Optional<UUID> resolvePlayerId(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException ignored) {
            Player exact = Bukkit.getPlayerExact(raw);
            if (exact != null) {
                return Optional.of(exact.getUniqueId());
            }
            ThunderPermsApi thunderPerms = thunderPerms();
            if (thunderPerms != null) {
                Optional<UUID> resolved = thunderPerms.userId(raw);
                if (resolved.isPresent()) {
                    return resolved;
                }
            }
            return Bukkit.getOnlinePlayers().stream()
                    .filter(player -> player.getName().equalsIgnoreCase(raw))
                    .map(OfflinePlayer::getUniqueId)
                    .findFirst();
        }
    }

    /**
     * A null or blank node always passes. ThunderPerms decides when its integration is on and the
     * plugin is enabled; otherwise the sender's own Bukkit permission check is used.
     */
    public boolean hasPermission(CommandSender sender, String permission) {
        if (permission == null || permission.isBlank()) {
            return true;
        }
        ThunderPermsApi thunderPerms = thunderPerms();
        if (thunderPerms != null) {
            return thunderPerms.hasPermission(sender, permission);
        }
        return sender.hasPermission(permission);
    }

    /**
     * The limit is clamped to 1..200 and the newest records come first. With 500 records, limit 10
     * returns records 490 to 499 in reverse order, and limit 0 returns only the newest. The result
     * is a reversed subList view over the stored list, not a separate copy.
     */
    public List<QuestAuditRecord> audits(int limit) {
        int safeLimit = Math.max(1, Math.min(200, limit));
        int start = Math.max(0, data.audits().size() - safeLimit);
        return data.audits().subList(start, data.audits().size()).reversed();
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
     * Missing progress counts as 0, and a quest with no objectives is never complete; with amount
     * 10, progress 9.99995 already passes thanks to the tolerance.
     */
    public boolean complete(PlayerQuestState state, QuestDefinition quest) {
        for (QuestObjective objective : quest.objectives()) {
            // Small tolerance for floating-point progress sums.
            if (state.progress().getOrDefault(objective.id(), 0D) + 0.0001D < objective.amount()) {
                return false;
            }
        }
        return !quest.objectives().isEmpty();
    }

    /**
     * Rounds up to whole seconds, then shows one unit, rounding down. 59,001 ms becomes 60 s and
     * shows 1m; 90,000 ms shows 1m; 47 hours shows 47h; 72 hours shows 3d; negative input shows
     * 0s.
     */
    public String formatDuration(long millis) {
        long seconds = Math.max(0L, (long) Math.ceil(millis / 1000D));
        if (seconds < 60L) {
            return seconds + "s";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m";
        }
        long hours = minutes / 60L;
        if (hours < 48L) {
            return hours + "h";
        }
        return (hours / 24L) + "d";
    }

    /**
     * Non-positive amounts are rejected. A grant always counts as a change, while a revoke reports
     * what PointAccount.revoke returns; the event and save happen only on a change, with the delta
     * signed by direction.
     */
    private boolean changePoints(UUID playerId, int amount, String reason, boolean grant) {
        if (amount <= 0) {
            return false;
        }
        PointAccount account = pointAccount(playerId);
        int previous = account.available();
        boolean changed;
        if (grant) {
            account.grant(amount);
            changed = true;
        } else {
            changed = account.revoke(amount);
        }
        if (changed) {
            emit(new StormQuestPointChangeEvent(playerId, previous, account.available(), grant ? amount : -amount, reason));
            requestSave();
        }
        return changed;
    }

    /**
     * Scans every stored state on each call, so cost grows with all players' history; results are
     * ordered oldest accepted first.
     */
    private List<PlayerQuestState> states(UUID playerId) {
        return data.playerStates().values().stream()
                .filter(state -> state.playerId().equals(playerId))
                .sorted(Comparator.comparing(PlayerQuestState::acceptedMillis))
                .toList();
    }

    private List<PlayerQuestState> activeStates(UUID playerId) {
        return states(playerId).stream().filter(state -> state.status() == QuestStatus.ACTIVE).toList();
    }

    /**
     * With the journal off there is no limit. Otherwise it makes the same recordQuest call as
     * recordJournalQuest on the list from journalQuestIds but never stores that list, so it only
     * answers whether the quest fits. The predicate tells QuestJournalSlots whether an existing
     * entry's quest is still ACTIVE for this player.
     */
    private boolean canRecordJournalQuest(UUID playerId, String questId) {
        if (!settings.journal().enabled()) {
            return true;
        }
        List<String> journal = journalQuestIds(playerId);
        return QuestJournalSlots.recordQuest(journal, questId, settings.journal().maxQuestPages(),
                existingQuestId -> state(playerId, existingQuestId)
                        .map(existing -> existing.status() == QuestStatus.ACTIVE)
                        .orElse(false));
    }

    /**
     * The updated list is stored as a new ArrayList, and the journal item refreshed, only when
     * recordQuest returns true.
     */
    private void recordJournalQuest(Player player, String questId) {
        if (!settings.journal().enabled()) {
            return;
        }
        UUID playerId = player.getUniqueId();
        List<String> journal = journalQuestIds(playerId);
        if (QuestJournalSlots.recordQuest(journal, questId, settings.journal().maxQuestPages(),
                existingQuestId -> state(playerId, existingQuestId)
                        .map(existing -> existing.status() == QuestStatus.ACTIVE)
                        .orElse(false))) {
            data.questJournals().put(playerId, new ArrayList<>(journal));
            plugin.journal().updateJournal(player, true);
        }
    }

    private void updateOnlineJournal(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            plugin.journal().updateJournal(player, false);
        }
    }

    /**
     * Credits every objective matching the type and target in each of this player's ACTIVE,
     * enabled quests, capped at the objective amount. With amount 5 and progress 4, a credit of 3
     * stores 5 and emits one progress event from 4 to 5. Auto-completion runs before the journal
     * refresh, so the final refresh reflects any completion.
     */
    private boolean creditPlayer(Player creditedPlayer, Player actor, ObjectiveType type, String target, double amount, boolean shared) {
        boolean changed = false;
        for (PlayerQuestState state : activeStates(creditedPlayer.getUniqueId())) {
            QuestDefinition quest = data.quests().get(state.questId());
            if (quest == null || !quest.enabled()) {
                continue;
            }
            for (QuestObjective objective : quest.objectives()) {
                if (!objective.matches(type, target)) {
                    continue;
                }
                double previous = state.progress().getOrDefault(objective.id(), 0D);
                double next = Math.min(objective.amount(), previous + amount);
                if (Double.compare(previous, next) == 0) {
                    continue;
                }
                state.progress().put(objective.id(), next);
                changed = true;
                emit(new StormQuestProgressEvent(creditedPlayer, quest, objective, type, target, previous, next));
                if (shared) {
                    audit(actor, "quest_progress_share", quest.id(), "Shared progress to " + creditedPlayer.getName() + " for " + objective.id());
                }
            }
        }
        if (changed && settings.quests().autoCompleteWhenReady()) {
            completeReadyQuests(creditedPlayer);
        }
        if (changed) {
            plugin.journal().updateJournal(creditedPlayer, false);
            requestSave();
        }
        return changed;
    }

    private boolean matchesAny(QuestDefinition quest, ObjectiveType type, String target) {
        return quest.objectives().stream().anyMatch(objective -> objective.matches(type, target));
    }

    /**
     * A quest range of 0 or less falls back to the configured default, so range 0 with a default
     * of 32 shares within 32; with no StormParty service there are no targets.
     */
    private Set<UUID> sharedTargets(Player actor, QuestDefinition quest) {
        StormPartyApi stormParty = stormParty();
        if (stormParty == null) {
            return Set.of();
        }
        double range = quest.partyShareRange() > 0D ? quest.partyShareRange() : settings.quests().defaultPartyShareRange();
        return new LinkedHashSet<>(stormParty.eligibleNearbyShareTargets(actor.getUniqueId(), range));
    }

    /**
     * Members who are not online can still be credited through an NPCs fake player; null when
     * neither exists.
     */
    private Player sharePlayer(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null && online.isOnline()) {
            return online;
        }
        NpcsApi npcs = npcs();
        return npcs == null ? null : npcs.fakePlayer(playerId).orElse(null);
    }

    /**
     * Ready quest ids are gathered first; each then goes through the full completeQuestResult
     * path, which handles delivery, re-checks objectives and pays rewards.
     */
    private void completeReadyQuests(Player player) {
        List<String> ready = new ArrayList<>();
        for (PlayerQuestState state : activeStates(player.getUniqueId())) {
            QuestDefinition quest = data.quests().get(state.questId());
            if (quest != null && complete(state, quest)) {
                ready.add(quest.id());
            }
        }
        for (String questId : ready) {
            completeQuestResult(player, questId);
        }
    }

    /**
     * Takes items only for DELIVER_ITEM objectives that are still short, rounding the shortfall
     * up. With amount 10 and progress 6.5 it needs 4 items, after which progress is set to the
     * full 10. An unknown material or too few items returns a failure message.
     */
    private OperationResult applyDeliverObjectives(Player player, QuestDefinition quest, PlayerQuestState state) {
        for (QuestObjective objective : quest.objectives()) {
            if (objective.type() != ObjectiveType.DELIVER_ITEM) {
                continue;
            }
            double current = state.progress().getOrDefault(objective.id(), 0D);
            if (current >= objective.amount()) {
                continue;
            }
            Material material = Material.matchMaterial(objective.target());
            if (material == null) {
                return OperationResult.failure("Quest has an invalid delivery target.");
            }
            int needed = (int) Math.ceil(objective.amount() - current);
            if (!removeItems(player.getInventory(), material, needed)) {
                return OperationResult.failure("You need " + needed + " " + material.key().asMinimalString() + " to complete that quest.");
            }
            state.progress().put(objective.id(), objective.amount());
        }
        return OperationResult.success("");
    }

    /**
     * All or nothing: returns false with the inventory untouched when fewer than amount items of
     * the material exist. The second pass takes from slots in order, clearing emptied slots and
     * writing each shrunk stack back with setItem. Needing 5 with stacks of 3 and 4 empties the
     * first slot and leaves 2 in the second.
     */
    private boolean removeItems(Inventory inventory, Material material, int amount) {
        // First pass only counts, so nothing is taken unless the full amount is present.
        int remaining = amount;
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == material) {
                remaining -= item.getAmount();
            }
            if (remaining <= 0) {
                break;
            }
        }
        if (remaining > 0) {
            return false;
        }
        remaining = amount;
        ItemStack[] contents = inventory.getContents();
        for (int index = 0; index < contents.length && remaining > 0; index++) {
            ItemStack item = contents[index];
            if (item == null || item.getType() != material) {
                continue;
            }
            int taken = Math.min(remaining, item.getAmount());
            item.setAmount(item.getAmount() - taken);
            remaining -= taken;
            if (item.getAmount() <= 0) {
                inventory.setItem(index, null);
            } else {
                inventory.setItem(index, item);
            }
        }
        return true;
    }

    /**
     * Money and MMO XP use the scaled amounts from rewardPreview, while points and commands use
     * the definition as is. A reward that cannot be paid is audited and does not stop the others;
     * commands run last, and the reward event follows them.
     */
    private void reward(Player player, QuestDefinition quest) {
        QuestRewards rewards = quest.rewards();
        QuestRewardPreview preview = rewardPreview(player, quest);
        if (rewards.moneyMinor() > 0L) {
            StormEconomyApi economy = stormEconomy();
            if (economy != null) {
                EconomyResult result = economy.deposit(player.getUniqueId(), player.getName(), preview.moneyMinor(), null, "stormquests:" + quest.id());
                if (!result.success()) {
                    audit(player, "reward_money_failed", quest.id(), result.message());
                }
            } else {
                // The audit records the unscaled base amount from the definition.
                audit(player, "reward_money_skipped", quest.id(), "StormEconomy unavailable for " + rewards.moneyMinor() + " minor units.");
            }
        }
        if (rewards.questPoints() > 0) {
            grantPoints(player.getUniqueId(), rewards.questPoints(), "quest:" + quest.id());
        }
        if (rewards.mmoXp() > 0D && !rewards.mmoSkill().isBlank()) {
            StormMmoApi stormMmo = stormMmo();
            Optional<MmoSkill> skill = MmoSkill.parse(rewards.mmoSkill());
            if (stormMmo != null && skill.isPresent()) {
                stormMmo.addXp(player, skill.orElseThrow(), preview.mmoXp(), "stormquests:" + quest.id());
            } else {
                audit(player, "reward_mmo_xp_skipped", quest.id(), "StormMMO unavailable or skill invalid: " + rewards.mmoSkill());
            }
        }
        if (!rewards.alignmentAction().isBlank()) {
            rewardAlignment(player, quest, rewards);
        }
        dispatchCommands(player, rewards.commands(), "quest:" + quest.id());
        emit(new StormQuestRewardEvent(player, quest, rewards));
    }

    /**
     * Scaling can only raise money and XP, because Math.max keeps the base whenever the scaled
     * value would be lower; 1000 minor units with a 1.25 multiplier preview as 1250.
     */
    public QuestRewardPreview rewardPreview(Player player, QuestDefinition quest) {
        QuestRewards rewards = quest.rewards();
        double moneyMultiplier = rewardMultiplier(player, settings.quests().rewardScaling().moneyPercentPerStep());
        double mmoXpMultiplier = rewardMultiplier(player, settings.quests().rewardScaling().mmoXpPercentPerStep());
        return new QuestRewardPreview(
                Math.max(rewards.moneyMinor(), Math.round(rewards.moneyMinor() * moneyMultiplier)),
                rewards.questPoints(),
                rewards.mmoSkill(),
                Math.max(rewards.mmoXp(), rewards.mmoXp() * mmoXpMultiplier),
                rewards.alignmentAction(),
                rewards.commands().size(),
                moneyMultiplier,
                mmoXpMultiplier
        );
    }

    private void rewardAlignment(Player player, QuestDefinition quest, QuestRewards rewards) {
        AlignmentsApi alignments = alignments();
        Optional<AlignmentAction> action = alignmentAction(rewards.alignmentAction());
        if (alignments == null || action.isEmpty()) {
            audit(player, "reward_alignment_skipped", quest.id(), "Alignments unavailable or action invalid: " + rewards.alignmentAction());
            return;
        }
        String worldName = player.getWorld().getName();
        boolean applied = alignments.recordAction(player.getUniqueId(), player.getName(), action.orElseThrow(), null, "", worldName,
                "Completed StormQuests quest: " + quest.displayName(), rewards.alignmentUseCooldown());
        if (!applied) {
            audit(player, "reward_alignment_not_applied", quest.id(), "Alignments ignored action: " + rewards.alignmentAction());
        }
    }

    /**
     * Lowercases and turns underscores into hyphens, then accepts either an action's key or its
     * enum name with underscores as hyphens; blank or unmatched text gives empty.
     */
    private Optional<AlignmentAction> alignmentAction(String raw) {
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (normalized.isBlank()) {
            return Optional.empty();
        }
        for (AlignmentAction action : AlignmentAction.values()) {
            if (action.key().equals(normalized) || action.name().replace('_', '-').equalsIgnoreCase(normalized)) {
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }

    /**
     * Steps are whole multiples of the power levels per step, by integer division. With power
     * level 45, 10 levels per step and 5 percent per step, 4 steps give 1.20, then capped at
     * maxMultiplier. No player, scaling off, a non-positive percent or no StormMMO service gives
     * 1.
     */
    private double rewardMultiplier(Player player, double percentPerStep) {
        StormQuestsSettings.RewardScaling scaling = settings.quests().rewardScaling();
        if (player == null || !scaling.enabled() || percentPerStep <= 0D) {
            return 1D;
        }
        StormMmoApi stormMmo = stormMmo();
        if (stormMmo == null) {
            return 1D;
        }
        int steps = Math.max(0, stormMmo.powerLevel(player.getUniqueId()) / scaling.stormMmoPowerLevelsPerStep());
        double multiplier = 1D + ((steps * percentPerStep) / 100D);
        return Math.min(scaling.maxMultiplier(), multiplier);
    }

    /**
     * Without the StormMMO service every requirement passes. Unparseable skill names are audited
     * and skipped, so an availability check can add audit records. The first skill below its level
     * fails, for example level 12 against a requirement of 15.
     */
    private OperationResult mmoRequirementGate(Player player, QuestDefinition quest) {
        if (quest.mmoSkillRequirements().isEmpty()) {
            return OperationResult.success("");
        }
        StormMmoApi stormMmo = stormMmo();
        if (stormMmo == null) {
            return OperationResult.success("");
        }
        for (Map.Entry<String, Integer> requirement : quest.mmoSkillRequirements().entrySet()) {
            Optional<MmoSkill> skill = MmoSkill.parse(requirement.getKey());
            if (skill.isEmpty()) {
                audit(player, "quest_mmo_requirement_skipped", quest.id(), "Invalid StormMMO skill requirement: " + requirement.getKey());
                continue;
            }
            int requiredLevel = requirement.getValue();
            int currentLevel = stormMmo.level(player.getUniqueId(), skill.orElseThrow());
            if (currentLevel < requiredLevel) {
                return OperationResult.failure("Requires " + skill.orElseThrow().displayName() + " " + requiredLevel + " through StormMMO. Current: " + currentLevel + ".");
            }
        }
        return OperationResult.success("");
    }

    /**
     * Lists every unmet prerequisite by display name, or by its raw id when the definition no
     * longer exists.
     */
    private OperationResult prerequisiteGate(Player player, QuestDefinition quest) {
        if (quest.requiredCompletedQuests().isEmpty()) {
            return OperationResult.success("");
        }
        List<String> missing = quest.requiredCompletedQuests().stream()
                .filter(requiredQuest -> !completedQuest(player.getUniqueId(), requiredQuest))
                .map(requiredQuest -> data.quests().getOrDefault(requiredQuest, new QuestDefinition(requiredQuest, requiredQuest)).displayName())
                .toList();
        if (missing.isEmpty()) {
            return OperationResult.success("");
        }
        return OperationResult.failure("Complete first: " + String.join(", ", missing) + ".");
    }

    /**
     * Looks only at the current status, so a repeatable prerequisite that was accepted again is
     * ACTIVE and no longer counts until finished again.
     */
    private boolean completedQuest(UUID playerId, String questId) {
        return state(playerId, questId).map(PlayerQuestState::status)
                .filter(QuestStatus.COMPLETED::equals)
                .isPresent();
    }

    /**
     * Blank and blocked entries are audited and skipped. The rest get {player} and {uuid} filled
     * in, lose one leading slash and run as the console sender, and the executed text is redacted
     * before auditing.
     */
    private void dispatchCommands(Player player, List<String> commands, String source) {
        for (String command : commands) {
            if (command == null || command.isBlank() || settings.blockedRewardCommand(command)) {
                audit(player, "reward_command_blocked", source, SensitiveTextRedactor.redact(command));
                continue;
            }
            String rendered = command.replace("{player}", player.getName()).replace("{uuid}", player.getUniqueId().toString());
            String executable = rendered.startsWith("/") ? rendered.substring(1) : rendered;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), executable);
            audit(player, "reward_command", source, SensitiveTextRedactor.redact(executable));
        }
    }

    private int purchaseCount(UUID playerId, String rewardId) {
        int count = 0;
        for (PurchaseRecord purchase : data.purchases()) {
            if (purchase.playerId().equals(playerId) && purchase.rewardId().equals(rewardId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns 0 when the player never bought the reward, which the cooldown check treats as long
     * past.
     */
    private long latestPurchaseMillis(UUID playerId, String rewardId) {
        long latest = 0L;
        for (PurchaseRecord purchase : data.purchases()) {
            if (purchase.playerId().equals(playerId) && purchase.rewardId().equals(rewardId)) {
                latest = Math.max(latest, purchase.purchasedMillis());
            }
        }
        return latest;
    }

    /**
     * Console and other non-player senders get a null actor id but keep their sender name.
     */
    public void audit(CommandSender actor, String action, String target, String detail) {
        UUID actorId = actor instanceof Player player ? player.getUniqueId() : null;
        audit(actorId, actor.getName(), action, target, detail);
    }

    /**
     * A null actor id is recorded as system; otherwise the online name, or the UUID text when the
     * player is offline.
     */
    private void audit(UUID actorId, String action, String target, String detail) {
        audit(actorId, actorId == null ? "system" : actorName(actorId), action, target, detail);
    }

    /**
     * The detail is redacted, then action, target and detail are cut to 64, 191 and 1000
     * characters; the log keeps at most 10,000 records by dropping the oldest first.
     */
    private void audit(UUID actorId, String actorName, String action, String target, String detail) {
        data.audits().add(new QuestAuditRecord(UUID.randomUUID(), actorId, actorName == null ? "" : actorName,
                trim(action, 64), trim(target, 191), trim(SensitiveTextRedactor.redact(detail), 1000), System.currentTimeMillis()));
        while (data.audits().size() > 10000) {
            data.audits().removeFirst();
        }
    }

    private String actorName(UUID actorId) {
        Player player = Bukkit.getPlayer(actorId);
        return player == null ? actorId.toString() : player.getName();
    }

    /**
     * Each lookup checks the settings toggle and whether the plugin is enabled before asking the
     * services manager, and null means the integration is off; nothing is cached, so a plugin
     * enabled later is found on the next call.
     */
    private ThunderPermsApi thunderPerms() {
        if (!settings.integrations().thunderPerms() || !Bukkit.getPluginManager().isPluginEnabled("ThunderPerms")) {
            return null;
        }
        RegisteredServiceProvider<ThunderPermsApi> provider = Bukkit.getServicesManager().getRegistration(ThunderPermsApi.class);
        return provider == null ? null : provider.getProvider();
    }

    private StormPartyApi stormParty() {
        if (!settings.integrations().stormParty() || !Bukkit.getPluginManager().isPluginEnabled("StormParty")) {
            return null;
        }
        RegisteredServiceProvider<StormPartyApi> provider = Bukkit.getServicesManager().getRegistration(StormPartyApi.class);
        return provider == null ? null : provider.getProvider();
    }

    /**
     * This lookup has no settings toggle; only the plugin's enabled state and its registration
     * matter.
     */
    private NpcsApi npcs() {
        if (!Bukkit.getPluginManager().isPluginEnabled("NPCs")) {
            return null;
        }
        RegisteredServiceProvider<NpcsApi> provider = Bukkit.getServicesManager().getRegistration(NpcsApi.class);
        return provider == null ? null : provider.getProvider();
    }

    private StormEconomyApi stormEconomy() {
        if (!settings.integrations().stormEconomy() || !Bukkit.getPluginManager().isPluginEnabled("StormEconomy")) {
            return null;
        }
        RegisteredServiceProvider<StormEconomyApi> provider = Bukkit.getServicesManager().getRegistration(StormEconomyApi.class);
        return provider == null ? null : provider.getProvider();
    }

    private StormMmoApi stormMmo() {
        if (!settings.integrations().stormMmo() || !Bukkit.getPluginManager().isPluginEnabled("StormMMO")) {
            return null;
        }
        RegisteredServiceProvider<StormMmoApi> provider = Bukkit.getServicesManager().getRegistration(StormMmoApi.class);
        return provider == null ? null : provider.getProvider();
    }

    private AlignmentsApi alignments() {
        if (!settings.integrations().alignments() || !Bukkit.getPluginManager().isPluginEnabled("Alignments")) {
            return null;
        }
        RegisteredServiceProvider<AlignmentsApi> provider = Bukkit.getServicesManager().getRegistration(AlignmentsApi.class);
        return provider == null ? null : provider.getProvider();
    }

    /**
     * Skipped entirely when event emission is off. A listener throwing a RuntimeException is
     * logged and swallowed, so it cannot abort the quest action that fired the event.
     */
    private void emit(Event event) {
        if (!settings.integrations().emitBukkitEvents()) {
            return;
        }
        try {
            Bukkit.getPluginManager().callEvent(event);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "StormQuests event listener failed for " + event.getEventName(), exception);
        }
    }

    /**
     * Null becomes empty; longer text is cut at maxLength with no marker.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Null or blank targets become *; others are trimmed and lowercased with Locale.ROOT so the
     * result never depends on the server locale.
     */
    public static String normalizeTarget(String raw) {
        return raw == null || raw.isBlank() ? "*" : raw.trim().toLowerCase(Locale.ROOT);
    }
}
