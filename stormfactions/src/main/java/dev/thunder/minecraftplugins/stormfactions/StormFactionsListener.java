/*
 * Cancels or trims Bukkit block, entity and player events according to faction land claims, with
 * each check switched on by its own flag in the plugin's protection settings. Player actions go
 * through guard, which asks the service whether that player may build or interact at the spot.
 * Actions with no player, such as fluids, pistons, fire, mobs and explosions, look up the chunk's
 * claim instead, and warzone claims count as open land. PvP is decided by the friendly-fire and
 * enemy-in-own-land rules. Monitor-priority handlers cancel teleport warm-ups, take death power,
 * start autoclaim on chunk changes and refresh member records. Settings and the service are
 * fetched from the plugin on every event rather than cached here.
 */
package dev.thunder.minecraftplugins.stormfactions;

import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Applies land protection, PvP rules, death power loss, autoclaim, teleport warm-up cancels and
 * member name/last-seen refreshes. Each protection is behind its own setting.
 */
public final class StormFactionsListener implements Listener {
    /**
     * Only reference this listener keeps; settings() and service() are called through it per
     * event, so no faction state lives in the listener.
     */
    private final StormFactionsPlugin plugin;

    public StormFactionsListener(StormFactionsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Breaking and placing pass build=true, so they need build rights, which are stricter than the
     * interaction rights used for right-clicks; ignoreCancelled skips events another listener
     * already stopped.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        guard(event, protection().protectBlocks(), event.getPlayer(), event.getBlock().getLocation(), true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        guard(event, protection().protectBlocks(), event.getPlayer(), event.getBlock().getLocation(), true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null) return;
        // Physical actions are checked only for farmland, which covers a player trampling crops;
        // every other physical action returns without a check.
        if (event.getAction() == Action.PHYSICAL) {
            if (block.getType() == Material.FARMLAND) {
                guard(event, protection().protectCropTrampling(), event.getPlayer(), block.getLocation(), true);
            }
            return;
        }
        // Only right-clicks on a block reach the container or interaction checks; left-clicks are
        // left to onBreak when they actually break the block.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // A block whose state is an InventoryHolder uses the container flag, and any other block
        // uses the interactions flag; both pass build=false, so interaction rights are enough.
        boolean container = block.getState() instanceof InventoryHolder;
        guard(event, container ? protection().protectContainers() : protection().protectInteractions(), event.getPlayer(), block.getLocation(), false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMobTrample(EntityInteractEvent event) {
        // Players are excluded because their trampling goes through onInteract with per-player
        // rights; a mob has no rights, so any non-warzone claim blocks it.
        if (protection().protectCropTrampling() && !(event.getEntity() instanceof Player)
            && event.getBlock().getType() == Material.FARMLAND && protectedLand(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Right-clicking a player is not a land action, so only non-player entities are checked
        // against entity protection.
        if (event.getRightClicked() instanceof Player) return;
        guard(event, protection().protectEntities(), event.getPlayer(), event.getRightClicked().getLocation(), false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Emptying and filling a bucket are both treated as build actions at the event's block.
        guard(event, protection().protectBuckets(), event.getPlayer(), event.getBlock().getLocation(), true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        guard(event, protection().protectBuckets(), event.getPlayer(), event.getBlock().getLocation(), true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // Example: water in wilderness flowing into a Storm chunk has owners null and Storm's id,
        // which differ, so the flow is cancelled; flow inside one claim or out into wilderness
        // goes through.
        if (protection().protectFluids() && entersOtherLand(event.getBlock(), event.getToBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Extending and retracting share piston(), which checks the moved blocks against the
        // piston's own chunk.
        piston(event, event.getBlocks());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        piston(event, event.getBlocks());
    }

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        if (!protection().protectFire()) return;
        Location location = event.getBlock().getLocation();
        // A player's fire is a build action on that land; other fire stays out of protected land.
        if (event.getPlayer() != null ? !plugin.service().protectionAllows(event.getPlayer().getUniqueId(), location, true) : protectedLand(location)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        // Burning is stopped on any non-warzone claim whoever owns it, because no player is
        // involved.
        if (protection().protectFire() && protectedLand(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        // Only spreads whose source is fire are affected, so other block spreads in claimed land
        // are left alone.
        if (protection().protectFire() && event.getSource().getType() == Material.FIRE && protectedLand(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPortal(PortalCreateEvent event) {
        // A single portal block inside protected land cancels creation of the whole portal.
        if (protection().protectPortals() && event.getBlocks().stream().anyMatch(state -> protectedLand(state.getLocation()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMobGrief(EntityChangeBlockEvent event) {
        // Player-caused block changes are excluded here; any other entity changing a block in
        // protected land is stopped.
        if (protection().protectMobGriefing() && !(event.getEntity() instanceof Player) && protectedLand(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Explosions are trimmed rather than cancelled, so blocks outside protected land still
        // break.
        explosion(event.blockList());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        explosion(event.blockList());
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        // A direct hit or a projectile shot by a player counts as a player attack; damage from
        // mobs or from projectiles fired by non-players returns below with no check.
        Player attacker = event.getDamager() instanceof Player player ? player
            : event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter ? shooter : null;
        if (attacker == null) return;
        if (!(event.getEntity() instanceof Player victim)) {
            // Hurting a non-player entity passes build=true, so on claimed land it needs build
            // rights, while right-clicking the same entity only needs interaction rights.
            guard(event, protection().protectEntities(), attacker, event.getEntity().getLocation(), true);
            return;
        }
        // Damage to oneself, such as from one's own arrow, is never blocked.
        if (attacker.equals(victim)) return;
        if (!plugin.service().friendlyFireAllowed(attacker.getUniqueId(), victim.getUniqueId()) || enemyHitInOwnLand(attacker, victim)) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR with ignoreCancelled means only damage that actually went through ends a warm-up; a
     * PvP hit cancelled above does not.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (plugin.settings().teleportCancelOnDamage() && event.getEntity() instanceof Player player) {
            plugin.service().cancelTeleport(player.getUniqueId(), "you took damage.");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        // The name is passed along with the id.
        plugin.service().reducePowerOnDeath(event.getEntity().getUniqueId(), event.getEntity().getName());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        // A shift by 4 turns a block coordinate into a chunk coordinate, so moving from block x 15
        // to 16 crosses from chunk 0 to chunk 1; a world change also counts.
        if (from.getWorld() != to.getWorld() || from.getBlockX() >> 4 != to.getBlockX() >> 4 || from.getBlockZ() >> 4 != to.getBlockZ() >> 4) {
            // The player still stands at the old location while the event runs, so the chunk is
            // claimed on the next tick, once the move is done.
            PluginSchedulers.runAtEntity(plugin, event.getPlayer(), () -> plugin.service().autoclaim(event.getPlayer()), null);
        }
        // Only a change of whole block position cancels the warm-up, so moving from 40 to 40.5 on
        // x keeps it, while moving to 41 cancels it.
        if (plugin.settings().teleportCancelOnMove() && (from.getWorld() != to.getWorld()
            || from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ())) {
            plugin.service().cancelTeleport(event.getPlayer().getUniqueId(), "you moved.");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Only players in a faction have a member record; the name is refreshed on join so a
        // renamed account shows its current name.
        member(event.getPlayer().getUniqueId()).ifPresent(member -> {
            member.updateName(event.getPlayer().getName());
            member.setLastSeenMillis(System.currentTimeMillis());
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        member(event.getPlayer().getUniqueId()).ifPresent(member -> member.setLastSeenMillis(System.currentTimeMillis()));
    }

    private StormFactionsSettings.Protection protection() {
        return plugin.settings().protection();
    }

    private void guard(Cancellable event, boolean enabled, Player player, Location location, boolean build) {
        // When the flag is off, the event is never cancelled; when it is on, the build argument
        // selects build rights or interaction rights in the service check.
        if (enabled && !plugin.service().protectionAllows(player.getUniqueId(), location, build)) {
            event.setCancelled(true);
        }
    }

    private void piston(BlockPistonEvent event, List<Block> blocks) {
        if (!protection().protectPistons()) return;
        for (Block block : blocks) {
            // Each moved block is tested at its current spot and one step along the piston
            // direction, both against the piston block's own chunk owner; the first crossing
            // cancels the whole move.
            if (entersOtherLand(event.getBlock(), block) || entersOtherLand(event.getBlock(), block.getRelative(event.getDirection()))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    private void explosion(List<Block> blocks) {
        if (protection().protectExplosions()) {
            // removeIf edits the event's own block list in place, and the service decides block by
            // block which blocks stay.
            blocks.removeIf(block -> !plugin.service().explosionCanAffect(block.getLocation()));
        }
    }

    /**
     * True when the target is faction land or a safezone held by another owner than the source's
     * chunk.
     */
    private boolean entersOtherLand(Block source, Block target) {
        Optional<FactionClaim> targetClaim = claim(target.getLocation());
        // Example: a piston in wilderness has owner null, and a target Storm chunk has Storm's id,
        // so the result is true; two chunks of the same faction give equal owners and false.
        return protectedLand(targetClaim) && !Objects.equals(owner(claim(source.getLocation())), owner(targetClaim));
    }

    private boolean enemyHitInOwnLand(Player attacker, Player victim) {
        // With enemy damage in own land allowed, this never blocks a hit.
        if (plugin.settings().enemyDamageInOwnLand()) return false;
        Optional<Faction> attackerFaction = plugin.service().factionOf(attacker.getUniqueId());
        Optional<Faction> victimFaction = plugin.service().factionOf(victim.getUniqueId());
        // Both players must be in factions that are enemies of each other, otherwise the hit is
        // not blocked here.
        if (attackerFaction.isEmpty() || victimFaction.isEmpty()
            || plugin.service().relation(attackerFaction.get().id(), victimFaction.get().id()) != FactionRelation.ENEMY) {
            return false;
        }
        // True only when the victim stands on a chunk claimed by the victim's own faction; an
        // enemy in wilderness or on other land can still be hit.
        return claim(victim.getLocation())
            .filter(claim -> claim.ownerType() == ClaimOwnerType.FACTION && victimFaction.get().id().equals(claim.factionId()))
            .isPresent();
    }

    private Optional<FactionMember> member(UUID playerId) {
        // Empty when the player has no faction or the faction has no member record for that id.
        return plugin.service().factionOf(playerId).flatMap(faction -> faction.member(playerId));
    }

    private Optional<FactionClaim> claim(Location location) {
        // An arithmetic shift floors negative values, so block -1 falls in chunk -1, not chunk 0
        // as division by 16 would give.
        return plugin.service().claimAt(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    private boolean protectedLand(Location location) {
        return protectedLand(claim(location));
    }

    // Warzones are open, as in the service's land rules.
    private boolean protectedLand(Optional<FactionClaim> claim) {
        // A present claim counts as protected unless its owner type is WARZONE.
        return claim.isPresent() && claim.get().ownerType() != ClaimOwnerType.WARZONE;
    }

    private Object owner(Optional<FactionClaim> claim) {
        // A claim uses its faction id when it has one, and otherwise its owner type, so two claims
        // with no faction id and the same owner type count as one owner; no claim gives null, and
        // two nulls are equal.
        return claim.map(value -> value.factionId() != null ? (Object) value.factionId() : value.ownerType()).orElse(null);
    }
}
