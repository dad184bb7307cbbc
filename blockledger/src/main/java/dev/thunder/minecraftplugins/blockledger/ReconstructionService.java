/*
 * Builds an isolated, replayable copy of logged block changes in a dedicated world, lets
 * authorized players watch and step through it, and then tears it down. Ledger entries are
 * validated, sorted and bounded, then `start` reserves a spatial slot and registers a session
 * whose per-tick preparation task creates the world, queues block and item-display actions, loads
 * their chunks and applies them in batches until the session becomes READY. Viewing and control
 * commands move players onto a safe platform under a lease that remembers their prior state, and
 * drive a frame timeline that writes each frame's after-state into the scene. The session map, the
 * lease map and the slot allocator are shared by all sessions; `sessionLock` serializes state
 * transitions and slot reservation. Cleanup cancels tasks, removes fake players and tagged
 * entities, air-fills every changed block and restores viewers.
 */
package dev.thunder.minecraftplugins.blockledger;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.npcs.NpcsApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

final class ReconstructionService {
    /**
     * Floor height of every scene: the mapper puts the lowest logged y of the bounds at this
     * height, and the shared spawn platform sits one block above it.
     */
    private static final int BASE_Y = 80;
    private static final int SPAWN_PLATFORM_RADIUS = 3;
    private static final int AUDIENCE_PLATFORM_RADIUS = 4;
    /**
     * Sessions are laid out along X, one slot apart: slot index times this spacing is the scene
     * origin X, so slot 2 is centred on x = 384 and slot 0 on x = 0.
     */
    private static final int SESSION_SPACING_BLOCKS = 192;
    /**
     * In the reconstruction world, any location below this height counts as fallen, and
     * `recoverIfUnsafe` teleports the player back to a platform.
     */
    private static final int FALL_RECOVERY_Y = 64;
    /**
     * Extra blocks around the logged bounds within which a recorded actor position is still used
     * for the fake player instead of the block centre.
     */
    private static final int ACTOR_BOUNDS_MARGIN = 4;
    private static final float VIEWER_FLY_SPEED = 0.08F;
    /**
     * The spawn platform is placed one slot spacing on the negative X side (x = -192), outside
     * every slot, whose origins start at 0.
     */
    private static final int SPAWN_PLATFORM_X = -SESSION_SPACING_BLOCKS;
    private static final int SPAWN_PLATFORM_Z = 0;
    /**
     * Prefixed to the session id to form the fake-player namespace that cleanup removes as a
     * whole.
     */
    private static final String NAMESPACE_PREFIX = "blockledger-reconstruction-";
    /**
     * Prefixed to a normalized session id to form the scoreboard tag on spawned entities;
     * stale-entity cleanup matches any tag with this prefix.
     */
    private static final String ENTITY_TAG_PREFIX = "blockledger_reconstruction_";
    private static final Material PLATFORM_MATERIAL = Material.SMOOTH_STONE;

    private final BlockLedgerPlugin plugin;
    /**
     * Guards state transitions, the active-session count check, id generation and slot reservation
     * so that these steps run together for concurrent callers.
     */
    private final Object sessionLock = new Object();
    /**
     * Live sessions keyed by id; a session leaves this map only through `cleanup`, which removes
     * it by key and value.
     */
    private final Map<String, ActiveSession> sessions = new ConcurrentHashMap<>();
    /**
     * One lease per viewing player, recording which session they are in and the player state to
     * restore when they leave.
     */
    private final Map<UUID, ViewerLease> viewerLeases = new ConcurrentHashMap<>();
    private final ReconstructionSlotAllocator slotAllocator = new ReconstructionSlotAllocator();

    ReconstructionService(BlockLedgerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs the same validation as `start` without touching the world; the message pluralizes by
     * count, so 1 eligible entry reads "entry." and 3 read "entries.".
     */
    BlockLedgerReconstructionResult preview(Collection<LedgerEntry> entries) {
        Validation validation = validate(entries);
        if (!validation.success()) {
            return new BlockLedgerReconstructionResult(
                    false,
                    "",
                    validation.message(),
                    validation.eligibleEntries().size(),
                    validation.ineligibleCount(),
                    validation.issues());
        }
        return new BlockLedgerReconstructionResult(
                true,
                "",
                "Reconstruction preview has " + validation.eligibleEntries().size() + " eligible entr"
                        + (validation.eligibleEntries().size() == 1 ? "y." : "ies."),
                validation.eligibleEntries().size(),
                validation.ineligibleCount(),
                validation.issues());
    }

    /**
     * Validates entries, then registers a PREPARING session and starts its preparation timer; the
     * result returns immediately, and the session announces readiness later through `notifyReady`.
     */
    BlockLedgerReconstructionResult start(Collection<LedgerEntry> entries, Collection<Player> viewers) {
        Validation validation = validate(entries);
        if (!validation.success()) {
            return new BlockLedgerReconstructionResult(
                    false,
                    "",
                    validation.message(),
                    validation.eligibleEntries().size(),
                    validation.ineligibleCount(),
                    validation.issues());
        }

        ActiveSession session;
        // The limit check, id choice, slot reservation and map insertion happen under one lock, so
        // two concurrent starts cannot both pass the limit or take the same slot.
        synchronized (sessionLock) {
            if (activeSessionCountLocked() >= plugin.settings().reconstruction().maxActiveSessions()) {
                return new BlockLedgerReconstructionResult(
                        false,
                        "",
                        "Too many BlockLedger reconstruction sessions are already active.",
                        validation.eligibleEntries().size(),
                        validation.ineligibleCount(),
                        validation.issues());
            }
            String id = nextSessionIdLocked();
            Set<UUID> authorizedViewers = viewerIds(viewers);
            ReconstructionSceneBounds bounds = ReconstructionSceneBounds.from(validation.eligibleEntries());
            // The allocator is given only the slots of sessions that have not begun cleanup, so a
            // slot is free for reuse as soon as its session starts tearing down.
            int slotIndex = slotAllocator.reserve(activeSessionSlotsLocked());
            // The scene origin is X = slot index times the spacing and Z = 0; for example, slot 1
            // centres its scene on (192, 0).
            SceneMapper mapper = new SceneMapper(slotIndex * SESSION_SPACING_BLOCKS, 0, bounds);
            session = new ActiveSession(
                    id,
                    slotIndex,
                    validation.eligibleEntries(),
                    ReconstructionPlaybackPlanner.frames(validation.eligibleEntries()),
                    mapper,
                    authorizedViewers);
            sessions.put(id, session);
            // Preparation runs every tick after a one-tick delay and does a bounded amount of work
            // per run; the task cancels itself when the session becomes ready, fails or
            // disappears.
            session.prepareTask = PluginSchedulers.runTimer(
                    plugin,
                    () -> prepareNextBatch(session),
                    1L,
                    1L);
        }
        return new BlockLedgerReconstructionResult(
                true,
                session.id,
                "Preparing reconstruction " + session.id + "...",
                validation.eligibleEntries().size(),
                validation.ineligibleCount(),
                validation.issues());
    }

    /**
     * Teleports an authorized online player to a session that is ready, paused or playing;
     * PREPARING and FINISHED sessions are refused with a message that names the state.
     */
    BlockLedgerReconstructionResult view(String sessionId, Player viewer) {
        // A null id becomes blank, which matches no session, so a null request reports an unknown
        // session.
        String id = sessionId == null ? "" : sessionId.trim();
        ActiveSession session = sessions.get(id);
        if (session == null) {
            return BlockLedgerReconstructionResult.failure("Unknown reconstruction session.", List.of());
        }
        if (viewer == null || !viewer.isOnline()) {
            return failure(session, "Only an online player can view a reconstruction.");
        }
        if (!canView(viewer, session)) {
            return failure(session, "You are not allowed to view that reconstruction.");
        }
        if (session.state == BlockLedgerReconstructionState.PREPARING) {
            return failure(session, "Reconstruction " + session.id + " is still preparing.");
        }
        if (session.state == BlockLedgerReconstructionState.FINISHED) {
            return failure(session, "Reconstruction " + session.id + " has already finished.");
        }

        // The viewer is placed before the state changes; `placeViewer` does nothing if the world
        // or audience location has not been set yet.
        placeViewer(session, viewer);
        synchronized (sessionLock) {
            // Only the first transition matters: a READY session becomes PAUSED when someone views
            // it, and a PLAYING one keeps playing.
            if (session.state == BlockLedgerReconstructionState.READY) {
                session.state = BlockLedgerReconstructionState.PAUSED;
            }
        }
        // A viewer is present again, so any pending idle teardown is cancelled.
        cancelCleanupTask(session);
        sendControls(viewer, session);
        return new BlockLedgerReconstructionResult(
                true,
                session.id,
                "Viewing reconstruction " + session.id + ". Playback is paused.",
                session.entries.size(),
                0,
                List.of());
    }

    /**
     * Tears down a session in any state, including one still preparing; the caller is expected to
     * have checked permission, since none is checked here.
     */
    BlockLedgerReconstructionResult stop(String sessionId) {
        String id = sessionId == null ? "" : sessionId.trim();
        ActiveSession session = sessions.get(id);
        if (session == null) {
            return BlockLedgerReconstructionResult.failure("Unknown reconstruction session.", List.of());
        }
        cleanup(session, true);
        return new BlockLedgerReconstructionResult(
                true,
                id,
                "Stopped reconstruction " + id + ".",
                session.entries.size(),
                0,
                List.of());
    }

    /**
     * Ends the caller's own viewing lease and restores their saved state; a blank id leaves
     * whichever session they are in.
     */
    BlockLedgerReconstructionResult leave(String rawSessionId, Player viewer) {
        if (viewer == null || !viewer.isOnline()) {
            return BlockLedgerReconstructionResult.failure(
                    "Only an online player can leave a reconstruction.", List.of());
        }
        String requestedSessionId = rawSessionId == null ? "" : rawSessionId.trim();
        ViewerLease lease = viewerLeases.get(viewer.getUniqueId());
        if (lease == null) {
            return BlockLedgerReconstructionResult.failure(
                    "You are not viewing a BlockLedger reconstruction.", List.of());
        }
        // A named session must match the lease; otherwise the player is told which session they
        // are actually viewing, and nothing changes.
        if (!requestedSessionId.isBlank() && !lease.sessionId().equals(requestedSessionId)) {
            return BlockLedgerReconstructionResult.failure(
                    "You are viewing reconstruction " + lease.sessionId() + ", not "
                    + requestedSessionId + ".", List.of());
        }

        releaseViewer(viewer, lease.sessionId());
        return new BlockLedgerReconstructionResult(
                true,
                lease.sessionId(),
                "Left reconstruction " + lease.sessionId() + ".",
                0,
                0,
                List.of());
    }

    /**
     * Playing from the final frame first rewinds to the initial scene and redraws it, so play
     * always has frames left to show.
     */
    BlockLedgerReconstructionResult play(String sessionId, Player viewer) {
        return withControllableSession(sessionId, viewer, session -> {
            cancelCleanupTask(session);
            // Any pending idle teardown is cancelled before playback starts.
            if (session.timeline.atEnd()) {
                session.timeline.restart();
                renderTimelineState(session);
            }
            startPlayback(session);
            sendControls(viewer, session);
            return success(session, "Playing reconstruction " + session.id + ".");
        });
    }

    BlockLedgerReconstructionResult pause(String sessionId, Player viewer) {
        return withControllableSession(sessionId, viewer, session -> {
            pausePlayback(session);
            sendControls(viewer, session);
            return success(session, "Paused reconstruction " + session.id + ".");
        });
    }

    /**
     * Stepping always pauses playback first, so the timer cannot advance another frame at the same
     * time.
     */
    BlockLedgerReconstructionResult stepForward(String sessionId, Player viewer) {
        return withControllableSession(sessionId, viewer, session -> {
            pausePlayback(session);
            cancelCleanupTask(session);
            if (advanceOneFrame(session).isEmpty()) {
                sendControls(viewer, session);
                return success(session,
                        "Reconstruction " + session.id + " is already at the final frame.");
            }
            // Reaching the final frame by stepping arms idle cleanup, just as finished playback
            // does.
            if (session.timeline.atEnd()) {
                scheduleIdleCleanup(session);
            }
            sendControls(viewer, session);
            return success(session, "Advanced reconstruction " + session.id + " to frame "
                    + session.timeline.currentFrameNumber() + "/" + session.timeline.totalFrames() + ".");
        });
    }

    /**
     * Rewinding cannot undo a single block change directly, so `renderTimelineState` rebuilds the
     * whole scene from the initial blocks plus every frame up to the new position.
     */
    BlockLedgerReconstructionResult stepBack(String sessionId, Player viewer) {
        return withControllableSession(sessionId, viewer, session -> {
            pausePlayback(session);
            cancelCleanupTask(session);
            if (!session.timeline.canRewind()) {
                sendControls(viewer, session);
                return success(session,
                        "Reconstruction " + session.id + " is already at the initial scene.");
            }
            session.timeline.rewind();
            renderTimelineState(session);
            sendControls(viewer, session);
            return success(session, "Rewound reconstruction " + session.id + " to frame "
                    + session.timeline.currentFrameNumber() + "/" + session.timeline.totalFrames() + ".");
        });
    }

    /**
     * Resets the timeline to before the first frame and redraws only the initial scene; playback
     * stays paused.
     */
    BlockLedgerReconstructionResult restart(String sessionId, Player viewer) {
        return withControllableSession(sessionId, viewer, session -> {
            pausePlayback(session);
            cancelCleanupTask(session);
            session.timeline.restart();
            renderTimelineState(session);
            sendControls(viewer, session);
            return success(session,
                    "Restarted reconstruction " + session.id + " at the initial scene.");
        });
    }

    /**
     * Re-sends the clickable control bar; a READY session is moved to PAUSED under the lock so the
     * bar shows a controllable state.
     */
    BlockLedgerReconstructionResult controls(String sessionId, Player viewer) {
        return withControllableSession(sessionId, viewer, session -> {
            if (session.state == BlockLedgerReconstructionState.READY) {
                synchronized (sessionLock) {
                    if (session.state == BlockLedgerReconstructionState.READY) {
                        session.state = BlockLedgerReconstructionState.PAUSED;
                    }
                }
            }
            cancelCleanupTask(session);
            sendControls(viewer, session);
            return success(session, "Showing controls for reconstruction " + session.id + ".");
        });
    }

    /**
     * Returns snapshots sorted by id; before the world is loaded, the configured world name is
     * reported instead.
     */
    List<BlockLedgerReconstructionSession> sessions() {
        return sessions.values().stream()
                .sorted(Comparator.comparing(session -> session.id))
                .map(session -> new BlockLedgerReconstructionSession(
                        session.id,
                        session.world == null
                                ? plugin.settings().reconstruction().worldName()
                                : session.world.getName(),
                        session.state,
                        session.createdAtMillis,
                        session.entries.size(),
                        List.copyOf(session.activeViewers)))
                .toList();
    }

    void cleanupAll() {
        // The values are copied first because each `cleanup` call removes its session from the
        // live map.
        for (ActiveSession session : List.copyOf(sessions.values())) {
            cleanup(session, true);
        }
    }

    /**
     * Convenience overload that checks the player's current location; a null player gives a null
     * location.
     */
    void recoverIfUnsafe(Player player) {
        recoverIfUnsafe(player, player == null ? null : player.getLocation());
    }

    /**
     * Acts only inside the reconstruction world below the recovery height, and otherwise leaves
     * the player alone.
     */
    void recoverIfUnsafe(Player player, Location unsafeLocation) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (!inReconstructionWorld(unsafeLocation) || unsafeLocation.getY() >= FALL_RECOVERY_Y) {
            return;
        }
        // The nearest audience platform by horizontal distance is chosen; with no session in that
        // world, the spawn platform is rebuilt and used.
        Location safe = nearestAudiencePlatform(unsafeLocation)
                .orElseGet(() -> fallbackSpawnLocation(unsafeLocation.getWorld()));
        // Fall distance is cleared before the teleport so the player takes no landing damage from
        // the fall that triggered recovery.
        player.setFallDistance(0.0F);
        player.teleport(safe);
    }

    /**
     * Staged work driven by the per-tick timer, one stage per call: the first call loads the
     * world, the second builds the action queue, then chunks load in batches, stale entities are
     * purged once, blocks are applied in batches, and the session is marked ready.
     */
    private void prepareNextBatch(ActiveSession session) {
        // The task stops itself if the session was removed or left PREPARING, for example when
        // stopped mid-build.
        if (!sessions.containsKey(session.id) || session.state != BlockLedgerReconstructionState.PREPARING) {
            cancelPrepareTask(session);
            return;
        }
        try {
            // The first call only loads the world, places the spawn platform and returns, so
            // building begins on the next tick with `session.world` set.
            if (session.world == null) {
                session.world = ensureWorld();
                session.audienceLocation = session.mapper.audienceLocation(session.world);
                prepareSpawnPlatform(session.world);
                return;
            }
            if (!session.buildPrepared) {
                Optional<NpcsApi> npcs = npcsApi();
                // When NPCs are required, preparation fails if the service is missing or reports
                // that fake-player support is unavailable.
                if (plugin.settings().reconstruction().requireNpcs()
                        && npcs.filter(NpcsApi::nmsAvailable).isEmpty()) {
                    failPreparation(session,
                            "NPCs fake-player support is unavailable; reconstruction cannot be prepared.");
                    return;
                }
                // This must follow world creation, since `addSlotCleanup` returns without queuing
                // anything when the world is null.
                prepareBuildActions(session);
                session.buildPrepared = true;
            }
            // Up to `buildChunksPerTick` queued chunks are loaded per tick, each loaded with
            // generation allowed.
            for (int loadedChunks = 0;
                    !session.pendingChunks.isEmpty()
                            && loadedChunks < plugin.settings().reconstruction().buildChunksPerTick();
                    loadedChunks++) {
                ChunkCoord chunk = session.pendingChunks.remove();
                session.world.loadChunk(chunk.x(), chunk.z(), true);
            }
            // No block is placed until every queued chunk has been loaded on an earlier pass.
            if (!session.pendingChunks.isEmpty()) {
                return;
            }
            // Runs once, after all chunks are loaded, so entities in those chunks are present when
            // leftovers in the slot are removed.
            if (!session.slotEntitiesCleaned) {
                cleanupStaleSlotEntities(session);
                session.slotEntitiesCleaned = true;
            }
            // Each removed action is either a block write or an item-display spawn, and both count
            // towards `buildBlocksPerTick`.
            for (int appliedBlocks = 0;
                    !session.buildActions.isEmpty()
                            && appliedBlocks < plugin.settings().reconstruction().buildBlocksPerTick();
                    appliedBlocks++) {
                session.buildActions.remove().apply(session);
            }
            if (session.buildActions.isEmpty()) {
                markReady(session);
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING,
                    "BlockLedger reconstruction preparation failed for " + session.id + ".", exception);
            failPreparation(session,
                    "Reconstruction " + session.id + " failed while preparing. "
                            + "Check console for details.");
        }
    }

    /**
     * Queues all setup writes in a fixed order: air-fill the slot, audience platform, context
     * blocks, initial scene. Because the map is keyed by position, a later write replaces an
     * earlier one at the same spot but keeps its first queue position. For example, a cell first
     * cleared to air and later set to stone ends as stone.
     */
    private void prepareBuildActions(ActiveSession session) {
        LinkedHashMap<BlockPos, BuildAction> blocks = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, SceneBlock> initialSceneBlocks = new LinkedHashMap<>();
        List<BuildAction> displays = new ArrayList<>();
        addSlotCleanup(blocks, session);
        addAudiencePlatform(blocks, session);
        addContextBlocks(blocks, initialSceneBlocks, session);
        addInitialScene(blocks, displays, initialSceneBlocks, session);
        session.initialSceneBlocks.clear();
        session.initialSceneBlocks.putAll(initialSceneBlocks);
        // Chunks are collected without duplicates in first-use order, so loading follows roughly
        // the same order as building.
        LinkedHashSet<ChunkCoord> chunks = new LinkedHashSet<>();
        blocks.values().forEach(action -> chunks.add(action.chunk()));
        displays.forEach(action -> chunks.add(action.chunk()));
        session.pendingChunks.addAll(chunks);
        session.buildActions.addAll(blocks.values());
        // Item displays are queued after every block, so items spawn into a finished scene.
        session.buildActions.addAll(displays);
    }

    /**
     * Air-fills the slot's scene box, clamped to the world's height range, together with the
     * audience platform square. Slot 0 also clears a seven-by-seven square at (0, BASE_Y + 1, 0).
     */
    private void addSlotCleanup(Map<BlockPos, BuildAction> blocks, ActiveSession session) {
        if (session.world == null) {
            return;
        }
        int minY = Math.max(session.world.getMinHeight(), session.mapper.sceneMinY());
        int maxY = Math.min(session.world.getMaxHeight() - 1, session.mapper.sceneMaxY());
        if (minY <= maxY) {
            for (int x = session.mapper.sceneMinX(); x <= session.mapper.sceneMaxX(); x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = session.mapper.sceneMinZ(); z <= session.mapper.sceneMaxZ(); z++) {
                        putBlock(blocks, x, y, z, Material.AIR, "");
                    }
                }
            }
        }
        // These air writes are replaced by `addAudiencePlatform` next, but only after they have
        // fixed the platform's queue position.
        putPlatform(blocks, session.mapper.audienceBlockX(), session.mapper.audienceBlockY(),
                session.mapper.audienceBlockZ(), AUDIENCE_PLATFORM_RADIUS, Material.AIR);
        if (session.slotIndex == 0) {
            putPlatform(blocks, 0, BASE_Y + 1, 0, SPAWN_PLATFORM_RADIUS, Material.AIR);
        }
    }

    private void addAudiencePlatform(Map<BlockPos, BuildAction> blocks, ActiveSession session) {
        // With radius 4 this lays a nine-by-nine square of smooth stone at the audience height.
        putPlatform(blocks,
                session.mapper.audienceBlockX(),
                session.mapper.audienceBlockY(),
                session.mapper.audienceBlockZ(),
                AUDIENCE_PLATFORM_RADIUS,
                PLATFORM_MATERIAL);
    }

    /**
     * Context from every entry shares a single `added` set, so the first entry to mention a
     * position decides its context block.
     */
    private void addContextBlocks(Map<BlockPos, BuildAction> blocks,
                                  Map<BlockPos, SceneBlock> initialSceneBlocks,
                                  ActiveSession session) {
        Set<BlockPos> added = new HashSet<>();
        for (LedgerEntry entry : session.entries) {
            addContextBlocks(blocks, initialSceneBlocks, added, session, entry);
        }
    }

    private void addContextBlocks(Map<BlockPos, BuildAction> blocks,
                                  Map<BlockPos, SceneBlock> initialSceneBlocks,
                                  Set<BlockPos> added,
                                  ActiveSession session,
                                  LedgerEntry entry) {
        for (ReconstructionMetadata.ContextBlock context : initialContext(entry)) {
            BlockPos position = session.mapper.map(entry.x() + context.dx(), entry.y() + context.dy(),
                    entry.z() + context.dz());
            // The position is claimed before the air test, so an air context still blocks later
            // context for that spot from being placed.
            if (!added.add(position) || BlockDataCodec.isAirData(context.blockData())) {
                continue;
            }
            blocks.put(position, BuildAction.block(position, context.blockData(), context.tileData()));
            // Only the first context at a position is recorded; initial-scene blocks written
            // afterwards replace it.
            initialSceneBlocks.putIfAbsent(position,
                    new SceneBlock(context.blockData(), context.tileData()));
        }
    }

    /**
     * Decodes an entry's before-scene and returns its surrounding context blocks; null entries or
     * undecodable data give an empty list.
     */
    static List<ReconstructionMetadata.ContextBlock> initialContext(LedgerEntry entry) {
        if (entry == null) {
            return List.of();
        }
        return ReconstructionMetadata.decodeScene(entry.reconstructionBeforeData())
                .map(ReconstructionMetadata.SceneData::context)
                .orElseGet(List::of);
    }

    /**
     * Sets each logged position to its before-state. Entries arrive oldest first, so the earliest
     * change at a position defines the initial scene. Item-kind scenes become display actions
     * instead, and every such entry queues one, with no deduplication.
     */
    private void addInitialScene(Map<BlockPos, BuildAction> blocks,
                                 List<BuildAction> displays,
                                 Map<BlockPos, SceneBlock> initialSceneBlocks,
                                 ActiveSession session) {
        Set<BlockPos> initializedBlocks = new HashSet<>();
        for (LedgerEntry entry : session.entries) {
            BlockPos position = session.mapper.map(entry.x(), entry.y(), entry.z());
            var scene = ReconstructionMetadata.decodeScene(entry.reconstructionBeforeData());
            if (scene.isPresent() && scene.orElseThrow().kind().equals("item")) {
                ItemStackCodec.decode(scene.orElseThrow().itemData())
                        .ifPresent(item -> displays.add(BuildAction.itemDisplay(position, item)));
                continue;
            }
            // Later entries at a position are ignored here; their effect appears only during
            // playback.
            if (!initializedBlocks.add(position)) {
                continue;
            }
            Optional<SceneBlock> block = sceneBlock(entry, false);
            if (block.isEmpty()) {
                continue;
            }
            // Unlike context blocks, the before-state replaces any context already recorded for
            // the same position.
            initialSceneBlocks.put(position, block.orElseThrow());
            blocks.put(position, BuildAction.block(position, block.orElseThrow().blockData(),
                    block.orElseThrow().tileData()));
        }
    }

    /**
     * Fills a square of side 2 × radius + 1 at a single height, centred on (centerX, centerZ).
     */
    private void putPlatform(Map<BlockPos, BuildAction> blocks,
                             int centerX,
                             int y,
                             int centerZ,
                             int radius,
                             Material material) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                putBlock(blocks, centerX + dx, y, centerZ + dz, material, "");
            }
        }
    }

    private void putBlock(Map<BlockPos, BuildAction> blocks,
                          int x,
                          int y,
                          int z,
                          Material material,
                          String tileData) {
        BlockPos position = new BlockPos(x, y, z);
        // The material is turned into its full block-data string, so it decodes the same way as
        // logged data when applied.
        blocks.put(position, BuildAction.block(position, material.createBlockData().getAsString(true), tileData));
    }

    /**
     * Finishes preparation: the prepare task is cancelled first so no further batch runs, then
     * under the lock the session becomes READY unless cleanup already started.
     */
    private void markReady(ActiveSession session) {
        cancelPrepareTask(session);
        synchronized (sessionLock) {
            if (!sessions.containsKey(session.id) || session.cleanupStarted) {
                return;
            }
            // Seeds the rendered set with the initial scene so the first rewind or restart knows
            // which positions to reset.
            session.renderedSceneBlocks.clear();
            session.renderedSceneBlocks.addAll(session.initialSceneBlocks.keySet());
            session.state = BlockLedgerReconstructionState.READY;
        }
        notifyReady(session);
    }

    /**
     * Marks the session FINISHED, tells every authorized online player why, and tears it down.
     */
    private void failPreparation(ActiveSession session, String message) {
        cancelPrepareTask(session);
        synchronized (sessionLock) {
            session.state = BlockLedgerReconstructionState.FINISHED;
        }
        notifyAuthorized(session, Component.text(message, NamedTextColor.RED));
        cleanup(session, true);
    }

    /**
     * Sends authorized players a clickable line that runs the view command for this session.
     */
    private void notifyReady(ActiveSession session) {
        Component message = Component.text("BlockLedger reconstruction " + session.id + " is ready. ",
                        NamedTextColor.GREEN)
                .append(Component.text("[View reconstruction]", NamedTextColor.AQUA, TextDecoration.BOLD)
                        .clickEvent(ClickEvent.runCommand("/blockledger reconstruct view " + session.id))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                "Teleport to the safe viewing platform.", NamedTextColor.YELLOW))));
        notifyAuthorized(session, message);
    }

    /**
     * Uses the same `canView` test as commands, so admins receive the message as well as the
     * listed viewers.
     */
    private void notifyAuthorized(ActiveSession session, Component message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (canView(player, session)) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Shared gate for playback commands, checked in order: unknown id, offline player, permission,
     * still preparing, already finished. Passing the gate also moves a READY session to PAUSED,
     * and then the operation runs. Being a current viewer is not required.
     */
    private BlockLedgerReconstructionResult withControllableSession(
            String rawSessionId,
            Player viewer,
            ControlOperation operation) {
        String sessionId = rawSessionId == null ? "" : rawSessionId.trim();
        ActiveSession session = sessions.get(sessionId);
        if (session == null) {
            return BlockLedgerReconstructionResult.failure("Unknown reconstruction session.", List.of());
        }
        if (viewer == null || !viewer.isOnline()) {
            return failure(session, "Only an online player can control a reconstruction.");
        }
        if (!canView(viewer, session)) {
            return failure(session, "You are not allowed to control that reconstruction.");
        }
        if (session.state == BlockLedgerReconstructionState.PREPARING) {
            return failure(session, "Reconstruction " + session.id + " is still preparing.");
        }
        if (session.state == BlockLedgerReconstructionState.FINISHED) {
            return failure(session, "Reconstruction " + session.id + " has already finished.");
        }
        synchronized (sessionLock) {
            if (session.state == BlockLedgerReconstructionState.READY) {
                session.state = BlockLedgerReconstructionState.PAUSED;
            }
        }
        return operation.apply(session);
    }

    private BlockLedgerReconstructionResult success(ActiveSession session, String message) {
        return new BlockLedgerReconstructionResult(
                true,
                session.id,
                message,
                session.entries.size(),
                0,
                List.of());
    }

    /**
     * Sends one chat line of clickable buttons, each running the matching reconstruct subcommand
     * with this session id.
     */
    private void sendControls(Player viewer, ActiveSession session) {
        if (viewer == null || !viewer.isOnline()) {
            return;
        }
        Component controls = Component.text("BlockLedger " + session.id + " "
                        + frameStatus(session) + " ", NamedTextColor.GRAY)
                .append(controlButton("Back", "/blockledger reconstruct back " + session.id,
                        "Rewind one frame."))
                .append(Component.space())
                .append(controlButton("Forward", "/blockledger reconstruct forward " + session.id,
                        "Advance one frame."))
                .append(Component.space())
                .append(controlButton("Play", "/blockledger reconstruct play " + session.id,
                        "Play from the current frame."))
                .append(Component.space())
                .append(controlButton("Pause", "/blockledger reconstruct pause " + session.id,
                        "Pause playback."))
                .append(Component.space())
                .append(controlButton("Restart", "/blockledger reconstruct restart " + session.id,
                        "Return to the initial scene."))
                .append(Component.space())
                .append(controlButton("Leave", "/blockledger reconstruct leave " + session.id,
                        "Return from this reconstruction."));
        // The Stop button appears only for players holding one of the admin permissions.
        if (canStop(viewer)) {
            controls = controls.append(Component.space())
                    .append(controlButton("Stop", "/blockledger reconstruct stop " + session.id,
                            "Stop and clean up this session."));
        }
        viewer.sendMessage(controls);
    }

    /**
     * Renders, for example, "[paused 3/10]": the lowercase state name, then current and total
     * frames.
     */
    private String frameStatus(ActiveSession session) {
        String state = session.state.name().toLowerCase(Locale.ROOT);
        return "[" + state + " " + session.timeline.currentFrameNumber() + "/"
                + session.timeline.totalFrames() + "]";
    }

    private Component controlButton(String label, String command, String hover) {
        return Component.text("[" + label + "]", NamedTextColor.AQUA, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hover, NamedTextColor.YELLOW)));
    }

    /**
     * Passes if the player has any one of the three admin-level permission nodes.
     */
    private boolean canStop(Player player) {
        return plugin.permissionBridge().has(player, "blockledger.reconstruct.admin")
                || plugin.permissionBridge().has(player, "blockledger.admin")
                || plugin.permissionBridge().has(player, "blockledger.*");
    }

    /**
     * Moves a player into a session: any lease on a different session is released first, which
     * restores their state there.
     */
    private void placeViewer(ActiveSession session, Player viewer) {
        if (session.world == null || session.audienceLocation == null) {
            return;
        }
        UUID viewerId = viewer.getUniqueId();
        ViewerLease existing = viewerLeases.get(viewerId);
        if (existing != null && !existing.sessionId().equals(session.id)) {
            releaseViewer(viewer, existing.sessionId());
        }
        // `putIfAbsent` keeps the original lease when the same session is viewed again, so the
        // saved state stays the pre-viewing state and not the flying adventure state applied
        // below.
        viewerLeases.putIfAbsent(viewerId, new ViewerLease(session.id, ViewerState.capture(viewer)));
        session.activeViewers.add(viewer.getUniqueId());
        applyViewingState(viewer);
        viewer.setFallDistance(0.0F);
        viewer.teleport(session.audienceLocation);
        viewer.sendMessage(Component.text(
                        "Viewing BlockLedger reconstruction " + session.id + ". Playback is paused. ",
                        NamedTextColor.GREEN)
                .append(Component.text("[Leave]", NamedTextColor.AQUA, TextDecoration.BOLD)
                        .clickEvent(ClickEvent.runCommand("/blockledger reconstruct leave " + session.id))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                "Return from this reconstruction.", NamedTextColor.YELLOW)))));
    }

    /**
     * Public entry that releases a player from whatever session their lease names; players without
     * a lease are ignored.
     */
    void releaseViewer(Player viewer) {
        if (viewer == null) {
            return;
        }
        ViewerLease lease = viewerLeases.get(viewer.getUniqueId());
        if (lease != null) {
            releaseViewer(viewer, lease.sessionId());
        }
    }

    /**
     * Releases only if the lease matches the expected session; a null or blank expected id matches
     * any lease.
     */
    private void releaseViewer(Player viewer, String expectedSessionId) {
        UUID viewerId = viewer.getUniqueId();
        ViewerLease lease = viewerLeases.get(viewerId);
        if (lease == null || expectedSessionId != null && !expectedSessionId.isBlank()
                && !lease.sessionId().equals(expectedSessionId)) {
            return;
        }
        // The two-argument remove succeeds only if the lease is still the one read above, so a
        // lease replaced in the meantime is left untouched.
        if (!viewerLeases.remove(viewerId, lease)) {
            return;
        }

        ActiveSession session = sessions.get(lease.sessionId());
        if (session != null) {
            session.activeViewers.remove(viewerId);
            // When the last viewer leaves a session that is past preparation, idle teardown is
            // armed.
            if (session.activeViewers.isEmpty()
                    && session.state != BlockLedgerReconstructionState.PREPARING) {
                scheduleIdleCleanup(session);
            }
        }
        restoreViewerState(viewer, lease.state());
    }

    /**
     * Viewers are placed in adventure mode so they cannot break the scene, with slow flight
     * enabled for moving around it.
     */
    private void applyViewingState(Player viewer) {
        viewer.setGameMode(GameMode.ADVENTURE);
        viewer.setAllowFlight(true);
        viewer.setFlying(true);
        viewer.setFlySpeed(VIEWER_FLY_SPEED);
    }

    /**
     * Fall distance is cleared before any return teleport and set back to the saved value only at
     * the end.
     */
    private void restoreViewerState(Player viewer, ViewerState state) {
        viewer.setFallDistance(0.0F);
        // The return teleport happens only when enabled in settings and only if the saved
        // location's world is still loaded; otherwise the player stays where they are.
        if (plugin.settings().reconstruction().returnViewers()
                && state.returnLocation().isWorldLoaded()) {
            viewer.teleport(state.returnLocation());
        }
        viewer.setGameMode(state.gameMode());
        viewer.setAllowFlight(state.allowFlight());
        // Flight is resumed only if the player may fly, either through the saved allowFlight flag
        // or a creative or spectator game mode; otherwise they are set not flying.
        viewer.setFlying(state.allowFlight()
                || state.gameMode() == GameMode.CREATIVE
                || state.gameMode() == GameMode.SPECTATOR
                ? state.flying() : false);
        viewer.setFlySpeed(state.flySpeed());
        viewer.setFallDistance(state.fallDistance());
    }

    /**
     * Starts the frame timer only from READY or PAUSED, with no timer already running and cleanup
     * not started, so repeated play commands do not stack timers.
     */
    private void startPlayback(ActiveSession session) {
        synchronized (sessionLock) {
            if ((session.state != BlockLedgerReconstructionState.READY
                    && session.state != BlockLedgerReconstructionState.PAUSED)
                    || session.playTask != null || session.cleanupStarted) {
                return;
            }
            session.state = BlockLedgerReconstructionState.PLAYING;
        }
        cancelCleanupTask(session);
        // The first frame comes one tick later, and then one frame every `playbackTickRate` ticks.
        session.playTask = PluginSchedulers.runTimer(
                plugin,
                () -> playNextFrame(session),
                1L,
                plugin.settings().reconstruction().playbackTickRate());
    }

    /**
     * The timer is cancelled before the state changes, so no frame runs after the pause; only
     * READY and PLAYING become PAUSED.
     */
    private void pausePlayback(ActiveSession session) {
        cancelPlayTask(session);
        synchronized (sessionLock) {
            if (!session.cleanupStarted
                    && (session.state == BlockLedgerReconstructionState.READY
                    || session.state == BlockLedgerReconstructionState.PLAYING)) {
                session.state = BlockLedgerReconstructionState.PAUSED;
            }
        }
    }

    /**
     * Timer callback for one frame: it cancels itself if the session is gone or no longer PLAYING,
     * and pauses at the end of the timeline.
     */
    private void playNextFrame(ActiveSession session) {
        if (!sessions.containsKey(session.id) || session.state != BlockLedgerReconstructionState.PLAYING) {
            cancelPlayTask(session);
            return;
        }
        if (advanceOneFrame(session).isEmpty()) {
            pauseAtEnd(session);
        }
    }

    /**
     * Advances the timeline by one frame and renders it, returning empty at the end. An explosion
     * frame applies all of its entries at once. Any other frame moves the actor for its primary
     * entry, spawns TNT for a prime, applies the after-state and shows a label.
     */
    private Optional<ReconstructionPlaybackFrame> advanceOneFrame(ActiveSession session) {
        Optional<ReconstructionPlaybackFrame> next = session.timeline.advance();
        if (next.isEmpty()) {
            return Optional.empty();
        }
        ReconstructionPlaybackFrame frame = next.orElseThrow();
        if (frame.explosion()) {
            playExplosionFrame(session, frame);
            return next;
        }
        LedgerEntry entry = frame.primary();
        moveActor(session, entry);
        if (entry.action() == ActionType.TNT_PRIME) {
            spawnTntVisual(session, entry);
        }
        applyEntryAfterState(session, entry);
        emitFrameVisuals(session, frame, mappedCenter(session, entry), labelFor(entry));
        return next;
    }

    /**
     * Every entry in the burst gets its after-state, and then smoke, cloud and a blast sound play
     * once at the computed centre.
     */
    private void playExplosionFrame(ActiveSession session, ReconstructionPlaybackFrame frame) {
        Location center = explosionCenter(session, frame.entries());
        for (LedgerEntry entry : frame.entries()) {
            applyEntryAfterState(session, entry);
        }
        if (center.getWorld() != null) {
            center.getWorld().spawnParticle(Particle.SMOKE, center, 80, 2.0, 1.1, 2.0, 0.06);
            center.getWorld().spawnParticle(Particle.CLOUD, center, 55, 1.8, 0.8, 1.8, 0.04);
            center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 0.8F);
        }
        emitFrameVisuals(session, frame, center, "explosion damages " + frame.size() + " block(s)");
    }

    /**
     * Without a service reporting fake-player support, frames play with no actor. Otherwise the
     * actor is ensured, moved and equipped, but only if ensure succeeds.
     */
    private void moveActor(ActiveSession session, LedgerEntry entry) {
        Optional<NpcsApi> api = npcsApi().filter(NpcsApi::nmsAvailable);
        if (api.isEmpty()) {
            return;
        }
        UUID key = actorKey(session, entry);
        Location target = actorLocation(session, entry);
        String name = actorName(entry);
        if (api.orElseThrow().ensureLinkedFakePlayer(session.namespace, key, name, target)) {
            api.orElseThrow().moveLinked(session.namespace, key, target);
            api.orElseThrow().setLinkedEquipment(session.namespace, key, actorEquipment(entry));
        }
    }

    /**
     * The held item comes from the recorded actor data, or failing that from the playback hints'
     * item; with neither, the map is empty.
     */
    private Map<EquipmentSlot, ItemStack> actorEquipment(LedgerEntry entry) {
        Optional<ReconstructionMetadata.ActorData> actor =
                ReconstructionMetadata.decodeActor(entry.reconstructionActorData());
        Optional<ItemStack> held = actor.flatMap(data -> ItemStackCodec.decode(data.heldItem()))
                .or(() -> ReconstructionMetadata.decodeHints(entry.reconstructionPlaybackHints())
                        .flatMap(hints -> ItemStackCodec.decode(hints.itemData())));
        return held.map(item -> Map.of(EquipmentSlot.HAND, item)).orElseGet(Map::of);
    }

    /**
     * Drops a glowing TNT item display just above the block centre. It is non-persistent, tagged
     * and recorded so that cleanup can find it.
     */
    private void spawnTntVisual(ActiveSession session, LedgerEntry entry) {
        if (session.world == null) {
            return;
        }
        Location location = mappedCenter(session, entry).add(0.0, 0.15, 0.0);
        ItemDisplay display = session.world.spawn(location, ItemDisplay.class, spawned -> {
            spawned.setItemStack(new ItemStack(Material.TNT));
            spawned.setGlowing(true);
            spawned.setPersistent(false);
            spawned.addScoreboardTag(session.entityTag);
        });
        session.entities.add(display.getUniqueId());
        session.world.spawnParticle(Particle.SMOKE, location, 18, 0.3, 0.2, 0.3, 0.01);
    }

    /**
     * Writes the entry's after-state, and adds the position to the rendered set only if the block
     * data was valid and applied.
     */
    private void applyEntryAfterState(ActiveSession session, LedgerEntry entry) {
        if (session.world == null) {
            return;
        }
        BlockPos position = session.mapper.map(entry.x(), entry.y(), entry.z());
        Optional<SceneBlock> block = sceneBlock(entry, true);
        if (block.isEmpty()) {
            return;
        }
        if (applySceneBlock(session, position, block.orElseThrow(), entry.id())) {
            session.renderedSceneBlocks.add(position);
        }
    }

    /**
     * Returns an entry's before- or after-block. Reconstruction scene data is used first: if
     * present but not a block, or blank, the result is empty and the legacy fields are not used.
     * Without scene data, the legacy block string and tile snapshot are used instead.
     */
    private Optional<SceneBlock> sceneBlock(LedgerEntry entry, boolean after) {
        String encoded = after ? entry.reconstructionAfterData() : entry.reconstructionBeforeData();
        Optional<ReconstructionMetadata.SceneData> scene = ReconstructionMetadata.decodeScene(encoded);
        if (scene.isPresent()) {
            ReconstructionMetadata.SceneData data = scene.orElseThrow();
            if (!data.kind().equals("block") || data.blockData().isBlank()) {
                return Optional.empty();
            }
            return Optional.of(new SceneBlock(data.blockData(), data.tileData()));
        }
        String blockData = after ? entry.afterData() : entry.beforeData();
        if (blockData.isBlank()) {
            return Optional.empty();
        }
        String tileData = after
                ? TileStateSnapshotCodec.after(entry.targetData())
                : TileStateSnapshotCodec.before(entry.targetData());
        return Optional.of(new SceneBlock(blockData, tileData));
    }

    /**
     * Rebuilds the scene for the current timeline position: desired = initial blocks overlaid with
     * each applied frame's after-states in order. Any position rendered before but not desired now
     * is set to air. For example, rewinding past a frame that placed a new block turns that block
     * back to air.
     */
    private void renderTimelineState(ActiveSession session) {
        if (session.world == null) {
            return;
        }
        LinkedHashMap<BlockPos, SceneBlock> desired = new LinkedHashMap<>(session.initialSceneBlocks);
        for (ReconstructionPlaybackFrame frame : session.timeline.framesThroughCurrent()) {
            for (LedgerEntry entry : frame.entries()) {
                sceneBlock(entry, true).ifPresent(block -> desired.put(
                        session.mapper.map(entry.x(), entry.y(), entry.z()), block));
            }
        }
        // The union covers both stale positions to clear and desired positions to (re)write.
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>(session.renderedSceneBlocks);
        positions.addAll(desired.keySet());
        for (BlockPos position : positions) {
            SceneBlock block = desired.get(position);
            applySceneBlock(session, position, block == null ? SceneBlock.air() : block, 0L);
        }
        session.renderedSceneBlocks.clear();
        session.renderedSceneBlocks.addAll(desired.keySet());
    }

    /**
     * Writes one block without physics and applies its tile snapshot unless it is air. Invalid
     * data is logged and reported as false; an entry id of 0 leaves the row out of the warning.
     */
    private boolean applySceneBlock(ActiveSession session,
                                    BlockPos position,
                                    SceneBlock sceneBlock,
                                    long entryId) {
        try {
            Block block = session.world.getBlockAt(position.x(), position.y(), position.z());
            block.setBlockData(BlockDataCodec.decode(sceneBlock.blockData()), false);
            if (!BlockDataCodec.isAirData(sceneBlock.blockData())) {
                TileStateSnapshotCodec.apply(block, sceneBlock.tileData());
            }
            // Every written position is recorded so teardown can air it out.
            session.changedBlocks.add(position);
            return true;
        } catch (IllegalArgumentException exception) {
            String target = entryId > 0L ? " for ledger row " + entryId : "";
            plugin.getLogger().warning("Skipping invalid reconstruction block data"
                    + target + ".");
            return false;
        }
    }

    /**
     * Shows a crit puff for non-explosion frames and puts the label on each viewer's action bar.
     * Viewers no longer online are dropped from the session during this pass.
     */
    private void emitFrameVisuals(ActiveSession session,
                                  ReconstructionPlaybackFrame frame,
                                  Location location,
                                  String label) {
        if (location.getWorld() != null && !frame.explosion()) {
            location.getWorld().spawnParticle(Particle.CRIT, location.clone().add(0.0, 0.9, 0.0),
                    10, 0.2, 0.2, 0.2, 0.01);
        }
        for (UUID viewerId : List.copyOf(session.activeViewers)) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline()) {
                viewer.sendActionBar(Component.text("BlockLedger: " + label, NamedTextColor.YELLOW));
            } else {
                session.activeViewers.remove(viewerId);
            }
        }
    }

    /**
     * At the end of playback the session pauses, remaining viewers get a message and fresh
     * controls, and idle teardown is armed.
     */
    private void pauseAtEnd(ActiveSession session) {
        cancelPlayTask(session);
        synchronized (sessionLock) {
            if (session.cleanupStarted) {
                return;
            }
            session.state = BlockLedgerReconstructionState.PAUSED;
        }
        for (UUID viewerId : session.activeViewers) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline()) {
                viewer.sendMessage(Component.text(
                        "BlockLedger reconstruction " + session.id + " reached the final frame.",
                        NamedTextColor.GREEN));
                sendControls(viewer, session);
            }
        }
        scheduleIdleCleanup(session);
    }

    /**
     * Idempotent teardown: the first call sets `cleanupStarted` under the lock, and later calls
     * return at once. The order is tasks, fake players, entities, blocks, then viewers. Since the
     * session has already left the map by then, releasing viewers cannot arm another idle cleanup.
     */
    private void cleanup(ActiveSession session, boolean removeSession) {
        synchronized (sessionLock) {
            if (session.cleanupStarted) {
                return;
            }
            session.cleanupStarted = true;
            session.state = BlockLedgerReconstructionState.FINISHED;
            if (removeSession) {
                // The two-argument remove only removes this exact session object from the map.
                sessions.remove(session.id, session);
            }
        }
        cancelPrepareTask(session);
        cancelPlayTask(session);
        cancelCleanupTask(session);
        npcsApi().ifPresent(api -> api.removeLinkedNamespace(session.namespace));
        cleanupEntities(session);
        cleanupBlocks(session);
        restoreViewers(session);
    }

    /**
     * At most one idle-cleanup task is pending per session, and none is armed once teardown has
     * begun; the delay is `cleanupTimeoutTicks`.
     */
    private void scheduleIdleCleanup(ActiveSession session) {
        if (session.cleanupTask != null || session.cleanupStarted) {
            return;
        }
        session.cleanupTask = PluginSchedulers.runLater(
                plugin,
                () -> cleanup(session, true),
                plugin.settings().reconstruction().cleanupTimeoutTicks());
    }

    private void cancelCleanupTask(ActiveSession session) {
        if (session.cleanupTask != null) {
            session.cleanupTask.cancel();
            session.cleanupTask = null;
        }
    }

    /**
     * Removes every entity carrying this session's tag or recorded id, so tagged entities are
     * found even if their ids were never recorded.
     */
    private void cleanupEntities(ActiveSession session) {
        if (session.world == null) {
            return;
        }
        for (Entity entity : session.world.getEntities()) {
            if (!entity.getScoreboardTags().contains(session.entityTag)
                    && !session.entities.contains(entity.getUniqueId())) {
                continue;
            }
            entity.remove();
        }
        session.entities.clear();
    }

    /**
     * Removes entities tagged by any reconstruction session that lie within six blocks of this
     * slot's mapped area, including ones left by earlier sessions in the same slot.
     */
    private void cleanupStaleSlotEntities(ActiveSession session) {
        if (session.world == null) {
            return;
        }
        for (Entity entity : session.world.getEntities()) {
            boolean reconstructionEntity = entity.getScoreboardTags().stream()
                    .anyMatch(tag -> tag.startsWith(ENTITY_TAG_PREFIX));
            if (reconstructionEntity && session.mapper.containsMapped(entity.getLocation(), 6)) {
                entity.remove();
            }
        }
    }

    /**
     * Every recorded position is set to air without physics, including platform blocks placed
     * during preparation, leaving the slot empty.
     */
    private void cleanupBlocks(ActiveSession session) {
        if (session.world == null) {
            return;
        }
        for (BlockPos position : session.changedBlocks) {
            session.world.getBlockAt(position.x(), position.y(), position.z()).setType(Material.AIR, false);
        }
        session.changedBlocks.clear();
    }

    /**
     * Offline viewers only lose their lease, with no state restored; online viewers go through the
     * normal release, which restores and may teleport them.
     */
    private void restoreViewers(ActiveSession session) {
        for (UUID viewerId : List.copyOf(session.activeViewers)) {
            Player player = Bukkit.getPlayer(viewerId);
            if (player == null || !player.isOnline()) {
                ViewerLease lease = viewerLeases.get(viewerId);
                if (lease != null && lease.sessionId().equals(session.id)) {
                    viewerLeases.remove(viewerId, lease);
                }
                continue;
            }
            releaseViewer(player, session.id);
        }
        session.activeViewers.clear();
    }

    private void cancelPrepareTask(ActiveSession session) {
        if (session.prepareTask != null) {
            session.prepareTask.cancel();
            session.prepareTask = null;
        }
    }

    private void cancelPlayTask(ActiveSession session) {
        if (session.playTask != null) {
            session.playTask.cancel();
            session.playTask = null;
        }
    }

    /**
     * Reuses the loaded world or creates it with the flat generator. Time, weather, mob spawning
     * and block-breaking rules are reapplied on every call, which happens once per session.
     */
    private World ensureWorld() {
        World world = Bukkit.getWorld(plugin.settings().reconstruction().worldName());
        if (world == null) {
            world = new WorldCreator(plugin.settings().reconstruction().worldName())
                    .generator(new ReconstructionChunkGenerator(BASE_Y, SPAWN_PLATFORM_X, SPAWN_PLATFORM_Z))
                    .environment(World.Environment.NORMAL)
                    .generateStructures(false)
                    .createWorld();
        }
        if (world == null) {
            throw new IllegalStateException("Could not create reconstruction world.");
        }
        world.setDifficulty(Difficulty.PEACEFUL);
        world.setStorm(false);
        world.setThundering(false);
        world.setTime(6000L);
        world.setGameRule(GameRules.ADVANCE_TIME, false);
        world.setGameRule(GameRules.ADVANCE_WEATHER, false);
        world.setGameRule(GameRules.SPAWN_MOBS, false);
        world.setGameRule(GameRules.SPAWN_MONSTERS, false);
        world.setGameRule(GameRules.MOB_GRIEFING, false);
        world.setGameRule(GameRules.TNT_EXPLODES, false);
        world.setGameRule(GameRules.PROJECTILES_CAN_BREAK_BLOCKS, false);
        world.setGameRule(GameRules.SPAWNER_BLOCKS_WORK, false);
        world.setSpawnLocation(SPAWN_PLATFORM_X, BASE_Y + 2, SPAWN_PLATFORM_Z);
        return world;
    }

    private void prepareSpawnPlatform(World world) {
        // The spawn platform's chunk is loaded first; floorDiv maps x = -192 to chunk -12, and
        // negative coordinates round down correctly.
        world.loadChunk(Math.floorDiv(SPAWN_PLATFORM_X, 16), Math.floorDiv(SPAWN_PLATFORM_Z, 16), true);
        for (int x = -SPAWN_PLATFORM_RADIUS; x <= SPAWN_PLATFORM_RADIUS; x++) {
            for (int z = -SPAWN_PLATFORM_RADIUS; z <= SPAWN_PLATFORM_RADIUS; z++) {
                world.getBlockAt(SPAWN_PLATFORM_X + x, BASE_Y + 1, SPAWN_PLATFORM_Z + z)
                        .setType(PLATFORM_MATERIAL, false);
            }
        }
    }

    /**
     * With a null world, the first loaded world's spawn is returned. Otherwise the spawn platform
     * is rebuilt and the player is put just above its centre.
     */
    private Location fallbackSpawnLocation(World world) {
        if (world == null) {
            return Bukkit.getWorlds().getFirst().getSpawnLocation();
        }
        prepareSpawnPlatform(world);
        return new Location(world, SPAWN_PLATFORM_X + 0.5, BASE_Y + 2.2,
                SPAWN_PLATFORM_Z + 0.5, 0.0F, 0.0F);
    }

    /**
     * Chooses, among sessions in the same world with an audience location, the one closest by
     * horizontal distance; height is ignored.
     */
    private Optional<Location> nearestAudiencePlatform(Location unsafeLocation) {
        if (unsafeLocation == null || unsafeLocation.getWorld() == null) {
            return Optional.empty();
        }
        return sessions.values().stream()
                .filter(session -> session.world != null && session.world.equals(unsafeLocation.getWorld()))
                .filter(session -> session.audienceLocation != null)
                .min(Comparator.comparingDouble(session ->
                        horizontalDistanceSquared(session.audienceLocation, unsafeLocation)))
                .map(session -> session.audienceLocation);
    }

    private boolean inReconstructionWorld(Location location) {
        return location != null && location.getWorld() != null
                && location.getWorld().getName().equals(plugin.settings().reconstruction().worldName());
    }

    private double horizontalDistanceSquared(Location first, Location second) {
        double x = first.getX() - second.getX();
        double z = first.getZ() - second.getZ();
        return x * x + z * z;
    }

    private Location mappedCenter(ActiveSession session, LedgerEntry entry) {
        BlockPos position = session.mapper.map(entry.x(), entry.y(), entry.z());
        return new Location(session.world, position.x() + 0.5, position.y() + 0.5, position.z() + 0.5);
    }

    /**
     * The recorded actor position is used only when it is in the entry's world and within the
     * bounds plus the margin; otherwise the actor stands 0.1 above the block centre.
     */
    private Location actorLocation(ActiveSession session, LedgerEntry entry) {
        Optional<ReconstructionMetadata.ActorData> actor =
                ReconstructionMetadata.decodeActor(entry.reconstructionActorData());
        if (actor.isPresent()
                && actor.orElseThrow().worldName().equals(entry.worldName())
                && session.mapper.contains(actor.orElseThrow().x(), actor.orElseThrow().y(),
                actor.orElseThrow().z(), ACTOR_BOUNDS_MARGIN)) {
            return session.mapper.map(session.world, actor.orElseThrow().x(),
                    actor.orElseThrow().y(), actor.orElseThrow().z(),
                    actor.orElseThrow().yaw(), actor.orElseThrow().pitch());
        }
        Location location = mappedCenter(session, entry);
        location.setY(location.getY() + 0.1);
        return location;
    }

    /**
     * Uses the first non-blank "explosion_center" metadata, read as "x,y,z", for example
     * "10.5,64,-3", and maps it into the slot. If none is present, or the text does not parse into
     * three numbers, the average of the mapped entry centres is used.
     */
    private Location explosionCenter(ActiveSession session, List<LedgerEntry> entries) {
        String center = entries.stream()
                .map(entry -> ReconstructionPlaybackPlanner.metadataValue(entry.metadata(), "explosion_center"))
                .filter(value -> !value.isBlank())
                .findFirst()
                .orElse("");
        if (!center.isBlank()) {
            String[] parts = center.split(",");
            if (parts.length == 3) {
                try {
                    return session.mapper.map(session.world,
                            Double.parseDouble(parts[0]),
                            Double.parseDouble(parts[1]),
                            Double.parseDouble(parts[2]),
                            0.0F,
                            0.0F);
                } catch (NumberFormatException ignored) {
                    // Malformed center: use the average of the mapped entry centers below.
                }
            }
        }
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (LedgerEntry entry : entries) {
            Location location = mappedCenter(session, entry);
            x += location.getX();
            y += location.getY();
            z += location.getZ();
        }
        // The divisor is at least 1, so an empty entry list cannot divide by zero.
        double size = Math.max(1, entries.size());
        return new Location(session.world, x / size, y / size, z / size);
    }

    /**
     * Uses a non-blank label from the playback hints, otherwise the default label for the entry's
     * action.
     */
    private String labelFor(LedgerEntry entry) {
        return ReconstructionMetadata.decodeHints(entry.reconstructionPlaybackHints())
                .map(ReconstructionMetadata.PlaybackHints::label)
                .filter(label -> !label.isBlank())
                .orElse(ReconstructionMetadata.defaultLabel(entry.action()));
    }

    /**
     * A name-based UUID from session id plus user id (or name when the id is null) keeps one fake
     * player per actor within a session and separate ones across sessions.
     */
    private UUID actorKey(ActiveSession session, LedgerEntry entry) {
        if (entry.userId() != null) {
            return UUID.nameUUIDFromBytes((session.id + ":" + entry.userId())
                    .getBytes(StandardCharsets.UTF_8));
        }
        return UUID.nameUUIDFromBytes((session.id + ":" + entry.userName())
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Prefers the recorded player name and otherwise the ledger user name. Characters outside
     * letters, digits and underscore are dropped and the result is cut to 14 characters, so
     * "Steve-The.Great" becomes "SteveTheGreat"; if nothing remains, "LedgerActor" is used.
     */
    private String actorName(LedgerEntry entry) {
        String name = ReconstructionMetadata.decodeActor(entry.reconstructionActorData())
                .map(ReconstructionMetadata.ActorData::playerName)
                .filter(value -> !value.isBlank())
                .orElse(entry.userName());
        String stripped = name.replaceAll("[^A-Za-z0-9_]", "");
        if (stripped.isBlank() || stripped.startsWith("#")) {
            return "LedgerActor";
        }
        return stripped.length() > 14 ? stripped.substring(0, 14) : stripped;
    }

    /**
     * Delegates to the view policy, giving it the session's authorized ids and whether the player
     * holds any admin permission.
     */
    private boolean canView(Player player, ActiveSession session) {
        return ReconstructionViewPolicy.canView(
                player.getUniqueId(),
                session.authorizedViewers,
                plugin.permissionBridge().has(player, "blockledger.reconstruct.admin")
                        || plugin.permissionBridge().has(player, "blockledger.admin")
                        || plugin.permissionBridge().has(player, "blockledger.*"));
    }

    private BlockLedgerReconstructionResult failure(ActiveSession session, String message) {
        return new BlockLedgerReconstructionResult(
                false,
                session.id,
                message,
                session.entries.size(),
                0,
                List.of());
    }

    /**
     * The NPC service is looked up on every call, so a provider registered or unregistered at
     * runtime takes effect at once.
     */
    private Optional<NpcsApi> npcsApi() {
        RegisteredServiceProvider<NpcsApi> registration = Bukkit.getServicesManager()
                .getRegistration(NpcsApi.class);
        return registration == null ? Optional.empty() : Optional.of(registration.getProvider());
    }

    /**
     * Ids join base-36 time with a base-36 random int, and the loop retries until the id is
     * unused. It must run under `sessionLock` so the id stays unique until the session is
     * inserted.
     */
    private String nextSessionIdLocked() {
        String sessionId;
        do {
            sessionId = "recon-" + Long.toUnsignedString(System.currentTimeMillis(), 36)
                    + "-" + Integer.toUnsignedString(ThreadLocalRandom.current().nextInt(), 36);
        } while (sessions.containsKey(sessionId));
        return sessionId;
    }

    /**
     * Sessions already in teardown are not counted towards the maximum.
     */
    private int activeSessionCountLocked() {
        return (int) sessions.values().stream()
                .filter(session -> !session.cleanupStarted)
                .count();
    }

    private Set<Integer> activeSessionSlotsLocked() {
        Set<Integer> slots = new HashSet<>();
        for (ActiveSession session : sessions.values()) {
            if (!session.cleanupStarted) {
                slots.add(session.slotIndex);
            }
        }
        return slots;
    }

    /**
     * Null players are skipped and duplicates collapse; the returned set is immutable.
     */
    private Set<UUID> viewerIds(Collection<Player> viewers) {
        if (viewers == null || viewers.isEmpty()) {
            return Set.of();
        }
        Set<UUID> ids = new LinkedHashSet<>();
        for (Player viewer : viewers) {
            if (viewer != null) {
                ids.add(viewer.getUniqueId());
            }
        }
        return Set.copyOf(ids);
    }

    /**
     * Checks the feature switch and non-empty input, drops nulls, sorts by time then id, and keeps
     * only the oldest `maxRecords`. Entries from a world other than the oldest entry's, or not
     * reconstructable, are skipped with an issue. Finally the horizontal span is compared with
     * twice the configured radius.
     */
    private Validation validate(Collection<LedgerEntry> rawEntries) {
        if (!plugin.settings().reconstruction().enabled()) {
            return Validation.failure("BlockLedger reconstruction is disabled.", List.of(), 0, List.of());
        }
        if (rawEntries == null || rawEntries.isEmpty()) {
            return Validation.failure("No entries were supplied for reconstruction.", List.of(), 0, List.of());
        }

        List<String> issues = new ArrayList<>();
        List<LedgerEntry> ordered = rawEntries.stream()
                .filter(entry -> {
                    if (entry == null) {
                        issues.add("Skipped a null ledger entry.");
                        return false;
                    }
                    return true;
                })
                .sorted(Comparator.comparingLong(LedgerEntry::timestampMillis)
                        .thenComparingLong(LedgerEntry::id))
                .limit(plugin.settings().reconstruction().maxRecords())
                .toList();
        if (ordered.isEmpty()) {
            return Validation.failure("No usable entries were supplied for reconstruction.",
                    List.of(), rawEntries.size(), issues);
        }

        String worldName = ordered.getFirst().worldName();
        List<LedgerEntry> eligible = new ArrayList<>();
        // Nulls and records beyond the limit start the ineligible count. For example, 120 raw
        // entries with one null and a limit of 100 give 100 ordered entries and a starting count
        // of 20.
        int ineligible = Math.max(0, rawEntries.size() - ordered.size());
        for (LedgerEntry entry : ordered) {
            if (!entry.worldName().equals(worldName)) {
                ineligible++;
                issues.add("Skipped ledger row " + entry.id() + " from a different world.");
                continue;
            }
            if (!reconstructable(entry)) {
                ineligible++;
                issues.add("Skipped ledger row " + entry.id()
                        + " because it is not exact reconstruction evidence.");
                continue;
            }
            eligible.add(entry);
        }
        if (eligible.isEmpty()) {
            return Validation.failure("No reconstructable entries were supplied.",
                    eligible, ineligible, issues);
        }

        ReconstructionSceneBounds bounds = ReconstructionSceneBounds.from(eligible);
        // A radius of 32, for example, allows a horizontal span of at most 64 blocks.
        if (bounds.horizontalSpan() > plugin.settings().reconstruction().maxSceneRadius() * 2) {
            return Validation.failure("Reconstruction area is larger than reconstruction.max-scene-radius.",
                    eligible, ineligible, issues);
        }
        return new Validation(true, "ok", List.copyOf(eligible), ineligible, List.copyOf(issues));
    }

    private boolean reconstructable(LedgerEntry entry) {
        return reconstructable(entry, plugin.settings().reconstruction().allowLegacyBestEffort());
    }

    /**
     * Exact entries need a positive version and some usable signal: scene data, hints, a TNT or
     * explosion action, or a rollback-capable action. Inexact entries are accepted only with
     * legacy best-effort enabled, by the same signals.
     */
    static boolean reconstructable(LedgerEntry entry, boolean allowLegacyBestEffort) {
        if (entry.reconstructionExact() && entry.reconstructionVersion() > 0) {
            return !entry.reconstructionBeforeData().isBlank()
                    || !entry.reconstructionAfterData().isBlank()
                    || !entry.reconstructionPlaybackHints().isBlank()
                    || entry.action() == ActionType.TNT_PRIME
                    || entry.action() == ActionType.EXPLOSION
                    || entry.action().blockRollbackCapable();
        }
        if (!allowLegacyBestEffort) {
            return false;
        }
        return entry.action() == ActionType.TNT_PRIME || entry.action() == ActionType.EXPLOSION
                || entry.action().blockRollbackCapable()
                || !entry.reconstructionBeforeData().isBlank()
                || !entry.reconstructionAfterData().isBlank()
                || !entry.reconstructionPlaybackHints().isBlank();
    }

    /**
     * Validation outcome; the failure factory copies both lists so callers cannot change them
     * later.
     */
    private record Validation(boolean success,
                              String message,
                              List<LedgerEntry> eligibleEntries,
                              int ineligibleCount,
                              List<String> issues) {
        static Validation failure(String message,
                                  List<LedgerEntry> eligibleEntries,
                                  int ineligibleCount,
                                  List<String> issues) {
            return new Validation(
                    false,
                    message,
                    List.copyOf(eligibleEntries),
                    ineligibleCount,
                    List.copyOf(issues));
        }
    }

    /**
     * State of one session. The build queues and the chunk queue are touched only by preparation;
     * the viewer and block sets are concurrent because commands, the timers and cleanup all read
     * and change them.
     */
    private static final class ActiveSession {
        private final String id;
        private final int slotIndex;
        private final String namespace;
        private final String entityTag;
        /**
         * Creation time in epoch milliseconds, reported in session snapshots.
         */
        private final long createdAtMillis = System.currentTimeMillis();
        private final List<LedgerEntry> entries;
        private final ReconstructionTimeline timeline;
        private final SceneMapper mapper;
        private final Set<UUID> authorizedViewers;
        private final Set<UUID> activeViewers = ConcurrentHashMap.newKeySet();
        private final Queue<BuildAction> buildActions = new ArrayDeque<>();
        private final Queue<ChunkCoord> pendingChunks = new ArrayDeque<>();
        /**
         * Initial scene keyed by mapped position, filled once in `prepareBuildActions` and used as
         * the base of every redraw.
         */
        private final Map<BlockPos, SceneBlock> initialSceneBlocks = new LinkedHashMap<>();
        /**
         * Positions currently showing non-initial or initial scene data, used to know what to
         * reset on a redraw.
         */
        private final Set<BlockPos> renderedSceneBlocks = ConcurrentHashMap.newKeySet();
        private final Set<BlockPos> changedBlocks = ConcurrentHashMap.newKeySet();
        private final Set<UUID> entities = ConcurrentHashMap.newKeySet();
        /**
         * Volatile because state is read outside the lock by command checks and timer callbacks.
         */
        private volatile BlockLedgerReconstructionState state = BlockLedgerReconstructionState.PREPARING;
        private World world;
        private Location audienceLocation;
        /**
         * Set once the action queue has been built, so later ticks do not rebuild it.
         */
        private boolean buildPrepared;
        private boolean slotEntitiesCleaned;
        /**
         * Once set, the session accepts no more state transitions or playback starts.
         */
        private boolean cleanupStarted;
        private BukkitTask prepareTask;
        private BukkitTask playTask;
        private BukkitTask cleanupTask;

        private ActiveSession(String id,
                              int slotIndex,
                              List<LedgerEntry> entries,
                              List<ReconstructionPlaybackFrame> frames,
                              SceneMapper mapper,
                              Set<UUID> authorizedViewers) {
            this.id = id;
            this.slotIndex = slotIndex;
            this.namespace = NAMESPACE_PREFIX + id;
            // The tag is the prefix plus the id, lowercased with hyphens replaced: "recon-ab-1x"
            // becomes "blockledger_reconstruction_recon_ab_1x".
            this.entityTag = ENTITY_TAG_PREFIX + id.toLowerCase(Locale.ROOT).replace('-', '_');
            this.entries = List.copyOf(entries);
            this.timeline = new ReconstructionTimeline(frames);
            this.mapper = mapper;
            this.authorizedViewers = Set.copyOf(authorizedViewers);
        }
    }

    @FunctionalInterface
    private interface ControlOperation {
        BlockLedgerReconstructionResult apply(ActiveSession session);
    }

    /**
     * Pairs the session a player is viewing with the state to restore when they leave it.
     */
    private record ViewerLease(String sessionId, ViewerState state) {
    }

    private record ViewerState(Location returnLocation,
                               GameMode gameMode,
                               boolean allowFlight,
                               boolean flying,
                               float flySpeed,
                               float fallDistance) {
        /**
         * The location is cloned so later movement of the player does not change the saved return
         * point.
         */
        static ViewerState capture(Player player) {
            return new ViewerState(
                    player.getLocation().clone(),
                    player.getGameMode(),
                    player.getAllowFlight(),
                    player.isFlying(),
                    player.getFlySpeed(),
                    player.getFallDistance());
        }
    }

    /**
     * Null strings are normalized to empty so later blank checks and decoding never see null.
     */
    private record SceneBlock(String blockData, String tileData) {
        private SceneBlock {
            blockData = blockData == null ? "" : blockData;
            tileData = tileData == null ? "" : tileData;
        }

        static SceneBlock air() {
            return new SceneBlock(BlockDataCodec.air(), "");
        }
    }

    /**
     * A queued build step: a non-null display item marks an item-display spawn, and otherwise it
     * is a block write.
     */
    private record BuildAction(BlockPos position,
                               String blockData,
                               String tileData,
                               ItemStack displayItem) {
        static BuildAction block(BlockPos position, String blockData, String tileData) {
            return new BuildAction(position, blockData == null ? "" : blockData,
                    tileData == null ? "" : tileData, null);
        }

        static BuildAction itemDisplay(BlockPos position, ItemStack item) {
            return new BuildAction(position, "", "", item == null ? null : item.clone());
        }

        ChunkCoord chunk() {
            // An arithmetic shift floors negative coordinates, so x = -1 lands in chunk -1, not 0.
            return new ChunkCoord(position.x() >> 4, position.z() >> 4);
        }

        /**
         * Item displays spawn centred on the block, 0.75 above its base. Block writes skip
         * physics, always apply the tile snapshot, and record the position for teardown.
         */
        void apply(ActiveSession session) {
            if (displayItem != null) {
                Location location = new Location(session.world,
                        position.x() + 0.5, position.y() + 0.75, position.z() + 0.5);
                ItemDisplay display = session.world.spawn(location, ItemDisplay.class, spawned -> {
                    spawned.setItemStack(displayItem.clone());
                    spawned.setPersistent(false);
                    spawned.addScoreboardTag(session.entityTag);
                });
                session.entities.add(display.getUniqueId());
                return;
            }
            Block block = session.world.getBlockAt(position.x(), position.y(), position.z());
            block.setBlockData(BlockDataCodec.decode(blockData), false);
            TileStateSnapshotCodec.apply(block, tileData);
            session.changedBlocks.add(position);
        }
    }

    private record BlockPos(int x, int y, int z) {
    }

    private record ChunkCoord(int x, int z) {
    }

    /**
     * Translates logged coordinates into the slot. X and Z are shifted so the bounds centre lands
     * on the origin, and Y so the lowest logged y lands on BASE_Y. For example, with centre (100,
     * -50), minY 60 and origin (384, 0), the point (105, 62, -48) maps to (389, 82, 2).
     */
    private record SceneMapper(int originX, int originZ, ReconstructionSceneBounds bounds) {
        BlockPos map(int x, int y, int z) {
            return new BlockPos(
                    originX + (x - bounds.centerX()),
                    BASE_Y + (y - bounds.minY()),
                    originZ + (z - bounds.centerZ()));
        }

        Location map(World world, double x, double y, double z, float yaw, float pitch) {
            return new Location(
                    world,
                    originX + (x - bounds.centerX()),
                    BASE_Y + (y - bounds.minY()),
                    originZ + (z - bounds.centerZ()),
                    yaw,
                    pitch);
        }

        /**
         * Stands 1.2 above the audience platform's centre block and faces the scene centre. If the
         * vector is zero, the default facing is kept.
         */
        Location audienceLocation(World world) {
            Location location = new Location(
                    world,
                    audienceBlockX() + 0.5,
                    audienceBlockY() + 1.2,
                    audienceBlockZ() + 0.5);
            Vector direction = new Vector(
                    sceneCenterX() + 0.5 - location.getX(),
                    sceneCenterY() + 0.5 - location.getY(),
                    sceneCenterZ() + 0.5 - location.getZ());
            if (direction.lengthSquared() > 0.0) {
                location.setDirection(direction);
            }
            return location;
        }

        int audienceBlockX() {
            return originX;
        }

        int audienceBlockY() {
            // The platform sits 5 above the scene top, and at least 4 above the floor; for
            // example, a span of 10 puts it at y = 95.
            return BASE_Y + Math.max(4, bounds.verticalSpan() + 5);
        }

        int audienceBlockZ() {
            // The platform is set back on the negative Z side of the scene, by half the span plus
            // 10 and at least 10. For example, sceneMinZ -20 with span 40 puts it at z = -50.
            return sceneMinZ() - Math.max(10, Math.floorDiv(bounds.horizontalSpan(), 2) + 10);
        }

        int sceneMinX() {
            return originX + (bounds.minX() - bounds.centerX());
        }

        int sceneMaxX() {
            return originX + (bounds.maxX() - bounds.centerX());
        }

        int sceneMinY() {
            return BASE_Y;
        }

        int sceneMaxY() {
            return BASE_Y + bounds.verticalSpan();
        }

        int sceneMinZ() {
            return originZ + (bounds.minZ() - bounds.centerZ());
        }

        int sceneMaxZ() {
            return originZ + (bounds.maxZ() - bounds.centerZ());
        }

        int sceneCenterX() {
            return originX;
        }

        int sceneCenterY() {
            return BASE_Y + (bounds.centerY() - bounds.minY());
        }

        int sceneCenterZ() {
            return originZ;
        }

        boolean contains(double x, double y, double z, int margin) {
            return bounds.contains(x, y, z, margin);
        }

        /**
         * Box around the whole slot: the scene plus the audience platform on the negative Z side,
         * up to 2 above the platform, widened by the margin. The +1.0 terms include the far faces
         * of the edge blocks.
         */
        boolean containsMapped(Location location, int margin) {
            return location != null
                    && location.getX() >= sceneMinX() - margin
                    && location.getX() <= sceneMaxX() + 1.0 + margin
                    && location.getY() >= sceneMinY() - margin
                    && location.getY() <= audienceBlockY() + 2.0 + margin
                    && location.getZ() >= Math.min(sceneMinZ(), audienceBlockZ()) - margin
                    && location.getZ() <= sceneMaxZ() + 1.0 + margin;
        }
    }
}
