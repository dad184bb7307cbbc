/*
 * Bukkit listener that hands player joins and quits to PrankService and cancels harm around a
 * prank: to victims the service calls protected, and from mobs it calls prank entities. Every
 * decision comes from the service queries isProtectedVictim, isImmobilizedVictim, isPrankEntity
 * and victimForPrankEntity, so the guard keeps no state of its own. Handlers marked
 * ignoreCancelled skip events that another listener has already cancelled, and HIGHEST priority
 * lets them decide after lower-priority listeners.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Keeps victims safe while a scene runs and keeps prank mobs harmless. Scenes lower health with
 * setHealth, never by damage, so every damage event on a victim is cancelled.
 */
final class ProtectedVictimGuard implements Listener {
    /**
     * The only source of prank state; every handler asks it about the player or entity involved.
     */
    private final PrankService service;

    ProtectedVictimGuard(PrankService service) {
        this.service = service;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Lets the service return a victim whose scene was parked while they were offline, as the
        // rejoin tests expect.
        service.recoverIfNeeded(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The tests show the victim's prank mobs are gone after a quit and the scene is parked for
        // recovery.
        service.handleQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVictimDamage(EntityDamageEvent event) {
        // Any damage cause is refused for a protected victim, whether an attack, a fall or fire.
        if (event.getEntity() instanceof Player player && service.isProtectedVictim(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Walking to another block is refused while immobilized; the scenes' own teleports pass.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVictimMove(PlayerMoveEvent event) {
        // PlayerTeleportEvent is a subclass of PlayerMoveEvent, so this handler also receives
        // teleports; returning here is what lets scene teleports through.
        if (event instanceof PlayerTeleportEvent || event.getTo() == null) {
            return;
        }
        if (!service.isImmobilizedVictim(event.getPlayer().getUniqueId())) {
            return;
        }
        // Only block coordinates are compared, so looking around and small steps inside one block
        // still pass; for example, x 10.2 to 10.8 stays in block 10, but 10.8 to 11.1 is
        // cancelled.
        if (event.getFrom().getBlockX() != event.getTo().getBlockX()
            || event.getFrom().getBlockY() != event.getTo().getBlockY()
            || event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrankMobTarget(EntityTargetEvent event) {
        if (!service.isPrankEntity(event.getEntity())) {
            return;
        }
        Optional<UUID> victim = service.victimForPrankEntity(event.getEntity());
        Entity target = event.getTarget();
        // A prank mob may target only its own victim; losing a target (null), having no recorded
        // victim or picking anyone else is cancelled.
        if (target == null || victim.isEmpty() || !victim.orElseThrow().equals(target.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrankMobAttack(EntityDamageByEntityEvent event) {
        // This cancels by damager and not by victim, so a prank mob hurts nobody, bystanders
        // included.
        if (service.isPrankEntity(event.getDamager())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrankMobCombust(EntityCombustEvent event) {
        if (service.isPrankEntity(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrankMobExplode(EntityExplodeEvent event) {
        // Both explosion events are cancelled: the prime event before a fuse starts, and the
        // explode event at the blast itself.
        if (service.isPrankEntity(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrankMobPrime(ExplosionPrimeEvent event) {
        if (service.isPrankEntity(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPrankMobDeath(EntityDeathEvent event) {
        if (service.isPrankEntity(event.getEntity())) {
            // The death itself is not cancelled; the mob still dies but leaves no items or
            // experience.
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }
}
