/*
 * Passes players in the reconstruction world to the plugin's reconstruction service on movement,
 * damage, quit and world-change events. A move below y 64 or void damage inside that world
 * triggers recovery. A quit from any world, or leaving the reconstruction world for another world,
 * releases the player as a viewer. The world is matched by name, ignoring case, against the
 * current settings on each event.
 */
package dev.thunder.minecraftplugins.blockledger;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps players in the reconstruction world safe: falling below y 64 or into the void brings them
 * back to a platform, and viewers who quit or leave the world are released.
 */
final class ReconstructionWorldGuard implements Listener {
    private static final int UNSAFE_Y = 64;

    private final BlockLedgerPlugin plugin;

    ReconstructionWorldGuard(BlockLedgerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority with ignoreCancelled means this runs after other listeners and only for
     * moves they let through, so recovery starts from where the player actually ends up.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() != null && inReconstructionWorld(event.getTo().getWorld()) && event.getTo().getY() < UNSAFE_Y) {
            plugin.reconstructionService().recoverIfUnsafe(event.getPlayer(), event.getTo());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && event.getCause() == EntityDamageEvent.DamageCause.VOID
                && inReconstructionWorld(player.getWorld())) {
            // Cancelling stops the void damage from hurting the player before recoverIfUnsafe
            // moves them.
            event.setCancelled(true);
            plugin.reconstructionService().recoverIfUnsafe(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Runs for every quit, whatever world the player is in, so releaseViewer also receives
        // players who were not viewing.
        plugin.reconstructionService().releaseViewer(event.getPlayer());
    }

    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        // Only a change out of the reconstruction world releases the viewer; moving into it, or
        // between two other worlds, does nothing here.
        if (inReconstructionWorld(event.getFrom()) && !inReconstructionWorld(event.getPlayer().getWorld())) {
            plugin.reconstructionService().releaseViewer(event.getPlayer());
        }
    }

    private boolean inReconstructionWorld(World world) {
        // The world name is read from plugin.settings() on every call rather than kept in this
        // listener.
        return world != null && world.getName().equalsIgnoreCase(plugin.settings().reconstruction().worldName());
    }
}
