/*
 * Turns typed Bukkit commands into plugin actions. onCommand picks one handler from the registered
 * command name, and /commandfoundry subcommands go through root in the same way. Most handlers
 * check in a fixed order: the module switch, then the permission through the plugin service, then
 * that the sender is a player, then an optional charge, before doing the work or handing it to the
 * service. Teleports started directly here go through directTeleport, which records a /back point,
 * writes an audit entry and saves. The village scan is the one piece of state that outlives a
 * command: a single server-wide ActiveVillageScan walks a square of chunks in batches on a
 * repeating task, and each player's finished results are kept so the tp form can check requests
 * against them.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import dev.thunder.minecraftplugins.commandfoundry.event.CommandFoundryWarpEvent;
import dev.thunder.minecraftplugins.common.scheduler.PluginSchedulers;
import dev.thunder.minecraftplugins.npcs.NpcRecord;
import dev.thunder.minecraftplugins.npcs.NpcsApi;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Statistic;
import org.bukkit.TreeType;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.generator.WorldInfo;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command executor for both the /cf admin router and core player aliases.
 */
public final class CommandFoundryCommand implements CommandExecutor, TabCompleter {
    /**
     * Upper bound that villageScanRadius clamps to. At 256 the scanned square is 513 by 513, which
     * is 263,169 chunks.
     */
    static final int MAX_VILLAGE_SCAN_RADIUS_CHUNKS = 256;
    /**
     * Largest absolute x or z that boundedCoordinate lets /tppos use, applied on both sides of
     * zero.
     */
    static final int MAX_DIRECT_TELEPORT_DISTANCE = 30_000_000;
    /**
     * Cap on how many mobs one /cf spawnmob call creates, whatever count is typed.
     */
    static final int MAX_SPAWNMOB_COUNT = 32;
    /**
     * Cap on the half-width of the box searched by /cf remove, which chaos purge also uses.
     */
    static final int MAX_REMOVE_RADIUS = 128;
    /**
     * Cap on how many entities one /cf remove call collects, counted after players and other types
     * are filtered out.
     */
    static final int MAX_REMOVE_COUNT = 500;
    /**
     * Chunks loaded and checked per run of the scan task. At radius 16 the square holds 33 × 33 =
     * 1,089 chunks, so the scan needs 35 runs: 34 full batches of 32 cover 1,088 chunks and the
     * last run covers one.
     */
    private static final int VILLAGE_SCAN_CHUNKS_PER_TICK = 32;
    /**
     * Only the nearest results are printed. The stored state still keeps every result, so the tp
     * form also accepts entries that were not shown.
     */
    private static final int MAX_VILLAGE_SCAN_RESULTS_SHOWN = 50;
    /**
     * Turns the section-sign colour codes that msg produces back into Components, so formatted
     * prefixes can be joined with player text that is added as plain Components.
     */
    private static final LegacyComponentSerializer LEGACY_COMPONENTS = LegacyComponentSerializer.legacySection();
    /**
     * Names of the commands onCommand routes, with "reply" and "r" both listed for the same
     * handler.
     */
    public static final List<String> COMMAND_NAMES = List.of(
            "commandfoundry", "spawn", "setspawn", "home", "sethome", "delhome", "homes", "warp", "warps", "setwarp", "delwarp",
            "tpa", "tpahere", "tpaccept", "tpdeny", "tpcancel", "back", "villagescan", "rtp", "kit", "kits", "msg", "reply", "r",
            "ignore", "mail", "broadcast", "motd", "rules", "afk", "nick", "realname", "seen", "near", "vanish", "invsee", "enderchest",
            "fly", "speed", "god", "heal", "feed", "repair", "hat", "workbench", "anvil", "trash", "mute", "warn", "jail", "unjail",
            "freeze", "unfreeze", "sudo", "socialspy", "commandspy",
            "broadcastworld", "cartographytable", "clearinventory", "compass", "condense", "customtext", "deljail", "depth",
            "ext", "firework", "gc", "getpos", "grindstone", "helpop", "info", "itemdb", "jailedplayers", "jump", "kitreset",
            "loom", "more", "playtime", "ptime", "pweather", "renamehome", "rest", "rtoggle", "showkit", "skull", "smithingtable",
            "stonecutter", "suicide", "thunder", "top", "tpaall", "tpall", "tpauto", "tphere", "tpo", "tpoffline", "tpohere",
            "tppos", "tptoggle", "tree", "unbanip", "unlimited", "warpinfo", "whois", "world");
    /**
     * Input material mapped to the block it condenses into and how many inputs one output needs.
     * Quartz, clay balls and snowballs use 4; the rest use 9. Map.ofEntries makes the table
     * immutable.
     */
    private static final Map<Material, CondenseRule> CONDENSE_RULES = Map.ofEntries(
            Map.entry(Material.IRON_NUGGET, new CondenseRule(Material.IRON_INGOT, 9)),
            Map.entry(Material.GOLD_NUGGET, new CondenseRule(Material.GOLD_INGOT, 9)),
            Map.entry(Material.IRON_INGOT, new CondenseRule(Material.IRON_BLOCK, 9)),
            Map.entry(Material.GOLD_INGOT, new CondenseRule(Material.GOLD_BLOCK, 9)),
            Map.entry(Material.COPPER_INGOT, new CondenseRule(Material.COPPER_BLOCK, 9)),
            Map.entry(Material.DIAMOND, new CondenseRule(Material.DIAMOND_BLOCK, 9)),
            Map.entry(Material.EMERALD, new CondenseRule(Material.EMERALD_BLOCK, 9)),
            Map.entry(Material.LAPIS_LAZULI, new CondenseRule(Material.LAPIS_BLOCK, 9)),
            Map.entry(Material.REDSTONE, new CondenseRule(Material.REDSTONE_BLOCK, 9)),
            Map.entry(Material.COAL, new CondenseRule(Material.COAL_BLOCK, 9)),
            Map.entry(Material.QUARTZ, new CondenseRule(Material.QUARTZ_BLOCK, 4)),
            Map.entry(Material.WHEAT, new CondenseRule(Material.HAY_BLOCK, 9)),
            Map.entry(Material.SLIME_BALL, new CondenseRule(Material.SLIME_BLOCK, 9)),
            Map.entry(Material.CLAY_BALL, new CondenseRule(Material.CLAY, 4)),
            Map.entry(Material.SNOWBALL, new CondenseRule(Material.SNOW_BLOCK, 4)));

    /**
     * settings() and service() are read from the plugin on every call instead of being cached
     * here, so a handler always uses whatever the plugin returns at that moment.
     */
    private final CommandFoundryPlugin plugin;
    /**
     * The one scan running on the server, or null when none is. Starting a scan is refused while
     * this is set, and the task compares its own state to this field to tell whether it is still
     * current.
     */
    private ActiveVillageScan activeVillageScan;
    /**
     * The last finished scan for each player. Only points from its results are accepted by the tp
     * form of /villagescan.
     */
    private final Map<UUID, VillageScanState> lastVillageScans = new HashMap<>();

    public CommandFoundryCommand(CommandFoundryPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // The registered command name picks the handler. The label is the alias the player typed
        // and is only used to spot the compatibility aliases.
        String name = command.getName().toLowerCase(Locale.ROOT);
        String usedLabel = label.toLowerCase(Locale.ROOT);
        // When one of these three aliases is typed instead of the real command name, the
        // compatibility-aliases module must be enabled, or module replies and the command stops.
        if (!usedLabel.equals(name) && List.of("tpacancel", "tpr", "disposal").contains(usedLabel)
                && !module(sender, plugin.settings().modules().compatibilityAliases(), "compatibility aliases")) {
            return true;
        }
        // Handlers report problems in chat and return true, so Bukkit does not print the command's
        // usage text. Unknown names also return true and do nothing.
        return switch (name) {
            case "commandfoundry" -> root(sender, args);
            case "spawn" -> spawn(sender);
            case "setspawn" -> setSpawn(sender, args);
            case "home" -> home(sender, args);
            case "sethome" -> setHome(sender, args);
            case "delhome" -> delHome(sender, args);
            case "homes" -> homes(sender);
            case "warp" -> warp(sender, args);
            case "warps" -> warps(sender);
            case "setwarp" -> setWarp(sender, args);
            case "delwarp" -> delWarp(sender, args);
            case "tpa" -> teleportRequest(sender, args, false);
            case "tpahere" -> teleportRequest(sender, args, true);
            case "tpaccept" -> teleportAccept(sender);
            case "tpdeny" -> teleportDeny(sender);
            case "tpcancel" -> teleportCancel(sender);
            case "back" -> back(sender);
            case "villagescan" -> villageScan(sender, args);
            case "rtp" -> randomTeleport(sender);
            case "kit" -> kit(sender, args);
            case "kits" -> kits(sender);
            case "msg" -> message(sender, args);
            case "reply", "r" -> reply(sender, args);
            case "ignore" -> ignore(sender, args);
            case "mail" -> mail(sender, args);
            case "broadcast" -> broadcast(sender, args);
            case "motd" -> motd(sender);
            case "rules" -> rules(sender);
            case "afk" -> afk(sender);
            case "nick" -> nick(sender, args);
            case "realname" -> realName(sender, args);
            case "seen" -> seen(sender, args);
            case "near" -> near(sender, args);
            case "vanish" -> vanish(sender);
            case "invsee" -> invsee(sender, args);
            case "enderchest" -> enderChest(sender, args);
            case "fly" -> fly(sender, args);
            case "speed" -> speed(sender, args);
            case "god" -> god(sender, args);
            case "heal" -> heal(sender, args);
            case "feed" -> feed(sender, args);
            case "repair" -> repair(sender, args);
            case "hat" -> hat(sender);
            case "workbench" -> workbench(sender);
            case "anvil" -> anvil(sender);
            case "trash" -> trash(sender);
            case "mute" -> punish(sender, args, PunishmentType.MUTE);
            case "warn" -> warn(sender, args);
            case "jail" -> jail(sender, args);
            case "unjail" -> unjail(sender, args);
            case "freeze" -> punish(sender, args, PunishmentType.FREEZE);
            case "unfreeze" -> unfreeze(sender, args);
            case "sudo" -> sudo(sender, args);
            case "socialspy" -> toggleSpy(sender, true);
            case "commandspy" -> toggleSpy(sender, false);
            case "broadcastworld" -> broadcastWorld(sender, args);
            case "cartographytable" -> openMenu(sender, "commandfoundry.cartographytable", MenuType.CARTOGRAPHY_TABLE, "Cartography Table");
            case "clearinventory" -> clearInventory(sender, args);
            case "compass" -> compass(sender);
            case "condense" -> condense(sender);
            case "customtext" -> customText(sender, args);
            case "deljail" -> deleteJail(sender, args);
            case "depth" -> depth(sender);
            case "ext" -> extinguish(sender, args);
            case "firework" -> firework(sender, args);
            case "gc" -> gc(sender);
            case "getpos" -> getPosition(sender, args);
            case "grindstone" -> openMenu(sender, "commandfoundry.grindstone", MenuType.GRINDSTONE, "Grindstone");
            case "helpop" -> helpOp(sender, args);
            case "info" -> info(sender, args);
            case "itemdb" -> itemDb(sender, args);
            case "jailedplayers" -> jailedPlayers(sender);
            case "jump" -> jump(sender);
            case "kitreset" -> kitReset(sender, args);
            case "loom" -> openMenu(sender, "commandfoundry.loom", MenuType.LOOM, "Loom");
            case "more" -> more(sender);
            case "playtime" -> playTime(sender, args);
            case "ptime" -> personalTime(sender, args);
            case "pweather" -> personalWeather(sender, args);
            case "renamehome" -> renameHome(sender, args);
            case "rest" -> rest(sender, args);
            case "rtoggle" -> replyToggle(sender);
            case "showkit" -> showKit(sender, args);
            case "skull" -> skull(sender, args);
            case "smithingtable" -> openMenu(sender, "commandfoundry.smithingtable", MenuType.SMITHING, "Smithing Table");
            case "stonecutter" -> openMenu(sender, "commandfoundry.stonecutter", MenuType.STONECUTTER, "Stonecutter");
            case "suicide" -> suicide(sender);
            case "thunder" -> thunder(sender, args);
            case "top" -> top(sender);
            case "tpaall" -> teleportAskAll(sender);
            case "tpall" -> teleportAll(sender, args);
            case "tpauto" -> teleportAuto(sender);
            case "tphere" -> teleportHere(sender, args, false);
            case "tpo" -> teleportOverride(sender, args);
            case "tpoffline" -> teleportOffline(sender, args);
            case "tpohere" -> teleportHere(sender, args, true);
            case "tppos" -> teleportPosition(sender, args);
            case "tptoggle" -> teleportToggle(sender);
            case "tree" -> tree(sender, args);
            case "unbanip" -> unbanIp(sender, args);
            case "unlimited" -> unlimited(sender);
            case "warpinfo" -> warpInfo(sender, args);
            case "whois" -> whoIs(sender, args);
            case "world" -> world(sender, args);
            default -> true;
        };
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String @NotNull [] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // The first argument of /commandfoundry completes from the fixed list of subcommands that
        // root handles.
        if (name.equals("commandfoundry") && args.length == 1) {
            return complete(args, List.of("help", "status", "audit", "save", "backup", "reload", "setjail", "jails", "delspawn", "createkit", "delkit", "kick", "ban", "pardon", "tp", "gamemode", "time", "weather", "break", "chaos", "enchant", "exp", "give", "item", "itemlore", "itemname", "kill", "list", "me", "potion", "recipe", "remove", "spawner", "spawnmob"));
        }
        // The chaos subcommand has its own second-argument list, which matches the cases in
        // rootChaos.
        if (name.equals("commandfoundry") && args.length == 2 && args[0].equalsIgnoreCase("chaos")) {
            return complete(args, List.of("boom", "swarm", "smite", "purge"));
        }
        // Commands whose first argument is a player name complete from the service's list of
        // online names.
        if (List.of("tpa", "tpahere", "msg", "ignore", "invsee", "mute", "warn", "jail", "unjail", "freeze", "unfreeze", "sudo", "clearinventory", "ext", "getpos", "kitreset", "playtime", "ptime", "pweather", "rest", "tphere", "tpo", "tpoffline", "tpohere", "tpall", "whois").contains(name)
                && args.length == 1) {
            return complete(args, plugin.service().onlinePlayerNames().stream().toList());
        }
        if ((name.equals("warp") || name.equals("delwarp") || name.equals("warpinfo")) && args.length == 1) {
            return complete(args, plugin.service().warps().stream().map(WarpRecord::name).toList());
        }
        // Homes belong to a player, so completion needs a Player sender. Console gets no home
        // suggestions and falls through to the empty list.
        if ((name.equals("home") || name.equals("delhome") || name.equals("renamehome")) && sender instanceof Player player && args.length == 1) {
            return complete(args, plugin.service().homes(player.getUniqueId()).stream().map(HomeRecord::name).toList());
        }
        // kitreset takes the player first and the kit second, so kit names are offered at the
        // second argument for it and at the first for the other kit commands.
        if (((name.equals("kit") || name.equals("delkit") || name.equals("showkit")) && args.length == 1) || (name.equals("kitreset") && args.length == 2)) {
            return complete(args, plugin.service().kits().stream().map(KitRecord::name).toList());
        }
        if (name.equals("mail") && args.length == 1) return complete(args, List.of("read", "send", "clear"));
        // These are only suggestions. villageScanRadius accepts any whole number and clamps it to
        // 1 through 256.
        if (name.equals("villagescan") && args.length == 1) return complete(args, List.of("16", "32", "64", "128", "256", "stop"));
        if (name.equals("speed") && args.length == 1) return complete(args, List.of("fly", "movement"));
        if (name.equals("speed") && args.length == 2) return complete(args, List.of("1", "2", "5", "10"));
        // World names come from the worlds loaded at the moment of completion.
        if (List.of("world").contains(name) && args.length == 1) {
            return complete(args, Bukkit.getWorlds().stream().map(WorldInfo::getName).toList());
        }
        if (List.of("ptime").contains(name) && args.length == 1) {
            return complete(args, List.of("reset", "day", "night", "noon", "midnight"));
        }
        if (List.of("pweather", "thunder").contains(name) && args.length == 1) {
            return complete(args, List.of("clear", "rain", "thunder", "reset"));
        }
        // An empty list, unlike null, makes Bukkit offer no suggestions instead of its default
        // player names.
        return Collections.emptyList();
    }

    /**
     * args[0] is the subcommand. Each handler gets the whole array, so its own arguments start at
     * index 1; for example "/cf kick Alex spam" reaches rootKick with args[1] = "Alex".
     */
    private boolean root(CommandSender sender, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        return switch (subcommand) {
            case "status" -> status(sender);
            case "audit" -> audit(sender, args);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            case "reload" -> reload(sender);
            case "setjail" -> setJail(sender, args);
            case "jails" -> listJails(sender);
            case "delspawn" -> deleteSpawn(sender, args);
            case "createkit" -> createKit(sender, args);
            case "delkit" -> deleteKit(sender, args);
            case "kick" -> rootKick(sender, args);
            case "ban" -> rootBan(sender, args, true);
            case "pardon" -> rootBan(sender, args, false);
            case "tp" -> rootTeleport(sender, args);
            case "gamemode" -> rootGameMode(sender, args);
            case "time" -> rootTime(sender, args);
            case "weather" -> rootWeather(sender, args);
            case "break" -> rootBreak(sender);
            case "chaos" -> rootChaos(sender, args);
            case "enchant" -> rootEnchant(sender, args);
            case "exp" -> rootExperience(sender, args);
            case "give" -> rootGive(sender, args, true);
            case "item" -> rootGive(sender, args, false);
            case "itemlore" -> rootItemLore(sender, args);
            case "itemname" -> rootItemName(sender, args);
            case "kill" -> rootKill(sender, args);
            case "list" -> rootList(sender);
            case "me" -> rootMe(sender, args);
            case "potion" -> rootPotion(sender, args);
            case "recipe" -> rootRecipe(sender, args);
            case "remove" -> rootRemove(sender, args);
            case "spawner" -> rootSpawner(sender, args);
            case "spawnmob" -> rootSpawnMob(sender, args);
            // An unknown subcommand shows the same help as "/cf help".
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    /**
     * The charge comes after the player check, so a console sender is refused before any cost is
     * looked at.
     */
    private boolean spawn(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().spawn(), "spawn") || !plugin.service().require(sender, "commandfoundry.spawn")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null || !plugin.service().charge(player, "spawn")) {
            return true;
        }
        // The spawn is looked up under the player's current world name; what the service does when
        // that world has no record is up to it.
        Optional<SpawnRecord> spawn = plugin.service().spawn(player.getWorld().getName());
        if (spawn.isEmpty()) {
            sender.sendMessage(msg("&cSpawn has not been set."));
            return true;
        }
        // If the stored location cannot be turned into a Location, the player is sent to the
        // world's own spawn point instead.
        send(sender, plugin.service().teleport(player, spawn.orElseThrow().location().toLocation().orElse(player.getWorld().getSpawnLocation()), "spawn"));
        return true;
    }

    private boolean setSpawn(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.spawn.set")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // "/setspawn world" stores a spawn scoped to the player's world; anything else, or no
        // argument, stores the global one.
        String scope = args.length > 0 && args[0].equalsIgnoreCase("world") ? player.getWorld().getName() : SpawnRecord.GLOBAL_SCOPE;
        send(sender, plugin.service().setSpawn(player, scope));
        return true;
    }

    private boolean deleteSpawn(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.spawn.delete")) {
            return true;
        }
        String scope = SpawnRecord.GLOBAL_SCOPE;
        // The scope argument sits at args[1] because this runs under /cf. No argument or "global"
        // keeps the global scope, "world" needs a player sender to name its world, and any other
        // word is used as a world name, so "/cf delspawn mining" deletes the spawn scoped to
        // "mining".
        if (args.length >= 2 && !args[1].equalsIgnoreCase("global")) {
            if (args[1].equalsIgnoreCase("world")) {
                Player player = requirePlayer(sender);
                if (player == null) {
                    return true;
                }
                scope = player.getWorld().getName();
            } else {
                scope = args[1];
            }
        }
        send(sender, plugin.service().deleteSpawn(sender, scope));
        return true;
    }

    private boolean home(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().homes(), "homes") || !plugin.service().require(sender, "commandfoundry.home")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null || !plugin.service().charge(player, "home")) {
            return true;
        }
        // With no argument the home named "home" is used, matching setHome's default.
        String name = args.length == 0 ? "home" : args[0];
        Optional<HomeRecord> home = plugin.service().home(player.getUniqueId(), name);
        if (home.isEmpty()) {
            sender.sendMessage(msg("&cHome not found."));
            return true;
        }
        // A stored location that does not resolve falls back to the player's own position, so the
        // teleport still runs but leaves the player where they are.
        send(sender, plugin.service().teleport(player, home.orElseThrow().location().toLocation().orElse(player.getLocation()), "home"));
        return true;
    }

    private boolean setHome(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.home.set")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            // No argument stores the home as "home", the same name /home uses by default.
            send(sender, plugin.service().setHome(player, args.length == 0 ? "home" : args[0]));
        }
        return true;
    }

    private boolean delHome(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.home.delete")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // Unlike setHome, deleting needs an explicit name, so a bare /delhome never removes the
        // default home.
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /delhome <name>"));
            return true;
        }
        send(sender, plugin.service().deleteHome(player.getUniqueId(), args[0]));
        return true;
    }

    private boolean homes(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.home.list")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        List<String> names = plugin.service().homes(player.getUniqueId()).stream().map(HomeRecord::name).toList();
        sender.sendMessage(msg(names.isEmpty() ? "&7No homes set." : "&eHomes: &f" + String.join(", ", names)));
        return true;
    }

    private boolean warp(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().warps(), "warps") || !plugin.service().require(sender, "commandfoundry.warp")) {
            return true;
        }
        // A bare /warp lists warps instead; listing needs its own permission, checked in warps.
        if (args.length == 0) {
            return warps(sender);
        }
        Player player = requirePlayer(sender);
        // The charge is taken before the name is looked up, so it applies even when the warp is
        // not found.
        if (player == null || !plugin.service().charge(player, "warp")) {
            return true;
        }
        Optional<WarpRecord> warp = plugin.service().warp(args[0]);
        if (warp.isEmpty()) {
            sender.sendMessage(msg("&cWarp not found."));
            return true;
        }
        WarpRecord record = warp.orElseThrow();
        // A blank permission on a warp means anyone with the general warp permission may use it.
        if (!record.permission().isBlank() && !plugin.service().hasPermission(sender, record.permission())) {
            sender.sendMessage(msg("&cYou do not have permission for that warp."));
            return true;
        }
        // Listeners are told of the use after the permission check and before the teleport runs.
        plugin.getServer().getPluginManager().callEvent(new CommandFoundryWarpEvent(CommandFoundryWarpEvent.Action.USE, record));
        send(sender, plugin.service().teleport(player, record.location().toLocation().orElse(player.getLocation()), "warp"));
        return true;
    }

    private boolean warps(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.warp.list")) {
            return true;
        }
        // Warps that carry a permission the sender lacks are left out of the list, using the same
        // rule as warp.
        List<String> names = plugin.service().warps().stream()
                .filter(warp -> warp.permission().isBlank() || plugin.service().hasPermission(sender, warp.permission()))
                .map(WarpRecord::name)
                .toList();
        sender.sendMessage(msg(names.isEmpty() ? "&7No warps set." : "&eWarps: &f" + String.join(", ", names)));
        return true;
    }

    private boolean setWarp(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.warp.set")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /setwarp <name> [permission]"));
            return true;
        }
        // The optional second argument becomes the warp's permission; an empty string makes the
        // warp public.
        send(sender, plugin.service().setWarp(player, args[0], args.length > 1 ? args[1] : ""));
        return true;
    }

    private boolean delWarp(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.warp.delete")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /delwarp <name>"));
            return true;
        }
        send(sender, plugin.service().deleteWarp(args[0]));
        return true;
    }

    private boolean teleportRequest(CommandSender sender, String[] args, boolean here) {
        // tpa and tpahere share this method. here picks both the permission and the name used for
        // cost lookup and usage text.
        String permission = here ? "commandfoundry.tpahere" : "commandfoundry.tpa";
        String costName = here ? "tpahere" : "tpa";
        if (!plugin.service().require(sender, permission)) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        Player target = target(args, 0);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /" + costName + " <player>"));
            return true;
        }
        // A target who has turned requests off can still be asked by a sender holding the override
        // permission.
        if (!plugin.service().teleportRequestsEnabled(target) && !plugin.service().hasPermission(player, "commandfoundry.tp.override")) {
            sender.sendMessage(msg("&cThat player is not accepting teleport requests."));
            return true;
        }
        // Cost is charged only after the target and toggle checks pass, and before the request is
        // either auto-accepted or stored.
        if (!plugin.service().charge(player, costName)) {
            return true;
        }
        // With auto-accept on, the teleport runs at once. For tpahere the target moves to the
        // sender; for tpa the sender moves to the target.
        if (plugin.service().teleportAutoAccept(target)) {
            send(sender, plugin.service().teleport(here ? target : player, here ? player.getLocation() : target.getLocation(), here ? "tpahere-auto" : "tpa-auto"));
            target.sendMessage(msg("&aAuto-accepted teleport request from " + player.getName() + "."));
            return true;
        }
        CommandResult result = plugin.service().requestTeleport(player, target, here);
        send(sender, result);
        if (result.success()) {
            // The target is only told when the service reports the request was stored.
            target.sendMessage(msg("&eTeleport request from " + player.getName() + ". Use /tpaccept or /tpdeny."));
        }
        return true;
    }

    private boolean teleportAccept(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.tpaccept")) {
            return true;
        }
        Player target = requirePlayer(sender);
        if (target == null) {
            return true;
        }
        // Only the one request the service returns for this target is handled.
        Optional<TeleportRequest> request = plugin.service().incomingRequest(target.getUniqueId());
        if (request.isEmpty()) {
            sender.sendMessage(msg("&cNo pending teleport request."));
            return true;
        }
        TeleportRequest value = request.orElseThrow();
        Player requester = Bukkit.getPlayer(value.requesterId());
        if (requester == null) {
            // A request whose sender has gone offline is dropped so it does not block the next
            // one.
            plugin.service().removeTeleportRequest(value);
            sender.sendMessage(msg("&cRequester is no longer online."));
            return true;
        }
        // The request is removed before teleporting, so the same request cannot be accepted twice.
        plugin.service().removeTeleportRequest(value);
        // In a tpahere request the accepting player moves to the requester; in a tpa request the
        // requester moves to the accepting player.
        Player moving = value.here() ? target : requester;
        Player destination = value.here() ? requester : target;
        send(sender, plugin.service().teleport(moving, destination.getLocation(), value.here() ? "tpahere" : "tpa"));
        return true;
    }

    private boolean teleportDeny(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.tpdeny")) {
            return true;
        }
        Player target = requirePlayer(sender);
        if (target == null) {
            return true;
        }
        Optional<TeleportRequest> request = plugin.service().incomingRequest(target.getUniqueId());
        if (request.isPresent()) {
            plugin.service().removeTeleportRequest(request.orElseThrow());
            sender.sendMessage(msg("&aTeleport request denied."));
        } else {
            sender.sendMessage(msg("&cNo pending teleport request."));
        }
        return true;
    }

    private boolean teleportCancel(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.tpcancel")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            // The service reports whether an outgoing request existed, which picks the reply.
            sender.sendMessage(msg(plugin.service().cancelOutgoingRequest(player.getUniqueId()) ? "&aTeleport request cancelled." : "&cNo outgoing request."));
        }
        return true;
    }

    private boolean back(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.back")) {
            return true;
        }
        Player player = requirePlayer(sender);
        // The charge is taken before the stored location is checked.
        if (player == null || !plugin.service().charge(player, "back")) {
            return true;
        }
        Optional<StoredLocation> location = plugin.service().backLocation(player.getUniqueId());
        // Both a missing record and one that cannot be turned into a Location get the same reply,
        // so the orElse below only sees a location that resolves.
        if (location.isEmpty() || location.orElseThrow().toLocation().isEmpty()) {
            sender.sendMessage(msg("&cNo back location stored."));
            return true;
        }
        send(sender, plugin.service().teleportBack(player, location.orElseThrow().toLocation().orElse(player.getLocation())));
        return true;
    }

    private boolean villageScan(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.villagescan")) {
            return true;
        }
        // "stop" is checked before the player check, so the console can also stop a running scan.
        if (args.length == 1 && args[0].equalsIgnoreCase("stop")) {
            return stopVillageScan(sender);
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // The tp form is reached from the clickable scan results and takes its own argument
        // layout.
        if (args.length > 0 && args[0].equalsIgnoreCase("tp")) {
            return villageScanTeleport(player, args);
        }
        if (args.length != 1) {
            sender.sendMessage(msg("&cUsage: /villagescan <radiusChunks>|stop"));
            return true;
        }
        // villageScanRadius returns -1 only for text that is not a whole number; numbers outside 1
        // to 256 are clamped instead of refused.
        int radius = villageScanRadius(args[0]);
        if (radius < 1) {
            sender.sendMessage(msg("&cRadius must be a whole number from 1 to 256 chunks."));
            return true;
        }
        // Only one scan may run on the whole server, whoever started it.
        if (activeVillageScan != null) {
            sender.sendMessage(msg("&cA village scan is already running for " + activeVillageScan.ownerName() + ". Use /villagescan stop before starting another scan."));
            return true;
        }
        startVillageScan(player, radius);
        return true;
    }

    private boolean stopVillageScan(CommandSender sender) {
        ActiveVillageScan active = activeVillageScan;
        if (active == null) {
            sender.sendMessage(msg("&7No village scan is running."));
            return true;
        }
        // The task is cancelled before the field is cleared; tickVillageScan also ignores runs
        // whose state no longer matches the field.
        active.task().cancel();
        activeVillageScan = null;
        Player owner = Bukkit.getPlayer(active.playerId());
        // The owner is told when someone else stopped their scan.
        if (owner != null && !owner.equals(sender)) {
            owner.sendMessage(msg("&cVillage scan stopped by " + sender.getName() + "."));
        }
        sender.sendMessage(msg("&aStopped village scan for " + active.ownerName() + "."));
        return true;
    }

    private boolean villageScanTeleport(Player player, String[] args) {
        // Expects "tp", a world and three whole-number coordinates, as written by the clickable
        // results.
        if (args.length != 5) {
            player.sendMessage(msg("&cUsage: /villagescan tp <world> <x> <y> <z>"));
            return true;
        }
        World world = Bukkit.getWorld(args[1]);
        if (world == null) {
            player.sendMessage(msg("&cWorld not found."));
            return true;
        }
        Optional<Integer> x = parseCoordinate(args[2]);
        Optional<Integer> y = parseCoordinate(args[3]);
        Optional<Integer> z = parseCoordinate(args[4]);
        if (x.isEmpty() || y.isEmpty() || z.isEmpty()) {
            player.sendMessage(msg("&cVillage scan teleport coordinates must be whole numbers."));
            return true;
        }
        // The coordinates must exactly match a result of this player's last finished scan in the
        // same world, so the command cannot be used as a teleport to any typed point.
        VillageScanState scan = lastVillageScans.get(player.getUniqueId());
        if (scan == null || !scan.worldName().equals(world.getName()) || scan.results().values().stream()
                .noneMatch(result -> result.x() == x.orElseThrow() && result.y() == y.orElseThrow() && result.z() == z.orElseThrow())) {
            player.sendMessage(msg("&cThat location is not one of your village scan results."));
            return true;
        }
        // Adding 0.5 to x and z aims at the middle of the block column before the safe-surface
        // search.
        Location roughTarget = new Location(world, x.orElseThrow() + 0.5, y.orElseThrow(), z.orElseThrow() + 0.5);
        // If no safe surface is found within the configured radius, the raw point is used.
        Location destination = SafeLocationFinder.surfaceNear(roughTarget, plugin.settings().teleports().safeLandingScanRadius())
                .orElse(roughTarget);
        send(player, plugin.service().teleport(player, destination, "villagescan"));
        return true;
    }

    private void startVillageScan(Player player, int radius) {
        World world = player.getWorld();
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, flooring for
        // negatives: block x 35 is chunk 2, and block x -1 is chunk -1.
        int centerChunkX = player.getLocation().getBlockX() >> 4;
        int centerChunkZ = player.getLocation().getBlockZ() >> 4;
        // The scan starts at the minimum corner, so the current position is (centerX - radius,
        // centerZ - radius), and the results map keeps insertion order.
        VillageScanState state = new VillageScanState(player.getUniqueId(), world.getName(), centerChunkX, centerChunkZ, radius,
                centerChunkX - radius, centerChunkX + radius, centerChunkZ - radius, centerChunkZ + radius,
                centerChunkX - radius, centerChunkZ - radius, new LinkedHashMap<>(), 0);
        // The count is computed as a long before printing; at radius 256 it is 513 × 513 = 263,169
        // chunks.
        long totalChunks = (long) (radius * 2 + 1) * (radius * 2 + 1);
        player.sendMessage(msg("&eScanning " + totalChunks + " chunk(s) for villages. Radius is capped at 256. Use /villagescan stop to cancel."));
        // tickVillageScan does the work on each run of the repeating task, with the state captured
        // here.
        var task = PluginSchedulers.runTimer(plugin, () -> tickVillageScan(state), 1L, 1L);
        // The scan is registered only after its task exists, so stopVillageScan always has a task
        // to cancel.
        activeVillageScan = new ActiveVillageScan(player.getUniqueId(), player.getName(), state, task);
    }

    private void tickVillageScan(VillageScanState state) {
        ActiveVillageScan active = activeVillageScan;
        // A task left from a scan that was stopped or replaced sees a different state, or none,
        // and does nothing.
        if (active == null || active.state() != state) {
            return;
        }
        Player player = Bukkit.getPlayer(state.playerId());
        World world = Bukkit.getWorld(state.worldName());
        // If the owner logs off or the world is unloaded, the scan ends without sending results.
        if (player == null || world == null) {
            active.task().cancel();
            activeVillageScan = null;
            return;
        }
        int scannedThisTick = 0;
        // At most VILLAGE_SCAN_CHUNKS_PER_TICK chunks are scanned per run, and the loop stops when
        // the current X passes the maximum, which is how advance signals the end.
        while (state.currentChunkX() <= state.maxChunkX() && scannedThisTick < VILLAGE_SCAN_CHUNKS_PER_TICK) {
            scanVillageChunk(world, state.currentChunkX(), state.currentChunkZ(), state);
            scannedThisTick++;
            state.advance();
        }
        // More chunks remain, so the task stays scheduled for the next run.
        if (state.currentChunkX() <= state.maxChunkX()) {
            return;
        }
        // The task is cancelled and the field cleared before results are sent, so a new scan can
        // start right away.
        active.task().cancel();
        activeVillageScan = null;
        sendVillageScanResults(player, state);
    }

    private void scanVillageChunk(World world, int chunkX, int chunkZ, VillageScanState state) {
        // Passing true lets the server generate the chunk if it does not exist yet, so a scan can
        // create new terrain.
        world.loadChunk(chunkX, chunkZ, true);
        Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        for (Structure structure : villageStructures()) {
            for (GeneratedStructure generated : chunk.getStructures(structure)) {
                BoundingBox box = generated.getBoundingBox();
                // The result's x and z are the floored centre of the structure's bounding box.
                int x = (int) Math.floor(box.getCenterX());
                int z = (int) Math.floor(box.getCenterZ());
                // One above the highest block at that column, so the point sits on the surface.
                int y = world.getHighestBlockYAt(x, z) + 1;
                String structureKey = villageStructureName(structure);
                // The key joins the structure name with the floored box corners, so a structure
                // met again from another chunk maps to the same entry.
                String key = structureKey + ":" + Math.floor(box.getMinX()) + ":" + Math.floor(box.getMinZ()) + ":" + Math.floor(box.getMaxX()) + ":" + Math.floor(box.getMaxZ());
                // putIfAbsent keeps the first entry, so the stored distance is from the first
                // chunk that reported the structure. For a chunk at (3, -4) from a centre at (0,
                // 0) that distance is 25.
                state.results().putIfAbsent(key, new VillageScanResult(structureKey, x, y, z, distanceSquared(chunkX, chunkZ, state.centerChunkX(), state.centerChunkZ())));
            }
        }
    }

    private void sendVillageScanResults(Player player, VillageScanState state) {
        // Results are sorted by squared chunk distance from where the scan started, nearest first.
        List<VillageScanResult> results = state.results().values().stream()
                .sorted(Comparator.comparingLong(VillageScanResult::distanceSquared))
                .toList();
        if (results.isEmpty()) {
            player.sendMessage(msg("&cNo generated village structures found in that chunk radius."));
            return;
        }
        // The state is stored only when it found something, so an empty scan leaves the player's
        // previous results usable with the tp form.
        lastVillageScans.put(player.getUniqueId(), state);
        player.sendMessage(msg("&aFound " + results.size() + " village structure(s). Click an entry to teleport; /back will return you."));
        // Each entry runs the tp form with the exact coordinates villageScanTeleport later matches
        // against the stored results.
        results.stream().limit(MAX_VILLAGE_SCAN_RESULTS_SHOWN).forEach(result -> player.sendMessage(
                Component.text(result.structureKey() + " ", NamedTextColor.YELLOW)
                        .append(Component.text(result.x() + " " + result.y() + " " + result.z(), NamedTextColor.WHITE))
                        .clickEvent(ClickEvent.runCommand("/villagescan tp " + state.worldName() + " " + result.x() + " " + result.y() + " " + result.z()))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to teleport with CommandFoundry /back support")))));
        if (results.size() > MAX_VILLAGE_SCAN_RESULTS_SHOWN) {
            player.sendMessage(msg("&7Showing the nearest " + MAX_VILLAGE_SCAN_RESULTS_SHOWN + " result(s)."));
        }
    }

    private boolean speed(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.speed")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length != 2) {
            sender.sendMessage(msg("&cUsage: /speed fly|movement <amount>"));
            return true;
        }
        // speedMultiplier accepts 1 to 10 inclusive, so "0.5" and "11" are both refused here.
        OptionalDouble amount = speedMultiplier(args[1]);
        if (amount.isEmpty()) {
            sender.sendMessage(msg("&cSpeed amount must be from 1 to 10."));
            return true;
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "fly" -> {
                // Fly speed is a tenth of the amount, capped at 1: 5 gives 0.5 and 10 gives 1.0.
                player.setFlySpeed(flySpeedFor(amount.orElseThrow()));
                sender.sendMessage(msg("&aFly speed set to " + speedLabel(amount.orElseThrow()) + "x."));
                yield true;
            }
            case "movement" -> {
                // Walking speed is changed through the movement attribute's base value rather than
                // a player setter.
                AttributeInstance movement = player.getAttribute(Attribute.MOVEMENT_SPEED);
                if (movement == null) {
                    sender.sendMessage(msg("&cMovement speed attribute is unavailable."));
                    yield true;
                }
                // The base becomes 0.1 times the amount, so "/speed movement 2" sets 0.2.
                movement.setBaseValue(movementSpeedFor(amount.orElseThrow()));
                sender.sendMessage(msg("&aMovement speed set to " + speedLabel(amount.orElseThrow()) + "x."));
                yield true;
            }
            default -> {
                sender.sendMessage(msg("&cUsage: /speed fly|movement <amount>"));
                yield true;
            }
        };
    }

    private boolean randomTeleport(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.rtp")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null || !plugin.service().charge(player, "rtp")) {
            return true;
        }
        // Finding the destination and teleporting are left to the service; this only checks
        // permission and takes the charge.
        send(sender, plugin.service().randomTeleport(player));
        return true;
    }

    private boolean kit(CommandSender sender, String[] args) {
        // "/kit create starter 1h" is passed on as ["createkit", "starter", "1h"], the layout /cf
        // createkit uses, and createKit checks its own admin permission.
        if (args.length > 0 && args[0].equalsIgnoreCase("create")) {
            return createKit(sender, prepend("createkit", args));
        }
        // "delete" is rewritten the same way so deleteKit finds the name at index 1.
        if (args.length > 0 && args[0].equalsIgnoreCase("delete")) {
            return deleteKit(sender, prepend("delkit", args));
        }
        if (!plugin.service().require(sender, "commandfoundry.kit")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length == 0) {
            return kits(sender);
        }
        Optional<KitRecord> kit = plugin.service().kit(args[0]);
        if (kit.isEmpty()) {
            sender.sendMessage(msg("&cKit not found."));
            return true;
        }
        KitRecord record = kit.orElseThrow();
        if (!record.permission().isBlank() && !plugin.service().hasPermission(sender, record.permission())) {
            sender.sendMessage(msg("&cYou do not have permission for that kit."));
            return true;
        }
        // The cost is taken only when the kit can be claimed, so a kit on cooldown costs nothing.
        if (plugin.service().canClaimKit(player.getUniqueId(), record.name(), System.currentTimeMillis())
                && !plugin.service().charge(player, "kit")) {
            return true;
        }
        // The claim is recorded before anything is given, so a refused claim, for example one
        // still on cooldown, hands out nothing.
        CommandResult claim = plugin.service().markKitClaimed(player, record);
        if (!claim.success()) {
            send(sender, claim);
            return true;
        }
        // Each stored item is decoded separately; a payload that fails to decode is skipped and
        // the others are still given.
        for (String payload : record.itemPayloads()) {
            ItemStackCodec.decode(payload, plugin.getLogger()).ifPresent(item -> player.getInventory().addItem(item));
        }
        // Kit commands run as the console with {player} replaced by the player's name.
        for (String rawCommand : record.commands()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), rawCommand.replace("{player}", player.getName()));
        }
        send(sender, claim);
        return true;
    }

    private boolean kits(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.kit.list")) {
            return true;
        }
        // Unlike warps, the list is not filtered by per-kit permission; kit checks that permission
        // when a kit is claimed.
        List<String> names = plugin.service().kits().stream().map(KitRecord::name).toList();
        sender.sendMessage(msg(names.isEmpty() ? "&7No kits configured." : "&eKits: &f" + String.join(", ", names)));
        return true;
    }

    private boolean message(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.msg")) {
            return true;
        }
        Player player = requirePlayer(sender);
        Player target = target(args, 0);
        // A console sender, an unknown target and a missing message all get the same usage line.
        if (player == null || target == null || args.length < 2) {
            sender.sendMessage(msg("&cUsage: /msg <player> <message>"));
            return true;
        }
        if (!plugin.service().messagesEnabled(player)) {
            sender.sendMessage(msg("&cPrivate messages are disabled for you. Use /rtoggle to enable them."));
            return true;
        }
        if (!plugin.service().messagesEnabled(target)) {
            sender.sendMessage(msg("&cThat player is not accepting private messages."));
            return true;
        }
        // ignores(target, sender) is checked, so only the receiver's ignore list blocks the
        // message.
        if (plugin.service().ignores(target.getUniqueId(), player.getUniqueId())) {
            sender.sendMessage(msg("&cThat player is ignoring you."));
            return true;
        }
        // Text is redacted once here; the same redacted text goes to both players and to social
        // spies.
        String text = SensitiveTextRedactor.redact(join(args, 1));
        // The player's text is added as a plain Component, so colour codes they type are not
        // applied; only the prefix goes through msg formatting.
        player.sendMessage(LEGACY_COMPONENTS.deserialize(msg("&7To " + target.getName() + ": &f")).append(Component.text(text, NamedTextColor.WHITE)));
        target.sendMessage(LEGACY_COMPONENTS.deserialize(msg("&7From " + player.getName() + ": &f")).append(Component.text(text, NamedTextColor.WHITE)));
        // Each player becomes the other's reply partner, so either can answer with /reply.
        plugin.service().setReplyPartner(player.getUniqueId(), target.getUniqueId());
        plugin.service().setReplyPartner(target.getUniqueId(), player.getUniqueId());
        socialSpy(player, target, text);
        return true;
    }

    private boolean reply(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.reply")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null || args.length == 0) {
            sender.sendMessage(msg("&cUsage: /reply <message>"));
            return true;
        }
        // A stored partner who is offline gives null here, which gives the "No reply target"
        // reply.
        Player target = plugin.service().replyPartner(player.getUniqueId()).map(Bukkit::getPlayer).orElse(null);
        if (target == null) {
            sender.sendMessage(msg("&cNo reply target online."));
            return true;
        }
        // The reply is rebuilt as "<name> <words...>" and sent through message, so every check
        // there still applies, including the separate /msg permission.
        return message(sender, concat(target.getName(), args));
    }

    private boolean ignore(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.ignore")) {
            return true;
        }
        Player player = requirePlayer(sender);
        Player target = target(args, 0);
        if (player == null || target == null) {
            sender.sendMessage(msg("&cUsage: /ignore <player>"));
            return true;
        }
        // The service returns the new state: true means the target is now ignored.
        boolean ignored = plugin.service().toggleIgnore(player, target);
        sender.sendMessage(msg(ignored ? "&aNow ignoring " + target.getName() + "." : "&aNo longer ignoring " + target.getName() + "."));
        return true;
    }

    private boolean mail(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.mail")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null || args.length == 0) {
            sender.sendMessage(msg("&cUsage: /mail read|send|clear"));
            return true;
        }
        // The subcommand is case-insensitive; only read, send and clear are recognised.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "read" -> mailRead(player);
            case "send" -> mailSend(sender, args);
            case "clear" -> {
                plugin.service().clearMail(player.getUniqueId());
                sender.sendMessage(msg("&aMail cleared."));
                yield true;
            }
            default -> {
                sender.sendMessage(msg("&cUsage: /mail read|send|clear"));
                yield true;
            }
        };
    }

    private boolean mailRead(Player player) {
        List<MailRecord> mail = plugin.service().mail(player.getUniqueId());
        if (mail.isEmpty()) {
            player.sendMessage(msg("&7No mail."));
            return true;
        }
        for (MailRecord record : mail) {
            player.sendMessage(LEGACY_COMPONENTS.deserialize(msg("&eMail from " + record.senderName() + ": &f")).append(Component.text(record.message(), NamedTextColor.WHITE)));
            // Each shown mail is marked read, and one save after the loop stores all the changes.
            record.markRead();
        }
        plugin.service().save();
        return true;
    }

    private boolean mailSend(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(msg("&cUsage: /mail send <player> <message>"));
            return true;
        }
        // The recipient only has to be a known profile, so mail can be sent to a player who is
        // offline.
        Optional<PlayerProfile> target = plugin.service().profile(args[1]);
        if (target.isEmpty()) {
            sender.sendMessage(msg("&cKnown player not found."));
            return true;
        }
        // The message is everything after the recipient name, joined with single spaces.
        plugin.service().sendMail(sender, target.orElseThrow().uuid(), join(args, 2));
        sender.sendMessage(msg("&aMail sent."));
        return true;
    }

    private boolean broadcast(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.broadcast")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /broadcast <message>"));
            return true;
        }
        // Unlike player messages, broadcast text goes through colour formatting, so senders can
        // use colour codes.
        Bukkit.broadcast(LEGACY_COMPONENTS.deserialize(MessageFormatter.colour("&6[Broadcast] &f" + join(args, 0))));
        plugin.service().audit(sender, "broadcast", "server", join(args, 0));
        plugin.service().save();
        return true;
    }

    private boolean motd(CommandSender sender) {
        // These are shown without any permission check, line by line through the configured
        // formatter.
        for (String line : plugin.settings().messages().motd()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), line));
        }
        return true;
    }

    private boolean rules(CommandSender sender) {
        for (String line : plugin.settings().messages().rules()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), line));
        }
        return true;
    }

    private boolean afk(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.afk")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            sender.sendMessage(msg(plugin.service().toggleAfk(player) ? "&7You are now AFK." : "&aYou are no longer AFK."));
        }
        return true;
    }

    private boolean nick(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.nick")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // No argument or "off" gives an empty nickname, which the service receives to clear it.
        String nickname = args.length == 0 || args[0].equalsIgnoreCase("off") ? "" : args[0];
        plugin.service().setNickname(player, nickname);
        sender.sendMessage(msg(nickname.isBlank() ? "&aNickname cleared." : "&aNickname set to " + nickname + "."));
        return true;
    }

    private boolean realName(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.realname")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /realname <nickname>"));
            return true;
        }
        // The lookup goes from nickname to the real profile, the reverse of nick.
        sender.sendMessage(msg(plugin.service().realName(args[0]).map(profile -> "&e" + args[0] + " is " + profile.name() + ".").orElse("&cNo player found for that nickname.")));
        return true;
    }

    private boolean seen(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.seen")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /seen <player>"));
            return true;
        }
        // Time since last seen is the current clock minus the stored timestamp, printed by
        // DurationParser; for example 90,000 ms before now is described as 90 seconds ago in
        // whatever words describeMillis uses.
        sender.sendMessage(msg(plugin.service().profile(args[0]).map(profile -> "&e" + profile.name() + " last seen " + DurationParser.describeMillis(System.currentTimeMillis() - profile.lastSeenMillis()) + " ago.").orElse("&cKnown player not found.")));
        return true;
    }

    private boolean near(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.near")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // The radius defaults to 100 blocks, also when the argument does not parse.
        double radius = args.length == 0 ? 100 : parseDouble(args[0], 100);
        // Only players in the sender's own world are checked, and vanished players are shown only
        // to senders with the vanish-see permission.
        List<String> names = player.getWorld().getPlayers().stream()
                .filter(candidate -> !candidate.equals(player))
                .filter(candidate -> !plugin.service().isVanished(candidate.getUniqueId()) || plugin.service().hasPermission(sender, "commandfoundry.vanish.see"))
                .filter(candidate -> candidate.getLocation().distanceSquared(player.getLocation()) <= radius * radius)
                .map(Player::getName)
                .toList();
        sender.sendMessage(msg(names.isEmpty() ? "&7No nearby players." : "&eNearby: &f" + String.join(", ", names)));
        return true;
    }

    private boolean vanish(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.vanish")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            sender.sendMessage(msg(plugin.service().toggleVanish(player) ? "&aVanish enabled." : "&eVanish disabled."));
        }
        return true;
    }

    private boolean invsee(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.invsee")) {
            return true;
        }
        Player player = requirePlayer(sender);
        Player target = target(args, 0);
        if (player == null || target == null) {
            sender.sendMessage(msg("&cUsage: /invsee <player>"));
            return true;
        }
        // The target's own inventory object is opened, and the viewing is written to the audit
        // log.
        player.openInventory(target.getInventory());
        plugin.service().audit(sender, "invsee", target.getName(), "opened inventory");
        return true;
    }

    private boolean enderChest(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.enderchest")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // With no argument the sender's own ender chest is opened; a name opens that player's
        // instead.
        Player target = args.length == 0 ? player : target(args, 0);
        if (target == null) {
            sender.sendMessage(msg("&cPlayer not found."));
            return true;
        }
        player.openInventory(target.getEnderChest());
        plugin.service().audit(sender, "enderchest", target.getName(), "opened ender chest");
        return true;
    }

    private boolean fly(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.fly")) {
            return true;
        }
        // targetOrSelf uses the named player, or the sender when no name is given, and sends its
        // own error when the name is not found.
        Player target = targetOrSelf(sender, args);
        if (target != null) {
            // The service returns the new flight state, which picks the reply.
            sender.sendMessage(msg(plugin.service().toggleFlight(target) ? "&aFlight enabled for " + target.getName() + "." : "&eFlight disabled for " + target.getName() + "."));
        }
        return true;
    }

    private boolean god(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.god")) {
            return true;
        }
        Player target = targetOrSelf(sender, args);
        if (target != null) {
            sender.sendMessage(msg(plugin.service().toggleGod(target) ? "&aGod enabled for " + target.getName() + "." : "&eGod disabled for " + target.getName() + "."));
        }
        return true;
    }

    private boolean heal(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.heal")) {
            return true;
        }
        Player target = targetOrSelf(sender, args);
        if (target != null) {
            AttributeInstance maxHealth = target.getAttribute(Attribute.MAX_HEALTH);
            // Health is set to the max-health attribute value, or 20 when the attribute is
            // missing, and burning is stopped.
            target.setHealth(maxHealth == null ? 20 : maxHealth.getValue());
            target.setFireTicks(0);
            sender.sendMessage(msg("&aHealed " + target.getName() + "."));
        }
        return true;
    }

    private boolean feed(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.feed")) {
            return true;
        }
        Player target = targetOrSelf(sender, args);
        if (target != null) {
            // Both hunger and saturation are set to 20.
            target.setFoodLevel(20);
            target.setSaturation(20f);
            sender.sendMessage(msg("&aFed " + target.getName() + "."));
        }
        return true;
    }

    private boolean repair(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.repair")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        boolean all = args.length > 0 && args[0].equalsIgnoreCase("all");
        // "all" covers every slot from getContents, including armour and off-hand; otherwise only
        // the main-hand item is tried.
        List<ItemStack> items = all ? Arrays.asList(player.getInventory().getContents()) : List.of(player.getInventory().getItemInMainHand());
        int repaired = 0;
        for (ItemStack item : items) {
            // The item overload returns true only when something was damaged and got fixed, so the
            // count excludes intact items.
            if (repair(item)) {
                repaired++;
            }
        }
        sender.sendMessage(msg("&aRepaired " + repaired + " item(s)."));
        return true;
    }

    private boolean hat(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.hat")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR) {
            sender.sendMessage(msg("&cHold an item first."));
            return true;
        }
        ItemStack helmet = player.getInventory().getHelmet();
        // The whole held stack becomes the helmet and the old helmet, or air, goes to the hand, so
        // the two swap places.
        player.getInventory().setHelmet(hand.clone());
        player.getInventory().setItemInMainHand(helmet == null ? new ItemStack(Material.AIR) : helmet);
        sender.sendMessage(msg("&aHat equipped."));
        return true;
    }

    private boolean workbench(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.workbench")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            // Unlike openMenu, this and anvil are not gated by the workstations module.
            player.openInventory(MenuType.CRAFTING.create(player, Component.text("Workbench")));
        }
        return true;
    }

    private boolean anvil(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.anvil")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            player.openInventory(MenuType.ANVIL.create(player, Component.text("Anvil")));
        }
        return true;
    }

    private boolean trash(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.trash")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            // A six-row, 54-slot inventory is created fresh and not kept anywhere, so items left
            // in it are not returned when it closes.
            Inventory inventory = Bukkit.createInventory(player, 54, Component.text("Trash"));
            player.openInventory(inventory);
        }
        return true;
    }

    /**
     * Shared by the workstation commands: each passes its own permission, menu type and title, and
     * all of them depend on the workstations module.
     */
    private boolean openMenu(CommandSender sender, String permission, MenuType menuType, String title) {
        if (!module(sender, plugin.settings().modules().workstations(), "workstations") || !plugin.service().require(sender, permission)) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            player.openInventory(menuType.create(player, Component.text(title)));
        }
        return true;
    }

    private boolean broadcastWorld(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.broadcastworld")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /broadcastworld [world] <message>"));
            return true;
        }
        int messageStart = 0;
        // Players default to their own world; the console has none until a world is named.
        World world = sender instanceof Player player ? player.getWorld() : null;
        // The first word is a world only when more text follows and a world by that name exists.
        // "/broadcastworld nether hi" sends "hi" to nether, while "/broadcastworld nether" alone
        // sends the word "nether" to the sender's world.
        if (args.length > 1 && Bukkit.getWorld(args[0]) != null) {
            world = Bukkit.getWorld(args[0]);
            messageStart = 1;
        }
        if (world == null) {
            sender.sendMessage(msg("&cConsole usage: /broadcastworld <world> <message>"));
            return true;
        }
        String raw = join(args, messageStart);
        world.getPlayers().forEach(player -> player.sendMessage(LEGACY_COMPONENTS.deserialize(MessageFormatter.colour("&6[World] &f" + raw))));
        plugin.service().audit(sender, "broadcast-world", world.getName(), raw);
        plugin.service().save();
        sender.sendMessage(msg("&aBroadcast sent to " + world.getName() + "."));
        return true;
    }

    private boolean clearInventory(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().itemCommands(), "item commands") || !plugin.service().require(sender, "commandfoundry.clearinventory")) {
            return true;
        }
        // A name clears that player's inventory; with no name the sender must be a player.
        Player target = args.length > 0 ? target(args, 0) : requirePlayer(sender);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /clearinventory [player]"));
            return true;
        }
        target.getInventory().clear();
        plugin.service().audit(sender, "clearinventory", target.getName(), "inventory cleared");
        plugin.service().save();
        sender.sendMessage(msg("&aCleared inventory for " + target.getName() + "."));
        return true;
    }

    private boolean compass(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.compass")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            // The cardinal direction comes from cardinal(yaw), and the yaw is shown rounded to a
            // whole degree.
            sender.sendMessage(msg("&eFacing: &f" + cardinal(player.getLocation().getYaw()) + " &7(yaw " + Math.round(player.getLocation().getYaw()) + ")"));
        }
        return true;
    }

    private boolean condense(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().itemCommands(), "item commands") || !plugin.service().require(sender, "commandfoundry.condense")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        ItemStack[] contents = player.getInventory().getStorageContents();
        Map<Material, Integer> counts = new HashMap<>();
        for (int index = 0; index < contents.length; index++) {
            ItemStack item = contents[index];
            // Empty slots, materials with no rule and items that carry meta are skipped, so named
            // or enchanted items are never merged.
            if (item == null || !CONDENSE_RULES.containsKey(item.getType()) || item.hasItemMeta()) {
                continue;
            }
            // Amounts are summed per material across all storage slots, and each counted slot is
            // emptied in the array.
            counts.merge(item.getType(), item.getAmount(), Integer::sum);
            contents[index] = null;
        }
        // The emptied slots are written back before the outputs are added, so the outputs are not
        // overwritten.
        player.getInventory().setStorageContents(contents);
        int created = 0;
        for (Map.Entry<Material, Integer> entry : counts.entrySet()) {
            CondenseRule rule = CONDENSE_RULES.get(entry.getKey());
            // For 20 iron nuggets this gives 2 ingots and 2 nuggets returned; for 10 quartz with
            // ratio 4 it gives 2 blocks and 2 quartz. Outputs are not condensed again in the same
            // call.
            int output = entry.getValue() / rule.ratio();
            int remainder = entry.getValue() % rule.ratio();
            if (output > 0) {
                addOrDrop(player, new ItemStack(rule.output(), output));
                created += output;
            }
            if (remainder > 0) {
                addOrDrop(player, new ItemStack(entry.getKey(), remainder));
            }
        }
        // created counts output blocks or ingots only, not the returned remainders.
        sender.sendMessage(msg("&aCondensed inventory into " + created + " item(s)."));
        return true;
    }

    private boolean customText(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.customtext")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /customtext <key>"));
            return true;
        }
        // Keys are read from the live config under messages.custom-text, so "/customtext discord"
        // reads messages.custom-text.discord.
        List<String> lines = plugin.getConfig().getStringList("messages.custom-text." + args[0]);
        if (lines.isEmpty()) {
            sender.sendMessage(msg("&cNo custom text found for '" + args[0] + "'."));
            return true;
        }
        for (String line : lines) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), line));
        }
        return true;
    }

    private boolean deleteJail(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.jail")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /deljail <name>"));
            return true;
        }
        // The service returns whether a jail by that name existed.
        sender.sendMessage(msg(plugin.service().deleteJail(sender, args[0]) ? "&aJail deleted." : "&cJail not found."));
        return true;
    }

    private boolean depth(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.depth")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            // Depth is counted from the world's minimum build height: standing at y = -10 in a
            // world whose minimum is -64 gives 54.
            int depth = player.getLocation().getBlockY() - player.getWorld().getMinHeight();
            sender.sendMessage(msg("&eDepth above world minimum: &f" + depth));
        }
        return true;
    }

    private boolean extinguish(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.ext")) {
            return true;
        }
        // A name picks the target; with no name the sender must be a player.
        Player target = args.length > 0 ? target(args, 0) : requirePlayer(sender);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /ext [player]"));
            return true;
        }
        // Setting fire ticks to 0 stops burning at once.
        target.setFireTicks(0);
        sender.sendMessage(msg("&aExtinguished " + target.getName() + "."));
        return true;
    }

    private boolean firework(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.firework")) {
            return true;
        }
        Player target = args.length > 0 ? target(args, 0) : requirePlayer(sender);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /firework [player]"));
            return true;
        }
        // The firework is spawned at the target's feet with a fixed large-ball effect in aqua and
        // lime fading to white.
        Firework firework = target.getWorld().spawn(target.getLocation(), Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder().withColor(Color.AQUA, Color.LIME).withFade(Color.WHITE).with(FireworkEffect.Type.BALL_LARGE).trail(true).build());
        meta.setPower(1);
        firework.setFireworkMeta(meta);
        sender.sendMessage(msg("&aLaunched firework for " + target.getName() + "."));
        return true;
    }

    private boolean gc(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.gc")) {
            return true;
        }
        Runtime runtime = Runtime.getRuntime();
        // 1048576 is the number of bytes in a mebibyte, so both figures are in MB.
        long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxMb = runtime.maxMemory() / 1048576L;
        double[] tps = Bukkit.getTPS();
        // Only the first figure of Paper's TPS array is shown, with two decimals in a fixed
        // locale.
        sender.sendMessage(msg("&eServer: &fplayers=" + Bukkit.getOnlinePlayers().size() + " worlds=" + Bukkit.getWorlds().size()
                + " memory=" + usedMb + "/" + maxMb + "MB tps=" + String.format(Locale.ROOT, "%.2f", tps[0])));
        return true;
    }

    private boolean getPosition(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.getpos")) {
            return true;
        }
        Player target = args.length > 0 ? target(args, 0) : requirePlayer(sender);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /getpos [player]"));
            return true;
        }
        sender.sendMessage(msg("&e" + target.getName() + ": &f" + locationLabel(target.getLocation())));
        return true;
    }

    private boolean helpOp(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.helpop")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /helpop <message>"));
            return true;
        }
        // The text is redacted before it is shown to staff, written to the server log or audited.
        String text = SensitiveTextRedactor.redact(join(args, 0));
        int receivers = 0;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // Staff are online players with the receive permission; the count tells the sender how
            // many got it.
            if (plugin.service().hasPermission(viewer, "commandfoundry.helpop.receive")) {
                viewer.sendMessage(msg("&c[HelpOp] &7" + sender.getName() + ": &f" + text));
                receivers++;
            }
        }
        plugin.getLogger().info("[HelpOp] " + sender.getName() + ": " + text);
        plugin.service().audit(sender, "helpop", "staff", text);
        plugin.service().save();
        sender.sendMessage(msg("&aHelp request sent to " + receivers + " staff member(s)."));
        return true;
    }

    private boolean info(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.info")) {
            return true;
        }
        // With no argument the general info lines are shown; an argument reads the same
        // custom-text section /customtext uses.
        String path = args.length == 0 ? "messages.info" : "messages.custom-text." + args[0];
        List<String> lines = plugin.getConfig().getStringList(path);
        if (lines.isEmpty()) {
            sender.sendMessage(msg("&cNo info text configured."));
            return true;
        }
        for (String line : lines) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), line));
        }
        return true;
    }

    private boolean itemDb(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().itemCommands(), "item commands") || !plugin.service().require(sender, "commandfoundry.itemdb")) {
            return true;
        }
        Material material = null;
        // A typed name is looked up in the material registry; with no argument the held item's
        // material is used.
        if (args.length > 0) {
            material = material(args[0]).orElse(null);
        } else {
            Player player = requirePlayer(sender);
            material = player == null ? null : player.getInventory().getItemInMainHand().getType();
        }
        // Air is treated like an unknown material, so an empty hand gets the same reply.
        if (material == null || material == Material.AIR) {
            sender.sendMessage(msg("&cHold an item or provide a material name."));
            return true;
        }
        sender.sendMessage(msg("&eItem: &f" + material.key().asString() + " &7maxStack=" + material.getMaxStackSize()));
        return true;
    }

    private boolean jailedPlayers(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.jail")) {
            return true;
        }
        // Every stored profile is checked, so offline jailed players are listed too, each shown as
        // "name(jail)".
        List<String> jailed = plugin.service().data().players().values().stream()
                .filter(profile -> !profile.jailName().isBlank())
                .map(profile -> profile.name() + "(" + profile.jailName() + ")")
                .toList();
        sender.sendMessage(msg(jailed.isEmpty() ? "&7No jailed players." : "&eJailed: &f" + String.join(", ", jailed)));
        return true;
    }

    private boolean jump(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, "commandfoundry.jump")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // The player's line of sight is traced up to 128 blocks to find a solid block.
        Block targetBlock = player.getTargetBlockExact(128);
        if (targetBlock == null) {
            sender.sendMessage(msg("&cNo target block in range."));
            return true;
        }
        // The rough landing point is the centre of the block's top face before the safe search.
        Location rough = targetBlock.getLocation().add(0.5, 1.0, 0.5);
        Optional<Location> safe = SafeLocationFinder.safeNear(rough, plugin.settings().teleports().safeLandingScanRadius());
        if (safe.isEmpty()) {
            sender.sendMessage(msg("&cNo safe jump location found."));
            return true;
        }
        // directTeleport records /back, audits and saves, like the other staff teleports.
        directTeleport(sender, player, safe.orElseThrow(), "jump");
        return true;
    }

    private boolean kitReset(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.kit.admin")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /kitreset <player> [kit|all]"));
            return true;
        }
        Optional<PlayerProfile> profile = plugin.service().profile(args[0]);
        if (profile.isEmpty()) {
            sender.sendMessage(msg("&cKnown player not found."));
            return true;
        }
        // With no kit argument every cooldown for that player is cleared; the service returns how
        // many were removed.
        int removed = plugin.service().resetKitCooldown(profile.orElseThrow().uuid(), args.length > 1 ? args[1] : "all");
        plugin.service().audit(sender, "kit-reset", profile.orElseThrow().name(), args.length > 1 ? args[1] : "all");
        plugin.service().save();
        sender.sendMessage(msg("&aReset " + removed + " kit cooldown(s)."));
        return true;
    }

    private boolean more(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().itemCommands(), "item commands") || !plugin.service().require(sender, "commandfoundry.more")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR) {
            sender.sendMessage(msg("&cHold an item first."));
            return true;
        }
        // The held stack is filled to its material's max stack size; unstackable items stay at 1.
        item.setAmount(item.getMaxStackSize());
        sender.sendMessage(msg("&aStack filled."));
        return true;
    }

    private boolean playTime(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.playtime")) {
            return true;
        }
        Player target = args.length > 0 ? target(args, 0) : requirePlayer(sender);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /playtime [player]"));
            return true;
        }
        // This statistic is counted in ticks despite its name; at 50 ms per tick, 72,000 ticks is
        // 3,600,000 ms, one hour.
        int ticks = target.getStatistic(Statistic.PLAY_ONE_MINUTE);
        sender.sendMessage(msg("&ePlaytime for " + target.getName() + ": &f" + DurationParser.describeMillis(ticks * 50L)));
        return true;
    }

    private boolean personalTime(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().worldTools(), "world tools") || !plugin.service().require(sender, "commandfoundry.ptime")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /ptime <reset|day|night|ticks> [player]"));
            return true;
        }
        // The player argument is second; an unknown name returns without a reply.
        Player target = args.length > 1 ? target(args, 1) : requirePlayer(sender);
        if (target == null) {
            return true;
        }
        if (args[0].equalsIgnoreCase("reset")) {
            plugin.service().resetPlayerTime(target);
            sender.sendMessage(msg("&aPersonal time reset for " + target.getName() + "."));
            return true;
        }
        // Words map to fixed times (day 1,000, noon 6,000, night 13,000, midnight 18,000); numbers
        // are used as ticks; anything else keeps the world's current time.
        long ticks = timeTicks(args[0], target.getWorld().getTime());
        plugin.service().setPlayerTime(target, ticks);
        sender.sendMessage(msg("&aPersonal time set for " + target.getName() + "."));
        return true;
    }

    private boolean personalWeather(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().worldTools(), "world tools") || !plugin.service().require(sender, "commandfoundry.pweather")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /pweather <clear|rain|reset> [player]"));
            return true;
        }
        Player target = args.length > 1 ? target(args, 1) : requirePlayer(sender);
        if (target == null) {
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "clear" -> plugin.service().setPlayerWeather(target, WeatherType.CLEAR);
            // Bukkit's personal weather only has clear and downfall, so "thunder" is treated as
            // rain.
            case "rain", "downfall", "thunder" -> plugin.service().setPlayerWeather(target, WeatherType.DOWNFALL);
            case "reset" -> plugin.service().resetPlayerWeather(target);
            default -> {
                sender.sendMessage(msg("&cUsage: /pweather <clear|rain|reset> [player]"));
                return true;
            }
        }
        sender.sendMessage(msg("&aPersonal weather updated for " + target.getName() + "."));
        return true;
    }

    private boolean renameHome(CommandSender sender, String[] args) {
        // Renaming uses the same permission as setting a home.
        if (!plugin.service().require(sender, "commandfoundry.home.set")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null || args.length < 2) {
            sender.sendMessage(msg("&cUsage: /renamehome <old> <new>"));
            return true;
        }
        send(sender, plugin.service().renameHome(player, args[0], args[1]));
        return true;
    }

    private boolean rest(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.rest")) {
            return true;
        }
        Player target = args.length > 0 ? target(args, 0) : requirePlayer(sender);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /rest [player]"));
            return true;
        }
        // Resetting the time-since-rest statistic restarts the count the game uses for phantom
        // spawning.
        target.setStatistic(Statistic.TIME_SINCE_REST, 0);
        sender.sendMessage(msg("&aRest timer reset for " + target.getName() + "."));
        return true;
    }

    private boolean replyToggle(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.rtoggle")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            sender.sendMessage(msg(plugin.service().toggleMessagesEnabled(player) ? "&aPrivate messages enabled." : "&ePrivate messages disabled."));
        }
        return true;
    }

    private boolean showKit(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.kit.list")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /showkit <kit>"));
            return true;
        }
        Optional<KitRecord> kit = plugin.service().kit(args[0]);
        if (kit.isEmpty()) {
            sender.sendMessage(msg("&cKit not found."));
            return true;
        }
        KitRecord record = kit.orElseThrow();
        // Shows counts and the cooldown only, not the item contents.
        sender.sendMessage(msg("&eKit " + record.name() + ": &fitems=" + record.itemPayloads().size() + " commands=" + record.commands().size()
                + " cooldown=" + DurationParser.describeMillis(record.cooldownMillis())));
        return true;
    }

    private boolean skull(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().itemCommands(), "item commands") || !plugin.service().require(sender, "commandfoundry.skull")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null || args.length == 0) {
            sender.sendMessage(msg("&cUsage: /skull <player>"));
            return true;
        }
        // The head is made for whatever name is typed, whether or not that player has joined, and
        // goes to the inventory or the floor.
        OfflinePlayer owner = Bukkit.getOfflinePlayer(args[0]);
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = skull.getItemMeta();
        if (meta instanceof SkullMeta skullMeta) {
            skullMeta.setOwningPlayer(owner);
            skull.setItemMeta(skullMeta);
        }
        addOrDrop(player, skull);
        sender.sendMessage(msg("&aPlayer head created for " + args[0] + "."));
        return true;
    }

    private boolean suicide(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.suicide")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            // Setting health to 0 kills through the normal death path, and the act is audited.
            player.setHealth(0);
            plugin.service().audit(sender, "suicide", player.getName(), "self-kill");
            plugin.service().save();
        }
        return true;
    }

    private boolean thunder(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().worldTools(), "world tools") || !plugin.service().require(sender, "commandfoundry.thunder")) {
            return true;
        }
        // The console changes the first loaded world; players change their own world.
        World world = sender instanceof Player player ? player.getWorld() : Bukkit.getWorlds().getFirst();
        // No argument or on, true, start or thunder turns both storm and thunder on; any other
        // word turns both off.
        boolean enabled = args.length == 0 || List.of("on", "true", "start", "thunder").contains(args[0].toLowerCase(Locale.ROOT));
        world.setStorm(enabled);
        world.setThundering(enabled);
        if (args.length > 1) {
            // The duration is in seconds, turned into ticks at 20 per second; the default 600
            // gives 12,000 ticks. parseInt raises 0 or less to 1.
            world.setWeatherDuration(parseInt(args[1], 600) * 20);
            world.setThunderDuration(parseInt(args[1], 600) * 20);
        }
        sender.sendMessage(msg(enabled ? "&aThunder enabled." : "&eThunder disabled."));
        return true;
    }

    private boolean top(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, "commandfoundry.top")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        Location current = player.getLocation();
        // One above the highest block in the player's column, keeping the exact x, z and facing.
        int y = current.getWorld().getHighestBlockYAt(current) + 1;
        Location target = new Location(current.getWorld(), current.getX(), y, current.getZ(), current.getYaw(), current.getPitch());
        directTeleport(sender, player, target, "top");
        return true;
    }

    private boolean teleportAskAll(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, "commandfoundry.tpaall")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        int sent = 0;
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target.equals(player) || !plugin.service().teleportRequestsEnabled(target)) {
                continue;
            }
            // These are tpahere-style requests, so accepting moves each target to the sender. The
            // service's result is not read here, so sent counts every player asked.
            plugin.service().requestTeleport(player, target, true);
            target.sendMessage(msg("&e" + player.getName() + " requested everyone teleport to them. Use /tpaccept or /tpdeny."));
            sent++;
        }
        sender.sendMessage(msg("&aSent " + sent + " teleport request(s)."));
        return true;
    }

    private boolean teleportAll(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, "commandfoundry.tpall")) {
            return true;
        }
        // A name picks the gathering point; with no name it is the sender.
        Player destination = args.length > 0 ? target(args, 0) : requirePlayer(sender);
        if (destination == null) {
            sender.sendMessage(msg("&cUsage: /tpall [target]"));
            return true;
        }
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each player is teleported, audited and saved one by one, and only successful
            // teleports are counted.
            if (!player.equals(destination) && directTeleport(sender, player, destination.getLocation(), "tpall")) {
                count++;
            }
        }
        sender.sendMessage(msg("&aTeleported " + count + " player(s)."));
        return true;
    }

    private boolean teleportAuto(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, "commandfoundry.tpauto")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            // The service returns the new auto-accept state, which teleportRequest reads for
            // incoming requests.
            sender.sendMessage(msg(plugin.service().toggleTeleportAutoAccept(player) ? "&aTeleport auto-accept enabled." : "&eTeleport auto-accept disabled."));
        }
        return true;
    }

    private boolean teleportHere(CommandSender sender, String[] args, boolean override) {
        // tphere and tpohere share this; the override variant needs the override permission.
        String permission = override ? "commandfoundry.tp.override" : "commandfoundry.tphere";
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, permission)) {
            return true;
        }
        Player player = requirePlayer(sender);
        Player target = target(args, 0);
        if (player == null || target == null) {
            sender.sendMessage(msg(override ? "&cUsage: /tpohere <player>" : "&cUsage: /tphere <player>"));
            return true;
        }
        // The target moves to the sender's current location, recorded for /back like other staff
        // teleports.
        if (directTeleport(sender, target, player.getLocation(), override ? "tpohere" : "tphere")) {
            sender.sendMessage(msg("&aTeleported " + target.getName() + " to you."));
        }
        return true;
    }

    private boolean teleportOverride(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, "commandfoundry.tp.override")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /tpo <target>|<player> <target>"));
            return true;
        }
        // One argument moves the sender to that player; two move the first player to the second.
        Player player = args.length > 1 ? target(args, 0) : requirePlayer(sender);
        Player destination = args.length > 1 ? target(args, 1) : target(args, 0);
        if (player == null || destination == null) {
            sender.sendMessage(msg("&cPlayer not found."));
            return true;
        }
        if (directTeleport(sender, player, destination.getLocation(), "tpo")) {
            sender.sendMessage(msg("&aTeleported " + player.getName() + " to " + destination.getName() + "."));
        }
        return true;
    }

    private boolean teleportOffline(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, "commandfoundry.tpoffline")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /tpoffline <known-player> [player]"));
            return true;
        }
        Optional<PlayerProfile> profile = plugin.service().profile(args[0]);
        Player target = args.length > 1 ? target(args, 1) : requirePlayer(sender);
        // A profile with no stored logout location is refused before toLocation is called.
        if (profile.isEmpty() || target == null || profile.orElseThrow().lastLocation() == null) {
            sender.sendMessage(msg("&cNo stored logout location for that player."));
            return true;
        }
        Optional<Location> location = profile.orElseThrow().lastLocation().toLocation();
        // An empty result means the stored point could not be turned into a Location, reported as
        // an unloaded world.
        if (location.isEmpty()) {
            sender.sendMessage(msg("&cStored logout world is not loaded."));
            return true;
        }
        directTeleport(sender, target, location.orElseThrow(), "tpoffline");
        return true;
    }

    private boolean teleportPosition(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, "commandfoundry.tppos")) {
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(msg("&cUsage: /tppos <x> <y> <z> [world] [player]"));
            return true;
        }
        // The optional world is the fourth argument and the optional player the fifth; without a
        // world the target's own is used.
        Player target = args.length > 4 ? target(args, 4) : requirePlayer(sender);
        World world = args.length > 3 ? Bukkit.getWorld(args[3]) : target == null ? null : target.getWorld();
        if (target == null || world == null) {
            sender.sendMessage(msg("&cTarget player or world not found."));
            return true;
        }
        // A coordinate that does not parse, such as "~", keeps the target's current value, and x
        // and z are clamped to ±30,000,000.
        double x = boundedCoordinate(args[0], target.getLocation().getX());
        // y is clamped between the world's build limits: "/tppos ~ 500 ~" in a world whose max
        // height is 320 lands at y = 320.
        double y = Math.max(world.getMinHeight(), Math.min(world.getMaxHeight(), parseDouble(args[1], target.getLocation().getY())));
        double z = boundedCoordinate(args[2], target.getLocation().getZ());
        directTeleport(sender, target, new Location(world, x, y, z, target.getLocation().getYaw(), target.getLocation().getPitch()), "tppos");
        return true;
    }

    private boolean teleportToggle(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, "commandfoundry.tptoggle")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player != null) {
            sender.sendMessage(msg(plugin.service().toggleTeleportRequests(player) ? "&aTeleport requests enabled." : "&eTeleport requests disabled."));
        }
        return true;
    }

    private boolean tree(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().worldTools(), "world tools") || !plugin.service().require(sender, "commandfoundry.tree")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        Block block = player.getTargetBlockExact(64);
        // A tree grows on top of the looked-at block within 64 blocks, or at the player's feet if
        // none is found.
        Location location = block == null ? player.getLocation() : block.getLocation().add(0, 1, 0);
        // "big" asks for the big tree shape; anything else grows the normal tree.
        TreeType type = args.length > 0 && args[0].equalsIgnoreCase("big") ? TreeType.BIG_TREE : TreeType.TREE;
        // generateTree reports false when the tree cannot be placed, and then nothing is audited.
        if (!player.getWorld().generateTree(location, ThreadLocalRandom.current(), type)) {
            sender.sendMessage(msg("&cCould not grow a tree there."));
            return true;
        }
        plugin.service().audit(sender, "tree", player.getWorld().getName(), locationLabel(location));
        plugin.service().save();
        sender.sendMessage(msg("&aTree generated."));
        return true;
    }

    private boolean unbanIp(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.unbanip")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /unbanip <address>"));
            return true;
        }
        // The vanilla pardon-ip command runs as the console with the typed text.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "minecraft:pardon-ip " + args[0]);
        plugin.service().audit(sender, "unbanip", args[0], "pardon-ip");
        plugin.service().save();
        sender.sendMessage(msg("&aIP pardon command dispatched."));
        return true;
    }

    private boolean unlimited(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().itemCommands(), "item commands") || !plugin.service().require(sender, "commandfoundry.unlimited")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        Material material = player.getInventory().getItemInMainHand().getType();
        if (material == Material.AIR) {
            sender.sendMessage(msg("&cHold an item first."));
            return true;
        }
        // The service records unlimited per material and returns the new state.
        boolean enabled = plugin.service().toggleUnlimited(player, material);
        sender.sendMessage(msg(enabled ? "&aUnlimited enabled for " + material.key().asString() + "." : "&eUnlimited disabled for " + material.key().asString() + "."));
        return true;
    }

    private boolean warpInfo(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.warp.list")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /warpinfo <warp>"));
            return true;
        }
        // Any warp can be inspected here, whatever permission it carries, and its permission is
        // printed when set.
        Optional<WarpRecord> warp = plugin.service().warp(args[0]);
        if (warp.isEmpty()) {
            sender.sendMessage(msg("&cWarp not found."));
            return true;
        }
        WarpRecord record = warp.orElseThrow();
        sender.sendMessage(msg("&eWarp " + record.name() + ": &f" + record.location().compact()
                + (record.permission().isBlank() ? "" : " permission=" + record.permission())));
        return true;
    }

    private boolean whoIs(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.whois")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /whois <player>"));
            return true;
        }
        Optional<PlayerProfile> profile = plugin.service().profile(args[0]);
        if (profile.isEmpty()) {
            sender.sendMessage(msg("&cKnown player not found."));
            return true;
        }
        PlayerProfile value = profile.orElseThrow();
        Player online = Bukkit.getPlayer(value.uuid());
        // The time since last seen is clamped at 0 so a timestamp ahead of the clock does not
        // print a negative time.
        sender.sendMessage(msg("&e" + value.name() + ": &fuuid=" + value.uuid() + " online=" + (online != null)
                + " lastSeen=" + DurationParser.describeMillis(Math.max(0, System.currentTimeMillis() - value.lastSeenMillis())) + " ago"
                + (value.nickname().isBlank() ? "" : " nick=" + value.nickname())
                + (value.jailName().isBlank() ? "" : " jail=" + value.jailName())));
        return true;
    }

    private boolean world(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().teleportExtras(), "teleport extras") || !plugin.service().require(sender, "commandfoundry.world")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(msg("&cUsage: /world <world> [player]"));
            return true;
        }
        World world = Bukkit.getWorld(args[0]);
        Player target = args.length > 1 ? target(args, 1) : requirePlayer(sender);
        if (world == null || target == null) {
            sender.sendMessage(msg("&cWorld or player not found."));
            return true;
        }
        // The target goes to the world's spawn point through directTeleport.
        directTeleport(sender, target, world.getSpawnLocation(), "world");
        return true;
    }

    private boolean punish(CommandSender sender, String[] args, PunishmentType type) {
        // Mute and freeze share this handler, picking the permission by type.
        String permission = type == PunishmentType.MUTE ? "commandfoundry.mute" : "commandfoundry.freeze";
        if (!plugin.service().require(sender, permission)) {
            return true;
        }
        Player target = target(args, 0);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /" + type.name().toLowerCase(Locale.ROOT) + " <player> [duration] [reason]"));
            return true;
        }
        // Arguments after the name are parsed as an optional duration followed by a reason.
        DurationAndReason parsed = durationAndReason(args, 1);
        plugin.service().punish(sender, target, type, parsed.durationMillis(), parsed.reason());
        sender.sendMessage(msg("&a" + type.name().toLowerCase(Locale.ROOT) + " applied to " + target.getName() + "."));
        return true;
    }

    private boolean warn(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.warn")) {
            return true;
        }
        Player target = target(args, 0);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /warn <player> [reason]"));
            return true;
        }
        String reason = args.length > 1 ? join(args, 1) : "No reason specified.";
        // A warning is stored with duration 0, and the reason is shown to the target.
        plugin.service().punish(sender, target, PunishmentType.WARN, 0, reason);
        target.sendMessage(msg("&cWarning: " + reason));
        sender.sendMessage(msg("&aWarned " + target.getName() + "."));
        return true;
    }

    private boolean jail(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.jail")) {
            return true;
        }
        Player target = target(args, 0);
        // Both a player and a jail name are required.
        if (target == null || args.length < 2) {
            sender.sendMessage(msg("&cUsage: /jail <player> <jail> [duration] [reason]"));
            return true;
        }
        Optional<JailRecord> jail = plugin.service().jail(args[1]);
        if (jail.isEmpty()) {
            sender.sendMessage(msg("&cJail not found. Use /cf setjail <name>."));
            return true;
        }
        // Duration and reason start after the jail name: "/jail Alex cell 10m griefing" gives 10m
        // and "griefing".
        DurationAndReason parsed = durationAndReason(args, 2);
        plugin.service().jail(sender, target, jail.orElseThrow(), parsed.durationMillis(), parsed.reason());
        // The target is moved only when the jail's location resolves; the jailing is recorded
        // either way.
        jail.orElseThrow().location().toLocation().ifPresent(target::teleport);
        sender.sendMessage(msg("&aJailed " + target.getName() + "."));
        return true;
    }

    private boolean unjail(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.unjail")) {
            return true;
        }
        Player target = target(args, 0);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /unjail <player>"));
            return true;
        }
        plugin.service().unjail(target);
        sender.sendMessage(msg("&aReleased " + target.getName() + "."));
        return true;
    }

    private boolean unfreeze(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.unfreeze")) {
            return true;
        }
        Player target = target(args, 0);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /unfreeze <player>"));
            return true;
        }
        plugin.service().unfreeze(target);
        sender.sendMessage(msg("&aUnfroze " + target.getName() + "."));
        return true;
    }

    private boolean sudo(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.sudo")) {
            return true;
        }
        Player target = target(args, 0);
        // The command part must start with "/" so it is clear where the player name ends.
        if (target == null || args.length < 2 || !args[1].startsWith("/")) {
            sender.sendMessage(msg("&cUsage: /sudo <player> /<command>"));
            return true;
        }
        String command = join(args, 1);
        // The command is checked in full, slash included, against the configured secret commands.
        if (plugin.settings().moderation().secretCommand(command)) {
            sender.sendMessage(msg("&cThat command is blocked from sudo."));
            return true;
        }
        // The leading slash is removed because dispatchCommand takes the command without it, and
        // the command runs as the target.
        Bukkit.dispatchCommand(target, command.substring(1));
        plugin.service().audit(sender, "sudo", target.getName(), command);
        plugin.service().save();
        sender.sendMessage(msg("&aCommand executed as " + target.getName() + "."));
        return true;
    }

    private boolean toggleSpy(CommandSender sender, boolean social) {
        String permission = social ? "commandfoundry.socialspy" : "commandfoundry.commandspy";
        if (!plugin.service().require(sender, permission)) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // The spy flags live on the stored profile, so they stay set after a relog once saved.
        PlayerProfile profile = plugin.service().profile(player);
        if (social) {
            profile.setSocialSpy(!profile.socialSpy());
            sender.sendMessage(msg(profile.socialSpy() ? "&aSocialSpy enabled." : "&eSocialSpy disabled."));
        } else {
            profile.setCommandSpy(!profile.commandSpy());
            sender.sendMessage(msg(profile.commandSpy() ? "&aCommandSpy enabled." : "&eCommandSpy disabled."));
        }
        plugin.service().save();
        return true;
    }

    private boolean status(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.command")) {
            return true;
        }
        // Record counts come straight from the data maps held by the service.
        sender.sendMessage(msg("&eCommandFoundry: &fstorage=" + plugin.service().storageDescription() + "&7, healthy=" + plugin.service().storageHealthy()
                + ", homes=" + plugin.service().data().homes().size() + ", warps=" + plugin.service().data().warps().size()
                + ", kits=" + plugin.service().data().kits().size()));
        return true;
    }

    private boolean audit(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.audit")) {
            return true;
        }
        // The number of records defaults to 10; parseInt turns 0 or negatives into 1.
        int limit = args.length > 1 ? parseInt(args[1], 10) : 10;
        for (AuditRecord audit : plugin.service().auditRecords(limit)) {
            sender.sendMessage(msg("&7" + audit.action() + " actor=" + audit.actorName() + " target=" + audit.target() + " detail=" + audit.detail()));
        }
        return true;
    }

    private boolean save(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.save")) {
            return true;
        }
        sender.sendMessage(msg(plugin.service().save() ? "&aCommandFoundry saved." : "&cSave failed: " + plugin.service().storageIssue()));
        return true;
    }

    private boolean backup(CommandSender sender) {
        // Backups are gated by the audit permission.
        if (!plugin.service().require(sender, "commandfoundry.audit")) {
            return true;
        }
        sender.sendMessage(msg(plugin.service().backup() ? "&aCommandFoundry backup created." : "&cBackup failed."));
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.reload")) {
            return true;
        }
        // Reloading is left to the plugin; this handler only checks permission and confirms.
        plugin.reloadCommandFoundry();
        sender.sendMessage(msg("&aCommandFoundry reloaded."));
        return true;
    }

    private boolean setJail(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.jail")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null || args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf setjail <name>"));
            return true;
        }
        // The jail is placed at the player's position under the name in args[1].
        JailRecord jail = plugin.service().setJail(player, args[1]);
        sender.sendMessage(msg("&aJail set: " + jail.name() + "."));
        return true;
    }

    private boolean listJails(CommandSender sender) {
        if (!plugin.service().require(sender, "commandfoundry.jail")) {
            return true;
        }
        List<String> names = plugin.service().jails().stream().map(JailRecord::name).toList();
        sender.sendMessage(msg(names.isEmpty() ? "&7No jails set." : "&eJails: &f" + String.join(", ", names)));
        return true;
    }

    private boolean createKit(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.kit.admin")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null || args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf createkit <name> [cooldown]"));
            return true;
        }
        // A cooldown that does not parse falls back to the configured default, as does a missing
        // one.
        long cooldown = args.length > 2 ? DurationParser.parseMillis(args[2]).orElse(plugin.settings().kits().defaultCooldownMillis()) : plugin.settings().kits().defaultCooldownMillis();
        // The kit's contents come from the admin's current inventory.
        KitRecord kit = plugin.service().createKitFromInventory(player, args[1], cooldown);
        sender.sendMessage(msg("&aKit created: " + kit.name() + "."));
        return true;
    }

    private boolean deleteKit(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.kit.admin")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf delkit <name>"));
            return true;
        }
        sender.sendMessage(msg(plugin.service().deleteKit(args[1]) ? "&aKit deleted." : "&cKit not found."));
        // Saved whether or not a kit was removed.
        plugin.service().save();
        return true;
    }

    private boolean rootKick(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.kick")) {
            return true;
        }
        Player target = target(args, 1);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /cf kick <player> [reason]"));
            return true;
        }
        String reason = args.length > 2 ? join(args, 2) : "Kicked by staff.";
        // The player is kicked first and the kick is then recorded as a punishment.
        target.kick(Component.text(reason));
        plugin.service().punish(sender, target, PunishmentType.KICK, 0, reason);
        return true;
    }

    private boolean rootBan(CommandSender sender, String[] args, boolean ban) {
        String permission = ban ? "commandfoundry.ban" : "commandfoundry.pardon";
        if (!plugin.service().require(sender, permission)) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg(ban ? "&cUsage: /cf ban <player> [reason]" : "&cUsage: /cf pardon <player>"));
            return true;
        }
        // Bans and pardons are handed to the vanilla commands run as the console; the default ban
        // reason is "Banned by staff.".
        String command = ban
                ? "minecraft:ban " + args[1] + " " + (args.length > 2 ? join(args, 2) : "Banned by staff.")
                : "minecraft:pardon " + args[1];
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        plugin.service().audit(sender, ban ? "ban" : "pardon", args[1], command);
        plugin.service().save();
        return true;
    }

    private boolean rootTeleport(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.tp")) {
            return true;
        }
        // Both names are required: "/cf tp Alex Sam" moves Alex to Sam. A single name gives no
        // destination and the usage reply.
        Player player = args.length > 1 ? target(args, 1) : requirePlayer(sender);
        Player destination = args.length > 2 ? target(args, 2) : null;
        if (player == null || destination == null) {
            sender.sendMessage(msg("&cUsage: /cf tp <player> <target>"));
            return true;
        }
        // The origin is taken before the move so /back returns there. Unlike directTeleport, this
        // path does not write an audit entry.
        Location origin = player.getLocation();
        if (!player.teleport(destination.getLocation())) {
            sender.sendMessage(msg("&cTeleport failed."));
            return true;
        }
        plugin.service().rememberBackAndSave(player, origin);
        sender.sendMessage(msg("&aTeleported " + player.getName() + " to " + destination.getName() + "."));
        return true;
    }

    private boolean rootGameMode(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.gamemode")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf gamemode <survival|creative|adventure|spectator> [player]"));
            return true;
        }
        // With no player argument, the empty array makes targetOrSelf fall back to the sender.
        Player target = args.length > 2 ? target(args, 2) : targetOrSelf(sender, new String[0]);
        if (target == null) return true;
        try {
            // Mode names are matched against the GameMode enum after upper-casing, so "creative"
            // works and unknown names throw and get the error reply.
            target.setGameMode(GameMode.valueOf(args[1].toUpperCase(Locale.ROOT)));
            sender.sendMessage(msg("&aGamemode updated for " + target.getName() + "."));
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(msg("&cInvalid gamemode."));
        }
        return true;
    }

    private boolean rootTime(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.time")) {
            return true;
        }
        World world = sender instanceof Player player ? player.getWorld() : Bukkit.getWorlds().getFirst();
        if (args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf time <day|night|ticks>"));
            return true;
        }
        // day is 1,000 and night 13,000; other text is read as ticks, and text that does not parse
        // keeps the world's current time.
        long ticks = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "day" -> 1000;
            case "night" -> 13000;
            default -> parseLong(args[1], world.getTime());
        };
        world.setTime(ticks);
        sender.sendMessage(msg("&aTime set."));
        return true;
    }

    private boolean rootWeather(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.weather")) {
            return true;
        }
        World world = sender instanceof Player player ? player.getWorld() : Bukkit.getWorlds().getFirst();
        if (args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf weather <clear|rain|thunder>"));
            return true;
        }
        String mode = args[1].toLowerCase(Locale.ROOT);
        // rain and thunder both start a storm and only thunder adds thundering; any other word,
        // including clear, turns both off.
        world.setStorm(mode.equals("rain") || mode.equals("thunder"));
        world.setThundering(mode.equals("thunder"));
        sender.sendMessage(msg("&aWeather updated."));
        return true;
    }

    private boolean rootBreak(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().worldTools(), "world tools") || !plugin.service().require(sender, "commandfoundry.break")) {
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        Block block = player.getTargetBlockExact(64);
        // Air and bedrock are refused, as is having no block within 64 blocks.
        if (block == null || block.getType() == Material.AIR || block.getType() == Material.BEDROCK) {
            sender.sendMessage(msg("&cNo safe target block to break."));
            return true;
        }
        // The description is built before the block is set to air, otherwise its type would
        // already read as air.
        String detail = block.getType().key().asString() + " at " + locationLabel(block.getLocation());
        block.setType(Material.AIR);
        plugin.service().audit(sender, "break", block.getWorld().getName(), detail);
        plugin.service().save();
        sender.sendMessage(msg("&aTarget block removed."));
        return true;
    }

    private boolean rootChaos(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().chaosTools(), "chaos tools") || !plugin.service().require(sender, "commandfoundry.chaos")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf chaos <boom|swarm|smite|purge> [radius] [--preview]"));
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "boom" -> {
                // Power 0 with fire and block breaking off gives an explosion effect that damages
                // no blocks.
                player.getWorld().createExplosion(player.getLocation(), 0F, false, false, player);
                plugin.service().audit(sender, "chaos-boom", player.getName(), locationLabel(player.getLocation()));
                plugin.service().save();
                sender.sendMessage(msg("&aChaos boom triggered."));
                yield true;
            }
            case "swarm" -> {
                // Twelve snowballs go out with random velocities scaled by 0.8: sideways parts up
                // to ±0.64 and upward parts 0.16 to 0.8.
                for (int index = 0; index < 12; index++) {
                    Snowball snowball = player.launchProjectile(Snowball.class);
                    snowball.setVelocity(randomVector().multiply(0.8));
                }
                plugin.service().audit(sender, "chaos-swarm", player.getName(), "snowballs=12");
                plugin.service().save();
                sender.sendMessage(msg("&aChaos swarm triggered."));
                yield true;
            }
            case "smite" -> {
                // strikeLightningEffect shows lightning without its damage, at the looked-at block
                // within 80 blocks or at the player.
                player.getWorld().strikeLightningEffect(player.getTargetBlockExact(80) == null ? player.getLocation() : player.getTargetBlockExact(80).getLocation());
                plugin.service().audit(sender, "chaos-smite", player.getName(), locationLabel(player.getLocation()));
                plugin.service().save();
                sender.sendMessage(msg("&aChaos smite triggered."));
                yield true;
            }
            // purge turns "/cf chaos purge 20 --preview" into ["remove", "20", "--preview"] so
            // rootRemove reads the radius at index 1.
            case "purge" -> rootRemove(sender, concat("remove", Arrays.copyOfRange(args, 2, args.length)));
            default -> {
                sender.sendMessage(msg("&cUsage: /cf chaos <boom|swarm|smite|purge> [radius] [--preview]"));
                yield true;
            }
        };
    }

    private boolean rootEnchant(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().itemCommands(), "item commands") || !plugin.service().require(sender, "commandfoundry.enchant")) return true;
        Player player = requirePlayer(sender);
        if (player == null || args.length < 3) {
            sender.sendMessage(msg("&cUsage: /cf enchant <enchantment> <level>"));
            return true;
        }
        Enchantment enchantment = enchantment(args[1]).orElse(null);
        // parseInt treats 0 and negatives as 1, and the level is capped at 255 when applied.
        int level = parseInt(args[2], 1);
        ItemStack item = player.getInventory().getItemInMainHand();
        if (enchantment == null || item.getType() == Material.AIR) {
            sender.sendMessage(msg("&cHold an item and provide a valid enchantment."));
            return true;
        }
        // Unsafe enchanting skips item-type and level-limit checks.
        item.addUnsafeEnchantment(enchantment, Math.min(255, level));
        plugin.service().audit(sender, "enchant", player.getName(), enchantment.key().asString() + "=" + level);
        plugin.service().save();
        sender.sendMessage(msg("&aEnchantment applied."));
        return true;
    }

    private boolean rootExperience(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.exp")) return true;
        if (args.length < 3) {
            sender.sendMessage(msg("&cUsage: /cf exp <player> <levels>"));
            return true;
        }
        Player target = target(args, 1);
        if (target == null) {
            sender.sendMessage(msg("&cPlayer not found."));
            return true;
        }
        // Signed parsing lets levels be taken away; the value is clamped to ±10,000 and unparsable
        // text gives 0.
        int levels = Math.max(-10_000, Math.min(10_000, parseSignedInt(args[2], 0)));
        target.giveExpLevels(levels);
        plugin.service().audit(sender, "exp", target.getName(), "levels=" + levels);
        plugin.service().save();
        sender.sendMessage(msg("&aExperience updated for " + target.getName() + "."));
        return true;
    }

    private boolean rootGive(CommandSender sender, String[] args, boolean explicitTarget) {
        if (!module(sender, plugin.settings().modules().itemCommands(), "item commands") || !plugin.service().require(sender, "commandfoundry.give")) return true;
        // give carries a target name at index 1, so the material is at 2; item gives to the sender
        // with the material at 1.
        int materialIndex = explicitTarget ? 2 : 1;
        if (args.length <= materialIndex) {
            sender.sendMessage(msg(explicitTarget ? "&cUsage: /cf give <player> <material> [amount]" : "&cUsage: /cf item <material> [amount]"));
            return true;
        }
        Player target = explicitTarget ? target(args, 1) : requirePlayer(sender);
        Material material = material(args[materialIndex]).orElse(null);
        // The amount is at least 1 and at most 36 × 64 = 2,304, so "give Alex diamond 5000" gives
        // 2,304.
        int amount = Math.min(36 * 64, args.length > materialIndex + 1 ? parseInt(args[materialIndex + 1], 1) : 1);
        // A material that is not an item or is air is refused.
        if (target == null || material == null || !material.isItem() || material == Material.AIR) {
            sender.sendMessage(msg("&cTarget or material not found."));
            return true;
        }
        // Whatever does not fit is dropped at the target's feet by addOrDrop.
        addOrDrop(target, new ItemStack(material, amount));
        plugin.service().audit(sender, "give", target.getName(), material.key().asString() + " x" + amount);
        plugin.service().save();
        sender.sendMessage(msg("&aGave " + target.getName() + " " + amount + " " + material.key().asString() + "."));
        return true;
    }

    private boolean rootItemLore(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().itemCommands(), "item commands") || !plugin.service().require(sender, "commandfoundry.itemlore")) return true;
        Player player = requirePlayer(sender);
        if (player == null || args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf itemlore <text|clear>"));
            return true;
        }
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR) {
            sender.sendMessage(msg("&cHold an item first."));
            return true;
        }
        ItemMeta meta = item.getItemMeta();
        if (args[1].equalsIgnoreCase("clear")) {
            // "clear" removes the lore by setting it to null.
            meta.lore(null);
        } else {
            // All words after the subcommand become one colour-formatted lore line, replacing any
            // existing lore.
            meta.lore(List.of(LEGACY_COMPONENTS.deserialize(MessageFormatter.colour(join(args, 1)))));
        }
        item.setItemMeta(meta);
        // The audit stores the redacted text.
        plugin.service().audit(sender, "itemlore", player.getName(), SensitiveTextRedactor.redact(join(args, 1)));
        plugin.service().save();
        sender.sendMessage(msg("&aItem lore updated."));
        return true;
    }

    private boolean rootItemName(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().itemCommands(), "item commands") || !plugin.service().require(sender, "commandfoundry.itemname")) return true;
        Player player = requirePlayer(sender);
        if (player == null || args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf itemname <text|clear>"));
            return true;
        }
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR) {
            sender.sendMessage(msg("&cHold an item first."));
            return true;
        }
        ItemMeta meta = item.getItemMeta();
        if (args[1].equalsIgnoreCase("clear")) {
            // "clear" removes the custom name so the item shows its default name.
            meta.displayName(null);
        } else {
            meta.displayName(LEGACY_COMPONENTS.deserialize(MessageFormatter.colour(join(args, 1))));
        }
        item.setItemMeta(meta);
        plugin.service().audit(sender, "itemname", player.getName(), SensitiveTextRedactor.redact(join(args, 1)));
        plugin.service().save();
        sender.sendMessage(msg("&aItem name updated."));
        return true;
    }

    private boolean rootKill(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.kill")) return true;
        // With no name the sender is killed; the console has to name a player.
        Player target = args.length > 1 ? target(args, 1) : requirePlayer(sender);
        if (target == null) {
            sender.sendMessage(msg("&cUsage: /cf kill <player>"));
            return true;
        }
        target.setHealth(0);
        plugin.service().audit(sender, "kill", target.getName(), "health=0");
        plugin.service().save();
        sender.sendMessage(msg("&aKilled " + target.getName() + "."));
        return true;
    }

    private boolean rootList(CommandSender sender) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.list")) return true;
        // Vanished players are hidden unless the sender holds the vanish-see permission, and names
        // are sorted ignoring case.
        List<String> names = Bukkit.getOnlinePlayers().stream()
                .filter(player -> !plugin.service().isVanished(player.getUniqueId()) || plugin.service().hasPermission(sender, "commandfoundry.vanish.see"))
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        sender.sendMessage(msg("&eOnline (" + names.size() + "): &f" + String.join(", ", names)));
        return true;
    }

    private boolean rootMe(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.me")) return true;
        if (args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf me <action>"));
            return true;
        }
        // The action text is redacted and sent as plain text, so colour codes are not applied.
        Bukkit.broadcast(Component.text("* " + sender.getName() + " " + SensitiveTextRedactor.redact(join(args, 1)), NamedTextColor.LIGHT_PURPLE));
        return true;
    }

    private boolean rootPotion(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.potion")) return true;
        if (args.length < 3) {
            sender.sendMessage(msg("&cUsage: /cf potion <player> <effect|clear> [seconds] [amplifier]"));
            return true;
        }
        Player target = target(args, 1);
        if (target == null) {
            sender.sendMessage(msg("&cPlayer not found."));
            return true;
        }
        if (args[2].equalsIgnoreCase("clear")) {
            // Each active effect is removed by type.
            target.getActivePotionEffects().forEach(effect -> target.removePotionEffect(effect.getType()));
            sender.sendMessage(msg("&aPotion effects cleared."));
            return true;
        }
        PotionEffectType type = potionEffect(args[2]).orElse(null);
        if (type == null) {
            sender.sendMessage(msg("&cPotion effect not found."));
            return true;
        }
        // Duration defaults to 60 seconds, and 0 or negative input becomes 1.
        int seconds = args.length > 3 ? parseInt(args[3], 60) : 60;
        // The typed amplifier is a level counted from 1, so level 3 becomes amplifier 2, clamped
        // to 0 through 255.
        int amplifier = args.length > 4 ? Math.max(0, Math.min(255, parseInt(args[4], 1) - 1)) : 0;
        // Seconds are capped at one day, 86,400, and turned into ticks: 60 seconds is 1,200 ticks.
        target.addPotionEffect(new PotionEffect(type, Math.min(24 * 60 * 60, seconds) * 20, amplifier));
        plugin.service().audit(sender, "potion", target.getName(), type.key().asString() + " seconds=" + seconds + " amplifier=" + (amplifier + 1));
        plugin.service().save();
        sender.sendMessage(msg("&aPotion effect applied."));
        return true;
    }

    private boolean rootRecipe(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().infoCommands(), "info commands") || !plugin.service().require(sender, "commandfoundry.recipe")) return true;
        if (args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf recipe <material>"));
            return true;
        }
        Material material = material(args[1]).orElse(null);
        if (material == null || !material.isItem()) {
            sender.sendMessage(msg("&cMaterial not found."));
            return true;
        }
        // Only the number of recipes that produce this item is shown.
        sender.sendMessage(msg("&eRecipes for " + material.key().asString() + ": &f" + Bukkit.getRecipesFor(new ItemStack(material)).size()));
        return true;
    }

    private boolean rootRemove(CommandSender sender, String[] args) {
        if (!plugin.service().require(sender, "commandfoundry.remove")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        // Radius defaults to 16 and is capped at 128. Text that does not parse, such as a leading
        // "--preview", also gives 16.
        int radius = args.length > 1 ? Math.min(MAX_REMOVE_RADIUS, parseInt(args[1], 16)) : 16;
        // Either flag spelling anywhere in the arguments switches to preview.
        boolean preview = Arrays.stream(args).anyMatch(value -> value.equalsIgnoreCase("--preview") || value.equalsIgnoreCase("#preview"));
        // A third argument starting with "-" is a flag, not a type name.
        EntityType type = args.length > 2 && !args[2].startsWith("-") ? entityType(args[2]).orElse(null) : null;
        // getNearbyEntities searches a box reaching radius blocks each way, not a sphere; players
        // are left out and at most 500 entities are kept.
        List<Entity> entities = player.getNearbyEntities(radius, radius, radius).stream()
                .filter(entity -> !(entity instanceof Player))
                .filter(entity -> type == null || entity.getType() == type)
                .limit(MAX_REMOVE_COUNT)
                .toList();
        if (!preview) {
            // In preview nothing is removed, audited or saved; only the count is reported.
            entities.forEach(Entity::remove);
            plugin.service().audit(sender, "remove", player.getWorld().getName(), "radius=" + radius + " count=" + entities.size());
            plugin.service().save();
        }
        sender.sendMessage(msg((preview ? "&eWould remove " : "&aRemoved ") + entities.size() + " entit(y/ies)."));
        return true;
    }

    private boolean rootSpawner(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().worldTools(), "world tools") || !plugin.service().require(sender, "commandfoundry.spawner")) return true;
        Player player = requirePlayer(sender);
        if (player == null || args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf spawner <entity>"));
            return true;
        }
        Block block = player.getTargetBlockExact(64);
        EntityType type = entityType(args[1]).orElse(null);
        if (block == null || type == null) {
            sender.sendMessage(msg("&cTarget a spawner and provide a valid entity type."));
            return true;
        }
        BlockState state = block.getState();
        // The looked-at block must be a spawner whose state can be changed.
        if (!(state instanceof CreatureSpawner spawner)) {
            sender.sendMessage(msg("&cTarget block is not a spawner."));
            return true;
        }
        spawner.setSpawnedType(type);
        // The changed state is forced back onto the block.
        spawner.update(true);
        plugin.service().audit(sender, "spawner", type.key().asString(), locationLabel(block.getLocation()));
        plugin.service().save();
        sender.sendMessage(msg("&aSpawner updated."));
        return true;
    }

    private boolean rootSpawnMob(CommandSender sender, String[] args) {
        if (!module(sender, plugin.settings().modules().worldTools(), "world tools") || !plugin.service().require(sender, "commandfoundry.spawnmob")) return true;
        Player player = requirePlayer(sender);
        if (player == null || args.length < 2) {
            sender.sendMessage(msg("&cUsage: /cf spawnmob <entity> [count]"));
            return true;
        }
        EntityType type = entityType(args[1]).orElse(null);
        int count = args.length > 2 ? Math.min(MAX_SPAWNMOB_COUNT, parseInt(args[2], 1)) : 1;
        // Only types that can be spawned and are living are accepted.
        if (type == null || !type.isSpawnable() || !type.isAlive()) {
            sender.sendMessage(msg("&cEntity type is not spawnable."));
            return true;
        }
        // Mobs appear on top of the looked-at block within 64 blocks, or at the player if none is
        // found; all of them at the same point.
        Location location = player.getTargetBlockExact(64) == null ? player.getLocation() : player.getTargetBlockExact(64).getLocation().add(0.5, 1, 0.5);
        for (int index = 0; index < count; index++) {
            player.getWorld().spawnEntity(location, type);
        }
        plugin.service().audit(sender, "spawnmob", type.key().asString(), "count=" + count + " at " + locationLabel(location));
        plugin.service().save();
        sender.sendMessage(msg("&aSpawned " + count + " " + type.key().asString() + "."));
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(msg("&eCommandFoundry commands: /spawn, /home, /warp, /tpa, /back, /kit, /msg, /mail, /vanish."));
        sender.sendMessage(msg("&7Admin: /cf status|audit|save|backup|reload|setjail|delspawn|createkit|kick|ban|tp|gamemode|time|weather"));
        sender.sendMessage(msg("&7Tools: /cf give|item|enchant|potion|remove|spawnmob|chaos"));
    }

    /**
     * Copies a private message to online players with social spy on or the always-spy permission,
     * leaving out the two players involved.
     */
    private void socialSpy(Player source, Player target, String text) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(source) || viewer.equals(target)) {
                continue;
            }
            if (plugin.service().profile(viewer).socialSpy() || plugin.service().hasPermission(viewer, "commandfoundry.socialspy.always")) {
                viewer.sendMessage(LEGACY_COMPONENTS.deserialize(msg("&8[SocialSpy] &7" + source.getName() + " -> " + target.getName() + ": "))
                        .append(Component.text(text, NamedTextColor.GRAY)));
            }
        }
    }

    /**
     * Returns true only when an item had damage and was reset; null, air and undamaged items are
     * left alone.
     */
    private boolean repair(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof Damageable damageable && damageable.hasDamage()) {
            damageable.setDamage(0);
            // The changed meta has to be written back to the stack for the repair to take effect.
            item.setItemMeta(damageable);
            return true;
        }
        return false;
    }

    /**
     * Lets a handler stop when a feature module is off, telling the sender which one.
     */
    private boolean module(CommandSender sender, boolean enabled, String name) {
        if (enabled) {
            return true;
        }
        sender.sendMessage(msg("&cThe " + name + " module is disabled."));
        return false;
    }

    /**
     * Returns the sender as a Player, or null after telling a non-player sender the command needs
     * a player.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        sender.sendMessage(msg("&cOnly players can use this command."));
        return null;
    }

    /**
     * A name gives that player or null with a "not found" reply; no name gives the sender through
     * requirePlayer.
     */
    private Player targetOrSelf(CommandSender sender, String[] args) {
        if (args.length > 0) {
            Player target = target(args, 0);
            if (target == null) {
                sender.sendMessage(msg("&cPlayer not found."));
            }
            return target;
        }
        return requirePlayer(sender);
    }

    /**
     * Returns null when the argument is absent. An exact online name wins; otherwise an NPC's fake
     * player with that name is tried.
     */
    private Player target(String[] args, int index) {
        if (args.length <= index) {
            return null;
        }
        Player online = Bukkit.getPlayerExact(args[index]);
        if (online != null) {
            return online;
        }
        return npcFakePlayer(args[index]).orElse(null);
    }

    private Optional<Player> npcFakePlayer(String name) {
        // NPC lookup needs the soft-dependency setting on, the NPCs plugin enabled and its service
        // registered, or it returns empty.
        if (!plugin.settings().integrations().detectSoftDependencies() || !Bukkit.getPluginManager().isPluginEnabled("NPCs")) {
            return Optional.empty();
        }
        RegisteredServiceProvider<NpcsApi> provider = Bukkit.getServicesManager().getRegistration(NpcsApi.class);
        if (provider == null) {
            return Optional.empty();
        }
        NpcsApi npcs = provider.getProvider();
        for (NpcRecord npc : npcs.allNpcs()) {
            // An NPC matches by its own name or its profile name, ignoring case.
            if (!npc.name().equalsIgnoreCase(name) && !npc.profileName().equalsIgnoreCase(name)) {
                continue;
            }
            Optional<Player> fakePlayer = npcs.fakePlayer(npc.uuid());
            // The first matching NPC that has a fake player wins; matches without one are passed
            // over.
            if (fakePlayer.isPresent()) {
                return fakePlayer;
            }
        }
        return Optional.empty();
    }

    private void send(CommandSender sender, CommandResult result) {
        // Service results carry their text with colour codes, formatted like every other reply.
        sender.sendMessage(msg(result.message()));
    }

    private String msg(String raw) {
        // Every reply passes through the configured formatter, which turns codes such as "&c" into
        // legacy colour.
        return MessageFormatter.message(plugin.settings(), raw);
    }

    /**
     * Output of durationAndReason; a duration of 0 means none was typed.
     */
    private record DurationAndReason(long durationMillis, String reason) {
    }

    /**
     * If the first word parses as a duration it is used and the rest becomes the reason. "/mute
     * Alex 10m spam" gives 10m and "spam", while "/mute Alex spam" gives 0 and "spam".
     */
    private DurationAndReason durationAndReason(String[] args, int start) {
        if (args.length <= start) {
            return new DurationAndReason(0, "No reason specified.");
        }
        OptionalLong duration = DurationParser.parseMillis(args[start]);
        if (duration.isPresent()) {
            return new DurationAndReason(duration.orElseThrow(), args.length > start + 1 ? join(args, start + 1) : "No reason specified.");
        }
        return new DurationAndReason(0, join(args, start));
    }

    private boolean directTeleport(CommandSender sender, Player player, Location location, String reason) {
        // The origin is captured before the move so /back can return there.
        Location origin = player.getLocation();
        // A failed teleport gives a reply and no /back point, audit entry or save.
        if (!player.teleport(location)) {
            sender.sendMessage(msg("&cTeleport failed."));
            return false;
        }
        plugin.service().rememberBackAndSave(player, origin);
        plugin.service().audit(sender, "teleport-" + reason, player.getName(), locationLabel(location));
        plugin.service().save();
        return true;
    }

    private void addOrDrop(Player player, ItemStack item) {
        // addItem returns what did not fit, which is dropped at the player's position.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    private Optional<Material> material(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        // Names are lower-cased, spaces become underscores, and only the minecraft namespace is
        // searched: "Diamond Sword" becomes minecraft:diamond_sword.
        String key = raw.toLowerCase(Locale.ROOT).replace(' ', '_');
        return Optional.ofNullable(Registry.MATERIAL.get(NamespacedKey.minecraft(key)));
    }

    private Optional<EntityType> entityType(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        String key = raw.toLowerCase(Locale.ROOT).replace(' ', '_');
        // Same normalisation as material, looked up in the entity-type registry.
        return Optional.ofNullable(Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(key)));
    }

    private Optional<Enchantment> enchantment(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        String key = raw.toLowerCase(Locale.ROOT).replace(' ', '_');
        // Enchantments come from Paper's registry access, in the minecraft namespace.
        return Optional.ofNullable(RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.ENCHANTMENT)
                .get(NamespacedKey.minecraft(key)));
    }

    private Optional<PotionEffectType> potionEffect(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        String key = raw.toLowerCase(Locale.ROOT).replace(' ', '_');
        // Potion effects come from the mob-effect registry, normalised the same way.
        return Optional.ofNullable(RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.MOB_EFFECT)
                .get(NamespacedKey.minecraft(key)));
    }

    private static String locationLabel(Location location) {
        World world = location.getWorld();
        // Block coordinates after the world name, such as "world 10 64 -3", or "unknown" when the
        // location has no world.
        return (world == null ? "unknown" : world.getName()) + " " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    private static String cardinal(float yaw) {
        // Yaw is divided into eight 45° slices, rounded and wrapped: yaw 0 is S, 90 is W, -90
        // wraps to 6 and is E, and 180 is N.
        int index = Math.floorMod(Math.round(yaw / 45f), 8);
        return List.of("S", "SW", "W", "NW", "N", "NE", "E", "SE").get(index);
    }

    /**
     * Maps time words to ticks, reads other text as ticks and falls back when it does not parse;
     * shared with /ptime.
     */
    private static long timeTicks(String raw, long fallback) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "day" -> 1_000L;
            case "noon" -> 6_000L;
            case "night" -> 13_000L;
            case "midnight" -> 18_000L;
            default -> parseLong(raw, fallback);
        };
    }

    private static double boundedCoordinate(String raw, double fallback) {
        // Unparsable text keeps the fallback, and the result is clamped: 40,000,000 becomes
        // 30,000,000.
        double value = parseDouble(raw, fallback);
        return Math.max(-MAX_DIRECT_TELEPORT_DISTANCE, Math.min(MAX_DIRECT_TELEPORT_DISTANCE, value));
    }

    /**
     * Joins the arguments from start with single spaces, giving "" when none remain.
     */
    private static String join(String[] args, int start) {
        if (args.length <= start) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }

    /**
     * Builds a new array one longer with first in front: concat("Alex", ["hi"]) gives ["Alex",
     * "hi"].
     */
    private static String[] concat(String first, String[] rest) {
        String[] values = new String[rest.length + 1];
        values[0] = first;
        System.arraycopy(rest, 0, values, 1, rest.length);
        return values;
    }

    /**
     * Keeps the length and replaces the first element: ["create", "starter"] becomes ["createkit",
     * "starter"]. The caller must pass a non-empty array.
     */
    private static String[] prepend(String first, String[] rest) {
        String[] values = new String[rest.length];
        values[0] = first;
        if (rest.length > 1) {
            System.arraycopy(rest, 1, values, 1, rest.length - 1);
        }
        return values;
    }

    private static int parseInt(String raw, int fallback) {
        try {
            // Parsed values below 1 are raised to 1, so "-5" and "0" both give 1; only unparsable
            // text returns the fallback, which is not clamped.
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Keeps the sign, used where negative input is meaningful, such as removing experience levels.
     */
    private static int parseSignedInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Empty means the text is not a whole number, letting the tp form refuse it.
     */
    private static Optional<Integer> parseCoordinate(String raw) {
        try {
            return Optional.of(Integer.parseInt(raw));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    static int villageScanRadius(String raw) {
        try {
            // Clamps to 1 through 256, so "0" gives 1 and "1000" gives 256; only unparsable text
            // gives -1.
            return Math.min(MAX_VILLAGE_SCAN_RADIUS_CHUNKS, Math.max(1, Integer.parseInt(raw)));
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    static OptionalDouble speedMultiplier(String raw) {
        try {
            double amount = Double.parseDouble(raw);
            // The range 1 to 10 is inclusive at both ends.
            if (amount < 1D || amount > 10D) {
                return OptionalDouble.empty();
            }
            return OptionalDouble.of(amount);
        } catch (NumberFormatException exception) {
            return OptionalDouble.empty();
        }
    }

    /**
     * Fly speed is amount × 0.1 capped at 1.0, since Bukkit accepts fly speeds only up to 1.
     */
    static float flySpeedFor(double amount) {
        return (float) Math.min(1D, amount * 0.1D);
    }

    /**
     * Movement base value is amount × 0.1, so 1 gives 0.1.
     */
    static double movementSpeedFor(double amount) {
        return 0.1D * amount;
    }

    private static long distanceSquared(int chunkX, int chunkZ, int centerChunkX, int centerChunkZ) {
        // Long arithmetic keeps the squares from overflowing for far-apart chunks; (3, -4) from
        // (0, 0) gives 9 + 16 = 25.
        long dx = (long) chunkX - centerChunkX;
        long dz = (long) chunkZ - centerChunkZ;
        return dx * dx + dz * dz;
    }

    private static String speedLabel(double amount) {
        // Whole amounts print without decimals, 2.0 as "2"; others keep them, 2.5 as "2.5".
        if (amount == Math.rint(amount)) {
            return Long.toString(Math.round(amount));
        }
        return Double.toString(amount);
    }

    private static List<Structure> villageStructures() {
        // The five village structure types each scanned chunk is asked about.
        return List.of(
                Structure.VILLAGE_DESERT,
                Structure.VILLAGE_PLAINS,
                Structure.VILLAGE_SAVANNA,
                Structure.VILLAGE_SNOWY,
                Structure.VILLAGE_TAIGA);
    }

    private static String villageStructureName(Structure structure) {
        // Gives the printed name for each village type, with plains as the last case.
        if (structure == Structure.VILLAGE_DESERT) return "minecraft:village_desert";
        if (structure == Structure.VILLAGE_SAVANNA) return "minecraft:village_savanna";
        if (structure == Structure.VILLAGE_SNOWY) return "minecraft:village_snowy";
        if (structure == Structure.VILLAGE_TAIGA) return "minecraft:village_taiga";
        return "minecraft:village_plains";
    }

    private static long parseLong(String raw, long fallback) {
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Falls back when the text is not a number.
     */
    private static double parseDouble(String raw, double fallback) {
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static Vector randomVector() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // x and z are in [-0.8, 0.8) and y in [0.2, 1.0), so every swarm throw goes upward.
        return new Vector(random.nextDouble(-0.8, 0.8), random.nextDouble(0.2, 1.0), random.nextDouble(-0.8, 0.8));
    }

    private static List<String> complete(String[] args, List<String> options) {
        // Only the last argument is the prefix; options are kept when they start with it ignoring
        // case, so "/cf ch" offers "chaos".
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /**
     * One condense step: how many inputs make one output.
     */
    private record CondenseRule(Material output, int ratio) {
    }

    /**
     * Ties the running scan to its task so stopping or finishing can cancel it, plus the owner's
     * name for messages.
     */
    private record ActiveVillageScan(UUID playerId, String ownerName, VillageScanState state, BukkitTask task) {
    }

    /**
     * Mutable progress of one scan, shared between the repeating task and the stored results that
     * the tp form checks.
     */
    private static final class VillageScanState {
        private final UUID playerId;
        private final String worldName;
        private final int centerChunkX;
        private final int centerChunkZ;
        private final int radius;
        private final int minChunkX;
        private final int maxChunkX;
        private final int minChunkZ;
        private final int maxChunkZ;
        /**
         * The next chunk to scan. The scan ends when currentChunkX passes maxChunkX.
         */
        private int currentChunkX;
        private int currentChunkZ;
        /**
         * Results keyed by structure name and box corners, so one structure is stored once.
         */
        private final Map<String, VillageScanResult> results;
        private int scannedChunks;

        private VillageScanState(UUID playerId, String worldName, int centerChunkX, int centerChunkZ, int radius,
                                 int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
                                 int currentChunkX, int currentChunkZ, Map<String, VillageScanResult> results, int scannedChunks) {
            this.playerId = playerId;
            this.worldName = worldName;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.radius = radius;
            this.minChunkX = minChunkX;
            this.maxChunkX = maxChunkX;
            this.minChunkZ = minChunkZ;
            this.maxChunkZ = maxChunkZ;
            this.currentChunkX = currentChunkX;
            this.currentChunkZ = currentChunkZ;
            this.results = results;
            this.scannedChunks = scannedChunks;
        }

        private UUID playerId() {
            return playerId;
        }

        private String worldName() {
            return worldName;
        }

        private int centerChunkX() {
            return centerChunkX;
        }

        private int centerChunkZ() {
            return centerChunkZ;
        }

        private int radius() {
            return radius;
        }

        private int minChunkX() {
            return minChunkX;
        }

        private int maxChunkX() {
            return maxChunkX;
        }

        private int minChunkZ() {
            return minChunkZ;
        }

        private int maxChunkZ() {
            return maxChunkZ;
        }

        private int currentChunkX() {
            return currentChunkX;
        }

        private int currentChunkZ() {
            return currentChunkZ;
        }

        private Map<String, VillageScanResult> results() {
            return results;
        }

        private int scannedChunks() {
            return scannedChunks;
        }

        /**
         * Steps through Z first, then moves to the next X column. With radius 1 around (0, 0) the
         * order is (-1,-1), (-1,0), (-1,1), (0,-1) and so on; after (1,1) X becomes 2, past the
         * maximum, which ends the scan.
         */
        private void advance() {
            scannedChunks++;
            if (currentChunkZ < maxChunkZ) {
                currentChunkZ++;
                return;
            }
            currentChunkZ = minChunkZ;
            currentChunkX++;
        }
    }

    /**
     * One found structure: its printed name, the surface point used for teleports and the squared
     * chunk distance used for sorting.
     */
    private record VillageScanResult(String structureKey, int x, int y, int z, long distanceSquared) {
    }
}
