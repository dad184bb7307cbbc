/*
 * Detects combat accolades from Bukkit damage, death and player-state events and passes them to
 * the announcement service. Damage events fill several UUID-keyed maps: projectile launches,
 * long-range hit candidates, each player's last player damager, each killer's last victim and kill
 * streaks. Damage events also feed the protection tracker and the kill-credit tracker. Each death
 * first prunes expired entries, then builds sharpshooter, avenger, shutdown, hot-streak and
 * protection announcements from that state and sends them as one batch. World changes, quits and
 * switches to creative or spectator discard the player's state, and settings are reread from the
 * plugin on every event.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.projectiles.ProjectileSource;

public final class AccoladesListener implements Listener {

    private final AccoladesPlugin plugin;
    private final ProtectionTracker tracker;
    private final KillCreditTracker killCreditTracker;
    private final AccoladesAnnouncementService announcementService;
    /**
     * Keyed by projectile UUID; holds where and when an eligible player launched a projectile of a
     * configured type, capped by maxTrackedProjectiles after each insert.
     */
    private final Map<UUID, ProjectileShot> projectileShots = new HashMap<>();
    /**
     * Keyed by target UUID; a later qualifying long hit on the same target replaces the earlier
     * one, while hits below the minimum distance leave it untouched.
     */
    private final Map<UUID, SharpshooterCandidate> sharpshooterCandidatesByTarget = new HashMap<>();
    /**
     * Keyed by player victim; the last eligible player who dealt at least minimumFinalDamage, used
     * as the killer when a death has no direct killer.
     */
    private final Map<UUID, PlayerDamageSource> recentPlayerDamageByVictim = new HashMap<>();
    /**
     * Keyed by killer UUID; the killer's latest player victim, so whoever later kills that killer
     * can earn Avenger.
     */
    private final Map<UUID, RecentPlayerKill> recentKillsByKiller = new HashMap<>();
    /**
     * Kills since the player's last death; entries are removed on death or departure and never
     * expire by time.
     */
    private final Map<UUID, Integer> killStreaksByPlayer = new HashMap<>();

    public AccoladesListener(AccoladesPlugin plugin, ProtectionTracker tracker, KillCreditTracker killCreditTracker,
            AccoladesAnnouncementService announcementService) {
        this.plugin = plugin;
        this.tracker = tracker;
        this.killCreditTracker = killCreditTracker;
        this.announcementService = announcementService;
    }

    /**
     * Prunes expired entries using the settings the plugin currently holds.
     */
    public void cleanupRuntimeTrackers() {
        cleanupRuntimeTrackers(plugin.settings());
    }

    /**
     * Empties every map regardless of age; the protection and kill-credit trackers are left as
     * they are.
     */
    public void clearRuntimeTrackers() {
        projectileShots.clear();
        sharpshooterCandidatesByTarget.clear();
        recentPlayerDamageByVictim.clear();
        recentKillsByKiller.clear();
        killStreaksByPlayer.clear();
    }

    /**
     * Only records the launch; with ignoreCancelled, cancelled launches never enter the map.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        AccoladesSettings settings = plugin.settings();
        if (!settings.enabled() || !settings.sharpshooter().enabled()) {
            return;
        }
        if (!settings.sharpshooter().projectileTypes().contains(event.getEntityType())) {
            return;
        }
        ProjectileSource shooter = event.getEntity().getShooter();
        if (!(shooter instanceof Player player) || !isEligiblePlayer(player, settings)) {
            return;
        }
        // The launch point is stored so distance is later measured from where the shot left to
        // where the target stood when hit.
        Location origin = event.getEntity().getLocation();
        projectileShots.put(event.getEntity().getUniqueId(), new ProjectileShot(player.getUniqueId(), player.getName(),
                origin.getWorld().getUID(), origin.getX(), origin.getY(), origin.getZ(), event.getEntityType(),
                System.currentTimeMillis()));
        trimOldest(projectileShots, settings.sharpshooter().maxTrackedProjectiles());
    }

    /**
     * Runs for every entity-on-entity hit, not only hits on players.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamaged(EntityDamageByEntityEvent event) {
        AccoladesSettings settings = plugin.settings();
        if (!settings.enabled()) {
            return;
        }

        // These three recordings run before the player-victim check, so hits on mobs still feed
        // sharpshooter candidates and kill credit.
        recordSharpshooterCandidate(event, settings);
        recordRecentPlayerDamage(event, settings);
        Optional<Player> playerSource = resolvePlayerSource(event.getDamager(), settings);
        playerSource.ifPresent(player -> recordKillCredit(event, player, settings));

        if (!(event.getEntity() instanceof Player victim) || !isEligiblePlayer(victim, settings)) {
            return;
        }

        // Negative final damage is clamped to zero so it can never pass the minimum.
        double finalDamage = Math.max(0.0, event.getFinalDamage());
        if (finalDamage < settings.minimumFinalDamage()) {
            return;
        }

        // The attacker is resolved through owners and sources and must pass the tracking filters;
        // self-inflicted hits and attackers in disallowed worlds are dropped.
        Optional<Entity> attacker = resolveAttacker(event.getDamager(), settings);
        if (attacker.isEmpty() || attacker.get().getUniqueId().equals(victim.getUniqueId())
                || !settings.worldAllowed(attacker.get().getWorld().getName())) {
            return;
        }

        // A hit counts as a save opportunity if it would be lethal or drops the victim to the low-health threshold.
        double effectiveHealthBeforeDamage = effectiveHealth(victim, settings);
        double remainingEffectiveHealth = Math.max(0.0, effectiveHealthBeforeDamage - finalDamage);
        // Compared against effective health, so absorption counts toward survival when enabled.
        boolean wouldDie = finalDamage >= effectiveHealthBeforeDamage;
        boolean crossedSaveThreshold = remainingEffectiveHealth <= settings.saveRemainingHealthThreshold()
                && (effectiveHealthBeforeDamage > settings.saveRemainingHealthThreshold()
                || finalDamage >= settings.minimumFinalDamageForSave());
        boolean save = wouldDie || crossedSaveThreshold;

        Entity attackerEntity = attacker.get();
        // Every qualifying attack is recorded, whether or not it is a save.
        tracker.recordAttack(new AttackRecord(
                victim.getUniqueId(),
                victim.getName(),
                attackerEntity.getUniqueId(),
                attackerName(attackerEntity, settings),
                formatEntityType(attackerEntity.getType()),
                save,
                System.currentTimeMillis()
        ));
    }

    /**
     * Handles every entity death in an allowed world, player deaths included, and doubles as the
     * point where stale runtime entries are pruned.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAttackerDeath(EntityDeathEvent event) {
        AccoladesSettings settings = plugin.settings();
        if (!settings.enabled() || !settings.worldAllowed(event.getEntity().getWorld().getName())) {
            return;
        }

        // Pruning first means expired candidates and damage records are gone before any lookup
        // below.
        cleanupRuntimeTrackers(settings);

        List<AccoladeAnnouncement> announcements = new ArrayList<>();
        // Sharpshooter applies to any dying entity; the player-kill accolades only apply when the
        // dead entity is a player.
        recordSharpshooterDeath(event, settings).ifPresent(announcements::add);
        if (event.getEntity() instanceof Player victim) {
            announcements.addAll(recordPlayerKillAccolades(victim, event.getEntity().getKiller(), settings));
        }

        // The dead entity is treated as an attacker: whoever is credited with killing it may
        // complete protections for the victims it had attacked.
        Optional<KillCredit> killCredit = resolveKillCredit(event, settings);
        if (killCredit.isPresent()) {
            Player protector = Bukkit.getPlayer(killCredit.get().playerId());
            // No protections complete if the credited player is offline or not eligible.
            if (protector != null && isEligiblePlayer(protector, settings)) {
                tracker.completeProtections(event.getEntity().getUniqueId(), protector.getUniqueId(), protector.getName(),
                        settings.multiVictimMode(), settings.selfSaveEnabled())
                        .stream()
                        .map(announcement -> filterValidVictims(announcement, settings))
                        .flatMap(Optional::stream)
                        .forEach(announcements::add);
            }
        }

        announcementService.announceAll(announcements, settings);
    }

    /**
     * The dead player's pending attack records are discarded so they cannot complete later.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onVictimDeath(PlayerDeathEvent event) {
        tracker.removeVictim(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(EntityResurrectEvent event) {
        // A totem resurrection counts as no death, so pending attacks and the last player damager
        // are cleared and cannot credit a later death.
        if (event.getEntity() instanceof Player player) {
            tracker.removeVictim(player.getUniqueId());
            recentPlayerDamageByVictim.remove(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVictimChangedWorld(PlayerChangedWorldEvent event) {
        // The player is dropped both as a possible victim and as a possible attacker.
        UUID playerId = event.getPlayer().getUniqueId();
        tracker.removeVictim(playerId);
        tracker.removeAttacker(playerId);
        removePlayerRuntimeState(playerId);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVictimGameModeChange(PlayerGameModeChangeEvent event) {
        // Only entering creative or spectator clears state; other mode changes keep it.
        if (event.getNewGameMode() == GameMode.CREATIVE || event.getNewGameMode() == GameMode.SPECTATOR) {
            UUID playerId = event.getPlayer().getUniqueId();
            tracker.removeVictim(playerId);
            tracker.removeAttacker(playerId);
            removePlayerRuntimeState(playerId);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVictimQuit(PlayerQuitEvent event) {
        // A departing player is dropped as victim and attacker, and their runtime entries are
        // removed.
        UUID playerId = event.getPlayer().getUniqueId();
        tracker.removeVictim(playerId);
        tracker.removeAttacker(playerId);
        removePlayerRuntimeState(playerId);
    }

    /**
     * Turns a hit by a tracked projectile into a sharpshooter candidate for the living target.
     */
    private void recordSharpshooterCandidate(EntityDamageByEntityEvent event, AccoladesSettings settings) {
        if (!settings.sharpshooter().enabled() || !(event.getEntity() instanceof LivingEntity target)) {
            return;
        }
        if (!(event.getDamager() instanceof Projectile projectile)) {
            return;
        }

        ProjectileShot shot = projectileShots.get(projectile.getUniqueId());
        // Unknown or expired shots are removed; removing an absent key is harmless.
        if (shot == null || isExpired(shot.timestampMillis(), settings.sharpshooter().creditWindowMillis())) {
            projectileShots.remove(projectile.getUniqueId());
            return;
        }

        // The shooter is looked up by UUID and must still be online and eligible.
        Player shooter = Bukkit.getPlayer(shot.shooterId());
        if (shooter == null
                || !isEligiblePlayer(shooter, settings)
                || target.getUniqueId().equals(shooter.getUniqueId())
                || !settings.worldAllowed(target.getWorld().getName())
                || !shot.worldId().equals(target.getWorld().getUID())) {
            return;
        }

        // Example: launch at (0, 64, 0) and target at (30, 64, 40) gives 50 blocks.
        double distance = distance(shot, target.getLocation());
        if (distance < settings.sharpshooter().minimumDistanceBlocks()) {
            return;
        }

        sharpshooterCandidatesByTarget.put(target.getUniqueId(), new SharpshooterCandidate(
                shot.shooterId(),
                shot.shooterName(),
                projectile.getUniqueId(),
                formatEntityType(shot.projectileType()),
                target.getUniqueId(),
                participantName(target, settings),
                distance,
                System.currentTimeMillis()));
    }

    /**
     * Remembers the last player who meaningfully damaged another player, for deaths without a
     * direct killer.
     */
    private void recordRecentPlayerDamage(EntityDamageByEntityEvent event, AccoladesSettings settings) {
        if (!(event.getEntity() instanceof Player victim) || event.getFinalDamage() < settings.minimumFinalDamage()) {
            return;
        }
        Optional<Player> source = resolvePlayerSource(event.getDamager(), settings);
        if (source.isEmpty()) {
            return;
        }
        Player attacker = source.get();
        if (attacker.getUniqueId().equals(victim.getUniqueId())
                || !isEligiblePlayer(attacker, settings)
                || !isEligiblePlayer(victim, settings)) {
            return;
        }
        recentPlayerDamageByVictim.put(victim.getUniqueId(), new PlayerDamageSource(
                attacker.getUniqueId(),
                attacker.getName(),
                System.currentTimeMillis()));
    }

    /**
     * The candidate is removed before any check, so each death consumes it whether or not an
     * accolade results.
     */
    private Optional<AccoladeAnnouncement> recordSharpshooterDeath(EntityDeathEvent event, AccoladesSettings settings) {
        if (!settings.sharpshooter().enabled()) {
            return Optional.empty();
        }

        SharpshooterCandidate candidate = sharpshooterCandidatesByTarget.remove(event.getEntity().getUniqueId());
        if (candidate == null || isExpired(candidate.timestampMillis(), settings.sharpshooter().creditWindowMillis())) {
            return Optional.empty();
        }

        // The entity's recorded killer must be the same player who made the long shot.
        Player killer = event.getEntity().getKiller();
        if (killer == null
                || !killer.getUniqueId().equals(candidate.shooterId())
                || !isEligiblePlayer(killer, settings)) {
            return Optional.empty();
        }

        AccoladeParticipant subject = new AccoladeParticipant(event.getEntity().getUniqueId(), participantName(event.getEntity(), settings));
        // Example: a distance of 50.0 reads "50 blocks" and 47.26 reads "47.3 blocks".
        return Optional.of(new AccoladeAnnouncement(
                AccoladeKind.SHARPSHOOTER,
                new AccoladeParticipant(killer.getUniqueId(), killer.getName()),
                List.of(subject),
                candidate.projectileId(),
                candidate.projectileName(),
                "projectile",
                candidate.distanceBlocks(),
                formatValue(candidate.distanceBlocks()) + " blocks"));
    }

    /**
     * Evaluates avenger, shutdown and hot-streak for a player death, then makes the killer the new
     * avengeable kill.
     */
    private List<AccoladeAnnouncement> recordPlayerKillAccolades(Player victim, Player directKiller, AccoladesSettings settings) {
        // Without a direct killer, the last player damager within protectorCreditMillis is used,
        // if still online.
        Player killer = directKiller != null ? directKiller : recentPlayerKiller(victim, settings).orElse(null);
        // Cleared in every case so the stored damage cannot credit a later death.
        recentPlayerDamageByVictim.remove(victim.getUniqueId());
        if (killer == null
                || killer.getUniqueId().equals(victim.getUniqueId())
                || !isEligiblePlayer(killer, settings)
                || !isEligiblePlayer(victim, settings, true)) {
            // A death without a valid killer still ends the victim's streak.
            killStreaksByPlayer.remove(victim.getUniqueId());
            return List.of();
        }

        long now = System.currentTimeMillis();
        List<AccoladeAnnouncement> announcements = new ArrayList<>();

        // Read before removal so the shutdown check sees the streak that just ended.
        int endedStreak = killStreaksByPlayer.getOrDefault(victim.getUniqueId(), 0);
        killStreaksByPlayer.remove(victim.getUniqueId());

        // Removed so a victim's last kill can be avenged only once.
        RecentPlayerKill avengedKill = recentKillsByKiller.remove(victim.getUniqueId());
        if (settings.avenger().enabled()
                && avengedKill != null
                && now - avengedKill.timestampMillis() <= settings.avenger().recentDeathMillis()
                && !avengedKill.victimId().equals(killer.getUniqueId())) {
            announcements.add(new AccoladeAnnouncement(
                    AccoladeKind.AVENGER,
                    new AccoladeParticipant(killer.getUniqueId(), killer.getName()),
                    List.of(new AccoladeParticipant(victim.getUniqueId(), victim.getName())),
                    avengedKill.victimId(),
                    avengedKill.victimName(),
                    "fallen player",
                    1.0,
                    "avenged " + avengedKill.victimName()));
        }

        // Example: with a minimum of 3, a victim on a 5-kill streak yields "ended 5-kill streak".
        if (settings.shutdown().enabled() && endedStreak >= settings.shutdown().minimumEndedStreak()) {
            announcements.add(new AccoladeAnnouncement(
                    AccoladeKind.SHUTDOWN,
                    new AccoladeParticipant(killer.getUniqueId(), killer.getName()),
                    List.of(new AccoladeParticipant(victim.getUniqueId(), victim.getName())),
                    victim.getUniqueId(),
                    victim.getName(),
                    "killstreak",
                    endedStreak,
                    "ended " + endedStreak + "-kill streak"));
        }

        // A first kill yields 1, and only exact threshold values announce: with thresholds {3, 5},
        // kills 3 and 5 announce and kill 4 does not.
        int newStreak = killStreaksByPlayer.merge(killer.getUniqueId(), 1, Integer::sum);
        if (settings.hotStreak().enabled() && settings.hotStreak().thresholds().contains(newStreak)) {
            announcements.add(new AccoladeAnnouncement(
                    AccoladeKind.HOT_STREAK,
                    new AccoladeParticipant(killer.getUniqueId(), killer.getName()),
                    List.of(),
                    killer.getUniqueId(),
                    killer.getName(),
                    "killstreak",
                    newStreak,
                    "reached " + newStreak + "-kill streak"));
        }

        // Stored after the avenger check, replacing the killer's previous kill, then capped by
        // maxRecentDeaths.
        recentKillsByKiller.put(killer.getUniqueId(), new RecentPlayerKill(
                victim.getUniqueId(),
                victim.getName(),
                now));
        trimOldest(recentKillsByKiller, settings.avenger().maxRecentDeaths());
        // Immutable copy so callers cannot change the list.
        return List.copyOf(announcements);
    }

    private Optional<Player> recentPlayerKiller(Player victim, AccoladesSettings settings) {
        PlayerDamageSource source = recentPlayerDamageByVictim.get(victim.getUniqueId());
        // Expired entries are not removed here; the caller removes the victim's entry right after.
        if (source == null || isExpired(source.timestampMillis(), settings.protectorCreditMillis())) {
            return Optional.empty();
        }
        // Empty if the damager is no longer online.
        return Optional.ofNullable(Bukkit.getPlayer(source.playerId()));
    }

    private Optional<Entity> resolveAttacker(Entity damager, AccoladesSettings settings) {
        Entity attacker = resolveResponsibleEntity(damager, settings);
        if (isEligibleAttacker(attacker, settings)) {
            return Optional.of(attacker);
        }
        return Optional.empty();
    }

    // Follows owners and sources (tamed mobs, projectiles, clouds, fangs, TNT) back to the entity behind the damage.
    private Entity resolveResponsibleEntity(Entity damager, AccoladesSettings settings) {
        // Only a Player owner is accepted; any other tamed mob falls through and may end up
        // returned as itself.
        if (settings.attributeTamedMobsToOwner() && damager instanceof Tameable tameable) {
            AnimalTamer owner = tameable.getOwner();
            if (owner instanceof Player player) {
                return player;
            }
        }

        // Recursion lets a pet's arrow resolve to its owner; a projectile whose shooter is not an
        // entity is returned as itself.
        if (settings.trackProjectiles() && damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Entity shooterEntity) {
                return resolveResponsibleEntity(shooterEntity, settings);
            }
        }

        // Clouds, fangs and TNT are followed whether or not projectile tracking is on.
        if (damager instanceof AreaEffectCloud areaEffectCloud) {
            ProjectileSource source = areaEffectCloud.getSource();
            if (source instanceof Entity sourceEntity) {
                return resolveResponsibleEntity(sourceEntity, settings);
            }
        }

        if (damager instanceof EvokerFangs evokerFangs && evokerFangs.getOwner() != null) {
            return resolveResponsibleEntity(evokerFangs.getOwner(), settings);
        }

        if (damager instanceof TNTPrimed tntPrimed && tntPrimed.getSource() != null) {
            return resolveResponsibleEntity(tntPrimed.getSource(), settings);
        }

        return damager;
    }

    /**
     * Unlike resolveAttacker, no eligibility filter is applied here; callers check eligibility
     * themselves.
     */
    private Optional<Player> resolvePlayerSource(Entity damager, AccoladesSettings settings) {
        Entity responsibleEntity = resolveResponsibleEntity(damager, settings);
        if (responsibleEntity instanceof Player player) {
            return Optional.of(player);
        }
        return Optional.empty();
    }

    /**
     * Players need player tracking and eligibility; mobs count as hostile through Enemy or the
     * extra types, and as neutral only when listed and tracked.
     */
    private boolean isEligibleAttacker(Entity attacker, AccoladesSettings settings) {
        if (attacker instanceof Player player) {
            return settings.trackPlayers() && isEligiblePlayer(player, settings);
        }

        // With hostile tracking off, only configured neutral types qualify, and Enemy mobs are
        // excluded.
        if (!settings.trackHostileMobs()) {
            return settings.trackNeutralMobs() && settings.neutralEntityTypes().contains(attacker.getType());
        }
        return attacker instanceof Enemy
                || settings.additionalHostileEntityTypes().contains(attacker.getType())
                || (settings.trackNeutralMobs() && settings.neutralEntityTypes().contains(attacker.getType()));
    }

    private String attackerName(Entity attacker, AccoladesSettings settings) {
        if (attacker instanceof Player player) {
            return player.getName();
        }
        if (settings.useCustomMobNames()) {
            return attacker.getName();
        }
        return formatEntityType(attacker.getType());
    }

    /**
     * Example: ENDER_DRAGON becomes "Ender Dragon".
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
     * Records that this player damaged the entity, for protection credit when it dies, once the
     * hit reaches minimumProtectorDamage.
     */
    private void recordKillCredit(EntityDamageByEntityEvent event, Player player, AccoladesSettings settings) {
        if (!isEligiblePlayer(player, settings)) {
            return;
        }
        if (event.getEntity().getUniqueId().equals(player.getUniqueId())) {
            return;
        }
        if (event.getFinalDamage() < settings.minimumProtectorDamage()) {
            return;
        }

        killCreditTracker.record(event.getEntity().getUniqueId(), player.getUniqueId(), player.getName());
    }

    /**
     * Stored credit is consumed, removed from the tracker; the direct killer is used only when
     * recent protector damage is not required.
     */
    private Optional<KillCredit> resolveKillCredit(EntityDeathEvent event, AccoladesSettings settings) {
        Optional<KillCredit> recentCredit = killCreditTracker.consume(event.getEntity().getUniqueId());
        if (recentCredit.isPresent() || settings.requireRecentProtectorDamage()) {
            return recentCredit;
        }

        Player killer = event.getEntity().getKiller();
        if (killer == null) {
            return Optional.empty();
        }
        return Optional.of(new KillCredit(killer.getUniqueId(), killer.getName(), System.currentTimeMillis()));
    }

    /**
     * Example: of three victims one is offline, so a new announcement is built with two; if all
     * are valid the original is kept, and if none are, nothing is returned.
     */
    private Optional<AccoladeAnnouncement> filterValidVictims(AccoladeAnnouncement announcement, AccoladesSettings settings) {
        List<AccoladeParticipant> validVictims = announcement.victims().stream()
                .filter(victim -> {
                    Player player = Bukkit.getPlayer(victim.id());
                    return player != null && isEligiblePlayer(player, settings);
                })
                .toList();

        if (validVictims.isEmpty()) {
            return Optional.empty();
        }
        if (validVictims.size() == announcement.victims().size()) {
            return Optional.of(announcement);
        }

        return Optional.of(AccoladeAnnouncement.combat(
                announcement.kind(),
                announcement.protectorId(),
                announcement.protectorName(),
                validVictims,
                announcement.attackerId(),
                announcement.attackerName(),
                announcement.attackerType()));
    }

    /**
     * Drops entries older than their windows, then caps the launch and kill maps; candidates and
     * damage records have no size cap, and streaks are left alone.
     */
    private void cleanupRuntimeTrackers(AccoladesSettings settings) {
        long now = System.currentTimeMillis();
        projectileShots.entrySet().removeIf(entry -> now - entry.getValue().timestampMillis() > settings.sharpshooter().creditWindowMillis());
        sharpshooterCandidatesByTarget.entrySet().removeIf(entry -> now - entry.getValue().timestampMillis() > settings.sharpshooter().creditWindowMillis());
        recentPlayerDamageByVictim.entrySet().removeIf(entry -> now - entry.getValue().timestampMillis() > settings.protectorCreditMillis());
        recentKillsByKiller.entrySet().removeIf(entry -> now - entry.getValue().timestampMillis() > settings.avenger().recentDeathMillis());
        trimOldest(projectileShots, settings.sharpshooter().maxTrackedProjectiles());
        trimOldest(recentKillsByKiller, settings.avenger().maxRecentDeaths());
    }

    /**
     * Also removes kills where this player was the victim, so nobody earns Avenger for a player
     * who left.
     */
    private void removePlayerRuntimeState(UUID playerId) {
        recentPlayerDamageByVictim.remove(playerId);
        recentKillsByKiller.remove(playerId);
        killStreaksByPlayer.remove(playerId);
        recentKillsByKiller.entrySet().removeIf(entry -> entry.getValue().victimId().equals(playerId));
    }

    // Drops the oldest entries until the map holds at most maxEntries.
    private <T extends Timestamped> void trimOldest(Map<UUID, T> values, int maxEntries) {
        if (values.size() <= maxEntries) {
            return;
        }

        // Example: 12 entries with a cap of 10 removes the 2 with the smallest timestamps.
        List<UUID> oldestKeys = values.entrySet().stream()
                .sorted(Comparator.comparingLong(entry -> entry.getValue().timestampMillis()))
                .limit(values.size() - maxEntries)
                .map(Map.Entry::getKey)
                .toList();
        oldestKeys.forEach(values::remove);
    }

    /**
     * Strictly greater, so an entry exactly at the window edge still counts.
     */
    private boolean isExpired(long timestampMillis, long maxAgeMillis) {
        return System.currentTimeMillis() - timestampMillis > maxAgeMillis;
    }

    private double distance(ProjectileShot shot, Location location) {
        double x = shot.x() - location.getX();
        double y = shot.y() - location.getY();
        double z = shot.z() - location.getZ();
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Players use their name; other entities follow the attacker naming rules.
     */
    private String participantName(LivingEntity entity, AccoladesSettings settings) {
        if (entity instanceof Player player) {
            return player.getName();
        }
        return attackerName(entity, settings);
    }

    /**
     * Whole numbers print without decimals, for example 50.0 as "50"; others round to one decimal
     * place.
     */
    private String formatValue(double value) {
        if (Math.rint(value) == value) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Absorption hearts are added only when the setting asks for them.
     */
    private double effectiveHealth(Player player, AccoladesSettings settings) {
        if (!settings.saveIncludeAbsorption()) {
            return player.getHealth();
        }
        return player.getHealth() + player.getAbsorptionAmount();
    }

    private boolean isEligiblePlayer(Player player, AccoladesSettings settings) {
        return isEligiblePlayer(player, settings, false);
    }

    /**
     * allowDead skips only the dead check; online, world, game-mode and metadata checks still
     * apply.
     */
    private boolean isEligiblePlayer(Player player, AccoladesSettings settings, boolean allowDead) {
        if (!player.isOnline() || !settings.worldAllowed(player.getWorld().getName())) {
            return false;
        }
        if (!allowDead && settings.ignoreDeadPlayers() && player.isDead()) {
            return false;
        }
        if (settings.ignoreCreativePlayers() && player.getGameMode() == GameMode.CREATIVE) {
            return false;
        }
        if (settings.ignoreSpectatorPlayers() && player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        // NPC metadata always excludes a player; vanished metadata excludes them only when that
        // setting is on.
        if (hasTruthyMetadata(player, "NPC", "npc")) {
            return false;
        }
        return !settings.ignoreVanishedMetadata() || !hasTruthyMetadata(player, "vanished", "Vanished");
    }

    /**
     * True if any value under any of the keys reads as true.
     */
    private boolean hasTruthyMetadata(Player player, String... keys) {
        for (String key : keys) {
            for (MetadataValue metadataValue : player.getMetadata(key)) {
                if (metadataValue.asBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lets trimOldest order any of the records below by age.
     */
    private interface Timestamped {
        long timestampMillis();
    }

    /**
     * Snapshot of a launch: shooter, world, origin coordinates, projectile type and time.
     */
    private record ProjectileShot(
            UUID shooterId,
            String shooterName,
            UUID worldId,
            double x,
            double y,
            double z,
            EntityType projectileType,
            long timestampMillis) implements Timestamped {
    }

    /**
     * A qualifying long-range hit awaiting the target's death.
     */
    private record SharpshooterCandidate(
            UUID shooterId,
            String shooterName,
            UUID projectileId,
            String projectileName,
            UUID targetId,
            String targetName,
            double distanceBlocks,
            long timestampMillis) implements Timestamped {
    }

    /**
     * Last player damager of a player victim, with the hit time.
     */
    private record PlayerDamageSource(UUID playerId, String playerName, long timestampMillis) implements Timestamped {
    }

    /**
     * A killer's most recent player victim, with the kill time.
     */
    private record RecentPlayerKill(UUID victimId, String victimName, long timestampMillis) implements Timestamped {
    }
}
