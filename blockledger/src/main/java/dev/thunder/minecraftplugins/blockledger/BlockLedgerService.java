/*
 * Buffers ledger entries in memory and writes them to storage in batches, and undoes or redoes
 * logged changes in the loaded worlds. Each incoming entry is first enriched with world and
 * integration metadata, then passed through the configured filters, queued, announced as an event
 * and shown to the alert manager. Batches are drained by flush calls; a failed insert is written
 * to the write-ahead log and put back on the queue, and initialize replays that log into storage.
 * Most reads drain pending rows before asking storage, so fresh rows show up. Rollback and restore
 * select matching rows, order them by height, apply each one to a block, entity or container, then
 * record the changed row ids and any issues under one batch id.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BinaryOperator;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntitySnapshot;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class BlockLedgerService implements BlockLedgerApi {
    private final BlockLedgerPlugin plugin;
    private final LedgerStorage storage;
    /**
     * Unbounded lock-free queue: enqueue adds at the tail and flushNow polls from the head, with
     * no shared lock. Its size() walks the whole queue, so each size check costs time in
     * proportion to the backlog.
     */
    private final Queue<LedgerEntry> queue = new ConcurrentLinkedQueue<>();
    /**
     * Key under which an entity spawned by a rollback or restore stores the id of the ledger row
     * that created it, so a later reverse step can remove that same entity.
     */
    private final NamespacedKey restoredEntryKey;
    private final LedgerWriteAheadLog writeAheadLog;
    private final BlockLedgerAlertManager alertManager;
    /**
     * Volatile so that a change made through setConsumerEnabled is seen by every thread that calls
     * flush or a read method.
     */
    private volatile boolean consumerEnabled;

    public BlockLedgerService(BlockLedgerPlugin plugin, LedgerStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.writeAheadLog = new LedgerWriteAheadLog(plugin.getDataFolder(), plugin.getLogger());
        this.alertManager = new BlockLedgerAlertManager(plugin);
        this.restoredEntryKey = new NamespacedKey(plugin, "restored_entry");
        // The consumer flag is read from settings only once, here; later switches go through
        // setConsumerEnabled.
        this.consumerEnabled = plugin.settings().consumer().enabled();
    }

    /**
     * Must run before any record is written or read. Storage is prepared first because the log
     * replay inserts its saved batches into it.
     */
    public void initialize() throws SQLException {
        storage.initialize();
        int replayed = writeAheadLog.replay(storage);
        if (replayed > 0) {
            plugin.getLogger().info("Replayed " + replayed + " BlockLedger continuity record(s).");
        }
    }

    @Override
    public void record(LedgerEntry entry) {
        enqueue(entry);
    }

    public void enqueue(LedgerEntry entry) {
        BlockLedgerSettings settings = plugin.settings();
        LedgerEntry enriched = enrich(entry);
        // Filters run on the enriched entry, so they see the world name and the metadata with
        // claim and party text already appended.
        if (!settings.enabled() || !settings.worldAllowed(enriched.worldName())) {
            return;
        }
        // Rows in the reconstruction world are dropped (compared without case), so building a
        // reconstruction there does not log its own block changes.
        if (enriched.worldName().equalsIgnoreCase(settings.reconstruction().worldName())) {
            return;
        }
        // User and entity blacklists are matched against lower-cased names, so they only match
        // entries stored in lower case.
        if (settings.blacklist().users().contains(enriched.userName().toLowerCase(Locale.ROOT))) {
            return;
        }
        if (settings.blacklist().entities().contains(enriched.targetType().toLowerCase(Locale.ROOT))) {
            return;
        }
        // Filtered terms are plain substrings searched across type, data and metadata together.
        // Example: the term "tnt" drops an entry whose target data is "minecraft:tnt".
        String searchable = (enriched.targetType() + " " + enriched.targetData() + " " + enriched.metadata()).toLowerCase(Locale.ROOT);
        if (settings.blacklist().filtered().stream().anyMatch(searchable::contains)) {
            return;
        }
        // Queued before the record event is fired, and the event is not checked afterwards, so
        // listeners cannot stop the entry from being stored.
        queue.add(enriched);
        plugin.getServer().getPluginManager().callEvent(new BlockLedgerRecordEvent(enriched));
        alertManager.observe(enriched);
        // Equality, not >=, so the warning is logged once each time the size passes exactly
        // through the threshold, not on every later entry.
        if (queue.size() == settings.storage().queueWarningSize()) {
            plugin.getLogger().warning("BlockLedger queue has reached " + queue.size() + " pending records.");
        }
    }

    public int flush() {
        // With the consumer off nothing is written and entries pile up in the queue until it is
        // switched back on or flushAll is called.
        if (!consumerEnabled) {
            return 0;
        }
        return flushNow(plugin.settings().consumer().batchSize());
    }

    /**
     * Polls at most maxEntries rows and stops early when the queue is empty. Returns the number
     * stored, or 0 when there was nothing to write or the insert failed.
     */
    public int flushNow(int maxEntries) {
        List<LedgerEntry> batch = new ArrayList<>(maxEntries);
        for (int index = 0; index < maxEntries; index++) {
            LedgerEntry entry = queue.poll();
            if (entry == null) {
                break;
            }
            batch.add(entry);
        }
        if (batch.isEmpty()) {
            return 0;
        }
        try {
            storage.insertBatch(batch);
            return batch.size();
        } catch (SQLException exception) {
            // On failure the batch is saved to the write-ahead log and then re-added at the tail,
            // behind any entries queued in the meantime, so no row is dropped while the process
            // keeps running.
            plugin.getLogger().log(Level.SEVERE, "Failed to flush BlockLedger records. Re-queueing batch.", exception);
            writeAheadLog.append(batch);
            batch.forEach(queue::add);
            return 0;
        }
    }

    /**
     * Drains the queue batch by batch, whether or not the consumer is on. The loop stops when the
     * queue is empty, after a pass that writes nothing (a storage failure, which would otherwise
     * re-queue the same rows forever), or after 100,000 passes.
     */
    public int flushAll() {
        int flushedTotal = 0;
        int guard = 0;
        while (!queue.isEmpty() && guard++ < 100_000) {
            // Math.max keeps each pass at one row or more even when the configured batch size is
            // zero or negative.
            int flushed = flushNow(Math.max(1, plugin.settings().consumer().batchSize()));
            flushedTotal += flushed;
            if (flushed == 0) {
                break;
            }
        }
        return flushedTotal;
    }

    @Override
    public List<LedgerEntry> lookup(QueryParameters parameters) throws SQLException {
        return query(parameters);
    }

    @Override
    public List<LedgerEntry> entriesByIds(Collection<Long> entryIds) throws SQLException {
        if (consumerEnabled) {
            flushAll();
        }
        return storage.entriesByIds(entryIds, plugin.settings().reconstruction().maxRecords());
    }

    /**
     * Drains only one batch before the lookup, so rows still queued past that batch are not in the
     * result; count, entriesByIds and purge drain the whole queue instead.
     */
    public List<LedgerEntry> query(QueryParameters parameters) throws SQLException {
        if (consumerEnabled) {
            flushNow(plugin.settings().consumer().batchSize());
        }
        return storage.query(parameters, plugin.settings().lookup().maxResults());
    }

    @Override
    public long count(QueryParameters parameters) throws SQLException {
        if (consumerEnabled) {
            flushAll();
        }
        return storage.count(parameters);
    }

    @Override
    public BlockLedgerReconstructionResult previewReconstruction(Collection<LedgerEntry> entries) {
        return plugin.reconstructionService().preview(entries);
    }

    @Override
    public BlockLedgerReconstructionResult startReconstruction(Collection<LedgerEntry> entries, Collection<Player> viewers) {
        return plugin.reconstructionService().start(entries, viewers);
    }

    @Override
    public BlockLedgerReconstructionResult startReconstruction(QueryParameters parameters, Collection<Player> viewers) throws SQLException {
        // Runs the query first, so the reconstruction uses the same row limit and pre-read flush
        // as a lookup.
        return startReconstruction(query(parameters), viewers);
    }

    @Override
    public BlockLedgerReconstructionResult viewReconstruction(String sessionId, Player viewer) {
        return plugin.reconstructionService().view(sessionId, viewer);
    }

    @Override
    public BlockLedgerReconstructionResult leaveReconstruction(String sessionId, Player viewer) {
        return plugin.reconstructionService().leave(sessionId, viewer);
    }

    @Override
    public BlockLedgerReconstructionResult stopReconstruction(String sessionId) {
        return plugin.reconstructionService().stop(sessionId);
    }

    @Override
    public List<BlockLedgerReconstructionSession> reconstructionSessions() {
        return plugin.reconstructionService().sessions();
    }

    @Override
    public RollbackResult previewRollback(QueryParameters parameters, boolean restore) throws SQLException {
        return rollback(parameters, restore, true);
    }

    @Override
    public RollbackResult applyRollback(QueryParameters parameters, boolean restore) throws SQLException {
        return rollback(parameters, restore, false);
    }

    /**
     * Rollback applies each row's before-state, and restore applies its after-state again. Preview
     * only counts candidates and changes nothing in the world or in storage.
     */
    public RollbackResult rollback(QueryParameters parameters, boolean restore, boolean preview) throws SQLException {
        // Candidates must be block-rollback capable and in the opposite state to the request: not
        // yet rolled back for a rollback, already rolled back for a restore. They are capped per
        // operation after that filtering.
        List<LedgerEntry> candidates = query(parameters).stream()
            .filter(entry -> entry.action().blockRollbackCapable())
            .filter(entry -> restore ? entry.rolledBack() : !entry.rolledBack())
            .limit(plugin.settings().rollback().maxRecordsPerOperation())
            .toList();
        // Batch id is the current millis in base 36, a dash, then a random unsigned int in base
        // 36, so two batches started in the same millisecond still get different ids.
        String batchId = Long.toUnsignedString(System.currentTimeMillis(), 36)
            + "-" + Integer.toUnsignedString(ThreadLocalRandom.current().nextInt(), 36);
        if (preview) {
            RollbackResult result = new RollbackResult(batchId, candidates.size(), 0, 0, 0, List.of());
            plugin.getServer().getPluginManager().callEvent(new BlockLedgerRollbackPreviewEvent(parameters, restore, result));
            return result;
        }
        List<Long> changedIds = new ArrayList<>();
        List<RollbackIssue> issues = new ArrayList<>();
        List<LedgerEntry> ordered = orderedForApplication(candidates, restore);
        for (LedgerEntry entry : ordered) {
            ApplyResult result = applyLedgerEntry(entry, restore);
            // A partial result is both applied and reported as an issue; a skipped result is
            // reported and not applied.
            if (result.issueType().isPresent()) {
                issues.add(new RollbackIssue(batchId, entry.id(), entry.action(), entry.worldName(), entry.x(), entry.y(), entry.z(),
                    result.issueType().orElseThrow(), result.details(), !result.applied(), System.currentTimeMillis()));
            }
            if (result.applied()) {
                changedIds.add(entry.id());
            }
        }
        // Only applied rows are marked: a rollback sets the rolled-back flag and a restore clears
        // it. Issues are stored under the same batch id.
        storage.markRolledBack(changedIds, !restore, batchId);
        storage.addRollbackIssues(batchId, issues);
        // Every issue is either skipped or partial, so the partial count is the total minus the
        // skipped count.
        int skipped = (int) issues.stream().filter(RollbackIssue::skipped).count();
        int partial = issues.size() - skipped;
        RollbackResult result = new RollbackResult(batchId, candidates.size(), changedIds.size(), skipped, partial, issues);
        plugin.getServer().getPluginManager().callEvent(new BlockLedgerRollbackApplyEvent(parameters, restore, result));
        return result;
    }

    /**
     * Sorts rollback work so that blocks being cleared to air go first, highest y first, and
     * blocks being placed go after, lowest y first. A block is then removed before the one beneath
     * it, and placed after the one beneath it. Ties fall back to timestamp and then id, newest
     * first for a rollback and oldest first for a restore, so a block with several rows ends in the
     * state of the row applied last, and that row picks the block's group. Example: air targets at
     * y 70 and 64 and solid targets at y 64 and 70 run as air 70, air 64, solid 64, solid 70.
     */
    static List<LedgerEntry> orderedForApplication(Collection<LedgerEntry> candidates, boolean restore) {
        // Ties on timestamp are broken by id, so rows written in the same millisecond still have a
        // fixed order.
        Comparator<LedgerEntry> time = Comparator.comparingLong(LedgerEntry::timestampMillis).thenComparingLong(LedgerEntry::id);
        Comparator<LedgerEntry> order = restore ? time : time.reversed();
        // For each position this keeps the row that sorts last under the application order.
        // Rollback order is reversed time, so it keeps the oldest row, whose before-state is the
        // block's final state. Duplicate positions are merged by maxBy.
        Map<List<Object>, LedgerEntry> last = candidates.stream()
                .collect(Collectors.toMap(BlockLedgerService::position, entry -> entry, BinaryOperator.maxBy(order)));
        // All rows at one position share the group and height decided by that kept row, so they
        // stay together. Example: rollback rows at one spot at times 5 and 9 run 9 then 5.
        return candidates.stream()
                .sorted(Comparator
                        .comparingInt((LedgerEntry entry) -> targetIsAir(last.get(position(entry)), restore) ? 0 : 1)
                        .thenComparingInt(entry -> targetIsAir(last.get(position(entry)), restore) ? -entry.y() : entry.y())
                        .thenComparing(order))
                .toList();
    }

    /**
     * The list works as a map key because list equality compares the elements. List.of rejects
     * nulls, so a row with a null world name would throw here.
     */
    private static List<Object> position(LedgerEntry entry) {
        return List.of(entry.worldName(), entry.x(), entry.y(), entry.z());
    }

    /**
     * Checks the state that will be written: after-data for a restore, before-data for a rollback.
     */
    private static boolean targetIsAir(LedgerEntry entry, boolean restore) {
        return BlockDataCodec.isAirData(restore ? entry.afterData() : entry.beforeData());
    }

    /**
     * Checks run in order: non-reversible rows are skipped, entity actions and container actions
     * go to their own handlers, and all other actions change block data.
     */
    private ApplyResult applyLedgerEntry(LedgerEntry entry, boolean restore) {
        if (!entry.reversible()) {
            return ApplyResult.skipped(RollbackIssueType.NOT_REVERSIBLE, "entry is marked non-reversible");
        }
        if (isEntitySnapshotAction(entry.action())) {
            return applyEntitySnapshot(entry, restore);
        }
        if (isContainerAction(entry.action())) {
            return applyContainerChange(entry, restore);
        }
        return applyBlockState(entry, restore);
    }

    private boolean isEntitySnapshotAction(ActionType action) {
        return switch (action) {
            case HANGING_PLACE, HANGING_BREAK, ENTITY_DEATH, ENTITY_PLACE, ENTITY_DESTROY,
                ENTITY_SNAPSHOT_CHANGE, ENTITY_TRANSFORM, ENTITY_BUCKET, ENTITY_SHEAR -> true;
            default -> false;
        };
    }

    private boolean isContainerAction(ActionType action) {
        return action == ActionType.CONTAINER_ADD || action == ActionType.CONTAINER_REMOVE;
    }

    public int purge(long cutoffMillis, Optional<String> worldName, Collection<String> includeTargets) throws SQLException {
        return storage.purgeOlderThan(cutoffMillis, worldName, includeTargets);
    }

    public int purge(QueryParameters parameters) throws SQLException {
        if (consumerEnabled) {
            flushAll();
        }
        return storage.purge(parameters);
    }

    public Optional<String> latestUsername(UUID playerId) throws SQLException {
        return storage.latestUsername(playerId);
    }

    public long rowCount() throws SQLException {
        return storage.countRows();
    }

    @Override
    public LedgerStats stats() throws SQLException {
        return storage.stats();
    }

    public String databaseDescription() {
        return storage.description();
    }

    public int queueSize() {
        return queue.size();
    }

    public boolean consumerEnabled() {
        return consumerEnabled;
    }

    public void setConsumerEnabled(boolean consumerEnabled) {
        this.consumerEnabled = consumerEnabled;
    }

    public BlockLedgerAlertManager alertManager() {
        return alertManager;
    }

    @Override
    public boolean inspectorEnabled(UUID playerId) {
        return plugin.inspectorManager().enabled(playerId);
    }

    public LedgerWriteAheadLog writeAheadLog() {
        return writeAheadLog;
    }

    public void close() throws SQLException {
        storage.close();
    }

    private ApplyResult applyBlockState(LedgerEntry entry, boolean restore) {
        World world = plugin.getServer().getWorld(entry.worldName());
        if (world == null) {
            return ApplyResult.skipped(RollbackIssueType.MISSING_WORLD, entry.worldName());
        }
        Block block = world.getBlockAt(entry.x(), entry.y(), entry.z());
        // Both guards look at the block as it is now, not at the logged data, so a protected or
        // skipped block type is never overwritten.
        if (plugin.settings().rollback().protectBedrock() && block.getType() == Material.BEDROCK) {
            return ApplyResult.skipped(RollbackIssueType.UNSAFE_BLOCK, "bedrock is protected");
        }
        if (plugin.settings().rollback().skipBlocks().contains(block.getType())) {
            return ApplyResult.skipped(RollbackIssueType.BLACKLISTED, block.getType().name());
        }
        String data = restore ? entry.afterData() : entry.beforeData();
        if (data == null || data.isBlank()) {
            return ApplyResult.skipped(RollbackIssueType.INVALID_DATA, "empty block data");
        }
        // expectedCurrent is the state the row left behind; the world should still show it before
        // we write. Example: rolling back a break with before stone and after air expects air now.
        String expectedCurrent = restore ? entry.beforeData() : entry.afterData();
        String current = BlockDataCodec.encode(block);
        if (!expectedCurrent.isBlank() && !current.equals(expectedCurrent)) {
            // If the block already has the target data the row counts as skipped and nothing is
            // written, even when strict matching is off.
            if (current.equals(data)) {
                return ApplyResult.skipped(RollbackIssueType.ALREADY_SET, "target already has desired block data");
            }
            if (plugin.settings().rollback().requireCurrentStateMatch()) {
                return ApplyResult.skipped(RollbackIssueType.CURRENT_STATE_MISMATCH,
                    "current=" + current + " expected=" + expectedCurrent);
            }
        }
        try {
            // The false argument tells Bukkit not to run physics updates, so neighbouring blocks
            // are not changed by this write.
            block.setBlockData(BlockDataCodec.decode(data), false);
            // Tile contents are applied after the block data, from the snapshot half chosen by the
            // restore flag.
            TileStateSnapshotCodec.apply(block, TileStateSnapshotCodec.selected(entry.targetData(), restore));
            // Without strict matching a mismatched block is still overwritten and counted as
            // applied, but the mismatch is reported as a partial issue.
            if (!expectedCurrent.isBlank() && !current.equals(expectedCurrent)) {
                return ApplyResult.partial(RollbackIssueType.CURRENT_STATE_MISMATCH,
                    "current=" + current + " expected=" + expectedCurrent);
            }
            return ApplyResult.appliedResult();
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Unable to apply block data at " + entry.worldName() + " "
                + entry.x() + "," + entry.y() + "," + entry.z() + ": " + data);
            return ApplyResult.skipped(RollbackIssueType.INVALID_DATA, data);
        }
    }

    private ApplyResult applyEntitySnapshot(LedgerEntry entry, boolean restore) {
        return switch (entry.action()) {
            // Placements: a rollback removes an entity matching the placed snapshot, and a restore
            // spawns that snapshot again.
            case HANGING_PLACE, ENTITY_PLACE -> boolResult(restore
                ? spawnSnapshot(entry, entry.afterData())
                : removeMatchingEntity(entry, entry.afterData(), true), RollbackIssueType.MISSING_ENTITY, "matching entity not found");
            // Removals and deaths: a rollback spawns the before snapshot, and a restore removes
            // only the entity tagged with this row's id, leaving other entities of that type
            // alone.
            case HANGING_BREAK, ENTITY_DEATH, ENTITY_DESTROY, ENTITY_BUCKET -> boolResult(restore
                ? removeRestoredEntity(entry)
                : spawnSnapshot(entry, entry.beforeData()), RollbackIssueType.MISSING_ENTITY, "entity snapshot could not be applied");
            // The entity in the state being undone is removed and the other state is spawned.
            // Success needs only one of the two steps to work.
            case ENTITY_SNAPSHOT_CHANGE, ENTITY_SHEAR -> {
                boolean removed = removeMatchingEntity(entry, restore ? entry.beforeData() : entry.afterData(), true);
                yield boolResult(spawnSnapshot(entry, restore ? entry.afterData() : entry.beforeData()) || removed,
                    RollbackIssueType.MISSING_ENTITY, "entity snapshot change could not be applied");
            }
            case ENTITY_TRANSFORM -> {
                boolean removed = removeMatchingEntity(entry, restore ? entry.beforeData() : entry.afterData(), true);
                yield boolResult(spawnSnapshot(entry, restore ? entry.afterData() : entry.beforeData()) || removed,
                    RollbackIssueType.MISSING_ENTITY, "entity transform could not be applied");
            }
            default -> ApplyResult.skipped(RollbackIssueType.NOT_REVERSIBLE, "unsupported entity rollback action");
        };
    }

    /**
     * The item stack recorded on the row is added or removed in full; the inventory is found by
     * inventoryAt.
     */
    private ApplyResult applyContainerChange(LedgerEntry entry, boolean restore) {
        Optional<Inventory> inventory = inventoryAt(entry);
        if (inventory.isEmpty()) {
            return ApplyResult.skipped(RollbackIssueType.MISSING_INVENTORY, "inventory not found");
        }
        // The moved stack is stored in after-data for an add and before-data for a remove.
        String itemData = entry.action() == ActionType.CONTAINER_ADD ? entry.afterData() : entry.beforeData();
        Optional<ItemStack> decoded = ItemStackCodec.decode(itemData);
        if (decoded.isEmpty()) {
            return ApplyResult.skipped(RollbackIssueType.INVALID_DATA, "item stack could not be decoded");
        }
        ItemStack item = decoded.get();
        // Rolling back a remove and restoring an add both put items in; the other two cases take
        // them out.
        boolean shouldAdd = entry.action() == ActionType.CONTAINER_REMOVE ? !restore : restore;
        if (shouldAdd) {
            // Leftover amounts below the stack size mean that some items moved. Example: 10 items,
            // 4 fit, leftover 6 < 10, counted as applied even though only part went in.
            boolean changed = inventory.get().addItem(item.clone()).values().stream().mapToInt(ItemStack::getAmount).sum() < item.getAmount();
            return boolResult(changed, RollbackIssueType.FAILED, "container add failed");
        }
        boolean changed = inventory.get().removeItemAnySlot(item.clone()).values().stream().mapToInt(ItemStack::getAmount).sum() < item.getAmount();
        return boolResult(changed, RollbackIssueType.FAILED, "container remove failed");
    }

    /**
     * A block container is preferred. Otherwise the first inventory-holding entity the world
     * returns within 1.5 blocks of the block centre is used.
     */
    private Optional<Inventory> inventoryAt(LedgerEntry entry) {
        World world = plugin.getServer().getWorld(entry.worldName());
        if (world == null) {
            return Optional.empty();
        }
        Block block = world.getBlockAt(entry.x(), entry.y(), entry.z());
        if (block.getState() instanceof Container container) {
            return Optional.of(container.getInventory());
        }
        Location location = new Location(world, entry.x() + 0.5D, entry.y() + 0.5D, entry.z() + 0.5D);
        for (Entity entity : world.getNearbyEntities(location, 1.5D, 1.5D, 1.5D)) {
            if (entity instanceof InventoryHolder holder) {
                return Optional.of(holder.getInventory());
            }
        }
        return Optional.empty();
    }

    /**
     * Spawns at the block's centre on x and z and at its lower edge on y, then tags the entity
     * with the row id and marks it persistent so it is saved with the chunk.
     */
    private boolean spawnSnapshot(LedgerEntry entry, String snapshotData) {
        if (snapshotData == null || snapshotData.isBlank()) {
            return false;
        }
        World world = plugin.getServer().getWorld(entry.worldName());
        if (world == null) {
            return false;
        }
        try {
            EntitySnapshot snapshot = plugin.getServer().getEntityFactory().createEntitySnapshot(snapshotData);
            Entity entity = snapshot.createEntity(new Location(world, entry.x() + 0.5D, entry.y(), entry.z() + 0.5D));
            entity.getPersistentDataContainer().set(restoredEntryKey, PersistentDataType.LONG, entry.id());
            entity.setPersistent(true);
            return true;
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Unable to restore entity snapshot for ledger row " + entry.id()
                + " at " + entry.worldName() + " " + entry.x() + "," + entry.y() + "," + entry.z() + ".");
            return false;
        }
    }

    /**
     * Matches only entities tagged with this exact row id, so entities that were not spawned by
     * this row are never removed.
     */
    private boolean removeRestoredEntity(LedgerEntry entry) {
        World world = plugin.getServer().getWorld(entry.worldName());
        if (world == null) {
            return false;
        }
        Location location = new Location(world, entry.x() + 0.5D, entry.y(), entry.z() + 0.5D);
        for (Entity entity : world.getNearbyEntities(location, 1.5D, 1.5D, 1.5D)) {
            Long restoredId = entity.getPersistentDataContainer().get(restoredEntryKey, PersistentDataType.LONG);
            if (restoredId != null && restoredId == entry.id()) {
                entity.remove();
                return true;
            }
        }
        return false;
    }

    private boolean removeMatchingEntity(LedgerEntry entry, String snapshotData, boolean allowUnmarked) {
        World world = plugin.getServer().getWorld(entry.worldName());
        if (world == null) {
            return false;
        }
        // The type comes from the snapshot when one is given, otherwise from the row's target type
        // upper-cased as an EntityType name. An unknown name makes the method return false.
        EntityType type;
        try {
            type = snapshotData == null || snapshotData.isBlank()
                ? EntityType.valueOf(entry.targetType().toUpperCase(Locale.ROOT))
                : plugin.getServer().getEntityFactory().createEntitySnapshot(snapshotData).getEntityType();
        } catch (IllegalArgumentException exception) {
            return false;
        }
        Location location = new Location(world, entry.x() + 0.5D, entry.y(), entry.z() + 0.5D);
        Entity fallback = null;
        for (Entity entity : world.getNearbyEntities(location, 1.5D, 1.5D, 1.5D)) {
            if (entity.getType() != type) {
                continue;
            }
            // An entity tagged with this row id wins at once. Otherwise the first entity of the
            // same type is kept as a fallback, whether or not it carries a tag.
            Long restoredId = entity.getPersistentDataContainer().get(restoredEntryKey, PersistentDataType.LONG);
            if (restoredId != null && restoredId == entry.id()) {
                entity.remove();
                return true;
            }
            if (allowUnmarked && fallback == null) {
                fallback = entity;
            }
        }
        if (fallback != null) {
            fallback.remove();
            return true;
        }
        return false;
    }

    @Override
    public BlockLedgerCase createCase(String title, CommandSender creator) throws SQLException {
        // The case id is "case-" plus the current millis in base 36, and the same time goes into
        // both time fields. A creator that is not a player is stored with a null id.
        long now = System.currentTimeMillis();
        UUID creatorId = creator instanceof Player player ? player.getUniqueId() : null;
        BlockLedgerCase ledgerCase = new BlockLedgerCase("case-" + Long.toUnsignedString(now, 36),
            title, CaseStatus.OPEN, creatorId, creator.getName(), now, now, "");
        storage.addCase(ledgerCase);
        plugin.getServer().getPluginManager().callEvent(new BlockLedgerCaseEvent(ledgerCase, "create"));
        return ledgerCase;
    }

    @Override
    public Optional<BlockLedgerCase> caseById(String caseId) throws SQLException {
        return storage.caseById(caseId);
    }

    @Override
    public void addEntriesToCase(String caseId, Collection<Long> entryIds) throws SQLException {
        storage.addCaseEntries(caseId, entryIds);
    }

    @Override
    public List<LedgerEntry> caseEntries(String caseId, int limit) throws SQLException {
        return storage.caseEntries(caseId, limit);
    }

    /**
     * Scores the share of the case's rows that could have been staged: attribution that is not
     * direct or comes through a chain, rows written by another plug-in through the API, rows with
     * no player actor, and rows already rolled back. 60 and more is high, 30 and more medium.
     */
    @Override
    public BlockLedgerEvidenceAssessment assessCaseEvidence(String caseId) throws SQLException {
        // Only as many rows as the lookup limit are scored, so a larger case is judged on that
        // share.
        List<LedgerEntry> entries = caseEntries(caseId, plugin.settings().lookup().maxResults());
        if (entries.isEmpty()) {
            return new BlockLedgerEvidenceAssessment("low", 0, "No rows in case " + caseId + ".");
        }
        int indirect = 0;
        int external = 0;
        int noPlayer = 0;
        int rolledBack = 0;
        int suspicious = 0;
        for (LedgerEntry entry : entries) {
            String confidence = ForensicMetadata.value(entry, "confidence");
            String chainDepth = ForensicMetadata.value(entry, "chain_depth");
            // A blank confidence or chain depth does not count. Any confidence other than
            // "direct", or any depth other than "0", marks the row as indirect.
            boolean isIndirect = (!confidence.isBlank() && !confidence.equalsIgnoreCase("direct"))
                    || (!chainDepth.isBlank() && !chainDepth.equals("0"));
            boolean isExternal = !entry.sourcePlugin().equals("minecraft");
            boolean isNoPlayer = entry.userId() == null;
            indirect += isIndirect ? 1 : 0;
            external += isExternal ? 1 : 0;
            noPlayer += isNoPlayer ? 1 : 0;
            rolledBack += entry.rolledBack() ? 1 : 0;
            // A row with several flags adds one to the suspicious count, so the score can never
            // pass 100 even when the category counts add up to more.
            suspicious += isIndirect || isExternal || isNoPlayer || entry.rolledBack() ? 1 : 0;
        }
        // Example: 3 suspicious of 9 rows gives round(33.3) = 33, which is medium; 6 of 10 gives
        // 60, which is high.
        int score = Math.round(suspicious * 100F / entries.size());
        String level = score >= 60 ? "high" : score >= 30 ? "medium" : "low";
        return new BlockLedgerEvidenceAssessment(level, score, entries.size() + " row(s): " + indirect
                + " with indirect attribution, " + external + " written by other plug-ins, " + noPlayer
                + " without a player actor, " + rolledBack + " rolled back.");
    }

    public void updateCase(BlockLedgerCase ledgerCase) throws SQLException {
        storage.updateCase(ledgerCase);
        plugin.getServer().getPluginManager().callEvent(new BlockLedgerCaseEvent(ledgerCase, "update"));
    }

    public List<BlockLedgerCase> cases(CaseStatus status, int limit) throws SQLException {
        return storage.cases(status, limit);
    }

    public List<RollbackIssue> recentRollbackIssues(boolean skipped, int limit) throws SQLException {
        return storage.recentRollbackIssues(skipped, limit);
    }

    public List<ActivitySummary> activitySummary(long sinceMillis, int limit) throws SQLException {
        return storage.activitySummary(sinceMillis, limit);
    }

    public List<UserActivitySummary> topUsers(long sinceMillis, int limit) throws SQLException {
        return storage.topUsers(sinceMillis, limit);
    }


    @Override
    public StorageHealth storageHealth() throws SQLException {
        // Storage supplies health, rows and rolled-back rows; queue size and log figures come from
        // this instance.
        StorageHealth health = storage.storageHealth();
        StorageHealth enriched = new StorageHealth(health.healthy(), health.description(), health.rows(),
            health.rolledBackRows(), queueSize(), writeAheadLog.walFiles(), writeAheadLog.walBytes());
        plugin.getServer().getPluginManager().callEvent(new BlockLedgerStorageHealthEvent(enriched));
        return enriched;
    }

    public void reindex() throws SQLException {
        storage.reindex();
    }

    public BackupResult backup(File destinationDirectory) throws SQLException {
        // Drains the queue even when the consumer is off, so the copy holds every row the flush
        // could write.
        flushAll();
        return storage.backup(destinationDirectory);
    }

    private ApplyResult boolResult(boolean changed, RollbackIssueType issueType, String details) {
        return changed ? ApplyResult.appliedResult() : ApplyResult.skipped(issueType, details);
    }

    /**
     * The world UUID is taken from the loaded world when there is one, otherwise the stored value
     * is kept. Structured metadata is built from the metadata after integration text is added.
     */
    private LedgerEntry enrich(LedgerEntry entry) {
        World world = Bukkit.getWorld(entry.worldName());
        String worldUuid = world == null ? entry.worldUuid() : world.getUID().toString();
        String metadata = appendIntegrationMetadata(entry);
        return entry.withMetadata(metadata)
            .withForensics(entry.actorType(), entry.causeType(), entry.sourcePlugin(), worldUuid,
                entry.materialKey(), entry.entityKey(), entry.itemKey(), entry.sessionId(),
                entry.caseId(), entry.rollbackBatchId(), entry.reversible(), entry.redacted(),
                structuredMetadata(entry, metadata));
    }

    private String appendIntegrationMetadata(LedgerEntry entry) {
        StringBuilder metadata = new StringBuilder(entry.metadata());
        appendMetadata(metadata, "claim", lookupFactionClaim(entry));
        appendMetadata(metadata, "party_context", lookupPartyContext(entry));
        return metadata.toString();
    }

    /**
     * Skipped when there is no value or when the text already holds "key=" anywhere, including
     * inside a longer key. Example: "" then claim=A gives "claim=A", and a second pair adds ";
     * party_context=B".
     */
    private void appendMetadata(StringBuilder metadata, String key, Optional<String> value) {
        if (value.isEmpty() || metadata.toString().contains(key + "=")) {
            return;
        }
        if (!metadata.isEmpty()) {
            metadata.append("; ");
        }
        metadata.append(key).append('=').append(value.orElseThrow());
    }

    /**
     * Loaded by reflection so the plug-in runs without the factions API. A missing class, method
     * or service, or an error thrown by the call, all return empty.
     */
    private Optional<String> lookupFactionClaim(LedgerEntry entry) {
        try {
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.stormfactions.StormFactionsApi");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return Optional.empty();
            }
            Object result = apiClass.getMethod("claimAt", String.class, int.class, int.class)
                .invoke(registration.getProvider(), entry.worldName(), entry.chunkX(), entry.chunkZ());
            return optionalObjectString(result);
        } catch (ReflectiveOperationException | LinkageError exception) {
            return Optional.empty();
        }
    }

    private Optional<String> lookupPartyContext(LedgerEntry entry) {
        // Rows with no player id have no party to look up.
        if (entry.userId() == null) {
            return Optional.empty();
        }
        try {
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.stormparty.StormPartyApi");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return Optional.empty();
            }
            Object result = apiClass.getMethod("partyOf", UUID.class)
                .invoke(registration.getProvider(), entry.userId());
            return optionalObjectString(result);
        } catch (ReflectiveOperationException | LinkageError exception) {
            return Optional.empty();
        }
    }

    /**
     * Only a non-empty Optional produces a value. Semicolons become commas so the value cannot
     * split the "; "-separated metadata pairs.
     */
    private Optional<String> optionalObjectString(Object result) {
        if (result instanceof Optional<?> optional && optional.isPresent()) {
            return Optional.of(optional.orElseThrow().toString().replace(';', ','));
        }
        return Optional.empty();
    }

    private String structuredMetadata(LedgerEntry entry, String metadata) {
        // Newlines in the metadata become spaces so the base record stays on one line before it is
        // merged with the row's existing structured metadata.
        String base = "action=" + entry.action().name().toLowerCase(Locale.ROOT)
            + ";cause=" + entry.causeType()
            + ";source=" + entry.sourcePlugin()
            + ";metadata=" + metadata.replace('\n', ' ');
        return ForensicMetadata.merge(base, entry.structuredMetadata());
    }

    public record RollbackResult(String batchId, int count, int changed, int skipped, int partial, List<RollbackIssue> issues) {
        /**
         * Shorthand with an empty batch id, no skipped or partial rows and no issues.
         */
        public RollbackResult(int count, int changed) { this("", count, changed, 0, 0, List.of()); }
    }

    /**
     * applied with an issue means partial, not applied means skipped, and applied with no issue
     * means a clean change.
     */
    private record ApplyResult(boolean applied, Optional<RollbackIssueType> issueType, String details) {
        static ApplyResult appliedResult() { return new ApplyResult(true, Optional.empty(), ""); }
        static ApplyResult partial(RollbackIssueType issueType, String details) { return new ApplyResult(true, Optional.of(issueType), details); }
        static ApplyResult skipped(RollbackIssueType issueType, String details) { return new ApplyResult(false, Optional.of(issueType), details); }
    }
}
