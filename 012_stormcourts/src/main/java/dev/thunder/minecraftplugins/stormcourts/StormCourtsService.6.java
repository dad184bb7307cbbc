package dev.thunder.minecraftplugins.stormcourts;
import dev.thunder.minecraftplugins.npcs.NpcRole;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class StormCourtsService implements StormCourtsApi {

    /**
     * A name-based UUID from a fixed string gives the jail guard the same key on every start.
     */
    private static final UUID JAIL_GUARD_KEY = UUID.nameUUIDFromBytes("stormcourts:jail-guard".getBytes(StandardCharsets.UTF_8));


    private StormCourtsSettings settings;
    private StormCourtsData data = new StormCourtsData();
    private final StormCourtsRuntimeIndexes runtimeIndexes = new StormCourtsRuntimeIndexes();
    private JailLayout layout;
    private final NamespacedKey bountyHunterTargetKey;
    private long lastGuardPatrolMillis;
    private boolean guardPatrolling;
    private int guardWaypointIndex;
    /**
     * Keyed by warrant id; the two maps below are keyed by the target player's UUID.
     */
    private final Map<UUID, PursuitState> pursuits = new HashMap<>();
    private final Map<UUID, Long> nextWildernessHunterMillis = new HashMap<>();
    private final Map<UUID, Long> nextVillageHunterMillis = new HashMap<>();

    enum PursuitCombatMode {
        MELEE,
        BOW
    }

    enum PursuitWaveType {
        VILLAGE,
        WILDERNESS
    }

    static final class PursuitMember {
        private final UUID npcKey;
        private final PursuitMemberRole role;
        /**
         * Serial used in the NPC key and for spawn spreading; location stays null until the NPC is
         * spawned.
         */
        private final int index;
        private long nextAttackMillis;
        private Location location;
        private boolean configured;
        private boolean defeated;
        private PursuitCombatMode combatMode;

        PursuitMember(UUID npcKey, PursuitMemberRole role, int index) {
            this.npcKey = npcKey;
            this.role = role;
            this.index = index;
        }

        private String displayName() {
            return role.displayName();
        }

        int index() {
            return index;
        }

        boolean defeated() {
            return defeated;
        }

        void markDefeated() {
            defeated = true;
        }
    }

    private int tickPursuit(CourtWarrant warrant, Player target, long nowMillis, int remainingBudget) {
        if (remainingBudget <= 0) {
            return 0;
        }
        Optional<NpcsApi> api = npcs();
        if (api.isEmpty()) {
            warnNpcUnavailable();
            return 0;
        }
        PursuitState state = pursuits.computeIfAbsent(warrant.id(), ignored -> new PursuitState(warrant.id()));
        // Ticks are converted at 50 ms each (20 per second); an interval of 10 ticks means hunters
        // act at most every 500 ms per warrant.
        if (nowMillis - state.lastMoveMillis < settings.warrants().pursuitTickIntervalTicks() * 50L) {
            return 0;
        }
        state.lastMoveMillis = nowMillis;
        boolean wilderness = currentVillage(target, target.getLocation()).isEmpty();
        ensurePursuitSquad(api.orElseThrow(), warrant, target, state, wilderness, nowMillis);
        // ensurePursuitSquad may have just marked members defeated because their NPC is gone, so
        // the wave is checked before any member acts.
        if (pursuitWaveDefeated(state)) {
            finishPursuitWave(api.orElseThrow(), warrant, target, state, wilderness, nowMillis);
            return 0;
        }
        int processed = 0;
        for (PursuitMember member : nextPursuitMembers(state, remainingBudget)) {
            processed++;
            if (tickPursuitMember(
                    api.orElseThrow(), warrant, target, state, member, state.members.size(), nowMillis
            )) {
                break;
            }
        }
        // Members can be defeated during their own tick, so the wave is checked again after the
        // loop.
        if (pursuitWaveDefeated(state)) {
            finishPursuitWave(api.orElseThrow(), warrant, target, state, wilderness, nowMillis);
        }
        // Counts every member visited, including ones that only moved or returned early, so the
        // caller can charge them against its shared budget.
        return processed;
    }

    // Round-robin over the squad so each tick only processes up to the remaining budget.
    static List<PursuitMember> nextPursuitMembers(PursuitState state, int remainingBudget) {
        if (state == null || remainingBudget <= 0 || state.members.isEmpty()) {
            return List.of();
        }
        List<PursuitMember> selected = new ArrayList<>();
        int checked = 0;
        // At most one full lap is made, so an all-defeated squad yields an empty list.
        // nextMemberIndex persists, so with 4 members, index 2 and budget 2 the call returns
        // members 2 and 3 and leaves the index at 0.
        while (checked < state.members.size() && selected.size() < remainingBudget) {
            int index = state.nextMemberIndex % state.members.size();
            PursuitMember member = state.members.get(index);
            state.nextMemberIndex = (index + 1) % state.members.size();
            checked++;
            if (!member.defeated) {
                selected.add(member);
            }
        }
        return selected;
    }

    /**
     * An empty squad is not defeated, so a wave whose members were never created is not finished
     * and put on cooldown.
     */
    static boolean pursuitWaveDefeated(PursuitState state) {
        return state != null && !state.members.isEmpty()
                && state.members.stream().allMatch(PursuitMember::defeated);
    }

    private void finishPursuitWave(
            NpcsApi api,
            CourtWarrant warrant,
            Player target,
            PursuitState state,
            boolean wilderness,
            long nowMillis
    ) {
        // Both cooldowns are floored at one second, so a zero or negative setting still pauses the
        // next wave briefly.
        long cooldownMillis = wilderness
                ? settings.villageEnforcement().wildernessPursuitRestMillis()
                : settings.villageEnforcement().villageHunterWaveCooldownMillis();
        if (wilderness) {
            nextWildernessHunterMillis.put(target.getUniqueId(), nowMillis + Math.max(1_000L, cooldownMillis));
        } else {
            nextVillageHunterMillis.put(target.getUniqueId(), nowMillis + Math.max(1_000L, cooldownMillis));
        }
        resetPursuitWave(api, state);
        // Dropping the state means the next tick for this warrant starts a brand new wave.
        pursuits.remove(warrant.id());
    }

    private static void removeDefeatedPursuitMembers(PursuitState state) {
        if (state == null || state.members.isEmpty()) {
            return;
        }
        boolean removed = state.members.removeIf(PursuitMember::defeated);
        if (removed && !state.members.isEmpty()) {
            state.nextMemberIndex %= state.members.size();
        } else if (state.members.isEmpty()) {
            state.nextMemberIndex = 0;
        }
    }

    // Returns a serial not used by any current member and advances the stored counter past it.
    private static int nextPursuitMemberSerial(PursuitState state) {
        int next = state.nextMemberSerial;
        for (PursuitMember member : state.members) {
            // The serial is skipped past every existing member index so hunter keys never collide;
            // with the counter at 0 and members 0, 1, 2 this returns 3 and stores 4.
            next = Math.max(next, member.index + 1);
        }
        state.nextMemberSerial = next + 1;
        return next;
    }

    static Optional<PursuitMemberRole> nextReplacementRole(
            List<PursuitMemberRole> desiredRoles,
            List<PursuitMember> currentMembers
    ) {
        if (desiredRoles == null || desiredRoles.isEmpty()) {
            return Optional.empty();
        }
        EnumMap<PursuitMemberRole, Integer> desiredCounts = roleCounts(desiredRoles);
        EnumMap<PursuitMemberRole, Integer> currentCounts = new EnumMap<>(PursuitMemberRole.class);
        for (PursuitMember member : currentMembers == null ? List.<PursuitMember>of() : currentMembers) {
            if (!member.defeated) {
                currentCounts.merge(member.role, 1, Integer::sum);
            }
        }
        // Roles are scanned in desired order and only living members count; desired [A, A, B] with
        // live A and B returns A.
        for (PursuitMemberRole role : desiredRoles) {
            if (currentCounts.getOrDefault(role, 0) < desiredCounts.getOrDefault(role, 0)) {
                return Optional.of(role);
            }
        }
        return Optional.empty();
    }

    private static EnumMap<PursuitMemberRole, Integer> roleCounts(List<PursuitMemberRole> roles) {
        EnumMap<PursuitMemberRole, Integer> counts = new EnumMap<>(PursuitMemberRole.class);
        for (PursuitMemberRole role : roles) {
            counts.merge(role, 1, Integer::sum);
        }
        return counts;
    }

    private void ensurePursuitSquad(
            NpcsApi api,
            CourtWarrant warrant,
            Player target,
            PursuitState state,
            boolean wilderness,
            long nowMillis
    ) {
        removeLinkedPursuitNpc(api, legacyPursuitKey(warrant.id()));
        List<PursuitMemberRole> desiredRoles = wilderness
                ? wildernessPursuitRoles(bountyScoreForWarrant(warrant), settings)
                : villagePursuitRoles(warrant, settings);
        PursuitWaveType waveType = wilderness ? PursuitWaveType.WILDERNESS : PursuitWaveType.VILLAGE;
        // Crossing between village and wilderness discards the whole squad; the empty squad is
        // then rebuilt below with the other wave's roles.
        if (state.waveType != null && state.waveType != waveType) {
            resetPursuitWave(api, state);
        }
        // Roles and squad size are fixed only when the wave starts; defeated members are not
        // refilled here.
        if (state.members.isEmpty()) {
            state.waveType = waveType;
            state.activeSquadSize = desiredRoles.size();
            state.lastKnownTargetLocation = target.getLocation();
            state.lastSeenTargetMillis = nowMillis;
            int targetSlots = desiredRoles.size();
            for (int slot = 0; slot < targetSlots; slot++) {
                int index = nextPursuitMemberSerial(state);
                PursuitMember member = new PursuitMember(
                        UUID.nameUUIDFromBytes(("stormcourts:warrant:" + warrant.id() + ":hunter:" + index)
                                .getBytes(StandardCharsets.UTF_8)),
                        desiredRoles.get(slot),
                        index
                );
                state.members.add(member);
            }
        }
        for (PursuitMember member : state.members) {
            if (member.defeated) {
                continue;
            }
            Optional<Player> live = api.linkedFakePlayer("stormcourts", member.npcKey)
                    .filter(player -> player.isValid() && !player.isDead());
            if (live.isPresent()) {
                member.location = live.orElseThrow().getLocation();
                configurePursuitMember(api, member, nowMillis);
                continue;
            }
            // A member that was already spawned but is no longer alive counts as defeated.
            if (member.configured || member.location != null) {
                defeatPursuitMember(api, member);
                continue;
            }
            // Member index and squad size spread spawns around the target; with no safe spot the
            // member stays unspawned and is retried next tick.
            Optional<Location> safeSpawn = safeSpawnAround(target.getLocation(), effectivePursuitSpawnDistance(), member.index, state.members.size());
            if (safeSpawn.isEmpty()) {
                continue;
            }
            member.location = safeSpawn.orElseThrow();
            member.nextAttackMillis = nowMillis + settings.warrants().pursuitInitialAttackDelayTicks() * 50L;
            boolean present = api.ensureLinkedFakePlayer(
                    "stormcourts",
                    member.npcKey,
                    member.displayName(),
                    member.location
            );
            // Clearing location after a failed spawn keeps the member counted as never spawned, so
            // the next tick retries the spawn instead of treating it as defeated.
            if (!present) {
                member.location = null;
                continue;
            }
            api.clearLinkedThreatTarget("stormcourts", member.npcKey);
            configurePursuitMember(api, member, nowMillis);
        }
    }

    private void resetPursuitWave(NpcsApi api, PursuitState state) {
        for (PursuitMember member : state.members) {
            removeLinkedPursuitNpc(api, member.npcKey);
        }
        state.members.clear();
        state.nextMemberIndex = 0;
        state.nextMemberSerial = 0;
        state.activeSquadSize = 0;
        state.waveType = null;
        state.lastKnownTargetLocation = null;
        state.lastSeenTargetMillis = 0L;
    }

    private void configurePursuitMember(NpcsApi api, PursuitMember member, long nowMillis) {
        // Setup runs once per spawn; defeat and cross-world relocation clear configured so a
        // respawned NPC is set up again.
        if (member.configured) {
            return;
        }
        api.setLinkedRole("stormcourts", member.npcKey, NpcRole.GUARD);
        api.setLinkedProtection("stormcourts", member.npcKey, false, 600L);
        api.setLinkedVulnerable("stormcourts", member.npcKey, true);
        api.clearLinkedThreatTarget("stormcourts", member.npcKey);
        // The mode is cleared before applying the role default so nothing from a prior spawn
        // carries over.
        member.combatMode = null;
        setPursuitCombatMode(api, member, member.role.defaultCombatMode());
        // The later of the spawn delay and a fresh delay from now wins, so configuring never
        // brings an attack forward.
        member.nextAttackMillis = Math.max(
                member.nextAttackMillis,
                nowMillis + settings.warrants().pursuitInitialAttackDelayTicks() * 50L
        );
        member.configured = true;
    }

    private void defeatPursuitMember(NpcsApi api, PursuitMember member) {
        removeLinkedPursuitNpc(api, member.npcKey);
        member.location = null;
        member.configured = false;
        member.combatMode = null;
        member.markDefeated();
    }

    private static void removeLinkedPursuitNpc(NpcsApi api, UUID npcKey) {
        api.removeTemporaryBlocks("stormcourts", npcKey);
        api.removeLinked("stormcourts", npcKey);
    }

    private boolean tickPursuitMember(
            NpcsApi api,
            CourtWarrant warrant,
            Player target,
            PursuitState state,
            PursuitMember member,
            int memberCount,
            long nowMillis
    ) {
        Optional<Player> fakePlayer = api.linkedFakePlayer("stormcourts", member.npcKey);
        if (fakePlayer.isEmpty() || !fakePlayer.orElseThrow().isValid() || fakePlayer.orElseThrow().isDead()) {
            if (member.configured || member.location != null) {
                defeatPursuitMember(api, member);
            }
            return false;
        }
        Player hunter = fakePlayer.orElseThrow();
        member.location = hunter.getLocation();
        // A hunter in another world is despawned and respawned near the target instead of walked.
        if (pursuitWorldMismatch(member.location, target.getLocation())) {
            relocateCrossWorldPursuitMember(api, target, member, memberCount, nowMillis);
            return false;
        }
        boolean canSeeTarget = hunter.hasLineOfSight(target);
        Optional<Location> trackedTarget = pursuitTrackingTarget(state, target.getLocation(), canSeeTarget, nowMillis);
        if (trackedTarget.isEmpty()) {
            if (state.lastKnownTargetLocation != null) {
                api.faceLinkedToward("stormcourts", member.npcKey, state.lastKnownTargetLocation);
            }
            api.clearLinkedThreatTarget("stormcourts", member.npcKey);
            return false;
        }
        Location movementTarget = trackedTarget.orElseThrow();
        double distanceSquared = member.location.distanceSquared(target.getLocation());
        double movementDistanceSquared = member.location.distanceSquared(movementTarget);
        // Distances are compared squared; a capture range of 3 gives 9. Bows are only considered
        // beyond melee range, and ranged-only roles always use the bow.
        boolean bowCandidate = member.role.canUseBow()
                && distanceSquared > settings.warrants().captureAttackRange() * settings.warrants().captureAttackRange();
        boolean bowMode = member.role.rangedOnly()
                || (bowCandidate
                && distanceSquared <= settings.villageEnforcement().mercenaryBowRange()
                * settings.villageEnforcement().mercenaryBowRange()
                && canSeeTarget);
        double attackRange = bowMode
                ? rangedAttackRange(member.role, settings)
                : settings.warrants().captureAttackRange();
        // A bow range of 20 stops at 15 blocks and a melee range of 3 at 1.95; the floors keep
        // archers at least 4 blocks off and melee at least 1.
        double stopDistance = bowMode
                ? Math.max(4.0D, attackRange * 0.75D)
                : Math.max(1.0D, attackRange * 0.65D);
        // Being in range is not enough; an attack also needs line of sight.
        boolean canAttackTarget = canSeeTarget && distanceSquared <= attackRange * attackRange;
        if (!canAttackTarget) {
            moveOrFacePursuitMember(api, member, movementTarget, movementDistanceSquared, stopDistance);
            return false;
        }
        if (nowMillis < member.nextAttackMillis) {
            moveOrFacePursuitMember(api, member, movementTarget, movementDistanceSquared, stopDistance);
            return false;
        }
        PursuitCombatMode combatMode = bowMode ? PursuitCombatMode.BOW : PursuitCombatMode.MELEE;
        setPursuitCombatMode(api, member, combatMode);
        api.faceLinkedToward("stormcourts", member.npcKey, target.getLocation());
        double damage = pursuitDamage(member.role, combatMode, settings);
        // A hit that would leave health at or below the capture threshold captures instead of
        // dealing damage, so a pursuit hit is never applied as the finishing blow.
        if (target.getHealth() - damage <= settings.warrants().captureHealthThreshold()) {
            capture(target, warrant, member.displayName() + " combat arrest");
            // Capture removes this warrant's pursuit state, so true tells the caller to stop
            // ticking the remaining members.
            return true;
        }
        if (combatMode == PursuitCombatMode.BOW) {
            shootBountyArrow(hunter, target, damage);
        } else {
            // Without an NPC id the damage is applied to the target directly.
            api.linkedNpcId("stormcourts", member.npcKey).ifPresentOrElse(
                    npcId -> api.attackFakePlayer(npcId, target, damage),
                    () -> target.damage(damage)
            );
        }
        // Bow shots wait 1.6 s and melee swings 1.0 s before the next attack.
        member.nextAttackMillis = nowMillis + (combatMode == PursuitCombatMode.BOW ? 1_600L : 1_000L);
        return false;
    }

    private Optional<Location> pursuitTrackingTarget(
            PursuitState state,
            Location targetLocation,
            boolean canSeeTarget,
            long nowMillis
    ) {
        boolean trackingWorldCompatible = state.lastKnownTargetLocation == null
                || !pursuitWorldMismatch(state.lastKnownTargetLocation, targetLocation);
        if (canRefreshPursuitTracking(trackingWorldCompatible, canSeeTarget)) {
            state.lastKnownTargetLocation = targetLocation.clone();
            state.lastSeenTargetMillis = nowMillis;
            // Clones keep the stored location from being changed through the returned value.
            return Optional.of(state.lastKnownTargetLocation.clone());
        }
        // The first call with no memory seeds it with the current position, so the memory window
        // starts now rather than being already expired.
        if (state.lastKnownTargetLocation == null) {
            state.lastKnownTargetLocation = targetLocation.clone();
            state.lastSeenTargetMillis = nowMillis;
        }
        // While memory lasts, hunters head for the last seen spot; after that they stop and only
        // face it.
        if (pursuitTrackingMemoryActive(nowMillis, state.lastSeenTargetMillis, settings.villageEnforcement().pursuitTrackingMemoryMillis())) {
            return Optional.of(state.lastKnownTargetLocation.clone());
        }
        return Optional.empty();
    }

    private void moveOrFacePursuitMember(
            NpcsApi api,
            PursuitMember member,
            Location movementTarget,
            double movementDistanceSquared,
            double stopDistance
    ) {
        if (movementDistanceSquared <= stopDistance * stopDistance) {
            api.faceLinkedToward("stormcourts", member.npcKey, movementTarget);
            return;
        }
        boolean moved = api.stepLinkedToward(
                "stormcourts",
                member.npcKey,
                movementTarget,
                settings.warrants().pursuitStepBlocks(),
                stopDistance
        );
        // The position is re-read after stepping so later distance checks use where the NPC really
        // is.
        api.linkedFakePlayer("stormcourts", member.npcKey)
                .ifPresent(player -> member.location = player.getLocation());
        if (!moved) {
            api.faceLinkedToward("stormcourts", member.npcKey, movementTarget);
        }
    }

    private void relocateCrossWorldPursuitMember(
            NpcsApi api,
            Player target,
            PursuitMember member,
            int memberCount,
            long nowMillis
    ) {
        removeLinkedPursuitNpc(api, member.npcKey);
        member.location = null;
        member.configured = false;
        member.combatMode = null;
        Optional<Location> safeSpawn = safeSpawnAround(
                target.getLocation(),
                effectivePursuitSpawnDistance(),
                member.index,
                Math.max(1, memberCount)
        );
        if (safeSpawn.isEmpty()) {
            return;
        }
        member.location = safeSpawn.orElseThrow();
        member.nextAttackMillis = nowMillis + settings.warrants().pursuitInitialAttackDelayTicks() * 50L;
        if (!api.ensureLinkedFakePlayer("stormcourts", member.npcKey, member.displayName(), member.location)) {
            member.location = null;
            return;
        }
        api.clearLinkedThreatTarget("stormcourts", member.npcKey);
        configurePursuitMember(api, member, nowMillis);
    }

    private void shootBountyArrow(Player archer, Player target, double damage) {
        Location from = archer.getEyeLocation().clone();
        Location to = target.getEyeLocation();
        Vector direction = to.toVector().subtract(from.toVector());
        // A shot is skipped when the eyes are within 0.1 block, since normalizing a near-zero
        // direction gives no usable heading.
        if (direction.lengthSquared() <= 0.01D || from.getWorld() == null) {
            return;
        }
        Arrow arrow = from.getWorld().spawnArrow(
                from,
                direction.normalize(),
                2.6F,
                3.0F,
                Arrow.class
        );
        arrow.setShooter(archer);
        arrow.setDamage(damage);
        arrow.setCritical(false);
        // Pickup is disallowed so hunter arrows cannot be collected.
        arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        // The target's UUID is stored on the arrow under bountyHunterTargetKey so hits can be
        // matched to this bounty.
        arrow.getPersistentDataContainer().set(
                bountyHunterTargetKey,
                PersistentDataType.STRING,
                target.getUniqueId().toString()
        );
        from.getWorld().playSound(from, Sound.ENTITY_ARROW_SHOOT, 1.0F, 0.9F);
    }

    private void capture(Player target, CourtWarrant warrant, String reason) {
        warrant.setStatus(WarrantStatus.CAPTURED);
        warrant.setCapturedMillis(System.currentTimeMillis());
        runtimeIndexes.removeWarrant(warrant.id());
        removePursuitNpc(warrant.id());
        assignCourtHolding(
                target.getUniqueId(),
                target.getName(),
                warrant.caseId(),
                releaseReturnPosition(target, warrant)
                    .orElseGet(() -> StoredPosition.from(target.getLocation()))
        );
        creditBountyContract(target.getUniqueId());
        findCase(warrant.caseId()).ifPresent(courtCase -> {
            courtCase.setStatus(CourtCaseStatus.AWAITING_TRIAL);
            courtCase.setUpdatedMillis(System.currentTimeMillis());
        });
        // Health is set to at least 1.0 so the captured player is left alive.
        target.setHealth(Math.max(settings.warrants().captureHealthThreshold(), 1.0D));
        teleportToAssignment(target, data.prisoners().get(target.getUniqueId()));
        target.sendMessage(message("&cYou have been captured on a court warrant."));
        audit(null, "Guard", "capture", warrant.caseId(), reason);
        markDirty();
    }

    private void removePursuitNpc(UUID warrantId) {
        PursuitState state = pursuits.remove(warrantId);
        npcs().ifPresent(api -> {
            removeLinkedPursuitNpc(api, legacyPursuitKey(warrantId));
            if (state != null) {
                for (PursuitMember member : state.members) {
                    removeLinkedPursuitNpc(api, member.npcKey);
                }
                return;
            }
            // Without tracked state, remove every hunter key this warrant could have produced.
            for (int index = 0; index < settings.villageEnforcement().wildernessMaxSquadSize(); index++) {
                removeLinkedPursuitNpc(api, UUID.nameUUIDFromBytes(
                        ("stormcourts:warrant:" + warrantId + ":hunter:" + index)
                                .getBytes(StandardCharsets.UTF_8)
                ));
            }
        });
    }

    private void tickGuard(long nowMillis) {
        Optional<NpcsApi> api = npcs();
        if (api.isEmpty()) {
            warnNpcUnavailable();
            return;
        }
        ensureJailGuard(false);
        // Between patrols the guard is kept at guard home.
        if (!guardPatrolling && nowMillis - lastGuardPatrolMillis < settings.jail().guardPatrolIntervalMillis()) {
            moveGuard(layout.guardHome());
            return;
        }
        if (!guardPatrolling) {
            guardPatrolling = true;
            // A patrol starts at waypoint 1, so route entry 0 is never stepped to.
            guardWaypointIndex = 1;
        }
        List<StoredPosition> route = layout.patrolWaypoints();
        // Running past the last waypoint ends the patrol and restarts the interval from now.
        if (guardWaypointIndex >= route.size()) {
            guardPatrolling = false;
            lastGuardPatrolMillis = nowMillis;
            moveGuard(layout.guardHome());
            return;
        }
        StoredPosition target = route.get(guardWaypointIndex);
        Location current = api.orElseThrow().linkedFakePlayer("stormcourts", JAIL_GUARD_KEY)
                .map(OfflinePlayer::getLocation)
                .or(() -> layout.guardHome().toLocation())
                .orElse(null);
        Optional<Location> targetLocation = target.toLocation();
        if (current == null || targetLocation.isEmpty()) {
            return;
        }
        Location next = stepToward(current, targetLocation.orElseThrow(), settings.jail().guardStepBlocks());
        api.orElseThrow().moveLinked("stormcourts", JAIL_GUARD_KEY, next);
        // A waypoint counts as reached within 1 block.
        if (next.distanceSquared(targetLocation.orElseThrow()) <= 1.0D) {
            guardWaypointIndex++;
        }
    }

}
