/*
 * Routes Bukkit entity and player events to the bodyguard registry, service and settings.
 * HIGHEST-priority handlers decide whether to cancel friendly damage, friendly targeting, burning,
 * drowning and transformation of registered guards. MONITOR handlers run after those decisions to
 * record damage, retarget guards, react to deaths and clear per-player memory. The registry
 * answers whether an entity is a guard and who owns which guards, and the service performs the
 * reactions; the listener's own fields are final references set once in the constructor.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.Optional;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Bukkit event glue for the bodyguard plugin.
 */
public final class BodyguardListener implements Listener {
    private final BodyguardPlugin plugin;
    private final BodyguardRegistry registry;
    private final BodyguardService service;

    public BodyguardListener(BodyguardPlugin plugin, BodyguardRegistry registry, BodyguardService service) {
        this.plugin = plugin;
        this.registry = registry;
        this.service = service;
    }

    /**
     * Cancel damage between friendly entities unless friendly fire is enabled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFriendlyDamage(EntityDamageByEntityEvent event) {
        // With friendly fire enabled no damage is cancelled here, so the friendly-pair lookup is
        // skipped entirely.
        if (plugin.settings().friendlyFire()) {
            return;
        }

        // The raw damager goes through resolveResponsibleEntity first, so the friendly check
        // compares the entity the service holds responsible rather than the direct damager object.
        Entity attacker = service.resolveResponsibleEntity(event.getDamager());
        if (service.isFriendlyPair(attacker, event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Track attacks on owners, retarget attacked guards, and record damage dealt by guards.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageTracked(EntityDamageByEntityEvent event) {
        // Runs at MONITOR with ignoreCancelled, so it only sees damage that survived
        // onFriendlyDamage and any other plugin. The three checks below are independent, so one
        // hit can trigger several of them.
        Entity attacker = service.resolveResponsibleEntity(event.getDamager());

        // Damage is recorded only for players who own at least one guard. The final damage is
        // clamped at zero, so a negative value reaches the service as 0.0. The raw damager is
        // passed here, not the resolved attacker.
        if (event.getEntity() instanceof Player player && !registry.ownedBy(player.getUniqueId()).isEmpty()) {
            service.recordOwnerDamage(player, event.getDamager(), Math.max(0.0D, event.getFinalDamage()));
        }

        // A guard that is hit is pointed at the raw damager through the service.
        if (event.getEntity() instanceof Mob guard && registry.record(guard).isPresent()) {
            service.targetGuardAt(guard, event.getDamager());
        }

        // The lookup uses the resolved attacker, so damage credited to a guard through
        // resolveResponsibleEntity still counts as guard damage. The cast below assumes that any
        // entity with a registry record is a Mob.
        Optional<BodyguardRecord> attackerRecord = registry.record(attacker);
        if (attackerRecord.isPresent()) {
            service.recordGuardDamage((Mob) attacker, event.getEntity());
        }
    }

    /**
     * Stop bodyguards from targeting friendly entities.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBodyguardTarget(EntityTargetLivingEntityEvent event) {
        // A null target means the mob is dropping its target, so there is nothing to block.
        if (event.getTarget() == null) {
            return;
        }

        // Only guards are filtered; an ordinary mob targeting a guard or its owner is left alone.
        if (registry.isBodyguard(event.getEntity())) {
            if (service.isFriendlyPair(event.getEntity(), event.getTarget())) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Stop bodyguards from catching fire unless an entity or block set them alight.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBodyguardCombust(EntityCombustEvent event) {
        // Leaves the event untouched when sunlight protection is off or the entity is not a guard.
        if (!plugin.settings().preventSunlightBurning() || !registry.isBodyguard(event.getEntity())) {
            return;
        }
        // Fire started by an entity or a block is allowed. Every other combustion cause is
        // cancelled.
        if (event instanceof EntityCombustByEntityEvent || event instanceof EntityCombustByBlockEvent) {
            return;
        }

        event.setCancelled(true);
        // Cancelling stops only the new ignition, so fire ticks are also zeroed to put out any
        // flames already burning.
        event.getEntity().setFireTicks(0);
    }

    /**
     * Bodyguards take no drowning damage; their air supply is refreshed instead.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBodyguardDrown(EntityDamageEvent event) {
        // Only drowning damage to living entities is considered; the pattern binding supplies the
        // entity used for the air refresh.
        if (event.getCause() != EntityDamageEvent.DamageCause.DROWNING
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        if (!registry.isBodyguard(event.getEntity())) {
            return;
        }

        // Cancelling alone would leave the air supply empty and the damage would repeat, so air is
        // refilled as well.
        event.setCancelled(true);
        service.refreshAir(living);
    }

    /**
     * Keep the bodyguard species stable while it is registered as a guard.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBodyguardTransform(EntityTransformEvent event) {
        if (!registry.isBodyguard(event.getEntity())) {
            return;
        }

        // Every transformation of a registered guard is cancelled, whatever its cause, so the
        // registered entity and its type stay as recorded.
        event.setCancelled(true);
        if (event.getEntity() instanceof LivingEntity living) {
            service.refreshAir(living);
        }
    }

    /**
     * Let the service react when a mob targets a player.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOwnerTargeted(EntityTargetLivingEntityEvent event) {
        // Fires for any mob targeting any player, including players who own no guards; the service
        // decides whether to respond.
        if (event.getTarget() instanceof Player player) {
            service.handleOwnerTargeted(player, event.getEntity());
        }
    }

    /**
     * Handle guard deaths and drop cleanup.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        // No ignoreCancelled here. Drops and experience are cleared only for guards and only when
        // removeDrops is enabled, while handleEntityDeath is called for every death, guard or not.
        if (registry.isBodyguard(event.getEntity()) && plugin.settings().removeDrops()) {
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
        service.handleEntityDeath(event.getEntity());
    }

    /**
     * Player death clears the player's recent threat memory.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Only the threat memory is cleared on death; kill-credit memory is kept, unlike on quit.
        plugin.threatTracker().removeOwner(event.getEntity().getUniqueId());
    }

    /**
     * Restore stored bodyguards on the next tick after their owner joins.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Deferred to the next tick through the scheduler, then run with automatic=true so the
        // restore settings decide which snapshots come back.
        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.restoreStoredBodyguards(event.getPlayer(), true));
    }

    /**
     * Forget player-scoped combat memory on quit and despawn the player's guards if configured.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Both trackers drop the player's entries whether or not the despawn setting is on.
        plugin.threatTracker().removeOwner(event.getPlayer().getUniqueId());
        plugin.killCreditTracker().removeOwner(event.getPlayer().getUniqueId());
        if (plugin.settings().despawnWhenOwnerOffline()) {
            // The second argument passes restoreDespawnedOnJoin through, so the service knows
            // whether these guards are expected to return on the next join.
            service.despawnForOwner(event.getPlayer(), plugin.settings().restoreDespawnedOnJoin());
        }
    }
}
