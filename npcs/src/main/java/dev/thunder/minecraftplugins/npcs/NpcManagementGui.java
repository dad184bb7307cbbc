/*
 * Builds and runs a 54-slot chest menu for editing one NPC, and applies each button click to that
 * NPC through the plugin's service. open() checks the menu permission and makes the NPC the
 * player's current selection. It then tags the inventory with a ManagementHolder that keeps only
 * the NPC's UUID and draws the buttons with render(). onInventoryClick() recognises the menu by
 * that holder and re-reads the NPC from the registry on every click. It passes the slot and click
 * type to handleClick(), which checks any per-action permission, changes the record, persists it
 * and reports back, and then redraws the menu so every label shows the new state. Drags into the
 * menu are cancelled outright.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class NpcManagementGui implements Listener {
    /**
     * Six rows of nine. Buttons sit in rows 1 to 3 at columns 1 to 7 (slot 10 is row 1, column 1),
     * with the summary and close buttons centred in rows 4 and 5.
     */
    private static final int SIZE = 54;
    private static final int ROLE_SLOT = 10;
    private static final int OWNER_SLOT = 11;
    private static final int PATROL_RADIUS_SLOT = 12;
    private static final int ADD_WAYPOINT_SLOT = 13;
    private static final int STOP_PATROL_SLOT = 14;
    private static final int CLEAR_PATROL_SLOT = 15;
    private static final int TELEPORT_SLOT = 16;
    private static final int MOVE_SPEED_SLOT = 19;
    private static final int ATTACK_DAMAGE_SLOT = 20;
    private static final int ATTACK_SPEED_SLOT = 21;
    private static final int ATTACK_COOLDOWN_SLOT = 22;
    private static final int RESET_STATS_SLOT = 23;
    private static final int GLOW_SLOT = 24;
    private static final int DAMAGE_STATE_SLOT = 25;
    private static final int EQUIP_HAND_SLOT = 28;
    private static final int CLEAR_HAND_SLOT = 29;
    private static final int CLEAR_OFFHAND_SLOT = 30;
    private static final int CLEAR_ARMOUR_SLOT = 31;
    private static final int CLEAR_EQUIPMENT_SLOT = 32;
    private static final int RESPAWN_DELAY_SLOT = 33;
    private static final int TEMP_BLOCKS_SLOT = 34;
    private static final int SUMMARY_SLOT = 40;
    private static final int CLOSE_SLOT = 49;

    /**
     * Gives access to settings, messages, the NPC service and registry, and the command's
     * selection state.
     */
    private final NPCsPlugin plugin;

    public NpcManagementGui(NPCsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Stops with the no-permission message before anything else, so a player without access gets
     * no selection change and no menu.
     */
    public void open(Player player, NpcRecord npc) {
        if (!canManage(player)) {
            player.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().noPermission()));
            return;
        }
        // Makes the NPC the player's selection, the same selection that commands act on.
        plugin.npcCommand().select(player, npc);
        // The holder has to exist before createInventory so the inventory can carry it, and it
        // only learns its inventory afterwards through setInventory.
        ManagementHolder holder = new ManagementHolder(npc.uuid());
        Inventory inventory = Bukkit.createInventory(holder, SIZE, Component.text("NPC: " + npc.name(), NamedTextColor.DARK_AQUA));
        holder.setInventory(inventory);
        render(inventory, npc);
        player.openInventory(inventory);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        if (!(topInventory.getHolder(false) instanceof ManagementHolder holder)) {
            return;
        }
        event.setCancelled(true);
        // Once cancelled, only clicks on the menu itself go on to be handled; clicks in the bottom
        // inventory stop here.
        if (!topInventory.equals(event.getClickedInventory())) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Permission is checked again on each click because it may have been taken away while the
        // menu was open.
        if (!canManage(player)) {
            player.closeInventory();
            player.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().noPermission()));
            return;
        }
        // The holder keeps only the UUID, so each click works on the registry's current record. If
        // the NPC has been removed, the menu closes with the unknown message.
        NpcRecord npc = plugin.service().registry().record(holder.npcId()).orElse(null);
        if (npc == null) {
            player.closeInventory();
            player.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknown()));
            return;
        }

        handleClick(player, npc, event.getSlot(), event.getClick().isRightClick(), event.getClick().isShiftClick());
        // Skips redrawing after Close because the inventory has just been closed.
        if (event.getSlot() != CLOSE_SLOT) {
            render(topInventory, npc);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder(false) instanceof ManagementHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Dispatches on the raw slot index. Slots showing filler fall through to the empty default and
     * do nothing. Each branch with its own permission also accepts npcs.admin, except damage state
     * and respawn delay, which accept only npcs.admin.
     */
    private void handleClick(Player player, NpcRecord npc, int slot, boolean rightClick, boolean shiftClick) {
        switch (slot) {
            case ROLE_SLOT -> {
                if (!player.hasPermission("npcs.role") && !player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                // A left click moves one role forward and a right click one role back, wrapping
                // around the NpcRole order.
                npc.setRole(nextRole(npc.role(), rightClick ? -1 : 1));
                persist(npc);
                player.sendMessage(Component.text("Set " + npc.name() + " to " + npc.role().displayName() + ".", NamedTextColor.GREEN));
            }
            case OWNER_SLOT -> {
                if (!player.hasPermission("npcs.role") && !player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                if (rightClick) {
                    npc.clearOwner();
                    player.sendMessage(Component.text("Cleared " + npc.name() + "'s owner.", NamedTextColor.GRAY));
                } else {
                    npc.setOwner(player.getUniqueId(), player.getName());
                    player.sendMessage(Component.text("Set " + npc.name() + "'s owner to " + player.getName() + ".", NamedTextColor.GREEN));
                }
                persist(npc);
            }
            case PATROL_RADIUS_SLOT -> {
                if (!player.hasPermission("npcs.patrol") && !player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                // Shift takes precedence over the mouse button. A shift-click, left or right,
                // gives 16 blocks, a plain right click 4 and a plain left click 8, always centred
                // on the player's current location.
                double radius = shiftClick ? 16.0 : rightClick ? 4.0 : 8.0;
                npc.patrolState().setRadius(player.getLocation(), radius);
                persist(npc);
                player.sendMessage(Component.text("Set " + npc.name() + " to patrol " + formatDecimal(radius) + " blocks around you.", NamedTextColor.GREEN));
            }
            case ADD_WAYPOINT_SLOT -> {
                if (!player.hasPermission("npcs.patrol") && !player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                npc.patrolState().addWaypoint(player.getLocation());
                persist(npc);
                // The number shown is the waypoint list's size after the add, which is the new
                // waypoint's 1-based position.
                player.sendMessage(Component.text("Added waypoint " + npc.patrolState().waypoints().size() + " to " + npc.name() + ".", NamedTextColor.GREEN));
            }
            case STOP_PATROL_SLOT -> {
                if (!player.hasPermission("npcs.patrol") && !player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                npc.patrolState().stop();
                persist(npc);
                player.sendMessage(Component.text("Stopped " + npc.name() + "'s patrol.", NamedTextColor.GRAY));
            }
            case CLEAR_PATROL_SLOT -> {
                if (!player.hasPermission("npcs.patrol") && !player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                npc.patrolState().clearWaypoints();
                persist(npc);
                player.sendMessage(Component.text("Cleared " + npc.name() + "'s patrol waypoints.", NamedTextColor.GRAY));
            }
            case MOVE_SPEED_SLOT -> {
                // Moves by 0.05 per click, or 0.25 with shift, and a right click negates the step.
                // Any limits are left to NpcStatEditor. The reply reads the value back after the
                // change.
                double step = shiftClick ? 0.25 : 0.05;
                NpcStatEditor.adjustMoveSpeed(npc, plugin.settings(), rightClick ? -step : step);
                persist(npc);
                player.sendMessage(statMessage(npc, "move-speed", NpcStatEditor.moveSpeed(npc, plugin.settings())));
            }
            case ATTACK_DAMAGE_SLOT -> {
                double step = shiftClick ? 2.0 : 0.5;
                NpcStatEditor.adjustAttackDamage(npc, plugin.settings(), rightClick ? -step : step);
                persist(npc);
                player.sendMessage(statMessage(npc, "attack-damage", NpcStatEditor.attackDamage(npc, plugin.settings())));
            }
            case ATTACK_SPEED_SLOT -> {
                double step = shiftClick ? 1.0 : 0.25;
                NpcStatEditor.adjustAttackSpeed(npc, plugin.settings(), rightClick ? -step : step);
                persist(npc);
                player.sendMessage(statMessage(npc, "attack-speed", NpcStatEditor.attackSpeed(npc, plugin.settings())));
            }
            case ATTACK_COOLDOWN_SLOT -> {
                long step = shiftClick ? 5L : 1L;
                // The sign is the reverse of the other stats: a left click subtracts the step and
                // a right click adds it, so left lowers the cooldown as the lore says. A
                // shift-click moves 5 ticks instead of 1.
                NpcStatEditor.adjustAttackCooldownTicks(npc, plugin.settings(), rightClick ? step : -step);
                persist(npc);
                player.sendMessage(statMessage(npc, "attack-cooldown-ticks", NpcStatEditor.attackCooldown(npc, plugin.settings())));
            }
            // Like the stat buttons and glow, this needs only the menu permission already checked
            // in onInventoryClick.
            case RESET_STATS_SLOT -> {
                npc.clearStatOverrides();
                persist(npc);
                player.sendMessage(Component.text("Reset stat overrides for " + npc.name() + ".", NamedTextColor.GREEN));
            }
            case GLOW_SLOT -> {
                // The reply reads npc.glowing() after the service call, so it reports the state
                // the service actually left.
                plugin.service().setGlowing(npc, !npc.glowing());
                player.sendMessage(Component.text((npc.glowing() ? "Enabled" : "Disabled") + " glow for " + npc.name() + ".", NamedTextColor.GREEN));
            }
            case DAMAGE_STATE_SLOT -> {
                if (!player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                // Each button toggles one flag and passes the other through unchanged: a right
                // click flips vulnerability, a left click flips protection.
                if (rightClick) {
                    plugin.service().setDamageState(npc, npc.protectedFromDamage(), !npc.vulnerableToDamage());
                    player.sendMessage(Component.text((npc.vulnerableToDamage() ? "Enabled" : "Disabled") + " vulnerability for " + npc.name() + ".", NamedTextColor.GREEN));
                } else {
                    plugin.service().setDamageState(npc, !npc.protectedFromDamage(), npc.vulnerableToDamage());
                    player.sendMessage(Component.text((npc.protectedFromDamage() ? "Enabled" : "Disabled") + " damage protection for " + npc.name() + ".", NamedTextColor.GREEN));
                }
            }
            case TELEPORT_SLOT -> {
                if (!player.hasPermission("npcs.teleport") && !player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                plugin.service().move(npc.uuid(), player.getLocation());
                // Persisted right after the move, so the record's stored state is saved together
                // with the relocation.
                plugin.service().persistRecordChange(npc);
                player.sendMessage(Component.text("Teleported " + npc.name() + " to you.", NamedTextColor.GREEN));
            }
            case EQUIP_HAND_SLOT -> {
                if (!player.hasPermission("npcs.equip") && !player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                // The service reports whether anything was equipped. A false result gets the
                // equip-no-item message instead of the success text.
                if (plugin.service().equipFromPlayer(npc, player, EquipmentSlot.HAND)) {
                    player.sendMessage(Component.text("Equipped " + npc.name() + " from your main hand.", NamedTextColor.GREEN));
                } else {
                    player.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().equipNoItem()));
                }
            }
            case CLEAR_HAND_SLOT -> clearEquipment(player, npc, Optional.of(EquipmentSlot.HAND), "main hand");
            case CLEAR_OFFHAND_SLOT -> clearEquipment(player, npc, Optional.of(EquipmentSlot.OFF_HAND), "off hand");
            case CLEAR_ARMOUR_SLOT -> {
                if (!player.hasPermission("npcs.equip") && !player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                // Armour is cleared one slot at a time, head to feet. Hands are left alone; they
                // are cleared by the separate hand, off-hand and all-equipment buttons.
                plugin.service().clearEquipment(npc, Optional.of(EquipmentSlot.HEAD));
                plugin.service().clearEquipment(npc, Optional.of(EquipmentSlot.CHEST));
                plugin.service().clearEquipment(npc, Optional.of(EquipmentSlot.LEGS));
                plugin.service().clearEquipment(npc, Optional.of(EquipmentSlot.FEET));
                player.sendMessage(Component.text("Cleared armour from " + npc.name() + ".", NamedTextColor.GRAY));
            }
            case CLEAR_EQUIPMENT_SLOT -> clearEquipment(player, npc, Optional.empty(), "all equipment");
            case RESPAWN_DELAY_SLOT -> {
                if (!player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                // A negative stored delay means the global setting is in use, so steps start from
                // the global value. For example, with the override at -1 and a global value of
                // 100, a left click stores 120 and a right click stores 80.
                long current = npc.respawnDelayTicks() >= 0L ? npc.respawnDelayTicks() : plugin.settings().respawnDelayTicks();
                long step = shiftClick ? 200L : 20L;
                long next = rightClick ? current - step : current + step;
                // Any result at or below zero is stored as -1, which goes back to the global
                // delay. For example, an override of 20 with a right click gives 0, so -1 is
                // stored and the label reads "global".
                plugin.service().setRespawnDelay(npc, next <= 0L ? -1L : next);
                player.sendMessage(Component.text("Set " + npc.name() + "'s respawn delay to " + respawnDelay(npc) + ".", NamedTextColor.GREEN));
            }
            case TEMP_BLOCKS_SLOT -> {
                if (!player.hasPermission("npcs.tempblocks.cleanup") && !player.hasPermission("npcs.admin")) {
                    deny(player);
                    return;
                }
                // A linked NPC that has both a namespace and a key cleans up blocks under that
                // link. Any other NPC uses the standalone namespace keyed by its own UUID. The
                // returned count is passed straight into the reply.
                int count = npc.linked() && npc.linkNamespace().isPresent() && npc.linkKey().isPresent()
                        ? plugin.service().temporaryBlocks().requestCleanup(npc.linkNamespace().orElseThrow(), npc.linkKey().orElseThrow())
                        : plugin.service().temporaryBlocks().requestCleanup(NpcService.STANDALONE_TEMP_NAMESPACE, npc.uuid());
                player.sendMessage(Component.text("Requested cleanup for " + count + " temporary block(s) owned by " + npc.name() + ".", NamedTextColor.GRAY));
            }
            case CLOSE_SLOT -> player.closeInventory();
            default -> {
            }
        }
    }

    private void render(Inventory inventory, NpcRecord npc) {
        // Every slot is first filled with a blank pane, so unused slots are filled and nothing
        // from an earlier render is left over. The buttons then overwrite their own slots.
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, filler());
        }
        inventory.setItem(ROLE_SLOT, item(Material.NAME_TAG, "Role: " + npc.role().displayName(), NamedTextColor.AQUA, List.of("Left/right click cycles roles.")));
        inventory.setItem(OWNER_SLOT, item(Material.PLAYER_HEAD, "Owner: " + npc.ownerName().orElse("None"), NamedTextColor.AQUA, List.of("Left sets you as owner.", "Right clears the owner.")));
        inventory.setItem(PATROL_RADIUS_SLOT, item(Material.COMPASS, "Radius Patrol", NamedTextColor.GREEN, List.of("Current: " + patrolSummary(npc), "Left 8 blocks, right 4 blocks.", "Shift sets 16 blocks around you.")));
        inventory.setItem(ADD_WAYPOINT_SLOT, item(Material.MAP, "Add Waypoint", NamedTextColor.GREEN, List.of("Adds your current location.", "Waypoints: " + npc.patrolState().waypoints().size())));
        inventory.setItem(STOP_PATROL_SLOT, item(Material.REDSTONE_TORCH, "Stop Patrol", NamedTextColor.YELLOW, List.of("Keeps saved waypoints but stops movement.")));
        inventory.setItem(CLEAR_PATROL_SLOT, item(Material.LAVA_BUCKET, "Clear Patrol", NamedTextColor.RED, List.of("Clears linear patrol waypoints.")));
        // The first lore line is the current value string from NpcStatEditor, so each redraw after
        // a click shows the new value.
        inventory.setItem(MOVE_SPEED_SLOT, item(Material.FEATHER, "Move Speed", NamedTextColor.GREEN, List.of(NpcStatEditor.moveSpeed(npc, plugin.settings()), "Left +0.05, right -0.05.", "Shift changes by 0.25.")));
        inventory.setItem(ATTACK_DAMAGE_SLOT, item(Material.IRON_SWORD, "Attack Damage", NamedTextColor.RED, List.of(NpcStatEditor.attackDamage(npc, plugin.settings()), "Left +0.5, right -0.5.", "Shift changes by 2.0.")));
        inventory.setItem(ATTACK_SPEED_SLOT, item(Material.CLOCK, "Attack Speed", NamedTextColor.GOLD, List.of(NpcStatEditor.attackSpeed(npc, plugin.settings()), "Left faster, right slower.", "Shift changes by 1 attack/sec.")));
        inventory.setItem(ATTACK_COOLDOWN_SLOT, item(Material.REPEATER, "Attack Cooldown", NamedTextColor.YELLOW, List.of(NpcStatEditor.attackCooldown(npc, plugin.settings()), "Left lowers cooldown, right raises it.", "Shift changes by 5 ticks.")));
        inventory.setItem(GLOW_SLOT, item(npc.glowing() ? Material.GLOWSTONE_DUST : Material.GUNPOWDER, "Glow: " + (npc.glowing() ? "On" : "Off"), npc.glowing() ? NamedTextColor.YELLOW : NamedTextColor.GRAY, List.of("Click to toggle glowing.")));
        // The icon and colour follow vulnerability only: a sword in red when vulnerable, otherwise
        // a shield in blue. Protection shows only in the lore.
        inventory.setItem(DAMAGE_STATE_SLOT, item(npc.vulnerableToDamage() ? Material.IRON_SWORD : Material.SHIELD, "Damage Rules", npc.vulnerableToDamage() ? NamedTextColor.RED : NamedTextColor.BLUE, List.of("Protected: " + onOff(npc.protectedFromDamage()), "Vulnerable: " + onOff(npc.vulnerableToDamage()), "Left toggles protection.", "Right toggles vulnerability.")));
        inventory.setItem(TELEPORT_SLOT, item(Material.ENDER_PEARL, "Teleport To You", NamedTextColor.LIGHT_PURPLE, List.of("Moves this NPC to your location.")));
        inventory.setItem(EQUIP_HAND_SLOT, item(Material.IRON_CHESTPLATE, "Equip Held Item", NamedTextColor.AQUA, List.of("Equips one item from your main hand.")));
        inventory.setItem(CLEAR_HAND_SLOT, item(Material.STICK, "Clear Main Hand", NamedTextColor.GRAY, List.of("Removes the NPC's held weapon/tool.")));
        inventory.setItem(CLEAR_OFFHAND_SLOT, item(Material.SHIELD, "Clear Off Hand", NamedTextColor.GRAY, List.of("Removes the NPC's off-hand item.")));
        inventory.setItem(CLEAR_ARMOUR_SLOT, item(Material.LEATHER_CHESTPLATE, "Clear Armour", NamedTextColor.GRAY, List.of("Clears helmet, chest, legs, and boots.")));
        inventory.setItem(CLEAR_EQUIPMENT_SLOT, item(Material.CAULDRON, "Clear All Equipment", NamedTextColor.RED, List.of("Removes all visible equipment.")));
        inventory.setItem(RESPAWN_DELAY_SLOT, item(Material.RECOVERY_COMPASS, "Respawn Delay", NamedTextColor.LIGHT_PURPLE, List.of("Current: " + respawnDelay(npc), "Left +20 ticks, right -20 ticks.", "Shift changes by 200 ticks.")));
        inventory.setItem(TEMP_BLOCKS_SLOT, item(Material.COBBLESTONE, "Clean Temporary Blocks", NamedTextColor.YELLOW, List.of("Requests cleanup for this NPC's", "bridge and drop recovery blocks.")));
        inventory.setItem(RESET_STATS_SLOT, item(Material.BARRIER, "Reset Stat Overrides", NamedTextColor.RED, List.of("Clears move speed, attack speed, and damage overrides.")));
        // Gives the short ID, whether the NPC is linked, how many equipment slots are filled, and
        // NpcStatEditor's stat summary.
        inventory.setItem(SUMMARY_SLOT, item(Material.BOOK, "Summary", NamedTextColor.WHITE, List.of("ID: " + npc.shortId(), "Kind: " + (npc.linked() ? "linked" : "standalone"), "Equipment: " + npc.equipment().size() + " slot(s)", "Stats: " + NpcStatEditor.summary(npc, plugin.settings()))));
        inventory.setItem(CLOSE_SLOT, item(Material.OAK_DOOR, "Close", NamedTextColor.WHITE, List.of("Close this menu.")));
    }

    /**
     * This is the menu's base gate. open() and every click check it before any per-action
     * permission.
     */
    private boolean canManage(Player player) {
        return player.hasPermission("npcs.gui") || player.hasPermission("npcs.admin");
    }

    private void persist(NpcRecord npc) {
        plugin.service().persistRecordChange(npc);
    }

    /**
     * Shared by the main-hand, off-hand and clear-all buttons. An empty Optional asks the service
     * to clear every slot, and the label only changes the reply wording.
     */
    private void clearEquipment(Player player, NpcRecord npc, Optional<EquipmentSlot> slot, String label) {
        if (!player.hasPermission("npcs.equip") && !player.hasPermission("npcs.admin")) {
            deny(player);
            return;
        }
        plugin.service().clearEquipment(npc, slot);
        player.sendMessage(Component.text("Cleared " + npc.name() + "'s " + label + ".", NamedTextColor.GRAY));
    }

    private void deny(Player player) {
        player.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().noPermission()));
    }

    /**
     * Fills the configured setting-set message's name, setting and value placeholders. The setting
     * string is the key such as "move-speed", not the menu label.
     */
    private Component statMessage(NpcRecord npc, String setting, String value) {
        return MessageFormatter.message(plugin.settings(), plugin.settings().messages().settingSet(), Map.of("name", npc.name(), "setting", setting, "value", value));
    }

    private NpcRole nextRole(NpcRole current, int direction) {
        NpcRole[] roles = NpcRole.values();
        // floorMod keeps the index in range in both directions. Stepping back from ordinal 0 gives
        // length - 1, the last role, and stepping forward from the last role gives 0.
        int index = Math.floorMod(current.ordinal() + direction, roles.length);
        return roles[index];
    }

    /**
     * Radius mode shows only the radius, linear mode shows the waypoint count, and no patrol shows
     * "none".
     */
    private String patrolSummary(NpcRecord npc) {
        return switch (npc.patrolState().mode()) {
            case NONE -> "none";
            case LINEAR -> "linear, " + npc.patrolState().waypoints().size() + " point(s)";
            case RADIUS -> "radius " + formatDecimal(npc.patrolState().radius());
        };
    }

    /**
     * Any negative value reads as "global", matching how RESPAWN_DELAY_SLOT stores -1.
     */
    private String respawnDelay(NpcRecord npc) {
        return npc.respawnDelayTicks() < 0L ? "global" : npc.respawnDelayTicks() + " ticks";
    }

    private String onOff(boolean enabled) {
        return enabled ? "on" : "off";
    }

    private String formatDecimal(double value) {
        // Whole numbers print with no decimals and anything else with two, using Locale.ROOT so
        // the separator is always a dot. For example, 8.0 gives "8" and 0.3 gives "0.30".
        if (Math.rint(value) == value) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private ItemStack filler() {
        // The single-space name shows a blank tooltip title instead of the item's default name.
        return item(Material.GRAY_STAINED_GLASS_PANE, " ", NamedTextColor.GRAY, List.of());
    }

    private ItemStack item(Material material, String name, NamedTextColor color, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Only an item that returns meta gets a name and lore; without meta the plain stack is
        // returned.
        if (meta != null) {
            // Italic is turned off on the name and on each lore line to override the client's
            // italic style for custom item text.
            meta.displayName(Component.text(name, color).decoration(TextDecoration.ITALIC, false));
            meta.lore(lore.stream().map(line -> Component.text(line, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false)).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Marks an inventory as this menu so the listeners can recognise it by instanceof. It keeps
     * the NPC's UUID rather than the record, so handlers always look the NPC up fresh.
     */
    private static final class ManagementHolder implements InventoryHolder {
        private final UUID npcId;
        private Inventory inventory;

        private ManagementHolder(UUID npcId) {
            this.npcId = npcId;
        }

        private UUID npcId() {
            return npcId;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
