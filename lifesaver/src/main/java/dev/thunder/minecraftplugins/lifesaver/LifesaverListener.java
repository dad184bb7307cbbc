/*
 * Bukkit listener that credits a player who kills an entity after that entity hurt another player,
 * and passes the resulting announcements to LifesaverAnnouncementService. Each damage event
 * records kill credit for the responsible player in KillCreditTracker. When the target is a
 * player, it also records an AttackRecord in ProtectionTracker that says whether the hit was a
 * save. When an entity dies, its credit is consumed, ProtectionTracker.completeProtections builds
 * announcements for the credited player, and their victims are checked again before announcing.
 * Deaths, totem resurrections, world changes, switches to creative or spectator, and quits clear
 * the player's tracked state.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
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
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

public final class LifesaverListener implements Listener {
    private final LifesaverPlugin plugin;
    private final ProtectionTracker tracker;
    private final KillCreditTracker killCreditTracker;
    private final LifesaverAnnouncementService announcementService;

    public LifesaverListener(
            LifesaverPlugin plugin,
            ProtectionTracker tracker,
            KillCreditTracker killCreditTracker,
            LifesaverAnnouncementService announcementService
    ) {
        this.plugin = plugin;
        this.tracker = tracker;
        this.killCreditTracker = killCreditTracker;
        this.announcementService = announcementService;
    }

    /**
     * ignoreCancelled at MONITOR means only damage that really goes through is counted. Kill
     * credit is recorded before any check on the target, so hitting any entity, mob or player, can
     * earn credit toward its later death.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamaged(EntityDamageByEntityEvent event) {
        LifesaverSettings settings = plugin.settings();
        if (!settings.enabled()) {
            return;
        }

        Optional<Player> playerSource = resolvePlayerSource(event.getDamager(), settings);
        playerSource.ifPresent(player -> recordKillCredit(event, player, settings));

        if (!(event.getEntity() instanceof Player victim) || !isEligiblePlayer(victim, settings)) {
            return;
        }
        // Negative final damage is clamped to 0 before the threshold checks.
        double finalDamage = Math.max(0.0D, event.getFinalDamage());
        if (finalDamage < settings.minimumFinalDamage()) {
            return;
        }

        // This is a separate lookup from playerSource because the attacker must also pass
        // isEligibleAttacker. Damage traced back to the victim, such as the victim's own arrow, is
        // excluded.
        Optional<Entity> attacker = resolveAttacker(event.getDamager(), settings);
        if (attacker.isEmpty()
                || attacker.get().getUniqueId().equals(victim.getUniqueId())
                || !settings.worldAllowed(attacker.get().getWorld().getName())) {
            return;
        }

        // Example with threshold 4: at health 10, damage 7 leaves 3, and 10 > 4, so it is a save.
        // At health 3, damage 1 leaves 2 but started below the threshold, so it is a save only if
        // 1 reaches minimumFinalDamageForSave. Damage 3 at health 3 sets wouldDie.
        double effectiveHealthBeforeDamage = effectiveHealth(victim, settings);
        double remainingEffectiveHealth = Math.max(0.0D, effectiveHealthBeforeDamage - finalDamage);
        boolean wouldDie = finalDamage >= effectiveHealthBeforeDamage;
        boolean crossedSaveThreshold = remainingEffectiveHealth <= settings.saveRemainingHealthThreshold()
                && (effectiveHealthBeforeDamage > settings.saveRemainingHealthThreshold()
                || finalDamage >= settings.minimumFinalDamageForSave());
        boolean save = wouldDie || crossedSaveThreshold;
        Entity attackerEntity = attacker.get();
        // The record is written for every qualifying hit; the save flag is what separates saves
        // from ordinary hits.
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
     * Runs without ignoreCancelled, and the world check uses the dying entity's world.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAttackerDeath(EntityDeathEvent event) {
        LifesaverSettings settings = plugin.settings();
        if (!settings.enabled() || !settings.worldAllowed(event.getEntity().getWorld().getName())) {
            return;
        }

        Optional<KillCredit> killCredit = resolveKillCredit(event, settings);
        if (killCredit.isEmpty()) {
            return;
        }

        // Credit stores only a UUID; getPlayer returns null for an offline player, and the
        // protector must still be eligible when the entity dies.
        Player protector = Bukkit.getPlayer(killCredit.orElseThrow().playerId());
        if (protector == null || !isEligiblePlayer(protector, settings)) {
            return;
        }

        // Victims are filtered after completion, and announcements left with no eligible victim
        // are dropped entirely.
        List<ProtectionAnnouncement> announcements = tracker.completeProtections(
                        event.getEntity().getUniqueId(),
                        protector.getUniqueId(),
                        protector.getName(),
                        settings.multiVictimMode(),
                        settings.selfSaveEnabled()
                )
                .stream()
                .map(announcement -> filterValidVictims(announcement, settings))
                .flatMap(Optional::stream)
                .toList();
        announcementService.announceAll(announcements, settings);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVictimDeath(PlayerDeathEvent event) {
        // Unlike the damage and death handlers, this and the handlers below ignore the enabled
        // setting, so tracked state is cleared even while the feature is off.
        tracker.removeVictim(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(EntityResurrectEvent event) {
        // With ignoreCancelled, only resurrections that actually happen clear the player as a
        // victim.
        if (event.getEntity() instanceof Player player) {
            tracker.removeVictim(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVictimChangedWorld(PlayerChangedWorldEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        tracker.removeVictim(playerId);
        tracker.removeAttacker(playerId);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVictimGameModeChange(PlayerGameModeChangeEvent event) {
        // Only switches into creative or spectator clear state; switching to survival or adventure
        // keeps it.
        if (event.getNewGameMode() == GameMode.CREATIVE || event.getNewGameMode() == GameMode.SPECTATOR) {
            UUID playerId = event.getPlayer().getUniqueId();
            tracker.removeVictim(playerId);
            tracker.removeAttacker(playerId);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVictimQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        tracker.removeVictim(playerId);
        tracker.removeAttacker(playerId);
    }

    private Optional<Entity> resolveAttacker(Entity damager, LifesaverSettings settings) {
        Entity attacker = resolveResponsibleEntity(damager, settings);
        return isEligibleAttacker(attacker, settings) ? Optional.of(attacker) : Optional.empty();
    }

    /**
     * Follows the chain of responsibility recursively. An arrow from a skeleton resolves to the
     * skeleton, and TNT lit by a player resolves to that player. A tamed mob with a player owner
     * resolves straight to the owner. A projectile whose shooter is not an entity, such as a block
     * source, resolves to the projectile itself.
     */
    private Entity resolveResponsibleEntity(Entity damager, LifesaverSettings settings) {
        if (settings.attributeTamedMobsToOwner()
                && damager instanceof Tameable tameable
                && tameable.getOwner() instanceof Player owner) {
            return owner;
        }
        if (settings.trackProjectiles()
                && damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Entity shooter) {
            return resolveResponsibleEntity(shooter, settings);
        }
        if (damager instanceof AreaEffectCloud areaEffectCloud
                && areaEffectCloud.getSource() instanceof Entity source) {
            return resolveResponsibleEntity(source, settings);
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
     * Applies no attacker filter, so any responsible player is returned; recordKillCredit then
     * checks that player's eligibility.
     */
    private Optional<Player> resolvePlayerSource(Entity damager, LifesaverSettings settings) {
        Entity responsibleEntity = resolveResponsibleEntity(damager, settings);
        return responsibleEntity instanceof Player player ? Optional.of(player) : Optional.empty();
    }

    /**
     * Players need trackPlayers and must be eligible. Mobs in the neutral list count when
     * trackNeutralMobs is on, whether or not hostile tracking is on. Enemy instances and the extra
     * hostile types count only when trackHostileMobs is on.
     */
    private boolean isEligibleAttacker(Entity attacker, LifesaverSettings settings) {
        if (attacker instanceof Player player) {
            return settings.trackPlayers() && isEligiblePlayer(player, settings);
        }
        if (settings.trackHostileMobs()) {
            return attacker instanceof Enemy
                    || settings.additionalHostileEntityTypes().contains(attacker.getType())
                    || (settings.trackNeutralMobs() && settings.neutralEntityTypes().contains(attacker.getType()));
        }
        return settings.trackNeutralMobs() && settings.neutralEntityTypes().contains(attacker.getType());
    }

    private String attackerName(Entity attacker, LifesaverSettings settings) {
        if (attacker instanceof Player player) {
            return player.getName();
        }
        // With custom names off, the type label is used, so renamed mobs still show as their type.
        return settings.useCustomMobNames() ? attacker.getName() : formatEntityType(attacker.getType());
    }

    /**
     * Turns the enum name into title-case words, for example CAVE_SPIDER into "Cave Spider".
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

    private void recordKillCredit(
            EntityDamageByEntityEvent event,
            Player player,
            LifesaverSettings settings
    ) {
        // Skips self-damage and hits below minimumProtectorDamage; this check uses the unclamped
        // final damage.
        if (!isEligiblePlayer(player, settings)
                || event.getEntity().getUniqueId().equals(player.getUniqueId())
                || event.getFinalDamage() < settings.minimumProtectorDamage()) {
            return;
        }
        killCreditTracker.record(event.getEntity().getUniqueId(), player.getUniqueId(), player.getName());
    }

    private Optional<KillCredit> resolveKillCredit(EntityDeathEvent event, LifesaverSettings settings) {
        // consume takes the credit so it is used only once. Bukkit's getKiller is the fallback
        // only when recent protector damage is not required, and that credit is stamped with the
        // current time.
        Optional<KillCredit> recentCredit = killCreditTracker.consume(event.getEntity().getUniqueId());
        if (recentCredit.isPresent() || settings.requireRecentProtectorDamage()) {
            return recentCredit;
        }

        Player killer = event.getEntity().getKiller();
        if (killer == null) {
            return Optional.empty();
        }
        return Optional.of(new KillCredit(
                killer.getUniqueId(),
                killer.getName(),
                System.currentTimeMillis()
        ));
    }

    /**
     * A victim is kept only while online and eligible when the attacker dies. The original
     * announcement is returned if every victim remains, a copy with the smaller list if some
     * remain, and empty if none remain.
     */
    private Optional<ProtectionAnnouncement> filterValidVictims(
            ProtectionAnnouncement announcement,
            LifesaverSettings settings
    ) {
        List<ProtectionVictim> validVictims = announcement.victims().stream()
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
        return Optional.of(new ProtectionAnnouncement(
                announcement.kind(),
                announcement.protectorId(),
                announcement.protectorName(),
                validVictims,
                announcement.attackerId(),
                announcement.attackerName(),
                announcement.attackerType()
        ));
    }

    /**
     * With absorption included, 6 health plus 4 absorption counts as 10 for the save checks.
     */
    private double effectiveHealth(Player player, LifesaverSettings settings) {
        if (!settings.saveIncludeAbsorption()) {
            return player.getHealth();
        }
        return player.getHealth() + player.getAbsorptionAmount();
    }

    /**
     * Offline players, disallowed worlds and truthy NPC metadata always exclude a player. Dead,
     * creative, spectator and vanished players are excluded only when their settings are on.
     */
    private boolean isEligiblePlayer(Player player, LifesaverSettings settings) {
        if (!player.isOnline() || !settings.worldAllowed(player.getWorld().getName())) {
            return false;
        }
        if (settings.ignoreDeadPlayers() && player.isDead()) {
            return false;
        }
        if (settings.ignoreCreativePlayers() && player.getGameMode() == GameMode.CREATIVE) {
            return false;
        }
        if (settings.ignoreSpectatorPlayers() && player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        if (hasTruthyMetadata(player, "NPC", "npc")) {
            return false;
        }
        return !settings.ignoreVanishedMetadata()
                || !hasTruthyMetadata(player, "vanished", "Vanished");
    }

    /**
     * Returns true as soon as any value under any of the keys reads true through asBoolean.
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
}
