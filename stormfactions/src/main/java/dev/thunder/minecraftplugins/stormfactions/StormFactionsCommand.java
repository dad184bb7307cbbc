/*
 * Handles three Bukkit commands and their tab completion: "fc" sends faction chat, "stormfactions"
 * runs admin tools, and every other command name is treated as the player faction command with
 * subcommands. Each handler follows the same path: check permission nodes through the plugin's
 * permission bridge, resolve the sender to a Player where one is needed, parse arguments, call one
 * method on the plugin's service, then report its StormFactionsResult or build a message with
 * StormFactionsMessages. Holding "stormfactions.admin" satisfies every node check made here. Every
 * handler returns true, so Bukkit's registered usage text is never shown and all feedback arrives
 * as chat messages. The only state is the plugin reference, and settings and service are fetched
 * through it on each call.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves as both executor and tab completer for all three commands, choosing
 * behaviour from the command's registered name.
 */
public final class StormFactionsCommand implements CommandExecutor, TabCompleter {
    /**
     * Gives access to service(), settings(), permissionBridge() and economyBridge(), which are
     * read fresh on each call rather than cached here.
     */
    private final StormFactionsPlugin plugin;

    public StormFactionsCommand(StormFactionsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // The switch uses the registered command name, not the typed label, so any alias reaches
        // the same handler. "fc" passes start index 0 because the whole argument array is the
        // message, while "/f chat" passes 1 to skip the word "chat".
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "fc" -> factionChat(sender, args, 0);
            case "stormfactions" -> admin(sender, args);
            default -> faction(sender, args);
        };
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Each branch offers candidates for the argument being typed, then complete() filters them
        // by that argument's prefix. Any command name other than "stormfactions" uses the faction
        // table further down.
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        if (commandName.equals("stormfactions")) {
            if (args.length == 1) {
                // First word of the admin command: the fixed list of admin subcommands.
                return complete(args, List.of("status", "audit", "storage", "backup", "save", "reload", "prune", "reset", "bypass", "safezone", "warzone"));
            }
            // The second word after safezone or warzone is a radius, so numbers up to the
            // configured maximum are suggested.
            if (args.length == 2 && List.of("safezone", "warzone").contains(args[0].toLowerCase(Locale.ROOT))) {
                return complete(args, radiusExamples());
            }
            // Reset only proceeds with the literal word "confirm", so that is the only suggestion.
            if (args.length == 2 && args[0].equalsIgnoreCase("reset")) {
                return complete(args, List.of("confirm"));
            }
            return Collections.emptyList();
        }

        // First word of the faction command: every faction subcommand name.
        if (args.length == 1) {
            return complete(args, List.of(
                "create", "disband", "invite", "join", "deny", "leave", "kick", "promote", "demote", "transfer",
                "info", "list", "top", "map", "who", "power", "motd", "desc", "tag", "chat", "ally", "truce",
                "neutral", "enemy", "claim", "unclaim", "autoclaim", "unclaimall", "home", "sethome", "warp", "bank"
            ));
        }
        // Member commands can only target members of the sender's own faction, so only those
        // member names are offered. A console sender, or a player with no faction, gets none.
        if (args.length == 2 && List.of("kick", "promote", "demote", "transfer").contains(args[0].toLowerCase(Locale.ROOT))) {
            return sender instanceof Player player
                ? complete(args, plugin.service().factionOf(player.getUniqueId()).map(faction -> faction.members().values().stream().map(FactionMember::name).toList()).orElse(List.of()))
                : Collections.emptyList();
        }
        // These subcommands look players up by name, so the names of currently online players are
        // offered.
        if (args.length == 2 && List.of("invite", "who", "power").contains(args[0].toLowerCase(Locale.ROOT))) {
            return complete(args, Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        }
        // list and top take a page number. Only 1 to 3 are suggested, whatever the real page count
        // is.
        if (args.length == 2 && List.of("list", "top").contains(args[0].toLowerCase(Locale.ROOT))) {
            return complete(args, pageExamples());
        }
        if (args.length == 2 && List.of("claim", "unclaim").contains(args[0].toLowerCase(Locale.ROOT))) {
            return complete(args, radiusExamples());
        }
        // These subcommands take a faction name, so every faction's display name is offered.
        if (args.length == 2 && List.of("join", "deny", "info", "ally", "truce", "neutral", "enemy").contains(args[0].toLowerCase(Locale.ROOT))) {
            return complete(args, plugin.service().factions().stream().map(Faction::displayName).toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("warp")) {
            return complete(args, List.of("set", "del", "list", "go"));
        }
        // Third word after "warp del" or "warp go": the sender's own faction warps, sorted by
        // name.
        if (args.length == 3 && args[0].equalsIgnoreCase("warp") && List.of("del", "go").contains(args[1].toLowerCase(Locale.ROOT))) {
            return sender instanceof Player player
                ? complete(args, plugin.service().factionOf(player.getUniqueId()).map(faction -> faction.warps().keySet().stream().sorted().toList()).orElse(List.of()))
                : Collections.emptyList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("bank")) {
            return complete(args, List.of("create", "deposit", "withdraw", "balance", "link", "unlink"));
        }
        // Anything not matched, including later arguments, gets no suggestions.
        return Collections.emptyList();
    }

    /**
     * The "stormfactions.use" node is checked before anything else, help included. Individual
     * subcommands may then check further nodes.
     */
    private boolean faction(CommandSender sender, String[] args) {
        if (!require(sender, "stormfactions.use")) return true;
        if (args.length == 0) {
            sendMainHelp(sender);
            return true;
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> create(sender, args);
            case "disband" -> disband(sender, args);
            case "invite" -> invite(sender, args);
            case "join" -> join(sender, args);
            case "deny" -> deny(sender, args);
            case "leave" -> leave(sender);
            case "kick" -> memberAction(sender, args, "kick");
            case "promote" -> memberAction(sender, args, "promote");
            case "demote" -> memberAction(sender, args, "demote");
            case "transfer" -> memberAction(sender, args, "transfer");
            case "info" -> info(sender, args);
            case "list" -> list(sender, args);
            case "top" -> top(sender, args);
            case "map" -> map(sender);
            case "who" -> who(sender, args);
            case "power" -> power(sender, args);
            case "motd" -> setText(sender, args, "motd");
            case "desc" -> setText(sender, args, "desc");
            case "tag" -> tag(sender, args);
            case "chat" -> factionChat(sender, args, 1);
            // The raw subcommand word is passed on and converted into a FactionRelation inside
            // relation().
            case "ally", "truce", "neutral", "enemy" -> relation(sender, args, args[0]);
            case "claim" -> claim(sender, args);
            case "unclaim" -> unclaim(sender, args);
            case "autoclaim" -> autoclaim(sender);
            case "unclaimall" -> unclaimAll(sender);
            case "sethome" -> setHome(sender);
            case "home" -> home(sender);
            case "warp" -> warp(sender, args);
            case "bank" -> bank(sender, args);
            // Unknown subcommands still return true, so Bukkit prints nothing beyond this error.
            default -> {
                sendError(sender, "Unknown faction subcommand.");
                yield true;
            }
        };
    }

    /**
     * Only args[1] becomes the faction name. Any further words are ignored.
     */
    private boolean create(CommandSender sender, String[] args) {
        if (!require(sender, "stormfactions.create")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sendUsage(sender, "/f create <name>");
            return true;
        }
        return sendResult(sender, plugin.service().createFaction(player.getUniqueId(), player.getName(), args[1]));
    }

    private boolean disband(CommandSender sender, String[] args) {
        // The bypass check is silent because lacking it is not an error here; it only decides
        // which disband path runs.
        boolean override = requireNoMessage(sender, "stormfactions.admin.bypass");
        StormFactionsResult result;
        // Disbanding by name needs both a name argument and bypass. The actor is the player's
        // UUID, or the service's console actor for non-player senders.
        if (args.length > 1 && override) {
            result = plugin.service().disbandByName(args[1], actorId(sender));
        } else {
            // Without bypass, a console sender cannot name a faction and gets usage instead.
            if (!(sender instanceof Player player)) {
                sendUsage(sender, "/f disband <faction>");
                return true;
            }
            // A player without bypass always targets their own faction, even if they gave a name
            // argument.
            result = plugin.service().disband(player.getUniqueId(), override);
        }
        return sendResult(sender, result);
    }

    private boolean invite(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sendUsage(sender, "/f invite <player>");
            return true;
        }
        // Online players are matched by exact name first; otherwise the argument must parse as a
        // UUID.
        TargetIdentity target = targetIdentity(args[1]);
        if (target == null) {
            sendError(sender, "Target must be an online player or UUID.");
            return true;
        }
        StormFactionsResult result = plugin.service().invite(player.getUniqueId(), player.getName(), target.uuid(), target.name());
        sendResult(sender, result);
        // The invitee is told only after the service accepts the invite and only if they are
        // online. The message holds clickable Join and Deny actions built from the inviter's
        // faction display name.
        if (result.success()) {
            Player onlineTarget = Bukkit.getPlayer(target.uuid());
            if (onlineTarget != null && onlineTarget.isOnline()) {
                // The faction name is looked up again after the invite, falling back to the
                // literal text "the faction" if the inviter has none.
                String factionName = plugin.service().factionOf(player.getUniqueId()).map(Faction::displayName).orElse("the faction");
                onlineTarget.sendMessage(StormFactionsMessages.header("Invite")
                    .append(Component.text(" " + player.getName() + " invited you to " + factionName + ". ", NamedTextColor.WHITE))
                    .append(StormFactionsMessages.action("Join", "/f join " + factionName, "Accept this faction invite"))
                    .append(Component.text(" "))
                    .append(StormFactionsMessages.action("Deny", "/f deny " + factionName, "Deny this faction invite")));
            }
        }
        return true;
    }

    private boolean join(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sendUsage(sender, "/f join <faction>");
            return true;
        }
        return sendResult(sender, plugin.service().join(player.getUniqueId(), player.getName(), args[1]));
    }

    private boolean deny(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sendUsage(sender, "/f deny <faction>");
            return true;
        }
        return sendResult(sender, plugin.service().deny(player.getUniqueId(), args[1]));
    }

    private boolean leave(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        return sendResult(sender, plugin.service().leave(player.getUniqueId()));
    }

    private boolean memberAction(CommandSender sender, String[] args, String action) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sendUsage(sender, "/f " + action + " <player>");
            return true;
        }
        // The sender's faction is resolved here so the target can be matched against its members
        // before the service is called.
        Optional<Faction> faction = plugin.service().factionOf(player.getUniqueId());
        if (faction.isEmpty()) {
            sendError(sender, "You are not in a faction.");
            return true;
        }
        // Accepts a UUID or a case-insensitive member name. A player outside the faction is
        // rejected even if they exist.
        Optional<UUID> targetId = memberId(faction.get(), args[1]);
        if (targetId.isEmpty()) {
            sendError(sender, "That player is not in your faction.");
            return true;
        }
        // Bypass lets kick, promote and demote override the service's rank checks; transfer gets
        // no override flag.
        boolean override = requireNoMessage(sender, "stormfactions.admin.bypass");
        StormFactionsResult result = switch (action) {
            case "kick" -> plugin.service().kick(player.getUniqueId(), targetId.get(), override);
            case "promote" -> plugin.service().promote(player.getUniqueId(), targetId.get(), override);
            case "demote" -> plugin.service().demote(player.getUniqueId(), targetId.get(), override);
            case "transfer" -> plugin.service().transfer(player.getUniqueId(), targetId.get());
            // The switch must have a default branch, but onCommand only ever passes the four
            // actions above.
            default -> StormFactionsResult.failure("Unknown member action.");
        };
        return sendResult(sender, result);
    }

    private boolean info(CommandSender sender, String[] args) {
        Optional<Faction> faction;
        // With a name argument, any sender can view any faction. Without one, the sender must be a
        // player and sees their own faction.
        if (args.length > 1) {
            faction = plugin.service().factionByName(args[1]);
        } else {
            if (!(sender instanceof Player player)) {
                sendUsage(sender, "/f info <faction>");
                return true;
            }
            faction = plugin.service().factionOf(player.getUniqueId());
        }
        if (faction.isEmpty()) {
            sendError(sender, "Faction not found.");
            return true;
        }
        sendFactionInfo(sender, faction.get());
        return true;
    }

    private boolean list(CommandSender sender, String[] args) {
        // Factions are listed in the order the service returns them.
        List<Faction> factions = plugin.service().factions();
        sendFactionPage(sender, "Factions", "/f list", factions, page(args, 1));
        return true;
    }

    private boolean top(CommandSender sender, String[] args) {
        // Sorted by faction power, highest first, then by land count, highest first. Both values
        // are queried from the service on every comparison. Example: A (power 10, land 3), B
        // (power 10, land 5) and C (power 12) sort as C, B, A.
        List<Faction> factions = plugin.service().factions().stream()
            .sorted(Comparator
                .comparingDouble((Faction faction) -> plugin.service().factionPower(faction.id())).reversed()
                .thenComparing(Comparator.comparingInt((Faction faction) -> plugin.service().landCount(faction.id())).reversed()))
            .toList();
        // Only args[1] is read as the page; page() turns a missing, non-numeric or below-one value
        // into page 1.
        sendFactionPage(sender, "Top Factions", "/f top", factions, page(args, 1));
        return true;
    }

    private boolean map(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        send(sender, StormFactionsMessages.header("Map"));
        // The service returns the map as one string, which is sent as a single gray component.
        sender.sendMessage(Component.text(plugin.service().map(player.getLocation(), player.getUniqueId(), 4), NamedTextColor.GRAY));
        return true;
    }

    private boolean who(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendUsage(sender, "/f who <player>");
            return true;
        }
        // Only players who are online and match the exact name are found. Offline players are
        // reported as not online.
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            sendError(sender, "That player is not online.");
            return true;
        }
        Optional<Faction> faction = plugin.service().factionOf(player.getUniqueId());
        // A player with no faction is shown as being in "Wilderness".
        send(sender, StormFactionsMessages.header("Player")
            .append(Component.text(" " + player.getName() + " is in ", NamedTextColor.WHITE))
            .append(Component.text(faction.map(Faction::displayName).orElse("Wilderness"), NamedTextColor.GOLD)));
        return true;
    }

    private boolean power(CommandSender sender, String[] args) {
        UUID targetId;
        String targetName;
        // With a name argument any sender, console included, can check an online player. Without
        // one, the sender must be a player and sees their own power.
        if (args.length > 1) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sendError(sender, "That player is not online.");
                return true;
            }
            targetId = target.getUniqueId();
            targetName = target.getName();
        } else {
            Player player = requirePlayer(sender);
            if (player == null) return true;
            targetId = player.getUniqueId();
            targetName = player.getName();
        }
        // Power is only shown within a faction, so a factionless player gets a warning and no
        // numbers.
        Optional<Faction> faction = plugin.service().factionOf(targetId);
        if (faction.isEmpty()) {
            send(sender, StormFactionsMessages.warning(targetName + " is not in a faction, so they have no active faction power."));
            return true;
        }
        send(sender, StormFactionsMessages.header("Power"));
        send(sender, StormFactionsMessages.line("Player", targetName));
        send(sender, StormFactionsMessages.line("Faction", faction.get().displayName()));
        // Both member and faction power are formatted with the decimal count from settings.
        send(sender, StormFactionsMessages.line("Member power", StormFactionsMessages.formatPower(plugin.service().playerPower(faction.get().id(), targetId), plugin.settings().powerDecimals())));
        send(sender, StormFactionsMessages.line("Faction power", StormFactionsMessages.formatPower(plugin.service().factionPower(faction.get().id()), plugin.settings().powerDecimals())));
        return true;
    }

    private boolean setText(CommandSender sender, String[] args, String type) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sendUsage(sender, "/f " + type + " <message>");
            return true;
        }
        // Everything after the subcommand is joined with single spaces. For example "/f motd Hello
        // there" becomes "Hello there".
        String text = String.join(" ", List.of(args).subList(1, args.length));
        // Any type other than "motd" sets the description; the faction switch only passes "motd"
        // or "desc".
        StormFactionsResult result = type.equals("motd")
            ? plugin.service().setMotd(player.getUniqueId(), text)
            : plugin.service().setDescription(player.getUniqueId(), text);
        return sendResult(sender, result);
    }

    private boolean tag(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sendUsage(sender, "/f tag <tag>");
            return true;
        }
        return sendResult(sender, plugin.service().setTag(player.getUniqueId(), args[1]));
    }

    private boolean factionChat(CommandSender sender, String[] args, int messageStart) {
        if (!require(sender, "stormfactions.chat")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        // The message must have at least one word after the start index. "/fc" needs one argument
        // and "/f chat" needs two.
        if (args.length <= messageStart) {
            sendUsage(sender, messageStart == 0 ? "/fc <message>" : "/f chat <message>");
            return true;
        }
        Optional<Faction> faction = plugin.service().factionOf(player.getUniqueId());
        if (faction.isEmpty()) {
            sendError(sender, "You are not in a faction.");
            return true;
        }
        // Example: "/f chat hi all" with messageStart 1 joins args[1..2] into "hi all".
        String message = String.join(" ", List.of(args).subList(messageStart, args.length));
        // The Bukkit event is only fired when the setting is on. Listeners receive the faction,
        // the sender and the joined message before members are sent anything.
        if (plugin.settings().emitBukkitEvents()) {
            plugin.getServer().getPluginManager().callEvent(new StormFactionChatEvent(faction.get(), player, message));
        }
        // Format is "[tag] name: message", with the tag coming from the faction, not its display
        // name.
        Component formatted = Component.text("[", NamedTextColor.DARK_GRAY)
            .append(Component.text(faction.get().tag(), NamedTextColor.GOLD))
            .append(Component.text("] ", NamedTextColor.DARK_GRAY))
            .append(Component.text(player.getName(), NamedTextColor.AQUA))
            .append(Component.text(": ", NamedTextColor.GRAY))
            .append(Component.text(message, NamedTextColor.WHITE));
        // Each member of the faction who is online receives the line, the sender included. Offline
        // members are skipped.
        for (FactionMember member : faction.get().members().values()) {
            Player recipient = Bukkit.getPlayer(member.uuid());
            if (recipient != null && recipient.isOnline()) {
                recipient.sendMessage(formatted);
            }
        }
        return true;
    }

    private boolean relation(CommandSender sender, String[] args, String relationName) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sendUsage(sender, "/f " + relationName + " <faction>");
            return true;
        }
        // The target faction is resolved by name here, so the service receives its id.
        Optional<Faction> target = plugin.service().factionByName(args[1]);
        if (target.isEmpty()) {
            sendError(sender, "Faction not found.");
            return true;
        }
        // The subcommand word is parsed into a relation. Anything unparseable falls back to
        // NEUTRAL.
        FactionRelation relation = FactionRelation.parse(relationName).orElse(FactionRelation.NEUTRAL);
        return sendResult(sender, plugin.service().setRelation(player.getUniqueId(), target.get().id(), relation));
    }

    private boolean claim(CommandSender sender, String[] args) {
        if (!require(sender, "stormfactions.claim")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        // Radius comes from args[1] (0 when absent or non-numeric). The claims-admin node is
        // checked silently and passed on as an override flag.
        return sendResult(sender, plugin.service().claim(player, radius(args), requireNoMessage(sender, "stormfactions.admin.claims")));
    }

    private boolean unclaim(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        // Same radius and override rules as claim. No separate claim node is checked on this path.
        return sendResult(sender, plugin.service().unclaim(player, radius(args), requireNoMessage(sender, "stormfactions.admin.claims")));
    }

    private boolean autoclaim(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        return sendResult(sender, plugin.service().toggleAutoclaim(player.getUniqueId()));
    }

    private boolean unclaimAll(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return true;
        // The claims-admin node is passed on as the override flag for removing every claim of the
        // faction.
        return sendResult(sender, plugin.service().unclaimAll(player.getUniqueId(), requireNoMessage(sender, "stormfactions.admin.claims")));
    }

    private boolean setHome(CommandSender sender) {
        if (!require(sender, "stormfactions.home")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        return sendResult(sender, plugin.service().setHome(player));
    }

    private boolean home(CommandSender sender) {
        if (!require(sender, "stormfactions.home")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        return sendResult(sender, plugin.service().home(player));
    }

    private boolean warp(CommandSender sender, String[] args) {
        if (!require(sender, "stormfactions.warp")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sendUsage(sender, "/f warp set|del|list|go");
            return true;
        }
        // The faction is looked up once for every branch, but only the list branch reads it. The
        // other branches go through the service by player.
        Optional<Faction> faction = plugin.service().factionOf(player.getUniqueId());
        // Every branch below reports its own outcome, so the method returns true after the switch
        // whichever branch ran.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "set" -> {
                if (args.length < 3) {
                    sendUsage(sender, "/f warp set <name>");
                } else {
                    sendResult(sender, plugin.service().setWarp(player, args[2]));
                }
            }
            case "del" -> {
                if (args.length < 3) {
                    sendUsage(sender, "/f warp del <name>");
                } else {
                    sendResult(sender, plugin.service().deleteWarp(player.getUniqueId(), args[2]));
                }
            }
            case "list" -> {
                send(sender, StormFactionsMessages.header("Warps"));
                // A player with no faction sees an empty list and the "no warps" warning. Each
                // warp is printed as a clickable "go" action.
                List<String> warps = faction.map(value -> value.warps().keySet().stream().sorted().toList()).orElse(List.of());
                if (warps.isEmpty()) {
                    send(sender, StormFactionsMessages.warning("No faction warps are set."));
                } else {
                    warps.forEach(warp -> send(sender, Component.text("- ", NamedTextColor.DARK_GRAY)
                        .append(StormFactionsMessages.action(warp, "/f warp go " + warp, "Teleport to " + warp))));
                }
            }
            case "go" -> {
                if (args.length < 3) {
                    sendUsage(sender, "/f warp go <name>");
                } else {
                    sendResult(sender, plugin.service().warp(player, args[2]));
                }
            }
            default -> sendError(sender, "Unknown faction warp subcommand.");
        }
        return true;
    }

    private boolean bank(CommandSender sender, String[] args) {
        if (!require(sender, "stormfactions.bank")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        if (args.length < 2) {
            sendUsage(sender, "/f bank create|deposit|withdraw|balance|link|unlink");
            return true;
        }
        // Amounts are whole minor units parsed as long. Non-numeric input becomes 0 and is still
        // passed to the service, which decides how to handle it.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "create" -> sendResult(sender, plugin.service().createBank(player.getUniqueId()));
            case "deposit" -> {
                if (args.length < 3) {
                    sendUsage(sender, "/f bank deposit <minor-amount>");
                } else {
                    sendResult(sender, plugin.service().depositBank(player.getUniqueId(), parseLong(args[2], 0L)));
                }
            }
            case "withdraw" -> {
                if (args.length < 3) {
                    sendUsage(sender, "/f bank withdraw <minor-amount>");
                } else {
                    // Withdraw also passes the player's name, unlike deposit.
                    sendResult(sender, plugin.service().withdrawBank(player.getUniqueId(), player.getName(), parseLong(args[2], 0L)));
                }
            }
            case "balance" -> {
                send(sender, StormFactionsMessages.header("Bank"));
                send(sender, StormFactionsMessages.line("Balance", plugin.service().bankBalance(player.getUniqueId())));
            }
            case "link" -> {
                if (args.length < 3) {
                    sendUsage(sender, "/f bank link <bank>");
                } else {
                    sendResult(sender, plugin.service().linkBank(player.getUniqueId(), args[2]));
                }
            }
            case "unlink" -> sendResult(sender, plugin.service().unlinkBank(player.getUniqueId()));
            default -> sendError(sender, "Unknown faction bank subcommand.");
        }
        return true;
    }

    private boolean admin(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sendAdminHelp(sender);
            return true;
        }
        // No node guards the admin command as a whole. Each subcommand checks its own, except
        // status and storage, which print without any check.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            // "status" and "storage" are the same report: enabled state, storage description,
            // bridge availability and clickable Audit and Save actions.
            case "status", "storage" -> {
                send(sender, StormFactionsMessages.header("Status"));
                send(sender, StormFactionsMessages.line("State", plugin.settings().enabled() ? "enabled" : "disabled"));
                send(sender, StormFactionsMessages.line("Storage", plugin.service().storageDescription()));
                send(sender, StormFactionsMessages.line("ThunderPerms", plugin.permissionBridge().thunderPermsAvailable() ? "available" : "not available"));
                send(sender, StormFactionsMessages.line("StormEconomy", plugin.economyBridge().available() ? "available" : "not available"));
                send(sender, Component.text()
                    .append(StormFactionsMessages.action("Audit", "/stormfactions audit", "Open StormFactions diagnostics"))
                    .append(Component.text(" "))
                    .append(StormFactionsMessages.action("Save", "/stormfactions save", "Save StormFactions data"))
                    .build());
                yield true;
            }
            // Audit checks its own node inside audit().
            case "audit" -> audit(sender);
            case "backup" -> {
                if (require(sender, "stormfactions.admin.backup")) {
                    send(sender, plugin.service().backup()
                        ? StormFactionsMessages.success("StormFactions backup created.")
                        : StormFactionsMessages.error("Backup failed: " + plugin.service().storageIssue()));
                }
                yield true;
            }
            case "save" -> {
                if (require(sender, "stormfactions.admin.save")) {
                    send(sender, plugin.service().save()
                        ? StormFactionsMessages.success("StormFactions saved.")
                        : StormFactionsMessages.error("Save failed: " + plugin.service().storageIssue()));
                }
                yield true;
            }
            case "reload" -> {
                if (require(sender, "stormfactions.admin.reload")) {
                    plugin.reloadStormFactions();
                    send(sender, StormFactionsMessages.success("StormFactions reloaded."));
                }
                yield true;
            }
            case "prune" -> {
                if (require(sender, "stormfactions.admin.prune")) {
                    // The service returns a count of pruned records, which is shown directly in
                    // the message.
                    send(sender, StormFactionsMessages.success("Pruned " + plugin.service().pruneExpiredState() + " expired record(s)."));
                }
                yield true;
            }
            // reset, bypass and the system claim commands each check their own node inside their
            // handler.
            case "reset" -> reset(sender, args);
            case "bypass" -> bypass(sender);
            case "safezone" -> systemClaim(sender, args, ClaimOwnerType.SAFEZONE);
            case "warzone" -> systemClaim(sender, args, ClaimOwnerType.WARZONE);
            default -> {
                sendError(sender, "Unknown StormFactions subcommand.");
                yield true;
            }
        };
    }

    private boolean audit(CommandSender sender) {
        if (!require(sender, "stormfactions.admin.audit")) return true;
        send(sender, StormFactionsMessages.header("Audit"));
        send(sender, StormFactionsMessages.line("Storage", plugin.service().storageDescription()));
        send(sender, StormFactionsMessages.line("Storage health", plugin.service().storageHealthy() ? "healthy" : plugin.service().storageIssue()));
        send(sender, StormFactionsMessages.line("Factions", Integer.toString(plugin.service().data().factions().size())));
        send(sender, StormFactionsMessages.line("Claims", Integer.toString(plugin.service().data().claims().size())));
        send(sender, StormFactionsMessages.line("Member power profiles", Integer.toString(plugin.service().data().memberPowerProfiles().size())));
        send(sender, StormFactionsMessages.line("Audit records", Integer.toString(plugin.service().data().auditRecords().size())));
        return true;
    }

    private boolean reset(CommandSender sender, String[] args) {
        if (!require(sender, "stormfactions.admin.reset")) return true;
        // The literal "confirm" word is required, so a bare "/stormfactions reset" only prints
        // usage. The settings flag tells the service whether to back up first.
        if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
            int removed = plugin.service().resetAll(plugin.settings().backupBeforeDestructiveActions());
            send(sender, StormFactionsMessages.success("StormFactions reset complete. Removed " + removed + " faction(s)."));
            return true;
        }
        sendUsage(sender, "/stormfactions reset confirm");
        return true;
    }

    private boolean bypass(CommandSender sender) {
        if (!require(sender, "stormfactions.admin.bypass")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        // toggleBypass returns the new state, and that state picks between the "enabled." and
        // "disabled." wording.
        send(sender, StormFactionsMessages.success("StormFactions bypass " + (plugin.service().toggleBypass(player.getUniqueId()) ? "enabled." : "disabled.")));
        return true;
    }

    private boolean systemClaim(CommandSender sender, String[] args, ClaimOwnerType ownerType) {
        if (!require(sender, "stormfactions.admin.claims")) return true;
        Player player = requirePlayer(sender);
        if (player == null) return true;
        return sendResult(sender, plugin.service().claimSystem(player, radius(args), ownerType));
    }

    private void sendFactionInfo(CommandSender sender, Faction faction) {
        send(sender, StormFactionsMessages.header("Faction"));
        send(sender, summary(faction));
        // Blank description or bank name is shown as "none" instead of an empty value.
        send(sender, StormFactionsMessages.line("Description", faction.description().isBlank() ? "none" : faction.description()));
        send(sender, StormFactionsMessages.line("Bank", faction.bankName().isBlank() ? "none" : faction.bankName()));
        send(sender, StormFactionsMessages.line("Available land", Integer.toString(plugin.service().availableLand(faction.id()))));
    }

    private Component summary(Faction faction) {
        return StormFactionsMessages.factionSummary(
            faction,
            faction.members().size(),
            plugin.service().landCount(faction.id()),
            plugin.service().claimCapacity(faction.id()),
            plugin.service().factionPower(faction.id()),
            plugin.settings().powerDecimals()
        );
    }

    private boolean require(CommandSender sender, String permission) {
        // Passes if the sender has either the specific node or the umbrella "stormfactions.admin"
        // node. On failure the sender is told which specific node is missing.
        if (!plugin.permissionBridge().hasPermission(sender, permission) && !plugin.permissionBridge().hasPermission(sender, "stormfactions.admin")) {
            sendError(sender, "You do not have permission: " + permission);
            return false;
        }
        return true;
    }

    private boolean requireNoMessage(CommandSender sender, String permission) {
        return plugin.permissionBridge().hasPermission(sender, permission) || plugin.permissionBridge().hasPermission(sender, "stormfactions.admin");
    }

    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) return player;
        sendError(sender, "Only players can use that command.");
        return null;
    }

    private UUID actorId(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : StormFactionsService.consoleActor();
    }

    private Optional<UUID> memberId(Faction faction, String nameOrUuid) {
        try {
            // A string that parses as a UUID is only accepted if that UUID is a member. It is
            // never compared against member names.
            UUID uuid = UUID.fromString(nameOrUuid);
            return faction.hasMember(uuid) ? Optional.of(uuid) : Optional.empty();
        } catch (IllegalArgumentException ignored) {
            // Otherwise members are matched by case-insensitive name, and the first match in the
            // member map's iteration order wins.
            return faction.members().values().stream()
                .filter(member -> member.name().equalsIgnoreCase(nameOrUuid))
                .map(FactionMember::uuid)
                .findFirst();
        }
    }

    private int radius(String[] args) {
        // A missing or non-numeric radius becomes 0. The long is narrowed to int, so for example
        // 4294967297 becomes 1.
        return args.length > 1 ? (int) parseLong(args[1], 0L) : 0;
    }

    private int page(String[] args, int index) {
        // A missing or unparseable page becomes 1, and values below one are raised to 1. The upper
        // bound is applied later in sendFactionPage.
        return args.length > index ? Math.max(1, (int) parseLong(args[index], 1L)) : 1;
    }

    private long parseLong(String raw, long fallback) {
        try {
            // Any text Long.parseLong rejects, such as "abc", "" or "1.5", yields the fallback
            // instead of an exception.
            return Long.parseLong(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private boolean send(CommandSender sender, Component component) {
        sender.sendMessage(component);
        return true;
    }

    private boolean sendResult(CommandSender sender, StormFactionsResult result) {
        sender.sendMessage(StormFactionsMessages.result(result));
        return true;
    }

    private void sendUsage(CommandSender sender, String usage) {
        sender.sendMessage(StormFactionsMessages.usage(usage));
    }

    private void sendError(CommandSender sender, String message) {
        sender.sendMessage(StormFactionsMessages.error(message));
    }

    private void sendMainHelp(CommandSender sender) {
        send(sender, StormFactionsMessages.header("Commands"));
        send(sender, Component.text()
            .append(StormFactionsMessages.suggest("Create", "/f create ", "Create a faction"))
            .append(Component.text(" "))
            .append(StormFactionsMessages.suggest("Claim", "/f claim ", "Claim land"))
            .append(Component.text(" "))
            .append(StormFactionsMessages.action("Map", "/f map", "Show nearby claims"))
            .append(Component.text(" "))
            .append(StormFactionsMessages.action("Power", "/f power", "Show your faction power"))
            .build());
        send(sender, StormFactionsMessages.line("Common", "/f info, /f list, /f top, /f invite, /f join, /f home, /f warp, /f bank"));
    }

    private TargetIdentity targetIdentity(String nameOrUuid) {
        Player online = Bukkit.getPlayerExact(nameOrUuid);
        if (online != null && online.isOnline()) {
            return new TargetIdentity(online.getUniqueId(), online.getName());
        }
        try {
            UUID uuid = UUID.fromString(nameOrUuid);
            // An offline target given by UUID gets the first 8 characters of the canonical UUID
            // string as its name. Input that is neither an online name nor a UUID yields null.
            return new TargetIdentity(uuid, uuid.toString().substring(0, 8));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private void sendAdminHelp(CommandSender sender) {
        send(sender, StormFactionsMessages.header("Admin"));
        send(sender, StormFactionsMessages.line("Commands", "/stormfactions status|audit|backup|save|reload|prune|reset|bypass|safezone|warzone"));
    }

    private void sendFactionPage(CommandSender sender, String title, String commandBase, List<Faction> factions, int requestedPage) {
        // Page count is the ceiling of factions over page size, at least 1. Example: 23 factions
        // with size 10 gives 3 pages, and requesting page 5 shows page 3.
        int pageSize = plugin.settings().defaultPageSize();
        // An empty faction list still reports 1 page, with a header and no entries.
        int pages = Math.max(1, (int) Math.ceil(factions.size() / (double) pageSize));
        // The requested page is clamped into 1..pages so the skip below never passes the end of
        // the list.
        int page = Math.max(1, Math.min(requestedPage, pages));
        send(sender, StormFactionsMessages.header(title).append(Component.text(" " + page + "/" + pages, NamedTextColor.GRAY)));
        // Example: page 3 of size 10 starts at index 20, and limit then shows the remaining 3
        // factions.
        int start = (page - 1) * pageSize;
        factions.stream().skip(start).limit(pageSize).forEach(faction -> send(sender, summary(faction)));
        // Page controls appear only when there is more than one page and clickable actions are
        // enabled in settings.
        if (pages > 1 && plugin.settings().clickableActions()) {
            send(sender, StormFactionsMessages.pageControls(commandBase, page, pages));
        }
    }

    private static List<String> complete(String[] args, List<String> candidates) {
        // The prefix is the last argument, the one being typed, compared case-insensitively. An
        // empty last argument matches every candidate.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return candidates.stream()
            .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(prefix))
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList();
    }

    private static List<String> pageExamples() {
        return List.of("1", "2", "3");
    }

    private List<String> radiusExamples() {
        int max = plugin.settings().maxRadiusCommand();
        List<String> values = new ArrayList<>();
        // Suggests 0 up to the smaller of the configured maximum and 5. A maximum of 3 gives 0 to
        // 3, and a negative maximum gives an empty list.
        for (int radius = 0; radius <= Math.min(max, 5); radius++) {
            values.add(Integer.toString(radius));
        }
        return values;
    }

    private record TargetIdentity(UUID uuid, String name) {
    }
}
