/*
 * Tracks which online players spend time near each other, turns the trust that builds up between
 * each pair into a per-player TeamworkBuff (a haste effect and an action-bar message), and offers
 * the data to other plugins as a registered TeamworkApi service. onEnable loads the merged config
 * and builds the settings, tracker and storage, restores saved pairs, registers the service,
 * listeners and command, and then starts a repeating scan and an optional save timer. Each scan
 * records proximity for pairs inside the tracking radius, builds per-player nearby lists inside
 * the drop radius, decays the tracker and then computes, applies and caches each player's buff.
 * Listener callbacks and the external API add activity score between an actor and nearby
 * recipients. The three per-player maps are caches that the scan rebuilds, and they are trimmed
 * whenever pairs are removed, players leave or settings reload.
 */
package dev.thunder.minecraftplugins.teamwork;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class TeamworkPlugin extends JavaPlugin implements TeamworkApi {
    /**
     * Keeps at most one decimal place, so a damage reduction of 0.125 shows as "12.5" and 0.25
     * shows as "25".
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.#");

    /**
     * Null until onEnable runs, and replaced on reload, which is why savePersistentDataNow checks
     * for null.
     */
    private TeamworkSettings settings;
    private TeamworkTracker tracker;
    /**
     * Replaced on reload while the tracker is kept, so pairs held in memory survive a config
     * reload.
     */
    private TeamworkStorage storage;
    /**
     * Holds the buff from the most recent scan for each eligible player; conflicts and resets
     * remove entries early, so readers see no buff until the next scan.
     */
    private final Map<UUID, TeamworkBuff> activeBuffs = new HashMap<>();
    /**
     * Holds the buff last shown on each player's action bar, so the only-on-change mode can skip
     * sending the same text again.
     */
    private final Map<UUID, TeamworkBuff> lastDisplayedBuffs = new HashMap<>();
    /**
     * Holds the haste amplifier this plugin last applied to each player, which lets
     * applyPotionBuff tell its own effect apart from one added elsewhere.
     */
    private final Map<UUID, Integer> teamworkHasteAmplifiers = new HashMap<>();
    private final PlacedBlockTracker placedBlockTracker = new PlacedBlockTracker();
    private final MobActivityTracker mobActivityTracker = new MobActivityTracker();
    /**
     * Both task handles are null whenever their timer is not running; the stop methods rely on
     * this.
     */
    private BukkitTask scanTask;
    private BukkitTask persistenceTask;

    @Override
    public void onEnable() {
        // The config has to be merged and loaded before settings are parsed from it.
        loadMergedConfig();
        settings = TeamworkSettings.fromConfig(getConfig(), getLogger());
        tracker = new TeamworkTracker(System::currentTimeMillis, settings.tuning());
        storage = new TeamworkStorage(
                getDataFolder(),
                settings.persistenceFileName(),
                settings.storage(),
                getLogger());
        // Needs settings, tracker and storage to be assigned, so it must come after the three
        // lines above.
        loadPersistentData();
        getServer().getServicesManager().register(TeamworkApi.class, this, this, ServicePriority.Highest);
        getServer().getPluginManager().registerEvents(new TeamworkListener(this), this);
        registerIntegrationListeners();

        TeamworkCommand command = new TeamworkCommand(this);
        PluginCommand pluginCommand = getCommand("teamwork");
        // Throwing here makes enabling fail outright rather than leaving the plugin without its
        // command.
        if (pluginCommand == null) {
            throw new IllegalStateException("Command 'teamwork' is missing from plugin.yml.");
        }
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);

        // Timers start last, so the first scan runs against fully built state.
        startScanTask();
        startPersistenceTask();
        getLogger().info("Teamwork enabled.");
    }

    @Override
    public void onDisable() {
        // Cancelling both timers before the final save means no scheduled save runs after it.
        stopScanTask();
        stopPersistenceTask();
        if (!savePersistentDataNow()) {
            getLogger().severe("Teamwork could not save persistent pair data during shutdown. "
                    + "Check storage settings before stopping again.");
        }
        // The tracker stays null if onEnable failed before creating it.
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

    public TeamworkSettings settings() {
        return settings;
    }

    public TeamworkTracker tracker() {
        return tracker;
    }

    /**
     * Players without a cached entry get a buff built from (0, 0.0, -1) instead of null;
     * activeTeamworkBuff returns an empty Optional in that case.
     */
    public TeamworkBuff activeBuff(UUID playerId) {
        return activeBuffs.getOrDefault(playerId, new TeamworkBuff(0, 0.0D, -1));
    }

    @Override
    public int activeTrustedTeammateCount(UUID playerId) {
        // Reads the cached scan result, so the count can lag behind movement by up to one scan
        // interval.
        return activeBuff(playerId).trustedTeammates();
    }

    /**
     * Unlike the count above, this works from current positions at call time, using the drop
     * radius and without recording proximity.
     */
    @Override
    public List<UUID> activeTrustedTeammateIds(UUID playerId) {
        Player player = getServer().getPlayer(playerId);
        if (player == null || !isEligibleParticipant(player)) {
            return List.of();
        }
        return currentTrustedTeammates(player);
    }

    @Override
    public Optional<TeamworkBuff> activeTeamworkBuff(UUID playerId) {
        return Optional.ofNullable(activeBuffs.get(playerId));
    }

    public int trackedPairCount() {
        return tracker.trackedPairs();
    }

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
    public int recordExternalActivity(UUID actorId, Collection<UUID> teammateIds, TeamworkActivity activity) {
        // Returns 0 when any gate fails: a feature switch is off, an argument is null, the
        // configured score is not positive, the actor is offline or ineligible, or no recipient
        // qualifies.
        if (!settings.enabled() || !settings.activitiesEnabled() || !settings.externalActivityApiEnabled()) {
            return 0;
        }
        if (actorId == null || teammateIds == null || activity == null) {
            return 0;
        }

        int score = settings.activityScore(activity);
        if (score <= 0) {
            return 0;
        }

        Player actor = getServer().getPlayer(actorId);
        if (actor == null || !isEligibleForActivity(actor)) {
            return 0;
        }
        // Recipients must be eligible, in the same world and inside the tracking radius, and the
        // list is capped at maxActivityRecipients.
        List<UUID> recipients = externalActivityRecipientIds(actor, teammateIds);
        if (recipients.isEmpty()) {
            return 0;
        }
        return tracker.recordActivity(
                actor.getUniqueId(),
                recipients,
                score,
                settings.maxActivityRecipients());
    }

    @Override
    public Optional<TeamworkPairView> pairView(UUID firstPlayerId, UUID secondPlayerId) {
        return tracker.pairView(firstPlayerId, secondPlayerId);
    }

    @Override
    public List<TeamworkPairView> topPairs(int limit) {
        return tracker.topPairs(limit);
    }

    /**
     * Any player's buff may depend on a removed pair, so every cache is cleared; the next scan
     * rebuilds them.
     */
    public TeamworkPruneResult prunePairs() {
        TeamworkPruneResult result = tracker.pruneNow();
        if (result.removedPairs() > 0) {
            activeBuffs.clear();
            lastDisplayedBuffs.clear();
            teamworkHasteAmplifiers.clear();
        }
        return result;
    }

    /**
     * Only the two players' cache entries are dropped, because no other player's buff uses this
     * pair.
     */
    public boolean resetPair(UUID firstPlayerId, UUID secondPlayerId) {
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

    public boolean reloadTeamwork() {
        // Saving happens first, with the old settings and storage, so data goes to the location it
        // came from; on failure the old settings and timers stay in place.
        if (!savePersistentDataNow()) {
            getLogger().severe("Teamwork reload aborted because persistent pair data could not be saved.");
            return false;
        }

        loadMergedConfig();
        settings = TeamworkSettings.fromConfig(getConfig(), getLogger());
        storage = new TeamworkStorage(
                getDataFolder(),
                settings.persistenceFileName(),
                settings.storage(),
                getLogger());
        // The tracker keeps its pairs and only takes the new tuning; persisted data is not read
        // again.
        tracker.setTuning(settings.tuning());
        activeBuffs.clear();
        lastDisplayedBuffs.clear();
        mobActivityTracker.clear();
        // Timers are restarted so that new scan and save intervals take effect.
        stopScanTask();
        stopPersistenceTask();
        startScanTask();
        startPersistenceTask();
        return true;
    }

    public boolean persistenceEnabled() {
        return settings.persistenceMode().persistent();
    }

    /**
     * Returns true when there is nothing to save, meaning memory-only mode or state not yet built,
     * so callers only treat a real storage failure as an error.
     */
    public boolean savePersistentDataNow() {
        if (settings == null || tracker == null || storage == null
                || !settings.persistenceMode().persistent()) {
            return true;
        }
        return storage.save(tracker.snapshots());
    }

    /**
     * Unlike savePersistentDataNow, this does not check the persistence mode before writing a
     * backup.
     */
    public Optional<File> backupPairData() {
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
        // Memory-only mode always counts as healthy because there is no storage to fail.
        return !settings.persistenceMode().persistent() || storage.healthy();
    }

    public Optional<String> persistenceIssue() {
        if (!settings.persistenceMode().persistent()) {
            return Optional.empty();
        }
        return storage.lastFailureMessage();
    }

    /**
     * Both players must be eligible. Their cached buffs are dropped right away, so API readers see
     * no buff until the next scan recomputes it.
     */
    public void recordConflict(Player firstPlayer, Player secondPlayer) {
        if (!settings.enabled()) {
            return;
        }
        if (!isEligibleParticipant(firstPlayer) || !isEligibleParticipant(secondPlayer)) {
            return;
        }

        tracker.recordConflict(firstPlayer.getUniqueId(), secondPlayer.getUniqueId());
        activeBuffs.remove(firstPlayer.getUniqueId());
        activeBuffs.remove(secondPlayer.getUniqueId());
    }

    /**
     * Placed blocks are only tracked while the ignore setting is on, and the tracker is capped at
     * maxTrackedPlayerPlacedBlocks entries.
     */
    public void recordBlockPlaced(Block block) {
        if (!settings.ignorePlayerPlacedBlockBreaks()) {
            return;
        }
        placedBlockTracker.recordPlaced(BlockKey.fromBlock(block), System.currentTimeMillis(), settings.maxTrackedPlayerPlacedBlocks());
    }

    public void recordBlockBreak(Player actor, Block block) {
        // Breaking a tracked player-placed block uses up its record and scores nothing; other
        // breaks are scored by the block's material.
        if (settings.ignorePlayerPlacedBlockBreaks() && placedBlockTracker.removeIfPlaced(BlockKey.fromBlock(block))) {
            return;
        }
        recordActivity(actor, BlockActivityClassifier.classify(block.getType()));
    }

    public void recordHostileActivity(Player actor, Entity hostile, TeamworkActivity activity) {
        // Only HOSTILE_HIT is rate-limited, once per mob per cooldown window; other activity
        // values pass straight through.
        if (activity == TeamworkActivity.HOSTILE_HIT
                && !mobActivityTracker.tryAcquire(hostile.getUniqueId(),
                settings.perMobActivityCooldownMillis(),
                System.currentTimeMillis())) {
            return;
        }
        recordActivity(actor, activity);
    }

    public void recordActivity(Player actor, TeamworkActivity activity) {
        if (!settings.enabled() || !settings.activitiesEnabled() || !isEligibleForActivity(actor)) {
            return;
        }

        int score = settings.activityScore(activity);
        if (score <= 0) {
            return;
        }
        // activityRecipientIds also records proximity as a side effect, so scoring an activity
        // strengthens pairs inside the tracking radius too.
        tracker.recordActivity(actor.getUniqueId(), activityRecipientIds(actor), score, settings.maxActivityRecipients());
    }

    /**
     * Marks the player inactive in the tracker and drops every cached entry for them.
     */
    public void removePlayer(UUID playerId) {
        tracker.deactivatePlayer(playerId);
        activeBuffs.remove(playerId);
        lastDisplayedBuffs.remove(playerId);
        teamworkHasteAmplifiers.remove(playerId);
    }

    /**
     * Uses the drop radius without recording proximity, which matches the nearby lists the scan
     * builds.
     */
    List<UUID> currentTrustedTeammates(Player player) {
        return tracker.trustedNearbyTeammates(
                player.getUniqueId(),
                nearbyPlayerIds(player, false, true));
    }

    /**
     * Each ignore setting is checked independently. The metadata checks accept either spelling of
     * the key, and any truthy value excludes the player.
     */
    boolean isEligibleParticipant(Player player) {
        if (!player.isOnline()) {
            return false;
        }
        if (!settings.worldAllowed(player.getWorld().getName())) {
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
        if (settings.ignoreAfkMetadata() && hasTruthyMetadata(player, "afk", "AFK")) {
            return false;
        }
        if (settings.ignoreVanishedMetadata() && hasTruthyMetadata(player, "vanished", "Vanished")) {
            return false;
        }
        return true;
    }

    private void startScanTask() {
        // The first run is delayed by one full interval, and later runs follow every interval
        // after that.
        scanTask = PluginSchedulers.runTimer(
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

    /**
     * Called only from onEnable, so reloads do not register this listener; Accolades must already
     * be enabled at that moment.
     */
    private void registerIntegrationListeners() {
        if (!settings.accoladesIntegrationEnabled() || !pluginEnabled("Accolades")) {
            return;
        }
        getServer().getPluginManager().registerEvents(new TeamworkAccoladesListener(this), this);
        getLogger().info("Teamwork integration listener registered for Accolades.");
    }

    private boolean pluginEnabled(String pluginName) {
        Plugin plugin = getServer().getPluginManager().getPlugin(pluginName);
        return plugin != null && plugin.isEnabled();
    }

    private void startPersistenceTask() {
        // In memory-only mode no save timer is created, so persistenceTask stays null.
        if (!settings.persistenceMode().persistent()) {
            return;
        }
        persistenceTask = PluginSchedulers.runTimer(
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
        // A tick lasts 50 ms, so 40 ticks gives 2000 ms; the floor keeps the value at least 50
        // even when the interval is 0.
        long scanIntervalMillis = Math.max(50L, settings.scanIntervalTicks() * 50L);
        tracker.loadSnapshots(storage.load(
                settings.tuning(),
                scanIntervalMillis,
                System.currentTimeMillis()));
    }

    private void savePersistentData() {
        // A failed timed save only logs a warning, and the next run tries again with the current
        // snapshots.
        if (!savePersistentDataNow()) {
            getLogger().warning("Teamwork persistent pair data save failed; "
                    + "the next scheduled save will retry.");
        }
    }

    private void scanAndApplyBuffs() {
        // When disabled, buffs and display state are dropped, but the haste amplifiers remain
        // until players leave the eligible set.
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

        // Every eligible player is given an empty list in advance, so scanBucketPairs can call get
        // without a null check and players with no neighbours still look up an empty list.
        Map<UUID, List<UUID>> nearbyPlayersByPlayer = new HashMap<>();
        for (Player player : players) {
            nearbyPlayersByPlayer.put(player.getUniqueId(), new ArrayList<>());
        }
        // Grouping by world means pairs are only ever formed between players in the same world.
        Map<World, List<Player>> playersByWorld = new HashMap<>();
        players.forEach(player ->
                playersByWorld.computeIfAbsent(player.getWorld(), ignored -> new ArrayList<>())
                        .add(player));
        playersByWorld.values().forEach(worldPlayers ->
                scanWorldPlayers(worldPlayers, nearbyPlayersByPlayer));
        // Decay runs after this scan's proximity has been recorded and before trust is read for
        // buffs.
        tracker.decayAndPrune();

        // Collects the ids seen in this scan, so the caches can then drop players who left or
        // became ineligible.
        Set<UUID> activePlayerIds = new HashSet<>();
        for (Player player : players) {
            activePlayerIds.add(player.getUniqueId());
            List<UUID> trustedTeammates = tracker.trustedNearbyTeammates(
                    player.getUniqueId(),
                    nearbyPlayersByPlayer.getOrDefault(player.getUniqueId(), List.of()));
            TeamworkBuff buff =
                    TeamworkBuffCalculator.calculate(trustedTeammates.size(), settings.buffTuning());
            activeBuffs.put(player.getUniqueId(), buff);
            // Integration events fire only for players with at least one trusted teammate.
            if (settings.emitIntegrationEvents() && buff.trustedTeammates() > 0) {
                getServer().getPluginManager().callEvent(
                        new TeamworkCooperationEvent(player, trustedTeammates, buff));
            }
            applyPotionBuff(player, buff);
            sendActionbar(player, buff);
        }

        // Trimming all three caches keeps them limited to players eligible in this scan.
        activeBuffs.keySet().removeIf(playerId -> !activePlayerIds.contains(playerId));
        lastDisplayedBuffs.keySet().removeIf(playerId -> !activePlayerIds.contains(playerId));
        teamworkHasteAmplifiers.keySet().removeIf(playerId -> !activePlayerIds.contains(playerId));
    }

    /**
     * Places players in square X/Z cells of spatialBucketSizeBlocks and compares each cell only
     * with cells within neighborRange. Drop radius 24 and cell size 16 give ceil(1.5) = 2, so a
     * 5x5 block of cells is searched. The minimum of 1 always includes adjacent cells. A world
     * with fewer than two players has no pairs to check.
     */
    private void scanWorldPlayers(List<Player> worldPlayers, Map<UUID, List<UUID>> nearbyPlayersByPlayer) {
        if (worldPlayers.size() < 2) {
            return;
        }

        Map<PlayerBucket, List<Player>> buckets = new HashMap<>();
        for (Player player : worldPlayers) {
            buckets.computeIfAbsent(bucket(player), ignored -> new ArrayList<>()).add(player);
        }

        int neighborRange = Math.max(1, (int) Math.ceil(settings.dropRadiusBlocks()
                / settings.spatialBucketSizeBlocks()));
        // Shared across all cell combinations in this world, so a pair key that was already
        // handled is skipped when it comes up again.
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
                // A cell is also compared with itself, so a player can meet their own entry here.
                if (firstPlayer.getUniqueId().equals(secondPlayer.getUniqueId())) {
                    continue;
                }
                TeamworkPairKey pairKey =
                        new TeamworkPairKey(firstPlayer.getUniqueId(), secondPlayer.getUniqueId());
                if (!processedPairs.add(pairKey)) {
                    continue;
                }

                boolean withinTrackingRadius =
                        withinRadius(firstPlayer, secondPlayer, settings.radiusSquared());
                // Being inside the tracking radius counts as inside the drop radius without a
                // second distance check.
                boolean withinDropRadius = withinTrackingRadius
                        || withinRadius(firstPlayer, secondPlayer, settings.dropRadiusSquared());
                if (!withinDropRadius) {
                    continue;
                }
                // Only pairs inside the tracking radius build trust. Pairs in the band out to the
                // drop radius still count as nearby, so an existing buff is kept instead of
                // dropping at once.
                if (withinTrackingRadius) {
                    tracker.recordProximity(firstPlayer.getUniqueId(), secondPlayer.getUniqueId());
                }
                // Both directions are added here because the pair is processed only once.
                nearbyPlayersByPlayer.get(firstPlayer.getUniqueId()).add(secondPlayer.getUniqueId());
                nearbyPlayersByPlayer.get(secondPlayer.getUniqueId()).add(firstPlayer.getUniqueId());
            }
        }
    }

    /**
     * Math.floor keeps negative coordinates in the right cell: x = -0.5 with size 16 gives
     * floor(-0.03125) = -1, whereas an int cast would give 0 and merge cells -1 and 0.
     */
    private PlayerBucket bucket(Player player) {
        Location location = player.getLocation();
        double size = settings.spatialBucketSizeBlocks();
        return new PlayerBucket(
                (int) Math.floor(location.getX() / size),
                (int) Math.floor(location.getZ() / size));
    }

    /**
     * Goes through every online player and records proximity for those inside the tracking radius.
     * If useTrackingRadiusForActivities is off, every eligible player in the same world becomes a
     * recipient at any distance; the cap is left to the tracker.
     */
    private Collection<UUID> activityRecipientIds(Player actor) {
        List<UUID> recipientIds = new ArrayList<>();
        for (Player candidate : Bukkit.getOnlinePlayers()) {
            if (candidate.getUniqueId().equals(actor.getUniqueId())
                    || !isEligibleParticipant(candidate)
                    || !sameWorld(actor, candidate)) {
                continue;
            }

            boolean withinTrackingRadius =
                    withinRadius(actor, candidate, settings.radiusSquared());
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
     * Skips null ids, the actor and duplicates. It always requires the tracking radius, whatever
     * useTrackingRadiusForActivities says, stops once maxActivityRecipients are collected and
     * returns an unmodifiable copy.
     */
    private List<UUID> externalActivityRecipientIds(Player actor, Collection<UUID> teammateIds) {
        List<UUID> recipientIds = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        for (UUID teammateId : teammateIds) {
            if (teammateId == null
                    || actor.getUniqueId().equals(teammateId)
                    || !seen.add(teammateId)) {
                continue;
            }
            Player candidate = getServer().getPlayer(teammateId);
            if (candidate == null
                    || !isEligibleParticipant(candidate)
                    || !sameWorld(actor, candidate)
                    || !withinRadius(actor, candidate, settings.radiusSquared())) {
                continue;
            }
            tracker.recordProximity(actor.getUniqueId(), candidate.getUniqueId());
            recipientIds.add(candidate.getUniqueId());
            if (recipientIds.size() >= settings.maxActivityRecipients()) {
                break;
            }
        }
        return List.copyOf(recipientIds);
    }

    /**
     * The only caller in this class passes false and true, meaning drop radius without recording
     * proximity.
     */
    private List<UUID> nearbyPlayerIds(Player player, boolean recordProximity, boolean useDropRadius) {
        List<UUID> nearbyPlayerIds = new ArrayList<>();
        for (Player candidate : Bukkit.getOnlinePlayers()) {
            if (candidate.getUniqueId().equals(player.getUniqueId())
                    || !isEligibleParticipant(candidate)
                    || !sameWorld(player, candidate)) {
                continue;
            }
            if (!withinRadius(
                    player,
                    candidate,
                    useDropRadius ? settings.dropRadiusSquared() : settings.radiusSquared())) {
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
        // Without haste in the buff, only the tracked amplifier is forgotten; an effect already
        // applied runs out on its own.
        if (!buff.hasHaste()) {
            teamworkHasteAmplifiers.remove(player.getUniqueId());
            return;
        }

        PotionEffect currentHaste = player.getPotionEffect(PotionEffectType.HASTE);
        Integer trackedAmplifier = teamworkHasteAmplifiers.get(player.getUniqueId());
        // An existing haste counts as this plugin's when its amplifier matches the one last
        // applied here.
        boolean currentLooksLikeTeamwork = currentHaste != null
                && trackedAmplifier != null
                && currentHaste.getAmplifier() == trackedAmplifier;
        if (currentHaste != null) {
            // With protection on, a haste from elsewhere is left alone if it is at least as
            // strong, or if upgrading such effects is disabled.
            if (settings.buffTuning().hasteProtectExternalEffects()
                    && !currentLooksLikeTeamwork
                    && (currentHaste.getAmplifier() >= buff.hasteAmplifier()
                    || !settings.buffTuning().hasteUpgradeExternalEffects())) {
                return;
            }
            // A stronger haste is never overwritten with a weaker one.
            if (currentHaste.getAmplifier() > buff.hasteAmplifier()) {
                return;
            }
            // An equal haste is refreshed only when it is close to running out: with a 40-tick
            // interval it is renewed once 60 or fewer ticks remain, so it does not lapse between
            // scans.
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
        // Remembering the amplifier lets later scans recognise this effect as the plugin's own.
        teamworkHasteAmplifiers.put(player.getUniqueId(), buff.hasteAmplifier());
    }

    private void sendActionbar(Player player, TeamworkBuff buff) {
        // Removing the entry means that, once teammates return, the message is shown again even if
        // the buff equals the one shown before.
        if (!settings.actionbarEnabled() || buff.trustedTeammates() <= 0) {
            lastDisplayedBuffs.remove(player.getUniqueId());
            return;
        }
        // Buffs are compared with equals, so a message is only sent again when the teammate count,
        // reduction or haste level changes.
        if (settings.actionbarOnlyOnChange()
                && buff.equals(lastDisplayedBuffs.get(player.getUniqueId()))) {
            return;
        }

        player.sendActionBar(Component.text(formatActionbar(buff), settings.actionbarColor()));
        lastDisplayedBuffs.put(player.getUniqueId(), buff);
    }

    /**
     * "{damage_reduction}" cannot match inside "{damage_reduction_percent}" because of the closing
     * brace, so the order of replacements is safe. 0.15 becomes "15", and amplifier 1 is shown as
     * haste level "2".
     */
    private String formatActionbar(TeamworkBuff buff) {
        return settings.actionbarText()
                .replace("{teammates}", Integer.toString(buff.trustedTeammates()))
                .replace("{damage_reduction}", Double.toString(buff.damageReduction()))
                .replace(
                        "{damage_reduction_percent}",
                        PERCENT_FORMAT.format(buff.damageReduction() * 100.0D))
                .replace("{haste_level}", buff.hasHaste() ? Integer.toString(buff.hasteAmplifier() + 1) : "0");
    }

    private boolean sameWorld(Player firstPlayer, Player secondPlayer) {
        return firstPlayer.getWorld().equals(secondPlayer.getWorld());
    }

    /**
     * The vertical limit and the optional line-of-sight check, which must hold in both directions,
     * are tested first. The radius itself is horizontal only: dx 3 and dz 4 give 25, which is
     * inside a radius of 6 (squared 36).
     */
    private boolean withinRadius(Player firstPlayer, Player secondPlayer, double radiusSquared) {
        Location firstLocation = firstPlayer.getLocation();
        Location secondLocation = secondPlayer.getLocation();
        if (Math.abs(firstLocation.getY() - secondLocation.getY())
                > settings.verticalLimitBlocks()) {
            return false;
        }
        if (settings.requireLineOfSight()
                && (!firstPlayer.hasLineOfSight(secondPlayer)
                || !secondPlayer.hasLineOfSight(firstPlayer))) {
            return false;
        }
        double deltaX = firstLocation.getX() - secondLocation.getX();
        double deltaZ = firstLocation.getZ() - secondLocation.getZ();
        return deltaX * deltaX + deltaZ * deltaZ <= radiusSquared;
    }

    /**
     * Adds a creative-mode exclusion that applies to activities only, on top of the participant
     * checks.
     */
    private boolean isEligibleForActivity(Player actor) {
        return isEligibleParticipant(actor)
                && (!settings.ignoreCreativeActivity()
                || actor.getGameMode() != GameMode.CREATIVE);
    }

    /**
     * saveDefaultConfig only writes the bundled file when none exists. Missing keys are then
     * merged in, saved and loaded again so getConfig reflects the file on disk.
     */
    private void loadMergedConfig() {
        saveDefaultConfig();
        reloadConfig();
        if (mergeMissingDefaults()) {
            saveConfig();
            reloadConfig();
            getLogger().info("Merged missing Teamwork config defaults.");
        }
    }

    private boolean mergeMissingDefaults() {
        try (InputStream stream = getResource("config.yml")) {
            if (stream == null) {
                getLogger().warning("Could not merge Teamwork config defaults because config.yml is missing from the jar.");
                return false;
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
                return mergeMissingDefaults(getConfig(), defaults);
            }
        } catch (IOException exception) {
            getLogger().warning("Could not merge Teamwork config defaults: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Recurses into sections and only adds missing keys, never overwriting. If the user has a
     * plain value where the defaults have a section, that value is kept. Creating a missing
     * section always counts as a change, even when its defaults are empty.
     */
    private boolean mergeMissingDefaults(ConfigurationSection target, ConfigurationSection defaults) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            if (defaults.isConfigurationSection(key)) {
                ConfigurationSection defaultSection = defaults.getConfigurationSection(key);
                if (defaultSection == null) {
                    continue;
                }
                if (!target.contains(key, true)) {
                    ConfigurationSection targetSection = target.createSection(key);
                    changed |= mergeMissingDefaults(targetSection, defaultSection);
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

    /**
     * Checks every metadata value under each key, from any plugin, and returns true as soon as one
     * reads as boolean true.
     */
    private boolean hasTruthyMetadata(Player player, String... keys) {
        for (String key : keys) {
            for (MetadataValue metadataValue : player.getMetadata(key)) {
                if (metadataValue.asBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Grid cell coordinates; record equality lets it serve as a HashMap key.
     */
    private record PlayerBucket(int x, int z) {
    }
}
