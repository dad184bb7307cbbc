/*
 * Connects Bukkit events to the bodyguard registry and service. HIGHEST-priority handlers cancel
 * friendly damage and friendly targeting for guards, and also cancel their non-entity, non-block
 * combustion, drowning and transformation. MONITOR handlers with ignoreCancelled then see only
 * events that went through, and use them to feed damage, threat and kill-credit tracking. Other
 * MONITOR handlers clear guard drops on death and restore, despawn or forget owner state as
 * players join, die and quit.
 */
package dev.thunder.minecraftplugins.bodyguard;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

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

public final class BodyguardListener implements Listener {
    private final BodyguardPlugin plugin;
    private final BodyguardRegistry registry;
    private final BodyguardService service;

    public BodyguardListener(BodyguardPlugin plugin, BodyguardRegistry registry, BodyguardService service) {
        this.plugin = plugin;
        this.registry = registry;
        this.service = service;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFriendlyDamage(EntityDamageByEntityEvent event) {
        // With friendly fire enabled, no damage is cancelled here.
        if (plugin.settings().friendlyFire()) {
            return;
        }
        // The raw damager is first mapped through the service, so the friendly check uses the
        // entity held responsible rather than, say, the direct hitting entity.
        Entity damager = service.resolveResponsibleEntity(event.getDamager());
        if (service.isFriendlyPair(damager, event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at MONITOR and skips cancelled events, so hits cancelled by the friendly-fire handler
     * above are never recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageTracked(EntityDamageByEntityEvent event) {
        // A damager that is itself a registered guard is used as is; only other damagers are
        // passed through resolution.
        Entity responsibleDamager = registry.record(event.getDamager()).isPresent() ? event.getDamager() : service.resolveResponsibleEntity(event.getDamager());
        if (event.getEntity() instanceof Player owner) {
            // Damage is recorded only for players who own at least one guard; final damage is
            // clamped so a negative value records as 0.
            if (!registry.ownedBy(owner.getUniqueId()).isEmpty()) {
                service.recordOwnerDamage(owner, event.getDamager(), Math.max(0.0D, event.getFinalDamage()));
            }
        }
        if (event.getEntity() instanceof Mob guard && registry.record(guard).isPresent()) {
            // A guard that is hit turns on the raw damager, not the resolved one.
            service.targetGuardAt(guard, event.getDamager());
        }
        Optional<BodyguardRecord> responsibleGuard = registry.record(responsibleDamager);
        // Damage is credited to a guard both when it hit directly and when resolution attributes
        // the hit to it.
        if (responsibleGuard.isPresent()) {
            service.recordGuardDamage((Mob) responsibleDamager, event.getEntity());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBodyguardTarget(EntityTargetLivingEntityEvent event) {
        // A null target (dropping a target) is never cancelled; only registered guards picking a
        // friendly target are stopped.
        if (event.getTarget() != null && registry.isBodyguard(event.getEntity())) {
            if (service.isFriendlyPair(event.getEntity(), event.getTarget())) {
                event.setCancelled(true);
                return;
            }
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBodyguardCombust(EntityCombustEvent event) {
        // Only the base combust event is cancelled, and only when sunlight protection is on;
        // combustion caused by an entity or a block still sets guards alight.
        if (plugin.settings().preventSunlightBurning() && registry.isBodyguard(event.getEntity())
                && !(event instanceof EntityCombustByEntityEvent)
                && !(event instanceof EntityCombustByBlockEvent)) {
            event.setCancelled(true);
            // Fire ticks already applied are cleared, so the guard does not keep burning after
            // cancellation.
            event.getEntity().setFireTicks(0);
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBodyguardDrown(EntityDamageEvent event) {
        if (event.getCause() == EntityDamageEvent.DamageCause.DROWNING
                && event.getEntity() instanceof LivingEntity livingEntity
                && registry.isBodyguard(event.getEntity())) {
            // Drowning damage is cancelled and the service is asked to refresh the guard's air.
            event.setCancelled(true);
            service.refreshAir(livingEntity);
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBodyguardTransform(EntityTransformEvent event) {
        if (!registry.isBodyguard(event.getEntity())) {
            return;
        }
        // Bodyguards never convert into another entity type.
        event.setCancelled(true);
        // Air is refreshed only for living entities, since only they have an air supply.
        if (event.getEntity() instanceof LivingEntity livingEntity) {
            service.refreshAir(livingEntity);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOwnerTargeted(EntityTargetLivingEntityEvent event) {
        // Fires for every player targeted, whether or not they own guards; the service decides
        // what to do.
        if (event.getTarget() instanceof Player owner) {
            service.handleOwnerTargeted(owner, event.getEntity());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        // Drops and experience are cleared only for guards and only when configured, but every
        // death is passed on to the service.
        if (registry.isBodyguard(event.getEntity()) && plugin.settings().removeDrops()) {
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
        service.handleEntityDeath(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // A dead owner's recent threats are forgotten.
        plugin.threatTracker().removeOwner(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Restoration is scheduled through the plugin scheduler rather than run inside the join
        // event; automatic=true lets the restore settings gate it.
        PluginSchedulers.run(plugin, () -> plugin.restoreStoredBodyguards(event.getPlayer(), true));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Both trackers forget the owner on quit; despawning happens only when configured and is
        // told whether guards should come back on join.
        plugin.threatTracker().removeOwner(event.getPlayer().getUniqueId());
        plugin.killCreditTracker().removeOwner(event.getPlayer().getUniqueId());
        if (plugin.settings().despawnWhenOwnerOffline()) {
            service.despawnForOwner(event.getPlayer(), plugin.settings().restoreDespawnedOnJoin());
        }
    }
}
