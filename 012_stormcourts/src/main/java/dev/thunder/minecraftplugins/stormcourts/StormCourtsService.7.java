package dev.thunder.minecraftplugins.stormcourts;
import dev.thunder.minecraftplugins.blockledger.BlockLedgerReconstructionResult;
import dev.thunder.minecraftplugins.npcs.NpcRole;
import dev.thunder.minecraftplugins.npcs.NpcsApi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormCourtsService implements StormCourtsApi {
    /**
     * A name-based UUID is the same on every start, so ensureLinkedFakePlayer finds the existing
     * guard instead of making a new one.
     */
    private static final UUID JAIL_GUARD_KEY = UUID.nameUUIDFromBytes("stormcourts:jail-guard".getBytes(StandardCharsets.UTF_8));
    /**
     * Fixed actor id, so server-issued audit entries always share one actor.
     */
    private static final UUID SERVER_COURT_ACTOR_ID = UUID.nameUUIDFromBytes("stormcourts:server-court".getBytes(StandardCharsets.UTF_8));

    private final StormCourtsPlugin plugin;
    private StormCourtsSettings settings;
    private JailLayout layout;
    private World jailWorld;
    private final NamespacedKey mobPrisonerKey;
    private final NamespacedKey bountyHunterTargetKey;
    private StormCourtsData data = new StormCourtsData();
    private long lastWildernessHunterCheckMillis;
    private boolean warnedCommandFoundryVanishUnavailable;
    private boolean spawningMobPrisoner;
    private final Map<UUID, PursuitState> pursuits = new HashMap<>();
    private final Map<UUID, Long> nextWildernessHunterMillis = new HashMap<>();
    private final Map<UUID, Long> nextVillageHunterMillis = new HashMap<>();

    private void ensureJailGuard(boolean warn) {
        Optional<NpcsApi> npcs = npcs();
        if (npcs.isEmpty()) {
            if (warn) {
                warnNpcUnavailable();
            }
            return;
        }
        layout.guardHome().toLocation().ifPresent(location -> {
            boolean created = npcs.orElseThrow().ensureLinkedFakePlayer("stormcourts", JAIL_GUARD_KEY, jailGuardDisplayName(), location);
            // Role, protection and equipment are set only when the NPC is newly created. An
            // existing guard keeps its current values.
            if (created) {
                npcs.orElseThrow().setLinkedRole("stormcourts", JAIL_GUARD_KEY, NpcRole.GUARD);
                npcs.orElseThrow().setLinkedProtection("stormcourts", JAIL_GUARD_KEY, true, 400L);
                npcs.orElseThrow().setLinkedEquipment("stormcourts", JAIL_GUARD_KEY, Map.of(EquipmentSlot.HAND, new ItemStack(Material.IRON_SWORD)));
            }
        });
    }

    private String jailGuardDisplayName() {
        // A configured name of "Village Guard", in any letter case, is shown as "Guard". Any other
        // name is used as written.
        return "Village Guard".equalsIgnoreCase(settings.jail().guardName())
            ? "Guard"
            : settings.jail().guardName();
    }

    private void moveGuard(StoredPosition position) {
        Optional<NpcsApi> npcs = npcs();
        Optional<Location> location = position.toLocation();
        if (npcs.isPresent() && location.isPresent()) {
            npcs.orElseThrow().moveLinked("stormcourts", JAIL_GUARD_KEY, location.orElseThrow());
        }
    }

    private World ensureManagedWorld(String worldName, int y, String purpose) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            world = Bukkit.createWorld(new WorldCreator(worldName).generator(new EmptyChunkGenerator(y)));
        }
        // createWorld may return null, so this check is needed even after the creation attempt.
        if (world == null) {
            throw new IllegalStateException("Could not create " + purpose + " world '" + worldName + "'.");
        }
        configureManagedWorld(world);
        // Only the purpose "jail" gets frozen time and weather. Other purposes get only the shared
        // game rules.
        if ("jail".equals(purpose)) {
            configureJailWorld(world);
        }
        return world;
    }

    private void configureManagedWorld(World world) {
        world.setGameRule(GameRules.SPAWN_MOBS, false);
        world.setGameRule(GameRules.SPAWN_MONSTERS, false);
        world.setGameRule(GameRules.MOB_GRIEFING, false);
        world.setGameRule(GameRules.TNT_EXPLODES, false);
        world.setGameRule(GameRules.PROJECTILES_CAN_BREAK_BLOCKS, false);
        world.setGameRule(GameRules.SPAWNER_BLOCKS_WORK, false);
        world.setGameRule(GameRules.SPAWN_PATROLS, false);
        world.setGameRule(GameRules.SPAWN_WARDENS, false);
        world.setGameRule(GameRules.SPAWN_PHANTOMS, false);
        world.setGameRule(GameRules.SPREAD_VINES, false);
        world.setGameRule(GameRules.RAIDS, false);
    }

    private void configureJailWorld(World world) {
        world.setGameRule(GameRules.ADVANCE_TIME, false);
        world.setGameRule(GameRules.ADVANCE_WEATHER, false);
        // A value above 100 can never be reached by the share of sleeping players, so sleeping
        // never skips the jail night.
        world.setGameRule(GameRules.PLAYERS_SLEEPING_PERCENTAGE, 101);
        forceJailNight(world);
    }

    private void maintainJailNight() {
        if (jailWorld != null) {
            forceJailNight(jailWorld);
        }
    }

    private void forceJailNight(World world) {
        if (JailWorldRules.timeNeedsReset(world.getTime())) {
            // 18000 ticks is midnight in the day cycle.
            world.setTime(18000L);
        }
        if (world.hasStorm()) {
            world.setStorm(false);
        }
        if (world.isThundering()) {
            world.setThundering(false);
        }
    }

    private void ensureMobPrisoners() {
        if (jailWorld == null) {
            return;
        }
        // Every tagged prisoner is removed before respawning, so repeated calls never stack
        // duplicates. Turning the feature off also clears the old ones.
        for (Entity entity : jailWorld.getEntities()) {
            if (entity.getPersistentDataContainer().has(mobPrisonerKey, PersistentDataType.BYTE)) {
                entity.remove();
            }
        }
        if (!settings.jail().mobPrisonersEnabled() || settings.jail().mobPrisonerCount() <= 0) {
            return;
        }
        List<JailCell> ordered = layout.cells();
        // The count is capped by the number of cells. For example, 6 requested with 4 cells spawns
        // at most 4.
        int count = Math.min(settings.jail().mobPrisonerCount(), ordered.size());
        for (int index = 0; index < count; index++) {
            JailCell cell = ordered.get(index);
            Optional<Location> location = cell.spawn().toLocation();
            if (location.isEmpty()) {
                continue;
            }
            // Types rotate by cell index: 0 zombie, 1 skeleton, 2 husk, 3 pillager, then 4 zombie
            // again. A skipped cell still uses up its slot in the rotation.
            EntityType type = switch (index % 4) {
                case 0 -> EntityType.ZOMBIE;
                case 1 -> EntityType.SKELETON;
                case 2 -> EntityType.HUSK;
                default -> EntityType.PILLAGER;
            };
            // The flag is true only while spawnEntity runs; the finally block clears it even if
            // spawning throws.
            spawningMobPrisoner = true;
            Entity entity;
            try {
                entity = jailWorld.spawnEntity(location.orElseThrow(), type);
            } finally {
                spawningMobPrisoner = false;
            }
            // This tag is what the removal loop above matches on the next call.
            entity.getPersistentDataContainer().set(mobPrisonerKey, PersistentDataType.BYTE, (byte) 1);
            entity.customName(Component.text("Infinite Sentence"));
            entity.setCustomNameVisible(true);
            entity.setInvulnerable(true);
            if (entity instanceof Mob mob) {
                mob.setAI(false);
                mob.setAware(false);
                mob.setTarget(null);
                mob.setSilent(true);
                mob.setRemoveWhenFarAway(false);
                mob.setPersistent(true);
            }
        }
    }

    /**
     * This must pick the same cells as ensureMobPrisoners: the first min(count, cells) cells in
     * layout order. A cell whose spawn cannot resolve is still counted here.
     */
    private Set<String> mobPrisonerCellIds() {
        if (!settings.jail().mobPrisonersEnabled() || settings.jail().mobPrisonerCount() <= 0) {
            return Set.of();
        }
        Set<String> ids = new HashSet<>();
        int count = Math.min(settings.jail().mobPrisonerCount(), layout.cells().size());
        for (int index = 0; index < count; index++) {
            ids.add(layout.cells().get(index).id());
        }
        return ids;
    }

    private void tickWildernessBountyHunters(long nowMillis) {
        // The check interval is configured in ticks; 50 ms per tick.
        if (!settings.villageEnforcement().wildernessBountyHunters()
                || nowMillis - lastWildernessHunterCheckMillis
                < settings.villageEnforcement().wildernessCheckIntervalTicks() * 50L) {
            return;
        }
        // The timestamp moves before the NPC check, so a failed check still waits a full interval.
        lastWildernessHunterCheckMillis = nowMillis;
        cleanupExpiredBountyHunters(nowMillis);
        Optional<NpcsApi> checkedNpcs = npcs();
        if (checkedNpcs.isEmpty() || !checkedNpcs.orElseThrow().nmsAvailable()) {
            warnNpcUnavailable();
            removeAllTaggedBountyHunters();
            return;
        }
        // Tagged hunters are cleared on every check, whether or not NPCs are available.
        removeAllTaggedBountyHunters();
        int chance = settings.villageEnforcement().wildernessSpawnChancePercent();
        if (chance <= 0) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("stormcourts.admin.bypass")
                    && !data.prisoners().containsKey(player.getUniqueId())
                    && currentVillage(player, player.getLocation()).isEmpty()
                    && !huntingSuppressed(player)
                    && highestBountyScore(player.getUniqueId()) >= settings.villageEnforcement().wildernessHunterThreshold()) {
                Optional<CourtWarrant> warrant = activeWarrantFor(player.getUniqueId());
                if (warrant.isEmpty()) {
                    continue;
                }
                // A missing entry defaults to 0, meaning the player has never been hunted.
                // nextInt(100) gives 0 to 99, so chance 25 passes about a quarter of the time and
                // 100 or more always passes.
                if (nowMillis < nextWildernessHunterMillis.getOrDefault(player.getUniqueId(), 0L)
                        || ThreadLocalRandom.current().nextInt(100) >= chance) {
                    continue;
                }
                activateWildernessPursuit(player, warrant.orElseThrow(), nowMillis);
            }
        }
    }

    private void cleanupExpiredBountyHunters(long nowMillis) {
        for (World world : Bukkit.getWorlds()) {
            for (Pillager pillager : world.getEntitiesByClass(Pillager.class)) {
                String targetText = pillager.getPersistentDataContainer()
                        .get(bountyHunterTargetKey, PersistentDataType.STRING);
                if (targetText == null) {
                    continue;
                }
                Optional<UUID> targetId = parseUuid(targetText);
                // An unparseable tag counts the same as a target with no active warrant: the
                // pillager is removed.
                if (targetId.isEmpty() || activeWarrantFor(targetId.orElseThrow()).isEmpty()) {
                    pillager.remove();
                }
            }
        }
    }

    private void removeAllTaggedBountyHunters() {
        for (World world : Bukkit.getWorlds()) {
            for (Pillager pillager : world.getEntitiesByClass(Pillager.class)) {
                if (pillager.getPersistentDataContainer().has(bountyHunterTargetKey, PersistentDataType.STRING)) {
                    pillager.remove();
                }
            }
        }
    }

    private void activateWildernessPursuit(Player target, CourtWarrant warrant, long nowMillis) {
        if (huntingSuppressed(target)) {
            return;
        }
        PursuitState state = pursuits.computeIfAbsent(warrant.id(), ignored ->
                new PursuitState(warrant.id()));
        // Both values come from one setting with different floors. A cooldown of 0 gives a 20 s
        // active window and a 1 s wait before the next hunter.
        long activeFor = Math.max(20_000L, settings.villageEnforcement().wildernessHunterCooldownMillis());
        state.wildernessActiveUntilMillis = nowMillis + activeFor;
        nextWildernessHunterMillis.put(target.getUniqueId(), nowMillis
                + Math.max(1_000L, settings.villageEnforcement().wildernessHunterCooldownMillis()));
        audit(SERVER_COURT_ACTOR_ID, "Village Court", "wilderness-hunter", warrant.caseId(), target.getName() + " at " + nowMillis);
    }

    private boolean shouldPursue(CourtWarrant warrant, Player target, long nowMillis) {
        Optional<VillageOffenseRecord> offense = offenseForCase(warrant.caseId());
        Optional<VillageContext> current = currentVillage(target, target.getLocation());
        if (huntingSuppressed(target)) {
            // Hidden players get a rest timer for their current context, wilderness or village,
            // rather than being pursued.
            suspendPursuitForHiddenPlayer(warrant, target, current.isEmpty(), nowMillis);
            return false;
        }
        if (offense.isEmpty()) {
            // With no offense record, the target is pursued only while inside some village.
            return current.isPresent() && !villagePursuitCoolingDown(warrant.id(), target.getUniqueId(), nowMillis);
        }
        if (current.isEmpty()) {
            PursuitState state = pursuits.get(warrant.id());
            // Wilderness pursuit needs state created by activateWildernessPursuit, and it stops
            // once the active window ends.
            return offense.orElseThrow().score() >= settings.villageEnforcement().wildernessHunterThreshold()
                    && state != null
                    && !wildernessPursuitCoolingDown(warrant.id(), target.getUniqueId(), nowMillis)
                    && nowMillis <= state.wildernessActiveUntilMillis;
        }
        if (current.orElseThrow().id().equals(offense.orElseThrow().villageId())) {
            return !villagePursuitCoolingDown(warrant.id(), target.getUniqueId(), nowMillis);
        }
        // In a village other than the offense village, pursuit happens only if allied enforcement
        // is on and the two villages are allied.
        return settings.villageEnforcement().alliedVillagesEnforce()
                && alliedVillage(offense.orElseThrow().villageId(), current.orElseThrow().id())
                && !villagePursuitCoolingDown(warrant.id(), target.getUniqueId(), nowMillis);
    }

    private boolean villagePursuitCoolingDown(UUID warrantId, UUID targetId, long nowMillis) {
        PursuitState state = pursuits.get(warrantId);
        // While any member is still undefeated, cooldown is ignored, so a running pursuit is not
        // cut off.
        if (hasNonDefeatedPursuitMembers(state)) {
            return false;
        }
        return nowMillis < nextVillageHunterMillis.getOrDefault(targetId, 0L);
    }

    private boolean wildernessPursuitCoolingDown(UUID warrantId, UUID targetId, long nowMillis) {
        PursuitState state = pursuits.get(warrantId);
        // A window that has started but has no members yet also counts as not cooling down.
        if (hasNonDefeatedPursuitMembers(state)
                || (state != null && state.members.isEmpty() && nowMillis <= state.wildernessActiveUntilMillis)) {
            return false;
        }
        return nowMillis < nextWildernessHunterMillis.getOrDefault(targetId, 0L);
    }

    private static boolean hasNonDefeatedPursuitMembers(PursuitState state) {
        return state != null && state.members.stream().anyMatch(member -> !member.defeated);
    }

    private void suspendPursuitForHiddenPlayer(CourtWarrant warrant, Player target, boolean wilderness, long nowMillis) {
        if (wilderness) {
            nextWildernessHunterMillis.put(target.getUniqueId(), nowMillis
                    + Math.max(1_000L, settings.villageEnforcement().wildernessPursuitRestMillis()));
        } else {
            nextVillageHunterMillis.put(target.getUniqueId(), nowMillis
                    + Math.max(1_000L, settings.villageEnforcement().villageHunterWaveCooldownMillis()));
        }
    }

    private boolean huntingSuppressed(Player target) {
        // A null target or world counts as suppressed, so no hunter is sent.
        if (target == null || target.getWorld() == null) {
            return true;
        }
        if (commandFoundryVanished(target)) {
            return true;
        }
        World world = target.getWorld();
        if (huntSuppressedByEnvironment(world.getEnvironment().name())) {
            return true;
        }
        Location location = target.getLocation();
        int surfaceY = world.getHighestBlockYAt(location);
        return huntSuppressedByDepth(
                location.getBlockY(),
                surfaceY,
                settings.villageEnforcement().pursuitUndergroundDepthBlocks());
    }

    /**
     * Reflection keeps CommandFoundry optional. Any reflective failure is treated as not vanished.
     */
    private boolean commandFoundryVanished(Player target) {
        if (target == null || !settings.integrations().commandFoundry()
                || !Bukkit.getPluginManager().isPluginEnabled("CommandFoundry")) {
            return false;
        }
        try {
            Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.commandfoundry.CommandFoundryApi");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            if (registration == null) {
                return false;
            }
            Method method = apiClass.getMethod("isVanished", UUID.class);
            Object result = method.invoke(registration.getProvider(), target.getUniqueId());
            // Boolean.TRUE.equals returns false for null or non-boolean results.
            return Boolean.TRUE.equals(result);
        } catch (ClassNotFoundException | NoSuchMethodException
                 | IllegalAccessException | InvocationTargetException exception) {
            warnCommandFoundryVanishUnavailable(exception);
            return false;
        }
    }

    private void warnCommandFoundryVanishUnavailable(ReflectiveOperationException exception) {
        // Warns once per service instance, so repeated pursuit checks do not flood the log.
        if (warnedCommandFoundryVanishUnavailable) {
            return;
        }
        warnedCommandFoundryVanishUnavailable = true;
        plugin.getLogger().log(Level.WARNING,
                "CommandFoundry vanish integration is unavailable; StormCourts pursuits may target vanished players.",
                exception);
    }

    private boolean canAddEvidence(Player player, CourtCase courtCase) {
        return player.hasPermission("stormcourts.admin.warrant")
                || player.getUniqueId().equals(courtCase.accuserId())
                || player.getUniqueId().equals(courtCase.accusedId())
                || courtCase.jurors().containsKey(player.getUniqueId())
                || player.getUniqueId().equals(courtCase.judgeId())
                || player.getUniqueId().equals(courtCase.prosecutorId())
                || player.getUniqueId().equals(courtCase.defenceId());
    }

    private boolean canIssueWarrant(CommandSender sender, CourtCase courtCase) {
        if (sender.hasPermission("stormcourts.admin.warrant")) {
            return true;
        }
        Optional<Player> player = playerFromSender(sender);
        if (player.isEmpty()) {
            return false;
        }
        PlayerCourtProfile profile = profile(player.orElseThrow().getUniqueId(), player.orElseThrow().getName());
        return settings.warrants().playerJudgesCanIssue()
                && profile.optedInto(CourtRole.JUDGE)
                && cleanRecord(player.orElseThrow().getUniqueId())
                && player.orElseThrow().hasPermission("stormcourts.judge")
                && !player.orElseThrow().getUniqueId().equals(courtCase.accusedId());
    }

    private void assignRoles(CourtCase courtCase, long nowMillis) {
        if (courtCase.judgeId() == null) {
            // Each role goes to the first eligible profile by name. The accuser and the accused
            // are never picked.
            eligibleProfiles(CourtRole.JUDGE, nowMillis, Set.of(courtCase.accuserId(), courtCase.accusedId()))
                    .stream().findFirst()
                    .ifPresent(profile -> courtCase.assignJudge(profile.playerId(), profile.playerName()));
        }
        if (courtCase.prosecutorId() == null) {
            eligibleProfiles(CourtRole.PROSECUTOR, nowMillis, Set.of(courtCase.accuserId(), courtCase.accusedId()))
                    .stream().findFirst()
                    .ifPresent(profile -> courtCase.assignProsecutor(profile.playerId(), profile.playerName()));
        }
        if (courtCase.defenceId() == null) {
            eligibleProfiles(CourtRole.DEFENCE, nowMillis, Set.of(courtCase.accuserId(), courtCase.accusedId()))
                    .stream().findFirst()
                    .ifPresent(profile -> courtCase.assignDefence(profile.playerId(), profile.playerName()));
        }
        // Only the judge is added to the jury exclusions. Prosecutor and defence are not excluded
        // from the jury.
        Set<UUID> excluded = new HashSet<>(Set.of(courtCase.accuserId(), courtCase.accusedId()));
        if (courtCase.judgeId() != null) {
            excluded.add(courtCase.judgeId());
        }
        for (PlayerCourtProfile juror : eligibleProfiles(CourtRole.JUROR, nowMillis, excluded)) {
            // Jurors already on the case count toward the jury size. putIfAbsent keeps their
            // stored names.
            if (courtCase.jurors().size() >= settings.court().jurySize()) {
                break;
            }
            courtCase.jurors().putIfAbsent(juror.playerId(), juror.playerName());
        }
    }

    private List<PlayerCourtProfile> eligibleProfiles(CourtRole role, long nowMillis, Set<UUID> excluded) {
        // Candidates must be opted in, not excluded, online and have a clean record. The
        // case-insensitive name sort makes the picks repeatable.
        return data.profiles().values().stream()
                .filter(profile -> profile.optedInto(role))
                .filter(profile -> !excluded.contains(profile.playerId()))
                .filter(profile -> {
                    Player player = Bukkit.getPlayer(profile.playerId());
                    return player != null && player.isOnline();
                })
                .filter(profile -> {
                    return CourtRules.cleanRecord(profile, nowMillis, settings.court().cleanRecordLookbackMillis());
                })
                .sorted(Comparator.comparing(PlayerCourtProfile::playerName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private String queueTrialReconstruction(CourtCase courtCase) {
        if (!settings.reconstruction().enabled() || !settings.reconstruction().autoPlayOnTrialStart()) {
            // The result is a sentence ending. It is just "." when nothing was queued or warnings
            // are off.
            return ".";
        }
        List<UUID> viewers = reconstructionAudienceIds(courtCase);
        ReconstructionQueueResult result = queueCaseReconstruction(courtCase, viewers, Optional.empty());
        if (result.queued()) {
            return ". " + result.message();
        }
        if (reconstructionWarningsEnabled()) {
            notifyReconstructionResult(courtCase.id(), viewers, Optional.empty(),
                    BlockLedgerReconstructionResult.failure(result.message(), List.of()));
            return ". Reconstruction unavailable: " + result.message();
        }
        return ".";
    }

    private List<UUID> reconstructionAudienceIds(CourtCase courtCase) {
        String audience = settings.reconstruction().audience();
        // Roles are matched by substring. "part" matches "parties" or "party", and "juror" matches
        // "jurors".
        boolean broad = audience.equals("all") || audience.contains("judge-jury-parties");
        // Keeps the order players were added and drops a player who holds two roles.
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        if (broad || audience.contains("judge")) {
            addIfPresent(ids, courtCase.judgeId());
        }
        if (broad || audience.contains("jury") || audience.contains("juror")) {
            ids.addAll(courtCase.jurors().keySet());
        }
        if (broad || audience.contains("part")) {
            addIfPresent(ids, courtCase.accuserId());
            addIfPresent(ids, courtCase.accusedId());
            addIfPresent(ids, courtCase.prosecutorId());
            addIfPresent(ids, courtCase.defenceId());
        }
        // Offline players are dropped, so the list can be empty.
        return ids.stream().filter(playerId -> {
            Player player = Bukkit.getPlayer(playerId);
            return player != null && player.isOnline();
        }).toList();
    }

    /**
     * One member of a pursuit. Once markDefeated is called, defeated never goes back to false.
     */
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

    private record VillageContext(String id, String name, String worldName, int centerX, int centerY, int centerZ) {
        private VillageContext {
            id = CourtCase.normalizeId(id);
            // A blank name falls back to the normalized id. A null world name becomes "".
            name = name == null || name.isBlank() ? id : name.trim();
            worldName = worldName == null ? "" : worldName.trim();
        }
    }

    private record ReconstructionQueueResult(boolean queued, String message) {
        private ReconstructionQueueResult {
            // A null message becomes "", so callers can append it without a null check.
            message = message == null ? "" : message;
        }
    }
}
