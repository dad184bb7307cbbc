/*
 * Spawns, restores and runs mobs that act as a player's bodyguards, and handles dismissing,
 * recalling, renaming and healing them. Spawn and restore pass the request through
 * effectiveSpawnRequest, configure the mob, register a BodyguardRecord in the registry and, for
 * the fake-player appearance, pair the hidden controller mob with a visual through
 * fakePlayerBridge. tick() advances controllerTick, prunes stale state, then runs tickBodyguard
 * for each guard of every online owner, choosing one action among teleporting, water handling,
 * repositioning, combat and following. Damage and targeting handlers fill threatTracker and
 * killCreditTracker, and handleEntityDeath reads both to announce a guard's protective kill.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Sittable;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Wolf;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public final class BodyguardService {
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();
    /**
     * Search rings in blocks, tried from the centre outward by safeDryLocationNear; a ring larger
     * than the caller's maximum radius is skipped.
     */
    private static final double[] SAFE_LOCATION_RADII = {0.0, 1.0, 2.0, 3.0, 4.0};
    /**
     * Angles in degrees tried on each ring, alternating either side of 0 and ending at 180; at
     * radius 0 every angle gives the centre itself.
     */
    private static final double[] SAFE_LOCATION_ANGLES = {0.0, 45.0, -45.0, 90.0, -90.0, 135.0, -135.0, 180.0};

    private final BodyguardPlugin plugin;
    private final BodyguardRegistry registry;
    /**
     * Shared with the event handlers: threatTracker holds recent attackers of owners and
     * killCreditTracker links damaged entities to the guard that hit them, and handleEntityDeath
     * needs an entry in both before it announces anything.
     */
    private final RecentThreatTracker threatTracker;
    private final GuardKillCreditTracker killCreditTracker;
    private final HostileMobClassifier hostileMobClassifier;
    private final FollowPositionPlanner followPositionPlanner;
    private final AccoladesBridge accoladesBridge;
    private final FakePlayerBridge fakePlayerBridge;
    /**
     * Counts tick() calls made while the plugin is enabled; every guard compares this one counter
     * with the retarget interval, so all guards retarget on the same ticks.
     */
    private long controllerTick;

    public BodyguardService(
            BodyguardPlugin plugin,
            BodyguardRegistry registry,
            RecentThreatTracker threatTracker,
            GuardKillCreditTracker killCreditTracker,
            HostileMobClassifier hostileMobClassifier,
            FollowPositionPlanner followPositionPlanner,
            AccoladesBridge accoladesBridge,
            FakePlayerBridge fakePlayerBridge
    ) {
        this.plugin = plugin;
        this.registry = registry;
        this.threatTracker = threatTracker;
        this.killCreditTracker = killCreditTracker;
        this.hostileMobClassifier = hostileMobClassifier;
        this.followPositionPlanner = followPositionPlanner;
        this.accoladesBridge = accoladesBridge;
        this.fakePlayerBridge = fakePlayerBridge;
    }

    /**
     * Overload for plain mob guards whose display type is the lowercase enum name, so ZOMBIE
     * becomes "zombie"; the other overload still applies every check.
     */
    public Optional<BodyguardRecord> spawn(Player owner, EntityType requestedType, String requestedName) {
        return spawn(owner, new BodyguardSpawnRequest(
                requestedType,
                BodyguardAppearance.MOB,
                requestedType.name().toLowerCase(Locale.ROOT)
        ), requestedName);
    }

    /**
     * Returns empty without spawning when the plugin is disabled, the owner's world is not
     * allowed, effectiveSpawnRequest rejects the request, or the owner already has
     * maxBodyguardsPerPlayer guards; with a limit of 3 and three registered guards, a fourth
     * request yields empty.
     */
    public Optional<BodyguardRecord> spawn(Player owner, BodyguardSpawnRequest request, String requestedName) {
        BodyguardSettings settings = plugin.settings();
        Optional<BodyguardSpawnRequest> effectiveRequest = effectiveSpawnRequest(request, settings);
        if (!settings.enabled()
                || !settings.worldAllowed(owner.getWorld().getName())
                || effectiveRequest.isEmpty()
                || registry.ownedBy(owner.getUniqueId()).size() >= settings.maxBodyguardsPerPlayer()) {
            return Optional.empty();
        }

        BodyguardSpawnRequest spawnRequest = effectiveRequest.orElseThrow();
        // Spawns at formation slot 0 of 1 near the owner using the controller type, which is what
        // moves and fights even when the player sees a fake-player visual instead.
        Entity spawnedEntity = owner.getWorld().spawnEntity(spawnLocation(owner), spawnRequest.controllerType());
        // Only a Mob can pathfind and hold a target, so any other spawned entity is removed at
        // once rather than left unmanaged.
        if (!(spawnedEntity instanceof Mob mob)) {
            spawnedEntity.remove();
            return Optional.empty();
        }

        String name = formatName(owner, requestedName);
        configureMob(owner, mob, name, settings);
        BodyguardRecord record = new BodyguardRecord(
                mob.getUniqueId(),
                owner.getUniqueId(),
                owner.getName(),
                spawnRequest.controllerType(),
                spawnRequest.appearance(),
                spawnRequest.displayType(),
                name,
                settings.defaultMode()
        );
        registry.register(mob, record);
        // The fake-player controller is set up after configureMob, so its hiding step clears the
        // equipment and name visibility that the base configuration has just applied.
        if (spawnRequest.fakePlayer()) {
            configureFakePlayerController(mob, settings);
            ensureFakePlayerVisual(record, mob);
        }
        // Adds the record to the plugin's remembered set and requests a save.
        plugin.rememberBodyguard(record);
        plugin.requestBodyguardSave();
        return Optional.of(record);
    }

    /**
     * Rebuilds a guard from a snapshot for an online owner. Unlike spawn, it checks no per-player
     * limit and requests no save.
     */
    public Optional<BodyguardRecord> restoreStored(Player owner, BodyguardSnapshot snapshot) {
        BodyguardSettings settings = plugin.settings();
        if (!settings.enabled() || !settings.worldAllowed(owner.getWorld().getName())) {
            return Optional.empty();
        }

        BodyguardSpawnRequest storedRequest = new BodyguardSpawnRequest(
                snapshot.type(),
                snapshot.appearance(),
                snapshot.displayType()
        );
        Optional<BodyguardSpawnRequest> effectiveRequest = effectiveSpawnRequest(storedRequest, settings);
        if (effectiveRequest.isEmpty()) {
            return Optional.empty();
        }

        // A still-loaded, valid mob with the stored UUID is adopted instead of spawning a
        // duplicate; it keeps its real entity type, while appearance, display type, name and mode
        // come from the snapshot rather than from the effective request.
        Entity existingEntity = plugin.getServer().getEntity(snapshot.entityId());
        if (existingEntity instanceof Mob existingMob && existingMob.isValid()) {
            BodyguardRecord record = new BodyguardRecord(
                    existingMob.getUniqueId(),
                    owner.getUniqueId(),
                    owner.getName(),
                    existingMob.getType(),
                    snapshot.appearance(),
                    snapshot.displayType(),
                    snapshot.name(),
                    snapshot.mode()
            );
            // Reapplies the current settings, name, health and equipment to the adopted mob, plus
            // the fake-player setup when the snapshot's appearance asks for it.
            prepareStoredMob(record, existingMob);
            registry.register(existingMob, record);
            return Optional.of(record);
        }

        // No live entity exists, so a fresh controller is spawned from the effective request,
        // which may have turned a fake-player snapshot into a plain mob appearance.
        BodyguardSpawnRequest spawnRequest = effectiveRequest.orElseThrow();
        Entity spawnedEntity = owner.getWorld().spawnEntity(spawnLocation(owner), spawnRequest.controllerType());
        if (!(spawnedEntity instanceof Mob mob)) {
            spawnedEntity.remove();
            return Optional.empty();
        }

        configureMob(owner, mob, snapshot.name(), settings);
        BodyguardRecord record = new BodyguardRecord(
                mob.getUniqueId(),
                owner.getUniqueId(),
                owner.getName(),
                spawnRequest.controllerType(),
                spawnRequest.appearance(),
                spawnRequest.displayType(),
                snapshot.name(),
                snapshot.mode()
        );
        registry.register(mob, record);
        if (spawnRequest.fakePlayer()) {
            configureFakePlayerController(mob, settings);
            ensureFakePlayerVisual(record, mob);
        }
        return Optional.of(record);
    }

    /**
     * Applies the base configuration to a mob that already has a record. Owner binding happens
     * only when the owner is online; for an offline owner the taming and similar flags are left as
     * they are.
     */
    public void prepareStoredMob(BodyguardRecord record, Mob mob) {
        BodyguardSettings settings = plugin.settings();
        configureBaseMob(mob, record.name(), settings);
        Player owner = plugin.getServer().getPlayer(record.ownerId());
        if (owner != null) {
            bindOwner(owner, mob);
        }
        if (record.appearance() == BodyguardAppearance.FAKE_PLAYER) {
            configureFakePlayerController(mob, settings);
            ensureFakePlayerVisual(record, mob);
        }
    }

    /**
     * Removes every guard of the owner for good. Visuals and remembered entries are dropped per
     * record from the list fetched before registry.removeOwnedBy runs, and the count returned is
     * whatever that call reports. Threat and kill-credit state for the owner is cleared as well.
     */
    public int dismiss(Player owner) {
        List<BodyguardRecord> records = registry.ownedBy(owner.getUniqueId());
        for (BodyguardRecord record : records) {
            if (record.appearance() == BodyguardAppearance.FAKE_PLAYER) {
                fakePlayerBridge.remove(record.entityId());
            }
            plugin.forgetBodyguard(record.entityId());
        }
        int removed = registry.removeOwnedBy(owner.getUniqueId(), true);
        threatTracker.removeOwner(owner.getUniqueId());
        killCreditTracker.removeOwner(owner.getUniqueId());
        plugin.requestBodyguardSave();
        return removed;
    }

    /**
     * Dismisses one guard only if the caller owns it, and otherwise returns false with no side
     * effects. The mob is removed from the world if the registry still holds it, then its registry
     * entry, kill credits and remembered entry are dropped.
     */
    public boolean dismiss(Player owner, BodyguardRecord record) {
        if (!record.ownerId().equals(owner.getUniqueId())) {
            return false;
        }
        if (record.appearance() == BodyguardAppearance.FAKE_PLAYER) {
            fakePlayerBridge.remove(record.entityId());
        }
        registry.mob(record.entityId()).ifPresent(Entity::remove);
        registry.remove(record.entityId());
        killCreditTracker.removeGuard(record.entityId());
        plugin.forgetBodyguard(record.entityId());
        plugin.requestBodyguardSave();
        return true;
    }

    /**
     * Takes all of the owner's guards out of the world. With preserve true each record is
     * remembered, with the extra true flag, before removal; with false it is forgotten. A save is
     * requested only when at least one guard was removed.
     */
    public int despawnForOwner(Player owner, boolean preserve) {
        int removed = 0;
        for (BodyguardRecord record : registry.ownedBy(owner.getUniqueId())) {
            if (preserve) {
                plugin.rememberBodyguard(record, true);
            } else {
                plugin.forgetBodyguard(record.entityId());
            }
            if (record.appearance() == BodyguardAppearance.FAKE_PLAYER) {
                fakePlayerBridge.remove(record.entityId());
            }
            registry.mob(record.entityId()).ifPresent(Entity::remove);
            registry.remove(record.entityId());
            killCreditTracker.removeGuard(record.entityId());
            removed++;
        }
        threatTracker.removeOwner(owner.getUniqueId());
        killCreditTracker.removeOwner(owner.getUniqueId());
        if (removed > 0) {
            plugin.requestBodyguardSave();
        }
        return removed;
    }

    /**
     * Teleports each loaded guard to formation slot 0 near the owner and moves its fake-player
     * visual with it; records whose mob is not loaded are skipped and not counted.
     */
    public int recall(Player owner) {
        int recalled = 0;
        for (BodyguardRecord record : registry.ownedBy(owner.getUniqueId())) {
            Optional<Mob> mob = registry.mob(record.entityId());
            if (mob.isEmpty()) {
                continue;
            }
            mob.orElseThrow().teleport(spawnLocation(owner), PlayerTeleportEvent.TeleportCause.PLUGIN);
            syncFakePlayerVisual(record, mob.orElseThrow());
            recalled++;
        }
        return recalled;
    }

    /**
     * Single-guard recall; returns false when the caller is not the owner or the mob is not
     * loaded.
     */
    public boolean recall(Player owner, BodyguardRecord record) {
        if (!record.ownerId().equals(owner.getUniqueId())) {
            return false;
        }
        Optional<Mob> mob = registry.mob(record.entityId());
        if (mob.isEmpty()) {
            return false;
        }
        mob.orElseThrow().teleport(spawnLocation(owner), PlayerTeleportEvent.TeleportCause.PLUGIN);
        syncFakePlayerVisual(record, mob.orElseThrow());
        return true;
    }

    /**
     * Applies the mode to all the owner's guards. PASSIVE and STAY also clear the current target,
     * because tickBodyguard still engages any valid target of a PASSIVE guard; other modes keep
     * their target.
     */
    public int setMode(Player owner, BodyguardMode mode) {
        int changed = 0;
        for (BodyguardRecord record : registry.ownedBy(owner.getUniqueId())) {
            registry.updateMode(record, mode);
            plugin.rememberBodyguard(record);
            registry.mob(record.entityId()).ifPresent(mob -> {
                if (mode == BodyguardMode.PASSIVE || mode == BodyguardMode.STAY) {
                    mob.setTarget(null);
                }
            });
            changed++;
        }
        if (changed > 0) {
            plugin.requestBodyguardSave();
        }
        return changed;
    }

    /**
     * Single-guard form of setMode, with the same target clearing; a foreign record returns false
     * and triggers no save.
     */
    public boolean setMode(Player owner, BodyguardRecord record, BodyguardMode mode) {
        if (!record.ownerId().equals(owner.getUniqueId())) {
            return false;
        }
        registry.updateMode(record, mode);
        plugin.rememberBodyguard(record);
        registry.mob(record.entityId()).ifPresent(mob -> {
            if (mode == BodyguardMode.PASSIVE || mode == BodyguardMode.STAY) {
                mob.setTarget(null);
            }
        });
        plugin.requestBodyguardSave();
        return true;
    }

    /**
     * Rejects blank names outright, whereas formatName would fall back to the default. A
     * fake-player visual is removed and ensureFakePlayerVisual called again for the record, but
     * only while the mob is loaded.
     */
    public boolean rename(Player owner, BodyguardRecord record, String requestedName) {
        if (!record.ownerId().equals(owner.getUniqueId()) || requestedName == null || requestedName.isBlank()) {
            return false;
        }
        String name = formatName(owner, requestedName);
        registry.updateName(record, name);
        registry.mob(record.entityId()).ifPresent(mob -> {
            if (record.appearance() == BodyguardAppearance.FAKE_PLAYER) {
                fakePlayerBridge.remove(record.entityId());
                ensureFakePlayerVisual(record, mob);
            }
        });
        plugin.rememberBodyguard(record);
        plugin.requestBodyguardSave();
        return true;
    }

    /**
     * Counts only guards actually healed; unloaded mobs are skipped by the single-record overload.
     */
    public int heal(Player owner) {
        int healed = 0;
        for (BodyguardRecord record : registry.ownedBy(owner.getUniqueId())) {
            if (heal(owner, record)) {
                healed++;
            }
        }
        return healed;
    }

    /**
     * Returns false for a foreign record or an unloaded mob; otherwise restores the mob through
     * healMob.
     */
    public boolean heal(Player owner, BodyguardRecord record) {
        if (!record.ownerId().equals(owner.getUniqueId())) {
            return false;
        }
        Optional<Mob> mob = registry.mob(record.entityId());
        if (mob.isEmpty()) {
            return false;
        }
        healMob(mob.orElseThrow());
        return true;
    }

    /**
     * Does nothing while the plugin is disabled. Fake-player visuals whose controller mob is gone
     * are removed before registry.pruneInvalid runs, while those records can still be listed; the
     * trackers are cleaned, and then each online owner's guards are ticked.
     */
    public void tick() {
        BodyguardSettings settings = plugin.settings();
        if (!settings.enabled()) {
            return;
        }
        controllerTick++;
        for (BodyguardRecord record : registry.allRecords()) {
            if (record.appearance() == BodyguardAppearance.FAKE_PLAYER && registry.mob(record.entityId()).isEmpty()) {
                fakePlayerBridge.remove(record.entityId());
            }
        }
        registry.pruneInvalid();
        threatTracker.cleanup();
        killCreditTracker.cleanup();

        for (Player owner : plugin.getServer().getOnlinePlayers()) {
            List<BodyguardRecord> records = registry.ownedBy(owner.getUniqueId());
            // Index and count give each guard its own formation slot; three guards get indices 0,
            // 1 and 2 of 3. The effectively final copies are needed for the lambda.
            for (int index = 0; index < records.size(); index++) {
                BodyguardRecord record = records.get(index);
                int guardIndex = index;
                int guardCount = records.size();
                registry.mob(record.entityId()).ifPresent(mob -> tickBodyguard(owner, mob, record, guardIndex, guardCount));
            }
        }
    }

    /**
     * Receives the final damage an owner took. Hits below minimumFinalDamage, self-inflicted hits
     * (including the owner's own projectiles, which resolve to the shooter) and hits from any
     * bodyguard are ignored. A qualifying attacker is logged as a RecentThreat carrying
     * isCritical's flag, and the active guards are sent at it.
     */
    public void recordOwnerDamage(Player owner, Entity rawAttacker, double finalDamage) {
        BodyguardSettings settings = plugin.settings();
        if (!settings.enabled()
                || finalDamage < settings.minimumFinalDamage()
                || !settings.worldAllowed(owner.getWorld().getName())) {
            return;
        }
        Entity responsible = resolveResponsibleEntity(rawAttacker);
        if (responsible.getUniqueId().equals(owner.getUniqueId()) || registry.isBodyguard(responsible)) {
            return;
        }
        // Only entities the guards may attack are recorded, so handleEntityDeath can later pair a
        // kill credit with this threat.
        if (!canTargetOwnerThreat(responsible, owner, settings)) {
            return;
        }
        boolean critical = isCritical(owner, finalDamage, settings);
        threatTracker.record(new RecentThreat(
                responsible.getUniqueId(),
                displayName(responsible),
                formatEntityType(responsible.getType()),
                owner.getUniqueId(),
                owner.getName(),
                critical,
                System.currentTimeMillis()
        ));
        targetGuardsAt(owner, responsible);
    }

    /**
     * Reacts to an entity targeting the owner before any damage lands. Nothing goes into
     * threatTracker here, so a kill that follows only a targeting event finds no threat and gets
     * no accolade.
     */
    public void handleOwnerTargeted(Player owner, Entity rawThreat) {
        BodyguardSettings settings = plugin.settings();
        if (!settings.enabled()
                || !settings.combatEnabled()
                || !settings.attackMobsTargetingOwner()
                || !settings.worldAllowed(owner.getWorld().getName())
                || registry.ownedBy(owner.getUniqueId()).isEmpty()) {
            return;
        }
        Entity responsible = resolveResponsibleEntity(rawThreat);
        if (responsible.getUniqueId().equals(owner.getUniqueId())
                || !canTargetOwnerThreat(responsible, owner, settings)) {
            return;
        }
        targetGuardsAt(owner, responsible);
    }

    /**
     * Notes which guard hit which entity so a later death can be credited to that guard and its
     * owner; hits on the guard's own owner are not recorded.
     */
    public void recordGuardDamage(Mob guard, Entity target) {
        Optional<BodyguardRecord> record = registry.record(guard);
        if (record.isEmpty() || target.getUniqueId().equals(record.orElseThrow().ownerId())) {
            return;
        }
        killCreditTracker.record(target.getUniqueId(), guard.getUniqueId(), record.orElseThrow().ownerId());
    }

    /**
     * Refills air to the maximum; tickBodyguard calls this on every pass for each guard.
     */
    public void refreshAir(LivingEntity entity) {
        entity.setRemainingAir(entity.getMaximumAir());
    }

    /**
     * Makes a guard retaliate against whoever hurt it. PASSIVE and STAY guards never retaliate
     * here; projectiles resolve to their shooter, and the attacker must be living, pass canTarget
     * and not be the guard's owner.
     */
    public void targetGuardAt(Mob guard, Entity rawAttacker) {
        Optional<BodyguardRecord> record = registry.record(guard);
        if (record.isEmpty()
                || record.orElseThrow().mode() == BodyguardMode.PASSIVE
                || record.orElseThrow().mode() == BodyguardMode.STAY) {
            return;
        }
        Entity attacker = resolveResponsibleEntity(rawAttacker);
        if (attacker instanceof LivingEntity livingAttacker
                && canTarget(attacker, plugin.settings())
                && !attacker.getUniqueId().equals(record.orElseThrow().ownerId())) {
            guard.setTarget(livingAttacker);
        }
    }

    /**
     * A dead guard is dropped from the bridge, registry, kill credits and remembered set, and the
     * method stops. For any other entity the kill credit is read first because it supplies the
     * owner id needed to look up the threat; only when both exist and the credited guard is still
     * registered is an accolade tried, with the plain message as fallback when accolades are off
     * or the announcement reports failure.
     */
    public void handleEntityDeath(LivingEntity deadEntity) {
        Optional<BodyguardRecord> deadGuard = registry.record(deadEntity);
        if (deadGuard.isPresent()) {
            if (deadGuard.orElseThrow().appearance() == BodyguardAppearance.FAKE_PLAYER) {
                fakePlayerBridge.remove(deadGuard.orElseThrow().entityId());
            }
            registry.remove(deadEntity.getUniqueId());
            killCreditTracker.removeGuard(deadEntity.getUniqueId());
            plugin.forgetBodyguard(deadEntity.getUniqueId());
            plugin.requestBodyguardSave();
            return;
        }

        Optional<GuardKillCredit> credit = killCreditTracker.consume(deadEntity.getUniqueId());
        if (credit.isEmpty()) {
            return;
        }
        Optional<RecentThreat> threat = threatTracker.consume(deadEntity.getUniqueId(), credit.orElseThrow().ownerId());
        if (threat.isEmpty()) {
            return;
        }
        Optional<BodyguardRecord> guard = registry.record(credit.orElseThrow().guardId());
        if (guard.isEmpty()) {
            return;
        }

        BodyguardSettings settings = plugin.settings();
        boolean announced = false;
        if (settings.accoladesEnabled()) {
            announced = accoladesBridge.announce(
                    threat.orElseThrow(),
                    guard.orElseThrow(),
                    List.of(threat.orElseThrow().ownerId())
            );
        }
        if (!announced && settings.accoladesFallbackMessageIfUnavailable()) {
            sendFallback(threat.orElseThrow(), guard.orElseThrow(), settings);
        }
    }

    /**
     * True when either entity is the other's guard owner, or both are guards of the same owner;
     * unrelated entities and guards of different owners are not friendly.
     */
    public boolean isFriendlyPair(Entity first, Entity second) {
        Optional<BodyguardRecord> firstRecord = registry.record(first);
        Optional<BodyguardRecord> secondRecord = registry.record(second);
        if (firstRecord.isPresent() && second.getUniqueId().equals(firstRecord.orElseThrow().ownerId())) {
            return true;
        }
        if (secondRecord.isPresent() && first.getUniqueId().equals(secondRecord.orElseThrow().ownerId())) {
            return true;
        }
        return firstRecord.isPresent()
                && secondRecord.isPresent()
                && firstRecord.orElseThrow().ownerId().equals(secondRecord.orElseThrow().ownerId());
    }

    /**
     * Normalises the input, so " wither-skeleton " becomes WITHER_SKELETON. Null or blank input
     * gives empty, unknown names are caught from valueOf's IllegalArgumentException, and the type
     * must also be in allowedTypes.
     */
    public Optional<EntityType> parseAllowedType(String rawType) {
        String normalized = rawType == null ? "" : rawType.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        if (normalized.isEmpty()) {
            return Optional.empty();
        }
        try {
            EntityType type = EntityType.valueOf(normalized);
            return plugin.settings().allowedTypes().contains(type) ? Optional.of(type) : Optional.empty();
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * PLAYER, FAKE_PLAYER and NPC all map to a fake-player request backed by the configured
     * controller type; allowedTypes is not checked here but later in effectiveSpawnRequest. Any
     * other text goes through parseAllowedType.
     */
    public Optional<BodyguardSpawnRequest> parseSpawnRequest(String rawType) {
        String normalized = rawType == null ? "" : rawType.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        if (normalized.equals("PLAYER") || normalized.equals("FAKE_PLAYER") || normalized.equals("NPC")) {
            BodyguardSettings settings = plugin.settings();
            if (!settings.fakePlayersEnabled()) {
                return Optional.empty();
            }
            return Optional.of(new BodyguardSpawnRequest(
                    settings.fakePlayerControllerType(),
                    BodyguardAppearance.FAKE_PLAYER,
                    "fake_player"
            ));
        }

        return parseAllowedType(rawType).map(type -> new BodyguardSpawnRequest(
                type,
                BodyguardAppearance.MOB,
                type.name().toLowerCase(Locale.ROOT)
        ));
    }

    /**
     * Since && binds tighter than ||, this reads: a fake-player request and either fake players
     * disabled, or the bridge missing while the NPC plugin is required and fallback is off.
     */
    public boolean fakePlayerUnavailable(BodyguardSpawnRequest request) {
        return request.fakePlayer()
                && (!plugin.settings().fakePlayersEnabled()
                || !fakePlayerBridge.available()
                && plugin.settings().requireNpcsPluginForFakePlayers()
                && !plugin.settings().fakePlayerFallbackToMobController());
    }

    /**
     * Follows projectile shooters recursively, then one level of tame ownership: an arrow resolves
     * to the skeleton that shot it, and a player's wolf resolves to the player. A projectile with
     * a non-entity shooter, such as a dispenser, resolves to the projectile itself.
     */
    public Entity resolveResponsibleEntity(Entity damager) {
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooterEntity) {
            return resolveResponsibleEntity(shooterEntity);
        }
        if (damager instanceof Tameable tameable && tameable.getOwner() instanceof Entity ownerEntity) {
            return ownerEntity;
        }
        return damager;
    }

    /**
     * Takes one action per guard per call, in priority order, and returns after the first that
     * applies: teleport when too far or in another world, fake-player water following, water
     * rescue, then after optional retargeting a hard reposition, holding still in STAY mode,
     * engaging a target, and finally following the formation slot.
     */
    private void tickBodyguard(Player owner, Mob mob, BodyguardRecord record, int guardIndex, int guardCount) {
        BodyguardSettings settings = plugin.settings();
        if (!settings.worldAllowed(owner.getWorld().getName())) {
            return;
        }

        // Fire and air upkeep run before any early return, so they happen on every pass in an
        // allowed world.
        protectFromSunlight(mob, settings);
        refreshAir(mob);
        // The world check must come first because Location.distanceSquared throws when the worlds
        // differ. With teleportDistance 24, a guard 25 blocks away (625 > 576) is teleported.
        if (!mob.getWorld().equals(owner.getWorld())
                || mob.getLocation().distanceSquared(owner.getLocation()) > square(settings.teleportDistance())) {
            mob.teleport(spawnLocation(owner), PlayerTeleportEvent.TeleportCause.PLUGIN);
            ensureFakePlayerVisual(record, mob);
            return;
        }

        if (followFakePlayerThroughWater(owner, mob, record, settings, guardIndex, guardCount)) {
            return;
        }

        if (rescueFromWater(owner, mob, record, settings)) {
            return;
        }

        // Retargeting runs only when controllerTick is a multiple of the interval, clamped to at
        // least 1; with an interval of 10 it runs on ticks 10, 20 and 30.
        if (settings.combatEnabled()
                && record.mode() != BodyguardMode.PASSIVE
                && record.mode() != BodyguardMode.STAY
                && controllerTick % Math.max(1L, settings.retargetIntervalTicks()) == 0L) {
            selectCombatTarget(owner, mob, record, settings);
        }

        Location desired = safeFollowPosition(owner, settings, guardIndex, guardCount);
        double distanceToOwner = mob.getLocation().distanceSquared(owner.getLocation());
        // The guard is teleported to its slot instead of walking when it crowds the owner or
        // blocks their view, but only when no defendable threat is near and it has no target
        // within forceAttackRange, so a guard in a close fight is not pulled away.
        if (settings.hardRepositionWhenTooClose()
                && !nearbyDefendableThreatExists(owner, record, settings)
                && shouldHardReposition(owner, mob, distanceToOwner, settings)
                && shouldRepositionInsteadOfAttack(mob, settings)) {
            mob.getPathfinder().stopPathfinding();
            mob.teleport(desired, PlayerTeleportEvent.TeleportCause.PLUGIN);
            syncFakePlayerVisual(record, mob);
            return;
        }

        // STAY guards stop here, before target engagement, so this method never moves them toward
        // a target.
        if (record.mode() == BodyguardMode.STAY) {
            mob.getPathfinder().stopPathfinding();
            syncFakePlayerVisual(record, mob);
            return;
        }

        // A PASSIVE guard that still has a valid target engages it in this branch.
        if (mob.getTarget() != null && mob.getTarget().isValid()) {
            engageTarget(owner, mob, mob.getTarget(), settings);
            syncFakePlayerVisual(record, mob);
            return;
        }

        // Walks only when outside the ring between minimumRadius and maximumRadius or more than 1
        // block (squared 1.0) from its slot; otherwise pathfinding stops.
        double distanceToDesired = mob.getLocation().distanceSquared(desired);
        if (distanceToOwner < square(settings.minimumRadius())
                || distanceToOwner > square(settings.maximumRadius())
                || distanceToDesired > 1.0) {
            mob.getPathfinder().moveTo(desired, settings.followSpeed());
        } else {
            mob.getPathfinder().stopPathfinding();
        }
        syncFakePlayerVisual(record, mob);
    }

    /**
     * Entities threatening the owner come before aggressive hunting; when none is found and the
     * mode is not AGGRESSIVE, the existing target is left as it is.
     */
    private void selectCombatTarget(Player owner, Mob mob, BodyguardRecord record, BodyguardSettings settings) {
        if (settings.attackMobsTargetingOwner()) {
            Optional<LivingEntity> ownerThreat = nearbyOwnerThreat(owner, settings);
            if (ownerThreat.isPresent()) {
                mob.setTarget(ownerThreat.orElseThrow());
                return;
            }
        }
        if (record.mode() == BodyguardMode.AGGRESSIVE) {
            selectAggressiveTarget(owner, mob, settings);
        }
    }

    /**
     * CLOSEST_TO_OWNER takes the nearest attackable entity; any other mode first prefers entities
     * already targeting the owner and only then the nearest. When nothing is found the current
     * target is kept.
     */
    private void selectAggressiveTarget(Player owner, Mob mob, BodyguardSettings settings) {
        if (!settings.attackHostileMobs()) {
            return;
        }
        if (settings.aggressiveTargetMode() == AggressiveTargetMode.CLOSEST_TO_OWNER) {
            nearbyThreat(owner, settings, false).ifPresent(mob::setTarget);
            return;
        }

        Optional<LivingEntity> ownerTargetingThreat = nearbyThreat(owner, settings, true);
        if (ownerTargetingThreat.isPresent()) {
            mob.setTarget(ownerTargetingThreat.orElseThrow());
            return;
        }
        nearbyThreat(owner, settings, false).ifPresent(mob::setTarget);
    }

    /**
     * Nearest living entity in the combatTargetRadius box that passes canTargetNearbyThreat and
     * isThreateningOwner. getNearbyEntities searches a box, so its corners reach past the radius.
     */
    private Optional<LivingEntity> nearbyOwnerThreat(Player owner, BodyguardSettings settings) {
        return owner.getNearbyEntities(
                        settings.combatTargetRadius(),
                        settings.combatTargetRadius(),
                        settings.combatTargetRadius()
                ).stream()
                .filter(entity -> entity instanceof LivingEntity)
                .map(LivingEntity.class::cast)
                .filter(entity -> entity.isValid() && !entity.isDead())
                .filter(entity -> entity.getWorld().equals(owner.getWorld()))
                .filter(entity -> canTargetNearbyThreat(entity, owner, settings))
                .filter(entity -> isThreateningOwner(entity, owner, settings))
                .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(owner.getLocation())));
    }

    /**
     * Used by tickBodyguard to suppress hard repositioning whenever an active guard has anything
     * attackable near its owner.
     */
    private boolean nearbyDefendableThreatExists(Player owner, BodyguardRecord record, BodyguardSettings settings) {
        return settings.combatEnabled()
                && record.mode() != BodyguardMode.PASSIVE
                && record.mode() != BodyguardMode.STAY
                && nearbyThreat(owner, settings, false).isPresent();
    }

    /**
     * mustTargetOwner keeps only mobs whose current target is the owner. Ordering uses squared
     * distance to the owner rather than to the guard, so every guard of one owner picks the same
     * entity.
     */
    private Optional<LivingEntity> nearbyThreat(
            Player owner,
            BodyguardSettings settings,
            boolean mustTargetOwner
    ) {
        return owner.getNearbyEntities(
                        settings.combatTargetRadius(),
                        settings.combatTargetRadius(),
                        settings.combatTargetRadius()
                ).stream()
                .filter(entity -> entity instanceof LivingEntity)
                .map(LivingEntity.class::cast)
                .filter(entity -> entity.isValid() && !entity.isDead())
                .filter(entity -> entity.getWorld().equals(owner.getWorld()))
                .filter(entity -> canTargetNearbyThreat(entity, owner, settings))
                .filter(entity -> !mustTargetOwner || isTargetingOwner(entity, owner))
                .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(owner.getLocation())));
    }

    /**
     * Sends each loaded guard of the owner that is not PASSIVE or STAY at the attacker; non-living
     * attackers are ignored.
     */
    private void targetGuardsAt(Player owner, Entity attacker) {
        if (!(attacker instanceof LivingEntity livingAttacker)) {
            return;
        }
        BodyguardSettings settings = plugin.settings();
        if (!settings.combatEnabled()) {
            return;
        }
        for (BodyguardRecord record : registry.ownedBy(owner.getUniqueId())) {
            if (record.mode() == BodyguardMode.PASSIVE || record.mode() == BodyguardMode.STAY) {
                continue;
            }
            registry.mob(record.entityId()).ifPresent(mob -> mob.setTarget(livingAttacker));
        }
    }

    /**
     * Common eligibility test: never a bodyguard of any owner, never an invalid or dead living
     * entity. Players depend on attackPlayers and the game-mode filters; anything else must be
     * classed hostile with attackHostileMobs on. It does not exclude the owner, which callers
     * check themselves.
     */
    private boolean canTarget(Entity entity, BodyguardSettings settings) {
        if (registry.isBodyguard(entity)) {
            return false;
        }
        if (entity instanceof LivingEntity livingEntity && (!livingEntity.isValid() || livingEntity.isDead())) {
            return false;
        }
        if (entity instanceof Player player) {
            if (!settings.attackPlayers()) {
                return false;
            }
            if (settings.ignoreCreativePlayers() && player.getGameMode() == GameMode.CREATIVE) {
                return false;
            }
            // Spectators are excluded unless ignoreSpectatorPlayers is off.
            return !settings.ignoreSpectatorPlayers() || player.getGameMode() != GameMode.SPECTATOR;
        }
        return settings.attackHostileMobs() && hostileMobClassifier.isHostile(entity, settings);
    }

    /**
     * Neutral mobs fail canTarget, but still qualify when the setting allows and they are
     * currently targeting the owner.
     */
    private boolean canTargetOwnerThreat(Entity entity, Player owner, BodyguardSettings settings) {
        return canTarget(entity, settings)
                || settings.attackNeutralMobsTargetingOwner() && isTargetingOwner(entity, owner);
    }

    /**
     * Same rule as canTargetOwnerThreat, for the LivingEntity streams of the nearby searches.
     */
    private boolean canTargetNearbyThreat(LivingEntity entity, Player owner, BodyguardSettings settings) {
        if (canTarget(entity, settings)) {
            return true;
        }
        return settings.attackNeutralMobsTargetingOwner() && isTargetingOwner(entity, owner);
    }

    private boolean isTargetingOwner(Entity entity, Player owner) {
        return entity instanceof Mob mob
                && mob.getTarget() != null
                && mob.getTarget().getUniqueId().equals(owner.getUniqueId());
    }

    /**
     * An entity already targeting the owner always counts. Otherwise it must be attackable, inside
     * a proactive radius, and facing or moving toward the owner. With forceAttackRange 3,
     * viewBlockingDistance 4 and combatTargetRadius 16, the radius is min(16, max(9, 8)) = 9
     * blocks.
     */
    private boolean isThreateningOwner(LivingEntity entity, Player owner, BodyguardSettings settings) {
        if (isTargetingOwner(entity, owner)) {
            return true;
        }
        if (!canTarget(entity, settings)) {
            return false;
        }
        double proactiveRadius = Math.min(
                settings.combatTargetRadius(),
                Math.max(settings.forceAttackRange() * 3.0, settings.viewBlockingDistance() * 2.0)
        );
        if (entity.getLocation().distanceSquared(owner.getLocation()) > square(proactiveRadius)) {
            return false;
        }
        return isFacingOwner(entity, owner) || isMovingTowardOwner(entity, owner);
    }

    /**
     * Compares the horizontal look direction with the horizontal line to the owner; unit vectors
     * whose dot product is above 0.55 are within about 57 degrees of each other. Near-zero
     * vectors, such as looking straight up or standing in the owner's column, count as not facing.
     */
    private boolean isFacingOwner(LivingEntity entity, Player owner) {
        Vector facing = entity.getLocation().getDirection().setY(0.0);
        Vector toOwner = owner.getLocation().toVector().subtract(entity.getLocation().toVector()).setY(0.0);
        if (facing.lengthSquared() < 0.0001 || toOwner.lengthSquared() < 0.0001) {
            return false;
        }
        return facing.normalize().dot(toOwner.normalize()) > 0.55;
    }

    /**
     * Horizontal velocity below 0.02 blocks per tick (0.0004 squared) counts as standing still;
     * faster movement must head within about 63 degrees of the owner (dot above 0.45).
     */
    private boolean isMovingTowardOwner(LivingEntity entity, Player owner) {
        Vector velocity = entity.getVelocity().setY(0.0);
        Vector toOwner = owner.getLocation().toVector().subtract(entity.getLocation().toVector()).setY(0.0);
        if (velocity.lengthSquared() < 0.0004 || toOwner.lengthSquared() < 0.0001) {
            return false;
        }
        return velocity.normalize().dot(toOwner.normalize()) > 0.45;
    }

    /**
     * Crowding within personalSpaceRadius or standing in the owner's view each call for a
     * reposition on their own.
     */
    private boolean shouldHardReposition(Player owner, Mob mob, double distanceToOwner, BodyguardSettings settings) {
        return distanceToOwner < square(settings.personalSpaceRadius())
                || isBlockingOwnerView(owner, mob, distanceToOwner, settings);
    }

    /**
     * A guard blocks the view when it is within viewBlockingDistance and in front of the owner,
     * meaning the dot of the owner's horizontal look direction and the owner-to-guard direction
     * exceeds viewBlockingDotThreshold. A distance of 0 or less turns the check off.
     */
    private boolean isBlockingOwnerView(Player owner, Mob mob, double distanceToOwner, BodyguardSettings settings) {
        if (settings.viewBlockingDistance() <= 0.0 || distanceToOwner > square(settings.viewBlockingDistance())) {
            return false;
        }
        Vector ownerDirection = owner.getLocation().getDirection().setY(0.0);
        Vector guardDirection = mob.getLocation().toVector().subtract(owner.getLocation().toVector()).setY(0.0);
        if (ownerDirection.lengthSquared() < 0.0001 || guardDirection.lengthSquared() < 0.0001) {
            return false;
        }
        return ownerDirection.normalize().dot(guardDirection.normalize()) > settings.viewBlockingDotThreshold();
    }

    /**
     * Repositioning wins unless the guard has a valid target within forceAttackRange.
     */
    private boolean shouldRepositionInsteadOfAttack(Mob mob, BodyguardSettings settings) {
        LivingEntity target = mob.getTarget();
        return target == null
                || !target.isValid()
                || mob.getLocation().distanceSquared(target.getLocation()) > square(settings.forceAttackRange());
    }

    /**
     * Tries a forced hit, then stops issuing moves inside three quarters of forceAttackRange; with
     * range 4 that is within 3 blocks. Farther out it walks to combatDestination, or straight at
     * the target once within 1 block of that destination.
     */
    private void engageTarget(Player owner, Mob mob, LivingEntity target, BodyguardSettings settings) {
        forceAttackIfClose(mob, target, settings);
        if (mob.getLocation().distanceSquared(target.getLocation()) <= square(settings.forceAttackRange() * 0.75)) {
            return;
        }

        Location destination = combatDestination(owner, target, settings);
        if (mob.getLocation().distanceSquared(destination) > 1.0) {
            mob.getPathfinder().moveTo(destination, settings.followSpeed());
        } else {
            mob.getPathfinder().moveTo(target.getLocation(), settings.followSpeed());
        }
    }

    /**
     * Stands between owner and target when shouldBodyBlockThreat allows, otherwise heads for the
     * target. A watery destination is replaced by the first dry standing spot near the target,
     * then near the owner, then formation slot 0.
     */
    private Location combatDestination(Player owner, LivingEntity target, BodyguardSettings settings) {
        Location destination = shouldBodyBlockThreat(owner, target, settings)
                ? interceptionPosition(owner, target, settings)
                : target.getLocation();
        if (!isWaterHazard(destination)) {
            return destination;
        }
        return safeDryLocationNear(target.getLocation(), settings.forceAttackRange() + 1.0)
                .or(() -> safeDryLocationNear(owner.getLocation(), settings.targetRadius() + 2.0))
                .orElse(spawnLocation(owner));
    }

    /**
     * Only close melee threats that are threatening the owner get blocked; with targetRadius 3 and
     * forceAttackRange 4 the limit is max(4, 6) = 6 blocks from the owner.
     */
    private boolean shouldBodyBlockThreat(Player owner, LivingEntity target, BodyguardSettings settings) {
        if (!isThreateningOwner(target, owner, settings) || isRangedThreat(target)) {
            return false;
        }
        double closeThreatDistance = Math.max(settings.targetRadius() + 1.0, settings.forceAttackRange() * 1.5);
        return target.getLocation().distanceSquared(owner.getLocation()) <= square(closeThreatDistance);
    }

    /**
     * Matches enum names as strings, so a name missing from the server's EntityType still compiles
     * and simply never matches.
     */
    private boolean isRangedThreat(LivingEntity target) {
        return switch (target.getType().name()) {
            case "BLAZE", "BOGGED", "BREEZE", "EVOKER", "GHAST", "ILLUSIONER", "PILLAGER",
                    "SHULKER", "SKELETON", "STRAY", "WITCH", "WITHER" -> true;
            default -> false;
        };
    }

    /**
     * Point on the owner-to-threat line at a set distance from the owner, at the owner's height
     * since Y is zeroed. With personalSpaceRadius 2 and targetRadius 3, min(max(2, 1.25),
     * max(1.25, 2.55)) = 2 blocks toward the threat.
     */
    private Location interceptionPosition(Player owner, LivingEntity target, BodyguardSettings settings) {
        Vector ownerToThreat = target.getLocation().toVector().subtract(owner.getLocation().toVector()).setY(0.0);
        if (ownerToThreat.lengthSquared() < 0.0001) {
            return target.getLocation();
        }
        double distance = Math.min(
                Math.max(settings.personalSpaceRadius(), 1.25),
                Math.max(1.25, settings.targetRadius() * 0.85)
        );
        return owner.getLocation().clone().add(ownerToThreat.normalize().multiply(distance));
    }

    /**
     * Throttled to ticks where the mob's age is a multiple of 20, and only within forceAttackRange
     * of a valid target; the swing plays the arm animation and attack applies the hit.
     */
    private void forceAttackIfClose(Mob mob, LivingEntity target, BodyguardSettings settings) {
        if (!settings.forceAttackWhenClose()
                || mob.getTicksLived() % 20 != 0
                || !target.isValid()
                || mob.getLocation().distanceSquared(target.getLocation()) > square(settings.forceAttackRange())) {
            return;
        }
        mob.swingMainHand();
        mob.attack(target);
    }

    /**
     * Checks feet and eye blocks of guard and owner and leaves the decision to
     * BodyguardAquaticFollowRules. A rescue clears path and target, teleports the guard to slot 0
     * of the owner's guard count, and refills air; the count is clamped to at least 1 so the
     * planner is not handed zero.
     */
    private boolean rescueFromWater(Player owner, Mob mob, BodyguardRecord record, BodyguardSettings settings) {
        boolean guardInWater = isWaterHazard(mob.getLocation()) || isWaterHazard(mob.getEyeLocation());
        boolean ownerInWater = isWaterHazard(owner.getLocation()) || isWaterHazard(owner.getEyeLocation());
        if (!BodyguardAquaticFollowRules.rescueFromWater(
                record.appearance(),
                fakePlayerBridge.available(),
                ownerInWater,
                guardInWater
        )) {
            return false;
        }
        Location rescueLocation = safeFollowPosition(
                owner,
                settings,
                0,
                Math.max(1, registry.ownedBy(owner.getUniqueId()).size())
        );
        mob.getPathfinder().stopPathfinding();
        mob.setTarget(null);
        mob.teleport(rescueLocation, PlayerTeleportEvent.TeleportCause.PLUGIN);
        refreshAir(mob);
        syncFakePlayerVisual(record, mob);
        return true;
    }

    /**
     * With a working bridge and an owner in water, the fake-player visual itself is stepped toward
     * the aquatic slot, and the hidden controller mob is then teleported to wherever the visual
     * ended up. A visual with no known location is ensured once and queried again; if still
     * unknown, the controller's own water state stands in.
     */
    private boolean followFakePlayerThroughWater(
            Player owner,
            Mob mob,
            BodyguardRecord record,
            BodyguardSettings settings,
            int guardIndex,
            int guardCount
    ) {
        if (record.appearance() != BodyguardAppearance.FAKE_PLAYER || !fakePlayerBridge.available()) {
            return false;
        }
        boolean ownerInWater = isWaterHazard(owner.getLocation()) || isWaterHazard(owner.getEyeLocation());
        if (!ownerInWater) {
            return false;
        }

        Optional<Location> visualLocation = fakePlayerBridge.location(record.entityId());
        if (visualLocation.isEmpty()) {
            ensureFakePlayerVisual(record, mob);
            visualLocation = fakePlayerBridge.location(record.entityId());
        }
        boolean visualInWater = visualLocation.map(this::isWaterHazard)
                .orElse(isWaterHazard(mob.getLocation()) || isWaterHazard(mob.getEyeLocation()));
        if (!BodyguardAquaticFollowRules.useNpcAquaticFollow(
                record.appearance(),
                fakePlayerBridge.available(),
                ownerInWater,
                visualInWater
        )) {
            return false;
        }

        Location target = aquaticFollowPosition(owner, settings, guardIndex, guardCount);
        mob.getPathfinder().stopPathfinding();
        mob.setTarget(null);
        fakePlayerBridge.stepToward(
                record.entityId(),
                target,
                settings.followSpeed(),
                Math.max(0.75, settings.personalSpaceRadius())
        );
        // Effectively final copy for the lambda, so the previous location is kept when the bridge
        // no longer reports one.
        Optional<Location> previousVisualLocation = visualLocation;
        visualLocation = fakePlayerBridge.location(record.entityId()).or(() -> previousVisualLocation);
        visualLocation.ifPresent(location -> mob.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN));
        refreshAir(mob);
        return true;
    }

    private void configureMob(Player owner, Mob mob, String name, BodyguardSettings settings) {
        configureBaseMob(mob, name, settings);
        bindOwner(owner, mob);
    }

    /**
     * Sets the name and its visibility, makes the mob persistent and never removed for distance,
     * stops item pickup, applies invulnerability and collision from settings, then sets health and
     * type-specific equipment.
     */
    private void configureBaseMob(Mob mob, String name, BodyguardSettings settings) {
        mob.customName(Component.text(name));
        mob.setCustomNameVisible(settings.nameVisible());
        mob.setPersistent(true);
        mob.setRemoveWhenFarAway(false);
        mob.setCanPickupItems(false);
        mob.setInvulnerable(settings.invulnerable());
        mob.setCollidable(!settings.disableCollision());
        setHealth(mob, settings.healthFor(mob.getType()));
        equip(mob, settings);
    }

    /**
     * Type-specific ownership flags: wolves become tamed by the owner and calm, sittable mobs
     * stand up, and iron golems are marked player-created; other types are left unchanged.
     */
    private void bindOwner(Player owner, Mob mob) {
        if (mob instanceof Wolf wolf) {
            wolf.setTamed(true);
            wolf.setOwner(owner);
            wolf.setAngry(false);
        }
        if (mob instanceof Sittable sittable) {
            sittable.setSitting(false);
        }
        if (mob instanceof IronGolem ironGolem) {
            ironGolem.setPlayerCreated(true);
        }
    }

    /**
     * Puts out a guard only when the setting is on, it is burning, its type burns in sunlight and
     * it is exposed to daylight. Standing in lava, fire or a campfire keeps it burning, so fire
     * from those blocks is not cancelled.
     */
    private void protectFromSunlight(Mob mob, BodyguardSettings settings) {
        if (!settings.preventSunlightBurning()
                || mob.getFireTicks() <= 0
                || !burnsInSunlight(mob.getType())
                || !isDaylightExposed(mob)) {
            return;
        }
        Material blockType = mob.getLocation().getBlock().getType();
        if (blockType == Material.LAVA
                || blockType == Material.FIRE
                || blockType == Material.SOUL_FIRE
                || blockType == Material.CAMPFIRE
                || blockType == Material.SOUL_CAMPFIRE) {
            return;
        }
        mob.setFireTicks(0);
    }

    private boolean burnsInSunlight(EntityType type) {
        return switch (type) {
            case BOGGED,
                    DROWNED,
                    HUSK,
                    PHANTOM,
                    SKELETON,
                    STRAY,
                    ZOMBIE,
                    ZOMBIE_VILLAGER -> true;
            default -> false;
        };
    }

    /**
     * Exposure means world time below 12300 and full sky light of 15 at the mob's block; weather
     * is not considered.
     */
    private boolean isDaylightExposed(Mob mob) {
        long time = mob.getWorld().getTime();
        return time < 12300L && mob.getLocation().getBlock().getLightFromSky() >= 15;
    }

    /**
     * Plain mob requests pass only when their type is allowed. Fake-player requests also need
     * fakePlayersEnabled; they keep their appearance when the bridge is available, become a plain
     * mob of the controller type when fallback is on or the NPC plugin is not required, and are
     * rejected otherwise.
     */
    private Optional<BodyguardSpawnRequest> effectiveSpawnRequest(
            BodyguardSpawnRequest request,
            BodyguardSettings settings
    ) {
        if (!request.fakePlayer()) {
            return settings.allowedTypes().contains(request.controllerType())
                    ? Optional.of(request)
                    : Optional.empty();
        }
        if (!settings.fakePlayersEnabled() || !settings.allowedTypes().contains(request.controllerType())) {
            return Optional.empty();
        }
        if (fakePlayerBridge.available()) {
            return Optional.of(request);
        }
        if (settings.fakePlayerFallbackToMobController()
                || !settings.requireNpcsPluginForFakePlayers()) {
            return Optional.of(new BodyguardSpawnRequest(
                    request.controllerType(),
                    BodyguardAppearance.MOB,
                    request.controllerType().name().toLowerCase(Locale.ROOT)
            ));
        }
        return Optional.empty();
    }

    /**
     * When hiding is on, the controller becomes nameless, silent, non-colliding, unequipped and
     * invisible for an infinite duration with no particles or icon, leaving only the fake-player
     * visual on view.
     */
    private void configureFakePlayerController(Mob mob, BodyguardSettings settings) {
        if (!settings.hideFakePlayerController()) {
            return;
        }
        mob.setCustomNameVisible(false);
        mob.setSilent(true);
        mob.setCollidable(false);
        EntityEquipment equipment = mob.getEquipment();
        if (equipment != null) {
            equipment.clear();
        }
        mob.addPotionEffect(new PotionEffect(
                PotionEffectType.INVISIBILITY,
                PotionEffect.INFINITE_DURATION,
                0,
                false,
                false,
                false
        ));
    }

    /**
     * Passes the record's name and the mob's location to the bridge's ensure call after spawns and
     * teleports; plain mob appearances are skipped.
     */
    private void ensureFakePlayerVisual(BodyguardRecord record, Mob mob) {
        if (record.appearance() == BodyguardAppearance.FAKE_PLAYER) {
            fakePlayerBridge.ensure(record.entityId(), record.name(), mob.getLocation());
        }
    }

    /**
     * Passes only the mob's location to the bridge's move call, keeping the visual on the
     * controller after normal movement.
     */
    private void syncFakePlayerVisual(BodyguardRecord record, Mob mob) {
        if (record.appearance() == BodyguardAppearance.FAKE_PLAYER) {
            fakePlayerBridge.move(record.entityId(), mob.getLocation());
        }
    }

    /**
     * Health of 0 or less keeps the mob's default. The base maximum is set first, then current
     * health is capped by the effective maximum, which attribute modifiers can push below the
     * base.
     */
    private void setHealth(LivingEntity entity, double health) {
        if (health <= 0.0) {
            return;
        }
        AttributeInstance maxHealth = entity.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        maxHealth.setBaseValue(health);
        entity.setHealth(Math.min(health, maxHealth.getValue()));
    }

    /**
     * Heals to the lower of the base and the effective maximum health, then clears burning,
     * refills air and removes a fixed set of harmful effects.
     */
    private void healMob(LivingEntity entity) {
        AttributeInstance maxHealth = entity.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            entity.setHealth(Math.min(maxHealth.getValue(), maxHealth.getBaseValue()));
        }
        entity.setFireTicks(0);
        entity.setRemainingAir(entity.getMaximumAir());
        entity.removePotionEffect(PotionEffectType.POISON);
        entity.removePotionEffect(PotionEffectType.WITHER);
        entity.removePotionEffect(PotionEffectType.WEAKNESS);
        entity.removePotionEffect(PotionEffectType.SLOWNESS);
        entity.removePotionEffect(PotionEffectType.BLINDNESS);
        entity.removePotionEffect(PotionEffectType.HUNGER);
    }

    /**
     * Only skeletons, zombies, vindicators and pillagers receive configured items; the boolean
     * passed to setItem is the silent flag.
     */
    private void equip(Mob mob, BodyguardSettings settings) {
        EntityEquipment equipment = mob.getEquipment();
        if (equipment == null) {
            return;
        }
        switch (mob.getType()) {
            case SKELETON -> equipment.setItem(EquipmentSlot.HAND, item(settings.skeletonMainHand()), true);
            case ZOMBIE, VINDICATOR -> {
                equipment.setItem(EquipmentSlot.HEAD, item(settings.humanoidHelmet()), true);
                equipment.setItem(EquipmentSlot.CHEST, item(settings.humanoidChestplate()), true);
                equipment.setItem(EquipmentSlot.HAND, item(settings.humanoidMainHand()), true);
            }
            case PILLAGER -> equipment.setItem(EquipmentSlot.HAND, item(settings.pillagerMainHand()), true);
            default -> {
            }
        }
    }

    /**
     * Air becomes an empty stack, so a slot can be configured as empty.
     */
    private ItemStack item(Material material) {
        return material.isAir() ? ItemStack.empty() : ItemStack.of(material);
    }

    /**
     * Formation slot 0 of 1, used for spawning, recalling and teleporting guards back to the
     * owner.
     */
    private Location spawnLocation(Player owner) {
        return safeFollowPosition(owner, plugin.settings(), 0, 1);
    }

    /**
     * Asks the planner for the formation slot, then looks for a standing spot in that column from
     * 2 blocks above to 4 below; failing that, searches rings around the owner out to targetRadius
     * + 2; failing both, returns the raw slot unchanged.
     */
    private Location safeFollowPosition(Player owner, BodyguardSettings settings, int guardIndex, int guardCount) {
        Location preferred = followPositionPlanner.desiredPosition(
                owner.getLocation(),
                settings.targetRadius(),
                guardIndex,
                guardCount,
                settings.preferredAngleDegrees()
        );
        return safeStandingLocation(preferred)
                .or(() -> safeDryLocationNear(owner.getLocation(), settings.targetRadius() + 2.0))
                .orElse(preferred);
    }

    /**
     * While the owner swims, a dry slot (its block and the block above both free of water) is
     * replaced by the owner's own location; a wet slot is kept.
     */
    private Location aquaticFollowPosition(Player owner, BodyguardSettings settings, int guardIndex, int guardCount) {
        Location preferred = followPositionPlanner.desiredPosition(
                owner.getLocation(),
                settings.targetRadius(),
                guardIndex,
                guardCount,
                settings.preferredAngleDegrees()
        );
        if (!isWaterHazard(preferred) && !isWaterHazard(preferred.clone().add(0.0, 1.0, 0.0))) {
            return owner.getLocation();
        }
        return preferred;
    }

    /**
     * Tries each radius up to maxRadius with all eight angles and returns the first candidate that
     * safeStandingLocation accepts. A negative maxRadius counts as 0, so only the centre is tried;
     * maxRadius 2.5 tests radii 0, 1 and 2.
     */
    private Optional<Location> safeDryLocationNear(Location center, double maxRadius) {
        double cappedRadius = Math.max(0.0, maxRadius);
        for (double radius : SAFE_LOCATION_RADII) {
            if (radius > cappedRadius) {
                continue;
            }
            for (double angle : SAFE_LOCATION_ANGLES) {
                Location candidate = center.clone().add(
                        Math.cos(Math.toRadians(angle)) * radius,
                        0.0,
                        Math.sin(Math.toRadians(angle)) * radius
                );
                Optional<Location> safe = safeStandingLocation(candidate);
                if (safe.isPresent()) {
                    return safe;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Scans block heights from 2 above to 4 below the candidate, top first, so a higher standing
     * spot wins over a lower one. The result is centred on its block with yaw and pitch copied
     * from the candidate.
     */
    private Optional<Location> safeStandingLocation(Location candidate) {
        int baseY = candidate.getBlockY();
        for (int offsetY = 2; offsetY >= -4; offsetY--) {
            Location feetLocation = candidate.clone();
            feetLocation.setY(baseY + offsetY);
            if (isSafeStandingBlock(feetLocation)) {
                feetLocation.setX(feetLocation.getBlockX() + 0.5);
                feetLocation.setY(feetLocation.getBlockY());
                feetLocation.setZ(feetLocation.getBlockZ() + 0.5);
                feetLocation.setYaw(candidate.getYaw());
                feetLocation.setPitch(candidate.getPitch());
                return Optional.of(feetLocation);
            }
        }
        return Optional.empty();
    }

    /**
     * Feet and head blocks must be passable, dry and not hazardous, and the ground solid, dry and
     * not hazardous; standing on a magma block is rejected, for example.
     */
    private boolean isSafeStandingBlock(Location feetLocation) {
        Block feet = feetLocation.getBlock();
        Block head = feet.getRelative(BlockFace.UP);
        Block ground = feet.getRelative(BlockFace.DOWN);
        return isPassableAndDry(feet)
                && isPassableAndDry(head)
                && ground.getType().isSolid()
                && !isWaterHazard(ground)
                && !isHazardousBlock(ground);
    }

    private boolean isPassableAndDry(Block block) {
        return block.isPassable()
                && !isWaterHazard(block)
                && !isHazardousBlock(block);
    }

    private boolean isWaterHazard(Location location) {
        return isWaterHazard(location.getBlock());
    }

    /**
     * Counts water, bubble columns and underwater plants, plus any block whose data is
     * waterlogged, such as a waterlogged slab.
     */
    private boolean isWaterHazard(Block block) {
        Material type = block.getType();
        if (type == Material.WATER
                || type == Material.BUBBLE_COLUMN
                || type == Material.KELP
                || type == Material.KELP_PLANT
                || type == Material.SEAGRASS
                || type == Material.TALL_SEAGRASS) {
            return true;
        }
        return block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged();
    }

    /**
     * Blocks that burn, hurt or trap an entity standing in or on them.
     */
    private boolean isHazardousBlock(Block block) {
        return switch (block.getType()) {
            case LAVA,
                    FIRE,
                    SOUL_FIRE,
                    MAGMA_BLOCK,
                    CACTUS,
                    POWDER_SNOW -> true;
            default -> false;
        };
    }

    /**
     * A null or blank name uses defaultName; {owner} is replaced by the owner's name and the
     * result is cut to maxNameLength characters. With "{owner}'s guard", owner abc and a limit of
     * 8, "abc's guard" becomes "abc's gu".
     */
    private String formatName(Player owner, String requestedName) {
        BodyguardSettings settings = plugin.settings();
        String base = requestedName == null || requestedName.isBlank() ? settings.defaultName() : requestedName.strip();
        String resolved = base.replace("{owner}", owner.getName());
        if (resolved.length() <= settings.maxNameLength()) {
            return resolved;
        }
        return resolved.substring(0, settings.maxNameLength());
    }

    /**
     * A hit is critical when it is lethal or leaves at most the threshold. With 10 health,
     * absorption not counted and threshold 4, damage 7 leaves 3 and is critical, while damage 5
     * leaves 5 and is not.
     */
    private boolean isCritical(Player player, double finalDamage, BodyguardSettings settings) {
        double beforeDamage = settings.accoladesIncludeAbsorption()
                ? player.getHealth() + player.getAbsorptionAmount()
                : player.getHealth();
        double remaining = Math.max(0.0, beforeDamage - finalDamage);
        return finalDamage >= beforeDamage || remaining <= settings.accoladesCriticalHealthThreshold();
    }

    /**
     * Sends nothing to an offline owner. Critical threats use the save template and others the
     * protection template, filling the name and attacker placeholders.
     */
    private void sendFallback(RecentThreat threat, BodyguardRecord bodyguard, BodyguardSettings settings) {
        Player owner = plugin.getServer().getPlayer(threat.ownerId());
        if (owner == null) {
            return;
        }
        String template = threat.critical()
                ? settings.messages().accoladesFallbackSave()
                : settings.messages().accoladesFallbackProtection();
        owner.sendMessage(MessageFormatter.message(settings, template, Map.of(
                "name", bodyguard.name(),
                "attacker", threat.attackerName()
        )));
    }

    /**
     * Players use their account name; others use their plain-text custom name, or the formatted
     * type when there is none or it is blank.
     */
    private String displayName(Entity entity) {
        if (entity instanceof Player player) {
            return player.getName();
        }
        Component customName = entity.customName();
        if (customName == null) {
            return formatEntityType(entity.getType());
        }
        String plainName = PLAIN_TEXT.serialize(customName);
        return plainName.isBlank() ? formatEntityType(entity.getType()) : plainName;
    }

    /**
     * Title-cases the enum name word by word, so CAVE_SPIDER becomes "Cave Spider".
     */
    private String formatEntityType(EntityType entityType) {
        String[] words = entityType.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder formattedType = new StringBuilder();
        for (String word : words) {
            if (!formattedType.isEmpty()) {
                formattedType.append(' ');
            }
            formattedType.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return formattedType.toString();
    }

    /**
     * Lets radius settings be compared with distanceSquared results without taking square roots.
     */
    private double square(double value) {
        return value * value;
    }
}
