/*
 * Adjusts damage taken by players and turns combat and world events into calls on the plugin. The
 * HIGHEST-priority handler scales incoming damage by the player's buff when the tuning allows that
 * damage cause, while the MONITOR handlers only observe and report conflicts, hostile hits and
 * kills, block changes and players leaving. Three short-lived maps remember who last hit each
 * player, who set fire or poured lava at a block, and who placed each ender crystal. These maps
 * let fall, fire and crystal damage be charged to a player until an expiry set from
 * indirectDamageMemoryMillis. Expired entries are purged on quit, on each new hazard and on each
 * hazard lookup.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class TeamworkListener implements Listener {

    private final TeamworkPlugin plugin;
    /**
     * Keyed by victim id; holds only the latest attacker, since each new hit overwrites the entry.
     */
    private final Map<UUID, PlayerSourceRecord> recentPlayerDamageByVictim = new HashMap<>();
    /**
     * Fire and lava placements, keyed by block position.
     */
    private final Map<BlockKey, PlayerSourceRecord> recentHazardOwners = new HashMap<>();
    /**
     * Ender crystal owners, keyed by the crystal entity's id and read when a crystal is the
     * damager.
     */
    private final Map<UUID, PlayerSourceRecord> recentPlacedEntityOwners = new HashMap<>();

    public TeamworkListener(TeamworkPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower priorities have set the damage, and before MONITOR handlers read
     * the final value.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onIncomingDamage(EntityDamageEvent event) {
        if (!plugin.settings().enabled() || !(event.getEntity() instanceof Player player)) {
            return;
        }

        TeamworkBuff buff = plugin.activeBuff(player.getUniqueId());
        // A zero or negative reduction, or zero damage, leaves the event untouched.
        if (buff.damageReduction() <= 0.0D || event.getDamage() <= 0.0D) {
            return;
        }
        if (!shouldReduceDamage(event)) {
            return;
        }

        // For example, damage 10 with reduction 0.25 becomes 10 × 0.75 = 7.5; a reduction above 1
        // would give a negative product, which Math.max clamps to 0.
        event.setDamage(Math.max(0.0D, event.getDamage() * (1.0D - buff.damageReduction())));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamagedByEntity(EntityDamageByEntityEvent event) {
        if (!plugin.settings().enabled()) {
            return;
        }

        Optional<Player> attacker = resolvePlayerAttacker(event.getDamager());
        if (attacker.isEmpty()) {
            return;
        }

        // Self-inflicted damage and hits below minimumPvpDamage in final damage never count as
        // conflict.
        if (event.getEntity() instanceof Player victim) {
            if (!victim.getUniqueId().equals(attacker.orElseThrow().getUniqueId())
                    && event.getFinalDamage() >= plugin.settings().minimumPvpDamage()) {
                // Stored first so that a fall caused by this hit can later be traced to the
                // attacker.
                recordRecentPlayerDamage(victim, attacker.orElseThrow());
                plugin.recordConflict(victim, attacker.orElseThrow());
            }
            return;
        }
        // Non-player victims are reported only when the classifier calls them hostile.
        if (isHostile(event.getEntity())) {
            plugin.recordHostileActivity(attacker.orElseThrow(), event.getEntity(), TeamworkActivity.HOSTILE_HIT);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerEnvironmentalDamage(EntityDamageEvent event) {
        // EntityDamageByEntityEvent is a subclass, so Bukkit also delivers it here; it is skipped
        // because onEntityDamagedByEntity already handles it.
        if (!plugin.settings().enabled() || event instanceof EntityDamageByEntityEvent) {
            return;
        }
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        // The same minimum threshold as direct player-versus-player damage applies.
        if (event.getFinalDamage() < plugin.settings().minimumPvpDamage()) {
            return;
        }

        // Attribute indirect damage to the player who recently hit the victim or placed a nearby hazard.
        Optional<Player> source = switch (event.getCause()) {
            case FALL -> recentPlayerDamage(victim);
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR -> recentHazardOwner(victim);
            default -> Optional.empty();
        };
        source.ifPresent(player -> plugin.recordConflict(victim, player));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Forwards every uncancelled placement without the enabled check that the other handlers
        // make.
        plugin.recordBlockPlaced(event.getBlockPlaced());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        // Ignitions that no player caused, such as spreading fire or lightning, have a null player
        // and are not recorded.
        if (!plugin.settings().enabled() || event.getPlayer() == null) {
            return;
        }
        recordHazard(event.getBlock(), event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Only lava buckets create a hazard; water and other buckets are ignored.
        if (!plugin.settings().enabled() || event.getBucket() != Material.LAVA_BUCKET) {
            return;
        }
        // The event block is already the block the lava goes into, so that block is the one recorded.
        recordHazard(event.getBlock(), event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        if (!plugin.settings().enabled() || event.getPlayer() == null) {
            return;
        }
        // Ender crystals are the only placed entities tracked, because resolvePlayerAttacker looks
        // them up by entity id.
        if (event.getEntity() instanceof EnderCrystal) {
            recentPlacedEntityOwners.put(event.getEntity().getUniqueId(), sourceRecord(event.getPlayer()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.settings().enabled()) {
            return;
        }
        plugin.recordBlockBreak(event.getPlayer(), event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        // getKiller is null unless a player is credited with the kill, so deaths from other causes
        // are ignored.
        if (!plugin.settings().enabled() || killer == null || !isHostile(event.getEntity())) {
            return;
        }
        plugin.recordHostileActivity(killer, event.getEntity(), TeamworkActivity.HOSTILE_KILL);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The quit is also used as a chance to drop expired entries from all three maps.
        plugin.removePlayer(event.getPlayer().getUniqueId());
        purgeExpired(System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Death, world change and teleport all clear the player from the plugin, just as quitting
        // does.
        plugin.removePlayer(event.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        plugin.removePlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        plugin.removePlayer(event.getPlayer().getUniqueId());
    }

    /**
     * Charges a damager to a player in this order: the player itself, a crystal's recorded placer
     * (only before the record expires), a projectile's shooter, a cloud's source, a TNT's source,
     * or a tamed animal's owner. It returns empty for anything else, including a skeleton's arrow.
     */
    private Optional<Player> resolvePlayerAttacker(Entity damager) {
        if (damager instanceof Player player) {
            return Optional.of(player);
        }
        if (damager instanceof EnderCrystal) {
            return playerFromRecord(recentPlacedEntityOwners.get(damager.getUniqueId()), System.currentTimeMillis());
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shootingPlayer) {
            return Optional.of(shootingPlayer);
        }
        if (damager instanceof AreaEffectCloud areaEffectCloud && areaEffectCloud.getSource() instanceof Player cloudSourcePlayer) {
            return Optional.of(cloudSourcePlayer);
        }
        if (damager instanceof TNTPrimed tntPrimed && tntPrimed.getSource() instanceof Player tntSourcePlayer) {
            return Optional.of(tntSourcePlayer);
        }
        if (damager instanceof Tameable tameable && tameable.getOwner() instanceof Player ownerPlayer) {
            return Optional.of(ownerPlayer);
        }
        return Optional.empty();
    }

    private boolean isHostile(Entity entity) {
        return HostileEntityClassifier.isHostile(entity, plugin.settings());
    }

    /**
     * Player-caused damage is decided by one flag whatever the cause. Damage from a hostile mob is
     * decided by cause, with any cause not listed giving false. Everything else falls through to
     * the cause switch at the end.
     */
    private boolean shouldReduceDamage(EntityDamageEvent event) {
        TeamworkBuffTuning buffTuning = plugin.settings().buffTuning();
        if (event instanceof EntityDamageByEntityEvent damageByEntityEvent) {
            if (resolvePlayerAttacker(damageByEntityEvent.getDamager()).isPresent()) {
                return buffTuning.damageReductionAppliesToPlayerDamage();
            }
            if (isHostileDamageSource(damageByEntityEvent.getDamager())) {
                return switch (event.getCause()) {
                    case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK -> buffTuning.damageReductionAppliesToHostileMelee();
                    case PROJECTILE -> buffTuning.damageReductionAppliesToHostileProjectiles();
                    case ENTITY_EXPLOSION, BLOCK_EXPLOSION -> buffTuning.damageReductionAppliesToExplosions();
                    // Dragon breath from a hostile source counts as magic here, but when it
                    // reaches the final switch it counts as environmental.
                    case MAGIC, DRAGON_BREATH -> buffTuning.damageReductionAppliesToMagic();
                    case SONIC_BOOM -> buffTuning.damageReductionAppliesToSonicBoom();
                    default -> false;
                };
            }
        }
        // The switch has no default branch, so it compiles only while every DamageCause constant
        // of the API is listed. It is reached by non-entity damage and by entity damage from a
        // source that is neither a player nor hostile, such as a neutral mob.
        return switch (event.getCause()) {
            case FALL -> buffTuning.damageReductionAppliesToFall();
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR, DRAGON_BREATH, CONTACT, SUFFOCATION, MELTING, DROWNING, LIGHTNING,
                    STARVATION, POISON, WITHER, FALLING_BLOCK, THORNS, FLY_INTO_WALL, CAMPFIRE, CRAMMING,
                    DRYOUT, FREEZE, WORLD_BORDER, KILL, SUICIDE, CUSTOM ->
                    buffTuning.damageReductionAppliesToEnvironmental();
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK -> buffTuning.damageReductionAppliesToHostileMelee();
            case PROJECTILE -> buffTuning.damageReductionAppliesToHostileProjectiles();
            case ENTITY_EXPLOSION, BLOCK_EXPLOSION -> buffTuning.damageReductionAppliesToExplosions();
            case MAGIC -> buffTuning.damageReductionAppliesToMagic();
            case SONIC_BOOM -> buffTuning.damageReductionAppliesToSonicBoom();
            case VOID -> buffTuning.damageReductionAppliesToVoid();
        };
    }

    private boolean isHostileDamageSource(Entity damager) {
        // Projectiles and clouds are judged by what fired or made them. A projectile with no
        // entity shooter, such as one from a dispenser, falls through to judging the projectile
        // itself.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return isHostile(shooter);
        }
        if (damager instanceof AreaEffectCloud areaEffectCloud && areaEffectCloud.getSource() instanceof Entity source) {
            return isHostile(source);
        }
        return isHostile(damager);
    }

    private void recordRecentPlayerDamage(Player victim, Player attacker) {
        recentPlayerDamageByVictim.put(victim.getUniqueId(), sourceRecord(attacker));
    }

    /**
     * A new hazard at the same block replaces the old owner. Purging on each record keeps the map
     * from growing with stale blocks.
     */
    private void recordHazard(Block block, Player player) {
        recentHazardOwners.put(BlockKey.fromBlock(block), sourceRecord(player));
        purgeExpired(System.currentTimeMillis());
    }

    private PlayerSourceRecord sourceRecord(Player player) {
        // For example, with a memory of 10000 ms a record made at time T stays usable until just
        // before T + 10000.
        return new PlayerSourceRecord(player.getUniqueId(), System.currentTimeMillis() + plugin.settings().indirectDamageMemoryMillis());
    }

    private Optional<Player> recentPlayerDamage(Player victim) {
        return playerFromRecord(recentPlayerDamageByVictim.get(victim.getUniqueId()), System.currentTimeMillis());
    }

    private Optional<Player> recentHazardOwner(Player victim) {
        long now = System.currentTimeMillis();
        purgeExpired(now);
        // The radius is rounded up, so 2.5 becomes 3 and the scan covers a 7 × 7 × 7 cube of 343
        // blocks around the victim's block.
        int radius = (int) Math.ceil(plugin.settings().environmentalAttributionRadiusBlocks());
        Location location = victim.getLocation();
        // Scan the cube around the victim for a hazard placed by another player.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    PlayerSourceRecord record = recentHazardOwners.get(BlockKey.fromBlock(location.getBlock().getRelative(x, y, z)));
                    Optional<Player> player = playerFromRecord(record, now);
                    // Hazards the victim placed are skipped. The first match in scan order (x,
                    // then y, then z, each ascending) wins, which is not necessarily the nearest
                    // block.
                    if (player.isPresent() && !player.orElseThrow().getUniqueId().equals(victim.getUniqueId())) {
                        return player;
                    }
                }
            }
        }
        return Optional.empty();
    }

    private Optional<Player> playerFromRecord(PlayerSourceRecord record, long now) {
        // A record counts as expired at its exact expiry time, which matches the <= test in
        // purgeExpired.
        if (record == null || record.expiresAtMillis() <= now) {
            return Optional.empty();
        }
        // getPlayer returns null for an offline player, so an owner who has left yields empty.
        return Optional.ofNullable(plugin.getServer().getPlayer(record.playerId()));
    }

    private void purgeExpired(long now) {
        recentPlayerDamageByVictim.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
        recentHazardOwners.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
        recentPlacedEntityOwners.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
    }

    /**
     * expiresAtMillis is an absolute wall-clock time, not a duration.
     */
    private record PlayerSourceRecord(UUID playerId, long expiresAtMillis) {
    }
}
