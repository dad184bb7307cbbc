/*
 * Builds two 54-slot chest screens: a paged list of published hotels and the room list of one
 * hotel. Each screen gets its own Screen holder, which maps slots to action strings such as
 * "rooms:grand" or "page:2". When the screens are built, openHotels and openRooms fill those
 * actions. Later handleClick reads them back from the clicked inventory's holder and reopens the
 * right screen, so navigation needs no other stored state.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Chest screens: the published hotels and one hotel's rooms. */
public final class StormHotelsGui {
    /**
     * Top five rows hold icons; the bottom row (slots 45 to 53) is left for the navigation
     * buttons.
     */
    private static final int PAGE_SIZE = 45;

    private final StormHotelsPlugin plugin;

    public StormHotelsGui(StormHotelsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Page is 1-based; a page past the end shows the last one. */
    public void openHotels(Player player, int page) {
        List<HotelRecord> hotels = plugin.service().hotels().stream().filter(HotelRecord::published).toList();
        // Ceiling division with a floor of one page. Example: 46 hotels give (46 + 44) / 45 = 2
        // pages, and no hotels still give page 1 of 1.
        int pages = Math.max(1, (hotels.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps both ways, so page 0 or a negative page shows page 1 and a page past the end
        // shows the last.
        int current = Math.max(1, Math.min(page, pages));
        Screen screen = new Screen();
        Inventory inventory = Bukkit.createInventory(screen, 54, Component.text("Hotels (" + current + "/" + pages + ")"));
        // The holder must exist before createInventory, so the inventory is attached to it
        // afterwards.
        screen.inventory = inventory;
        int slot = 0;
        // For page 2 of 46 hotels this is subList(45, 46): one icon, placed in slot 0.
        for (HotelRecord hotel : hotels.subList((current - 1) * PAGE_SIZE, Math.min(hotels.size(), current * PAGE_SIZE))) {
            HotelStats stats = plugin.service().stats(hotel.id());
            inventory.setItem(slot, item(Material.BELL, hotel.name(), List.of(
                    "Id: " + hotel.id(),
                    "Rooms: " + stats.totalRooms() + ", occupied: " + stats.occupiedRooms(),
                    "Rating: " + String.format("%.1f", stats.averageRating()) + " (" + stats.reviews() + ")")));
            // Slots run from 0 in the same order as the list, so each icon's slot is also its
            // action key.
            screen.actions.put(slot++, "rooms:" + hotel.id());
        }
        // The arrows appear only where a neighbouring page exists, so slot 45 stays empty on page
        // 1.
        if (current > 1) {
            inventory.setItem(45, item(Material.ARROW, "Previous page", List.of()));
            screen.actions.put(45, "page:" + (current - 1));
        }
        if (current < pages) {
            inventory.setItem(53, item(Material.ARROW, "Next page", List.of()));
            screen.actions.put(53, "page:" + (current + 1));
        }
        player.openInventory(inventory);
    }

    public void openRooms(Player player, String hotelId) {
        Optional<HotelRecord> hotel = plugin.service().hotel(hotelId);
        if (hotel.isEmpty()) {
            player.sendMessage(HotelMessages.error("Hotel not found."));
            return;
        }
        Screen screen = new Screen();
        Inventory inventory = Bukkit.createInventory(screen, 54, Component.text(hotel.orElseThrow().name()));
        screen.inventory = inventory;
        int slot = 0;
        for (RoomRecord room : plugin.service().rooms(hotel.orElseThrow().id())) {
            // There is no paging here; rooms after the first 45 are not shown.
            if (slot >= PAGE_SIZE) {
                break;
            }
            // Occupancy is looked up per room at open time, so the bed colour reflects bookings
            // when the screen was built.
            boolean occupied = plugin.service().activeBooking(room.hotelId(), room.id()).isPresent();
            inventory.setItem(slot++, item(occupied ? Material.RED_BED : Material.WHITE_BED, room.name(), List.of(
                    "Stay: " + HotelMoneyParser.formatPlain(plugin.service().priceFor(room, hotel.orElseThrow(), BookingType.PREPAID)),
                    "Lease: " + HotelMoneyParser.formatPlain(plugin.service().priceFor(room, hotel.orElseThrow(), BookingType.LEASE)),
                    occupied ? "Occupied" : "Free",
                    "/hotel rent|lease " + room.hotelId() + " " + room.id())));
        }
        // Back always goes to hotels page 1, not to the page the player came from.
        inventory.setItem(49, item(Material.ARROW, "Back", List.of()));
        screen.actions.put(49, "page:1");
        player.openInventory(inventory);
    }

    /** Every click in these screens is cancelled; icons and buttons navigate. */
    public void handleClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Screen screen)) {
            return;
        }
        // Cancelled before the player and slot checks, so even clicks on empty slots or in the
        // player's own inventory can't move items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Raw slots 0 to 53 are the top chest; clicks lower down find no action and end here.
        String action = screen.actions.get(event.getRawSlot());
        if (action == null) {
            return;
        }
        if (action.startsWith("rooms:")) {
            // Strips the six-character "rooms:" prefix to get the hotel id.
            openRooms(player, action.substring(6));
        } else {
            // Any other action is "page:N"; the five-character prefix is dropped before parsing.
            openHotels(player, Integer.parseInt(action.substring(5)));
        }
    }

    /**
     * Name in aqua and each lore string as one gray line.
     */
    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.AQUA));
        List<Component> lines = new ArrayList<>();
        lore.forEach(line -> lines.add(Component.text(line, NamedTextColor.GRAY)));
        meta.lore(lines);
        item.setItemMeta(meta);
        return item;
    }

    /** Marks an inventory as one of these screens and keeps its slot actions. */
    private static final class Screen implements InventoryHolder {
        /**
         * Filled while the screen is built and only read afterwards by handleClick.
         */
        private final Map<Integer, String> actions = new HashMap<>();
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
