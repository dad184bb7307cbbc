/*
 * Tracks pairs of eligible players who stay near each other or share activities, builds trust
 * between them, and gives each player a buff that depends on how many trusted teammates are
 * nearby. onEnable loads settings, creates the tracker and storage, loads saved pairs, and
 * registers the API service, listener and command. It then starts a repeating scan task and, when
 * the persistence mode is persistent, a repeating save task. Each scan groups players by world
 * into square spatial buckets, records proximity for close pairs, decays the tracker, then
 * computes, applies and displays a buff per player. Three per-player maps cache scan output and
 * are dropped whenever the tracker loses pairs, players leave, or settings reload.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Paper entry point and wiring point for Teamwork.
 */
public final class TeamworkPlugin extends JavaPlugin implements TeamworkApi {
    /**
     * Pattern "0.#" prints at most one decimal and drops a trailing zero, so 0.1 * 100.0
     * (10.000000000000002) prints as "10" and 0.125 * 100.0 prints as "12.5".
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.#");

    /**
     * settings, tracker and storage are only set in onEnable; most public methods dereference them
     * without a null check and so need onEnable to have run.
     */
    private TeamworkSettings settings;
    private TeamworkTracker tracker;
    /**
     * storage and settings are rebuilt on reload, while the tracker instance is kept so pair
     * history survives a reload.
     */
    private TeamworkStorage storage;

    /**
     * Latest scan result per eligible player; entries for players missing from a scan are trimmed
     * at the end of scanAndApplyBuffs.
     */
    private final Map<UUID, TeamworkBuff> activeBuffs = new HashMap<>();
    /**
     * Buff last sent to each player's action bar, compared against when actionbarOnlyOnChange is
     * set.
     */
    private final Map<UUID, TeamworkBuff> lastDisplayedBuffs = new HashMap<>();
    /**
     * Amplifier of the Haste effect this plugin last applied per player, used to tell its own
     * effect from one granted elsewhere.
     */
    private final Map<UUID, Integer> teamworkHasteAmplifiers = new HashMap<>();
    private final PlacedBlockTracker placedBlockTracker = new PlacedBlockTracker();
    private final MobActivityTracker mobActivityTracker = new MobActivityTracker();

    /**
     * Task handles are null while stopped; the stop methods null them so start and stop can be
     * repeated on reload.
     */
    private BukkitTask scanTask;
    private BukkitTask persistenceTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when the data folder has none, so existing edits are
        // kept.
        saveDefaultConfig();

        settings = TeamworkSettings.fromConfig(getConfig(), getLogger());
        tracker = new TeamworkTracker(System::currentTimeMillis, settings.tuning());
        storage = new TeamworkStorage(getDataFolder(), settings.persistenceFileName(), settings.storage(), getLogger());
        // Must run after tracker and storage exist and before the tasks start, so the first scan
        // already sees saved pairs.
        loadPersistentData();

        // Exposes this instance as the TeamworkApi service; onDisable unregisters every service
        // this plugin registered.
        getServer().getServicesManager().register(TeamworkApi.class, this, this, ServicePriority.Highest);
        getServer().getPluginManager().registerEvents(new TeamworkListener(this), this);

        TeamworkCommand command = new TeamworkCommand(this);
        PluginCommand pluginCommand = getCommand("teamwork");
        // Fails enabling outright rather than running without a command.
        if (pluginCommand == null) {
            throw new IllegalStateException("Command 'teamwork' is missing from plugin.yml.");
        }
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);

        startScanTask();
        startPersistenceTask();
        getLogger().info("Teamwork enabled.");
    }

    @Override
    public void onDisable() {
        // Tasks are stopped before the final save so no scan or scheduled save runs after shutdown
        // has begun.
        stopScanTask();
        stopPersistenceTask();
        // savePersistentDataNow reports success when persistence is off or enabling never got far
        // enough to create the tracker or storage, so only a real write failure is logged here.
        if (!savePersistentDataNow()) {
            getLogger().severe("Teamwork could not save persistent pair data during shutdown. "
                    + "Check storage settings before stopping again.");
        }
        // tracker can still be null if onEnable threw while reading settings.
        if (tracker != null) {
            tracker.clear();
        }
        activeBuffs.clear();
        lastDisplayedBuffs.clear();
        teamworkHasteAmplifiers.clear();
        placedBlockTracker.clear();
        mobActivityTracker.clear();
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("Teamwork disabled.");
    }

    /** @return settings currently in use. */
    public TeamworkSettings settings() {
        return settings;
    }

    /** @return the pair tracker. */
    public TeamworkTracker tracker() {
        return tracker;
    }

    /** @return current active buff snapshot for a player. */
    public TeamworkBuff activeBuff(UUID playerId) {
        // Players with no cached scan result get a fresh default snapshot instead of null, so
        // callers such as activeTrustedTeammateCount can read fields directly.
        return activeBuffs.getOrDefault(playerId, new TeamworkBuff(0, 0.0, -1));
    }

    @Override
    public int activeTrustedTeammateCount(UUID playerId) {
        return activeBuff(playerId).trustedTeammates();
    }

    /** @return number of normalized player pairs currently stored by the tracker. */
    public int trackedPairCount() {
        return tracker.trackedPairs();
    }

    /** @return number of players that received a scan result during the latest scan cycle. */
    public int activeBuffCount() {
        return activeBuffs.size();
    }

    @Override
    public int trustScore(UUID firstPlayerId, UUID secondPlayerId) {
        return tracker.trustScore(firstPlayerId, secondPlayerId);
    }

    @Override
    public boolean isConflictBlocked(UUID firstPlayerId, UUID secondPlayerId) {
        return tracker.isConflictBlocked(firstPlayerId, secondPlayerId);
    }

    @Override
    public Optional<TeamworkPairView> pairView(UUID firstPlayerId, UUID secondPlayerId) {
        return tracker.pairView(firstPlayerId, secondPlayerId);
    }

    @Override
    public List<TeamworkPairView> topPairs(int limit) {
        return tracker.topPairs(limit);
    }

    /** Prunes pairs immediately and clears cached buff state when any pair was removed. */
    public TeamworkPruneResult prunePairs() {
        // Caches are only cleared when pairs were actually removed; the next scan rebuilds them.
        // Clearing the Haste map also means an existing Haste effect is then treated as external
        // by applyPotionBuff.
        TeamworkPruneResult result = tracker.pruneNow();
        if (result.removedPairs() > 0) {
            activeBuffs.clear();
            lastDisplayedBuffs.clear();
            teamworkHasteAmplifiers.clear();
        }
        return result;
    }

    /** Removes cooperation history for one pair. */
    public boolean resetPair(UUID firstPlayerId, UUID secondPlayerId) {
        // On success both players lose their cached buff, display and Haste entries, so the next
        // scan recomputes them from scratch.
        boolean removed = tracker.removePair(firstPlayerId, secondPlayerId);
        if (removed) {
            activeBuffs.remove(firstPlayerId);
            activeBuffs.remove(secondPlayerId);
            lastDisplayedBuffs.remove(firstPlayerId);
            lastDisplayedBuffs.remove(secondPlayerId);
            teamworkHasteAmplifiers.remove(firstPlayerId);
            teamworkHasteAmplifiers.remove(secondPlayerId);
        }
        return removed;
    }

    /** Reloads config values, flushes persistence and restarts periodic tasks. */
    public boolean reloadTeamwork() {
        // Saving comes first; on failure the old settings, storage and tasks stay in place
        // untouched.
        if (!savePersistentDataNow()) {
            getLogger().severe("Teamwork reload aborted because persistent pair data could not be saved.");
            return false;
        }
        reloadConfig();
        settings = TeamworkSettings.fromConfig(getConfig(), getLogger());
        storage = new TeamworkStorage(getDataFolder(), settings.persistenceFileName(), settings.storage(), getLogger());
        // The kept tracker takes the new tuning, so existing pairs are rescored under the new
        // values.
        tracker.setTuning(settings.tuning());
        // teamworkHasteAmplifiers is kept here, so Haste already applied still counts as this
        // plugin's own after the reload.
        activeBuffs.clear();
        lastDisplayedBuffs.clear();
        mobActivityTracker.clear();
        // Tasks are restarted so new scan and save intervals apply; the save task only comes back
        // if the new mode is persistent.
        stopScanTask();
        stopPersistenceTask();
        startScanTask();
        startPersistenceTask();
        return true;
    }

    public boolean persistenceEnabled() {
        return settings.persistenceMode().persistent();
    }

    /** Saves current pair snapshots synchronously when persistence is enabled. */
    public boolean savePersistentDataNow() {
        // Nothing to save counts as success; otherwise the result of the storage write is
        // returned.
        if (settings == null || tracker == null || storage == null || !settings.persistenceMode().persistent()) {
            return true;
        }
        return storage.save(tracker.snapshots());
    }

    /** Writes a backup of the current pair snapshots. */
    public Optional<File> backupPairData() {
        // No persistence-mode check here, so a backup is written even in memory-only mode.
        if (tracker == null || storage == null) {
            return Optional.empty();
        }
        return storage.backup(tracker.snapshots());
    }

    @Override
    public String persistenceDescription() {
        if (!settings.persistenceMode().persistent()) {
            return "MEMORY_ONLY (not saved on restart)";
        }
        return settings.persistenceMode() + " - " + storage.description();
    }

    @Override
    public boolean persistenceHealthy() {
        return !settings.persistenceMode().persistent() || storage.healthy();
    }

    public Optional<String> persistenceIssue() {
        if (!settings.persistenceMode().persistent()) {
            return Optional.empty();
        }
        return storage.lastFailureMessage();
    }

    /** Records a conflict between two eligible players and drops their cached buffs. */
    public void recordConflict(Player firstPlayer, Player secondPlayer) {
        // Both players must be eligible and the feature enabled, otherwise the conflict is
        // ignored.
        if (!settings.enabled() || !isEligibleParticipant(firstPlayer) || !isEligibleParticipant(secondPlayer)) {
            return;
        }
        tracker.recordConflict(firstPlayer.getUniqueId(), secondPlayer.getUniqueId());
        // Until the next scan, activeBuff returns the default snapshot for both players.
        activeBuffs.remove(firstPlayer.getUniqueId());
        activeBuffs.remove(secondPlayer.getUniqueId());
    }

    public void recordBlockPlaced(Block block) {
        // Placed blocks are only remembered when such breaks are ignored, capped by
        // maxTrackedPlayerPlacedBlocks.
        if (settings.ignorePlayerPlacedBlockBreaks()) {
            placedBlockTracker.recordPlaced(
                    BlockKey.fromBlock(block),
                    System.currentTimeMillis(),
                    settings.maxTrackedPlayerPlacedBlocks());
        }
    }

    public void recordBlockBreak(Player actor, Block block) {
        // A break of a remembered placed block consumes that record and earns nothing, so placing
        // and breaking the same block cannot farm activity score.
        if (settings.ignorePlayerPlacedBlockBreaks()
                && placedBlockTracker.removeIfPlaced(BlockKey.fromBlock(block))) {
            return;
        }
        // Any other break is credited as the activity its block type classifies to.
        recordActivity(actor, BlockActivityClassifier.classify(block.getType()));
    }

    public void recordHostileActivity(Player actor, Entity hostile, TeamworkActivity activity) {
        // Only HOSTILE_HIT is rate-limited per mob through its UUID and the per-mob cooldown;
        // other hostile activities always reach recordActivity.
        if (activity == TeamworkActivity.HOSTILE_HIT
                && !mobActivityTracker.tryAcquire(
                        hostile.getUniqueId(),
                        settings.perMobActivityCooldownMillis(),
                        System.currentTimeMillis())) {
            return;
        }
        recordActivity(actor, activity);
    }

    /**
     * Credits the configured activity score from the actor to eligible players nearby.
     */
    public void recordActivity(Player actor, TeamworkActivity activity) {
        // Creative actors are additionally filtered by isEligibleForActivity when
        // ignoreCreativeActivity is set.
        if (!settings.enabled() || !settings.activitiesEnabled() || !isEligibleForActivity(actor)) {
            return;
        }
        int score = settings.activityScore(activity);
        // A score of zero or less disables that activity entirely.
        if (score <= 0) {
            return;
        }
        // Recipient collection also records proximity for recipients inside the tracking radius;
        // the tracker receives maxActivityRecipients as a cap.
        tracker.recordActivity(
                actor.getUniqueId(),
                activityRecipientIds(actor),
                score,
                settings.maxActivityRecipients());
    }

    public void removePlayer(UUID playerId) {
        // Tracker state is deactivated rather than removed, while all per-player caches for this
        // player are dropped.
        tracker.deactivatePlayer(playerId);
        activeBuffs.remove(playerId);
        lastDisplayedBuffs.remove(playerId);
        teamworkHasteAmplifiers.remove(playerId);
    }

    List<UUID> currentTrustedTeammates(Player player) {
        // Uses the drop radius and passes false for recording, so querying trusted teammates never
        // changes trust.
        return tracker.trustedNearbyTeammates(player.getUniqueId(), nearbyPlayerIds(player, false, true));
    }

    /** @return true when the player passes fixed safety filters and dynamic metadata checks. */
    boolean isEligibleParticipant(Player player) {
        // Checks run cheapest first: online state and world allow-list, then dead, spectator and
        // creative filters, then metadata lookups.
        if (!player.isOnline() || !settings.worldAllowed(player.getWorld().getName())) {
            return false;
        }
        if (settings.ignoreDead() && player.isDead()) {
            return false;
        }
        if (settings.ignoreSpectator() && player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        if (settings.ignoreCreative() && player.getGameMode() == GameMode.CREATIVE) {
            return false;
        }
        // AFK and vanished flags are read from metadata under both a lowercase and a capitalised
        // key; any truthy value under either excludes the player.
        if (settings.ignoreAfkMetadata() && hasTruthyMetadata(player, "afk", "AFK")) {
            return false;
        }
        if (settings.ignoreVanishedMetadata() && hasTruthyMetadata(player, "vanished", "Vanished")) {
            return false;
        }
        return true;
    }

    private void startScanTask() {
        // Runs on the main thread with both first delay and period set to scanIntervalTicks.
        scanTask = getServer().getScheduler().runTaskTimer(
                this,
                this::scanAndApplyBuffs,
                settings.scanIntervalTicks(),
                settings.scanIntervalTicks());
    }

    private void stopScanTask() {
        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }
    }

    private void startPersistenceTask() {
        // Memory-only mode has no save task; data lives only until shutdown.
        if (!settings.persistenceMode().persistent()) {
            return;
        }
        persistenceTask = getServer().getScheduler().runTaskTimer(
                this,
                this::savePersistentData,
                settings.persistenceSaveIntervalTicks(),
                settings.persistenceSaveIntervalTicks());
    }

    private void stopPersistenceTask() {
        if (persistenceTask != null) {
            persistenceTask.cancel();
            persistenceTask = null;
        }
    }

    private void loadPersistentData() {
        if (!settings.persistenceMode().persistent()) {
            return;
        }
        // Converts ticks to milliseconds at 50 ms per tick with a 50 ms floor; 40 ticks gives 2000
        // ms, 0 ticks gives 50 ms.
        long scanIntervalMillis = Math.max(50L, settings.scanIntervalTicks() * 50L);
        tracker.loadSnapshots(storage.load(
                settings.tuning(),
                scanIntervalMillis,
                System.currentTimeMillis()));
    }

    private void savePersistentData() {
        // A failed periodic save is only logged; data stays in the tracker for the next attempt.
        if (!savePersistentDataNow()) {
            getLogger().warning("Teamwork persistent pair data save failed; the next scheduled save will retry.");
        }
    }

    /** Spatial scan around every eligible player; only same-world candidates in adjacent buckets are compared. */
    private void scanAndApplyBuffs() {
        // When disabled, cached buffs are dropped but Haste already applied stays on players until
        // it expires.
        if (!settings.enabled()) {
            activeBuffs.clear();
            lastDisplayedBuffs.clear();
            return;
        }

        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isEligibleParticipant(player)) {
                players.add(player);
            }
        }

        // Every eligible player gets an empty list up front, so scanBucketPairs can add to both
        // sides without null checks.
        Map<UUID, List<UUID>> nearbyPlayersByPlayer = new HashMap<>();
        for (Player player : players) {
            nearbyPlayersByPlayer.put(player.getUniqueId(), new ArrayList<>());
        }

        // Grouping by world keeps cross-world pairs from ever being compared.
        Map<World, List<Player>> playersByWorld = new HashMap<>();
        players.forEach(player -> playersByWorld.computeIfAbsent(player.getWorld(), ignored -> new ArrayList<>())
                .add(player));
        playersByWorld.values()
                .forEach(worldPlayers -> scanWorldPlayers(worldPlayers, nearbyPlayersByPlayer));
        // Decay and pruning run after this cycle's proximity is recorded and before trust is
        // queried, so pairs seen together this scan are already credited.
        tracker.decayAndPrune();

        Set<UUID> activePlayerIds = new HashSet<>();
        for (Player player : players) {
            activePlayerIds.add(player.getUniqueId());
            // Only players inside the drop radius this scan are candidates; the tracker decides
            // which of them are trusted.
            List<UUID> trustedTeammates = tracker.trustedNearbyTeammates(
                    player.getUniqueId(),
                    nearbyPlayersByPlayer.getOrDefault(player.getUniqueId(), List.of()));
            TeamworkBuff buff = TeamworkBuffCalculator.calculate(trustedTeammates.size(), settings.buffTuning());
            activeBuffs.put(player.getUniqueId(), buff);

            // Integration events fire only for players with at least one trusted teammate.
            if (settings.emitIntegrationEvents() && buff.trustedTeammates() > 0) {
                getServer().getPluginManager().callEvent(new TeamworkCooperationEvent(player, trustedTeammates, buff));
            }

            applyPotionBuff(player, buff);
            sendActionbar(player, buff);
        }

        // Removes cache entries for players who went offline or became ineligible since the last
        // scan.
        activeBuffs.keySet().removeIf(playerId -> !activePlayerIds.contains(playerId));
        lastDisplayedBuffs.keySet().removeIf(playerId -> !activePlayerIds.contains(playerId));
        teamworkHasteAmplifiers.keySet().removeIf(playerId -> !activePlayerIds.contains(playerId));
    }

    private void scanWorldPlayers(List<Player> worldPlayers, Map<UUID, List<UUID>> nearbyPlayersByPlayer) {
        // Fewer than two players in a world means no pairs to compare.
        if (worldPlayers.size() < 2) {
            return;
        }
        Map<PlayerBucket, List<Player>> buckets = new HashMap<>();
        for (Player player : worldPlayers) {
            buckets.computeIfAbsent(bucket(player), ignored -> new ArrayList<>()).add(player);
        }

        // Neighbour range covers the drop radius in bucket units, at least one; a 24-block drop
        // radius with 16-block buckets gives ceil(1.5) = 2, so a 5 by 5 grid of buckets is checked
        // around each bucket.
        int neighborRange = Math.max(1, (int) Math.ceil(settings.dropRadiusBlocks()
                / settings.spatialBucketSizeBlocks()));
        // Shared across all buckets and offsets, so a pair key already handled from another bucket
        // combination is skipped.
        Set<TeamworkPairKey> processedPairs = new HashSet<>();
        for (Map.Entry<PlayerBucket, List<Player>> entry : buckets.entrySet()) {
            PlayerBucket bucket = entry.getKey();
            for (int dx = -neighborRange; dx <= neighborRange; dx++) {
                for (int dz = -neighborRange; dz <= neighborRange; dz++) {
                    List<Player> candidates = buckets.get(new PlayerBucket(bucket.x() + dx, bucket.z() + dz));
                    if (candidates != null) {
                        scanBucketPairs(entry.getValue(), candidates, processedPairs, nearbyPlayersByPlayer);
                    }
                }
            }
        }
    }

    private void scanBucketPairs(
            List<Player> firstPlayers,
            List<Player> secondPlayers,
            Set<TeamworkPairKey> processedPairs,
            Map<UUID, List<UUID>> nearbyPlayersByPlayer) {
        for (Player firstPlayer : firstPlayers) {
            for (Player secondPlayer : secondPlayers) {
                // Needed because a bucket is also its own neighbour at offset 0,0, so a player
                // meets itself.
                if (firstPlayer.getUniqueId().equals(secondPlayer.getUniqueId())) {
                    continue;
                }
                TeamworkPairKey pairKey = new TeamworkPairKey(firstPlayer.getUniqueId(), secondPlayer.getUniqueId());
                if (!processedPairs.add(pairKey)) {
                    continue;
                }
                // Within the tracking radius a pair builds trust; within only the drop radius it
                // still counts as nearby, so trust can keep a buff active without growing.
                boolean withinTrackingRadius = withinRadius(
                        firstPlayer, secondPlayer, settings.radiusSquared());
                boolean withinDropRadius = withinTrackingRadius
                        || withinRadius(firstPlayer, secondPlayer, settings.dropRadiusSquared());
                if (!withinDropRadius) {
                    continue;
                }
                if (withinTrackingRadius) {
                    tracker.recordProximity(firstPlayer.getUniqueId(), secondPlayer.getUniqueId());
                }
                // Both directions are added, since each pair is handled only once.
                nearbyPlayersByPlayer.get(firstPlayer.getUniqueId()).add(secondPlayer.getUniqueId());
                nearbyPlayersByPlayer.get(secondPlayer.getUniqueId()).add(firstPlayer.getUniqueId());
            }
        }
    }

    /**
     * Floor keeps negative coordinates in the right bucket: x = -0.5 with size 16 gives bucket -1,
     * where a plain cast would give 0.
     */
    private PlayerBucket bucket(Player player) {
        Location location = player.getLocation();
        double size = settings.spatialBucketSizeBlocks();
        return new PlayerBucket(
                (int) Math.floor(location.getX() / size),
                (int) Math.floor(location.getZ() / size));
    }

    /**
     * Every eligible same-world player except the actor is considered; with
     * useTrackingRadiusForActivities off, all of them receive credit regardless of distance,
     * though proximity is still recorded only inside the tracking radius.
     */
    private Collection<UUID> activityRecipientIds(Player actor) {
        List<UUID> recipientIds = new ArrayList<>();
        for (Player candidate : Bukkit.getOnlinePlayers()) {
            if (candidate.getUniqueId().equals(actor.getUniqueId())
                    || !isEligibleParticipant(candidate)
                    || !sameWorld(actor, candidate)) {
                continue;
            }
            boolean withinTrackingRadius = withinRadius(
                    actor, candidate, settings.radiusSquared());
            if (withinTrackingRadius) {
                tracker.recordProximity(actor.getUniqueId(), candidate.getUniqueId());
            }
            if (withinTrackingRadius || !settings.useTrackingRadiusForActivities()) {
                recipientIds.add(candidate.getUniqueId());
            }
        }
        return recipientIds;
    }

    /**
     * Candidates are filtered by drop or tracking radius depending on useDropRadius; proximity is
     * recorded only when requested and only inside the tracking radius.
     */
    private List<UUID> nearbyPlayerIds(Player player, boolean recordProximity, boolean useDropRadius) {
        List<UUID> nearbyPlayerIds = new ArrayList<>();
        for (Player candidate : Bukkit.getOnlinePlayers()) {
            if (candidate.getUniqueId().equals(player.getUniqueId())
                    || !isEligibleParticipant(candidate)
                    || !sameWorld(player, candidate)
                    || !withinRadius(player, candidate, useDropRadius
                            ? settings.dropRadiusSquared()
                            : settings.radiusSquared())) {
                continue;
            }
            if (recordProximity && withinRadius(player, candidate, settings.radiusSquared())) {
                tracker.recordProximity(player.getUniqueId(), candidate.getUniqueId());
            }
            nearbyPlayerIds.add(candidate.getUniqueId());
        }
        return nearbyPlayerIds;
    }

    private void applyPotionBuff(Player player, TeamworkBuff buff) {
        // Losing the buff only forgets the tracked amplifier; an existing Haste effect is left to
        // run out on its own duration.
        if (!buff.hasHaste()) {
            teamworkHasteAmplifiers.remove(player.getUniqueId());
            return;
        }

        PotionEffect currentHaste = player.getPotionEffect(PotionEffectType.HASTE);
        Integer trackedAmplifier = teamworkHasteAmplifiers.get(player.getUniqueId());
        // An effect whose amplifier equals the one this plugin last applied is treated as the
        // plugin's own.
        boolean currentLooksLikeTeamwork = currentHaste != null
                && trackedAmplifier != null
                && currentHaste.getAmplifier() == trackedAmplifier;

        if (currentHaste != null) {
            boolean protectExternalEffects = settings.buffTuning().hasteProtectExternalEffects();
            // With protection on, an external effect is kept when it is at least as strong, or
            // whenever upgrades are disallowed; external Haste II (amplifier 1) stays when the
            // buff gives amplifier 0.
            if (protectExternalEffects && !currentLooksLikeTeamwork
                    && (currentHaste.getAmplifier() >= buff.hasteAmplifier()
                    || !settings.buffTuning().hasteUpgradeExternalEffects())) {
                return;
            }
            // Never downgrade an already-active stronger effect.
            if (currentHaste.getAmplifier() > buff.hasteAmplifier()) {
                return;
            }
            // Skip refreshing a same-level effect that still has enough duration left.
            if (currentHaste.getAmplifier() == buff.hasteAmplifier()
                    && currentHaste.getDuration() > settings.scanIntervalTicks() + 20) {
                return;
            }
        }

        player.addPotionEffect(new PotionEffect(
                PotionEffectType.HASTE,
                settings.hasteDurationTicks(),
                buff.hasteAmplifier(),
                settings.hasteAmbient(),
                settings.hasteParticles(),
                settings.hasteIcon()));
        // Remembered so the next scan recognises this effect as the plugin's own.
        teamworkHasteAmplifiers.put(player.getUniqueId(), buff.hasteAmplifier());
    }

    private void sendActionbar(Player player, TeamworkBuff buff) {
        // Dropping the display record ensures the bar is shown again when teammates return, even
        // in only-on-change mode.
        if (!settings.actionbarEnabled() || buff.trustedTeammates() <= 0) {
            lastDisplayedBuffs.remove(player.getUniqueId());
            return;
        }
        // Skips resending when the buff equals the one last displayed.
        if (settings.actionbarOnlyOnChange() && buff.equals(lastDisplayedBuffs.get(player.getUniqueId()))) {
            return;
        }
        player.sendActionBar(Component.text(formatActionbar(buff), settings.actionbarColor()));
        lastDisplayedBuffs.put(player.getUniqueId(), buff);
    }

    private String formatActionbar(TeamworkBuff buff) {
        // Haste level is shown one-based: amplifier 1 prints "2", and no Haste prints "0"; a
        // reduction of 0.15 prints "15" as its percent.
        return settings.actionbarText()
                .replace("{teammates}", Integer.toString(buff.trustedTeammates()))
                .replace("{damage_reduction}", Double.toString(buff.damageReduction()))
                .replace("{damage_reduction_percent}",
                        PERCENT_FORMAT.format(buff.damageReduction() * 100.0))
                .replace("{haste_level}", buff.hasHaste() ? Integer.toString(buff.hasteAmplifier() + 1) : "0");
    }

    private boolean sameWorld(Player firstPlayer, Player secondPlayer) {
        World firstWorld = firstPlayer.getWorld();
        return firstWorld.equals(secondPlayer.getWorld());
    }

    /**
     * Callers ensure both players share a world. Vertical distance is checked first, then optional
     * line of sight in both directions, then horizontal distance on X and Z only.
     */
    private boolean withinRadius(Player firstPlayer, Player secondPlayer, double radiusSquared) {
        Location firstLocation = firstPlayer.getLocation();
        Location secondLocation = secondPlayer.getLocation();
        if (Math.abs(firstLocation.getY() - secondLocation.getY()) > settings.verticalLimitBlocks()) {
            return false;
        }
        if (settings.requireLineOfSight()
                && (!firstPlayer.hasLineOfSight(secondPlayer) || !secondPlayer.hasLineOfSight(firstPlayer))) {
            return false;
        }
        double deltaX = firstLocation.getX() - secondLocation.getX();
        double deltaZ = firstLocation.getZ() - secondLocation.getZ();
        // Compares squared distances to avoid a square root; with radiusSquared 100, offsets dx 6
        // and dz 8 give 100 and still count as inside.
        return deltaX * deltaX + deltaZ * deltaZ <= radiusSquared;
    }

    private boolean isEligibleForActivity(Player actor) {
        // Adds the creative-activity filter on top of the general eligibility checks.
        return isEligibleParticipant(actor)
                && (!settings.ignoreCreativeActivity() || actor.getGameMode() != GameMode.CREATIVE);
    }

    private boolean hasTruthyMetadata(Player player, String... keys) {
        for (String key : keys) {
            for (MetadataValue metadataValue : player.getMetadata(key)) {
                // Any single true value under any listed key is enough.
                if (metadataValue.asBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bucket coordinates in units of spatialBucketSizeBlocks; record equality lets it serve as a
     * map key.
     */
    private record PlayerBucket(int x, int z) {}
}
