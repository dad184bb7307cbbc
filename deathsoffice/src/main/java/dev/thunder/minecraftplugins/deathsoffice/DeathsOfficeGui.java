/*
 * Builds the chest menus for a player's death records, active graves, coffer and exit choices, and
 * turns clicks in them into actions. Each open method creates a fresh MenuHolder, fills slots with
 * items and stores a string action for each clickable slot in that holder's map. handleClick finds
 * the clicked slot's action and handleAction parses it, then either opens another menu or calls
 * the plugin's service and reopens or closes the view depending on the result. Claim actions carry
 * the record id, mode and a confirm flag, so a claim can pass through a review screen before the
 * service is asked again with confirmation set.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import dev.thunder.minecraftplugins.villagememory.VillageRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/** Chest GUI previews and explicit claim actions. */
public final class DeathsOfficeGui {
    /**
     * Record tiles fill slots 0–44, the first five rows of a 54-slot chest, leaving the bottom row
     * for controls at 47, 49 and 51; only this many records are shown.
     */
    private static final int PAGE_SIZE = 45;

    private final DeathsOfficePlugin plugin;

    public DeathsOfficeGui(DeathsOfficePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Takes the full record list, keeps the records whose playerId matches this player and sorts
     * them by createdMillis descending, so the newest death lands in slot 0.
     */
    public void openOffice(Player player) {
        plugin.service().rememberReturnWorld(player);
        List<DeathRecord> records = plugin.service().records().stream()
                .filter(record -> record.playerId().equals(player.getUniqueId()))
                .sorted(Comparator.comparingLong(DeathRecord::createdMillis).reversed())
                .toList();
        // The office menu has no single record, so recordId is null, and its tiles claim with
        // office fees.
        MenuHolder holder = new MenuHolder(MenuType.OFFICE, null, ClaimMode.OFFICE, false);
        Inventory inventory = create(holder, 54, "Death's Office");

        int slot = 0;
        for (DeathRecord record : records.stream().limit(PAGE_SIZE).toList()) {
            // The action looks like "record:<uuid>:office"; handleAction splits it into three
            // parts to reopen that record with the matching mode.
            holder.actions().put(slot, "record:" + record.id() + ":office");
            inventory.setItem(slot, recordItem(record, ClaimMode.OFFICE));
            slot++;
        }
        inventory.setItem(47, item(Material.SOUL_LANTERN, "&dDeath's Coffer",
                List.of("&7Balance: &f" + plugin.service().formatMoney(
                        plugin.service().cofferBalance(player.getUniqueId())), "&8Office deposits only.")));
        holder.actions().put(47, "coffer");
        // The leave button and its "exit" action are only added while the player is in the office
        // world, matching the guard in openExit.
        if (plugin.service().officeWorld().officeWorld(player.getWorld())) {
            inventory.setItem(51, item(Material.ENDER_PEARL, "&bLeave Office",
                    List.of("&7Choose a return destination.")));
            holder.actions().put(51, "exit");
        }
        player.openInventory(inventory);
    }

    /**
     * Lists only the service's active graves for the player rather than filtering all records, and
     * each tile claims in grave mode.
     */
    public void openGraves(Player player) {
        List<DeathRecord> records = plugin.service().activeGraves(player.getUniqueId()).stream()
                .sorted(Comparator.comparingLong(DeathRecord::createdMillis).reversed())
                .toList();
        MenuHolder holder = new MenuHolder(MenuType.GRAVES, null, ClaimMode.GRAVE, false);
        Inventory inventory = create(holder, 54, "Your Graves");
        int slot = 0;
        for (DeathRecord record : records.stream().limit(PAGE_SIZE).toList()) {
            holder.actions().put(slot, "record:" + record.id() + ":grave");
            inventory.setItem(slot, recordItem(record, ClaimMode.GRAVE));
            slot++;
        }
        inventory.setItem(49, item(Material.ARROW, "&7Back", List.of()));
        holder.actions().put(49, "office");
        player.openInventory(inventory);
    }

    /**
     * On the first open confirm is false; it becomes true only after the service reports that
     * confirmation is required. If no quote exists, the player gets a message and is sent back to
     * the office menu inside the office world, or has the inventory closed elsewhere.
     */
    public void openRecord(Player player, UUID recordId, ClaimMode mode, boolean confirm) {
        Optional<ClaimQuote> quote = plugin.service().quote(player, recordId, mode);
        if (quote.isEmpty()) {
            player.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                    "&cThat death record is unavailable."));
            if (plugin.service().officeWorld().officeWorld(player.getWorld())) {
                openOffice(player);
            } else {
                player.closeInventory();
            }
            return;
        }

        ClaimQuote value = quote.orElseThrow();
        MenuHolder holder = new MenuHolder(MenuType.RECORD, recordId, mode, confirm);
        Inventory inventory = create(holder, 54, "Death Record");
        int slot = 0;
        // At most 36 stored items are previewed, in slots 0–35, so they never overlap the claim
        // button at 40 or the back button at 49.
        for (DeathItemRecord item : value.record().items().stream().limit(36).toList()) {
            inventory.setItem(slot++, displayItem(item));
        }
        // The review hint appears only when a fee is due and this view is not already the confirm
        // view; a free claim or a confirm view shows "Click to reclaim".
        inventory.setItem(40, item(
                confirm ? Material.LIME_DYE : Material.EMERALD,
                confirm ? "&aConfirm Reclaim" : "&aReclaim",
                List.of("&7Mode: &f" + mode.name().toLowerCase(Locale.ROOT),
                        "&7Items that fit: &f" + value.claimableItems().size(),
                        "&7Items staying stored: &f" + value.remainingItems().size(),
                        "&7XP: &f" + value.claimableExperience(),
                        "&7Fee: &f" + plugin.service().formatMoney(value.feeMinor()),
                        value.feeMinor() > 0L && !confirm
                                ? "&eClick once to review, then confirm."
                                : "&8Click to reclaim.")));
        // Encodes everything the click needs, for example "claim:<uuid>:grave:false"; splitting
        // with a limit of 4 gives claim, uuid, grave and false.
        holder.actions().put(40, "claim:" + recordId + ":" + mode.name().toLowerCase(Locale.ROOT)
                + ":" + confirm);
        inventory.setItem(49, item(Material.ARROW, "&7Back", List.of()));
        // Grave-mode records go back to the graves list; office-mode records go back to the office
        // menu.
        holder.actions().put(49, mode == ClaimMode.GRAVE ? "graves" : "office");
        player.openInventory(inventory);
    }

    public void openCoffer(Player player) {
        MenuHolder holder = new MenuHolder(MenuType.COFFER, null, ClaimMode.OFFICE, false);
        Inventory inventory = create(holder, 36, "Death's Coffer");
        inventory.setItem(13, item(Material.GOLD_INGOT, "&eCoffer Balance",
                List.of("&7" + plugin.service().formatMoney(plugin.service().cofferBalance(
                        player.getUniqueId())))));
        inventory.setItem(22, item(Material.HOPPER, "&aDeposit Held Item",
                List.of("&7Sacrifices your main-hand stack.", "&7Credit cannot be withdrawn.")));
        holder.actions().put(22, "deposit");
        inventory.setItem(31, item(Material.ARROW, "&7Back", List.of()));
        holder.actions().put(31, "office");
        player.openInventory(inventory);
    }

    /**
     * Guards the menu itself, so both the office button and any other caller are refused outside
     * the office world. Village buttons fill slots 27–44, so at most 18 visited villages get
     * buttons here.
     */
    public void openExit(Player player) {
        if (!plugin.service().officeWorld().officeWorld(player.getWorld())) {
            player.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                    "&cReturn travel is only available in Death's Office."));
            return;
        }
        MenuHolder holder = new MenuHolder(MenuType.EXIT, null, ClaimMode.OFFICE, false);
        Inventory inventory = create(holder, 54, "Leave Death's Office");
        holder.actions().put(11, "exit-bed");
        inventory.setItem(11, item(Material.RED_BED, "&aBed Spawn",
                List.of("&7Return to your bed, or world spawn if unavailable.")));
        holder.actions().put(15, "exit-world");
        inventory.setItem(15, item(Material.COMPASS, "&aWorld Spawn",
                List.of("&7Return to your last world spawn.")));
        int slot = 27;
        for (VillageRecord village : plugin.service().visitedVillages(player)) {
            if (slot >= 45) break;
            holder.actions().put(slot, "exit-village:" + village.id());
            inventory.setItem(slot, item(Material.BELL, "&e" + village.name(),
                    List.of("&7" + village.id(), "&7World: &f" + village.worldName())));
            slot++;
        }
        inventory.setItem(49, item(Material.ARROW, "&7Back", List.of()));
        holder.actions().put(49, "office");
        player.openInventory(inventory);
        // The clickable chat line is sent alongside the menu, as another way to leave.
        sendExitButtons(player);
    }

    /**
     * Each chat button runs the matching "/deathoffice exit" command when clicked. Unlike the
     * menu, every visited village gets a button here, with no 18-entry cap.
     */
    public void sendExitButtons(Player player) {
        Component message = Component.text("Leave Death's Office: ", NamedTextColor.GRAY)
                .append(button("[Bed]", "/deathoffice exit bed"))
                .append(Component.space())
                .append(button("[World]", "/deathoffice exit world"));
        for (VillageRecord village : plugin.service().visitedVillages(player)) {
            message = message.append(Component.space())
                    .append(button("[" + village.name() + "]",
                            "/deathoffice exit village " + village.id()));
        }
        player.sendMessage(message);
    }

    /**
     * Every click in one of these menus is cancelled before any other check, so items cannot be
     * taken out or placed, including the decoded item previews. Raw slots outside 0 to size-1
     * belong to the player's own inventory or lie outside the window and are ignored.
     */
    public void handleClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getInventory().getSize()) return;
        String action = holder.actions().get(event.getRawSlot());
        if (action == null) return;
        handleAction(player, action, holder);
    }

    /**
     * Fixed actions are matched exactly first, then the prefixed ones that carry an id or other
     * parameters.
     */
    private void handleAction(Player player, String action, MenuHolder holder) {
        if (action.equals("office")) {
            openOffice(player);
            return;
        }
        if (action.equals("graves")) {
            openGraves(player);
            return;
        }
        if (action.equals("coffer")) {
            openCoffer(player);
            return;
        }
        if (action.equals("exit")) {
            openExit(player);
            return;
        }
        if (action.equals("deposit")) {
            OperationResult result = plugin.service().depositHeldItemToCoffer(player);
            player.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                    result.success() ? "&a" + result.message() : "&c" + result.message()));
            openCoffer(player);
            return;
        }
        // The result message is shown, and the inventory only closes on success so the player can
        // pick another destination after a failure.
        if (action.equals("exit-bed")) {
            send(player, plugin.service().exitToBedSpawn(player));
            return;
        }
        if (action.equals("exit-world")) {
            send(player, plugin.service().exitToWorldSpawn(player));
            return;
        }
        if (action.startsWith("exit-village:")) {
            send(player, plugin.service().exitToVillage(player,
                    action.substring("exit-village:".length())));
            return;
        }
        if (action.startsWith("record:")) {
            String[] parts = action.split(":", 3);
            // A malformed id is ignored without a message; any mode text other than "grave" falls
            // back to office mode.
            parseUuid(parts[1]).ifPresent(recordId -> openRecord(player, recordId,
                    parts[2].equals("grave") ? ClaimMode.GRAVE : ClaimMode.OFFICE, false));
            return;
        }
        if (action.startsWith("claim:")) {
            String[] parts = action.split(":", 4);
            Optional<UUID> recordId = parseUuid(parts[1]);
            if (recordId.isEmpty()) return;
            ClaimMode mode = parts[2].equals("grave") ? ClaimMode.GRAVE : ClaimMode.OFFICE;
            // Boolean.parseBoolean yields true only for "true" (case-insensitive), so any other
            // text counts as unconfirmed.
            boolean confirmed = Boolean.parseBoolean(parts[3]);
            ClaimResult result = plugin.service().claim(player, recordId.orElseThrow(),
                    mode, confirmed);
            // The record is reopened with confirm set to true, so the next click on the claim
            // button sends a confirmed claim.
            if (result.confirmationRequired()) {
                player.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                        "&e" + result.message()));
                openRecord(player, recordId.orElseThrow(), mode, true);
                return;
            }
            player.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                    result.success() ? "&a" + result.message() : "&c" + result.message()));
            // After a successful claim, a grave claim made outside the office world closes the
            // inventory, and every other success returns to the office list. A failure reopens the
            // same record and keeps its confirm state.
            if (result.success()) {
                if (holder.mode == ClaimMode.GRAVE
                        && !plugin.service().officeWorld().officeWorld(player.getWorld())) {
                    player.closeInventory();
                } else {
                    openOffice(player);
                }
            } else {
                openRecord(player, recordId.orElseThrow(), mode, holder.confirm());
            }
        }
    }

    private void send(Player player, OperationResult result) {
        player.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                result.success() ? "&a" + result.message() : "&c" + result.message()));
        if (result.success()) player.closeInventory();
    }

    /**
     * The tile name shows the first eight characters of the record UUID, its first hex group. The
     * expiry line appears only for active graves, which also get a soul campfire icon instead of a
     * chest.
     */
    private ItemStack recordItem(DeathRecord record, ClaimMode mode) {
        List<String> lore = new ArrayList<>();
        lore.add("&7Status: &f" + record.status().name().toLowerCase(Locale.ROOT).replace('_', ' '));
        lore.add("&7Items: &f" + record.items().size());
        lore.add("&7XP: &f" + record.storedExperience());
        lore.add("&7Value: &f" + plugin.service().formatMoney(plugin.service().recordValueMinor(record)));
        if (record.status() == DeathRecordStatus.ACTIVE_GRAVE) {
            // An expiry already in the past gives a negative difference, which duration clamps to
            // "0m 0s".
            lore.add("&7Expires: &f" + duration(record.graveExpiresMillis()
                    - System.currentTimeMillis()));
        }
        lore.add("&8Click to reclaim with " + mode.name().toLowerCase(Locale.ROOT) + " fees.");
        return item(record.status() == DeathRecordStatus.ACTIVE_GRAVE
                        ? Material.SOUL_CAMPFIRE
                        : Material.CHEST,
                "&dDeath " + record.id().toString().substring(0, 8), lore);
    }

    /**
     * A stored payload that cannot be decoded is shown as a barrier, so the preview still has a
     * tile for that slot. The item's existing lore is kept and the original slot and value are
     * added below it.
     */
    private ItemStack displayItem(DeathItemRecord record) {
        ItemStack decoded = ItemStackCodec.decode(record.payload(), plugin.getLogger())
                .orElseGet(() -> new ItemStack(Material.BARRIER));
        ItemStack display = decoded.clone();
        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            List<net.kyori.adventure.text.Component> lore = meta.lore() == null
                    ? new ArrayList<>()
                    : new ArrayList<>(meta.lore());
            lore.add(MessageFormatter.component("&7Original slot: &f" + record.slot()));
            lore.add(MessageFormatter.component("&7Value: &f"
                    + plugin.service().formatMoney(plugin.service().itemValueMinor(record))));
            meta.lore(lore);
            display.setItemMeta(meta);
        }
        return display;
    }

    /**
     * Names and lore go through MessageFormatter, so the "&" colour codes in these strings are
     * rendered. Adding every ItemFlag hides tooltip extras such as enchantments and attributes on
     * menu icons.
     */
    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageFormatter.component(name));
            meta.lore(lore.stream().map(MessageFormatter::component).toList());
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The holder stores a reference to its inventory so getInventory can return it, and
     * handleClick recognises these menus by checking that the holder is a MenuHolder.
     */
    private Inventory create(MenuHolder holder, int size, String title) {
        Inventory inventory = Bukkit.createInventory(holder, size, Component.text(title));
        holder.setInventory(inventory);
        return inventory;
    }

    private Component button(String label, String command) {
        return Component.text(label, NamedTextColor.AQUA)
                .clickEvent(ClickEvent.runCommand(command));
    }

    /**
     * Returns empty instead of throwing when the text is not a UUID, so a bad action string is
     * simply ignored.
     */
    private Optional<UUID> parseUuid(String raw) {
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Minutes are not capped at hours, for example 125000 ms gives 2 minutes and 5 seconds ("2m
     * 5s"), and two hours gives "120m 0s".
     */
    private String duration(long millis) {
        Duration duration = Duration.ofMillis(Math.max(0L, millis));
        long minutes = duration.toMinutes();
        long seconds = duration.minusMinutes(minutes).toSeconds();
        return minutes + "m " + seconds + "s";
    }

    private enum MenuType { OFFICE, GRAVES, RECORD, COFFER, EXIT }

    /**
     * Holds the state of one open menu: the slot-to-action map read by handleClick, plus the mode
     * and confirm flag that claim handling uses to pick where to go next.
     */
    private static final class MenuHolder implements InventoryHolder {
        private final MenuType type;
        private final UUID recordId;
        private final ClaimMode mode;
        private final boolean confirm;
        private final Map<Integer, String> actions = new LinkedHashMap<>();
        private Inventory inventory;

        private MenuHolder(MenuType type, UUID recordId, ClaimMode mode, boolean confirm) {
            this.type = type;
            this.recordId = recordId;
            this.mode = mode;
            this.confirm = confirm;
        }

        private boolean confirm() { return confirm; }

        private Map<Integer, String> actions() {
            return actions;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        @NotNull
        public Inventory getInventory() {
            return inventory;
        }
    }
}
