/*
 * Keeps a registry of fake-player NPCs. Each NPC pairs an NpcRecord with an optional NmsNpcHandle
 * from the adapter, and changes are written to the record and then pushed to the live handle
 * (equipment, glow, invulnerability, pose). Standalone NPCs are saved through the storage, with a
 * dirty flag that avoids needless writes. Linked NPCs are addressed by namespace and key for an
 * outside API and never mark storage dirty. Movement passes through moveInternal; stepLinkedToward
 * and tryBlockedMovementAssist choose between swim steps, grounded routing, drops, boat crossings
 * and temporary blocks. tick advances boat crossings, temporary blocks, deaths and respawns,
 * behaviour, and then visibility, in that order.
 */
package dev.thunder.minecraftplugins.npcs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class NpcService {

    /**
     * How long an attacker of an owner stays the focus of that owner's bodyguards: 15,000 ms added
     * to System.currentTimeMillis() when the hit is recorded.
     */
    private static final long OWNER_DAMAGE_THREAT_MILLIS = 15_000L;
    /**
     * Lifetime of a threat target set through the linked API: 10,000 ms from the call.
     */
    private static final long LINKED_THREAT_TARGET_MILLIS = 10_000L;
    /**
     * Standalone records have no link namespace or key, so temporary-block tracking and cleanup
     * for them use this namespace with the NPC's own UUID as the key.
     */
    static final String STANDALONE_TEMP_NAMESPACE = "npcs-standalone";

    private final NPCsPlugin plugin;
    private final NpcRegistry registry;
    private final NpcNameSanitizer nameSanitizer;
    /**
     * Not final so setStorage can replace the backend; saves, backups and health queries all read
     * the current instance.
     */
    private NpcStorage storage;
    private final NpcBehaviourController behaviourController;
    private final EquipmentSlotResolver equipmentSlotResolver = new EquipmentSlotResolver();
    private final GroundedMovementPlanner linkedMovementPlanner;
    private final NpcAquaticMovementPlanner aquaticMovementPlanner = new NpcAquaticMovementPlanner();
    private final NpcTemporaryBlockService temporaryBlocks;
    private final NpcBoatCrossingService boatCrossings;
    private final CommandFoundryVanishBridge vanishBridge;
    /**
     * Replaceable through setNmsAdapter; every spawn, move, equipment and visibility call reads
     * the current value.
     */
    private NmsFakePlayerAdapter nmsAdapter;
    /**
     * Set by changes to standalone NPCs. Cleared only by a successful savePersistent or at the end
     * of loadPersisted, which lets saveIfDirty skip writes.
     */
    private boolean dirty;

    public NpcService(
            NPCsPlugin plugin,
            NpcRegistry registry,
            NpcNameSanitizer nameSanitizer,
            NmsFakePlayerAdapter nmsAdapter,
            NpcStorage storage
    ) {
        this.plugin = plugin;
        this.registry = registry;
        this.nameSanitizer = nameSanitizer;
        this.nmsAdapter = nmsAdapter;
        this.storage = storage;
        // The lambda re-reads the water navigation settings each time the resolver calls it, so a
        // settings reload reaches the planner without rebuilding it.
        this.linkedMovementPlanner = new GroundedMovementPlanner(
                new BukkitGroundResolver(() -> plugin.settings().waterNavigation()));
        // The controller is handed this service, so the two reference each other; its tick runs
        // from tick() after deaths have been handled.
        this.behaviourController = new NpcBehaviourController(plugin, this, new HostileMobClassifier());
        this.temporaryBlocks = new NpcTemporaryBlockService(plugin);
        this.boatCrossings = new NpcBoatCrossingService(plugin, this);
        this.vanishBridge = new CommandFoundryVanishBridge(plugin);
    }

    public void setNmsAdapter(NmsFakePlayerAdapter nmsAdapter) {
        this.nmsAdapter = nmsAdapter;
    }

    public void setStorage(NpcStorage storage) {
        this.storage = storage;
    }

    public boolean nmsAvailable() {
        return nmsAdapter.available();
    }

    /**
     * Gives up when NPCs are disabled or the adapter is unavailable. Otherwise it spawns an
     * unlinked record with no namespace or key, which marks storage dirty.
     */
    public Optional<NpcRecord> spawnStandalone(String requestedName, Location location) {
        if (!plugin.settings().enabled() || !nmsAdapter.available()) {
            return Optional.empty();
        }
        return spawn(requestedName, location, false, null, null);
    }

    /**
     * Spawns a duplicate of an NPC as a standalone NPC at the supplied location. The clone receives a
     * fresh UUID and a profile name derived from its own name and UUID.
     *
     * @param source the NPC to duplicate
     * @param requestedName optional clone name; {@code null} or blank appends {@code " Copy"}
     * @param location where the clone should spawn
     * @return the live clone, absent when NPCs are disabled, NMS is unavailable, or spawning fails
     */
    public Optional<NpcRecord> cloneStandalone(NpcRecord source, String requestedName, Location location) {
        if (!plugin.settings().enabled() || !nmsAdapter.available()) {
            return Optional.empty();
        }
        // The UUID is made first because the sanitizer uses it for both the fallback display name
        // and the profile name.
        UUID cloneUuid = UUID.randomUUID();
        String defaultCloneName = source.name() + " Copy";
        // A null or blank request becomes the source name plus " Copy", so "Guard" gives "Guard
        // Copy". The sanitizer can still swap in the configured default name.
        String cloneName = nameSanitizer.requestedOrDefault(
                requestedName == null || requestedName.isBlank() ? defaultCloneName : requestedName,
                plugin.settings().defaultName(),
                cloneUuid
        );
        String cloneProfileName = nameSanitizer.profileName(
                cloneName,
                plugin.settings().maxProfileNameLength(),
                cloneUuid
        );
        try {
            // The handle is spawned before the record is built. If the adapter throws
            // IllegalStateException, nothing has been registered and the registry is unchanged.
            NmsNpcHandle handle = nmsAdapter.spawn(cloneUuid, cloneProfileName, location);
            NpcRecord clone = source.copyAsStandalone(cloneUuid, cloneName, cloneProfileName, location);
            // Registration must come before syncVisibility, because syncVisibility looks the
            // handle up in the registry and returns early when it is absent.
            registry.register(clone, handle);
            applyEquipment(clone, handle);
            applyRuntimeState(clone, handle);
            syncVisibility(clone, false);
            markDirty();
            return Optional.of(clone);
        } catch (IllegalStateException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not clone fake-player NPC '" + source.name() + "'.", exception);
            return Optional.empty();
        }
    }

    /**
     * An existing link for the namespace and key is moved to the location, or rebuilt in another
     * world, rather than duplicated. It then reports true whatever the move returned. Only a new
     * spawn depends on the linked API setting staying enabled.
     */
    public boolean ensureLinked(String namespace, UUID key, String requestedName, Location location) {
        if (!plugin.settings().enabled() || !plugin.settings().allowLinkedApi() || !nmsAdapter.available()) {
            return false;
        }
        Optional<NpcRecord> existing = registry.linked(namespace, key);
        if (existing.isPresent()) {
            move(existing.orElseThrow().uuid(), location);
            return true;
        }
        // The new record is linked, so spawn does not mark storage dirty.
        return spawn(requestedName, location, true, namespace, key).isPresent();
    }

    public void moveLinked(String namespace, UUID key, Location location) {
        registry.linked(namespace, key).ifPresent(record -> move(record.uuid(), location));
    }

    /**
     * Returns a count (0 or 1) to match removeLinkedNamespace. Temporary-block cleanup for this
     * link is requested before the record goes.
     */
    public int removeLinked(String namespace, UUID key) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty()) {
            return 0;
        }
        temporaryBlocks.requestCleanup(namespace, key);
        remove(record.orElseThrow().uuid());
        return 1;
    }

    /**
     * A null or blank namespace removes nothing and requests no cleanup.
     */
    public int removeLinkedNamespace(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return 0;
        }
        // Ids are gathered first and removed afterwards, so removal never happens while
        // registry.all() is being iterated.
        List<UUID> toRemove = new ArrayList<>();
        for (NpcRecord record : registry.all()) {
            if (record.linked() && record.linkNamespace().filter(namespace::equals).isPresent()) {
                toRemove.add(record.uuid());
            }
        }
        int removed = 0;
        for (UUID uuid : toRemove) {
            removed += remove(uuid);
        }
        // The namespace-wide cleanup is requested even when no NPC matched and the result is 0.
        temporaryBlocks.requestCleanupNamespace(namespace);
        return removed;
    }

    /**
     * A null role is rejected. The new role is set on the record only; nothing is pushed to the
     * handle or saved here.
     */
    public boolean setLinkedRole(String namespace, UUID key, NpcRole role) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty() || role == null) {
            return false;
        }
        record.orElseThrow().setRole(role);
        return true;
    }

    /**
     * The offers replace the existing list, and null leaves it empty. The list is cut to
     * maxTraderOffers in its own order: with 12 offers and a maximum of 9, the first 9 are kept.
     */
    public boolean setLinkedTraderOffers(String namespace, UUID key, List<TraderOffer> offers) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty()) {
            return false;
        }
        NpcRecord npc = record.orElseThrow();
        npc.clearTraderOffers();
        if (offers != null) {
            int maxOffers = plugin == null ? Integer.MAX_VALUE : plugin.settings().maxTraderOffers();
            offers.stream().limit(maxOffers).forEach(npc::addTraderOffer);
        }
        return true;
    }

    /**
     * The radius must be positive and finite, so 0, negatives, NaN and infinity all return false.
     * Setting a patrol also switches the record to managed behaviour.
     */
    public boolean setLinkedPatrolRadius(String namespace, UUID key, Location center, double radius) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty() || center == null || center.getWorld() == null || radius <= 0.0D || !Double.isFinite(radius)) {
            return false;
        }
        NpcRecord npc = record.orElseThrow();
        npc.patrolState().setRadius(center, radius);
        npc.setManagedBehavior(true);
        return true;
    }

    /**
     * The per-NPC delay is stored as given. A negative value makes respawnDelayTicks fall back to
     * the global delay, and when autoRespawn is off it means no respawn.
     */
    public boolean setLinkedProtection(String namespace, UUID key, boolean protectedFromDamage, long respawnDelayTicks) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty()) {
            return false;
        }
        NpcRecord npc = record.orElseThrow();
        npc.setProtectedFromDamage(protectedFromDamage);
        npc.setRespawnDelayTicks(respawnDelayTicks);
        // Runtime state is reapplied so the invulnerability change reaches a live fake player
        // right away. An NPC waiting to respawn picks it up when it respawns.
        registry.handle(npc.uuid()).ifPresent(handle -> applyRuntimeState(npc, handle));
        return true;
    }

    public boolean setLinkedVulnerable(String namespace, UUID key, boolean vulnerable) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty()) {
            return false;
        }
        NpcRecord npc = record.orElseThrow();
        npc.setVulnerableToDamage(vulnerable);
        registry.handle(npc.uuid()).ifPresent(handle -> applyRuntimeState(npc, handle));
        return true;
    }

    /**
     * Needs a live handle: an NPC waiting to respawn returns false and its record is left as it
     * was.
     */
    public boolean setLinkedEquipment(String namespace, UUID key, Map<EquipmentSlot, ItemStack> equipment) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        Optional<NmsNpcHandle> handle = record.flatMap(npc -> registry.handle(npc.uuid()));
        if (record.isEmpty() || handle.isEmpty()) {
            return false;
        }
        NpcRecord npc = record.orElseThrow();
        // Every slot is cleared on both the record and the handle before the map is applied, so
        // slots missing from the map end up empty rather than keeping old items.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            npc.clearEquipment(slot);
            nmsAdapter.setEquipment(handle.orElseThrow(), slot, new ItemStack(Material.AIR));
        }
        if (equipment != null) {
            equipment.forEach((slot, item) -> {
                npc.setEquipment(slot, item);
                nmsAdapter.setEquipment(handle.orElseThrow(), slot, item);
            });
        }
        return true;
    }

    /**
     * When the target is in another world the NPC goes there through move, with no step limit.
     * Returns true when it moved, held a bow perch, or an assist acted. Returns false when it only
     * turned to face the target.
     */
    public boolean stepLinkedToward(String namespace, UUID key, Location target, double stepBlocks, double stopDistance) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty() || target == null || target.getWorld() == null) {
            return false;
        }
        NpcRecord npc = record.orElseThrow();
        if (npc.location().getWorld() == null || !npc.location().getWorld().equals(target.getWorld())) {
            return move(npc.uuid(), target);
        }
        // The step is clamped to 0.05–8 blocks (20 becomes 8, -1 becomes 0.05). It is then
        // replaced by the swim step when either end is in water.
        double step = waterAwareStepBlocks(
                npc.location(), target, Math.max(0.05D, Math.min(8.0D, stepBlocks)));
        // The stop distance is clamped to 0–64 blocks.
        double stop = Math.max(0.0D, Math.min(64.0D, stopDistance));
        // The perch check comes before any movement, so an archer above its target with a clear
        // shot stays put and only turns.
        if (shouldHoldBowPerch(npc, target, stop)) {
            faceLinkedToward(namespace, key, target);
            return true;
        }
        // The swim route is tried first; it only yields a step when both ends are in water.
        var aquatic = aquaticStep(npc.location(), target, step, stop);
        if (aquatic.isPresent()) {
            move(npc.uuid(), aquatic.orElseThrow());
            return true;
        }
        // Grounded routing is bounded by the pathfinding radius, the node budget and the allowed
        // run of water nodes (0 when water navigation is off).
        Optional<Location> next = linkedMovementPlanner.routedStepToward(
                npc.location(), target, step, stop,
                plugin.settings().pathfindingRadius(),
                plugin.settings().pathfindingMaxNodes(),
                maxConsecutiveWaterNodes());
        next.ifPresent(location -> move(npc.uuid(), location));
        if (next.isEmpty()) {
            if (tryBlockedMovementAssist(npc, namespace, key, target, step, stop, true)) {
                return true;
            }
            // No route and no assist: at least face the target.
            faceLinkedToward(namespace, key, target);
        }
        return next.isPresent();
    }

    /**
     * Entry point for managed NPCs. Standalone records use the standalone namespace and their own
     * UUID, so temporary blocks are still tracked per NPC. The step is the record's own step or
     * the global default, and the stop distance is the target reach distance.
     */
    boolean tryManagedMovementAssist(NpcRecord record, Location target) {
        if (record == null) {
            return false;
        }
        String namespace = record.linkNamespace().orElse(STANDALONE_TEMP_NAMESPACE);
        UUID key = record.linkKey().orElse(record.uuid());
        return tryBlockedMovementAssist(record, namespace, key, target,
                record.movementStepBlocks(plugin.settings().movementStepBlocks()),
                plugin.settings().targetReachDistance(), record.linked());
    }

    /**
     * Returns true as soon as one fallback acts. The traversal decision sets which fallbacks are
     * allowed and in what order.
     */
    private boolean tryBlockedMovementAssist(
            NpcRecord record, String namespace, UUID key, Location target,
            double stepBlocks, double stopDistance, boolean linked
    ) {
        NpcTraversalDecision decision = temporaryBlocks.analyzeTraversal(record.location(), target);
        // An unsafe traversal rules out every fallback, including water and boats.
        if (decision == NpcTraversalDecision.BLOCKED_UNSAFE) {
            return false;
        }
        // Swimming allows only water steps: first the aquatic planner, then the temporary-block
        // service's own water step.
        if (decision == NpcTraversalDecision.SWIM) {
            Optional<Location> waterStep = aquaticStep(record.location(), target, stepBlocks, stopDistance)
                    .or(() -> temporaryBlocks.waterStep(record.location(), target, stepBlocks, stopDistance));
            if (waterStep.isPresent()) {
                move(record.uuid(), waterStep.orElseThrow());
                return true;
            }
            return false;
        }
        // A boat decision tries the crossing first and falls back to the same two water steps.
        if (decision == NpcTraversalDecision.BOAT) {
            if (boatCrossings.tryCrossing(record, target, stepBlocks, stopDistance, linked)) {
                return true;
            }
            Optional<Location> waterStep = aquaticStep(record.location(), target, stepBlocks, stopDistance)
                    .or(() -> temporaryBlocks.waterStep(record.location(), target, stepBlocks, stopDistance));
            if (waterStep.isPresent()) {
                move(record.uuid(), waterStep.orElseThrow());
                return true;
            }
            return false;
        }
        // For any other decision the order is: a safe drop, a boat crossing, a water step, and
        // finally placing temporary blocks.
        Optional<Location> safeDrop = temporaryBlocks.safeDrop(record.location(), target);
        if (safeDrop.isPresent()) {
            move(record.uuid(), safeDrop.orElseThrow());
            return true;
        }
        if (boatCrossings.tryCrossing(record, target, stepBlocks, stopDistance, linked)) {
            return true;
        }
        Optional<Location> waterStep = aquaticStep(record.location(), target, stepBlocks, stopDistance)
                .or(() -> temporaryBlocks.waterStep(record.location(), target, stepBlocks, stopDistance));
        if (waterStep.isPresent()) {
            move(record.uuid(), waterStep.orElseThrow());
            return true;
        }
        // Placing blocks does not move the NPC; it only turns toward the target so that later
        // steps can continue from where it stands.
        if (temporaryBlocks.assistTraversal(namespace, key, linked, record.location(), target)) {
            face(record.uuid(), target);
            return true;
        }
        return false;
    }

    /**
     * Runs the rule twice. The first pass assumes a clear shot, so the block raycast in clearShot
     * runs only when the height and distance rules already pass; the second pass uses real line of
     * sight.
     */
    private boolean shouldHoldBowPerch(NpcRecord npc, Location target, double stopDistance) {
        NpcSettings.TraversalAssist settings = plugin.settings().traversalAssist();
        if (!settings.bowPerchEnabled() || !hasBow(npc)) {
            return false;
        }
        Location current = npc.location();
        double horizontalDistance = horizontalDistance(current, target);
        // Positive when the NPC stands above its target; TraversalAssistRules compares this with
        // the minimum perch height.
        double verticalDelta = current.getY() - target.getY();
        if (!TraversalAssistRules.shouldHoldBowPerch(true, true, verticalDelta, horizontalDistance, stopDistance,
                settings.bowPerchMinHeightBlocks(), settings.bowPerchMaxDistanceBlocks())) {
            return false;
        }
        return TraversalAssistRules.shouldHoldBowPerch(true, clearShot(current, target), verticalDelta,
                horizontalDistance, stopDistance, settings.bowPerchMinHeightBlocks(),
                settings.bowPerchMaxDistanceBlocks());
    }

    /** Consecutive water node limit for the grounded planner; zero when water navigation is disabled. */
    private int maxConsecutiveWaterNodes() {
        NpcSettings.WaterNavigation settings = plugin.settings().waterNavigation();
        return settings.enabled() ? settings.preferBoatAfterBlocks() : 0;
    }

    /**
     * When either end of the current move is in water, advance the configured swim step;
     * otherwise keep the supplied fallback step.
     */
    private double waterAwareStepBlocks(Location current, Location target, double fallbackStepBlocks) {
        NpcSettings.WaterNavigation settings = plugin.settings().waterNavigation();
        if (settings.enabled()
                && (BukkitGroundResolver.swimmingAt(current, settings)
                || BukkitGroundResolver.swimmingAt(target, settings))) {
            return settings.swimStepBlocks();
        }
        return fallbackStepBlocks;
    }

    /**
     * Returns empty unless water navigation and aquatic follow are both enabled and both ends
     * count as swimming. The horizontal step comes from the swim step setting clamped to 0.05–8,
     * and the stop distance is clamped to 0–64.
     */
    Optional<Location> aquaticStep(
            Location current,
            Location target,
            double stepBlocks,
            double stopDistance
    ) {
        NpcSettings.WaterNavigation settings = plugin.settings().waterNavigation();
        if (!settings.enabled() || !settings.aquaticFollowEnabled()) {
            return Optional.empty();
        }
        if (!BukkitGroundResolver.swimmingAt(current, settings)
                || !BukkitGroundResolver.swimmingAt(target, settings)) {
            return Optional.empty();
        }
        return aquaticMovementPlanner.routedStepToward(current, target,
                Math.max(0.05D, Math.min(8.0D, settings.swimStepBlocks())),
                settings.verticalSwimStepBlocks(),
                Math.max(0.0D, Math.min(64.0D, stopDistance)),
                plugin.settings().pathfindingRadius(),
                plugin.settings().pathfindingMaxNodes(),
                settings.maxDepthSearchBlocks());
    }

    /**
     * A crossbow in either hand counts as a bow for perching.
     */
    private boolean hasBow(NpcRecord npc) {
        return equipmentType(npc, EquipmentSlot.HAND) == Material.BOW
                || equipmentType(npc, EquipmentSlot.OFF_HAND) == Material.BOW
                || equipmentType(npc, EquipmentSlot.HAND) == Material.CROSSBOW
                || equipmentType(npc, EquipmentSlot.OFF_HAND) == Material.CROSSBOW;
    }

    private Material equipmentType(NpcRecord npc, EquipmentSlot slot) {
        return npc.equipment(slot).map(ItemStack::getType).orElse(Material.AIR);
    }

    /**
     * Casts a ray from 1.6 blocks above the NPC's feet to 1.4 above the target's feet. Fluids and
     * passable blocks are ignored, so any other block hit means there is no shot. A different
     * world always means no shot.
     */
    private boolean clearShot(Location current, Location target) {
        if (current.getWorld() == null || !current.getWorld().equals(target.getWorld())) {
            return false;
        }
        Location from = current.clone().add(0.0D, 1.6D, 0.0D);
        Location to = target.clone().add(0.0D, 1.4D, 0.0D);
        Vector direction = to.toVector().subtract(from.toVector());
        double distance = direction.length();
        // Points closer than 0.001 blocks count as a clear shot, which also avoids normalising a
        // zero vector.
        if (distance <= 0.001D) {
            return true;
        }
        RayTraceResult hit = current.getWorld().rayTraceBlocks(
                from,
                direction.normalize(),
                distance,
                FluidCollisionMode.NEVER,
                true);
        return hit == null;
    }

    /**
     * Ignores height: feet at (0, 0) and (3, 4) on the X/Z plane are 5 blocks apart.
     */
    private double horizontalDistance(Location first, Location second) {
        double x = first.getX() - second.getX();
        double z = first.getZ() - second.getZ();
        return Math.sqrt((x * x) + (z * z));
    }

    /**
     * Turns the NPC by moving it to its own position with a new yaw. Because this goes through
     * move, it also cancels any active boat crossing and refreshes runtime state. Returns false
     * for a different world.
     */
    private boolean face(UUID npcId, Location target) {
        Optional<NpcRecord> record = registry.record(npcId);
        if (record.isEmpty() || target == null || target.getWorld() == null) {
            return false;
        }
        Location current = record.orElseThrow().location();
        if (current.getWorld() == null || !current.getWorld().equals(target.getWorld())) {
            return false;
        }
        Location faced = current.clone();
        faced.setYaw(yawToward(current, target));
        return move(npcId, faced);
    }

    /**
     * Same as face, but looks the NPC up by namespace and key for linked callers.
     */
    public boolean faceLinkedToward(String namespace, UUID key, Location target) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty() || target == null || target.getWorld() == null) {
            return false;
        }
        NpcRecord npc = record.orElseThrow();
        Location current = npc.location();
        if (current.getWorld() == null || !current.getWorld().equals(target.getWorld())) {
            return false;
        }
        Location faced = current.clone();
        faced.setYaw(yawToward(current, target));
        return move(npc.uuid(), faced);
    }

    public boolean setLinkedGlowing(String namespace, UUID key, boolean glowing) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty()) {
            return false;
        }
        NpcRecord npc = record.orElseThrow();
        npc.setGlowing(glowing);
        registry.handle(npc.uuid()).ifPresent(handle -> applyRuntimeState(npc, handle));
        return true;
    }
    /**
     * The target lasts 10 seconds from this call, and a new call replaces it. A vanished player
     * clears any existing target as well as being refused.
     */
    public boolean setLinkedThreatTarget(String namespace, UUID key, UUID targetId) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty() || targetId == null) {
            return false;
        }
        if (isVanishedPlayer(targetId)) {
            // Vanished players are never targeted.
            record.orElseThrow().clearRuntimeThreatTarget();
            return false;
        }
        record.orElseThrow().setRuntimeThreatTarget(targetId, System.currentTimeMillis() + LINKED_THREAT_TARGET_MILLIS);
        return true;
    }

    public boolean clearLinkedThreatTarget(String namespace, UUID key) {
        Optional<NpcRecord> record = registry.linked(namespace, key);
        if (record.isEmpty()) {
            return false;
        }
        record.orElseThrow().clearRuntimeThreatTarget();
        return true;
    }

    /**
     * Converts owner combat into short-lived bodyguard runtime focus only. The
     * expiry prevents one outside strike from permanently poisoning a guard.
     */
    public void recordOwnerThreat(Player owner, Entity attacker) {
        // Ignored when the owner hits themselves, when either side is a vanished player, or when
        // the attacker is not a living entity that is valid and alive.
        if (owner == null
                || attacker == null
                || attacker.getUniqueId().equals(owner.getUniqueId())
                || isVanishedPlayer(owner)
                || isVanishedPlayer(attacker)) {
            return;
        }
        if (!(attacker instanceof LivingEntity livingAttacker)
                || !livingAttacker.isValid()
                || livingAttacker.isDead()) {
            return;
        }
        long expiresMillis = System.currentTimeMillis() + OWNER_DAMAGE_THREAT_MILLIS;
        for (NpcRecord record : registry.all()) {
            // Every bodyguard of this owner gets the same attacker and expiry, replacing any
            // earlier runtime target.
            if (record.role() == NpcRole.BODYGUARD && sameOwner(record, owner)) {
                record.setRuntimeThreatTarget(attacker.getUniqueId(), expiresMillis);
            }
        }
    }

    public boolean move(UUID npcId, Location location) {
        return moveInternal(npcId, location, true);
    }

    /**
     * A handle in another world is rebuilt through replaceHandleInWorld. Otherwise the handle is
     * moved, the record updated, and runtime state reapplied, because pose depends on whether the
     * new spot is water. With no handle, because the NPC is waiting to respawn, only the stored
     * location changes, so the NPC respawns there.
     */
    private boolean moveInternal(UUID npcId, Location location, boolean cancelBoatCrossing) {
        Optional<NpcRecord> record = registry.record(npcId);
        if (record.isEmpty() || location == null || location.getWorld() == null) {
            return false;
        }
        NpcRecord npc = record.orElseThrow();
        // Ordinary moves end any boat crossing in progress; the crossing itself moves the NPC
        // through moveAfterBoatCrossing so it does not cancel itself.
        if (cancelBoatCrossing) {
            boatCrossings.cancel(npcId);
        }
        Optional<NmsNpcHandle> handle = registry.handle(npcId);
        if (handle.isPresent() && !nmsAdapter.sameWorld(handle.orElseThrow(), location)) {
            if (!replaceHandleInWorld(npc, handle.orElseThrow(), location)) {
                return false;
            }
        } else {
            handle.ifPresent(nmsNpcHandle -> nmsAdapter.move(nmsNpcHandle, location));
            npc.setLocation(location);
            handle.ifPresent(nmsNpcHandle -> applyRuntimeState(npc, nmsNpcHandle));
            // updateVisible is true only when a handle exists.
            syncVisibility(npc, handle.isPresent());
        }
        if (!npc.linked()) {
            markDirty();
        }
        return true;
    }

    boolean moveAfterBoatCrossing(NpcRecord record, Location location) {
        return moveInternal(record.uuid(), location, false);
    }

    /**
     * Changes only the stored location: no handle movement, runtime state or visibility update.
     * Standalone records still mark storage dirty.
     */
    void syncBoatLocation(NpcRecord record, Location location) {
        record.setLocation(location);
        if (!record.linked()) {
            markDirty();
        }
    }

    /**
     * Checks the owner's UUID first, then the stored owner name ignoring case, so a stored "Steve"
     * matches a player named "steve".
     */
    private boolean sameOwner(NpcRecord record, Player owner) {
        if (record.ownerUuid().filter(owner.getUniqueId()::equals).isPresent()) {
            return true;
        }
        return record.ownerName().filter(owner.getName()::equalsIgnoreCase).isPresent();
    }

    /** Emits the servers' Yaw-0-faces-south convention from a horizontal vector. */
    private float yawToward(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // No horizontal offset: keep the current yaw.
        if (Math.abs(dx) < 0.0001D && Math.abs(dz) < 0.0001D) {
            return from.getYaw();
        }
        // Offset dx=1, dz=0 gives atan2(-1, 0) = -90°, facing +X; dx=0, dz=1 gives 0°, facing
        // south.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Vanished players are never hit. The adapter's own attack is tried first. With no handle, or
     * when the adapter reports failure, the target takes plain damage with no source entity.
     */
    public void attack(UUID npcId, LivingEntity target, double damage) {
        if (isVanishedPlayer(target)) {
            return;
        }
        Optional<NmsNpcHandle> handle = registry.handle(npcId);
        if (handle.isPresent() && nmsAdapter.attack(handle.orElseThrow(), target, damage)) {
            return;
        }
        target.damage(damage);
    }

    public Optional<Player> fakePlayer(UUID npcId) {
        return registry.handle(npcId).flatMap(nmsAdapter::fakePlayer);
    }

    /**
     * Scans every record and asks each live handle for its fake player, so the cost grows with the
     * number of NPCs.
     */
    public Optional<Player> fakePlayerByPlayerId(UUID playerId) {
        if (playerId == null) {
            return Optional.empty();
        }
        for (NpcRecord record : registry.all()) {
            Optional<Player> player = fakePlayer(record.uuid());
            if (player.filter(value -> value.getUniqueId().equals(playerId)).isPresent()) {
                return player;
            }
        }
        return Optional.empty();
    }

    /**
     * Treats the id first as an NPC UUID and then as a fake player's own UUID.
     */
    public Optional<Player> fakePlayerHandle(UUID npcOrPlayerId) {
        return fakePlayer(npcOrPlayerId).or(() -> fakePlayerByPlayerId(npcOrPlayerId));
    }

    /** Identifies hidden Command Foundry staff from an entity without making this soft dependency mandatory. */
    boolean isVanishedPlayer(Entity entity) {
        return entity instanceof Player player && isVanishedPlayer(player.getUniqueId());
    }

    boolean isVanishedPlayer(UUID playerId) {
        return vanishBridge.isVanished(playerId);
    }

    /**
     * Returns 1 when a record existed, so callers can add up removals. Temporary-block cleanup is
     * requested for the link key, or for the standalone namespace and UUID. The handle returned by
     * the registry is null for an NPC waiting to respawn, so the adapter is called only when one
     * exists.
     */
    public int remove(UUID npcId) {
        Optional<NpcRecord> record = registry.record(npcId);
        if (record.isEmpty()) {
            return 0;
        }
        record.orElseThrow().linkNamespace().ifPresent(
                namespace -> record.orElseThrow().linkKey().ifPresent(
                        key -> temporaryBlocks.requestCleanup(namespace, key)));
        boatCrossings.cancel(npcId);
        if (!record.orElseThrow().linked()) {
            temporaryBlocks.requestCleanup(STANDALONE_TEMP_NAMESPACE, record.orElseThrow().uuid());
        }
        NmsNpcHandle handle = registry.remove(npcId);
        if (handle != null) {
            nmsAdapter.remove(handle);
        }
        if (!record.orElseThrow().linked()) {
            markDirty();
        }
        return 1;
    }

    /**
     * The two flags choose linked and standalone NPCs separately; with both false nothing is
     * removed and 0 is returned.
     */
    public int removeAll(boolean linked, boolean standalone) {
        List<UUID> toRemove = new ArrayList<>();
        for (NpcRecord record : registry.all()) {
            if ((record.linked() && linked) || (!record.linked() && standalone)) {
                toRemove.add(record.uuid());
            }
        }
        int removed = 0;
        for (UUID uuid : toRemove) {
            removed += remove(uuid);
        }
        return removed;
    }

    /**
     * Removes matching NPCs from the registry without despawning their fake players
     * through the adapter and without marking storage dirty.
     */
    public int detachAll(boolean linked, boolean standalone) {
        List<UUID> toDetach = new ArrayList<>();
        for (NpcRecord record : registry.all()) {
            if ((record.linked() && linked) || (!record.linked() && standalone)) {
                toDetach.add(record.uuid());
            }
        }
        int detached = 0;
        for (UUID uuid : toDetach) {
            // Skips ids already gone from the registry, so only real removals are counted.
            if (registry.record(uuid).isEmpty()) {
                continue;
            }
            registry.remove(uuid);
            detached++;
        }
        return detached;
    }

    /**
     * Refreshes a single viewer for NPCs with a live handle, without the visible-entity update
     * used for moves.
     */
    public void syncVisibilityFor(Player viewer) {
        for (NpcRecord record : registry.all()) {
            Optional<NmsNpcHandle> handle = registry.handle(record.uuid());
            if (handle.isPresent()) {
                nmsAdapter.syncVisibility(handle.orElseThrow(), record.location(), viewer, record.equipment(), false);
            }
        }
    }

    public void hideFrom(Player viewer) {
        for (NmsNpcHandle handle : registry.handles()) {
            nmsAdapter.hideFrom(handle, viewer);
        }
    }

    public void forgetViewer(Player viewer) {
        nmsAdapter.forgetViewer(viewer);
    }

    /**
     * Temporary blocks are loaded even when NPCs are disabled or the adapter is unavailable, so
     * their cleanup state survives. The records themselves are not spawned in that case.
     */
    public void loadPersisted() {
        temporaryBlocks.load();
        if (!plugin.settings().enabled() || !nmsAdapter.available()) {
            return;
        }
        int loaded = 0;
        // A record that fails to spawn is logged and left out of the registry; the loop carries on
        // with the rest.
        for (NpcRecord record : storage.load()) {
            try {
                NmsNpcHandle handle = nmsAdapter.spawn(record.uuid(), record.profileName(), record.location());
                registry.register(record, handle);
                applyEquipment(record, handle);
                applyRuntimeState(record, handle);
                syncVisibility(record, false);
                loaded++;
            } catch (IllegalStateException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not restore NPC '" + record.name() + "'.", exception);
            }
        }
        // The restored records match what is in storage, so the registrations above do not count
        // as unsaved changes.
        dirty = false;
        if (loaded > 0) {
            plugin.getLogger().info("Restored " + loaded + " persisted NPC(s).");
        }
    }

    /**
     * Deaths are handled before the behaviour tick, so dead NPCs have no handle by the time
     * behaviour runs. Visibility is synced last.
     */
    public void tick() {
        boatCrossings.tick();
        temporaryBlocks.tick();
        handleNpcDeaths();
        behaviourController.tick();
        syncAllVisibility(false);
    }

    public NpcTemporaryBlockService temporaryBlocks() { return temporaryBlocks; }

    NpcBoatCrossingService boatCrossings() { return boatCrossings; }

    /**
     * Writes only standalone records. The dirty flag stays set after a failed write, so the next
     * saveIfDirty tries again.
     */
    public boolean savePersistent() {
        boolean saved = storage.save(registry.standalone());
        if (saved) {
            dirty = false;
        }
        return saved;
    }

    public boolean saveIfDirty() {
        if (!dirty) {
            return true;
        }
        return savePersistent();
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Standalone changes are saved immediately instead of waiting for saveIfDirty; linked records
     * are left alone.
     */
    public void persistRecordChange(NpcRecord record) {
        if (!record.linked()) {
            markDirty();
            savePersistent();
        }
    }

    public void setGlowing(NpcRecord record, boolean glowing) {
        record.setGlowing(glowing);
        registry.handle(record.uuid()).ifPresent(handle -> applyRuntimeState(record, handle));
        persistRecordChange(record);
    }

    public void setDamageState(NpcRecord record, boolean protectedFromDamage, boolean vulnerableToDamage) {
        record.setProtectedFromDamage(protectedFromDamage);
        record.setVulnerableToDamage(vulnerableToDamage);
        registry.handle(record.uuid()).ifPresent(handle -> applyRuntimeState(record, handle));
        persistRecordChange(record);
    }

    /**
     * No handle update is needed, because the delay is read only when a death is handled.
     */
    public void setRespawnDelay(NpcRecord record, long respawnDelayTicks) {
        record.setRespawnDelayTicks(respawnDelayTicks);
        persistRecordChange(record);
    }

    public boolean dirty() {
        return dirty;
    }

    /** Returns live fake players that should currently affect Bukkit's player count. */
    public int countedFakePlayerCount() {
        int count = 0;
        for (NmsNpcHandle handle : registry.handles()) {
            if (handle.countedAsWorldPlayer()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The counterpart of countedFakePlayerCount; together they add up to the live handles in the
     * registry.
     */
    public int uncountedFakePlayerCount() {
        int count = 0;
        for (NmsNpcHandle handle : registry.handles()) {
            if (!handle.countedAsWorldPlayer()) {
                count++;
            }
        }
        return count;
    }

    public Optional<File> backupPersistent() {
        return storage.backup(registry.standalone());
    }

    public String storageDescription() {
        return storage.description();
    }

    /** True when the storage is able to persist future changes. */
    public boolean storageHealthy() {
        return storage.healthy();
    }

    /** The most recent storage-write failure, if persistence is currently degraded. */
    public Optional<String> storageIssue() {
        return storage.lastFailureMessage();
    }

    public int totalCount() {
        return registry.all().size();
    }

    public int standaloneCount() {
        return registry.standalone().size();
    }

    /**
     * Clamped at zero so the count is never negative.
     */
    public int linkedCount() {
        return Math.max(0, totalCount() - standaloneCount());
    }

    /** Counts NPCs with a live NMS fake-player handle. */
    public int liveHandleCount() {
        int liveHandles = 0;
        for (NpcRecord record : registry.all()) {
            if (registry.hasHandle(record.uuid())) {
                liveHandles++;
            }
        }
        return liveHandles;
    }

    /** Counts NPCs currently waiting for their configured respawn delay. */
    public int respawningCount() {
        int respawning = 0;
        for (NpcRecord record : registry.all()) {
            if (record.respawning()) {
                respawning++;
            }
        }
        return respawning;
    }

    public Map<NpcRole, Integer> roleCounts() {
        return registry.countByRole();
    }

    /**
     * Opens the trader interface for a registered trader. Returns {@code false}
     * for any other role so callers can safely route arbitrary interactions.
     */
    public boolean openTrader(Player player, NpcRecord record) {
        if (record.role() != NpcRole.TRADER) {
            return false;
        }
        List<TraderOffer> offers = record.traderOffers();
        if (offers.isEmpty()) {
            player.sendMessage(MessageFormatter.message(
                    plugin.settings(), plugin.settings().messages().traderEmpty()));
            return true;
        }
        Merchant merchant = Bukkit.createMerchant();
        List<MerchantRecipe> recipes = new ArrayList<>();
        for (TraderOffer offer : offers) {
            // Each offer becomes a recipe with one ingredient and at most 10 uses.
            MerchantRecipe recipe = new MerchantRecipe(offer.resultItem(), 10);
            recipe.addIngredient(offer.priceItem());
            recipes.add(recipe);
        }
        merchant.setRecipes(recipes);
        // checkReachable(false) keeps the merchant menu open however far the player is from the
        // NPC.
        player.openInventory(MenuType.MERCHANT.builder()
                .merchant(merchant)
                .title(Component.text(record.name()))
                .checkReachable(false)
                .build(player));
        player.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().traderOpened(),
                Map.of("name", record.name())));
        return true;
    }

    /**
     * Makes one unit of the player's held item the NPC's equipment. Linked NPCs are
     * runtime-only and are not persisted.
     */
    public boolean equipFromPlayer(NpcRecord record, Player player, EquipmentSlot handSlot) {
        Optional<NmsNpcHandle> handle = registry.handle(record.uuid());
        if (handle.isEmpty()) {
            return false;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack held = handSlot == EquipmentSlot.OFF_HAND
                ? inventory.getItemInOffHand()
                : inventory.getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            return false;
        }
        EquipmentSlot targetSlot = equipmentSlotResolver.resolve(held);
        ItemStack equipped = held.clone();
        equipped.setAmount(1);

        // The item being replaced is read before it is overwritten so it can be given back to the
        // player.
        Optional<ItemStack> replaced = record.equipment(targetSlot);
        record.setEquipment(targetSlot, equipped);
        nmsAdapter.setEquipment(handle.orElseThrow(), targetSlot, equipped);
        // Consumed only after the copy has been made, because a held stack above one is
        // decremented in place.
        consumeHeldItem(inventory, handSlot, held);
        replaced.ifPresent(item -> returnItem(player, item));
        if (!record.linked()) {
            markDirty();
            savePersistent();
        }
        return true;
    }

    /**
     * An empty slot Optional clears every slot. Record slots are cleared even without a live
     * handle, so the NPC respawns bare.
     */
    public void clearEquipment(NpcRecord record, Optional<EquipmentSlot> slot) {
        Optional<NmsNpcHandle> handle = registry.handle(record.uuid());
        if (slot.isPresent()) {
            record.clearEquipment(slot.orElseThrow());
            handle.ifPresent(nmsNpcHandle -> nmsAdapter.setEquipment(nmsNpcHandle, slot.orElseThrow(), new ItemStack(Material.AIR)));
        } else {
            for (EquipmentSlot equipmentSlot : EquipmentSlot.values()) {
                record.clearEquipment(equipmentSlot);
                handle.ifPresent(nmsNpcHandle -> nmsAdapter.setEquipment(nmsNpcHandle, equipmentSlot, new ItemStack(Material.AIR)));
            }
        }
        if (!record.linked()) {
            markDirty();
            savePersistent();
        }
    }

    public NpcRegistry registry() {
        return registry;
    }

    /**
     * The shared spawn path for standalone and linked NPCs. The UUID is random, the sanitizer
     * derives the name from it, and equipment is not applied because a new record has none.
     */
    private Optional<NpcRecord> spawn(String requestedName, Location location, boolean linked, String namespace, UUID key) {
        UUID uuid = UUID.randomUUID();
        String name = nameSanitizer.requestedOrDefault(requestedName, plugin.settings().defaultName(), uuid);
        String profileName = nameSanitizer.profileName(name, plugin.settings().maxProfileNameLength(), uuid);
        try {
            NmsNpcHandle handle = nmsAdapter.spawn(uuid, profileName, location);
            NpcRecord record = new NpcRecord(uuid, name, profileName, linked, namespace, key, location);
            registry.register(record, handle);
            applyRuntimeState(record, handle);
            syncVisibility(record, false);
            if (!linked) {
                markDirty();
            }
            return Optional.of(record);
        } catch (IllegalStateException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not spawn fake-player NPC '" + name + "'.", exception);
            return Optional.empty();
        }
    }

    /**
     * NPCs waiting to respawn are only checked against their respawn time. A dead handle is
     * removed from the adapter and the registry. With autoRespawn off and no per-NPC delay, the
     * record stays registered with no handle and is not marked respawning.
     */
    private void handleNpcDeaths() {
        if (!plugin.settings().enabled() || !nmsAdapter.available()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (NpcRecord record : registry.all()) {
            if (record.respawning()) {
                if (now >= record.respawnAtMillis()) {
                    respawn(record);
                }
                continue;
            }

            Optional<NmsNpcHandle> handle = registry.handle(record.uuid());
            if (handle.isEmpty() || nmsAdapter.isAlive(handle.orElseThrow())) {
                continue;
            }

            nmsAdapter.remove(handle.orElseThrow());
            registry.removeHandle(record.uuid());
            if (!plugin.settings().autoRespawn() && record.respawnDelayTicks() < 0L) {
                continue;
            }

            // Ticks are converted at 50 ms each, so 100 ticks is 5,000 ms. A zero delay respawns
            // in the same pass.
            long delayMillis = respawnDelayTicks(record) * 50L;
            record.markRespawning(now + delayMillis);
            if (delayMillis <= 0L) {
                respawn(record);
            }
        }
    }

    private void respawn(NpcRecord record) {
        // The respawn rule is checked again because settings can change while an NPC waits; if
        // respawning is now off, the waiting state is cleared.
        if (!plugin.settings().autoRespawn() && record.respawnDelayTicks() < 0L) {
            record.clearRespawning();
            return;
        }
        try {
            NmsNpcHandle handle = nmsAdapter.spawn(record.uuid(), record.profileName(), record.location());
            registry.replaceHandle(record.uuid(), handle);
            applyEquipment(record, handle);
            applyRuntimeState(record, handle);
            syncVisibility(record, false);
            record.clearRespawning();
        } catch (IllegalStateException exception) {
            // Retries after the normal delay, but never sooner than 1 s: a delay of 0 ticks
            // retries after 1,000 ms, and 60 ticks after 3,000 ms.
            long retryMillis = System.currentTimeMillis() + Math.max(1000L, respawnDelayTicks(record) * 50L);
            record.markRespawning(retryMillis);
            plugin.getLogger().log(Level.WARNING, "Could not respawn NPC '" + record.name() + "'. Will retry.", exception);
        }
    }

    private void applyEquipment(NpcRecord record, NmsNpcHandle handle) {
        record.equipment().forEach((slot, item) -> nmsAdapter.setEquipment(handle, slot, item));
    }

    /**
     * Invulnerable only when the record is not vulnerable and either the global setting or the
     * per-NPC protection is on; vulnerable always wins. The swimming pose is fixed in water. Only
     * a fixed swimming pose is released, so other fixed poses stay. Metadata is updated even when
     * the adapter returns no fake player.
     */
    private void applyRuntimeState(NpcRecord record, NmsNpcHandle handle) {
        nmsAdapter.fakePlayer(handle).ifPresent(player -> {
            player.setGlowing(record.glowing());
            player.setInvulnerable(!record.vulnerableToDamage()
                    && (plugin.settings().invulnerable() || record.protectedFromDamage()));
            boolean swimming = BukkitGroundResolver.swimmingAt(record.location(),
                    plugin.settings().waterNavigation());
            if (swimming) {
                player.setPose(Pose.SWIMMING, true);
            } else if (player.hasFixedPose() && player.getPose() == Pose.SWIMMING) {
                player.setPose(Pose.STANDING, false);
            }
            // Swimmers do not keep accumulated fall distance.
            if (swimming) {
                player.setFallDistance(0.0F);
            }
        });
        nmsAdapter.updateMetadata(handle);
    }

    /**
     * Recreates the NPC's handle at a location in another world, reusing the same record.
     * If the destination cannot be spawned, the previous location and handle are restored.
     */
    private boolean replaceHandleInWorld(NpcRecord record, NmsNpcHandle oldHandle, Location target) {
        Location previous = record.location();
        nmsAdapter.remove(oldHandle);
        registry.removeHandle(record.uuid());

        try {
            NmsNpcHandle replacement = nmsAdapter.spawn(record.uuid(), record.profileName(), target);
            registry.replaceHandle(record.uuid(), replacement);
            record.setLocation(target);
            applyEquipment(record, replacement);
            applyRuntimeState(record, replacement);
            syncVisibility(record, false);
            return true;
        } catch (IllegalStateException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not move NPC '" + record.name()
                    + "' between worlds. Restoring previous handle.", exception);
            record.setLocation(previous);
            try {
                NmsNpcHandle restored = nmsAdapter.spawn(record.uuid(), record.profileName(), previous);
                registry.replaceHandle(record.uuid(), restored);
                applyEquipment(record, restored);
                applyRuntimeState(record, restored);
                syncVisibility(record, false);
            } catch (IllegalStateException restoreException) {
                plugin.getLogger().log(Level.WARNING, "Could not restore NPC '" + record.name()
                        + "' after failed cross-world move.", restoreException);
            }
            return false;
        }
    }

    private void syncAllVisibility(boolean updateVisible) {
        for (NpcRecord record : registry.all()) {
            syncVisibility(record, updateVisible);
        }
    }

    /**
     * Pushes visibility for this NPC to every online player; does nothing when there is no handle.
     */
    private void syncVisibility(NpcRecord record, boolean updateVisible) {
        Optional<NmsNpcHandle> handle = registry.handle(record.uuid());
        if (handle.isEmpty() || plugin == null) {
            return;
        }
        nmsAdapter.syncVisibility(handle.orElseThrow(), record.location(), Bukkit.getOnlinePlayers(), record.equipment(), updateVisible);
    }

    /**
     * A negative per-NPC delay falls back to the global respawn delay.
     */
    private long respawnDelayTicks(NpcRecord record) {
        return record.respawnDelayTicks() >= 0L ? record.respawnDelayTicks() : plugin.settings().respawnDelayTicks();
    }

    /**
     * A stack of one is replaced with air in the hand that was used; larger stacks lose one item
     * in place.
     */
    private void consumeHeldItem(PlayerInventory inventory, EquipmentSlot handSlot, ItemStack held) {
        if (held.getAmount() <= 1) {
            if (handSlot == EquipmentSlot.OFF_HAND) {
                inventory.setItemInOffHand(new ItemStack(Material.AIR));
            } else {
                inventory.setItemInMainHand(new ItemStack(Material.AIR));
            }
            return;
        }
        held.setAmount(held.getAmount() - 1);
    }

    /**
     * Air is never returned. A copy goes to the inventory, and anything that does not fit is
     * dropped at the player's location.
     */
    private void returnItem(Player player, ItemStack item) {
        if (item.getType().isAir()) {
            return;
        }
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item.clone());
        overflow.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
    }

}
