/*
 * Routes player events into the hotel service and the chest screens. Block clicks are tried in
 * this order: wand corner selection, then linked room signs, then the container or general-use
 * check. Entity clicks open a hotel's rooms for its NPC or human receptionist. Block breaking and
 * placing go through canBuild, and every inventory click is passed to the screen handler, which
 * ignores inventories it did not create.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Wand corners, sign and receptionist clicks, hotel protection and screen clicks. */
public final class StormHotelsListener implements Listener {
    private final StormHotelsPlugin plugin;

    public StormHotelsListener(StormHotelsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A new item is built on each call, and other code matches it with isSimilar, which compares
     * type and meta but not amount.
     */
    public static ItemStack selectionWand() {
        ItemStack wand = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = wand.getItemMeta();
        meta.displayName(Component.text("StormHotels Wand", NamedTextColor.AQUA));
        wand.setItemMeta(meta);
        return wand;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        // Checked first, so wand clicks never open sign screens or trigger protection messages.
        if (selectionWand().isSimilar(event.getItem())) {
            // Only a left click on a block picks corner 1; any other action with a clicked block
            // picks corner 2.
            int corner = event.getAction() == Action.LEFT_CLICK_BLOCK ? 1 : 2;
            event.setCancelled(true);
            plugin.service().selectCorner(player, block.getLocation(), corner);
            player.sendMessage(HotelMessages.success("Corner " + corner + " set to " + block.getX() + ", "
                    + block.getY() + ", " + block.getZ() + "."));
            return;
        }
        // Left clicks on signs and blocks fall through here, so only right clicks are checked for
        // signs and use rights.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // Sign clicks are handled before the use check, so anyone may open rooms from a linked
        // sign, wherever it stands.
        Optional<RoomRecord> signRoom = plugin.service().roomBySign(StoredBlock.from(block));
        if (signRoom.isPresent()) {
            event.setCancelled(true);
            plugin.gui().openRooms(player, signRoom.orElseThrow().hotelId());
            return;
        }
        // Blocks with container state use the stricter container rule (a booked room's chest
        // belongs to its tenant); every other block uses canUse.
        boolean allowed = block.getState() instanceof Container
                ? plugin.service().canOpenContainer(player.getUniqueId(), block.getLocation())
                : plugin.service().canUse(player.getUniqueId(), block.getLocation());
        if (!allowed) {
            event.setCancelled(true);
            player.sendMessage(HotelMessages.error("You cannot use that in this hotel."));
        }
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Entity clicked = event.getRightClicked();
        Optional<HotelRecord> hotel = plugin.service().hotelForNpc(clicked.getUniqueId());
        // NPCs are matched first by entity id; only if none matches is a clicked player tried as a
        // human receptionist.
        if (hotel.isEmpty() && clicked instanceof Player target) {
            hotel = plugin.service().hotelForHumanReceptionist(target);
        }
        if (hotel.isPresent()) {
            event.setCancelled(true);
            plugin.gui().openRooms(event.getPlayer(), hotel.orElseThrow().id());
        }
    }

    /**
     * ignoreCancelled skips breaks another plugin already blocked, so the denial message is not
     * sent twice.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!plugin.service().canBuild(event.getPlayer().getUniqueId(), event.getBlock().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(HotelMessages.error("You cannot build in this hotel."));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!plugin.service().canBuild(event.getPlayer().getUniqueId(), event.getBlock().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(HotelMessages.error("You cannot build in this hotel."));
        }
    }

    /**
     * Every inventory click goes here; handleClick returns early for inventories without a Screen
     * holder.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        plugin.gui().handleClick(event);
    }
}
