/*
 * Keeps the death-record store behind Death's Office. When a player dies, captureDeath turns their
 * inventory and dropped experience into a record and places a grave marker. tick and load move
 * graves past their expiry time to OFFICE status through expireGraves. quote and claim build a
 * slot placement plan and a fee, and claim pays the fee from the coffer first and then the economy
 * before putting items back. Every change calls markDirty, which bumps a revision, so a caller can
 * take storageSnapshot, write it with saveSnapshot outside the lock, and then clear dirty through
 * markSnapshotSaved only if nothing changed in between. The service also keeps the Death NPC at
 * the office desk and handles teleports out of the office.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import dev.thunder.minecraftplugins.npcs.NpcRole;
import dev.thunder.minecraftplugins.stormeconomy.EconomyResult;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import dev.thunder.minecraftplugins.villagememory.VillageRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class DeathsOfficeService implements DeathOfficeApi {
    private static final String NPC_NAMESPACE = "deathsoffice";
    /**
     * Name-based UUIDs are deterministic, so the same key identifies Death's NPC under
     * NPC_NAMESPACE across restarts.
     */
    private static final UUID DEATH_NPC_KEY = UUID.nameUUIDFromBytes("deathsoffice:death".getBytes(StandardCharsets.UTF_8));
    /**
     * audit drops the oldest entries once the list grows past this size.
     */
    private static final int MAX_AUDITS = 500;

    private final DeathsOfficePlugin plugin;
    private final GraveMarkerManager graveMarkers;
    private final DeathsOfficeWorld officeWorld;
    private final DeathsOfficeIntegrations integrations;
    /**
     * Maps a player id to the record id of a death that still needs the teleport into the office.
     * captureDeath fills it and consumePendingOfficeTeleport removes the entry once.
     */
    private final Map<UUID, UUID> pendingOfficeTeleports = new HashMap<>();
    /**
     * Maps a player id to the world name used by exit teleports. An empty string stands for a
     * death whose world was null, and returnWorld treats it as absent.
     */
    private final Map<UUID, String> returnWorlds = new HashMap<>();
    private DeathsOfficeSettings settings;
    private DeathsOfficeStorage storage;
    private DeathOfficeData data = new DeathOfficeData();
    /**
     * dirty means there are unsaved changes, and revision counts changes so markSnapshotSaved can
     * tell whether a snapshot is still current.
     */
    private boolean dirty;
    private long revision;
    /**
     * Each flag lets its warning be logged once instead of on every tick.
     */
    private boolean warnedNpcUnavailable;
    private boolean warnedOfficeRuntimeUnavailable;

    public DeathsOfficeService(DeathsOfficePlugin plugin, DeathsOfficeSettings settings, DeathsOfficeStorage storage,
                               GraveMarkerManager graveMarkers, DeathsOfficeWorld officeWorld,
                               DeathsOfficeIntegrations integrations) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
        this.graveMarkers = graveMarkers;
        this.officeWorld = officeWorld;
        this.integrations = integrations;
    }

    /**
     * Only swaps the references and passes the office settings on; records stay as held in memory
     * until load reads from the new storage.
     */
    public synchronized void updateSettings(DeathsOfficeSettings settings, DeathsOfficeStorage storage) {
        this.settings = settings;
        this.storage = storage;
        this.officeWorld.updateSettings(settings.office());
    }

    /**
     * Replaces in-memory data from storage and resets dirty and revision to zero. The world is
     * ensured first because ensureDeathNpc needs the office desk location to have a world. Graves
     * that expired while the server was down move to the office, and markDirty makes sure that
     * move gets saved.
     */
    public synchronized void load() {
        data = storage.load();
        dirty = false;
        revision = 0L;
        officeWorld.ensureWorld();
        graveMarkers.cleanupLoadedMarkers();
        if (expireGraves(System.currentTimeMillis())) {
            markDirty();
        }
        ensureGraveMarkers();
        ensureDeathNpc();
    }

    /**
     * Does nothing while the plugin is disabled. Otherwise each call retries the office runtime
     * and NPC, moves expired graves, and refreshes marker labels for the graves still active.
     */
    public synchronized void tick() {
        if (!settings.enabled()) {
            return;
        }
        ensureOfficeRuntime();
        if (expireGraves(System.currentTimeMillis())) {
            markDirty();
        }
        ensureGraveMarkers();
        graveMarkers.refreshLabels(activeGraveRecords());
    }

    public synchronized DeathOfficeData snapshot() {
        return data.copy();
    }

    /**
     * Empty when there are no unsaved changes. Otherwise returns a copy paired with the current
     * revision, which goes back to markSnapshotSaved after saveSnapshot succeeds.
     */
    public synchronized Optional<StorageSnapshot> storageSnapshot() {
        return dirty ? Optional.of(new StorageSnapshot(data.copy(), revision)) : Optional.empty();
    }

    /**
     * Writes while holding the lock. dirty is cleared only on success, so a failed write is
     * retried by a later saveIfDirty.
     */
    public synchronized boolean save() {
        boolean saved = storage.save(data.copy());
        if (saved) {
            dirty = false;
        }
        return saved;
    }

    /**
     * Returns true without writing when nothing has changed.
     */
    public synchronized boolean saveIfDirty() {
        return !dirty || save();
    }

    /**
     * Takes no lock and does not touch dirty, so it must be paired with markSnapshotSaved.
     */
    public boolean saveSnapshot(DeathOfficeData snapshot) {
        return storage.save(snapshot);
    }

    /**
     * Example: a snapshot is taken at revision 7 and a death is captured during the write, making
     * revision 8. The 7 no longer matches, so dirty stays true and the newer change is saved next
     * time.
     */
    public synchronized void markSnapshotSaved(long snapshotRevision) {
        if (revision == snapshotRevision) {
            dirty = false;
        }
    }

    public synchronized boolean backup() {
        return storage.backup(data.copy());
    }

    public synchronized boolean dirty() {
        return dirty;
    }

    /**
     * Returns the new record id, or empty when DeathCaptureRules reject the death or there is
     * neither an item nor experience to store; in that case the event's drops are left alone.
     */
    public synchronized Optional<UUID> captureDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Emptiness is checked before anything is captured because the rules take it as input.
        boolean inventoryEmpty = inventoryItems(player).isEmpty();
        DeathCaptureContext context = new DeathCaptureContext(
                player.getWorld().getName(),
                event.getKeepInventory(),
                player.getKiller() != null,
                inventoryEmpty,
                fakePlayerNpc(player)
        );
        if (!DeathCaptureRules.shouldCapture(context, settings)) {
            return Optional.empty();
        }
        List<DeathItemRecord> items = captureItems(player);
        // Experience is stored only when the setting is on and the level is not kept. A negative
        // drop count is clamped to 0.
        int storedExperience = settings.capture().storeDroppedExperience() && !event.getKeepLevel()
                ? Math.max(0, event.getDroppedExp())
                : 0;
        if (items.isEmpty() && storedExperience <= 0) {
            return Optional.empty();
        }
        long nowMillis = System.currentTimeMillis();
        UUID recordId = UUID.randomUUID();
        Location deathLocation = player.getLocation();
        // The grave location is the death block, made safe. The expiry is the creation time plus
        // graveDurationMillis.
        DeathRecord record = new DeathRecord(
                recordId,
                player.getUniqueId(),
                player.getName(),
                DeathRecordStatus.ACTIVE_GRAVE,
                LocationSnapshot.from(deathLocation),
                LocationSnapshot.from(graveLocation(deathLocation)),
                nowMillis,
                nowMillis + settings.capture().graveDurationMillis(),
                storedExperience,
                items
        );
        data.records().put(recordId, record);
        pendingOfficeTeleports.put(player.getUniqueId(), recordId);
        returnWorlds.put(player.getUniqueId(), deathLocation.getWorld() == null ? "" : deathLocation.getWorld().getName());
        // Clearing all drops and then adding back only uncaptured slots keeps captured stacks from
        // appearing on the ground as well.
        event.getDrops().clear();
        // Stacks that could not be stored in the record still drop at the death location.
        Set<Integer> capturedSlots = new HashSet<>();
        for (DeathItemRecord captured : items) {
            capturedSlots.add(captured.slot());
        }
        PlayerInventory deathInventory = player.getInventory();
        // Slots whose encoded payload was blank were skipped by captureItems, so they fall into
        // this loop and drop.
        for (int slot = 0; slot < deathInventory.getSize(); slot++) {
            ItemStack stack = deathInventory.getItem(slot);
            if (stack != null && !stack.getType().isAir() && stack.getAmount() > 0 && !capturedSlots.contains(slot)) {
                event.getDrops().add(stack.clone());
            }
        }
        // Vanilla experience is turned off only when it was actually stored; otherwise it drops as
        // usual.
        if (storedExperience > 0) {
            event.setDroppedExp(0);
            event.setShouldDropExperience(false);
        }
        // Runs after the drops are cloned; clearing first would make getItem return nothing to
        // drop.
        clearInventory(player);
        graveMarkers.ensure(record);
        audit(player.getUniqueId(), player.getName(), "capture", recordId.toString(), "Captured "
                + items.size() + " item stack(s), xp=" + storedExperience + ".");
        markDirty();
        return Optional.of(recordId);
    }

    /**
     * Removing the entry means the office teleport happens once per death. If the record still
     * exists, the return world is reset to its death world.
     */
    public synchronized Optional<Location> consumePendingOfficeTeleport(Player player) {
        UUID recordId = pendingOfficeTeleports.remove(player.getUniqueId());
        if (recordId == null) {
            return Optional.empty();
        }
        DeathRecord record = data.records().get(recordId);
        if (record != null) {
            returnWorlds.put(player.getUniqueId(), record.deathLocation().worldName());
        }
        return Optional.of(officeWorld.spawnLocation());
    }

    /**
     * Office worlds are never stored, so exits never send a player back into the office.
     */
    public synchronized void rememberReturnWorld(Player player) {
        if (!officeWorld.officeWorld(player.getWorld())) {
            returnWorlds.put(player.getUniqueId(), player.getWorld().getName());
        }
    }

    /**
     * Runs the same checks as claim but makes no payment or change and returns copies. Expiry runs
     * first, so a grave past its time is quoted as an office record.
     */
    public synchronized Optional<ClaimQuote> quote(Player player, UUID recordId, ClaimMode mode) {
        expireGraves(System.currentTimeMillis());
        DeathRecord record = data.records().get(recordId);
        if (record == null || !record.playerId().equals(player.getUniqueId())) {
            return Optional.empty();
        }
        // GRAVE mode needs the record to still be an active grave; OFFICE mode accepts either
        // status.
        if (mode == ClaimMode.GRAVE && record.status() != DeathRecordStatus.ACTIVE_GRAVE) {
            return Optional.empty();
        }
        ClaimPlan plan = claimPlan(player, record, mode);
        return Optional.of(new ClaimQuote(
                record.copy(),
                mode,
                plan.placements().stream().map(SlotRestorePlan.Placement::item).toList(),
                plan.remainingItems(),
                record.storedExperience(),
                plan.feeMinor()));
    }

    /**
     * Steps run in order: plan, reject when nothing fits and there is no experience, ask for
     * confirmation when a fee is due, pay, then place the items. A full inventory with 30 stored
     * experience still goes ahead and only gives the experience.
     */
    public synchronized ClaimResult claim(Player player, UUID recordId, ClaimMode mode, boolean confirmed) {
        expireGraves(System.currentTimeMillis());
        DeathRecord record = data.records().get(recordId);
        if (record == null || !record.playerId().equals(player.getUniqueId())) {
            return ClaimResult.failure("That death record was not found.");
        }
        if (mode == ClaimMode.GRAVE && record.status() != DeathRecordStatus.ACTIVE_GRAVE) {
            return ClaimResult.failure("That grave has already moved to Death's Office.");
        }
        ClaimPlan plan = claimPlan(player, record, mode);
        if (plan.placements().isEmpty() && record.storedExperience() <= 0) {
            return ClaimResult.failure("Your inventory is full.");
        }
        // Returns before any payment; the caller calls again with confirmed set to true.
        if (plan.feeMinor() > 0L && !confirmed) {
            return ClaimResult.confirmation("Confirm reclaim for " + formatMoney(plan.feeMinor()) + ".", plan.feeMinor(), plan.placements().size(), record.storedExperience());
        }
        OperationResult payment = payFee(player, plan.feeMinor());
        if (!payment.success()) {
            return ClaimResult.failure(payment.message());
        }
        List<DeathItemRecord> remaining = new ArrayList<>(plan.remainingItems());
        int restored = 0;
        for (SlotRestorePlan.Placement placement : plan.placements()) {
            Optional<ItemStack> item = ItemStackCodec.decode(placement.item().payload(), plugin.getLogger());
            // A payload that will not decode stays in the record instead of being lost.
            if (item.isEmpty()) {
                remaining.add(placement.item());
                continue;
            }
            // The slots come from SlotRestorePlan, which picks among slots that were empty when
            // the plan was made.
            player.getInventory().setItem(placement.slot(), item.orElseThrow());
            restored++;
        }
        int restoredExperience = record.storedExperience();
        if (restoredExperience > 0) {
            player.giveExp(restoredExperience);
            record.setStoredExperience(0);
        }
        // The record keeps only what was left over. An empty record is deleted with its marker. A
        // partly claimed office record loses its marker, while a partly claimed grave keeps its
        // marker.
        record.items().clear();
        record.items().addAll(remaining);
        if (record.empty()) {
            data.records().remove(record.id());
            graveMarkers.remove(record.id());
        } else if (record.status() != DeathRecordStatus.ACTIVE_GRAVE) {
            graveMarkers.remove(record.id());
        }
        audit(player.getUniqueId(), player.getName(), "claim", recordId.toString(), "Restored " + restored
                + " item stack(s), xp=" + restoredExperience + ", fee=" + plan.feeMinor() + ".");
        markDirty();
        return ClaimResult.success("Reclaimed " + restored + " item stack(s).", plan.feeMinor(), restored, restoredExperience);
    }

    /**
     * Works only in the office world. The held stack's value becomes a credit through
     * DeathFeeCalculator, and a credit of zero or less is refused without touching the item.
     */
    public synchronized OperationResult depositHeldItemToCoffer(Player player) {
        if (!officeWorld.officeWorld(player.getWorld())) {
            return OperationResult.failure("Death's Coffer deposits are only available in Death's Office.");
        }
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return OperationResult.failure("Hold an item to sacrifice to Death's Coffer.");
        }
        long value = stackValue(item);
        long credit = DeathFeeCalculator.cofferCredit(value, settings.fees());
        if (credit <= 0L) {
            return OperationResult.failure("That item is not valuable enough for Death's Coffer.");
        }
        // The item is removed before the balance is updated, and the new balance is summed with
        // SaturatingMath.add.
        player.getInventory().setItemInMainHand(null);
        long balance = SaturatingMath.add(cofferBalance(player.getUniqueId()), credit);
        data.cofferBalances().put(player.getUniqueId(), balance);
        audit(player.getUniqueId(), player.getName(), "coffer_deposit", item.getType().key().asMinimalString(),
                "Credited " + credit + " from " + item.getAmount() + "x " + item.getType().key().asMinimalString() + ".");
        markDirty();
        return OperationResult.success("Death's Coffer credited " + formatMoney(credit) + ".");
    }

    /**
     * Visits are not recorded in the office world or when the village integration setting is off.
     * The LinkedHashSet keeps first-visit order, and only a first visit is audited and marked
     * dirty.
     */
    public synchronized void recordVillageVisit(Player player) {
        if (!settings.integrations().villageMemory() || officeWorld.officeWorld(player.getWorld())) {
            return;
        }
        integrations.villageMemory().flatMap(api -> api.currentVillage(player)).ifPresent(village -> {
            Set<String> visits = data.visitedVillages().computeIfAbsent(player.getUniqueId(), ignored -> new LinkedHashSet<>());
            if (visits.add(village.id())) {
                audit(player.getUniqueId(), player.getName(), "village_visit", village.id(), village.name());
                markDirty();
            }
        });
    }

    /**
     * Resolves stored ids against the villages the API knows; ids it no longer lists are left out.
     * Results are sorted by name, then id, and are empty without the integration.
     */
    public synchronized List<VillageRecord> visitedVillages(Player player) {
        Set<String> ids = data.visitedVillages().getOrDefault(player.getUniqueId(), Set.of());
        if (ids.isEmpty()) {
            return List.of();
        }
        return integrations.villageMemory()
                .map(api -> api.villages().stream()
                        .filter(village -> ids.contains(village.id()))
                        .sorted(Comparator.comparing(VillageRecord::name).thenComparing(VillageRecord::id))
                        .toList())
                .orElse(List.of());
    }

    /**
     * Allowed only from inside the office. Tries the remembered return world first, then the first
     * loaded non-office world, and makes the spawn point safe.
     */
    public synchronized OperationResult exitToWorldSpawn(Player player) {
        Optional<OperationResult> blocked = blockedOfficeTravel(player);
        if (blocked.isPresent()) {
            return blocked.orElseThrow();
        }
        World world = returnWorld(player).orElse(defaultReturnWorld().orElse(null));
        if (world == null) {
            return OperationResult.failure("No return world is available.");
        }
        return teleport(player, safeLocation(world.getSpawnLocation()), "Returned to world spawn.");
    }

    /**
     * Falls back to world spawn when there is no respawn location or its world is not loaded.
     */
    public synchronized OperationResult exitToBedSpawn(Player player) {
        Optional<OperationResult> blocked = blockedOfficeTravel(player);
        if (blocked.isPresent()) {
            return blocked.orElseThrow();
        }
        Location bed = player.getRespawnLocation();
        if (bed == null || bed.getWorld() == null) {
            return exitToWorldSpawn(player);
        }
        return teleport(player, safeLocation(bed), "Returned to bed spawn.");
    }

    /**
     * Only villages in the player's visited list qualify, matched by id without regard to case.
     * Adding 0.5 to the centre coordinates places the player in the middle of the block.
     */
    public synchronized OperationResult exitToVillage(Player player, String villageId) {
        Optional<OperationResult> blocked = blockedOfficeTravel(player);
        if (blocked.isPresent()) {
            return blocked.orElseThrow();
        }
        Optional<VillageRecord> village = visitedVillages(player).stream()
                .filter(candidate -> candidate.id().equalsIgnoreCase(villageId))
                .findFirst();
        if (village.isEmpty()) {
            return OperationResult.failure("That village is not unlocked.");
        }
        World world = Bukkit.getWorld(village.orElseThrow().worldName());
        if (world == null) {
            return OperationResult.failure("That village world is not loaded.");
        }
        Location location = new Location(world, village.orElseThrow().centerX() + 0.5, village.orElseThrow().centerY(),
                village.orElseThrow().centerZ() + 0.5);
        return teleport(player, safeLocation(location), "Returned to " + village.orElseThrow().name() + ".");
    }

    /**
     * Expires as if the clock were a full grave duration plus 1 ms ahead. With a duration of
     * 600000, a grave created now expires at now+600000, which is at most now+600001, so it moves.
     */
    public synchronized boolean forceExpire() {
        boolean expired = expireGraves(System.currentTimeMillis() + settings.capture().graveDurationMillis() + 1L);
        if (expired) {
            markDirty();
        }
        return expired;
    }

    /**
     * The owner must be online. Runs claim in OFFICE mode with confirmed set to true, so any fee
     * is charged from the coffer and then the economy without a prompt.
     */
    public synchronized OperationResult restoreRecordToOwner(UUID recordId) {
        DeathRecord record = data.records().get(recordId);
        if (record == null) {
            return OperationResult.failure("Record not found.");
        }
        Player player = Bukkit.getPlayer(record.playerId());
        if (player == null) {
            return OperationResult.failure("The record owner is not online.");
        }
        ClaimResult result = claim(player, recordId, ClaimMode.OFFICE, true);
        return result.success() ? OperationResult.success(result.message()) : OperationResult.failure(result.message());
    }

    /**
     * Picks a repair action from whether a link exists, whether its handle is live, and whether it
     * stands at the desk, then applies it. Each failure logs only through warnNpcUnavailable.
     */
    public synchronized void ensureDeathNpc() {
        integrations.npcs().ifPresentOrElse(api -> {
            if (!api.nmsAvailable()) {
                warnNpcUnavailable("NPCs is enabled, but fake-player support is unavailable for Death's Office.");
                return;
            }
            Location deathLocation = officeWorld.deathLocation();
            if (deathLocation.getWorld() == null) {
                warnNpcUnavailable("Death's Office world is unavailable; Death cannot be spawned yet.");
                return;
            }
            boolean linkedRecordPresent = api.linkedNpc(NPC_NAMESPACE, DEATH_NPC_KEY).isPresent();
            Optional<Player> liveDeath = api.linkedFakePlayer(NPC_NAMESPACE, DEATH_NPC_KEY)
                    .filter(this::liveNpcHandle);
            DeathNpcRepairAction repairAction = deathNpcRepairAction(
                    linkedRecordPresent,
                    liveDeath.isPresent(),
                    liveDeath.map(player -> deathNpcAtDesk(player, deathLocation)).orElse(false)
            );
            // The stale link is removed so that ensureLinkedFakePlayer below creates a fresh one.
            if (repairAction == DeathNpcRepairAction.RECREATE) {
                api.removeLinked(NPC_NAMESPACE, DEATH_NPC_KEY);
            }
            if (repairAction == DeathNpcRepairAction.MOVE) {
                api.moveLinked(NPC_NAMESPACE, DEATH_NPC_KEY, deathLocation);
            }
            if (repairAction == DeathNpcRepairAction.SPAWN
                    || repairAction == DeathNpcRepairAction.RECREATE) {
                if (!api.ensureLinkedFakePlayer(NPC_NAMESPACE, DEATH_NPC_KEY, settings.office().deathName(), deathLocation)) {
                    warnNpcUnavailable("Death's Office could not spawn Death through NPCs; command access remains available.");
                    return;
                }
            }
            // The NPC is looked up again because the handle from before may have been replaced or
            // missing. Protection, invulnerability and the neutral role are applied only to a live
            // NPC.
            if (api.linkedFakePlayer(NPC_NAMESPACE, DEATH_NPC_KEY).filter(this::liveNpcHandle).isPresent()) {
                api.setLinkedProtection(NPC_NAMESPACE, DEATH_NPC_KEY, true, 20L);
                api.setLinkedVulnerable(NPC_NAMESPACE, DEATH_NPC_KEY, false);
                api.setLinkedRole(NPC_NAMESPACE, DEATH_NPC_KEY, NpcRole.NEUTRAL);
            }
        }, () -> warnNpcUnavailable("NPCs integration is unavailable; Death's Office command access remains available."));
    }

    /**
     * True when the entity's UUID equals the id linked under Death's namespace key.
     */
    public synchronized boolean deathNpc(Entity entity) {
        return integrations.npcs().flatMap(api -> api.linkedNpcId(NPC_NAMESPACE, DEATH_NPC_KEY))
                .filter(id -> id.equals(entity.getUniqueId()))
                .isPresent();
    }

    @Override
    public synchronized Collection<DeathRecord> activeGraves(UUID playerId) {
        return data.records().values().stream()
                .filter(record -> record.playerId().equals(playerId))
                .filter(record -> record.status() == DeathRecordStatus.ACTIVE_GRAVE)
                .map(DeathRecord::copy)
                .toList();
    }

    @Override
    public synchronized Collection<DeathRecord> officeRecords(UUID playerId) {
        return data.records().values().stream()
                .filter(record -> record.playerId().equals(playerId))
                .filter(record -> record.status() == DeathRecordStatus.OFFICE)
                .map(DeathRecord::copy)
                .toList();
    }

    @Override
    public synchronized Optional<DeathRecord> record(UUID recordId) {
        return Optional.ofNullable(data.records().get(recordId)).map(DeathRecord::copy);
    }

    /**
     * A stored negative balance reads as 0.
     */
    @Override
    public synchronized long cofferBalance(UUID playerId) {
        return Math.max(0L, data.cofferBalances().getOrDefault(playerId, 0L));
    }

    @Override
    public synchronized String storageDescription() {
        return storage.description();
    }

    @Override
    public synchronized boolean storageHealthy() {
        return storage.healthy();
    }

    public synchronized String storageIssue() {
        return storage.lastFailureMessage();
    }

    /**
     * Returns the last `limit` entries, oldest first; a limit below 1 is treated as 1. With 500
     * audits and a limit of 20, this is subList(480, 500).
     */
    public synchronized List<DeathAuditRecord> audits(int limit) {
        int from = Math.max(0, data.audits().size() - Math.max(1, limit));
        return List.copyOf(data.audits().subList(from, data.audits().size()));
    }

    public synchronized Collection<DeathRecord> records() {
        return data.records().values().stream().map(DeathRecord::copy).toList();
    }

    /**
     * Uses the economy's formatter when the economy is present, otherwise MoneyParser.
     */
    public String formatMoney(long minor) {
        return integrations.economy()
                .map(economy -> economy.formatter().format(minor))
                .orElseGet(() -> MoneyParser.format(minor));
    }

    public DeathsOfficeWorld officeWorld() {
        return officeWorld;
    }

    /**
     * Both names must be non-null and equal, so travel is allowed only from inside the office
     * world.
     */
    static boolean officeTravelAllowed(String playerWorldName, String officeWorldName) {
        return playerWorldName != null && officeWorldName != null && playerWorldName.equals(officeWorldName);
    }

    /**
     * Checks run in this order. A link that exists with a live handle away from the desk gives
     * MOVE.
     */
    static DeathNpcRepairAction deathNpcRepairAction(boolean linkedRecordPresent, boolean liveFakePlayerPresent,
                                                      boolean atDesk) {
        if (!linkedRecordPresent) {
            return DeathNpcRepairAction.SPAWN;
        }
        if (!liveFakePlayerPresent) {
            return DeathNpcRepairAction.RECREATE;
        }
        if (!atDesk) {
            return DeathNpcRepairAction.MOVE;
        }
        return DeathNpcRepairAction.NONE;
    }

    private Optional<OperationResult> blockedOfficeTravel(Player player) {
        String playerWorld = player.getWorld() == null ? null : player.getWorld().getName();
        if (officeTravelAllowed(playerWorld, officeWorld.worldName())) {
            return Optional.empty();
        }
        return Optional.of(OperationResult.failure("Return travel is only available in Death's Office."));
    }

    /**
     * An IllegalStateException is logged once until a later success resets the flag. The NPC is
     * ensured only after the runtime world succeeds.
     */
    private void ensureOfficeRuntime() {
        try {
            officeWorld.ensureRuntimeWorld();
            warnedOfficeRuntimeUnavailable = false;
            ensureDeathNpc();
        } catch (IllegalStateException exception) {
            if (!warnedOfficeRuntimeUnavailable) {
                plugin.getLogger().log(Level.WARNING, "Death's Office runtime domain is unavailable.", exception);
                warnedOfficeRuntimeUnavailable = true;
            }
        }
    }

    private boolean liveNpcHandle(Player player) {
        return player.isValid() && !player.isDead();
    }

    /**
     * A squared distance of 0.25 means within 0.5 blocks of the desk location in the same world.
     */
    private boolean deathNpcAtDesk(Player player, Location deathLocation) {
        World playerWorld = player.getWorld();
        World targetWorld = deathLocation.getWorld();
        return playerWorld != null
                && targetWorld != null
                && playerWorld.equals(targetWorld)
                && player.getLocation().distanceSquared(deathLocation) <= 0.25;
    }

    /**
     * A dying player counts as an NPC when the NPC API has a fake-player handle for its UUID; the
     * result feeds the capture rules.
     */
    private boolean fakePlayerNpc(Player player) {
        return integrations.npcs()
                .flatMap(api -> api.fakePlayerHandle(player.getUniqueId()))
                .isPresent();
    }

    /**
     * Returns live records rather than copies; used only for label refreshes.
     */
    private List<DeathRecord> activeGraveRecords() {
        return data.records().values().stream()
                .filter(record -> record.status() == DeathRecordStatus.ACTIVE_GRAVE)
                .toList();
    }

    /**
     * Counts occupied slots, lets SlotRestorePlan place record items into free slots, and charges
     * a fee only on the placed items, revalued at current prices, so items left in the record cost
     * nothing.
     */
    private ClaimPlan claimPlan(Player player, DeathRecord record, ClaimMode mode) {
        PlayerInventory inventory = player.getInventory();
        Set<Integer> occupied = new HashSet<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                occupied.add(slot);
            }
        }
        SlotRestorePlan.Plan restorePlan = SlotRestorePlan.plan(inventory.getSize(), occupied, record.items());
        long fee = DeathFeeCalculator.fee(revaluedItems(restorePlan.placedItems()), mode, settings.fees());
        return new ClaimPlan(restorePlan.placements(), restorePlan.remaining(), fee);
    }

    /**
     * Takes from the coffer first and the rest from the economy. With a coffer of 300 and a fee of
     * 500, 200 is withdrawn and the coffer becomes 0. The coffer is debited only after a
     * successful withdrawal, so a failed one leaves it unchanged.
     */
    private OperationResult payFee(Player player, long feeMinor) {
        if (feeMinor <= 0L) {
            return OperationResult.success("No fee required.");
        }
        long coffer = cofferBalance(player.getUniqueId());
        long cofferDebit = Math.min(coffer, feeMinor);
        long economyDebit = feeMinor - cofferDebit;
        if (economyDebit > 0L) {
            Optional<StormEconomyApi> economy = integrations.economy();
            if (economy.isEmpty() || !economy.orElseThrow().storageHealthy()) {
                return OperationResult.failure("StormEconomy is unavailable, so paid reclaim is blocked.");
            }
            EconomyResult result = economy.orElseThrow().withdraw(player.getUniqueId(), economyDebit, null, "deathsoffice:reclaim");
            if (!result.success()) {
                return OperationResult.failure(result.message());
            }
        }
        if (cofferDebit > 0L) {
            data.cofferBalances().put(player.getUniqueId(), coffer - cofferDebit);
        }
        return OperationResult.success("Paid " + formatMoney(feeMinor) + ".");
    }

    /**
     * Each moved grave loses its marker and gets an audit entry. Callers decide whether to call
     * markDirty.
     */
    private boolean expireGraves(long nowMillis) {
        boolean changed = false;
        for (DeathRecord record : data.records().values()) {
            if (record.status() == DeathRecordStatus.ACTIVE_GRAVE && record.graveExpiresMillis() <= nowMillis) {
                record.setStatus(DeathRecordStatus.OFFICE);
                graveMarkers.remove(record.id());
                audit(record.playerId(), record.playerName(), "expire", record.id().toString(), "Grave moved to Death's Office.");
                changed = true;
            }
        }
        return changed;
    }

    private void ensureGraveMarkers() {
        for (DeathRecord record : data.records().values()) {
            if (record.status() == DeathRecordStatus.ACTIVE_GRAVE) {
                graveMarkers.ensure(record);
            }
        }
    }

    /**
     * Used only to test whether the inventory is empty for the capture rules.
     */
    private List<ItemStack> inventoryItems(Player player) {
        List<ItemStack> items = new ArrayList<>();
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Each non-empty slot becomes a record holding its slot index, encoded payload, and values. A
     * slot whose payload encodes blank is skipped.
     */
    private List<DeathItemRecord> captureItems(Player player) {
        List<DeathItemRecord> items = new ArrayList<>();
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            String payload = ItemStackCodec.encode(item.clone(), plugin.getLogger());
            if (payload.isBlank()) {
                continue;
            }
            long stackValue = stackValue(item);
            long unitValue = unitValue(item, stackValue);
            items.add(new DeathItemRecord(
                    slot,
                    payload,
                    item.getType().key().asMinimalString(),
                    item.getAmount(),
                    unitValue,
                    stackValue
            ));
        }
        return items;
    }

    /**
     * Example: a stack of 3 worth 10 gives (10+2)/3 = 4, which is then compared with the displayed
     * unit value and the larger one kept.
     */
    private long unitValue(ItemStack item, long stackValue) {
        if (item == null || item.getAmount() <= 0) {
            return 0L;
        }
        // Per-unit share of the stack value, rounded up
        return Math.max(DeathItemValueCalculator.displayedUnitValue(item, materialValueSource()),
                (stackValue + item.getAmount() - 1L) / item.getAmount());
    }

    /**
     * Configured fee values take precedence over the economy's material worth; the result is empty
     * when neither exists.
     */
    private OptionalLong configuredMaterialValue(Material material) {
        Long configured = settings.fees().values().get(material);
        if (configured != null) {
            return OptionalLong.of(configured);
        }
        Optional<StormEconomyApi> economy = integrations.economy();
        if (economy.isEmpty()) {
            return OptionalLong.empty();
        }
        return economy.orElseThrow().materialWorth(material);
    }

    private long stackValue(ItemStack item) {
        return DeathItemValueCalculator.stackValue(item, materialValueSource());
    }

    /**
     * Values the item at current prices, or keeps the stored value when the payload fails to
     * decode or prices to zero or less.
     */
    long itemValueMinor(DeathItemRecord record) {
        return revaluedItem(record).stackValueMinor();
    }

    /**
     * Sums with SaturatingMath.add across every item in the record.
     */
    long recordValueMinor(DeathRecord record) {
        long total = 0L;
        for (DeathItemRecord item : record.items()) {
            total = SaturatingMath.add(total, itemValueMinor(item));
        }
        return total;
    }

    private List<DeathItemRecord> revaluedItems(Collection<DeathItemRecord> records) {
        return records.stream().map(this::revaluedItem).toList();
    }

    /**
     * Slot, payload, material key and amount are kept; only the unit and stack values are
     * recomputed.
     */
    private DeathItemRecord revaluedItem(DeathItemRecord record) {
        Optional<ItemStack> decoded = ItemStackCodec.decode(record.payload(), plugin.getLogger());
        if (decoded.isEmpty()) {
            return record;
        }
        ItemStack item = decoded.orElseThrow();
        long stackValue = stackValue(item);
        if (stackValue <= 0L) {
            return record;
        }
        return new DeathItemRecord(
                record.slot(),
                record.payload(),
                record.materialKey(),
                record.amount(),
                unitValue(item, stackValue),
                stackValue
        );
    }

    private DeathItemValueCalculator.MaterialValueSource materialValueSource() {
        return this::configuredMaterialValue;
    }

    /**
     * Snaps to the block's corner and zeroes rotation before safeLocation centres it.
     */
    private Location graveLocation(Location deathLocation) {
        Location grave = deathLocation.getBlock().getLocation();
        grave.setYaw(0F);
        grave.setPitch(0F);
        return safeLocation(grave);
    }

    /**
     * Keeps the spot when feet and head are passable and the block below is not. Otherwise it uses
     * the column's highest block plus one: a point inside stone whose highest block is at y 70
     * becomes y 71, centred on the block.
     */
    private Location safeLocation(Location location) {
        if (location.getWorld() == null) {
            return location;
        }
        Location candidate = location.clone();
        Block feet = candidate.getBlock();
        Block head = candidate.clone().add(0.0, 1.0, 0.0).getBlock();
        Block below = candidate.clone().add(0.0, -1.0, 0.0).getBlock();
        if (feet.isPassable() && head.isPassable() && !below.isPassable()) {
            candidate.setX(candidate.getBlockX() + 0.5);
            candidate.setZ(candidate.getBlockZ() + 0.5);
            return candidate;
        }
        World world = location.getWorld();
        int y = world.getHighestBlockYAt(location) + 1;
        return new Location(world, location.getBlockX() + 0.5, y, location.getBlockZ() + 0.5, location.getYaw(), location.getPitch());
    }

    /**
     * Clears every slot, the armor, and the extra contents; the extra array keeps its current
     * length.
     */
    private void clearInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, null);
        }
        inventory.setArmorContents(new ItemStack[4]);
        inventory.setExtraContents(new ItemStack[inventory.getExtraContents().length]);
    }

    /**
     * A missing or blank name, or an unloaded world, gives empty.
     */
    private Optional<World> returnWorld(Player player) {
        String worldName = returnWorlds.get(player.getUniqueId());
        return worldName == null || worldName.isBlank() ? Optional.empty() : Optional.ofNullable(Bukkit.getWorld(worldName));
    }

    /**
     * Returns the first non-office world in Bukkit's world list.
     */
    private Optional<World> defaultReturnWorld() {
        return Bukkit.getWorlds().stream()
                .filter(world -> !officeWorld.officeWorld(world))
                .findFirst();
    }

    private OperationResult teleport(Player player, Location location, String message) {
        if (location.getWorld() == null) {
            return OperationResult.failure("That destination is unavailable.");
        }
        player.teleport(location);
        return OperationResult.success(message);
    }

    /**
     * Only the first warning is logged; later messages, even different ones, are dropped.
     */
    private void warnNpcUnavailable(String message) {
        if (!warnedNpcUnavailable) {
            plugin.getLogger().warning(message);
            warnedNpcUnavailable = true;
        }
    }

    /**
     * A null actor name is stored as empty. The oldest entries are removed from the front until at
     * most MAX_AUDITS remain.
     */
    private void audit(UUID actorId, String actorName, String action, String target, String detail) {
        data.audits().add(new DeathAuditRecord(System.currentTimeMillis(), actorId, actorName == null ? "" : actorName, action, target, detail));
        while (data.audits().size() > MAX_AUDITS) {
            data.audits().remove(0);
        }
    }

    /**
     * Each change increments revision, which markSnapshotSaved compares against.
     */
    private void markDirty() {
        dirty = true;
        revision++;
    }

    /**
     * Items that fit go into placements and the rest go into remainingItems; the fee covers only
     * the placements.
     */
    private record ClaimPlan(List<SlotRestorePlan.Placement> placements, List<DeathItemRecord> remainingItems, long feeMinor) {
    }

    /**
     * Pairs a copy of the data with the revision it was taken at.
     */
    public record StorageSnapshot(DeathOfficeData data, long revision) {
    }

    /**
     * Ordered by the checks in deathNpcRepairAction, from no link at all to nothing needed.
     */
    enum DeathNpcRepairAction {
        SPAWN,
        RECREATE,
        MOVE,
        NONE
    }
}
