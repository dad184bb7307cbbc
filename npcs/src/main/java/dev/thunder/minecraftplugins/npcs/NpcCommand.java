/*
 * Implements the /npcs command tree and its tab completion: onCommand sends the lowercased first
 * argument, aliases included, to one private handler, and onTabComplete suggests values by
 * argument position. Most handlers take their target NPC either from an explicit selector through
 * resolveNpc or from the player's stored selection through selectedNpc. They check a specific
 * permission node, with npcs.admin as a universal override, change the record through the plugin's
 * service, and usually save at once. The per-player maps selectedNpcs and equipTargets are shared
 * with the public select and handleEquipmentInteract entry points and live only in memory.
 */
package dev.thunder.minecraftplugins.npcs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Serves as both executor and completer. Every handler reached from onCommand returns true on all
 * paths, so Bukkit never falls back to printing the command's configured usage text. Errors are
 * reported through messages instead.
 */
public final class NpcCommand implements CommandExecutor, TabCompleter {
    private final NPCsPlugin plugin;
    /**
     * Maps a player UUID to the UUID of their selected NPC. It is filled by select, clone, equip
     * and the public select(Player, NpcRecord). An entry is dropped in selectedNpc once its NPC is
     * no longer in the registry.
     */
    private final Map<UUID, UUID> selectedNpcs = new HashMap<>();
    /**
     * Maps a player UUID to the NPC that player is currently equipping. equip toggles it and
     * handleEquipmentInteract reads it. selectedNpc clears it together with a stale selection.
     */
    private final Map<UUID, UUID> equipTargets = new HashMap<>();

    public NpcCommand(NPCsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checking the length first means a bare /npcs shows help instead of failing on args[0].
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }
        // Locale.ROOT keeps the match independent of the server's default locale, so "SPAWN" and
        // "Spawn" both reach spawn. Each case arrow lists the aliases that share a handler.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "spawn" -> spawn(sender, args);
            case "spawnat" -> spawnAt(sender, args);
            case "clone", "copy" -> cloneNpc(sender, args);
            case "list" -> list(sender);
            case "near", "nearby" -> near(sender, args);
            case "select", "sel" -> select(sender, args);
            case "selected" -> selected(sender);
            case "info" -> info(sender, args);
            case "gui", "manage" -> gui(sender, args);
            case "set", "setting", "settings" -> set(sender, args);
            case "equip" -> equip(sender, args);
            case "role" -> role(sender, args);
            case "owner" -> owner(sender, args);
            case "patrol" -> patrol(sender, args);
            case "trader" -> trader(sender, args);
            case "remove", "delete", "despawn" -> remove(sender, args);
            case "move" -> move(sender, args);
            case "tp", "teleport" -> teleport(sender, args);
            case "status" -> status(sender);
            case "stats" -> npcStats(sender, args);
            case "tempblocks" -> tempBlocks(sender, args);
            case "audit" -> runtimeStats(sender);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            case "reload" -> reload(sender);
            // An unknown subcommand shows help and still yields true, so Bukkit prints nothing
            // extra.
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Only primary names are offered. Aliases such as "copy", "sel" or "despawn" still
            // work when typed but are never suggested.
            return filter(List.of("help", "spawn", "spawnat", "clone", "list", "near", "select", "selected", "info", "gui", "set", "equip", "role", "owner", "patrol", "trader", "remove", "move", "tp", "status", "stats", "tempblocks", "audit", "save", "backup", "reload"), args[0]);
        }
        // Second argument for subcommands whose next token can be an NPC selector. Extra literals
        // such as "all", "clear" or setting names are appended per subcommand. stats is handled
        // separately below because it also accepts "runtime".
        if (args.length == 2 && (args[0].equalsIgnoreCase("remove")
                || args[0].equalsIgnoreCase("tp")
                || args[0].equalsIgnoreCase("move")
                || args[0].equalsIgnoreCase("clone")
                || args[0].equalsIgnoreCase("info")
                || args[0].equalsIgnoreCase("gui")
                || args[0].equalsIgnoreCase("select")
                || args[0].equalsIgnoreCase("equip")
                || args[0].equalsIgnoreCase("set")
                || args[0].equalsIgnoreCase("role")
                || args[0].equalsIgnoreCase("owner"))) {
            // npcSelectors builds a fresh ArrayList on every call, so the add and addAll calls
            // below extend only this completion's list.
            List<String> values = npcSelectors();
            if (args[0].equalsIgnoreCase("remove")) {
                values.add("all");
            }
            if (args[0].equalsIgnoreCase("set")) {
                values.addAll(List.of("role", "owner", "patrol-radius"));
                values.addAll(NpcStatEditor.statSelectors());
            }
            if (args[0].equalsIgnoreCase("equip")) {
                values.add("clear");
            }
            return filter(values, args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
            List<String> values = npcSelectors();
            values.addAll(NpcStatEditor.statSelectors());
            values.add("runtime");
            return filter(values, args[1]);
        }
        // For stats, a stat name in args[1] means the selected-NPC form, so args[2] is already the
        // value. Otherwise args[1] was an NPC selector and args[2] is the stat name.
        if (args.length == 3 && args[0].equalsIgnoreCase("stats")) {
            if (NpcStatEditor.isStatSelector(args[1])) {
                return statValues(args[1], args[2]);
            }
            return filter(NpcStatEditor.statSelectors(), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("stats")) {
            // The four-argument stats form is always stats <npc> <stat> <value>, so the stat to
            // complete values for sits at args[2].
            return statValues(args[2], args[3]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("near")) {
            return filter(List.of("8", "16", "32", "64", "128"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("tempblocks")) {
            return filter(List.of("cleanup", "status"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("near")) {
            return filter(List.of("1", "2", "3", "4"), args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("move")) {
            List<String> worlds = new ArrayList<>();
            for (World world : Bukkit.getWorlds()) {
                worlds.add(world.getName());
            }
            return filter(worlds, args[2]);
        }
        // equip clear accepts either an NPC selector or a slot as its third token, mirroring the
        // branches in equipClear, so both kinds are offered.
        if (args.length == 3 && args[0].equalsIgnoreCase("equip") && args[1].equalsIgnoreCase("clear")) {
            List<String> values = npcSelectors();
            values.addAll(equipmentSlotOptions());
            return filter(values, args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("equip") && args[1].equalsIgnoreCase("clear")) {
            // With four tokens the third was the NPC, so only slot names remain.
            return filter(equipmentSlotOptions(), args[3]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("role")) {
            return filter(List.of("neutral", "trader", "guard", "bodyguard"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("role")) {
            return filter(List.of("neutral", "trader", "guard", "bodyguard"), args[2]);
        }
        // Owner candidates are "none" plus currently online player names, matching setOwner, which
        // only resolves online players through getPlayerExact.
        if (args.length == 3 && args[0].equalsIgnoreCase("owner")) {
            List<String> values = new ArrayList<>();
            values.add("none");
            for (Player player : Bukkit.getOnlinePlayers()) {
                values.add(player.getName());
            }
            return filter(values, args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            // Mirrors set: a setting name in args[1] means the selected-NPC form, so args[2] is
            // that setting's value. Otherwise args[1] is an NPC and args[2] a setting name.
            if (isSetting(args[1])) {
                return settingValues(args[1], sender, args[2]);
            }
            List<String> values = new ArrayList<>(List.of("role", "owner", "patrol-radius"));
            values.addAll(NpcStatEditor.statSelectors());
            return filter(values, args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("set")) {
            // Explicit-NPC form of set: the setting is args[2] and the value being typed is
            // args[3].
            return settingValues(args[2], sender, args[3]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("patrol")) {
            return filter(List.of("add", "clear", "radius", "stop", "list"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("patrol")) {
            // A "<radius>" hint is appended for radius because patrol radius <r> with three tokens
            // targets the selection, so the third token may be a number rather than an NPC.
            List<String> values = npcSelectors();
            if (args[1].equalsIgnoreCase("radius")) {
                values.add("<radius>");
            }
            return filter(values, args[2]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("trader")) {
            return filter(List.of("add", "clear", "remove", "list"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("trader")) {
            return filter(npcSelectors(), args[2]);
        }
        // An empty list, as opposed to null, gives no suggestions at all. A null return would let
        // Bukkit fall back to its default player-name completion.
        return List.of();
    }

    private boolean spawn(CommandSender sender, String[] args) {
        // The permission result is stored before the player check but acted on after it. A player
        // without permission gets only the noPermission message, while a non-player without
        // permission gets both noPermission and playerOnly.
        boolean permitted = requirePermission(sender, "npcs.spawn");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }
        // The order of checks is the plugin's enabled flag, then NMS availability, then the spawn
        // itself. An empty result from spawnStandalone is reported with the same nmsUnavailable
        // message.
        if (!plugin.settings().enabled()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().disabled()));
            return true;
        }
        if (!plugin.service().nmsAvailable()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().nmsUnavailable()));
            return true;
        }
        // The name is every argument after "spawn" joined with spaces, so "/npcs spawn Old Bob"
        // passes "Old Bob". With no name, join passes an empty string to the service.
        Optional<NpcRecord> record = plugin.service().spawnStandalone(join(args, 1), player.getLocation());
        if (record.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().nmsUnavailable()));
            return true;
        }
        // Persists right after the spawn. The boolean from savePersistent is ignored here, unlike
        // in save, so a failed write still reports success to the sender.
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().spawned(), Map.of("name", record.get().name())));
        return true;
    }

    /**
     * Console-friendly spawn, needing no player. For example, "/npcs spawnat world 10 64 -5 Guard
     * Bob" places "Guard Bob" at (10, 64, -5). The short Location constructor leaves yaw and pitch
     * at 0.
     */
    private boolean spawnAt(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "npcs.spawn")) {
            return true;
        }
        // Five tokens are the minimum: the subcommand, the world and x, y, z. The name after them
        // is optional.
        if (args.length < 5) {
            sendHelp(sender);
            return true;
        }
        World world = Bukkit.getWorld(args[1]);
        // An unknown world and unparsable coordinates both produce the generic unknown message,
        // not a usage hint.
        if (world == null) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknown()));
            return true;
        }
        double x;
        double y;
        double z;
        try {
            x = Double.parseDouble(args[2]);
            y = Double.parseDouble(args[3]);
            z = Double.parseDouble(args[4]);
        } catch (NumberFormatException exception) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknown()));
            return true;
        }
        if (!plugin.settings().enabled()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().disabled()));
            return true;
        }
        if (!plugin.service().nmsAvailable()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().nmsUnavailable()));
            return true;
        }
        Optional<NpcRecord> record = plugin.service().spawnStandalone(join(args, 5), new Location(world, x, y, z));
        if (record.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().nmsUnavailable()));
            return true;
        }
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().spawned(), Map.of("name", record.get().name())));
        return true;
    }

    private boolean cloneNpc(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "npcs.clone");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }
        if (!plugin.settings().enabled()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().disabled()));
            return true;
        }
        if (!plugin.service().nmsAvailable()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().nmsUnavailable()));
            return true;
        }
        // With no argument the current selection is the source. Otherwise args[1] is resolved, and
        // any words after it become the clone's name.
        Optional<NpcRecord> source = args.length >= 2
                ? resolveNpc(sender, args[1])
                : selectedNpc(sender, true);
        if (source.isEmpty()) {
            return true;
        }
        // The clone is placed at the player's own position, not at the source NPC's location.
        Optional<NpcRecord> clone = plugin.service().cloneStandalone(source.orElseThrow(), join(args, 2), player.getLocation());
        if (clone.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().nmsUnavailable()));
            return true;
        }
        plugin.service().savePersistent();
        // The selection moves to the new clone, so follow-up commands without a selector act on
        // the copy rather than the original.
        selectedNpcs.put(player.getUniqueId(), clone.get().uuid());
        sender.sendMessage(Component.text("Cloned " + source.orElseThrow().name()
                + " as " + clone.get().name()
                + " (" + clone.get().shortId() + ").", NamedTextColor.GREEN));
        return true;
    }

    private boolean list(CommandSender sender) {
        if (!requirePermission(sender, "npcs.command")) {
            return true;
        }
        // Iterates over an unmodifiable List.copyOf of the registry's records rather than over the
        // registry collection itself.
        List<NpcRecord> records = List.copyOf(plugin.service().registry().all());
        if (records.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().listEmpty()));
            return true;
        }
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().listHeader()));
        for (NpcRecord record : records) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().listLine(), Map.of(
                    "name", record.name(),
                    "id", record.shortId(),
                    "role", record.role().displayName())));
        }
        return true;
    }

    private boolean near(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "npcs.near");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }
        // The radius defaults to 32 and must lie between 1 and 512. The page defaults to 1 and
        // must lie between 1 and 100. Both parsers return -1 when invalid, which the next check
        // turns into a usage message.
        double radius = args.length >= 2 ? parseRadius(args[1], 1.0D, 512.0D) : 32.0D;
        int page = args.length >= 3 ? parsePage(args[2]) : 1;
        if (radius <= 0.0D || page <= 0) {
            sender.sendMessage(Component.text("Usage: /npcs near [radius] [page]", NamedTextColor.RED));
            return true;
        }

        // Records appear in the order nearby returns them. The distance shown for each is
        // recomputed from the player's current location.
        List<NpcRecord> records = plugin.service().registry().nearby(player.getLocation(), radius);
        if (records.isEmpty()) {
            sender.sendMessage(Component.text("No NPCs within " + formatDecimal(radius) + " block(s).", NamedTextColor.YELLOW));
            return true;
        }

        // With eight per page, page 3 starts at index 16 and shows entries 17 to 24. The printed
        // numbers are 1-based positions in the whole list, not within the page.
        int pageSize = 8;
        int startIndex = (page - 1) * pageSize;
        // A page past the end is reported rather than printed empty. With 10 records, page 2 shows
        // entries 9 and 10, while page 3 starts at index 16, which is 10 or more, so it is
        // rejected.
        if (startIndex >= records.size()) {
            sender.sendMessage(Component.text("No nearby NPCs on page " + page + ".", NamedTextColor.YELLOW));
            return true;
        }
        int endIndex = Math.min(startIndex + pageSize, records.size());
        sender.sendMessage(Component.text("Nearby NPCs within " + formatDecimal(radius) + " block(s), page " + page + ":", NamedTextColor.GOLD));
        for (int index = startIndex; index < endIndex; index++) {
            NpcRecord record = records.get(index);
            double distance = player.getLocation().distance(record.location());
            sender.sendMessage(Component.text((index + 1) + ". " + record.name()
                    + " (" + record.shortId() + ") - " + record.role().displayName()
                    + (record.linked() ? ", linked" : ", standalone")
                    + ", " + formatDecimal(distance) + " blocks", NamedTextColor.AQUA));
        }
        // The "for more" hint appears only when records remain after this page, and it reuses the
        // same radius with the next page number.
        if (records.size() > endIndex) {
            sender.sendMessage(Component.text("Use /npcs near " + formatDecimal(radius) + " " + (page + 1) + " for more.", NamedTextColor.GRAY));
        }
        return true;
    }

    private boolean select(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "npcs.command");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }
        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }
        // Selecting with "selected" or "sel" just resolves the existing selection again. Any
        // unknown or ambiguous error has already been sent by resolveNpc.
        Optional<NpcRecord> record = resolveNpc(sender, args[1]);
        if (record.isEmpty()) {
            return true;
        }
        NpcRecord npc = record.get();
        selectedNpcs.put(player.getUniqueId(), npc.uuid());
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().selected(), Map.of(
                "name", npc.name(),
                "id", npc.shortId())));
        return true;
    }

    private boolean selected(CommandSender sender) {
        if (!requirePermission(sender, "npcs.command")) {
            return true;
        }
        // notify is true, so a missing or stale selection prints selectedNone before this handler
        // returns.
        Optional<NpcRecord> record = selectedNpc(sender, true);
        if (record.isEmpty()) {
            return true;
        }
        NpcRecord npc = record.get();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().selected(), Map.of(
                "name", npc.name(),
                "id", npc.shortId())));
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().infoLine(), infoPlaceholders(npc)));
        sendManagementButtons(sender, npc);
        return true;
    }

    private boolean info(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "npcs.command")) {
            return true;
        }
        // Without an argument the selection is shown. A non-player gets playerOnly from
        // selectedNpc in that case, but can still name an NPC explicitly.
        Optional<NpcRecord> record = args.length < 2 ? selectedNpc(sender, true) : resolveNpc(sender, args[1]);
        if (record.isEmpty()) {
            return true;
        }
        NpcRecord npc = record.get();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().infoHeader(), Map.of("name", npc.name())));
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().infoLine(), infoPlaceholders(npc)));
        sendManagementButtons(sender, npc);
        return true;
    }

    private boolean gui(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "npcs.gui");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }
        Optional<NpcRecord> record = args.length >= 2 ? resolveNpc(sender, args[1]) : selectedNpc(sender, true);
        if (record.isEmpty()) {
            return true;
        }
        // Opens the plugin's management inventory for the resolved NPC. This handler performs no
        // further state changes itself.
        plugin.managementGui().open(player, record.orElseThrow());
        return true;
    }

    private boolean set(CommandSender sender, String[] args) {
        // Three tokens suit the short form, set <setting> <value>, which uses the selection. The
        // long form, set <npc> <setting> <value>, needs four and is checked below.
        if (args.length < 3) {
            sendHelp(sender);
            return true;
        }
        // No permission is checked here. Each branch's setter checks its own node: npcs.stats,
        // npcs.role or npcs.patrol.
        Optional<NpcRecord> record;
        String setting;
        int valueIndex;
        // A first token that is a setting name, stat selectors included, selects the short form.
        // Any other token is treated as an NPC selector.
        if (isSetting(args[1])) {
            record = selectedNpc(sender, true);
            setting = args[1].toLowerCase(Locale.ROOT);
            valueIndex = 2;
        } else {
            if (args.length < 4) {
                sendHelp(sender);
                return true;
            }
            record = resolveNpc(sender, args[1]);
            setting = args[2].toLowerCase(Locale.ROOT);
            valueIndex = 3;
        }
        if (record.isEmpty()) {
            return true;
        }
        NpcRecord npc = record.get();
        // Stat names are tested before the role, owner and radius switch, so any name
        // NpcStatEditor accepts is always handled as a stat edit.
        if (NpcStatEditor.isStatSelector(setting)) {
            return setStat(sender, npc, setting, args[valueIndex]);
        }
        return switch (setting) {
            case "role" -> setRole(sender, npc, args[valueIndex]);
            case "owner" -> setOwner(sender, npc, args[valueIndex]);
            // Both spellings set the patrol radius, centred on the sender's current location. That
            // is why setPatrolRadius rejects non-players.
            case "patrol-radius", "radius" -> setPatrolRadius(sender, npc, args[valueIndex]);
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    private boolean equip(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "npcs.equip");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }
        // The literal "clear" as the first token is always routed to equipClear before any NPC
        // resolution happens.
        if (args.length >= 2 && args[1].equalsIgnoreCase("clear")) {
            return equipClear(sender, args);
        }
        Optional<NpcRecord> record = args.length >= 2 ? resolveNpc(sender, args[1]) : selectedNpc(sender, true);
        if (record.isEmpty()) {
            return true;
        }
        NpcRecord npc = record.get();
        UUID playerUuid = player.getUniqueId();
        // Toggle behaviour: running equip again on the NPC already targeted turns equip mode off.
        // Naming a different NPC simply replaces the target.
        if (npc.uuid().equals(equipTargets.get(playerUuid))) {
            equipTargets.remove(playerUuid);
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().equipDisabled()));
            return true;
        }
        // Enabling equip mode also makes the NPC the selection, so later selector-less commands
        // act on it.
        selectedNpcs.put(playerUuid, npc.uuid());
        equipTargets.put(playerUuid, npc.uuid());
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().equipEnabled(), Map.of(
                "name", npc.name(),
                "id", npc.shortId())));
        return true;
    }

    /**
     * Three forms are accepted. "equip clear" clears every slot of the selection. "equip clear
     * <slot>" clears one slot of the selection. "equip clear <npc> [slot]" acts on a named NPC. An
     * empty slot Optional means all slots.
     */
    private boolean equipClear(CommandSender sender, String[] args) {
        Optional<NpcRecord> record;
        Optional<EquipmentSlot> slot;
        String slotName;
        if (args.length < 3) {
            record = selectedNpc(sender, true);
            slot = Optional.empty();
            slotName = "all";
        } else if (isEquipmentSlotSelector(args[2])) {
            record = selectedNpc(sender, true);
            slot = parseEquipmentSlot(args[2]);
            // The reported name is the lowercased enum constant: "helmet" becomes "head" and
            // "offhand" becomes "off_hand". "all" parses to empty and is reported as "all".
            slotName = slot.map(value -> value.name().toLowerCase(Locale.ROOT)).orElse("all");
        } else {
            record = resolveNpc(sender, args[2]);
            if (args.length >= 4) {
                // A fourth token must be a slot selector. Anything else shows help without
                // changing equipment.
                if (!isEquipmentSlotSelector(args[3])) {
                    sendHelp(sender);
                    return true;
                }
                slot = parseEquipmentSlot(args[3]);
                slotName = slot.map(value -> value.name().toLowerCase(Locale.ROOT)).orElse("all");
            } else {
                slot = Optional.empty();
                slotName = "all";
            }
        }
        if (record.isEmpty()) {
            return true;
        }
        NpcRecord npc = record.get();
        // The npcs.equip permission was already checked in equip before this method was called.
        plugin.service().clearEquipment(npc, slot);
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().equipmentCleared(), Map.of(
                "name", npc.name(),
                "id", npc.shortId(),
                "slot", slotName)));
        return true;
    }

    private boolean role(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "npcs.role")) {
            return true;
        }
        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }
        Optional<NpcRecord> record;
        String roleText;
        // Two forms are accepted: "role <npc> <role>" and "role <role>", which acts on the
        // selection. Example: "role guard" sets the selected NPC to GUARD.
        if (args.length >= 3) {
            record = resolveNpc(sender, args[1]);
            roleText = args[2];
        } else {
            record = selectedNpc(sender, true);
            roleText = args[1];
        }
        // The role is parsed before the record check, but the record check comes first in
        // reporting. A missing target is therefore reported ahead of an invalid role.
        Optional<NpcRole> role = NpcRole.parse(roleText);
        if (record.isEmpty()) {
            return true;
        }
        if (role.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().invalidRole()));
            return true;
        }
        // The constant's name is passed on, and setRole parses it again and re-checks npcs.role.
        return setRole(sender, record.get(), role.get().name());
    }

    private boolean owner(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "npcs.role")) {
            return true;
        }
        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }
        Optional<NpcRecord> record;
        String ownerText;
        // The layout matches role: with three tokens the second names the NPC, and with two the
        // selection receives the owner text.
        if (args.length >= 3) {
            record = resolveNpc(sender, args[1]);
            ownerText = args[2];
        } else {
            record = selectedNpc(sender, true);
            ownerText = args[1];
        }
        if (record.isEmpty()) {
            return true;
        }
        return setOwner(sender, record.get(), ownerText);
    }

    private boolean patrol(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "npcs.patrol")) {
            return true;
        }
        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }
        String subcommand = args[1].toLowerCase(Locale.ROOT);
        // "patrol radius 8" has three tokens, where the third is the radius, so the selection is
        // used with radiusIndex 2. "patrol radius Bob 8" resolves Bob and reads the radius from
        // index 3.
        boolean radiusWithSelected = subcommand.equals("radius") && args.length == 3;
        // For every other subcommand, a third token is an NPC selector, and without one the
        // selection is used.
        Optional<NpcRecord> record = args.length >= 3 && !radiusWithSelected
                ? resolveNpc(sender, args[2])
                : selectedNpc(sender, true);
        if (record.isEmpty()) {
            return true;
        }
        NpcRecord npc = record.get();
        // The target is resolved before the subcommand is validated. An unknown subcommand may
        // therefore print a resolver error instead of help.
        return switch (subcommand) {
            case "add" -> patrolAdd(sender, npc);
            case "clear" -> patrolClear(sender, npc);
            case "radius" -> patrolRadius(sender, args, npc, radiusWithSelected ? 2 : 3);
            case "stop" -> patrolStop(sender, npc);
            case "list" -> patrolList(sender, npc);
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    private boolean patrolAdd(CommandSender sender, NpcRecord npc) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        // Appends the player's current position as a new waypoint. The count in the message is the
        // new total after the addition.
        npc.patrolState().addWaypoint(player.getLocation());
        // markDirty flags the service state as changed, and the dirty value appears in status
        // output. It is paired here with an immediate save.
        plugin.service().markDirty();
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().patrolAdded(), Map.of(
                "name", npc.name(),
                "count", Integer.toString(npc.patrolState().waypoints().size()))));
        return true;
    }

    private boolean patrolClear(CommandSender sender, NpcRecord npc) {
        npc.patrolState().clearWaypoints();
        plugin.service().markDirty();
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().patrolCleared(), Map.of("name", npc.name())));
        return true;
    }

    /**
     * radiusIndex is 2 for the selected form and 3 for the explicit-NPC form. If the sender
     * stopped before the value, help is shown.
     */
    private boolean patrolRadius(CommandSender sender, String[] args, NpcRecord npc, int radiusIndex) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (args.length <= radiusIndex) {
            sendHelp(sender);
            return true;
        }
        return setPatrolRadius(sender, npc, args[radiusIndex], player);
    }

    private boolean patrolStop(CommandSender sender, NpcRecord npc) {
        // Only the patrol state is stopped. Waypoints are left in place, unlike patrolClear.
        npc.patrolState().stop();
        plugin.service().markDirty();
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().patrolStopped(), Map.of("name", npc.name())));
        return true;
    }

    private boolean patrolList(CommandSender sender, NpcRecord npc) {
        // Prints the shared info line, whose patrol placeholder holds the mode and waypoint count,
        // not each waypoint.
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().infoLine(), infoPlaceholders(npc)));
        return true;
    }

    private boolean trader(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "npcs.trader")) {
            return true;
        }
        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }
        String subcommand = args[1].toLowerCase(Locale.ROOT);
        // traderTarget decides both the target NPC and the index where the subcommand's values
        // begin. The record is taken from it before the subcommand is validated.
        TraderTarget traderTarget = traderTarget(sender, args, subcommand);
        Optional<NpcRecord> record = traderTarget.record();
        if (record.isEmpty()) {
            return true;
        }
        NpcRecord npc = record.get();
        return switch (subcommand) {
            case "add" -> traderAdd(sender, args, npc, traderTarget.valueIndex());
            case "clear" -> traderClear(sender, npc);
            case "remove" -> traderRemove(sender, args, npc, traderTarget.valueIndex());
            case "list" -> traderList(sender, npc);
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    private boolean traderAdd(CommandSender sender, String[] args, NpcRecord npc, int valueIndex) {
        // Four values are needed from valueIndex: result item, result amount, price item and price
        // amount. "trader add Bob diamond 1 emerald 5" has seven tokens with valueIndex 3, while
        // "trader add diamond 1 emerald 5" has six with valueIndex 2.
        if (args.length < valueIndex + 4) {
            sendHelp(sender);
            return true;
        }
        // The cap is checked before parsing. With maxTraderOffers at 9 and nine offers present, a
        // tenth is rejected with invalidOffer.
        if (npc.traderOffers().size() >= plugin.settings().maxTraderOffers()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().invalidOffer()));
            return true;
        }
        int resultAmount;
        int priceAmount;
        try {
            resultAmount = Integer.parseInt(args[valueIndex + 1]);
            priceAmount = Integer.parseInt(args[valueIndex + 3]);
        } catch (NumberFormatException exception) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().invalidOffer()));
            return true;
        }
        // The amounts are parsed here, and TraderOffer.parse validates the item names. Any failure
        // is reported with the same invalidOffer message.
        Optional<TraderOffer> offer = TraderOffer.parse(args[valueIndex], resultAmount, args[valueIndex + 2], priceAmount);
        if (offer.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().invalidOffer()));
            return true;
        }
        // Adding an offer forces the NPC's role to TRADER, whatever role it had before.
        npc.setRole(NpcRole.TRADER);
        npc.addTraderOffer(offer.get());
        plugin.service().markDirty();
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().traderAdded(), Map.of(
                "name", npc.name(),
                "offer", offer.get().describe())));
        return true;
    }

    private boolean traderClear(CommandSender sender, NpcRecord npc) {
        npc.clearTraderOffers();
        plugin.service().markDirty();
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().traderCleared(), Map.of("name", npc.name())));
        return true;
    }

    private boolean traderRemove(CommandSender sender, String[] args, NpcRecord npc, int valueIndex) {
        if (args.length <= valueIndex) {
            sendHelp(sender);
            return true;
        }
        int index;
        try {
            // The user-facing number is 1-based: "trader remove 2" removes index 1, and the
            // message converts it back to 2.
            index = Integer.parseInt(args[valueIndex]) - 1;
        } catch (NumberFormatException exception) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().invalidOffer()));
            return true;
        }
        // The offer list is left unchanged and invalidOffer is sent whenever removeTraderOffer
        // returns false.
        if (!npc.removeTraderOffer(index)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().invalidOffer()));
            return true;
        }
        plugin.service().markDirty();
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().traderRemoved(), Map.of(
                "name", npc.name(),
                "index", Integer.toString(index + 1))));
        return true;
    }

    private boolean traderList(CommandSender sender, NpcRecord npc) {
        List<TraderOffer> offers = npc.traderOffers();
        if (offers.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().traderEmpty()));
            return true;
        }
        for (int index = 0; index < offers.size(); index++) {
            // Offers are numbered from 1, so these numbers are the ones traderRemove expects. The
            // inline format string uses the same &-code and {offer} placeholder style as the
            // configured messages.
            sender.sendMessage(MessageFormatter.message(plugin.settings(), "&7" + (index + 1) + ". &f{offer}", Map.of("offer", offers.get(index).describe())));
        }
        return true;
    }

    private boolean remove(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "npcs.remove")) {
            return true;
        }
        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }
        int removed;
        // "all" is matched case-insensitively before NPC resolution, so it is always the
        // remove-everything path.
        if (args[1].equalsIgnoreCase("all")) {
            removed = plugin.service().removeAll(true, true);
        } else {
            Optional<NpcRecord> record = resolveNpc(sender, args[1]);
            if (record.isEmpty()) {
                return true;
            }
            removed = plugin.service().remove(record.get().uuid());
        }
        plugin.service().savePersistent();
        // The count is whatever the service reported removing, which may be 0 if nothing matched
        // at removal time.
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().removed(), Map.of("count", Integer.toString(removed))));
        return true;
    }

    private boolean move(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "npcs.move")) {
            return true;
        }
        // Six tokens are the minimum: the subcommand, NPC, world and x, y, z. Yaw and pitch are
        // optional extras.
        if (args.length < 6) {
            sender.sendMessage(Component.text("Usage: /npcs move <id|name> <world> <x> <y> <z> [yaw] [pitch]", NamedTextColor.RED));
            return true;
        }
        Optional<NpcRecord> record = resolveNpc(sender, args[1]);
        if (record.isEmpty()) {
            return true;
        }
        World world = Bukkit.getWorld(args[2]);
        if (world == null) {
            sender.sendMessage(Component.text("Unknown world: " + args[2], NamedTextColor.RED));
            return true;
        }
        Location oldLocation = record.get().location();
        // Missing yaw and pitch default to the NPC's current facing. For example, "move Bob world
        // 0 70 0 90" sets yaw 90 and keeps the old pitch.
        Optional<Location> location = parseLocation(world, args, 3, oldLocation.getYaw(), oldLocation.getPitch());
        if (location.isEmpty()) {
            sender.sendMessage(Component.text("Coordinates must be valid numbers.", NamedTextColor.RED));
            return true;
        }
        // A false result from the service is reported with the generic unknown message and nothing
        // is saved.
        if (!plugin.service().move(record.get().uuid(), location.get())) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknown()));
            return true;
        }
        plugin.service().savePersistent();
        sender.sendMessage(Component.text("Moved " + record.get().name() + " to " + locationSummary(location.get()) + ".", NamedTextColor.GREEN));
        return true;
    }

    private boolean teleport(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "npcs.teleport");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }
        Optional<NpcRecord> record = args.length < 2 ? selectedNpc(sender, true) : resolveNpc(sender, args[1]);
        if (record.isEmpty()) {
            return true;
        }
        // Moves the NPC to the player, not the player to the NPC. The result of move is not
        // checked here.
        plugin.service().move(record.get().uuid(), player.getLocation());
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().teleported(), Map.of("name", record.get().name())));
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!requirePermission(sender, "npcs.reload")) {
            return true;
        }
        // A false result from reloadNpcs is reported as an aborted reload that the console should
        // explain.
        if (!plugin.reloadNpcs()) {
            sender.sendMessage(Component.text("NPCs reload aborted because standalone NPC data could not be saved. Check console.", NamedTextColor.RED));
            return true;
        }
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().reload()));
        return true;
    }

    private boolean status(CommandSender sender) {
        if (!requirePermission(sender, "npcs.status")) {
            return true;
        }
        NpcService service = plugin.service();
        // The storage line is green when storage reports healthy and red otherwise. Any storage
        // issue text is printed on its own red line.
        NamedTextColor storageColor = service.storageHealthy() ? NamedTextColor.GREEN : NamedTextColor.RED;
        sender.sendMessage(Component.text("NPCs " + plugin.getPluginMeta().getVersion(), NamedTextColor.AQUA));
        sender.sendMessage(Component.text("NPCs: " + service.totalCount()
                + " total, " + service.standaloneCount() + " standalone"
                + ", " + service.linkedCount() + " linked"
                + ", " + service.liveHandleCount() + " live handles", NamedTextColor.GRAY));
        // The runtime line turns yellow when NMS is unavailable. It also shows the dirty flag and
        // the configured tick and save intervals in ticks.
        sender.sendMessage(Component.text("Runtime: " + (service.nmsAvailable() ? "NMS available" : "NMS unavailable")
                + ", dirty: " + service.dirty()
                + ", tick: " + plugin.settings().tickIntervalTicks() + "t"
                + ", save: " + plugin.settings().saveIntervalTicks() + "t",
                service.nmsAvailable() ? NamedTextColor.GRAY : NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("Player counts: Bukkit online " + Bukkit.getOnlinePlayers().size()
                + ", world players " + worldPlayerCount()
                + ", fake counted " + service.countedFakePlayerCount()
                + ", fake uncounted " + service.uncountedFakePlayerCount(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Storage: " + service.storageDescription(), storageColor));
        service.storageIssue().ifPresent(issue -> sender.sendMessage(Component.text("Storage issue: " + issue, NamedTextColor.RED)));
        return true;
    }

    private boolean npcStats(CommandSender sender, String[] args) {
        // A bare "stats" shows the selected NPC only when there is a selection and the sender
        // holds npcs.stats or npcs.admin. Otherwise it falls back to runtime stats, which need
        // npcs.status.
        if (args.length == 1) {
            // notify is false so that a missing selection stays silent before the fallback to
            // runtime stats.
            Optional<NpcRecord> selected = selectedNpc(sender, false);
            if (selected.isPresent() && (sender.hasPermission("npcs.stats") || sender.hasPermission("npcs.admin"))) {
                sendNpcStats(sender, selected.get());
                return true;
            }
            return runtimeStats(sender);
        }
        if (args[1].equalsIgnoreCase("runtime") || args[1].equalsIgnoreCase("audit")) {
            return runtimeStats(sender);
        }
        if (!requirePermission(sender, "npcs.stats")) {
            return true;
        }

        Optional<NpcRecord> record;
        int statIndex;
        // "stats move-speed +0.05" targets the selection with statIndex 1. "stats Bob move-speed
        // +0.05" resolves Bob with statIndex 2.
        if (NpcStatEditor.isStatSelector(args[1])) {
            record = selectedNpc(sender, true);
            statIndex = 1;
        } else {
            record = resolveNpc(sender, args[1]);
            statIndex = 2;
        }
        if (record.isEmpty()) {
            return true;
        }
        NpcRecord npc = record.get();
        // With no stat given, for example "stats Bob", the NPC's current stats are shown instead
        // of editing one.
        if (args.length <= statIndex) {
            sendNpcStats(sender, npc);
            return true;
        }
        // A stat name without a value, as in "stats move-speed", gets the usage line rather than
        // an edit.
        if (args.length <= statIndex + 1) {
            sender.sendMessage(Component.text("Usage: /npcs stats [id|name] <move-speed|attack-damage|attack-speed|attack-cooldown-ticks|all> <value|+delta|reset>", NamedTextColor.RED));
            return true;
        }
        return setStat(sender, npc, args[statIndex], args[statIndex + 1]);
    }

    private boolean runtimeStats(CommandSender sender) {
        if (!requirePermission(sender, "npcs.status")) {
            return true;
        }
        NpcService service = plugin.service();
        // Roles missing from the returned map count as 0 through getOrDefault.
        Map<NpcRole, Integer> roleCounts = service.roleCounts();
        sender.sendMessage(Component.text("NPC stats:", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Records: " + service.totalCount()
                + " total, " + service.standaloneCount() + " standalone"
                + ", " + service.linkedCount() + " linked"
                + ", " + service.liveHandleCount() + " live"
                + ", " + service.respawningCount() + " respawning", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Roles: neutral " + roleCounts.getOrDefault(NpcRole.NEUTRAL, 0)
                + ", trader " + roleCounts.getOrDefault(NpcRole.TRADER, 0)
                + ", guard " + roleCounts.getOrDefault(NpcRole.GUARD, 0)
                + ", bodyguard " + roleCounts.getOrDefault(NpcRole.BODYGUARD, 0), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Storage: " + service.storageDescription()
                + ", healthy: " + service.storageHealthy()
                + ", dirty: " + service.dirty(),
                service.storageHealthy() ? NamedTextColor.GREEN : NamedTextColor.RED));
        sender.sendMessage(Component.text("Player accounting: Bukkit online " + Bukkit.getOnlinePlayers().size()
                + ", world players " + worldPlayerCount()
                + ", fake counted " + service.countedFakePlayerCount()
                + ", fake uncounted " + service.uncountedFakePlayerCount()
                + ", tab visible config " + plugin.settings().fakePlayer().showInTabList(), NamedTextColor.GRAY));
        return true;
    }

    private boolean save(CommandSender sender) {
        if (!requirePermission(sender, "npcs.save")) {
            return true;
        }
        // Unlike the handlers that save after each change, this path reports the boolean from
        // savePersistent. The count given is the number of standalone NPCs.
        if (plugin.service().savePersistent()) {
            sender.sendMessage(Component.text("Saved " + plugin.service().standaloneCount() + " standalone NPC(s).", NamedTextColor.GREEN));
            return true;
        }
        sender.sendMessage(Component.text("NPC data could not be saved. Check console.", NamedTextColor.RED));
        return true;
    }

    private boolean backup(CommandSender sender) {
        if (!requirePermission(sender, "npcs.backup")) {
            return true;
        }
        Optional<File> backupFile = plugin.service().backupPersistent();
        if (backupFile.isPresent()) {
            // Only the parent folder and file name of the backup are shown, through
            // displayBackupPath.
            sender.sendMessage(Component.text("Created NPC backup: " + displayBackupPath(backupFile.get()), NamedTextColor.GREEN));
            return true;
        }
        sender.sendMessage(Component.text("NPC backup could not be created. Check console.", NamedTextColor.RED));
        return true;
    }

    /**
     * Sets a player's selection directly, with no permission check and no message.
     */
    public void select(Player player, NpcRecord npc) {
        selectedNpcs.put(player.getUniqueId(), npc.uuid());
    }

    /**
     * Returns false when this player is not in equip mode for this NPC, leaving the interaction
     * unhandled. Returns true when the interaction was treated as an equip attempt, whether or not
     * equipping succeeded.
     */
    public boolean handleEquipmentInteract(Player player, NpcRecord npc, EquipmentSlot handSlot) {
        if (!npc.uuid().equals(equipTargets.get(player.getUniqueId()))) {
            return false;
        }
        // The item is read from the hand that fired the interaction, off hand or main hand.
        ItemStack held = handSlot == EquipmentSlot.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            player.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().equipNoItem()));
            return true;
        }
        // The target slot is worked out from the held stack before equipFromPlayer runs. The
        // message below is then built from that slot and the same held reference.
        EquipmentSlot targetSlot = new EquipmentSlotResolver().resolve(held);
        // A false result from the service gets the same no-item message as an empty hand.
        if (!plugin.service().equipFromPlayer(npc, player, handSlot)) {
            player.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().equipNoItem()));
            return true;
        }
        player.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().equipped(), Map.of(
                "name", npc.name(),
                "slot", targetSlot.name().toLowerCase(Locale.ROOT),
                "item", itemName(held))));
        return true;
    }

    private void sendManagementButtons(CommandSender sender, NpcRecord npc) {
        // Nothing is printed unless the sender holds at least one of the four nodes. Each button
        // below appears only with its own node or npcs.admin.
        if (!sender.hasPermission("npcs.gui")
                && !sender.hasPermission("npcs.stats")
                && !sender.hasPermission("npcs.role")
                && !sender.hasPermission("npcs.admin")) {
            return;
        }
        // The NPC's short id is embedded as the selector in every button command.
        String selector = npc.shortId();
        Component line = Component.text("Actions: ", NamedTextColor.DARK_GRAY);
        if (sender.hasPermission("npcs.gui") || sender.hasPermission("npcs.admin")) {
            line = line.append(button("GUI", "/npcs gui " + selector, "Open the management inventory", NamedTextColor.AQUA));
        }
        if (sender.hasPermission("npcs.role") || sender.hasPermission("npcs.admin")) {
            // The role button runs a role command with the next role in enum order, so repeated
            // clicks cycle through every role.
            line = line.append(Component.space()).append(button(
                    "Role",
                    "/npcs role " + selector + " " + nextRole(npc.role()).name().toLowerCase(Locale.ROOT),
                    "Cycle to the next role",
                    NamedTextColor.YELLOW));
        }
        if (sender.hasPermission("npcs.stats") || sender.hasPermission("npcs.admin")) {
            // The stat buttons send relative deltas, such as "+0.05" for move speed. "all reset"
            // clears the overrides, and NpcStatEditor interprets these values.
            line = line.append(Component.space()).append(button("Speed+", "/npcs stats " + selector + " move-speed +0.05", "Increase movement speed", NamedTextColor.GREEN))
                    .append(Component.space()).append(button("Damage+", "/npcs stats " + selector + " attack-damage +0.5", "Increase attack damage", NamedTextColor.RED))
                    .append(Component.space()).append(button("Faster", "/npcs stats " + selector + " attack-speed +0.25", "Increase attack speed", NamedTextColor.GOLD))
                    .append(Component.space()).append(button("Reset", "/npcs stats " + selector + " all reset", "Clear stat overrides", NamedTextColor.GRAY));
        }
        sender.sendMessage(line);
    }

    private Optional<NpcRecord> resolveNpc(CommandSender sender, String selector) {
        // The keywords "selected" and "sel" stand for the current selection wherever a selector is
        // accepted.
        if (selector.equalsIgnoreCase("selected") || selector.equalsIgnoreCase("sel")) {
            return selectedNpc(sender, true);
        }
        List<NpcRecord> matches = plugin.service().registry().matches(selector);
        // Every failure is reported to the sender here, so callers only need to return when the
        // Optional is empty.
        if (matches.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknown()));
            return Optional.empty();
        }
        // With more than one match nothing is chosen, and the sender is shown up to five
        // candidates.
        if (matches.size() > 1) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().ambiguous(),
                    Map.of("matches", describeMatches(matches))));
            return Optional.empty();
        }
        return Optional.of(matches.get(0));
    }

    /**
     * notify controls only the messages. The return value and the stale-entry cleanup are the same
     * either way.
     */
    private Optional<NpcRecord> selectedNpc(CommandSender sender, boolean notify) {
        if (!(sender instanceof Player player)) {
            if (notify) {
                sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            }
            return Optional.empty();
        }
        UUID npcId = selectedNpcs.get(player.getUniqueId());
        if (npcId == null) {
            if (notify) {
                sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().selectedNone()));
            }
            return Optional.empty();
        }
        Optional<NpcRecord> record = plugin.service().registry().record(npcId);
        if (record.isEmpty()) {
            // The selected NPC has left the registry, so both the stale selection and any equip
            // target of this player are dropped.
            selectedNpcs.remove(player.getUniqueId());
            equipTargets.remove(player.getUniqueId());
            if (notify) {
                sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().selectedNone()));
            }
        }
        return record;
    }

    private boolean setRole(CommandSender sender, NpcRecord npc, String roleText) {
        // Re-checked here because this method is reached through set as well as role, and set
        // checks no permission itself.
        if (!requirePermission(sender, "npcs.role")) {
            return true;
        }
        Optional<NpcRole> role = NpcRole.parse(roleText);
        if (role.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().invalidRole()));
            return true;
        }
        npc.setRole(role.get());
        plugin.service().markDirty();
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().roleSet(), Map.of(
                "name", npc.name(),
                "role", npc.role().displayName())));
        return true;
    }

    private boolean setOwner(CommandSender sender, NpcRecord npc, String ownerText) {
        if (!requirePermission(sender, "npcs.role")) {
            return true;
        }
        // "none" and "clear" both remove the owner, case-insensitively.
        if (ownerText.equalsIgnoreCase("none") || ownerText.equalsIgnoreCase("clear")) {
            npc.clearOwner();
            plugin.service().markDirty();
            plugin.service().savePersistent();
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().ownerCleared(), Map.of("name", npc.name())));
            return true;
        }
        // Only an online player whose name matches exactly can become owner. Their UUID and
        // current name are stored.
        Player owner = Bukkit.getPlayerExact(ownerText);
        if (owner == null) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknown()));
            return true;
        }
        npc.setOwner(owner.getUniqueId(), owner.getName());
        plugin.service().markDirty();
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().ownerSet(), Map.of(
                "name", npc.name(),
                "owner", owner.getName())));
        return true;
    }

    /**
     * Overload used by set, which has no player yet. A non-player gets playerOnly because the
     * radius needs a centre location.
     */
    private boolean setPatrolRadius(CommandSender sender, NpcRecord npc, String radiusText) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        return setPatrolRadius(sender, npc, radiusText, player);
    }

    private boolean setPatrolRadius(CommandSender sender, NpcRecord npc, String radiusText, Player player) {
        if (!requirePermission(sender, "npcs.patrol")) {
            return true;
        }
        double radius;
        try {
            // Radii below 1 are raised to 1: "0.5" becomes 1.0 and "12" stays 12.0.
            // Double.toString later prints "12.0".
            radius = Math.max(1.0, Double.parseDouble(radiusText));
        } catch (NumberFormatException exception) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknown()));
            return true;
        }
        // The centre is the sender's own position, not the NPC's.
        npc.patrolState().setRadius(player.getLocation(), radius);
        plugin.service().markDirty();
        plugin.service().savePersistent();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().patrolRadius(), Map.of(
                "name", npc.name(),
                "radius", Double.toString(radius))));
        return true;
    }

    private boolean setStat(CommandSender sender, NpcRecord npc, String statText, String valueText) {
        if (!requirePermission(sender, "npcs.stats")) {
            return true;
        }
        // NpcStatEditor parses and applies the change. On failure its error text is sent as is, in
        // red.
        NpcStatEditor.StatUpdate update = NpcStatEditor.apply(npc, plugin.settings(), statText, valueText);
        if (!update.success()) {
            sender.sendMessage(Component.text(update.error(), NamedTextColor.RED));
            return true;
        }
        // Stat edits persist through persistRecordChange rather than the markDirty and
        // savePersistent pair used elsewhere.
        plugin.service().persistRecordChange(npc);
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().settingSet(), Map.of(
                "name", npc.name(),
                "setting", update.setting(),
                "value", update.value())));
        return true;
    }

    private boolean tempBlocks(CommandSender sender, String[] args) {
        // Both status and cleanup require npcs.tempblocks.cleanup.
        if (args.length >= 2 && args[1].equalsIgnoreCase("status")) {
            if (!requirePermission(sender, "npcs.tempblocks.cleanup")) {
                return true;
            }
            sender.sendMessage(Component.text("NPC temporary blocks active: " + plugin.service().temporaryBlocks().activeCount(), NamedTextColor.GRAY));
            return true;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("cleanup")) {
            if (!requirePermission(sender, "npcs.tempblocks.cleanup")) {
                return true;
            }
            int count;
            // Three scopes are accepted. "cleanup <namespace> <uuid>" targets one linked key,
            // "cleanup <namespace>" targets a namespace, and bare "cleanup" targets all.
            if (args.length >= 4) {
                try {
                    count = plugin.service().temporaryBlocks().requestCleanup(args[2], UUID.fromString(args[3]));
                } catch (IllegalArgumentException exception) {
                    sender.sendMessage(Component.text("Invalid linked NPC key UUID.", NamedTextColor.RED));
                    return true;
                }
            } else if (args.length >= 3) {
                count = plugin.service().temporaryBlocks().requestCleanupNamespace(args[2]);
            } else {
                count = plugin.service().temporaryBlocks().requestCleanupAll();
            }
            // The count is what the temporary-block service reports as requested.
            sender.sendMessage(Component.text("Requested cleanup for " + count + " NPC temporary block(s).", NamedTextColor.GRAY));
            return true;
        }
        sendHelp(sender);
        return true;
    }

    private void sendNpcStats(CommandSender sender, NpcRecord npc) {
        sender.sendMessage(Component.text("Stats for " + npc.name() + " (" + npc.shortId() + "):", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Move speed: " + NpcStatEditor.moveSpeed(npc, plugin.settings()), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Attack damage: " + NpcStatEditor.attackDamage(npc, plugin.settings()), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Attack speed: " + NpcStatEditor.attackSpeed(npc, plugin.settings()), NamedTextColor.GRAY));
        sendManagementButtons(sender, npc);
    }

    private TraderTarget traderTarget(CommandSender sender, String[] args, String subcommand) {
        // An explicit NPC needs seven tokens: "trader add <npc> <item> <n> <item> <n>". With
        // fewer, the selection is used and the values start at index 2.
        if (subcommand.equals("add")) {
            if (args.length >= 7) {
                return new TraderTarget(resolveNpc(sender, args[2]), 3);
            }
            return new TraderTarget(selectedNpc(sender, true), 2);
        }
        if (subcommand.equals("remove")) {
            // "trader remove Bob 2" targets Bob, with its value at index 3. "trader remove 2"
            // targets the selection, with its value at index 2, because an integer third token is
            // read as the offer number.
            if (args.length >= 4 && !isInteger(args[2])) {
                return new TraderTarget(resolveNpc(sender, args[2]), 3);
            }
            return new TraderTarget(selectedNpc(sender, true), 2);
        }
        // For clear, list and any unknown subcommand, a third token names the NPC. Otherwise the
        // selection is used.
        if (args.length >= 3) {
            return new TraderTarget(resolveNpc(sender, args[2]), 3);
        }
        return new TraderTarget(selectedNpc(sender, true), 2);
    }

    private boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Recognises the short form of set, and its tab completion, including every stat selector.
     * Input is lowercased with Locale.ROOT.
     */
    private boolean isSetting(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return normalized.equals("role")
                || normalized.equals("owner")
                || normalized.equals("patrol-radius")
                || normalized.equals("radius")
                || NpcStatEditor.isStatSelector(normalized);
    }

    private boolean isEquipmentSlotSelector(String value) {
        // "all" is listed separately because parseEquipmentSlot returns empty for it, just as it
        // does for unknown words.
        return value.equalsIgnoreCase("all") || parseEquipmentSlot(value).isPresent();
    }

    private Optional<EquipmentSlot> parseEquipmentSlot(String value) {
        // Hyphens become underscores, so "main-hand", "main_hand" and "mainhand" all map to HAND.
        return switch (value.toLowerCase(Locale.ROOT).replace("-", "_")) {
            case "hand", "mainhand", "main_hand", "weapon" -> Optional.of(EquipmentSlot.HAND);
            case "offhand", "off_hand", "shield" -> Optional.of(EquipmentSlot.OFF_HAND);
            case "head", "helmet" -> Optional.of(EquipmentSlot.HEAD);
            case "chest", "chestplate", "elytra" -> Optional.of(EquipmentSlot.CHEST);
            case "legs", "leggings" -> Optional.of(EquipmentSlot.LEGS);
            case "feet", "boots" -> Optional.of(EquipmentSlot.FEET);
            // "all" and unrecognised words both give empty. Callers use isEquipmentSlotSelector
            // first to tell them apart.
            case "all" -> Optional.empty();
            default -> Optional.empty();
        };
    }

    private List<String> equipmentSlotOptions() {
        return List.of("all", "hand", "offhand", "head", "chest", "legs", "feet");
    }

    /**
     * Adds up the players in every loaded world. This sum is printed beside Bukkit's online count
     * and the fake-player counts.
     */
    private int worldPlayerCount() {
        int count = 0;
        for (World world : Bukkit.getWorlds()) {
            count += world.getPlayers().size();
        }
        return count;
    }

    /**
     * Matches what each setter accepts: role names, "none" or online players for owner, sample
     * radii, or stat values.
     */
    private List<String> settingValues(String setting, CommandSender sender, String prefix) {
        String normalized = setting.toLowerCase(Locale.ROOT);
        if (normalized.equals("role")) {
            return filter(List.of("neutral", "trader", "guard", "bodyguard"), prefix);
        }
        if (normalized.equals("owner")) {
            List<String> values = new ArrayList<>();
            values.add("none");
            for (Player player : Bukkit.getOnlinePlayers()) {
                values.add(player.getName());
            }
            return filter(values, prefix);
        }
        if (normalized.equals("patrol-radius") || normalized.equals("radius")) {
            return filter(List.of("4", "8", "12", "16"), prefix);
        }
        if (NpcStatEditor.isStatSelector(normalized)) {
            return statValues(normalized, prefix);
        }
        return List.of();
    }

    private List<String> statValues(String stat, String prefix) {
        // The ALL stat selector only accepts "reset", so that is the only value offered for it.
        if (NpcStatEditor.parse(stat).filter(value -> value == NpcStatEditor.EditableStat.ALL).isPresent()) {
            return filter(List.of("reset"), prefix);
        }
        // Offers signed deltas, absolute numbers and "reset". The deltas match the ones the
        // management buttons send.
        return filter(List.of("reset", "+0.05", "-0.05", "+0.5", "-0.5", "+1", "-1", "1", "2", "4", "10", "20"), prefix);
    }

    /**
     * npcs.admin grants every check. On failure the noPermission message is already sent, so
     * callers just return.
     */
    private boolean requirePermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission) || sender.hasPermission("npcs.admin")) {
            return true;
        }
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().noPermission()));
        return false;
    }

    private void sendHelp(CommandSender sender) {
        for (String line : plugin.settings().messages().help()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), line));
        }
    }

    private Map<String, String> infoPlaceholders(NpcRecord npc) {
        // Map.of rejects null values. The owner therefore falls back to "-" when it is absent or
        // blank, and the patrol entry reads like "mode (3 waypoint(s))".
        return Map.of(
                "id", npc.shortId(),
                "role", npc.role().displayName(),
                "patrol", npc.patrolState().mode().name().toLowerCase(Locale.ROOT)
                        + " (" + npc.patrolState().waypoints().size() + " waypoint(s))",
                "offers", Integer.toString(npc.traderOffers().size()),
                "owner", npc.ownerName().filter(name -> !name.isBlank()).orElse("-"),
                "equipment", equipmentSummary(npc),
                "stats", NpcStatEditor.summary(npc, plugin.settings())
        );
    }

    /**
     * startIndex points at x. Callers must already have ensured that x, y and z exist, as move
     * does with its six-token check.
     */
    private Optional<Location> parseLocation(World world, String[] args, int startIndex, float defaultYaw, float defaultPitch) {
        try {
            double x = Double.parseDouble(args[startIndex]);
            double y = Double.parseDouble(args[startIndex + 1]);
            double z = Double.parseDouble(args[startIndex + 2]);
            // Yaw and pitch are read only when present. Otherwise the given defaults are kept.
            float yaw = args.length > startIndex + 3 ? Float.parseFloat(args[startIndex + 3]) : defaultYaw;
            float pitch = args.length > startIndex + 4 ? Float.parseFloat(args[startIndex + 4]) : defaultPitch;
            return Optional.of(new Location(world, x, y, z, yaw, pitch));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    private double parseRadius(String radiusText, double minimum, double maximum) {
        try {
            double radius = Double.parseDouble(radiusText);
            // -1 is the rejection value for non-finite, too small or too large input. near treats
            // any value of 0 or less as invalid.
            if (!Double.isFinite(radius) || radius < minimum || radius > maximum) {
                return -1.0D;
            }
            return radius;
        } catch (NumberFormatException exception) {
            return -1.0D;
        }
    }

    private int parsePage(String pageText) {
        try {
            int page = Integer.parseInt(pageText);
            // Pages outside 1 to 100 become -1, which near rejects.
            return page > 0 && page <= 100 ? page : -1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    private String locationSummary(Location location) {
        World world = location.getWorld();
        // A Location whose world is null is printed as "unknown".
        return (world == null ? "unknown" : world.getName())
                + " " + formatDecimal(location.getX())
                + " " + formatDecimal(location.getY())
                + " " + formatDecimal(location.getZ());
    }

    private String formatDecimal(double value) {
        // Whole numbers lose their decimals, so 32.0 prints as "32". Other values get two decimals
        // with a dot separator, so 3.14159 prints as "3.14".
        if (Math.rint(value) == value) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private List<String> npcSelectors() {
        List<String> values = new ArrayList<>();
        // Each record contributes its short id, full UUID, profile name and display name.
        // Duplicates are not removed.
        for (NpcRecord record : plugin.service().registry().all()) {
            values.add(record.shortId());
            values.add(record.uuid().toString());
            values.add(record.profileName());
            values.add(record.name());
        }
        // "selected" is always offered, since resolveNpc maps it to the selection.
        values.add("selected");
        return values;
    }

    private String equipmentSummary(NpcRecord npc) {
        if (npc.equipment().isEmpty()) {
            return "none";
        }
        List<String> parts = new ArrayList<>();
        npc.equipment().forEach((slot, item) -> parts.add(slot.name().toLowerCase(Locale.ROOT) + "=" + itemName(item)));
        // Sorted so the output is stable, for example "chest=iron_chestplate, hand=diamond_sword".
        parts.sort(String.CASE_INSENSITIVE_ORDER);
        return String.join(", ", parts);
    }

    private String describeMatches(List<NpcRecord> matches) {
        List<String> descriptions = new ArrayList<>();
        // Lists at most five matches. With 8 matches, five are named and then "+3 more" is added.
        for (NpcRecord match : matches.stream().limit(5).toList()) {
            descriptions.add(match.name() + " (" + match.shortId() + ")");
        }
        if (matches.size() > 5) {
            descriptions.add("+" + (matches.size() - 5) + " more");
        }
        return String.join(", ", descriptions);
    }

    private String itemName(ItemStack item) {
        // Uses the material enum name lowercased, so DIAMOND_SWORD becomes "diamond_sword".
        return item.getType().name().toLowerCase(Locale.ROOT);
    }

    private NpcRole nextRole(NpcRole role) {
        NpcRole[] roles = NpcRole.values();
        // floorMod wraps the last constant back to the first, so the cycle follows the enum's
        // declaration order.
        return roles[Math.floorMod(role.ordinal() + 1, roles.length)];
    }

    private Component button(String label, String command, String hover, NamedTextColor color) {
        // Clicking runs the command as the clicking player. Hovering shows the grey hint text.
        return Component.text("[" + label + "]", color)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(hover, NamedTextColor.GRAY)));
    }

    private String displayBackupPath(File backupFile) {
        File parent = backupFile.getParentFile();
        // A bare file name with no parent is shown unchanged. Otherwise only the immediate folder
        // is prefixed.
        if (parent == null) {
            return backupFile.getName();
        }
        return parent.getName() + "/" + backupFile.getName();
    }

    private List<String> filter(List<String> values, String prefix) {
        // A case-insensitive prefix match that keeps each value's original spelling and order. An
        // empty prefix returns every value.
        String normalizedPrefix = prefix.toLowerCase(Locale.ROOT);
        List<String> completions = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)) {
                completions.add(value);
            }
        }
        return completions;
    }

    private String join(String[] args, int startIndex) {
        // Returns an empty string when nothing follows startIndex. Otherwise the remaining tokens
        // are joined with single spaces.
        if (startIndex >= args.length) {
            return "";
        }
        StringBuilder joined = new StringBuilder();
        for (int index = startIndex; index < args.length; index++) {
            if (!joined.isEmpty()) {
                joined.append(' ');
            }
            joined.append(args[index]);
        }
        return joined.toString();
    }

    /**
     * Pairs the resolved NPC with the index of the first value token after the subcommand and any
     * NPC selector.
     */
    private record TraderTarget(Optional<NpcRecord> record, int valueIndex) {
    }
}
