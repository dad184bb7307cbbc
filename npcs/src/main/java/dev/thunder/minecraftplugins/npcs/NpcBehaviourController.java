/*
 * Runs one behaviour pass per tick over registered NPCs. Each pass splits tickable records into a
 * priority group (guards, bodyguards and any NPC with a live runtime threat target) and an idle
 * group, and spends one shared per-tick budget on the priority group first and the idle group
 * second. Each group has its own round-robin cursor, so large groups rotate across ticks. Guards
 * return to their radius centre, engage the nearest threat or patrol; bodyguards defend or follow
 * their owner; all movement goes through stepToward. Per-NPC movement, oscillation and patrol
 * trackers are keyed by NPC UUID and pruned at the end of each tick once the registry no longer
 * has the record.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

public final class NpcBehaviourController {

    /**
     * Caps how many patrol targets one patrol call may try; every retarget inside the loop uses up
     * one attempt, so an NPC that keeps reaching or rejecting targets gives up for this tick after
     * eight.
     */
    private static final int PATROL_TARGET_ATTEMPTS = 8;

    private final NPCsPlugin plugin;
    private final NpcService service;
    private final HostileMobClassifier hostileMobClassifier;
    private final GroundedMovementPlanner movementPlanner;
    private final NpcAquaticMovementPlanner aquaticMovementPlanner = new NpcAquaticMovementPlanner();
    private final Random random = new Random();
    /**
     * Blocked-time state used by recoverIfStuck; any successful step removes the entry, so only
     * unbroken runs of failure count toward recovery.
     */
    private final Map<UUID, MovementFailureTracker> movementStates = new HashMap<>();
    private final Map<UUID, MovementOscillationTracker> oscillationStates = new HashMap<>();
    /**
     * Tracks how long a patrol target has been blocked, separately from movementStates, so patrol
     * can retarget before stuck recovery teleports.
     */
    private final Map<UUID, PatrolProgressTracker> patrolProgress = new HashMap<>();
    /**
     * The cursors persist across ticks while the group sizes may change, which is why tickRecords
     * reduces them with floorMod before use.
     */
    private int priorityTickCursor;
    private int idleTickCursor;

    public NpcBehaviourController(NPCsPlugin plugin, NpcService service, HostileMobClassifier hostileMobClassifier) {
        this.plugin = plugin;
        this.service = service;
        this.hostileMobClassifier = hostileMobClassifier;
        // The ground resolver gets a supplier of the water navigation settings rather than a copy
        // taken at construction.
        this.movementPlanner = new GroundedMovementPlanner(new BukkitGroundResolver(() -> plugin.settings().waterNavigation()));
    }

    public void tick() {
        if (!plugin.settings().enabled()) {
            return;
        }

        List<NpcRecord> priorityRecords = new ArrayList<>();
        List<NpcRecord> idleRecords = new ArrayList<>();
        for (NpcRecord record : service.registry().all()) {
            if (!tickable(record)) {
                continue;
            }
            if (priorityMovement(record)) {
                priorityRecords.add(record);
            } else {
                idleRecords.add(record);
            }
        }

        // The budget is at least 1 even when the setting is zero or negative, so at least one NPC
        // acts each tick.
        int budget = Math.max(1, plugin.settings().maxManagedNpcsPerTick());
        // Priority records spend the budget first. Example: budget 10 with 4 priority records
        // leaves 6 for idle ones; budget 5 with 7 priority records leaves none, and idle NPCs
        // wait.
        int priorityProcessed = tickPriorityRecords(priorityRecords, budget);
        int remaining = budget - priorityProcessed;
        if (remaining > 0) {
            tickIdleRecords(idleRecords, remaining);
        }
        // Trackers for NPCs that have left the registry are dropped here, so the maps never
        // outgrow the registry for more than one tick.
        movementStates.keySet().removeIf(npcId -> service.registry().record(npcId).isEmpty());
        oscillationStates.keySet().removeIf(npcId -> service.registry().record(npcId).isEmpty());
        patrolProgress.keySet().removeIf(npcId -> service.registry().record(npcId).isEmpty());
    }

    private boolean tickable(NpcRecord record) {
        // Records are skipped while respawning, without a live handle, when linked but not under
        // managed behaviour, or when standing in a world the traversal-assist rules block.
        return !record.respawning()
                && service.registry().hasHandle(record.uuid())
                && (!record.linked() || record.managedBehavior())
                && !blockedBehaviorWorld(record.location());
    }

    private boolean blockedBehaviorWorld(Location location) {
        // A null location or world counts as not blocked.
        World world = location == null ? null : location.getWorld();
        return world != null && NpcTraversalWorldRules.blockedWorld(plugin.settings().traversalAssist(), world.getName());
    }

    private boolean priorityMovement(NpcRecord record) {
        return record.role() == NpcRole.GUARD
                || record.role() == NpcRole.BODYGUARD
                || record.runtimeThreatTarget(System.currentTimeMillis()).isPresent();
    }

    private int tickPriorityRecords(List<NpcRecord> records, int budget) {
        int processed = tickRecords(records, priorityTickCursor, budget);
        if (!records.isEmpty()) {
            // Advances the cursor past the records just handled. Example: 5 records, cursor 3, 4
            // processed gives cursor 2 next tick.
            priorityTickCursor = (priorityTickCursor + processed) % records.size();
        } else {
            priorityTickCursor = 0;
        }
        return processed;
    }

    private int tickIdleRecords(List<NpcRecord> records, int budget) {
        int processed = tickRecords(records, idleTickCursor, budget);
        if (!records.isEmpty()) {
            idleTickCursor = (idleTickCursor + processed) % records.size();
        } else {
            idleTickCursor = 0;
        }
        return processed;
    }

    private int tickRecords(List<NpcRecord> records, int cursor, int budget) {
        // Ticks at most one full lap, so no record runs twice in one call. Example: 5 records,
        // cursor 3, budget 4 ticks indices 3, 4, 0, 1.
        if (records.isEmpty() || budget <= 0) {
            return 0;
        }
        int limit = Math.min(records.size(), budget);
        int start = Math.floorMod(cursor, records.size());
        for (int index = 0; index < limit; index++) {
            tickRecord(records.get((start + index) % records.size()));
        }
        return limit;
    }

    private void tickRecord(NpcRecord record) {
        // Roles not listed here do nothing.
        switch (record.role()) {
            case GUARD -> tickGuard(record);
            case BODYGUARD -> tickBodyguard(record);
            case NEUTRAL, TRADER -> patrolWhenIdle(record);
        }
    }

    private void tickGuard(NpcRecord record) {
        // Pulling back inside the radius leash takes precedence over fighting and patrolling.
        if (returnToRadiusCenterIfNeeded(record)) {
            return;
        }
        // Guards search around themselves, and passing the patrol state discards threats beyond
        // the radius leash.
        Optional<LivingEntity> threat = nearestThreat(record, record.location(), plugin.settings().guardDetectionRadius(), null, record.patrolState());
        if (threat.isPresent()) {
            // Clears patrol blocked time so a fight does not count toward retargeting the patrol
            // later.
            patrolProgress.remove(record.uuid());
            engage(record, threat.orElseThrow());
            return;
        }
        patrolWhenIdle(record);
    }

    private void tickBodyguard(NpcRecord record) {
        Optional<Player> owner = owner(record);
        // Without an online, visible owner, a bodyguard falls back to the idle patrol rules for
        // its role.
        if (owner.isEmpty()) {
            patrolWhenIdle(record);
            return;
        }
        Player player = owner.orElseThrow();
        // Bodyguards search around the owner, never treat the owner as a threat, and have no
        // patrol leash.
        Optional<LivingEntity> threat = nearestThreat(record, player.getLocation(), plugin.settings().guardDetectionRadius(), player, null);
        if (threat.isPresent()) {
            LivingEntity target = threat.orElseThrow();
            if (shouldEngageBodyguardThreat(record, player, target)) {
                patrolProgress.remove(record.uuid());
                // If engage fails (target vanished, other world, or out of range with no move and
                // no fallback strike), control falls through to following the owner.
                if (engage(record, target)) {
                    return;
                }
            } else {
                // A threat the bodyguard declines to fight is cleared if it is the runtime target,
                // so the NPC stops qualifying for the priority group because of it.
                clearRuntimeThreatIfMatched(record, target);
            }
        }
        followOwner(record, player);
    }

    private Optional<Player> owner(NpcRecord record) {
        // The owner is looked up by UUID first, then by exact name; an offline or vanished match
        // is skipped.
        if (record.ownerUuid().isPresent()) {
            Player byUuid = Bukkit.getPlayer(record.ownerUuid().orElseThrow());
            if (byUuid != null && byUuid.isOnline() && !service.isVanishedPlayer(byUuid)) {
                return Optional.of(byUuid);
            }
        }
        if (record.ownerName().isPresent()) {
            Player byName = Bukkit.getPlayerExact(record.ownerName().orElseThrow());
            if (byName != null && byName.isOnline() && !service.isVanishedPlayer(byName)) {
                return Optional.of(byName);
            }
        }
        return Optional.empty();
    }

    private Optional<LivingEntity> nearestThreat(NpcRecord record, Location center, double radius, Player protectedPlayer, PatrolState patrolLimit) {
        World world = center.getWorld();
        if (world == null) {
            return Optional.empty();
        }
        // getNearbyEntities searches a box, so the squared-distance filter cuts the result to a
        // sphere; the nearest remaining entity by squared distance to the centre wins.
        double radiusSquared = radius * radius;
        return world.getNearbyEntities(center, radius, radius, radius).stream()
                .filter(LivingEntity.class::isInstance)
                .filter(entity -> entity.getWorld().equals(world))
                .filter(entity -> entity.getLocation().distanceSquared(center) <= radiusSquared)
                .filter(entity -> isThreat(entity, protectedPlayer, record))
                .filter(entity -> insidePatrolThreatLeash(patrolLimit, entity.getLocation()))
                .map(LivingEntity.class::cast)
                .filter(entity -> !entity.isDead() && entity.isValid())
                .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(center)));
    }

    private boolean isThreat(Entity entity, Player protectedPlayer, NpcRecord record) {
        // The order of checks matters: the vanish and protected-player exclusions come before the
        // runtime target, so an explicit target can never make the owner a threat.
        if (service.isVanishedPlayer(entity)) {
            return false;
        }
        if (protectedPlayer != null && entity.getUniqueId().equals(protectedPlayer.getUniqueId())) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (record.runtimeThreatTarget(now).filter(entity.getUniqueId()::equals).isPresent()) {
            return true;
        }
        if (hostileMobClassifier.isHostile(entity)) {
            return true;
        }
        // In bodyguard mode a non-hostile mob is a threat only when its target is the protected
        // player; this returns directly, so the broader rule below never applies here.
        if (protectedPlayer != null && entity instanceof Mob mob && mob.getTarget() != null) {
            if (service.isVanishedPlayer(mob.getTarget())) {
                return false;
            }
            return mob.getTarget().getUniqueId().equals(protectedPlayer.getUniqueId());
        }
        // Outside bodyguard mode, a mob targeting any player or villager is a threat unless that
        // target is vanished.
        return protectedPlayer == null && entity instanceof Mob mob && (mob.getTarget() instanceof Player || mob.getTarget() instanceof Villager)
                ? !service.isVanishedPlayer(mob.getTarget())
                : false;
    }

    /**
     * Returns true when the NPC acted on the target (moved, waited out a cooldown while facing it,
     * or struck), and false when it did nothing useful.
     */
    private boolean engage(NpcRecord record, LivingEntity target) {
        if (service.isVanishedPlayer(target)) {
            clearRuntimeThreatIfMatched(record, target);
            return false;
        }
        if (!sameWorld(record.location(), target.getLocation())) {
            return false;
        }
        double distanceSquared = record.location().distanceSquared(target.getLocation());
        double attackRange = plugin.settings().guardAttackRange();
        if (distanceSquared > attackRange * attackRange) {
            // Approaches to 75% of the attack range so the NPC ends up inside it. Example: range 4
            // stops the approach at 3 blocks.
            boolean moved = stepToward(record, target.getLocation(), attackRange * 0.75);
            if (!moved) {
                face(record, target.getLocation());
            }
            // Beyond attack range the strike goes ahead only when the fallback rules allow it for
            // this distance; otherwise the result is whether the NPC moved.
            if (!NpcCombatRules.fallbackStrikeAllowed(distanceSquared, attackRange, plugin.settings().guardDetectionRadius())) {
                return moved;
            }
        }
        long now = System.currentTimeMillis();
        // While on cooldown the NPC only turns to face the target, and this still counts as
        // engaged.
        if (now < record.nextAttackAtMillis()) {
            face(record, target.getLocation());
            return true;
        }
        service.attack(record.uuid(), target, record.attackDamage(plugin.settings().guardAttackDamage()));
        record.setNextAttackAtMillis(now + record.attackCooldownMillis(plugin.settings().guardAttackCooldownMillis()));
        face(record, target.getLocation());
        return true;
    }

    private void patrolWhenIdle(NpcRecord record) {
        if (NpcRoleBehaviour.patrolsWhenIdle(record.role())) {
            patrol(record);
        }
    }

    private void patrol(NpcRecord record) {
        if (returnToRadiusCenterIfNeeded(record)) {
            return;
        }
        for (int attempt = 0; attempt < PATROL_TARGET_ATTEMPTS; attempt++) {
            Location selectedTarget = record.patrolState().target(random);
            // A missing or other-world target ends patrol for non-radius modes; radius mode draws
            // a new target and tries again.
            if (selectedTarget == null || !sameWorld(record.location(), selectedTarget)) {
                if (record.patrolState().mode() != PatrolMode.RADIUS) {
                    return;
                }
                retargetPatrol(record);
                continue;
            }

            Optional<Location> groundedTarget = movementPlanner.ground(selectedTarget);
            // In radius mode a target with no ground is rejected; other modes fall back to the raw
            // target.
            if (record.patrolState().mode() == PatrolMode.RADIUS && groundedTarget.isEmpty()) {
                retargetPatrol(record);
                continue;
            }
            Location target = groundedTarget.orElse(selectedTarget);
            double reachDistance = plugin.settings().targetReachDistance();
            // An already reached target is retargeted at once and the next one tried within this
            // same call.
            if (movementPlanner.withinReach(record.location(), target, reachDistance)) {
                patrolProgress.remove(record.uuid());
                retargetPatrol(record);
                continue;
            }

            if (stepToward(record, target, reachDistance)) {
                patrolProgress.remove(record.uuid());
                return;
            }

            // The failed step adds to the blocked time for this target. Once it reaches
            // stuckRetargetTicks, both trackers are reset and the patrol picks a new target;
            // before that, the NPC waits for the next tick.
            PatrolProgressTracker progress = patrolProgress.computeIfAbsent(record.uuid(), ignored -> new PatrolProgressTracker());
            progress.markBlocked(target, record.location(), plugin.settings().movementIntervalTicks());
            if (progress.blockedForAtLeast(plugin.settings().stuckRetargetTicks())) {
                movementStates.remove(record.uuid());
                patrolProgress.remove(record.uuid());
                retargetPatrol(record);
                continue;
            }
            return;
        }
    }

    private void retargetPatrol(NpcRecord record) {
        // Clears oscillation history, since it belongs to the old target, then marks the target
        // reached through the patrol state and flags the service dirty.
        oscillationStates.remove(record.uuid());
        record.patrolState().markReached(random);
        service.markDirty();
    }

    /**
     * Returns true whenever the soft leash applies, even if the NPC could only turn toward the
     * centre, so callers skip every other behaviour for that tick.
     */
    private boolean returnToRadiusCenterIfNeeded(NpcRecord record) {
        if (record.patrolState().mode() != PatrolMode.RADIUS) {
            return false;
        }
        Location center = record.patrolState().radiusCenter();
        if (center == null || !sameWorld(record.location(), center)) {
            return false;
        }
        double distanceSquared = movementPlanner.horizontalDistanceSquared(record.location(), center);
        if (!PatrolLeashRules.outsideSoftLeash(distanceSquared, record.patrolState().radius(), plugin.settings().targetReachDistance())) {
            return false;
        }
        Location target = movementPlanner.ground(center).orElse(center);
        if (stepToward(record, target, plugin.settings().targetReachDistance())) {
            return true;
        }
        face(record, target);
        return true;
    }

    private boolean insidePatrolThreatLeash(PatrolState patrolState, Location location) {
        // A null state or a non-radius mode places no limit on threats; in radius mode a threat in
        // another world is rejected.
        if (patrolState == null || patrolState.mode() != PatrolMode.RADIUS) {
            return true;
        }
        Location center = patrolState.radiusCenter();
        if (center == null || !sameWorld(center, location)) {
            return false;
        }
        return PatrolLeashRules.threatInsideLeash(
                movementPlanner.horizontalDistanceSquared(center, location),
                patrolState.radius(),
                plugin.settings().guardDetectionRadius()
        );
    }

    private void followOwner(NpcRecord record, Player owner) {
        // In another world, or past the teleport distance, the bodyguard is moved straight to the
        // owner's location instead of walking.
        if (!sameWorld(record.location(), owner.getLocation())) {
            service.move(record.uuid(), owner.getLocation());
            return;
        }

        double distanceSquared = record.location().distanceSquared(owner.getLocation());
        double teleportDistance = plugin.settings().bodyguardTeleportDistance();
        if (BodyguardFollowRules.shouldTeleportToOwner(distanceSquared, teleportDistance)) {
            service.move(record.uuid(), owner.getLocation());
            return;
        }

        double followDistance = plugin.settings().bodyguardFollowDistance();
        if (distanceSquared > followDistance * followDistance) {
            double stepBlocks = BodyguardFollowRules.followStepBlocks(record.movementStepBlocks(plugin.settings().movementStepBlocks()), plugin.settings().bodyguardFollowStepBlocks());
            // Passes movingTarget as true, so stuck tracking also records the NPC's own position
            // while the owner moves.
            if (!stepToward(record, owner.getLocation(), followDistance, true, stepBlocks)) {
                face(record, owner.getLocation());
            }
        } else {
            face(record, owner.getLocation());
        }
    }

    private boolean stepToward(NpcRecord record, Location target, double stopDistance) {
        // Uses a fixed target and the step size from movementStepBlocks, which switches to the
        // swim step near water.
        return stepToward(record, target, stopDistance, false, movementStepBlocks(record, target));
    }

    private boolean stepToward(NpcRecord record, Location target, double stopDistance, boolean movingTarget, double stepBlocks) {
        Location current = record.location();
        if (!sameWorld(current, target)) {
            return false;
        }

        // Tries an aquatic step first. If none applies, it takes a routed ground step guarded by
        // oscillation detection, then the service's managed movement assist, and finally stuck
        // recovery.
        Optional<Location> aquatic = aquaticStep(current, target, stepBlocks, stopDistance);
        if (aquatic.isPresent()) {
            movementStates.remove(record.uuid());
            service.move(record.uuid(), aquatic.orElseThrow());
            return true;
        }

        Optional<Location> next = movementPlanner.routedStepToward(
                current,
                target,
                stepBlocks,
                stopDistance,
                plugin.settings().pathfindingRadius(),
                plugin.settings().pathfindingMaxNodes(),
                maxConsecutiveWaterNodes()
        );
        if (next.isPresent()) {
            Location proposed = next.orElseThrow();
            // If the NPC has been bouncing between positions for the threshold, the proposed step
            // is not applied, and the assist or stuck recovery is tried instead.
            if (oscillationStates
                    .computeIfAbsent(record.uuid(), ignored -> new MovementOscillationTracker())
                    .unstableForAtLeast(current, proposed, plugin.settings().movementIntervalTicks(), oscillationThresholdTicks())) {
                if (service.tryManagedMovementAssist(record, target)) {
                    movementStates.remove(record.uuid());
                    return true;
                }
                return recoverIfStuck(record, target, movingTarget);
            }
            movementStates.remove(record.uuid());
            service.move(record.uuid(), proposed);
            return true;
        }
        if (service.tryManagedMovementAssist(record, target)) {
            movementStates.remove(record.uuid());
            return true;
        }
        return recoverIfStuck(record, target, movingTarget);
    }

    private long oscillationThresholdTicks() {
        // The oscillation threshold is four movement intervals with a floor of 5 ticks. Example:
        // interval 2 gives 8; interval 1 gives 5.
        return Math.max(5L, plugin.settings().movementIntervalTicks() * 4L);
    }

    private int maxConsecutiveWaterNodes() {
        NpcSettings.WaterNavigation settings = plugin.settings().waterNavigation();
        // Zero is passed when water navigation is disabled.
        return settings.enabled() ? settings.preferBoatAfterBlocks() : 0;
    }

    private double movementStepBlocks(NpcRecord record, Location target) {
        double baseStepBlocks = record.movementStepBlocks(plugin.settings().movementStepBlocks());
        NpcSettings.WaterNavigation settings = plugin.settings().waterNavigation();
        // The swim step size applies when either the NPC or the target is in swimming water;
        // otherwise the record's own step size is kept.
        if (!settings.enabled()
                || (!BukkitGroundResolver.swimmingAt(record.location(), settings)
                && !BukkitGroundResolver.swimmingAt(target, settings))) {
            return baseStepBlocks;
        }
        return settings.swimStepBlocks();
    }

    private Optional<Location> aquaticStep(Location current, Location target, double stepBlocks, double stopDistance) {
        NpcSettings.WaterNavigation settings = plugin.settings().waterNavigation();
        if (!settings.enabled() || !settings.aquaticFollowEnabled()) {
            return Optional.empty();
        }
        if (!BukkitGroundResolver.swimmingAt(current, settings) || !BukkitGroundResolver.swimmingAt(target, settings)) {
            return Optional.empty();
        }
        // Only when both ends are in swimming water; the swim step is clamped to 0.05–8 blocks and
        // the stop distance to zero or more.
        return aquaticMovementPlanner.routedStepToward(
                current,
                target,
                Math.max(0.05D, Math.min(8.0D, settings.swimStepBlocks())),
                settings.verticalSwimStepBlocks(),
                Math.max(0.0D, stopDistance),
                plugin.settings().pathfindingRadius(),
                plugin.settings().pathfindingMaxNodes(),
                settings.maxDepthSearchBlocks()
        );
    }

    private boolean recoverIfStuck(NpcRecord record, Location target, boolean movingTarget) {
        // The moving-target tracker also records the NPC's current location, while the
        // fixed-target tracker records only the target.
        MovementFailureTracker state = movementStates.computeIfAbsent(record.uuid(), ignored -> new MovementFailureTracker());
        if (movingTarget) {
            state.markBlockedMovingTarget(target, record.location(), plugin.settings().movementIntervalTicks());
        } else {
            state.markBlocked(target, plugin.settings().movementIntervalTicks());
        }
        if (!state.blockedForAtLeast(plugin.settings().stuckRetargetTicks())) {
            return false;
        }
        // When direct teleport is not allowed, the trackers are reset so the blocked time starts
        // counting again from zero, and the NPC stays put.
        if (!NpcMovementRecoveryRules.directTargetTeleportAllowedForStuckMovement()) {
            state.clear();
            oscillationStates.remove(record.uuid());
            return false;
        }
        // Recovery moves the NPC onto the target's ground only if the planner says it can stand
        // there, turned to face the target when a facing can be computed.
        Optional<Location> recovery = movementPlanner.ground(target).filter(movementPlanner::canStandAt);
        if (recovery.isEmpty()) {
            state.clear();
            return false;
        }
        service.move(record.uuid(), movementPlanner.face(recovery.orElseThrow(), target).orElse(recovery.orElseThrow()));
        movementStates.remove(record.uuid());
        oscillationStates.remove(record.uuid());
        return true;
    }

    private void face(NpcRecord record, Location target) {
        Location current = record.location();
        if (!sameWorld(current, target)) {
            return;
        }
        // The service moves the NPC only when the planner returns a turned location; otherwise
        // nothing changes.
        movementPlanner.face(current, target).ifPresent(location -> service.move(record.uuid(), location));
    }

    private boolean sameWorld(Location first, Location second) {
        // A null world on the first location always counts as a different world.
        return first.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

    private boolean shouldEngageBodyguardThreat(NpcRecord record, Player owner, LivingEntity threat) {
        if (!sameWorld(record.location(), owner.getLocation()) || !sameWorld(owner.getLocation(), threat.getLocation())) {
            return false;
        }
        // Both squared distances are measured from the owner, so the rules decide by how far the
        // bodyguard and the threat each are from the owner.
        return BodyguardFollowRules.shouldEngageThreat(
                record.location().distanceSquared(owner.getLocation()),
                threat.getLocation().distanceSquared(owner.getLocation()),
                plugin.settings().bodyguardFollowDistance(),
                plugin.settings().guardAttackRange()
        );
    }

    private void clearRuntimeThreatIfMatched(NpcRecord record, LivingEntity threat) {
        // Clears only a live runtime target that matches this entity, so a different current
        // target is kept.
        if (record.runtimeThreatTarget(System.currentTimeMillis()).filter(threat.getUniqueId()::equals).isPresent()) {
            record.clearRuntimeThreatTarget();
        }
    }
}
