package dev.thunder.minecraftplugins.stormcourts;
import dev.thunder.minecraftplugins.stormcontracts.ContractObjectiveType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class StormCourtsService implements StormCourtsApi {
    /**
     * Name-based UUID from a fixed string, so the server actor keeps the same id across restarts.
     * It stands in for a player in refunds and audit records.
     */
    private static final UUID SERVER_COURT_ACTOR_ID =
            UUID.nameUUIDFromBytes("stormcourts:server-court".getBytes(StandardCharsets.UTF_8));

    private final StormCourtsPlugin plugin;
    private StormCourtsSettings settings;
    private StormCourtsData data = new StormCourtsData();
    private final StormCourtsRuntimeIndexes runtimeIndexes = new StormCourtsRuntimeIndexes();
    private JailLayout layout;
    private CourtWorldLayout courtLayout;
    private World jailWorld;
    private World courtWorld;
    private final NamespacedKey mobPrisonerKey;
    private boolean warnedNpcUnavailable;

    private final Map<UUID, BountyAssist> bountyAssists = new HashMap<>();
    private final Map<UUID, Long> nextWildernessHunterMillis = new HashMap<>();
    private final Map<UUID, Long> nextVillageHunterMillis = new HashMap<>();

    /**
     * Pursuit NPCs are removed before the warrants are revoked. Revoking drops the warrant ids
     * from the runtime index, so running it first would leave nothing for this lookup to find.
     */
    private void clearPursuitsForPlayer(UUID playerId) {
        runtimeIndexes.activeWarrantIdsForTarget(playerId).forEach(this::removePursuitNpc);
        revokeActiveWarrantsForPlayer(playerId);
        bountyAssists.remove(playerId);
        nextWildernessHunterMillis.remove(playerId);
        nextVillageHunterMillis.remove(playerId);
    }

    /**
     * Ids whose warrant no longer exists are dropped from the index. Only warrants still active at
     * this instant become REVOKED. Data is marked dirty once, and only if at least one warrant
     * changed.
     */
    private void revokeActiveWarrantsForPlayer(UUID playerId) {
        boolean changed = false;
        long nowMillis = System.currentTimeMillis();
        for (UUID warrantId : runtimeIndexes.activeWarrantIdsForTarget(playerId)) {
            CourtWarrant warrant = data.warrants().get(warrantId);
            if (warrant == null) {
                runtimeIndexes.removeWarrant(warrantId);
                continue;
            }
            if (warrant.active(nowMillis)) {
                warrant.setStatus(WarrantStatus.REVOKED);
                runtimeIndexes.removeWarrant(warrant.id());
                removePursuitNpc(warrant.id());
                changed = true;
            }
        }
        if (changed) {
            markDirty();
        }
    }

    /**
     * Refunds nothing when the offense has no contract id or the StormContracts integration is
     * off. An audit record is written only when the contract API reports that the refund happened.
     */
    private void refundBountyContract(VillageOffenseRecord offense, String reason) {
        if (offense.contractId().isBlank() || !settings.integrations().stormContracts()) {
            return;
        }
        stormContracts().ifPresent(api -> {
            boolean refunded = api.refund(offense.contractId(), SERVER_COURT_ACTOR_ID, "Village Court", reason);
            if (refunded) {
                audit(SERVER_COURT_ACTOR_ID, "Village Court", "contract-refund", offense.caseId(),
                        offense.contractId());
            }
        });
    }

    /**
     * The assist is removed even when the hunter is offline, so a capture credits at most once and
     * an offline hunter forfeits it. The credit is one unit of CAPTURE_PLAYER keyed by the
     * target's UUID string.
     */
    private void creditBountyContract(UUID targetId) {
        BountyAssist assist = bountyAssists.remove(targetId);
        if (assist == null) {
            return;
        }
        Player hunter = Bukkit.getPlayer(assist.hunterId());
        if (hunter == null || !hunter.isOnline()) {
            return;
        }
        stormContracts().ifPresent(api -> api.credit(
                hunter,
                ContractObjectiveType.CAPTURE_PLAYER,
                targetId.toString(),
                1.0D));
    }

    private void cleanupManagedWorldHostiles() {
        cleanupManagedWorldHostiles(jailWorld);
        cleanupManagedWorldHostiles(courtWorld);
    }

    /**
     * Removes every hostile mob in the world except entities tagged as mob prisoners. A null world
     * is skipped.
     */
    private void cleanupManagedWorldHostiles(World world) {
        if (world == null) {
            return;
        }
        for (Entity entity : world.getEntities()) {
            if (isHostileMob(entity) && !isMobPrisoner(entity)) {
                entity.remove();
            }
        }
    }

    /**
     * Only the presence of the BYTE key is checked. Its stored value is never read.
     */
    private boolean isMobPrisoner(Entity entity) {
        return entity != null
                && entity.getPersistentDataContainer().has(mobPrisonerKey, PersistentDataType.BYTE);
    }

    private boolean isHostileMob(Entity entity) {
        return entity != null && HOSTILE_ENTITY_TYPES.contains(entity.getType());
    }

    /**
     * A projectile is credited to its shooter when the shooter is an entity. Otherwise the
     * projectile itself is returned.
     */
    private Entity damageSource(Entity damager) {
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    private boolean isManagedCustodyWorld(Location location) {
        if (location.getWorld() == null) {
            return false;
        }
        return isManagedCustodyWorld(location.getWorld());
    }

    /**
     * Matches by world name against both layouts, so both layouts must be loaded before this is
     * called.
     */
    private boolean isManagedCustodyWorld(World world) {
        if (world == null) {
            return false;
        }
        String name = world.getName();
        return name.equals(layout.worldName()) || name.equals(courtLayout.worldName());
    }

    /**
     * Logs at most once per service instance.
     */
    private void warnNpcUnavailable() {
        if (!warnedNpcUnavailable) {
            warnedNpcUnavailable = true;
            plugin.getLogger().warning("NPCs integration is unavailable; StormCourts jail guard and bounty hunter visuals are disabled.");
        }
    }

    /**
     * Offsets along +X only, with no check that the spot is standable.
     */
    private static Location spawnNear(Location target, double distance) {
        Location location = target.clone();
        location.add(new Vector(distance, 0.0D, 0.0D));
        return location;
    }

    /**
     * Keeps spawns outside archer range with a 12-block margin. For example, a pursuit distance of
     * 20 and an archer range of 16 give 28.
     */
    private double effectivePursuitSpawnDistance() {
        return Math.max(settings.warrants().pursuitSpawnDistance(),
                settings.villageEnforcement().bountyHunterArcherRange() + 12.0D);
    }

    /**
     * Index and count spread members evenly around the target. With count 4, index 1 starts at 90
     * degrees. Each ring tries 12 angles 30 degrees apart, and rings sit at distance, +8, +16 and
     * +24. That is at most 48 probes before giving up. Custody worlds never get spawns.
     */
    private Optional<Location> safeSpawnAround(Location target, double distance, int index, int count) {
        if (target.getWorld() == null || isManagedCustodyWorld(target)) {
            return Optional.empty();
        }
        double baseAngle = Math.PI * 2.0D / Math.max(1, count) * index;
        for (int ring = 0; ring < 4; ring++) {
            double radius = distance + ring * 8.0D;
            for (int attempt = 0; attempt < 12; attempt++) {
                double angle = baseAngle + (Math.PI / 6.0D) * attempt;
                Location candidate = target.clone().add(
                        Math.cos(angle) * radius,
                        0.0D,
                        Math.sin(angle) * radius);
                var safe = safeStandingLocation(candidate);
                if (safe.isPresent()) {
                    Location result = safe.orElseThrow();
                    // The spawned member faces the target.
                    result.setYaw(yawToward(result, target));
                    return Optional.of(result);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Loads and, if needed, generates the chunk synchronously so the block reads below see real
     * terrain. The scan runs from 8 blocks above down to 24 below the base, clamped to world
     * height. The highest standable spot wins and is centred in its block with the 0.5 offsets.
     */
    private Optional<Location> safeStandingLocation(Location base) {
        World world = base.getWorld();
        if (world == null || isManagedCustodyWorld(base)) {
            return Optional.empty();
        }
        int chunkX = base.getBlockX() >> 4;
        int chunkZ = base.getBlockZ() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            world.loadChunk(chunkX, chunkZ, true);
        }

        int x = base.getBlockX();
        int z = base.getBlockZ();
        int startY = base.getBlockY();
        // Minus 2 leaves room for the head block above the feet.
        int maxY = Math.min(world.getMaxHeight() - 2, startY + 8);
        int minY = Math.max(world.getMinHeight() + 1, startY - 24);
        for (int y = maxY; y >= minY; y--) {
            if (canStandAt(world, x, y, z)) {
                return Optional.of(new Location(world, x + 0.5D, y, z + 0.5D, base.getYaw(), 0.0F));
            }
        }
        return Optional.empty();
    }

    /**
     * Needs solid, non-liquid ground and two passable, non-liquid blocks for the body.
     */
    private boolean canStandAt(World world, int x, int feetY, int z) {
        Block ground = world.getBlockAt(x, feetY - 1, z);
        Block feet = world.getBlockAt(x, feetY, z);
        Block head = world.getBlockAt(x, feetY + 1, z);
        return supportsStanding(ground) && isBodySpace(feet) && isBodySpace(head);
    }

    private boolean supportsStanding(Block block) {
        return !block.isPassable() && !block.isLiquid();
    }

    private boolean isBodySpace(Block block) {
        return block.isPassable() && !block.isLiquid();
    }

    /**
     * Same even spread as safeSpawnAround, but without terrain or world checks.
     */
    private static Location spawnAround(Location target, double distance, int index, int count) {
        double angle = Math.PI * 2.0D / Math.max(1, count) * index;
        Location location = target.clone();
        location.add(new Vector(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance));
        return location;
    }

    /**
     * Deterministic per warrant, so the same key is derived again for a given warrant id.
     */
    private static UUID legacyPursuitKey(UUID warrantId) {
        return UUID.nameUUIDFromBytes(("stormcourts:warrant:" + warrantId)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Across worlds the result jumps straight to the target. Otherwise movement is horizontal
     * only, so a partial step keeps the current Y. For example, a distance of 10 with a maxStep of
     * 3 moves 3 blocks. Within maxStep the result snaps to the target, including its Y.
     */
    private static Location stepToward(Location current, Location target, double maxStep) {
        if (!sameWorld(current, target)) {
            return target.clone();
        }
        Vector offset = target.toVector().subtract(current.toVector());
        offset.setY(0.0D);
        double distance = offset.length();
        // The 0.001 guard keeps normalize() away from a zero-length vector.
        if (distance <= maxStep || distance <= 0.001D) {
            Location result = target.clone();
            result.setYaw(yawToward(current, target));
            return result;
        }
        Vector direction = offset.normalize().multiply(Math.min(maxStep, distance));
        Location result = current.clone().add(direction);
        result.setYaw(yawToward(current, target));
        result.setPitch(0.0F);
        return result;
    }

    /**
     * Bukkit yaw: 0 faces +Z and 90 faces -X. A target due +X gives atan2(-1, 0), which is -90.
     */
    private static float yawToward(Location from, Location to) {
        double x = to.getX() - from.getX();
        double z = to.getZ() - from.getZ();
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    private static boolean sameWorld(Location first, Location second) {
        return first.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

    /**
     * Any null location or world counts as a mismatch. Worlds are compared by name.
     */
    static boolean pursuitWorldMismatch(Location first, Location second) {
        return first == null || second == null || first.getWorld() == null || second.getWorld() == null
                || pursuitWorldMismatch(first.getWorld().getName(), second.getWorld().getName());
    }

    static boolean pursuitWorldMismatch(String firstWorldName, String secondWorldName) {
        return firstWorldName == null || secondWorldName == null || !firstWorldName.equals(secondWorldName);
    }

    /**
     * Only the NORMAL environment allows hunts. A null name suppresses them.
     */
    static boolean huntSuppressedByEnvironment(String environmentName) {
        return environmentName == null || !"NORMAL".equalsIgnoreCase(environmentName);
    }

    /**
     * With surface 64, player 40 and allowed depth 16, the depth of 24 exceeds 16 and the hunt is
     * suppressed. A negative allowance is treated as 0.
     */
    static boolean huntSuppressedByDepth(int playerBlockY, int surfaceBlockY, int allowedDepthBlocks) {
        return surfaceBlockY - playerBlockY > Math.max(0, allowedDepthBlocks);
    }

    static boolean canRefreshPursuitTracking(boolean sameWorld, boolean hasLineOfSight) {
        return sameWorld && hasLineOfSight;
    }

    /**
     * A lastSeen of 0 means never seen, and a memory of 0 disables memory. The boundary is
     * inclusive.
     */
    static boolean pursuitTrackingMemoryActive(long nowMillis, long lastSeenMillis, long memoryMillis) {
        return lastSeenMillis > 0 && memoryMillis > 0 && nowMillis - lastSeenMillis <= memoryMillis;
    }

    private static boolean sameBlock(Location first, Location second) {
        return sameWorld(first, second)
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * A missing index, non-numeric text or an out-of-range value all give empty.
     */
    private static Optional<Long> parseLong(List<String> values, int index) {
        if (values.size() <= index) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.parseLong(values.get(index)));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    private static String join(List<String> values, int start, String fallback) {
        if (values.size() <= start) {
            return fallback;
        }
        // Joins every argument from start onward with single spaces.
        return String.join(" ", values.subList(start, values.size())).trim();
    }

    /**
     * Null becomes empty. The cut happens after trimming and counts UTF-16 chars.
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.length() <= maxLength ? trimmed : trimmed.substring(0, maxLength);
    }

    private static Optional<Player> playerFromSender(CommandSender sender) {
        if (sender instanceof Player player) {
            return Optional.of(player);
        }
        // Commands run on behalf of a player resolve to that player.
        if (sender instanceof ProxiedCommandSender proxied && proxied.getCallee() instanceof Player player) {
            return Optional.of(player);
        }
        return Optional.empty();
    }

    /**
     * Null for non-player senders such as the console. Use actorIdOrServer where an id is
     * required.
     */
    private static UUID actorId(CommandSender sender) {
        return playerFromSender(sender).map(OfflinePlayer::getUniqueId).orElse(null);
    }

    private static UUID actorIdOrServer(CommandSender sender) {
        UUID actorId = actorId(sender);
        return actorId == null ? SERVER_COURT_ACTOR_ID : actorId;
    }

    private static String actorName(CommandSender sender) {
        return playerFromSender(sender).map(Player::getName).orElseGet(sender::getName);
    }

    private void audit(UUID actorId, String actorName, String action, String target, String detail) {
        data.audits().add(new CourtAuditRecord(UUID.randomUUID(), actorId, actorName, action, target, detail,
                System.currentTimeMillis()));
        // Audits are capped at 1,000 entries, dropping the oldest first.
        while (data.audits().size() > 1_000) {
            data.audits().removeFirst();
        }
    }

    private void emitCaseCreate(CourtCase courtCase) {
        if (settings.integrations().emitBukkitEvents()) {
            Bukkit.getPluginManager().callEvent(new StormCourtCaseCreateEvent(CourtCaseView.from(courtCase)));
        }
    }

    private void emitSentence(CourtSentence sentence) {
        if (settings.integrations().emitBukkitEvents()) {
            Bukkit.getPluginManager().callEvent(new StormCourtSentenceEvent(CourtSentenceView.from(sentence)));
        }
    }

    /**
     * The id is the time in base 36. Ids created in the same millisecond get -2, -3, and so on.
     */
    private String nextCaseId(long nowMillis) {
        String base = "case-" + Long.toUnsignedString(nowMillis, 36);
        String candidate = base;
        int suffix = 2;
        while (data.cases().containsKey(candidate)) {
            candidate = base + "-" + suffix++;
        }
        return candidate;
    }

    private String message(String text) {
        // Every '&', including one in the prefix, becomes a section-sign colour code.
        return (settings.messages().prefix() + text).replace('&', '\u00a7');
    }

    /**
     * Stable per normalized village id.
     */
    private static UUID villageActorId(String villageId) {
        return UUID.nameUUIDFromBytes(("stormcourts:village:" + CourtCase.normalizeId(villageId))
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stable per seat index, so juror ids repeat across cases.
     */
    private static UUID villagerJurorId(int index) {
        return UUID.nameUUIDFromBytes(("stormcourts:villager-juror:" + index)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static Optional<UUID> parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * ClassNotFoundException if the class is absent. ClassCastException if it is not an enum.
     */
    private static Class<? extends Enum<?>> enumClass(String className) throws ClassNotFoundException {
        return Class.forName(className).asSubclass(Enum.class);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown constant.
     */
    private static Object enumValue(Class<? extends Enum<?>> enumClass, String constantName) {
        return Enum.valueOf(enumClass, constantName);
    }

    private record VillageContext(
            String id,
            String name,
            String worldName,
            int centerX,
            int centerY,
            int centerZ) {
        private VillageContext {
            id = CourtCase.normalizeId(id);
            // A blank name falls back to the normalized id.
            name = name == null || name.isBlank() ? id : name.trim();
            worldName = worldName == null ? "" : worldName.trim();
        }
    }

    private record EvidenceScanRequest(
            UUID accuserId,
            String accuserName,
            StoredPosition origin,
            String reason,
            UUID targetId,
            String targetName) {
        private boolean matches(SuspectKey suspect) {
            // A request without a target id or name accepts every suspect.
            if (targetId == null && targetName.isBlank()) {
                return true;
            }
            return (targetId != null && targetId.equals(suspect.playerId()))
                    || (!targetName.isBlank() && targetName.equalsIgnoreCase(suspect.name()));
        }
    }

    private record EvidenceScanResult(
            Map<SuspectKey, List<EvidenceHit>> hits,
            boolean blockLedgerChecked,
            boolean coreProtectChecked,
            List<String> issues) {
        /**
         * Unlike matches, a null id with a blank name returns no hits.
         */
        private List<EvidenceHit> hitsFor(UUID targetId, String targetName) {
            List<EvidenceHit> results = new ArrayList<>();
            for (Map.Entry<SuspectKey, List<EvidenceHit>> entry : hits.entrySet()) {
                if ((targetId != null && targetId.equals(entry.getKey().playerId()))
                        || (!targetName.isBlank() && targetName.equalsIgnoreCase(entry.getKey().name()))) {
                    results.addAll(entry.getValue());
                }
            }
            return results;
        }
    }

    private record SuspectKey(UUID playerId, String name) {
        private SuspectKey {
            // A blank name becomes "unknown", so such suspects share one name.
            name = name == null || name.isBlank() ? "unknown" : name.trim();
        }
    }

    private record EvidenceHit(EvidenceType type, String reference, String summary) {
        private EvidenceHit {
            reference = reference == null ? "" : reference.trim();
            summary = summary == null ? "" : summary.trim();
        }
    }

    private record CoreProtectHit(String playerName, String action) {
        private CoreProtectHit {
            playerName = playerName == null ? "" : playerName.trim();
            action = action == null ? "lookup hit" : action.trim();
        }
    }

    private record CoreProtectBridge(Object api, Method performLookup, Method parseResult) {
    }

    private record BountyAssist(UUID hunterId, String hunterName, long createdMillis) {
    }

    record PursuitItemSpec(
            Material material,
            Map<PursuitEnchantment, Integer> enchantments) {
        PursuitItemSpec {
            // Stored as an immutable copy. Map.copyOf rejects null keys and values.
            enchantments = enchantments == null ? Map.of() : Map.copyOf(enchantments);
        }
    }

    enum PursuitEnchantment {
        PROTECTION,
        UNBREAKING,
        SHARPNESS,
        POWER;

        private Enchantment bukkit() {
            return switch (this) {
                case PROTECTION -> Enchantment.PROTECTION;
                case UNBREAKING -> Enchantment.UNBREAKING;
                case SHARPNESS -> Enchantment.SHARPNESS;
                case POWER -> Enchantment.POWER;
            };
        }
    }

    enum PursuitCombatMode {
        MELEE,
        BOW
    }

    enum PursuitWaveType {
        VILLAGE,
        WILDERNESS
    }

    enum PursuitMemberRole {
        HUNTER_ARCHER("Archer", true, false),
        HUNTER_GUARD("Guard", false, false),
        BOUNTY_HUNTER("Hunter", false, false),
        IRON_MERCENARY("Mercenary", false, true),
        DIAMOND_MERCENARY("Elite Mercenary", false, true),
        COURT_GUARD("Jail Guard", false, false);

        private final String displayName;
        private final boolean rangedOnly;
        private final boolean canUseBow;

        PursuitMemberRole(String displayName, boolean rangedOnly, boolean canUseBow) {
            this.displayName = displayName;
            this.rangedOnly = rangedOnly;
            // Ranged-only roles always count as able to use a bow.
            this.canUseBow = rangedOnly || canUseBow;
        }

        String displayName() {
            return displayName;
        }

        private boolean rangedOnly() {
            return rangedOnly;
        }

        private boolean canUseBow() {
            return canUseBow;
        }

        private PursuitCombatMode defaultCombatMode() {
            return rangedOnly ? PursuitCombatMode.BOW : PursuitCombatMode.MELEE;
        }

        /**
         * Display names are tried first, so "Guard" maps to HUNTER_GUARD and "Jail Guard" maps to
         * COURT_GUARD. The aliases below then add the long forms and "village guard".
         */
        static Optional<PursuitMemberRole> fromDisplayName(String displayName) {
            if (displayName == null || displayName.isBlank()) {
                return Optional.empty();
            }
            for (PursuitMemberRole role : values()) {
                if (role.displayName.equalsIgnoreCase(displayName.trim())) {
                    return Optional.of(role);
                }
            }
            return switch (displayName.trim().toLowerCase(Locale.ROOT)) {
                case "hunter archer", "archer" -> Optional.of(HUNTER_ARCHER);
                case "hunter guard", "guard" -> Optional.of(HUNTER_GUARD);
                case "bounty hunter", "hunter" -> Optional.of(BOUNTY_HUNTER);
                case "iron mercenary", "mercenary" -> Optional.of(IRON_MERCENARY);
                case "diamond mercenary", "elite mercenary" -> Optional.of(DIAMOND_MERCENARY);
                case "village guard", "jail guard", "court guard" -> Optional.of(COURT_GUARD);
                default -> Optional.empty();
            };
        }
    }

    static final class PursuitMember {
        private final UUID npcKey;
        private final PursuitMemberRole role;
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

    static final class PursuitState {
        private final UUID warrantId;
        private final List<PursuitMember> members = new ArrayList<>();
        private long lastMoveMillis;
        private long wildernessActiveUntilMillis;
        private long lastSeenTargetMillis;
        private Location lastKnownTargetLocation;
        private PursuitWaveType waveType;
        private int nextMemberIndex;
        private int nextMemberSerial;
        private int activeSquadSize;

        PursuitState(UUID warrantId) {
            this.warrantId = warrantId;
        }

        List<PursuitMember> members() {
            return members;
        }

        int nextMemberIndex() {
            return nextMemberIndex;
        }

        /**
         * Defeated members lose their location, configuration and combat mode so they are set up
         * afresh. The squad returns to full size and the last target sighting is forgotten.
         */
        void resetDefeatedMembers() {
            for (PursuitMember member : members) {
                if (!member.defeated) {
                    continue;
                }
                member.defeated = false;
                member.location = null;
                member.configured = false;
                member.combatMode = null;
            }
            nextMemberIndex = 0;
            activeSquadSize = members.size();
            lastKnownTargetLocation = null;
            lastSeenTargetMillis = 0L;
        }
    }
}
