/*
 * Places short-lived blocks (bridge supports, landing pads and source water) to help NPCs cross
 * gaps or survive deep drops, journals each placement before changing the world, and later puts
 * the original block data back. Live placements sit in the active map keyed by block position;
 * load() rebuilds it from the journal, tick() refills the per-tick placement budget, flags records
 * that now sit in unsafe or protected spots and restores a bounded number of due records. Cleanup
 * requests are journaled first and carried out by cleanupDue, which drops a record only once
 * restore reports it finished. Methods that touch the world or journal first check disabled() and
 * return a neutral value.
 */
package dev.thunder.minecraftplugins.npcs;

import dev.thunder.minecraftplugins.common.integration.NpcTemporaryBlockBridge;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

final class NpcTemporaryBlockService {

    /**
     * Drops of up to this many blocks count as walkable: safeDrop tests 1 to 3 blocks down, while
     * catchPadBlock and waterFallbackBlock start one deeper, at 4.
     */
    private static final int SAFE_DROP_BLOCKS = 3;
    /**
     * Deepest drop the catch-pad and water searches test; with SAFE_DROP_BLOCKS at 3 they try
     * drops 4 through 8, five levels in all.
     */
    private static final int MAX_ASSIST_DISTANCE_BLOCKS = 8;
    /**
     * Cap on restore attempts per tick and per cleanup request; load and shutdown pass
     * Integer.MAX_VALUE instead to drain everything that is due.
     */
    private static final int CLEANUP_PER_TICK = 24;

    private final NPCsPlugin plugin;
    private final TemporaryNpcBlockJournal journal;
    /**
     * Insertion order decides which records cleanupDue reaches first when its limit is hit. Keyed
     * by position, so a block holds at most one record; placementAllowed refuses positions already
     * present.
     */
    private final Map<NpcBlockPos, TemporaryNpcBlockRecord> active = new LinkedHashMap<>();
    /**
     * Budget shared by every NPC for the current tick; tick() resets it from settings and
     * placeTemporaryBlock lowers it only after a successful journaled placement.
     */
    private int placementsRemaining;
    /**
     * Remove entries written since the last successful compaction; tick() compacts once this
     * reaches 64.
     */
    private int journalRemovalsSinceCompact;

    /**
     * A null plugin leaves journal null, so disabled() is true and the service does nothing;
     * otherwise the journal file is temporary-blocks.journal inside the plugin data folder.
     */
    NpcTemporaryBlockService(NPCsPlugin plugin) {
        this.plugin = plugin;
        if (plugin == null) {
            this.journal = null;
            this.placementsRemaining = 0;
        } else {
            this.journal = new TemporaryNpcBlockJournal(
                    Path.of(plugin.getDataFolder().getPath(), "temporary-blocks.journal"),
                    plugin.getLogger());
            this.placementsRemaining = plugin.settings().traversalAssist().maxPlacementsPerTick();
        }
    }

    /**
     * Order matters: the map is rebuilt from the journal, records now in unsafe spots are flagged,
     * every due or flagged record is restored with no limit, and the journal is rewritten to hold
     * only survivors. Records in unloaded chunks or under a living entity stay active for later
     * ticks.
     */
    void load() {
        if (disabled()) {
            return;
        }
        active.clear();
        for (TemporaryNpcBlockRecord record : journal.load().values()) {
            active.put(record.position(), record);
        }
        requestUnsafeActiveBlocks();
        cleanupDue(System.currentTimeMillis(), Integer.MAX_VALUE);
        compactQuietly();
    }

    void tick() {
        if (disabled()) {
            return;
        }
        // Reading the budget from settings on every call means config changes take effect on the
        // next tick.
        placementsRemaining = plugin.settings().traversalAssist().maxPlacementsPerTick();
        requestUnsafeActiveBlocks();
        cleanupDue(System.currentTimeMillis(), CLEANUP_PER_TICK);
        // Compacting only after 64 removals keeps the journal from being rewritten on every tick
        // while still bounding the pile of remove entries.
        if (journalRemovalsSinceCompact >= 64) {
            compactQuietly();
        }
    }

    /**
     * Flags and journals every unflagged record, then tries to restore them all at once; any that
     * cannot be restored yet (unloaded chunk, entity standing there) stay flagged in the compacted
     * journal for the next load.
     */
    void shutdownCleanup() {
        if (disabled()) {
            return;
        }
        for (TemporaryNpcBlockRecord record : active.values()) {
            if (!record.cleanupRequested()) {
                record.requestCleanup();
                appendRequest(record);
            }
        }
        cleanupDue(System.currentTimeMillis(), Integer.MAX_VALUE);
        compactQuietly();
    }

    /**
     * Only this service's active map is consulted; a null location or one without a world counts
     * as not temporary.
     */
    boolean isTemporaryBlock(Location location) {
        return location != null && location.getWorld() != null
                && active.containsKey(NpcBlockPos.from(location));
    }

    boolean isTemporaryBlock(Block block) {
        return block != null && active.containsKey(NpcBlockPos.from(block));
    }

    /**
     * Returns how many records owned by this namespace and key were newly flagged; already-flagged
     * ones are not counted again. Restoration then runs under CLEANUP_PER_TICK, so some flagged
     * blocks may wait for later ticks.
     */
    int requestCleanup(String namespace, UUID key) {
        if (disabled()) {
            return 0;
        }
        int requested = 0;
        for (TemporaryNpcBlockRecord record : active.values()) {
            if (record.ownedBy(namespace, key) && !record.cleanupRequested()) {
                record.requestCleanup();
                appendRequest(record);
                requested++;
            }
        }
        cleanupDue(System.currentTimeMillis(), CLEANUP_PER_TICK);
        return requested;
    }
    /**
     * A null or blank namespace flags nothing and returns 0.
     */
    int requestCleanupNamespace(String namespace) {
        if (disabled() || namespace == null || namespace.isBlank()) {
            return 0;
        }
        int requested = 0;
        for (TemporaryNpcBlockRecord record : active.values()) {
            if (record.ownedByNamespace(namespace) && !record.cleanupRequested()) {
                record.requestCleanup();
                appendRequest(record);
                requested++;
            }
        }
        cleanupDue(System.currentTimeMillis(), CLEANUP_PER_TICK);
        return requested;
    }

    /**
     * Flags every record regardless of owner; the return value counts only records not already
     * flagged.
     */
    int requestCleanupAll() {
        if (disabled()) {
            return 0;
        }
        int requested = 0;
        for (TemporaryNpcBlockRecord record : active.values()) {
            if (!record.cleanupRequested()) {
                record.requestCleanup();
                appendRequest(record);
                requested++;
            }
        }
        cleanupDue(System.currentTimeMillis(), CLEANUP_PER_TICK);
        return requested;
    }

    int activeCount() {
        return active.size();
    }

    /**
     * Same as assistTraversal with linked set to true, so the linkedEnabled toggle governs it.
     */
    boolean assistLinkedTraversal(String namespace, UUID key, Location current, Location target) {
        return assistTraversal(namespace, key, true, current, target);
    }

    /**
     * Returns true when at least one block was placed. Gates run before any world scan: global and
     * mode-specific toggles, a positive per-route cap, remaining tick budget, same world and a
     * world not on the blocked list.
     */
    boolean assistTraversal(String namespace, UUID key, boolean linked,
                            Location current, Location target) {
        if (disabled()) {
            return false;
        }
        NpcSettings.TraversalAssist settings = plugin.settings().traversalAssist();
        // sameWorld is evaluated before current.getWorld().getName(), so the world is known to be
        // non-null when its name is read.
        if (!settings.enabled() || (linked ? !settings.linkedEnabled() : !settings.standaloneEnabled())
                || settings.maxBlocksPerRoute() <= 0 || placementsRemaining <= 0
                || !sameWorld(current, target)
                || NpcTraversalWorldRules.blockedWorld(settings, current.getWorld().getName())) {
            return false;
        }
        NpcTraversalDecision decision = analyzeTraversal(current, target);
        // Routes the analyzer resolves by swimming or boating, or marks as blocked and unsafe, get
        // no placed blocks.
        if (decision == NpcTraversalDecision.SWIM || decision == NpcTraversalDecision.BOAT
                || decision == NpcTraversalDecision.BLOCKED_UNSAFE) {
            return false;
        }
        // The two strategies swap order when descent is preferred; because of ||, the second runs
        // only when the first placed nothing.
        if (TraversalAssistRules.shouldPreferDescent(current.getY(), target.getY(),
                SAFE_DROP_BLOCKS)) {
            return placeDropAid(namespace, key, current, target, settings)
                    || placeBridge(namespace, key, current, target, settings);
        }
        return placeBridge(namespace, key, current, target, settings)
                || placeDropAid(namespace, key, current, target, settings);
    }

    /**
     * Returns NONE when disabled, otherwise defers entirely to NpcTraversalAnalyzer with the
     * current water and assist settings.
     */
    NpcTraversalDecision analyzeTraversal(Location current, Location target) {
        if (disabled()) {
            return NpcTraversalDecision.NONE;
        }
        return NpcTraversalAnalyzer.analyze(current, target, plugin.settings().waterNavigation(),
                plugin.settings().traversalAssist());
    }

    /**
     * Moves at most stepBlocks horizontally toward target, stopping stopDistance short, and takes
     * Y from a water block in the destination column or, failing that, the current column.
     * Example: from (0,64,0) to (3,64,4) the distance is 5; with stepBlocks 1 and stopDistance 2
     * the step is min(1, 3) = 1, giving x 0.6, z 0.8 in block column (0,0).
     */
    Optional<Location> waterStep(Location current, Location target,
                                 double stepBlocks, double stopDistance) {
        if (disabled() || !sameWorld(current, target)) {
            return Optional.empty();
        }
        World world = current.getWorld();
        if (world == null || NpcTraversalWorldRules.blockedWorld(
                plugin.settings().traversalAssist(), world.getName())) {
            return Optional.empty();
        }
        double dx = target.getX() - current.getX();
        double dz = target.getZ() - current.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Also stops when the NPC is essentially on the target, which keeps the division by
        // distance below away from zero.
        if (distance <= Math.max(0.0, stopDistance) || distance <= 0.001) {
            return Optional.empty();
        }
        // The step is at least 0.05 blocks but never crosses the stop ring: distance 2.5,
        // stopDistance 2 and stepBlocks 1 give a step of 0.5.
        double step = Math.min(Math.max(0.05, stepBlocks), distance - Math.max(0.0, stopDistance));
        double nextX = current.getX() + (dx / distance) * step;
        double nextZ = current.getZ() + (dz / distance) * step;
        int blockX = (int) Math.floor(nextX);
        int blockZ = (int) Math.floor(nextZ);
        // Shifting right by 4 turns block coordinates into chunk coordinates; an unloaded chunk
        // yields no step instead of reading blocks there.
        if (!world.isChunkLoaded(blockX >> 4, blockZ >> 4)) {
            return Optional.empty();
        }
        NpcSettings.WaterNavigation settings = plugin.settings().waterNavigation();
        Optional<Location> swimLocation = swimLocation(world, blockX, blockZ, current.getBlockY(),
                settings.maxExitSearchBlocks())
                .or(() -> swimLocation(world, current.getBlockX(), current.getBlockZ(),
                        current.getBlockY(), settings.maxExitSearchBlocks()));
        if (swimLocation.isEmpty()) {
            return Optional.empty();
        }
        // Only Y comes from the water search; X and Z are replaced by the exact fractional
        // position so the NPC glides instead of jumping to block centres.
        Location next = swimLocation.orElseThrow();
        next.setX(nextX);
        next.setZ(nextZ);
        next.setYaw(yawToward(current, target));
        next.setPitch(0.0F);
        return Optional.of(next);
    }

    /**
     * Looks only at the single column one step ahead on the dominant axis and tries feet 1, 2 and
     * 3 blocks lower, returning the first standable spot with no hazard nearby, centred in its
     * block. Example: from block (10,70,5) heading +x it checks (11,69,5), (11,68,5), then
     * (11,67,5).
     */
    Optional<Location> safeDrop(Location current, Location target) {
        if (disabled()) {
            return Optional.empty();
        }
        if (!sameWorld(current, target)) {
            return Optional.empty();
        }
        Direction direction = Direction.from(current, target);
        if (direction.empty()) {
            return Optional.empty();
        }
        World world = current.getWorld();
        int currentY = current.getBlockY();
        int x = current.getBlockX() + direction.x();
        int z = current.getBlockZ() + direction.z();
        for (int drop = 1; drop <= SAFE_DROP_BLOCKS; drop++) {
            int feetY = currentY - drop;
            if (hazardNearColumn(world, x, feetY, z)) {
                continue;
            }
            if (canStandAt(world, x, feetY, z)) {
                Location location = new Location(world, x + 0.5D, feetY, z + 0.5D);
                location.setYaw(yawToward(current, target));
                return Optional.of(location);
            }
        }
        return Optional.empty();
    }

    /**
     * Places supports one below current feet level in the columns ahead, skipping columns already
     * active or where the NPC can already stand at feet level. Stops once the tick budget is spent
     * and returns true if any block went down.
     */
    private boolean placeBridge(String namespace, UUID key, Location current, Location target,
                                NpcSettings.TraversalAssist settings) {
        Direction direction = Direction.from(current, target);
        if (direction.empty()) {
            return false;
        }
        World world = current.getWorld();
        int feetY = current.getBlockY();
        int supportY = feetY - 1;
        List<NpcBlockPos> positions = bridgePositions(current, direction, settings.bridgeWidthBlocks());
        boolean placedAny = false;
        for (NpcBlockPos position : positions) {
            if (active.containsKey(position) || canStandAt(world, position.x(), supportY + 1, position.z())) {
                continue;
            }
            Block block = world.getBlockAt(position.x(), supportY, position.z());
            if (placeTemporaryBlock(namespace, key, block, settings.bridgeMaterial(),
                    TemporaryNpcBlockPurpose.BRIDGE, settings)) {
                placedAny = true;
            }
            if (placementsRemaining <= 0) {
                break;
            }
        }
        return placedAny;
    }

    /**
     * Tries a solid catch pad only when fallSolidFirst is on; source water is the fallback, used
     * only when waterFallbackEnabled is on. With fallSolidFirst off, no solid pad is ever tried
     * here.
     */
    private boolean placeDropAid(String namespace, UUID key, Location current, Location target,
                                 NpcSettings.TraversalAssist settings) {
        Direction direction = Direction.from(current, target);
        if (direction.empty()) {
            return false;
        }
        if (settings.fallSolidFirst()) {
            Optional<Block> catchBlock = catchPadBlock(current, direction);
            if (catchBlock.isPresent() && placeTemporaryBlock(namespace, key,
                    catchBlock.orElseThrow(), settings.bridgeMaterial(),
                    TemporaryNpcBlockPurpose.DROP_SOLID, settings)) {
                return true;
            }
        }
        if (!settings.waterFallbackEnabled()) {
            return false;
        }
        Optional<Block> water = waterFallbackBlock(current, direction);
        return water.isPresent() && placeTemporaryBlock(namespace, key,
                water.orElseThrow(), Material.WATER, TemporaryNpcBlockPurpose.DROP_WATER, settings);
    }

    /**
     * Scans drops 4 to 8 in the column ahead for a replaceable block with two free body blocks
     * above and no nearby hazard, skipping levels where the NPC could already stand. Example: at
     * feet Y 70 it tests supports 66 down to 62 and takes the highest match.
     */
    private Optional<Block> catchPadBlock(Location current, Direction direction) {
        World world = current.getWorld();
        int currentY = current.getBlockY();
        int x = current.getBlockX() + direction.x();
        int z = current.getBlockZ() + direction.z();
        for (int drop = SAFE_DROP_BLOCKS + 1; drop <= MAX_ASSIST_DISTANCE_BLOCKS; drop++) {
            int supportY = currentY - drop;
            // supportY + 2 must stay below max height because both body blocks above the pad are
            // inspected.
            if (supportY <= world.getMinHeight() || supportY + 2 >= world.getMaxHeight()
                    || canStandAt(world, x, supportY + 1, z)) {
                continue;
            }
            Block block = world.getBlockAt(x, supportY, z);
            if (NpcTemporaryPlacementRules.replacementAllowed(TemporaryNpcBlockPurpose.DROP_SOLID,
                    block.getType()) && !hazardNearColumn(world, x, supportY + 1, z)
                    && isBodySpace(world.getBlockAt(x, supportY + 1, z))
                    && isBodySpace(world.getBlockAt(x, supportY + 2, z))) {
                return Optional.of(block);
            }
        }
        return Optional.empty();
    }

    /**
     * Same range as the catch pad, but the water goes into the tested block itself; at feet Y 70
     * it tests Y 66 down to 62 and returns the first replaceable one without a nearby hazard.
     */
    private Optional<Block> waterFallbackBlock(Location current, Direction direction) {
        World world = current.getWorld();
        int currentY = current.getBlockY();
        int x = current.getBlockX() + direction.x();
        int z = current.getBlockZ() + direction.z();
        for (int drop = SAFE_DROP_BLOCKS + 1; drop <= MAX_ASSIST_DISTANCE_BLOCKS; drop++) {
            int y = currentY - drop;
            if (y <= world.getMinHeight() || y >= world.getMaxHeight()) {
                continue;
            }
            Block block = world.getBlockAt(x, y, z);
            if (NpcTemporaryPlacementRules.replacementAllowed(TemporaryNpcBlockPurpose.DROP_WATER,
                    block.getType()) && !hazardNearColumn(world, x, y, z)) {
                return Optional.of(block);
            }
        }
        return Optional.empty();
    }

    /**
     * Order: budget, per-owner cap, placement rules, block data, record, journal add, world
     * change, then the map. Journaling first means a failed write leaves the world untouched, and
     * a record exists before the block changes. setBlockData with applyPhysics false stops
     * neighbouring blocks from being updated by the change.
     */
    private boolean placeTemporaryBlock(String namespace, UUID key, Block block,
                                        Material material,
                                        TemporaryNpcBlockPurpose purpose,
                                        NpcSettings.TraversalAssist settings) {
        // ownedActiveCount scans the whole map, and flagged records still count toward
        // maxBlocksPerRoute until they are actually restored.
        if (placementsRemaining <= 0
                || ownedActiveCount(namespace, key) >= settings.maxBlocksPerRoute()
                || !placementAllowed(block, material, purpose, settings)) {
            return false;
        }
        BlockData placed;
        try {
            placed = material == Material.WATER
                    ? sourceWaterData() : Bukkit.createBlockData(material);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Invalid NPC temporary block material: " + material + ".", exception);
            return false;
        }
        // The original data string is captured before the change and the placed string is what
        // restore later compares against; expiry is now plus lifetimeMillis.
        TemporaryNpcBlockRecord record = new TemporaryNpcBlockRecord(
                UUID.randomUUID(), namespace, key, NpcBlockPos.from(block),
                block.getBlockData().getAsString(), placed.getAsString(), purpose,
                System.currentTimeMillis() + settings.lifetimeMillis(), false);
        try {
            journal.appendAdd(record);
            block.setBlockData(placed, false);
            active.put(record.position(), record);
            placementsRemaining--;
            return true;
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not journal NPC temporary block placement.", exception);
            return false;
        }
    }

    /**
     * Any single check refuses placement. The chunk-loaded check comes before the checks that read
     * block types and neighbours.
     */
    private boolean placementAllowed(Block block, Material material,
                                     TemporaryNpcBlockPurpose purpose,
                                     NpcSettings.TraversalAssist settings) {
        if (block == null || material == null || purpose == null
                || NpcTraversalWorldRules.blockedWorld(settings, block.getWorld().getName())
                || active.containsKey(NpcBlockPos.from(block))
                || !block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)
                || !NpcTemporaryPlacementRules.replacementAllowed(purpose, block.getType())
                || !NpcTemporaryPlacementRules.placementMaterialAllowed(purpose, material)
                || hazardNearColumn(block.getWorld(), block.getX(), block.getY(), block.getZ())
                || protectedBlock(block)
                || protectedStructureArea(block)
                || NpcTemporaryBlockBridge.isTemporaryNpcBlock(
                block.getLocation(), plugin.getLogger())
                || rememberedVillageBlock(block)) {
            return false;
        }
        return true;
    }

    /**
     * Any block whose state is a Container is never replaced; getState(false) asks for the live
     * state instead of a snapshot copy, which is enough for a type check.
     */
    private boolean protectedBlock(Block block) {
        BlockState state = block.getState(false);
        return state instanceof Container;
    }

    /**
     * A block counts as protected when a remembered village block is nearby or its surroundings
     * look like the inside of a constructed building.
     */
    private boolean protectedStructureArea(Block block) {
        return nearbyRememberedVillageBlock(block) || constructedInterior(block);
    }

    private boolean rememberedVillageBlock(Block block) {
        return VillageMemoryBlockGuard.remembered(block, plugin.getLogger());
    }

    private boolean nearbyRememberedVillageBlock(Block block) {
        return VillageMemoryBlockGuard.rememberedNearby(block, 1, 1, 2,
                plugin.getLogger());
    }

    /**
     * Looks for constructed material on each of the four horizontal sides, then hands roof
     * presence, the side count and whether an opposite pair is walled to protectedInterior.
     * Example: walls only north and south give 2 sides with an opposite pair.
     */
    private boolean constructedInterior(Block block) {
        boolean north = constructedSide(block, 0, -1);
        boolean south = constructedSide(block, 0, 1);
        boolean east = constructedSide(block, 1, 0);
        boolean west = constructedSide(block, -1, 0);
        int sides = (north ? 1 : 0) + (south ? 1 : 0) + (east ? 1 : 0) + (west ? 1 : 0);
        return NpcTemporaryPlacementRules.protectedInterior(
                constructedRoof(block), sides, north && south || east && west);
    }

    /**
     * Looks up to 6 blocks up through passable or liquid blocks; the first solid block that is not
     * constructed material, such as a natural ceiling, ends the search with false.
     */
    private boolean constructedRoof(Block block) {
        for (int yOffset = 1; yOffset <= 6; yOffset++) {
            Block above = block.getRelative(0, yOffset, 0);
            if (NpcTemporaryPlacementRules.constructedMaterial(above.getType())) {
                return true;
            }
            if (!above.isPassable() && !above.isLiquid()) {
                return false;
            }
        }
        return false;
    }

    /**
     * Checks six blocks per side: one and two blocks out, at the block's own level and the two
     * levels above it.
     */
    private boolean constructedSide(Block block, int xOffset, int zOffset) {
        for (int distance = 1; distance <= 2; distance++) {
            for (int yOffset = 0; yOffset <= 2; yOffset++) {
                if (NpcTemporaryPlacementRules.constructedMaterial(block.getRelative(
                        xOffset * distance, yOffset, zOffset * distance).getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    private int ownedActiveCount(String namespace, UUID key) {
        int count = 0;
        for (TemporaryNpcBlockRecord record : active.values()) {
            if (record.ownedBy(namespace, key)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Re-checks unflagged records whose chunk is loaded; a protected area, a water record
     * replacing solid ground, or a nearby hazard flags it and journals the request. Records in
     * unloaded chunks wait until their chunk is loaded.
     */
    private void requestUnsafeActiveBlocks() {
        for (TemporaryNpcBlockRecord record : active.values()) {
            if (record.cleanupRequested()) {
                continue;
            }
            World world = Bukkit.getWorld(record.position().worldName());
            if (world == null || !world.isChunkLoaded(record.position().x() >> 4,
                    record.position().z() >> 4)) {
                continue;
            }
            Block block = world.getBlockAt(record.position().x(), record.position().y(),
                    record.position().z());
            if (protectedStructureArea(block) || unsafeWaterReplacingBridge(record)
                    || hazardNearColumn(world, record.position().x(),
                    record.position().y(), record.position().z())) {
                record.requestCleanup();
                appendRequest(record);
            }
        }
    }

    /**
     * Iterates over a copy because active is modified inside the loop. A record is due when
     * flagged or when expiresAtMillis is at or before now. The limit counts attempts, failed ones
     * included: with limit 24 and 30 due records, only the first 24 in map order are tried.
     */
    private void cleanupDue(long nowMillis, int limit) {
        int processed = 0;
        Iterator<TemporaryNpcBlockRecord> iterator = new ArrayList<>(active.values()).iterator();
        while (iterator.hasNext() && processed < limit) {
            TemporaryNpcBlockRecord record = iterator.next();
            if (!record.cleanupRequested() && record.expiresAtMillis() > nowMillis) {
                continue;
            }
            processed++;
            boolean removed = restore(record);
            // A failed restore keeps the record in the map, so it is retried on a later call.
            if (removed) {
                active.remove(record.position());
                appendRemove(record);
                journalRemovalsSinceCompact++;
            }
        }
    }

    /**
     * Returns false (retry later) when the world is gone, the chunk is unloaded or a living entity
     * occupies the spot. Returns true (forget the record) when the block no longer matches the
     * placed data, leaving that newer change alone, or when the original data cannot be parsed,
     * which is logged.
     */
    private boolean restore(TemporaryNpcBlockRecord record) {
        World world = Bukkit.getWorld(record.position().worldName());
        if (world == null || !world.isChunkLoaded(record.position().x() >> 4, record.position().z() >> 4)) {
            return false;
        }
        Block block = world.getBlockAt(record.position().x(), record.position().y(), record.position().z());
        if (occupied(record, world)) {
            return false;
        }
        if (!block.getBlockData().getAsString().equals(record.placedBlockData())) {
            return true;
        }
        try {
            block.setBlockData(Bukkit.createBlockData(record.originalBlockData()), false);
            return true;
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not restore NPC temporary block data. Leaving current block unchanged.",
                    exception);
            return true;
        }
    }

    /**
     * BoundingBox.of takes half-extents around the centre: for a block at (10,64,5) the box spans
     * x 9.85 to 11.15, y 63.9 to 66.1 and z 4.85 to 6.15, covering the block, the two above and a
     * sliver of neighbours.
     */
    private boolean occupied(TemporaryNpcBlockRecord record, World world) {
        BoundingBox box = BoundingBox.of(
                new Vector(record.position().x() + 0.5D, record.position().y() + 1.0D,
                        record.position().z() + 0.5D), 0.65D, 1.10D, 0.65D);
        return !world.getNearbyEntities(box, entity -> entity instanceof LivingEntity).isEmpty();
    }

    /**
     * Write failures are logged, not rethrown; the in-memory cleanup flag stays set even when the
     * journal entry was not written.
     */
    private void appendRequest(TemporaryNpcBlockRecord record) {
        if (journal == null) {
            return;
        }
        try {
            journal.appendRequest(record.id());
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not update NPC temporary block cleanup journal.", exception);
        }
    }

    private void appendRemove(TemporaryNpcBlockRecord record) {
        if (journal == null) {
            return;
        }
        try {
            journal.appendRemove(record.id());
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not update NPC temporary block cleanup journal.", exception);
        }
    }

    /**
     * Rewrites the journal from the current active map; the removal counter resets only on
     * success, so tick() keeps retrying after a failure.
     */
    private void compactQuietly() {
        if (journal == null) {
            return;
        }
        try {
            journal.compact(active.values());
            journalRemovalsSinceCompact = 0;
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not compact NPC temporary block journal.", exception);
        }
    }

    /**
     * Width 1 gives the block ahead, width 2 adds one side and width 3 or more adds the other, so
     * widths above 3 still yield three positions. Example: heading +x from block (10,64,5) the
     * base is (11,63,5), and width 3 adds (11,63,6) and (11,63,4).
     */
    private List<NpcBlockPos> bridgePositions(Location current, Direction direction, int width) {
        List<NpcBlockPos> positions = new ArrayList<>();
        int baseX = current.getBlockX() + direction.x();
        int baseY = current.getBlockY() - 1;
        int baseZ = current.getBlockZ() + direction.z();
        positions.add(new NpcBlockPos(current.getWorld().getName(), baseX, baseY, baseZ));
        if (width <= 1) {
            return positions;
        }
        positions.add(new NpcBlockPos(current.getWorld().getName(),
                baseX + direction.sideX(), baseY, baseZ + direction.sideZ()));
        if (width >= 3) {
            positions.add(new NpcBlockPos(current.getWorld().getName(),
                    baseX - direction.sideX(), baseY, baseZ - direction.sideZ()));
        }
        return positions;
    }

    /**
     * Needs solid, non-hazardous support under the feet and passable, non-liquid, non-hazardous
     * blocks at feet and head; the height bounds keep feetY - 1 and feetY + 1 inside the world.
     */
    private boolean canStandAt(World world, int x, int feetY, int z) {
        if (feetY <= world.getMinHeight() || feetY + 1 >= world.getMaxHeight()) {
            return false;
        }
        return supportsStanding(world.getBlockAt(x, feetY - 1, z))
                && isBodySpace(world.getBlockAt(x, feetY, z))
                && isBodySpace(world.getBlockAt(x, feetY + 1, z));
    }

    private boolean supportsStanding(Block block) {
        return !block.isPassable() && !block.isLiquid()
                && !NpcTemporaryPlacementRules.hazardousMaterial(block.getType());
    }

    private boolean isBodySpace(Block block) {
        return block.isPassable() && !block.isLiquid()
                && !NpcTemporaryPlacementRules.hazardousMaterial(block.getType());
    }

    /**
     * Scans from one above current Y down to maxDropBlocks below (at least one) and returns the
     * highest water block whose head space is water or passable and whose floor and surroundings
     * are hazard-free. Example: at Y 62 with a limit of 4 it tests 63 down to 58.
     */
    private Optional<Location> swimLocation(World world, int x, int z, int currentY,
                                            int maxDropBlocks) {
        int maxY = Math.min(world.getMaxHeight() - 2, currentY + 1);
        int minY = Math.max(world.getMinHeight() + 1, currentY - Math.max(1, maxDropBlocks));
        for (int y = maxY; y >= minY; y--) {
            Block feet = world.getBlockAt(x, y, z);
            Block head = world.getBlockAt(x, y + 1, z);
            Block below = world.getBlockAt(x, y - 1, z);
            if (feet.getType() != Material.WATER
                    || NpcTemporaryPlacementRules.hazardousMaterial(below.getType())
                    || (!head.isPassable() && head.getType() != Material.WATER)
                    || NpcTemporaryPlacementRules.hazardousMaterial(head.getType())
                    || hazardNearColumn(world, x, y, z)) {
                continue;
            }
            return Optional.of(new Location(world, x + 0.5D, y, z + 0.5D));
        }
        return Optional.empty();
    }

    /**
     * Checks the 3x3x3 cube around the given block, 27 blocks; layers at or below min height or at
     * or above max height are skipped rather than read.
     */
    private boolean hazardNearColumn(World world, int x, int y, int z) {
        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                for (int yOffset = -1; yOffset <= 1; yOffset++) {
                    int scanY = y + yOffset;
                    if (scanY <= world.getMinHeight() || scanY >= world.getMaxHeight()) {
                        continue;
                    }
                    if (NpcTemporaryPlacementRules.hazardousMaterial(world.getBlockAt(
                            x + xOffset, scanY, z + zOffset).getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Only the record's own waterReplacingSolid() answer decides this.
     */
    private boolean unsafeWaterReplacingBridge(TemporaryNpcBlockRecord record) {
        return record.waterReplacingSolid();
    }

    /**
     * Every water placement uses this data, so the placed string stored in the record is exactly
     * what restore later compares against.
     */
    private BlockData sourceWaterData() {
        BlockData data = Bukkit.createBlockData(Material.WATER);
        if (data instanceof Levelled levelled) {
            levelled.setLevel(0); // source water; higher levels look like flowing water
            return levelled;
        }
        return data;
    }

    /**
     * Rejects null locations and a null first world; worlds must be equal, not merely share a
     * name.
     */
    private boolean sameWorld(Location first, Location second) {
        return first != null && second != null && first.getWorld() != null
                && first.getWorld().equals(second.getWorld());
    }

    /**
     * Uses the Minecraft yaw convention where 0 faces +z; heading +x gives atan2(-1, 0), which is
     * -90 degrees.
     */
    private float yawToward(Location from, Location to) {
        double x = to.getX() - from.getX();
        double z = to.getZ() - from.getZ();
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    /**
     * Returns an unmodifiable list, so callers cannot change the map through it, though the
     * records in it are the live objects.
     */
    Collection<TemporaryNpcBlockRecord> records() {
        return List.copyOf(active.values());
    }

    private boolean disabled() { return plugin == null || journal == null; }

    /**
     * Snaps movement to the dominant horizontal axis, with ties going to x, and pairs it with a
     * perpendicular side vector for bridge width. Example: dx 2 and dz -3 choose z, giving (0, -1)
     * with side (1, 0); dx 0.5 and dz 0.5 choose x, giving (1, 0) with side (0, 1).
     */
    private record Direction(int x, int z, int sideX, int sideZ) {
        static Direction from(Location current, Location target) {
            double dx = target.getX() - current.getX();
            double dz = target.getZ() - current.getZ();
            // Movement under 0.001 on both axes yields the empty direction, which every caller
            // treats as nothing to do.
            if (Math.abs(dx) < 0.001D && Math.abs(dz) < 0.001D) {
                return new Direction(0, 0, 0, 0);
            }
            if (Math.abs(dx) >= Math.abs(dz)) {
                int x = dx >= 0.0D ? 1 : -1;
                return new Direction(x, 0, 0, x);
            }
            int z = dz >= 0.0D ? 1 : -1;
            return new Direction(0, z, -z, 0);
        }

        boolean empty() {
            return x == 0 && z == 0;
        }
    }
}
