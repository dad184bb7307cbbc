/*
 * Runs the prank scenes. Each public prank method checks an actor and a victim against config,
 * capacity, opt-outs and per-prank cooldowns. It then builds a temporary room, records a
 * PrankSession keyed by the victim's UUID, marks the actor's cooldown, saves state and hands the
 * victim to a scene object. Sessions end in returnAndFinish, which teleports the victim to a safe
 * spot near the recorded return point, heals them, clears the room and drops the session; victims
 * who are offline are parked in RECOVERY_WAITING until recoverIfNeeded runs for them. Opt-outs,
 * cooldowns and sessions go to state.yml through saveState whenever this class changes them, and
 * start reads them back. start must run before the prank, validation or status methods, because
 * settings and roomService stay null until it does.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.io.File;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;

/**
 * Scenes are constructed with this instance, so within the package they can reach the
 * package-private markRecoveryWaiting, returnAndFinish and cleanupSpawnedEntities. All live state
 * for every scene is held here in one place.
 */
public final class PrankService {
    private final JustAPrankBroPlugin plugin;
    /**
     * Prank entities carry a string under this key; isPrankEntity checks only that some string is
     * present, not what it says.
     */
    private final NamespacedKey sessionKey;
    /**
     * Prank entities store the victim's UUID as a string under this key; victimForPrankEntity
     * parses it back and treats a malformed value as absent.
     */
    private final NamespacedKey victimKey;
    /**
     * Keyed by victim UUID, so a player can be the victim of at most one scene at a time, and
     * validateCommon refuses a second one. Every entry counts against maxActiveScenes, including
     * sessions that are only waiting for an offline victim to come back.
     */
    private final Map<UUID, PrankSession> activeSessions = new HashMap<>();
    /**
     * UUIDs of players who chose to opt out through toggleOptOut; validateCommon refuses them as
     * victims unless the actor holds justaprankbro.bypass.exempt.
     */
    private final Set<UUID> optedOut = new HashSet<>();
    /**
     * Uses a UTC system clock. Kidnap uses the unkeyed mark/remainingMillis pair; every other
     * prank passes its prank id string as the key, so that string must be the same at mark time
     * and at lookup.
     */
    private final PrankCooldowns cooldowns;
    /**
     * Backed by state.yml in the plugin data folder; this class loads from it only in restoreState
     * and writes to it only in saveState.
     */
    private final PrankStateStore stateStore;
    /**
     * Replaced as a whole by start and reload. Scenes already running keep the instance that was
     * passed to their constructor.
     */
    private PrankSettings settings;
    /**
     * Rebuilt whenever settings is, so rooms created afterwards follow the new room config.
     * Cleanup of rooms made earlier also goes through whichever instance is current at the time.
     */
    private TemporaryRoomService roomService;

    /**
     * Only creates the keys, the cooldown tracker and the store; config and saved state are not
     * read until start.
     */
    public PrankService(JustAPrankBroPlugin plugin) {
        this.plugin = plugin;
        this.sessionKey = new NamespacedKey(plugin, "session");
        this.victimKey = new NamespacedKey(plugin, "victim");
        this.cooldowns = new PrankCooldowns(Clock.systemUTC());
        this.stateStore = new PrankStateStore(new File(plugin.getDataFolder(), "state.yml"), plugin.getLogger());
    }

    /**
     * Order matters. restoreState must fill activeSessions before the recovery loop can find
     * anything to end. settings and roomService must already exist because returning a victim
     * reads the return search radius and cleans the room.
     */
    public void start() {
        this.settings = PrankSettings.fromConfig(plugin.getConfig(), plugin.getLogger());
        this.roomService = new TemporaryRoomService(settings);
        restoreState();
        // restoreState creates no scene object for a restored session, so each victim who is
        // already online is returned at once with reason "recovered". Offline victims stay stored
        // in RECOVERY_WAITING or whatever phase was saved.
        for (Player player : Bukkit.getOnlinePlayers()) {
            recoverIfNeeded(player);
        }
        // Writes back the state without the sessions that recovery just removed.
        saveState();
    }

    /**
     * Shutdown path: every session's tasks and spawned mobs are cleared whether or not its victim
     * is online, so no scene keeps acting after disable.
     */
    public void stop() {
        // Iterates a copy because online victims are removed from activeSessions inside the loop.
        for (PrankSession session : new ArrayList<>(activeSessions.values())) {
            Player victim = Bukkit.getPlayer(session.victimId());
            session.cancelTasks();
            cleanupSpawnedEntities(session);
            // Offline victims stay in the store and are returned when they rejoin.
            if (victim != null && victim.isOnline()) {
                // Teleports and heals the victim and drops the session, but unlike returnAndFinish
                // it does not set RETURNED or write an audit line.
                returnVictim(session, victim);
                activeSessions.remove(session.victimId());
            } else {
                // RECOVERY_WAITING marks the session as having no running scene. It stays in the
                // map so saveState below writes it out, and the next start or recoverIfNeeded call
                // can end it.
                session.phase(PrankPhase.RECOVERY_WAITING);
            }
            // Rooms are torn down here only when cleanupOnDisable is set. For an offline victim
            // this removes the room while the session stays stored, and the later returnAndFinish
            // calls cleanup on the same bounds again.
            if (settings.safety().cleanupOnDisable() && session.roomBounds() != null) {
                roomService.cleanup(session.roomBounds());
            }
        }
        saveState();
    }

    /**
     * Re-reads config and rebuilds the room service without touching opt-outs, cooldowns or
     * sessions, which are then written out again unchanged. Scenes in progress keep the settings
     * object they were started with.
     */
    public void reload() {
        this.settings = PrankSettings.fromConfig(plugin.getConfig(), plugin.getLogger());
        this.roomService = new TemporaryRoomService(settings);
        saveState();
    }

    public JustAPrankBroPlugin plugin() { return plugin; }
    public NamespacedKey sessionKey() { return sessionKey; }
    public NamespacedKey victimKey() { return victimKey; }
    /**
     * Null until start has run.
     */
    public PrankSettings settings() { return settings; }
    /**
     * Lowercased names from the kidnap allowlist. Because every entry is already lowercase, the
     * case-insensitive comparator gives plain alphabetical order. The getters below follow the
     * same shape, each reading its own allowlist from settings.
     */
    public List<String> allowedMobNames() { return settings.kidnap().allowedMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedTrialMobNames() { return settings.trial().allowedMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedFuneralMobNames() { return settings.funeral().allowedMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedAbductionMobNames() { return settings.abduction().allowedMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedGameShowMobNames() { return settings.gameshow().allowedMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    /**
     * From meteor on, the getters read role-specific lists (reporter, ghost, scientist and so on)
     * instead of a generic allowedMobs set. Each validation method checks the same list, so the
     * names offered here match what is accepted.
     */
    public List<String> allowedMeteorMobNames() { return settings.meteor().allowedReporterMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedHauntedMobNames() { return settings.haunted().allowedGhostMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedShrinkRayMobNames() { return settings.shrinkray().allowedScientistMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedCookoffMobNames() { return settings.cookoff().allowedChefMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedExecutionMobNames() { return settings.execution().allowedExecutionerMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedHeistMobNames() { return settings.heist().allowedRobberMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedPirateMobNames() { return settings.pirate().allowedCaptainMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedMuseumMobNames() { return settings.museum().allowedCuratorMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedCircusMobNames() { return settings.circus().allowedRingmasterMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedDetentionMobNames() { return settings.detention().allowedTeacherMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    public List<String> allowedFactoryMobNames() { return settings.factory().allowedForemanMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }

    /**
     * Starts the multi-mob kidnap scene. A denial writes an audit line and returns the reason with
     * nothing else changed. A room failure logs at SEVERE and returns a failure before any
     * session, cooldown or save exists, and in that case writes no audit line.
     */
    public PrankResult kidnap(Player actor, Player victim, List<EntityType> mobTypes) {
        Optional<String> denial = validateKidnap(actor, victim, mobTypes);
        if (denial.isPresent()) {
            // orElseThrow cannot throw here because isPresent was just checked; the same holds for
            // every prank method below.
            audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "kidnap", "denied:" + denial.orElseThrow());
            return PrankResult.failure(denial.orElseThrow());
        }

        TemporaryRoom room;
        try {
            // The room is built before the session exists, so a RuntimeException from createRoom
            // leaves nothing in activeSessions and no cooldown to undo.
            room = roomService.createRoom(settings.kidnap().room());
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not prepare Kidnap scene room.", exception);
            return PrankResult.failure("temporary prank room could not be prepared");
        }

        // The return point is taken from the victim's current location, before the scene moves
        // them. Kidnap starts in AMBUSH, which immobilizedPhase does not list, so
        // isImmobilizedVictim returns false while the session stays in that phase.
        PrankSession session = new PrankSession(UUID.randomUUID(), "kidnap", actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), mobTypes, ReturnPoint.from(victim.getLocation()), room.bounds(), System.currentTimeMillis(), PrankPhase.AMBUSH);
        // Registered before the scene starts, so the victim already counts as protected and as an
        // occupied slot when the scene's first step runs.
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) {
            // Kidnap marks the unkeyed cooldown, which cooldownRemainingMillis and the "kidnap
            // cooldown" status line read. Actors holding the bypass permission get no cooldown at
            // all.
            cooldowns.mark(actor.getUniqueId(), settings.cooldowns().kidnapMillis());
        }
        // Saved before the scene starts. If the server goes down without running stop, the session
        // is already in state.yml and the next start returns the victim.
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "kidnap", "started:" + mobList(mobTypes));
        // The scene gets this service, the session and the room. The service itself keeps no
        // reference to the scene object.
        new KidnapScene(this, session, settings, room).start(victim);
        return PrankResult.success("Kidnap started");
    }

    /**
     * Same flow as kidnap, with a judge and a guard. jailDurationTicks is passed to TrialScene
     * without any range check here.
     */
    public PrankResult trial(Player actor, Player victim, EntityType judgeType, EntityType guardType, long jailDurationTicks) {
        Optional<String> denial = validateTrial(actor, victim, judgeType, guardType);
        if (denial.isPresent()) {
            audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "trial", "denied:" + denial.orElseThrow());
            return PrankResult.failure(denial.orElseThrow());
        }

        TemporaryRoom room;
        try {
            room = roomService.createRoom(settings.trial().room());
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not prepare Trial scene room.", exception);
            return PrankResult.failure("temporary prank room could not be prepared");
        }

        // The mob list keeps judge first, then guard. The session starts in ARREST, which is an
        // immobilized phase.
        PrankSession session = new PrankSession(UUID.randomUUID(), "trial", actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), List.of(judgeType, guardType), ReturnPoint.from(victim.getLocation()), room.bounds(), System.currentTimeMillis(), PrankPhase.ARREST);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) {
            // Keyed "trial", the same string validateTrial and statusLines look up.
            cooldowns.mark(actor.getUniqueId(), "trial", settings.cooldowns().trialMillis());
        }
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "trial", "started:judge=" + judgeType.name().toLowerCase(Locale.ROOT) + ",guard=" + guardType.name().toLowerCase(Locale.ROOT));
        new TrialScene(this, session, settings, room, jailDurationTicks).start(victim);
        return PrankResult.success("Trial started");
    }

    /**
     * Same flow with a mourner type and a priest type. coffinDurationTicks goes to FuneralScene
     * unchecked.
     */
    public PrankResult funeral(Player actor, Player victim, EntityType mournerType, EntityType priestType, long coffinDurationTicks) {
        Optional<String> denial = validateFuneral(actor, victim, mournerType, priestType);
        if (denial.isPresent()) {
            audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "funeral", "denied:" + denial.orElseThrow());
            return PrankResult.failure(denial.orElseThrow());
        }

        TemporaryRoom room;
        try {
            room = roomService.createRoom(settings.funeral().room());
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not prepare Funeral scene room.", exception);
            return PrankResult.failure("temporary prank room could not be prepared");
        }

        // The mob list keeps mourner first, then priest. The session starts in FUNERAL_AMBUSH,
        // which is immobilized, unlike kidnap's AMBUSH.
        PrankSession session = new PrankSession(UUID.randomUUID(), "funeral", actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), List.of(mournerType, priestType), ReturnPoint.from(victim.getLocation()), room.bounds(), System.currentTimeMillis(), PrankPhase.FUNERAL_AMBUSH);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) {
            cooldowns.mark(actor.getUniqueId(), "funeral", settings.cooldowns().funeralMillis());
        }
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "funeral", "started:mourners=" + mournerType.name().toLowerCase(Locale.ROOT) + ",priest=" + priestType.name().toLowerCase(Locale.ROOT));
        new FuneralScene(this, session, settings, room, coffinDurationTicks).start(victim);
        return PrankResult.success("Funeral started");
    }

    /**
     * A single alien mob. The session is built inline, but it takes the same fields
     * singleMobSession would produce; it starts in ABDUCTION_BEAM.
     */
    public PrankResult abduction(Player actor, Player victim, EntityType alienType, long scanDurationTicks) {
        Optional<String> denial = validateAbduction(actor, victim, alienType);
        if (denial.isPresent()) {
            audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "abduction", "denied:" + denial.orElseThrow());
            return PrankResult.failure(denial.orElseThrow());
        }

        TemporaryRoom room;
        try {
            room = roomService.createRoom(settings.abduction().room());
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not prepare Abduction scene room.", exception);
            return PrankResult.failure("temporary prank room could not be prepared");
        }

        PrankSession session = new PrankSession(UUID.randomUUID(), "abduction", actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), List.of(alienType), ReturnPoint.from(victim.getLocation()), room.bounds(), System.currentTimeMillis(), PrankPhase.ABDUCTION_BEAM);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) {
            // Keyed "abduction", matching the lookup in validateAbduction.
            cooldowns.mark(actor.getUniqueId(), "abduction", settings.cooldowns().abductionMillis());
        }
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "abduction", "started:alien=" + alienType.name().toLowerCase(Locale.ROOT));
        new AbductionScene(this, session, settings, room, scanDurationTicks).start(victim);
        return PrankResult.success("Abduction started");
    }

    /**
     * From here on, each single-mob prank uses validateSingleMobPrank and singleMobSession. The
     * prank id string given to validation, session, cooldowns.mark and audit must be the same, or
     * the cooldown would be marked under one key and checked under another.
     */
    public PrankResult gameshow(Player actor, Player victim, EntityType hostType, long durationTicks) {
        Optional<String> denial = validateGameShow(actor, victim, hostType);
        if (denial.isPresent()) {
            audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "gameshow", "denied:" + denial.orElseThrow());
            return PrankResult.failure(denial.orElseThrow());
        }
        TemporaryRoom room;
        // On failure the message names the scene, and the method returns before any session or
        // cooldown is recorded.
        try { room = roomService.createRoom(settings.gameshow().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Game Show scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        // Game Show starts in FIRST_KNOCKOUT rather than a gameshow-specific phase.
        PrankSession session = singleMobSession(actor, victim, "gameshow", hostType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "gameshow", settings.cooldowns().gameshowMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "gameshow", "started:host=" + hostType.name().toLowerCase(Locale.ROOT));
        new GameShowScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Game Show started");
    }

    /**
     * Meteor is the one single-mob prank here that starts in METEOR_WARNING. craterDurationTicks
     * is forwarded unchecked.
     */
    public PrankResult meteor(Player actor, Player victim, EntityType reporterType, long craterDurationTicks) {
        Optional<String> denial = validateMeteor(actor, victim, reporterType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "meteor", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.meteor().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Meteor scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        // METEOR_WARNING is in the immobilized list, so the victim is held from the first step.
        PrankSession session = singleMobSession(actor, victim, "meteor", reporterType, room, PrankPhase.METEOR_WARNING);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "meteor", settings.cooldowns().meteorMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "meteor", "started:reporter=" + reporterType.name().toLowerCase(Locale.ROOT));
        new MeteorScene(this, session, settings, room, craterDurationTicks).start(victim);
        return PrankResult.success("Meteor started");
    }

    /**
     * Haunted starts in FIRST_KNOCKOUT. The ghost type comes from the ghost allowlist, and
     * durationTicks is forwarded unchecked.
     */
    public PrankResult haunted(Player actor, Player victim, EntityType ghostType, long durationTicks) {
        Optional<String> denial = validateHaunted(actor, victim, ghostType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "haunted", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.haunted().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Haunted scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "haunted", ghostType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "haunted", settings.cooldowns().hauntedMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "haunted", "started:ghost=" + ghostType.name().toLowerCase(Locale.ROOT));
        new HauntedScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Haunted started");
    }

    /**
     * Shrink Ray starts in its own SHRINKRAY_AMBUSH phase and passes observationTicks to the scene
     * as given.
     */
    public PrankResult shrinkray(Player actor, Player victim, EntityType scientistType, long observationTicks) {
        Optional<String> denial = validateShrinkRay(actor, victim, scientistType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "shrinkray", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.shrinkray().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Shrink Ray scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "shrinkray", scientistType, room, PrankPhase.SHRINKRAY_AMBUSH);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "shrinkray", settings.cooldowns().shrinkrayMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "shrinkray", "started:scientist=" + scientistType.name().toLowerCase(Locale.ROOT));
        new ShrinkRayScene(this, session, settings, room, observationTicks).start(victim);
        return PrankResult.success("Shrink Ray started");
    }

    /**
     * Cookoff starts in FIRST_KNOCKOUT with the chef type from the chef allowlist.
     */
    public PrankResult cookoff(Player actor, Player victim, EntityType chefType, long durationTicks) {
        Optional<String> denial = validateCookoff(actor, victim, chefType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "cookoff", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.cookoff().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Cookoff scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "cookoff", chefType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "cookoff", settings.cooldowns().cookoffMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "cookoff", "started:chef=" + chefType.name().toLowerCase(Locale.ROOT));
        new CookoffScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Cookoff started");
    }

    /**
     * Execution starts in ARREST, the same initial phase as trial, so both are immobilized from
     * the start.
     */
    public PrankResult execution(Player actor, Player victim, EntityType executionerType, long durationTicks) {
        Optional<String> denial = validateExecution(actor, victim, executionerType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "execution", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.execution().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Execution scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "execution", executionerType, room, PrankPhase.ARREST);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "execution", settings.cooldowns().executionMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "execution", "started:executioner=" + executionerType.name().toLowerCase(Locale.ROOT));
        new ExecutionScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Execution started");
    }

    /**
     * Heist starts in FIRST_KNOCKOUT; its cooldown key is "heist".
     */
    public PrankResult heist(Player actor, Player victim, EntityType robberType, long durationTicks) {
        Optional<String> denial = validateHeist(actor, victim, robberType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "heist", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.heist().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Heist scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "heist", robberType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "heist", settings.cooldowns().heistMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "heist", "started:robber=" + robberType.name().toLowerCase(Locale.ROOT));
        new HeistScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Heist started");
    }

    /**
     * Pirate starts in FIRST_KNOCKOUT; its audit line records the captain type.
     */
    public PrankResult pirate(Player actor, Player victim, EntityType captainType, long durationTicks) {
        Optional<String> denial = validatePirate(actor, victim, captainType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "pirate", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.pirate().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Pirate scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "pirate", captainType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "pirate", settings.cooldowns().pirateMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "pirate", "started:captain=" + captainType.name().toLowerCase(Locale.ROOT));
        new PirateScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Pirate started");
    }

    /**
     * Museum starts in FIRST_KNOCKOUT; the curator type is checked against the curator allowlist.
     */
    public PrankResult museum(Player actor, Player victim, EntityType curatorType, long durationTicks) {
        Optional<String> denial = validateMuseum(actor, victim, curatorType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "museum", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.museum().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Museum scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "museum", curatorType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "museum", settings.cooldowns().museumMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "museum", "started:curator=" + curatorType.name().toLowerCase(Locale.ROOT));
        new MuseumScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Museum started");
    }

    /**
     * Circus starts in FIRST_KNOCKOUT with the ringmaster type.
     */
    public PrankResult circus(Player actor, Player victim, EntityType ringmasterType, long durationTicks) {
        Optional<String> denial = validateCircus(actor, victim, ringmasterType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "circus", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.circus().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Circus scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "circus", ringmasterType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "circus", settings.cooldowns().circusMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "circus", "started:ringmaster=" + ringmasterType.name().toLowerCase(Locale.ROOT));
        new CircusScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Circus started");
    }

    /**
     * Detention starts in FIRST_KNOCKOUT with the teacher type.
     */
    public PrankResult detention(Player actor, Player victim, EntityType teacherType, long durationTicks) {
        Optional<String> denial = validateDetention(actor, victim, teacherType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "detention", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.detention().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Detention scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "detention", teacherType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "detention", settings.cooldowns().detentionMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "detention", "started:teacher=" + teacherType.name().toLowerCase(Locale.ROOT));
        new DetentionScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Detention started");
    }

    /**
     * Factory starts in FIRST_KNOCKOUT with the foreman type.
     */
    public PrankResult factory(Player actor, Player victim, EntityType foremanType, long durationTicks) {
        Optional<String> denial = validateFactory(actor, victim, foremanType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "factory", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.factory().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Factory scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "factory", foremanType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "factory", settings.cooldowns().factoryMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "factory", "started:foreman=" + foremanType.name().toLowerCase(Locale.ROOT));
        new FactoryScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Factory started");
    }

    /**
     * The name getter for this prank sits next to its start method and uses the same lowercase,
     * sorted form as the others.
     */
    public List<String> allowedCarWashMobNames() { return settings.carwash().allowedAttendantMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    /**
     * Car Wash starts in FIRST_KNOCKOUT; its cooldown key is "carwash".
     */
    public PrankResult carwash(Player actor, Player victim, EntityType attendantType, long durationTicks) {
        Optional<String> denial = validateCarWash(actor, victim, attendantType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "carwash", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.carwash().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Car Wash scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "carwash", attendantType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "carwash", settings.cooldowns().carwashMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "carwash", "started:attendant=" + attendantType.name().toLowerCase(Locale.ROOT));
        new CarWashScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Car Wash started");
    }

    public List<String> allowedClawMachineMobNames() { return settings.clawmachine().allowedOperatorMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    /**
     * Claw Machine starts in FIRST_KNOCKOUT; its cooldown key is "clawmachine".
     */
    public PrankResult clawmachine(Player actor, Player victim, EntityType operatorType, long durationTicks) {
        Optional<String> denial = validateClawMachine(actor, victim, operatorType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "clawmachine", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.clawmachine().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Claw Machine scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "clawmachine", operatorType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "clawmachine", settings.cooldowns().clawmachineMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "clawmachine", "started:operator=" + operatorType.name().toLowerCase(Locale.ROOT));
        new ClawMachineScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Claw Machine started");
    }

    public List<String> allowedBowlingMobNames() { return settings.bowling().allowedBowlerMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    /**
     * Bowling starts in FIRST_KNOCKOUT; its cooldown key is "bowling".
     */
    public PrankResult bowling(Player actor, Player victim, EntityType bowlerType, long durationTicks) {
        Optional<String> denial = validateBowling(actor, victim, bowlerType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "bowling", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.bowling().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Bowling scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "bowling", bowlerType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "bowling", settings.cooldowns().bowlingMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "bowling", "started:bowler=" + bowlerType.name().toLowerCase(Locale.ROOT));
        new BowlingScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Bowling started");
    }

    public List<String> allowedDentistMobNames() { return settings.dentist().allowedDentistMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    /**
     * Dentist uses "dentist" both as prank id and as role, so a denial reads "dentist mob is not
     * allowed: ...".
     */
    public PrankResult dentist(Player actor, Player victim, EntityType dentistType, long durationTicks) {
        Optional<String> denial = validateDentist(actor, victim, dentistType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "dentist", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.dentist().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Dentist scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "dentist", dentistType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "dentist", settings.cooldowns().dentistMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "dentist", "started:dentist=" + dentistType.name().toLowerCase(Locale.ROOT));
        new DentistScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Dentist started");
    }

    public List<String> allowedPhotoshootMobNames() { return settings.photoshoot().allowedPhotographerMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    /**
     * Photoshoot starts in FIRST_KNOCKOUT; its cooldown key is "photoshoot".
     */
    public PrankResult photoshoot(Player actor, Player victim, EntityType photographerType, long durationTicks) {
        Optional<String> denial = validatePhotoshoot(actor, victim, photographerType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "photoshoot", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.photoshoot().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Photoshoot scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "photoshoot", photographerType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "photoshoot", settings.cooldowns().photoshootMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "photoshoot", "started:photographer=" + photographerType.name().toLowerCase(Locale.ROOT));
        new PhotoshootScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Photoshoot started");
    }

    public List<String> allowedWrestlingMobNames() { return settings.wrestling().allowedWrestlerMobs().stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList(); }
    /**
     * Wrestling starts in FIRST_KNOCKOUT; its cooldown key is "wrestling".
     */
    public PrankResult wrestling(Player actor, Player victim, EntityType wrestlerType, long durationTicks) {
        Optional<String> denial = validateWrestling(actor, victim, wrestlerType);
        if (denial.isPresent()) { audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "wrestling", "denied:" + denial.orElseThrow()); return PrankResult.failure(denial.orElseThrow()); }
        TemporaryRoom room;
        try { room = roomService.createRoom(settings.wrestling().room()); } catch (RuntimeException exception) { plugin.getLogger().log(Level.SEVERE, "Could not prepare Wrestling scene room.", exception); return PrankResult.failure("temporary prank room could not be prepared"); }
        PrankSession session = singleMobSession(actor, victim, "wrestling", wrestlerType, room, PrankPhase.FIRST_KNOCKOUT);
        activeSessions.put(victim.getUniqueId(), session);
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) cooldowns.mark(actor.getUniqueId(), "wrestling", settings.cooldowns().wrestlingMillis());
        saveState();
        audit(actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), "wrestling", "started:wrestler=" + wrestlerType.name().toLowerCase(Locale.ROOT));
        new WrestlingScene(this, session, settings, room, durationTicks).start(victim);
        return PrankResult.success("Wrestling started");
    }

    /**
     * Flips the player's membership, saves, and returns true when the player is now opted out. A
     * session that already targets the player is not ended.
     */
    public boolean toggleOptOut(Player player) { boolean optedOutNow; if (optedOut.contains(player.getUniqueId())) { optedOut.remove(player.getUniqueId()); optedOutNow = false; } else { optedOut.add(player.getUniqueId()); optedOutNow = true; } saveState(); return optedOutNow; }
    public boolean optedOut(UUID playerId) { return optedOut.contains(playerId); }
    /**
     * Reads only the unkeyed cooldown, which is the kidnap one; the other pranks' cooldowns appear
     * only in statusLines.
     */
    public long cooldownRemainingMillis(UUID playerId) { return cooldowns.remainingMillis(playerId); }
    /**
     * Counts every session, including those waiting for an offline victim.
     */
    public int activeSceneCount() { return activeSessions.size(); }

    /**
     * Builds the status text: capacity, the player's opt-out flag, one cooldown line per prank in
     * whole seconds, then up to six sessions.
     */
    public List<String> statusLines(UUID playerId) {
        List<String> lines = new ArrayList<>();
        // For example "active scenes=2/5" with two sessions and maxActiveScenes of 5.
        lines.add("active scenes=" + activeSessions.size() + "/" + settings.safety().maxActiveScenes());
        lines.add("you opted out=" + optedOut.contains(playerId));
        // Remaining milliseconds are rounded up to whole seconds.
        lines.add("kidnap cooldown seconds=" + (cooldowns.remainingMillis(playerId) + 999L) / 1000L);
        // Example: 1 ms shows 1, 1000 ms shows 1, 1001 ms shows 2, and 0 shows 0.
        lines.add("trial cooldown seconds=" + (cooldowns.remainingMillis(playerId, "trial") + 999L) / 1000L);
        lines.add("funeral cooldown seconds=" + (cooldowns.remainingMillis(playerId, "funeral") + 999L) / 1000L);
        lines.add("abduction cooldown seconds=" + (cooldowns.remainingMillis(playerId, "abduction") + 999L) / 1000L);
        lines.add("gameshow cooldown seconds=" + (cooldowns.remainingMillis(playerId, "gameshow") + 999L) / 1000L);
        lines.add("meteor cooldown seconds=" + (cooldowns.remainingMillis(playerId, "meteor") + 999L) / 1000L);
        lines.add("haunted cooldown seconds=" + (cooldowns.remainingMillis(playerId, "haunted") + 999L) / 1000L);
        lines.add("shrinkray cooldown seconds=" + (cooldowns.remainingMillis(playerId, "shrinkray") + 999L) / 1000L);
        lines.add("cookoff cooldown seconds=" + (cooldowns.remainingMillis(playerId, "cookoff") + 999L) / 1000L);
        lines.add("execution cooldown seconds=" + (cooldowns.remainingMillis(playerId, "execution") + 999L) / 1000L);
        lines.add("heist cooldown seconds=" + (cooldowns.remainingMillis(playerId, "heist") + 999L) / 1000L);
        lines.add("pirate cooldown seconds=" + (cooldowns.remainingMillis(playerId, "pirate") + 999L) / 1000L);
        lines.add("museum cooldown seconds=" + (cooldowns.remainingMillis(playerId, "museum") + 999L) / 1000L);
        lines.add("circus cooldown seconds=" + (cooldowns.remainingMillis(playerId, "circus") + 999L) / 1000L);
        lines.add("detention cooldown seconds=" + (cooldowns.remainingMillis(playerId, "detention") + 999L) / 1000L);
        lines.add("factory cooldown seconds=" + (cooldowns.remainingMillis(playerId, "factory") + 999L) / 1000L);
        lines.add("carwash cooldown seconds=" + (cooldowns.remainingMillis(playerId, "carwash") + 999L) / 1000L);
        lines.add("clawmachine cooldown seconds=" + (cooldowns.remainingMillis(playerId, "clawmachine") + 999L) / 1000L);
        lines.add("bowling cooldown seconds=" + (cooldowns.remainingMillis(playerId, "bowling") + 999L) / 1000L);
        lines.add("dentist cooldown seconds=" + (cooldowns.remainingMillis(playerId, "dentist") + 999L) / 1000L);
        lines.add("photoshoot cooldown seconds=" + (cooldowns.remainingMillis(playerId, "photoshoot") + 999L) / 1000L);
        lines.add("wrestling cooldown seconds=" + (cooldowns.remainingMillis(playerId, "wrestling") + 999L) / 1000L);
        // The oldest six sessions by creation time, each as "victimName: prankId/phase" with the
        // phase lowercased; any beyond six are left out.
        activeSessions.values().stream().sorted(Comparator.comparing(PrankSession::createdAtMillis)).limit(6).forEach(session -> lines.add(session.victimName() + ": " + session.prankId() + "/" + session.phase().name().toLowerCase(Locale.ROOT)));
        // Returns an unmodifiable copy.
        return List.copyOf(lines);
    }

    /**
     * Ends every session with the given reason and returns how many it processed. That count
     * includes sessions whose victims are offline, which returnAndFinish leaves in
     * RECOVERY_WAITING instead of removing.
     */
    public int panic(String reason) {
        int ended = 0;
        // Iterates a copy because returnAndFinish removes entries from activeSessions.
        for (PrankSession session : new ArrayList<>(activeSessions.values())) {
            session.cancelTasks();
            // returnAndFinish clears tasks and mobs again; by then the spawned-entity list is
            // already empty.
            cleanupSpawnedEntities(session);
            returnAndFinish(session, reason);
            ended++;
        }
        // returnAndFinish already saves per session; this final save also covers the case of no
        // sessions at all.
        saveState();
        return ended;
    }

    /**
     * True for any session regardless of phase, including AMBUSH and RECOVERY_WAITING.
     */
    public boolean isProtectedVictim(UUID playerId) { return activeSessions.containsKey(playerId); }
    /**
     * True only when the victim has a session and its current phase is one that immobilizedPhase
     * lists.
     */
    public boolean isImmobilizedVictim(UUID playerId) {
        PrankSession session = activeSessions.get(playerId);
        return session != null && immobilizedPhase(session.phase());
    }

    /**
     * Static and package-private, so it can be called without a service instance. Phases not named
     * here, such as AMBUSH, RECOVERY_WAITING and RETURNED, return false.
     */
    static boolean immobilizedPhase(PrankPhase phase) {
        return phase == PrankPhase.FIRST_KNOCKOUT || phase == PrankPhase.ROOM_STARE || phase == PrankPhase.FINAL_KNOCKOUT || phase == PrankPhase.ARREST || phase == PrankPhase.TRIAL || phase == PrankPhase.SENTENCE || phase == PrankPhase.FUNERAL_AMBUSH || phase == PrankPhase.FUNERAL_VIEWING || phase == PrankPhase.FUNERAL_PROCESSION || phase == PrankPhase.FUNERAL_BURIAL || phase == PrankPhase.RESURRECTION || phase == PrankPhase.ABDUCTION_BEAM || phase == PrankPhase.UFO_LAB || phase == PrankPhase.SPECIMEN_SCAN || phase == PrankPhase.GAMESHOW_STAGE || phase == PrankPhase.GAMESHOW_DROP || phase == PrankPhase.METEOR_WARNING || phase == PrankPhase.METEOR_CRATER || phase == PrankPhase.HAUNTED_JUMPSCARE || phase == PrankPhase.SHRINKRAY_AMBUSH || phase == PrankPhase.SHRINKRAY_OBSERVATION || phase == PrankPhase.COOKOFF_PAN || phase == PrankPhase.COOKOFF_SEASONING || phase == PrankPhase.EXECUTION_SCAFFOLD || phase == PrankPhase.EXECUTION_DROP || phase == PrankPhase.HEIST_HOSTAGE || phase == PrankPhase.HEIST_BREACH || phase == PrankPhase.PIRATE_PLANK || phase == PrankPhase.PIRATE_SPLASH || phase == PrankPhase.MUSEUM_DISPLAY || phase == PrankPhase.MUSEUM_CRATE || phase == PrankPhase.CIRCUS_CANNON || phase == PrankPhase.CIRCUS_LANDING || phase == PrankPhase.DETENTION_CLASSROOM || phase == PrankPhase.DETENTION_STOOL || phase == PrankPhase.FACTORY_LINE || phase == PrankPhase.FACTORY_PRESS
                || phase == PrankPhase.CARWASH_WASH || phase == PrankPhase.CARWASH_DRY
                || phase == PrankPhase.CLAWMACHINE_CABINET || phase == PrankPhase.CLAWMACHINE_CHUTE
                || phase == PrankPhase.BOWLING_PINDECK || phase == PrankPhase.BOWLING_STRIKE
                || phase == PrankPhase.DENTIST_CHAIR || phase == PrankPhase.DENTIST_DRILL
                || phase == PrankPhase.PHOTOSHOOT_STAGE || phase == PrankPhase.PHOTOSHOOT_WIND
                || phase == PrankPhase.WRESTLING_RING || phase == PrankPhase.WRESTLING_SLAM;
    }

    /**
     * Falls back to 20.0, the vanilla player default, when the attribute is missing; healAndFeed
     * uses this value as the target health.
     */
    public double maxHealth(Player player) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        return attribute == null ? 20.0D : attribute.getValue();
    }

    public boolean isPrankEntity(Entity entity) {
        // Only the presence of a string under sessionKey is checked; its content is ignored.
        return entity.getPersistentDataContainer().has(sessionKey, PersistentDataType.STRING);
    }

    /**
     * Empty when the tag is missing or is not a parsable UUID string, so callers never see an
     * exception from a bad tag.
     */
    public Optional<UUID> victimForPrankEntity(Entity entity) {
        String raw = entity.getPersistentDataContainer().get(victimKey, PersistentDataType.STRING);
        if (raw == null) return Optional.empty();
        try { return Optional.of(UUID.fromString(raw)); } catch (IllegalArgumentException exception) { return Optional.empty(); }
    }

    /**
     * Runs when a victim quits. Tasks and mobs are cleared and the session is set to
     * RECOVERY_WAITING and saved. Both the room and the map entry are kept, so the victim still
     * counts as protected and still uses a scene slot until recovery.
     */
    public void handleQuit(Player player) {
        PrankSession session = activeSessions.get(player.getUniqueId());
        if (session == null) return;
        session.cancelTasks();
        cleanupSpawnedEntities(session);
        session.phase(PrankPhase.RECOVERY_WAITING);
        saveState();
    }

    /**
     * Ends whatever session the player has, whatever its phase, with reason "recovered". start
     * calls it for each online player.
     */
    public void recoverIfNeeded(Player player) {
        PrankSession session = activeSessions.get(player.getUniqueId());
        if (session == null) return;
        returnAndFinish(session, "recovered");
    }

    /**
     * Does the same as handleQuit for a given session, clearing mobs before cancelling tasks. The
     * session stays in activeSessions and its room stays up.
     */
    void markRecoveryWaiting(PrankSession session) {
        cleanupSpawnedEntities(session);
        session.cancelTasks();
        session.phase(PrankPhase.RECOVERY_WAITING);
        saveState();
    }

    /**
     * The single path that fully ends a session: cancel, clear mobs, then either park it or return
     * the victim.
     */
    void returnAndFinish(PrankSession session, String reason) {
        session.cancelTasks();
        cleanupSpawnedEntities(session);
        Player victim = Bukkit.getPlayer(session.victimId());
        // An offline or unknown victim cannot be teleported, so the session is kept in
        // RECOVERY_WAITING with its room intact and no audit line is written.
        if (victim == null || !victim.isOnline()) {
            session.phase(PrankPhase.RECOVERY_WAITING);
            saveState();
            return;
        }
        // Teleports the victim and heals them before the room is cleaned, so they are out of the
        // room area when it is torn down.
        returnVictim(session, victim);
        if (session.roomBounds() != null) roomService.cleanup(session.roomBounds());
        // Set to RETURNED before removal; after removal the session is no longer saved, so this
        // phase lives only on the object.
        session.phase(PrankPhase.RETURNED);
        activeSessions.remove(session.victimId());
        // The audit result reads "finished:" plus the reason, for example "finished:recovered"
        // from recoverIfNeeded.
        audit(session.actorId(), session.actorName(), session.victimId(), session.victimName(), session.prankId(), "finished:" + reason);
        saveState();
    }

    /**
     * Removes every spawned mob that can still be found. Iterating a copy keeps the loop
     * unaffected if the list changes while entities are removed.
     */
    void cleanupSpawnedEntities(PrankSession session) {
        for (UUID entityId : new ArrayList<>(session.spawnedEntityIds())) {
            Entity entity = Bukkit.getEntity(entityId);
            // When getEntity returns null or the entity is no longer valid, nothing is removed for
            // that id.
            if (entity != null && entity.isValid()) entity.remove();
        }
        // All ids are dropped afterwards, including any whose entity was not found, so later calls
        // on the same session do nothing.
        session.spawnedEntityIds().clear();
    }

    /**
     * Builds a session with a fresh random id, the victim's current location as the return point,
     * the room bounds and the current time in milliseconds as its creation time.
     */
    private PrankSession singleMobSession(Player actor, Player victim, String prankId, EntityType mobType, TemporaryRoom room, PrankPhase phase) {
        return new PrankSession(UUID.randomUUID(), prankId, actor.getUniqueId(), actor.getName(), victim.getUniqueId(), victim.getName(), List.of(mobType), ReturnPoint.from(victim.getLocation()), room.bounds(), System.currentTimeMillis(), phase);
    }

    /**
     * Checks run in order and the first failure wins: common checks, list size, each type,
     * cooldown, world.
     */
    private Optional<String> validateKidnap(Player actor, Player victim, List<EntityType> mobTypes) {
        Optional<String> common = validateCommon(actor, victim);
        if (common.isPresent()) return common;
        // An empty list is refused before the size or type checks.
        if (mobTypes.isEmpty()) return Optional.of("choose at least one mob");
        // Duplicates count: with maxMobs 3, [ZOMBIE, ZOMBIE, ZOMBIE, ZOMBIE] is refused with "too
        // many mobs; max is 3".
        if (mobTypes.size() > settings.kidnap().maxMobs()) return Optional.of("too many mobs; max is " + settings.kidnap().maxMobs());
        for (EntityType type : mobTypes) {
            // Each type must be in the kidnap allowlist, spawnable and a living entity; the first
            // type that fails is named in the reason.
            if (!settings.kidnap().allowedMobs().contains(type) || !type.isSpawnable() || !type.isAlive()) {
                return Optional.of("mob is not allowed: " + type.name().toLowerCase(Locale.ROOT));
            }
        }
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) {
            long remaining = cooldowns.remainingMillis(actor.getUniqueId());
            // Remaining time is rounded up to seconds: 2500 ms gives "cooldown:3".
            if (remaining > 0L) return Optional.of("cooldown:" + ((remaining + 999L) / 1000L));
        }
        if (victim.getLocation().getWorld() == null) return Optional.of("target location has no world");
        return Optional.empty();
    }

    /**
     * The judge is checked before the guard, so if both are disallowed only the judge is reported.
     * The same type may fill both roles.
     */
    private Optional<String> validateTrial(Player actor, Player victim, EntityType judgeType, EntityType guardType) {
        Optional<String> common = validateCommon(actor, victim);
        if (common.isPresent()) return common;
        if (!settings.trial().allowedMobs().contains(judgeType) || !judgeType.isSpawnable() || !judgeType.isAlive()) {
            return Optional.of("judge mob is not allowed: " + judgeType.name().toLowerCase(Locale.ROOT));
        }
        if (!settings.trial().allowedMobs().contains(guardType) || !guardType.isSpawnable() || !guardType.isAlive()) {
            return Optional.of("guard mob is not allowed: " + guardType.name().toLowerCase(Locale.ROOT));
        }
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) {
            long remaining = cooldowns.remainingMillis(actor.getUniqueId(), "trial");
            if (remaining > 0L) return Optional.of("cooldown:" + ((remaining + 999L) / 1000L));
        }
        return Optional.empty();
    }

    /**
     * Same rules as trial: the mourner is checked before the priest, then the "funeral" cooldown.
     */
    private Optional<String> validateFuneral(Player actor, Player victim, EntityType mournerType, EntityType priestType) {
        Optional<String> common = validateCommon(actor, victim);
        if (common.isPresent()) return common;
        if (!settings.funeral().allowedMobs().contains(mournerType) || !mournerType.isSpawnable() || !mournerType.isAlive()) {
            return Optional.of("mourner mob is not allowed: " + mournerType.name().toLowerCase(Locale.ROOT));
        }
        if (!settings.funeral().allowedMobs().contains(priestType) || !priestType.isSpawnable() || !priestType.isAlive()) {
            return Optional.of("priest mob is not allowed: " + priestType.name().toLowerCase(Locale.ROOT));
        }
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) {
            long remaining = cooldowns.remainingMillis(actor.getUniqueId(), "funeral");
            if (remaining > 0L) return Optional.of("cooldown:" + ((remaining + 999L) / 1000L));
        }
        return Optional.empty();
    }

    /**
     * Checks the alien type against the abduction allowlist, then the "abduction" cooldown.
     */
    private Optional<String> validateAbduction(Player actor, Player victim, EntityType alienType) {
        Optional<String> common = validateCommon(actor, victim);
        if (common.isPresent()) return common;
        if (!settings.abduction().allowedMobs().contains(alienType) || !alienType.isSpawnable() || !alienType.isAlive()) {
            return Optional.of("alien mob is not allowed: " + alienType.name().toLowerCase(Locale.ROOT));
        }
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) {
            long remaining = cooldowns.remainingMillis(actor.getUniqueId(), "abduction");
            if (remaining > 0L) return Optional.of("cooldown:" + ((remaining + 999L) / 1000L));
        }
        return Optional.empty();
    }

    /**
     * Each of these wrappers passes its prank's allowlist, the prank id used as the cooldown key,
     * and the role word used in denial messages.
     */
    private Optional<String> validateGameShow(Player actor, Player victim, EntityType hostType) {
        return validateSingleMobPrank(actor, victim, hostType, settings.gameshow().allowedMobs(), "gameshow", "host");
    }

    private Optional<String> validateMeteor(Player actor, Player victim, EntityType reporterType) {
        return validateSingleMobPrank(actor, victim, reporterType, settings.meteor().allowedReporterMobs(), "meteor", "reporter");
    }

    private Optional<String> validateHaunted(Player actor, Player victim, EntityType ghostType) {
        return validateSingleMobPrank(actor, victim, ghostType, settings.haunted().allowedGhostMobs(), "haunted", "ghost");
    }

    private Optional<String> validateShrinkRay(Player actor, Player victim, EntityType scientistType) {
        return validateSingleMobPrank(actor, victim, scientistType, settings.shrinkray().allowedScientistMobs(), "shrinkray", "scientist");
    }

    private Optional<String> validateCookoff(Player actor, Player victim, EntityType chefType) {
        return validateSingleMobPrank(actor, victim, chefType, settings.cookoff().allowedChefMobs(), "cookoff", "chef");
    }

    private Optional<String> validateExecution(Player actor, Player victim, EntityType executionerType) {
        return validateSingleMobPrank(actor, victim, executionerType, settings.execution().allowedExecutionerMobs(), "execution", "executioner");
    }

    private Optional<String> validateHeist(Player actor, Player victim, EntityType robberType) {
        return validateSingleMobPrank(actor, victim, robberType, settings.heist().allowedRobberMobs(), "heist", "robber");
    }

    private Optional<String> validatePirate(Player actor, Player victim, EntityType captainType) {
        return validateSingleMobPrank(actor, victim, captainType, settings.pirate().allowedCaptainMobs(), "pirate", "captain");
    }

    private Optional<String> validateMuseum(Player actor, Player victim, EntityType curatorType) {
        return validateSingleMobPrank(actor, victim, curatorType, settings.museum().allowedCuratorMobs(), "museum", "curator");
    }

    private Optional<String> validateCircus(Player actor, Player victim, EntityType ringmasterType) {
        return validateSingleMobPrank(actor, victim, ringmasterType, settings.circus().allowedRingmasterMobs(), "circus", "ringmaster");
    }

    private Optional<String> validateDetention(Player actor, Player victim, EntityType teacherType) {
        return validateSingleMobPrank(actor, victim, teacherType, settings.detention().allowedTeacherMobs(), "detention", "teacher");
    }

    private Optional<String> validateFactory(Player actor, Player victim, EntityType foremanType) {
        return validateSingleMobPrank(actor, victim, foremanType, settings.factory().allowedForemanMobs(), "factory", "foreman");
    }

    private Optional<String> validateCarWash(Player actor, Player victim, EntityType type) {
        return validateSingleMobPrank(actor, victim, type, settings.carwash().allowedAttendantMobs(), "carwash", "attendant");
    }

    private Optional<String> validateClawMachine(Player actor, Player victim, EntityType type) {
        return validateSingleMobPrank(actor, victim, type, settings.clawmachine().allowedOperatorMobs(), "clawmachine", "operator");
    }

    private Optional<String> validateBowling(Player actor, Player victim, EntityType type) {
        return validateSingleMobPrank(actor, victim, type, settings.bowling().allowedBowlerMobs(), "bowling", "bowler");
    }

    private Optional<String> validateDentist(Player actor, Player victim, EntityType type) {
        return validateSingleMobPrank(actor, victim, type, settings.dentist().allowedDentistMobs(), "dentist", "dentist");
    }

    private Optional<String> validatePhotoshoot(Player actor, Player victim, EntityType type) {
        return validateSingleMobPrank(actor, victim, type, settings.photoshoot().allowedPhotographerMobs(), "photoshoot", "photographer");
    }

    private Optional<String> validateWrestling(Player actor, Player victim, EntityType type) {
        return validateSingleMobPrank(actor, victim, type, settings.wrestling().allowedWrestlerMobs(), "wrestling", "wrestler");
    }

    /**
     * Shared check for single-mob pranks. It runs the common checks, then the type against
     * allowedMobs (which must also be spawnable and alive), then the cooldown under prankId,
     * skipped for bypass holders.
     */
    private Optional<String> validateSingleMobPrank(Player actor, Player victim, EntityType mobType, Set<EntityType> allowedMobs, String prankId, String role) {
        Optional<String> common = validateCommon(actor, victim);
        if (common.isPresent()) return common;
        // For example role "host" with a type outside the list gives "host mob is not allowed:
        // zombie".
        if (!allowedMobs.contains(mobType) || !mobType.isSpawnable() || !mobType.isAlive()) return Optional.of(role + " mob is not allowed: " + mobType.name().toLowerCase(Locale.ROOT));
        if (!PrankAccess.has(actor, "justaprankbro.bypass.cooldown")) {
            long remaining = cooldowns.remainingMillis(actor.getUniqueId(), prankId);
            if (remaining > 0L) return Optional.of("cooldown:" + ((remaining + 999L) / 1000L));
        }
        return Optional.empty();
    }

    /**
     * Checks run in order and the first failure is returned. The plugin must be enabled,
     * self-targeting needs permission, and there must be capacity. The victim must not already be
     * in a scene and must be in an allowed world. The victim must not be dead, in creative or in
     * spectator mode when those skips are on, and must not be opted out or exempt unless the actor
     * can bypass; finally the location needs a world.
     */
    private Optional<String> validateCommon(Player actor, Player victim) {
        if (!settings.enabled()) return Optional.of("plugin disabled");
        // Targeting yourself is allowed with justaprankbro.prank.self; every other check, cooldown
        // included, still applies.
        if (actor.getUniqueId().equals(victim.getUniqueId()) && !PrankAccess.has(actor, "justaprankbro.prank.self")) return Optional.of("you cannot target yourself");
        // With maxActiveScenes 3 and three sessions stored, a new prank is refused even if all
        // three victims are offline and waiting.
        if (activeSessions.size() >= settings.safety().maxActiveScenes()) return Optional.of("too many active scenes");
        // Checked after capacity, so when both apply the capacity reason is the one reported.
        if (activeSessions.containsKey(victim.getUniqueId())) return Optional.of("target is already in a prank scene");
        if (!settings.worldAllowed(victim.getWorld().getName())) return Optional.of("target world is disabled");
        if (settings.safety().skipDead() && victim.isDead()) return Optional.of("target is dead");
        if (settings.safety().skipCreative() && victim.getGameMode() == GameMode.CREATIVE) return Optional.of("target is in creative mode");
        if (settings.safety().skipSpectator() && victim.getGameMode() == GameMode.SPECTATOR) return Optional.of("target is in spectator mode");
        // The bypass lifts only the opt-out and exempt-permission checks; dead, creative,
        // spectator and world checks still apply.
        boolean bypassExempt = PrankAccess.has(actor, "justaprankbro.bypass.exempt");
        if (!bypassExempt && optedOut.contains(victim.getUniqueId())) return Optional.of("target opted out");
        if (!bypassExempt && victim.hasPermission("justaprankbro.exempt")) return Optional.of("target is exempt");
        if (victim.getLocation().getWorld() == null) return Optional.of("target location has no world");
        return Optional.empty();
    }

    /**
     * Sends the victim back and restores their condition. It does not change the session's phase
     * or its place in activeSessions.
     */
    private void returnVictim(PrankSession session, Player victim) {
        // Falls back to the first world's spawn when no safe spot near the return point is found.
        Location target = LocationSafety.safeReturnLocation(session.returnPoint(), settings.safety().returnSearchRadius()).orElseGet(() -> Bukkit.getWorlds().get(0).getSpawnLocation());
        victim.teleport(target);
        // Clears fall distance built up during the scene so it is not applied as damage after the
        // teleport.
        victim.setFallDistance(0.0F);
        healAndFeed(victim);
    }

    /**
     * Sets full health from maxHealth, food and saturation to 20, and exhaustion, fire and fall
     * distance to zero. Only blindness, slowness, darkness and levitation are removed; other
     * potion effects stay.
     */
    private void healAndFeed(Player victim) {
        victim.setHealth(maxHealth(victim));
        victim.setFoodLevel(20);
        victim.setSaturation(20.0F);
        victim.setExhaustion(0.0F);
        victim.setFireTicks(0);
        victim.setFallDistance(0.0F);
        victim.removePotionEffect(PotionEffectType.BLINDNESS);
        victim.removePotionEffect(PotionEffectType.SLOWNESS);
        victim.removePotionEffect(PotionEffectType.DARKNESS);
        victim.removePotionEffect(PotionEffectType.LEVITATION);
    }

    /**
     * Replaces in-memory state with what the store returns. Each collection is cleared first so
     * nothing from before survives. Restored sessions have no running scene or tasks; they stay in
     * the map until recoverIfNeeded or panic ends them.
     */
    private void restoreState() {
        PrankStateStore.State state = stateStore.load();
        optedOut.clear();
        optedOut.addAll(state.optOuts());
        cooldowns.replaceWith(state.cooldowns());
        activeSessions.clear();
        activeSessions.putAll(state.sessions());
    }

    /**
     * Writes the whole current state each time: all opt-outs, a snapshot of cooldowns and every
     * session still in the map.
     */
    private void saveState() {
        stateStore.save(optedOut, cooldowns.snapshot(), activeSessions.values());
    }

    /**
     * Logs one INFO line per event, for example "audit prank=kidnap actor=Name/<uuid>
     * victim=Other/<uuid> result=denied:target opted out".
     */
    private void audit(UUID actorId, String actorName, UUID victimId, String victimName, String prank, String result) {
        plugin.getLogger().info("audit prank=" + prank + " actor=" + actorName + "/" + actorId + " victim=" + victimName + "/" + victimId + " result=" + result);
    }

    /**
     * Lowercases and sorts the names and returns the list's text form, keeping duplicates;
     * [ZOMBIE, HUSK] gives "[husk, zombie]".
     */
    private static String mobList(List<EntityType> mobTypes) {
        return mobTypes.stream().map(type -> type.name().toLowerCase(Locale.ROOT)).sorted(String.CASE_INSENSITIVE_ORDER).toList().toString();
    }
}
