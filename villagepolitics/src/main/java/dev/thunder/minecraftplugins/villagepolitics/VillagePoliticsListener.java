/*
 * Turns Bukkit gameplay events into politics records. Block breaks, hits on villagers or golems,
 * and container opens inside a village are recorded against the player through the service, and
 * hostile kills near the killer's current or nearest village are recorded as defense. Every
 * handler reads settings from the service on each event, so a changed config applies without
 * registering the listener again. Spawn events fill a set of entity ids whose spawn reason earns
 * no credit, and the death handler takes each id out of that set.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Golem;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class VillagePoliticsListener implements Listener {
    private final VillagePoliticsService service;
    // Entities spawned by non-creditable reasons; their deaths earn no defense credit.
    // Ids are held weakly (the entity keeps its own id object), so entries go once the entity is gone.
    private final Set<UUID> nonNaturalSpawnedEntities = Collections.newSetFromMap(new WeakHashMap<>());

    public VillagePoliticsListener(VillagePoliticsService service) {
        this.service = service;
    }

    /**
     * Runs at MONITOR with ignoreCancelled, so only spawns that actually happen are tracked. While
     * the exclusion setting is off nothing is tracked, so entities spawned before it is turned on
     * still earn credit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!servicePluginSettings().enabled()) {
            return;
        }
        if (!servicePluginSettings().security().excludeNonNaturalHostileSpawns()) {
            return;
        }
        // Reasons are compared by name, so any reason outside the six accepted ones, for example
        // SPAWNER, marks the entity as excluded.
        if (!creditableSpawnReason(event.getSpawnReason().name())) {
            nonNaturalSpawnedEntities.add(event.getEntity().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Players holding the bypass permission leave no record, and the same goes for creative
        // players when the ignore-creative setting is on.
        if (!servicePluginSettings().enabled() || !servicePluginSettings().security().recordBlockBreaks() || ignoredPlayer(event.getPlayer()) || event.getPlayer().hasPermission("villagepolitics.admin.bypass-cooldowns")) {
            return;
        }

        java.util.Optional<PoliticsVillageView> village = service.villageAt(event.getBlock().getLocation());
        // Breaks outside every village are not recorded. Inside one, the break goes both to the
        // service and to the block ledger integration at the block's location.
        village.ifPresent(view -> {
            service.recordAction(event.getPlayer(), view.id(), PoliticsAction.BLOCK_DAMAGE, 0, "Broke a block inside " + view.name(), true);
            service.integrations().blockLedger().record(
                    event.getPlayer(),
                    event.getBlock().getLocation(),
                    PoliticsAction.BLOCK_DAMAGE,
                    "Village block break in " + view.id()
            );
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!servicePluginSettings().enabled()) {
            return;
        }

        // Arrows and other projectiles count for the player who shot them. Any other damager
        // yields an empty result and no record.
        java.util.Optional<Player> attacker = attackingPlayer(event.getDamager());
        if (attacker.isEmpty() || ignoredPlayer(attacker.orElseThrow()) || attacker.orElseThrow().hasPermission("villagepolitics.admin.bypass-cooldowns")) {
            return;
        }

        Entity victim = event.getEntity();
        PoliticsAction action;
        // Each victim type needs its own setting turned on. A villager hit while villager
        // recording is off returns here and is not tried as a golem.
        if (victim instanceof Villager && servicePluginSettings().security().recordVillagerDamage()) {
            action = PoliticsAction.VILLAGER_ATTACK;
        } else if ((victim instanceof IronGolem || victim instanceof Golem) && servicePluginSettings().security().recordGolemDamage()) {
            action = PoliticsAction.GOLEM_ATTACK;
        } else {
            return;
        }

        // The village is looked up at the victim's location, not the attacker's.
        service.villageAt(victim.getLocation()).ifPresent(village -> service.recordAction(attacker.orElseThrow(), village.id(), action, 0, "Attacked a protected village entity in " + village.name(), true));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        UUID entityId = event.getEntity().getUniqueId();
        // The id is removed before the enabled check, so the set does not keep ids of dead
        // entities while the plugin is disabled.
        boolean excludedSpawn = nonNaturalSpawnedEntities.remove(entityId);
        if (!servicePluginSettings().enabled()) {
            return;
        }
        // An entity marked at spawn still counts if the exclusion setting has been turned off
        // since then.
        if (excludedSpawn && servicePluginSettings().security().excludeNonNaturalHostileSpawns()) {
            return;
        }

        Player killer = event.getEntity().getKiller();
        if (killer == null || ignoredPlayer(killer)) {
            return;
        }
        // Only Monster or Raider deaths count as defense. A killed animal or villager returns
        // here.
        if (!(event.getEntity() instanceof Monster) && !(event.getEntity() instanceof Raider)) {
            return;
        }

        // The village comes from the killer's position, but distance is measured from the death
        // location to the village centre. With radius 10 the limit is max(48, 34) = 48, so a death
        // 30 and 40 blocks off (900 + 1600 = 2500 > 2304) earns nothing. With radius 40 the limit
        // is 64 (4096), and the same death counts.
        service.currentOrNearestVillage(killer).ifPresent(village -> {
            Location deathLocation = event.getEntity().getLocation();
            long dx = deathLocation.getBlockX() - village.centerX();
            long dz = deathLocation.getBlockZ() - village.centerZ();
            // Defense counts within the village radius plus a margin, at least 48 blocks.
            long radius = Math.max(48L, village.radius() + 24L);
            // A death in a different world from the village is never credited, whatever the
            // coordinates.
            if (deathLocation.getWorld() == null || !deathLocation.getWorld().getName().equals(village.worldName())) {
                return;
            }
            if (dx * dx + dz * dz <= radius * radius) {
                service.recordAction(killer, village.id(), PoliticsAction.DEFENSE, 0, "Defended " + village.name() + " from " + event.getEntityType().name().toLowerCase(Locale.ROOT), true);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!servicePluginSettings().enabled() || !servicePluginSettings().security().recordContainerAccess()) {
            return;
        }
        // Only viewers that are players are considered; the pattern binds the player used in the
        // record below.
        if (!(event.getPlayer() instanceof Player player) || ignoredPlayer(player) || player.hasPermission("villagepolitics.admin.bypass-cooldowns")) {
            return;
        }

        Location location = event.getInventory().getLocation();
        // Inventories with no block location cannot belong to a village and are skipped.
        if (location == null) {
            return;
        }

        service.villageAt(location).ifPresent(village -> service.recordAction(player, village.id(), PoliticsAction.THEFT, 0, "Opened a watched village container in " + village.name(), true));
    }

    private VillagePoliticsSettings servicePluginSettings() {
        return service.settings();
    }

    /**
     * True only when the ignore-creative setting is on and the player is in creative mode.
     * Survival, adventure and spectator players are always recorded.
     */
    private boolean ignoredPlayer(Player player) {
        return servicePluginSettings().security().ignoreCreativeActions() && player.getGameMode() == GameMode.CREATIVE;
    }

    private static java.util.Optional<Player> attackingPlayer(Entity damager) {
        if (damager instanceof Player player) {
            return java.util.Optional.of(player);
        }
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Player player) {
                return java.util.Optional.of(player);
            }
        }
        return java.util.Optional.empty();
    }

    /**
     * Only these six spawn reasons let a kill earn defense credit.
     */
    private static boolean creditableSpawnReason(String reasonName) {
        return reasonName.equals("NATURAL")
                || reasonName.equals("CHUNK_GEN")
                || reasonName.equals("PATROL")
                || reasonName.equals("RAID")
                || reasonName.equals("VILLAGE_INVASION")
                || reasonName.equals("REINFORCEMENTS");
    }
}
