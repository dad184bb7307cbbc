/*
 * Handles the /tbans command and its tab completion: onCommand lowercases the first argument and
 * sends it to one handler per subcommand, with "help" used when no argument is given. Handlers
 * check a permission through has, then parse positional arguments, then call the plugin's service,
 * web sync and integration bridges, and report back with coloured Adventure text. Ban and unban
 * share scopedArguments, which works out whether a scope word was typed and where the remaining
 * arguments begin. The only field is the plugin, which gives every handler its settings, storage
 * service and bridges.
 */
package dev.thunder.minecraftplugins.thunderbans;

import dev.thunder.minecraftplugins.blockledger.BlockLedgerEvidenceAssessment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Keeps no state of its own beyond the plugin reference, so one instance can serve every sender.
 */
final class ThunderBansCommand implements CommandExecutor, TabCompleter {
    private final ThunderBansPlugin plugin;

    ThunderBansCommand(ThunderBansPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercasing with Locale.ROOT makes "BAN" and "Ban" reach the same case whatever the
        // server's default locale is.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Every branch returns true, including each handler and the unknown-subcommand default, so
        // Bukkit never falls back to printing the command's usage text.
        return switch (sub) {
            case "help" -> help(sender);
            case "status" -> status(sender);
            case "web" -> web(sender);
            case "sync" -> sync(sender);
            case "ban" -> ban(sender, args, null);
            case "gban", "globalban" -> ban(sender, args, BanScope.GLOBAL);
            case "lban", "localban" -> ban(sender, args, BanScope.LOCAL);
            case "unban", "pardon" -> unban(sender, args, null);
            case "gunban", "globalunban" -> unban(sender, args, BanScope.GLOBAL);
            case "lunban", "localunban" -> unban(sender, args, BanScope.LOCAL);
            case "check" -> check(sender, args);
            case "contest" -> contest(sender, args);
            case "evidence" -> evidence(sender, args);
            case "reload" -> reload(sender);
            default -> {
                sender.sendMessage(Component.text("Unknown ThunderBans command. Use /tbans help.", NamedTextColor.RED));
                yield true;
            }
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Completions depend on how many arguments are typed so far and on the first argument. For
        // plain "ban" and "unban" the second word offers scope names, while the fixed-scope
        // aliases and "check" offer online player names straight away.
        if (args.length == 1) {
            return matching(args[0], List.of("help", "status", "web", "sync", "ban", "gban", "lban", "unban", "gunban", "lunban", "check", "contest", "evidence", "reload"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("ban")) {
            return matching(args[1], List.of("local", "global"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("unban")) {
            return matching(args[1], List.of("local", "global"));
        }
        if (args.length == 2 && List.of("gban", "globalban", "lban", "localban", "gunban", "globalunban", "lunban", "localunban", "check").contains(args[0].toLowerCase(Locale.ROOT))) {
            return matching(args[1], Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        }
        // Covers "/tbans ban global <player>" style input: a player name is only suggested in the
        // third position when the second word is a recognised scope alias.
        if (args.length == 3 && List.of("ban", "unban").contains(args[0].toLowerCase(Locale.ROOT)) && isScope(args[1])) {
            return matching(args[2], Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("contest")) {
            return matching(args[1], List.of("submit", "decide", "list"));
        }
        // For evidence, the second word is a ban ID with no suggestions, so only the third word,
        // the evidence type, gets completions.
        if (args.length == 3 && args[0].equalsIgnoreCase("evidence")) {
            return matching(args[2], List.of("link", "image", "video", "blockledger", "anticheat"));
        }
        return List.of();
    }

    private boolean help(CommandSender sender) {
        if (!has(sender, "thunderbans.command")) {
            denied(sender);
            return true;
        }
        sender.sendMessage(Component.text("ThunderBans", NamedTextColor.AQUA).append(Component.text(" moderation commands", NamedTextColor.GRAY)));
        // Each action line can be clicked to put the command into the chat box through action,
        // which saves staff from typing the syntax.
        action(sender, "/tbans web", "Web sign-in");
        action(sender, "/tbans status", "Status");
        action(sender, "/tbans ban local <player> <duration|perm> [rating] <reason>", "Local ban");
        action(sender, "/tbans ban global <player> <duration|perm> [rating] <reason>", "Global ban");
        action(sender, "/tbans unban local <ban|player>", "Local unban");
        action(sender, "/tbans unban global <ban|player>", "Global unban");
        action(sender, "/tbans contest list", "Tickets");
        return true;
    }

    private boolean status(CommandSender sender) {
        if (!has(sender, "thunderbans.command")) {
            denied(sender);
            return true;
        }
        // Status is read-only. It shows the plugin version, server mode, the service's active ban
        // count, the web sync status line and whether each integration bridge reports itself
        // available.
        sender.sendMessage(Component.text("ThunderBans " + plugin.getPluginMeta().getVersion(), NamedTextColor.AQUA));
        sender.sendMessage(Component.text("Mode: " + plugin.settings().serverMode()
                + " activeBans=" + plugin.service().activeBanCount(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Web: " + plugin.webSync().statusLine(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Integrations: ThunderPerms=" + plugin.thunderPermsBridge().available()
                + " BlockLedger=" + plugin.blockLedgerBridge().available()
                + " StormAntiCheat=" + plugin.stormAntiCheatBridge().available(), NamedTextColor.GRAY));
        return true;
    }

    private boolean web(CommandSender sender) {
        if (!has(sender, "thunderbans.web")) {
            denied(sender);
            return true;
        }
        // The token from createWebLink is tied to this sender and becomes part of the URL built by
        // linkUrl. The link is shown as clickable text with a hover hint.
        String token = plugin.webSync().createWebLink(sender);
        String url = plugin.settings().web().linkUrl(token);
        sender.sendMessage(
                Component.text("Open ThunderBans web panel: ", NamedTextColor.GREEN)
                        .append(Component.text(url, NamedTextColor.AQUA)
                                .clickEvent(ClickEvent.openUrl(url))
                                .hoverEvent(HoverEvent.showText(Component.text("Open one-time sign-in link"))))
        );
        return true;
    }

    private boolean sync(CommandSender sender) {
        if (!has(sender, "thunderbans.sync")) {
            denied(sender);
            return true;
        }
        // Both calls are asynchronous, so the message only confirms that the push and the poll
        // were started, not that they finished.
        plugin.webSync().pushSnapshotAsync();
        plugin.webSync().pollActionsAsync();
        sender.sendMessage(Component.text("ThunderBans web sync queued.", NamedTextColor.GREEN));
        return true;
    }

    /**
     * fixedScope is null for plain "ban". In that case scopedArguments reads an optional scope
     * word from args[1] and falls back to LOCAL.
     */
    private boolean ban(CommandSender sender, String[] args, BanScope fixedScope) {
        if (!has(sender, "thunderbans.ban")) {
            denied(sender);
            return true;
        }
        // Example: "/tbans ban global Steve 7d major griefing" gives offset 2, so the player is
        // args[2], the duration args[3], the rating args[4] and the reason args[5] onward. "/tbans
        // ban Steve 7d griefing" gives offset 1 and LOCAL scope.
        ScopedArguments scoped = scopedArguments(args, fixedScope);
        // Needs at least the player, the duration and one more word. That word may turn out to be
        // only the rating, which is why the reason is checked again below.
        if (args.length < scoped.offset() + 3) {
            sender.sendMessage(Component.text("Usage: /tbans ban [local|global] <player> <duration|perm> [minor|standard|major|severe] <reason>", NamedTextColor.RED));
            return true;
        }
        String targetName = args[scoped.offset()];
        if (!ThunderBansNames.validUsername(targetName)) {
            sender.sendMessage(Component.text("Use a valid Minecraft username.", NamedTextColor.RED));
            return true;
        }
        // The global permission gate runs before any record is created. Its
        // IllegalArgumentException message is shown to the sender as it is.
        if (scoped.scope() == BanScope.GLOBAL) {
            try {
                plugin.requireGlobalBanAllowed();
            } catch (IllegalArgumentException exception) {
                sender.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
                return true;
            }
        }
        // Only an online player resolves to a real UUID here. For an offline target the record is
        // stored with the UUID that resolveOnlineUuid returns, and kickIfOnline later falls back
        // to the name.
        UUID targetId = resolveOnlineUuid(targetName);
        long expires;
        try {
            expires = expiresAt(args[scoped.offset() + 1]);
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return true;
        }
        // ratingStart returns offset+3 only when the word after the duration is a known rating.
        // That equality is how the rating word is chosen; any other word starts the reason and the
        // rating defaults to STANDARD.
        int reasonStart = ratingStart(args, scoped.offset() + 2);
        String rating = reasonStart == scoped.offset() + 3
                ? args[scoped.offset() + 2]
                : BanRating.STANDARD.key();
        // Example: "/tbans ban Steve 7d major" has four arguments and reasonStart 4, so it passes
        // the first length check but fails here because no reason word follows the rating.
        if (args.length < reasonStart + 1) {
            sender.sendMessage(Component.text("Add a ban reason after the rating.", NamedTextColor.RED));
            return true;
        }
        List<EvidenceRecord> evidence = new ArrayList<>();
        // Anticheat evidence for the target UUID is gathered before the record exists, so it is
        // stored together with the ban in one service call.
        evidence.addAll(plugin.stormAntiCheatBridge().evidenceFor(targetId));
        BanRecord record = plugin.service().ban(targetId, targetName, senderUuid(sender), sender.getName(), join(args, reasonStart), expires, scoped.scope(), "command", rating, evidence);
        // The BlockLedger case is created after the ban so the case title can include the new ban
        // ID. Its case ID is then attached as evidence through a second service call.
        Optional<String> caseId = plugin.blockLedgerBridge().createCase("ThunderBans " + record.id() + " for " + record.targetName(), sender);
        caseId.ifPresent(value -> plugin.service().addEvidence(record.id(), new EvidenceRecord("blockledger", value, "BlockLedger case for this ban.", System.currentTimeMillis())));
        // Kicking happens after the record is saved, so the kick message can show the ban ID and a
        // player access token built from the stored record.
        kickIfOnline(plugin, record);
        // The && stops the web queue from being called for local bans, so fanout is false for
        // them. For global bans it holds the result returned by queueGlobalBanAsync.
        boolean fanout = scoped.scope() == BanScope.GLOBAL && plugin.webSync().queueGlobalBanAsync(record, senderUuid(sender), sender.getName());
        // The reply is yellow only when the scope is not LOCAL and nothing was queued. Otherwise
        // it is green.
        sender.sendMessage(Component.text("Created " + scoped.scope().key() + " ban for " + record.targetName()
                + ". Rating: " + record.rating()
                + ". Ban ID: " + record.id()
                + (scoped.scope() == BanScope.GLOBAL ? fanout ? " Sync queued." : " Web sync unavailable." : ""), !fanout && scoped.scope() != BanScope.LOCAL ? NamedTextColor.YELLOW : NamedTextColor.GREEN));
        return true;
    }

    private boolean unban(CommandSender sender, String[] args, BanScope fixedScope) {
        if (!has(sender, "thunderbans.unban")) {
            denied(sender);
            return true;
        }
        ScopedArguments scoped = scopedArguments(args, fixedScope);
        if (args.length < scoped.offset() + 1) {
            sender.sendMessage(Component.text("Usage: /tbans unban [local|global] <ban|player>", NamedTextColor.RED));
            return true;
        }
        // The target can be either a ban ID or a player name. revoke receives the raw string and
        // the scope, and does the matching.
        String target = args[scoped.offset()];
        if (scoped.scope() == BanScope.GLOBAL) {
            try {
                plugin.requireGlobalBanAllowed();
            } catch (IllegalArgumentException exception) {
                sender.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
                return true;
            }
        }
        // The local revoke runs before the web queue. For global scope the revoke is queued even
        // when nothing matched locally, which lets a network ban that this server never stored
        // still be lifted.
        Optional<BanRecord> record = plugin.service().revoke(target, scoped.scope());
        boolean fanout = scoped.scope() == BanScope.GLOBAL && plugin.webSync().queueGlobalRevokeAsync(target, senderUuid(sender), sender.getName());
        if (record.isPresent()) {
            sender.sendMessage(Component.text("Revoked " + scoped.scope().key() + " ban " + record.orElseThrow().id()
                    + ((scoped.scope() == BanScope.GLOBAL) ? fanout ? ". Sync queued." : ". Web sync unavailable." : "."), !fanout && scoped.scope() != BanScope.LOCAL ? NamedTextColor.YELLOW : NamedTextColor.GREEN));
        } else if (fanout) {
            sender.sendMessage(Component.text("No local global ban matched, but global revoke was queued.", NamedTextColor.YELLOW));
        } else {
            sender.sendMessage(Component.text("No active ban matched.", NamedTextColor.YELLOW));
        }
        return true;
    }

    private boolean check(CommandSender sender, String[] args) {
        if (!has(sender, "thunderbans.check")) {
            denied(sender);
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /tbans check <ban|player>", NamedTextColor.RED));
            return true;
        }
        String target = args[1];
        // Matches either a ban ID, ignoring case, or the player name through
        // ThunderBansNames.sameName. Inactive records are included too. At most the first ten
        // records, in the order the service returns them, are shown.
        List<BanRecord> matches = plugin.service().bans().stream()
                .filter(record -> record.id().equalsIgnoreCase(target) || ThunderBansNames.sameName(record.targetName(), target))
                .limit(10L)
                .toList();
        if (matches.isEmpty()) {
            sender.sendMessage(Component.text("No ban records matched.", NamedTextColor.YELLOW));
            return true;
        }
        for (BanRecord record : matches) {
            sender.sendMessage(Component.text(record.id() + " ", NamedTextColor.AQUA)
                    .append(Component.text(record.targetName(), NamedTextColor.YELLOW))
                    .append(Component.text(" active=" + record.active()
                            + " expires=" + (record.expiresAtMillis() == 0L ? "never" : record.expiresAtMillis())
                            + " scope=" + record.scope()
                            + " rating=" + record.rating()
                            + " evidence=" + record.evidence().size(), NamedTextColor.GRAY)));
        }
        return true;
    }

    private boolean contest(CommandSender sender, String[] args) {
        // With no second word, contest goes to the list view, so "/tbans contest" behaves like
        // "/tbans contest list".
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            return contestList(sender);
        }
        if (args[1].equalsIgnoreCase("submit")) {
            return contestSubmit(sender, args);
        }
        if (args[1].equalsIgnoreCase("decide")) {
            return contestDecide(sender, args);
        }
        sender.sendMessage(Component.text("Usage: /tbans contest submit|decide|list", NamedTextColor.RED));
        return true;
    }

    private boolean contestList(CommandSender sender) {
        if (!has(sender, "thunderbans.ticket.manage")) {
            denied(sender);
            return true;
        }
        // Only tickets whose status is exactly "OPEN" or "MEDIATING" are listed, compared
        // case-sensitively, and the list stops after ten.
        List<TicketRecord> tickets = plugin.service().tickets().stream()
                .filter(ticket -> ticket.status().equals("OPEN") || ticket.status().equals("MEDIATING"))
                .limit(10L)
                .toList();
        if (tickets.isEmpty()) {
            sender.sendMessage(Component.text("No open tickets.", NamedTextColor.GRAY));
            return true;
        }
        for (TicketRecord ticket : tickets) {
            sender.sendMessage(Component.text(ticket.id() + " " + ticket.playerName(), NamedTextColor.AQUA)
                    .append(Component.text(" type=" + ticket.type().toLowerCase(Locale.ROOT) + " ban=" + ticket.banId(), NamedTextColor.GRAY)));
        }
        return true;
    }

    private boolean contestSubmit(CommandSender sender, String[] args) {
        // The required length depends on the sender. A player's own name is used, so the message
        // starts at args[3]. Console must give a player name at args[3], so it needs one more
        // argument and the message starts at args[4].
        if (sender instanceof Player && args.length < 4) {
            sender.sendMessage(Component.text("Usage: /tbans contest submit <ban> <message>", NamedTextColor.RED));
            return true;
        }
        if (!(sender instanceof Player) && args.length < 5) {
            sender.sendMessage(Component.text("Usage: /tbans contest submit <ban> <player> <message>", NamedTextColor.RED));
            return true;
        }
        String name = sender instanceof Player player ? player.getName() : args.length >= 5 ? args[3] : "";
        String body = sender instanceof Player ? join(args, 3) : join(args, 4);
        TicketRecord contest;
        try {
            // args[2] is the ban ID. The service rejects bad input by throwing
            // IllegalArgumentException, and its message is passed on to the sender.
            contest = plugin.service().openTicket(args[2], name, "CONTEST", body);
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return true;
        }
        sender.sendMessage(Component.text("Contest ticket submitted: " + contest.id(), NamedTextColor.GREEN));
        return true;
    }

    private boolean contestDecide(CommandSender sender, String[] args) {
        if (!has(sender, "thunderbans.ticket.manage")) {
            denied(sender);
            return true;
        }
        if (args.length < 5) {
            sender.sendMessage(Component.text("Usage: /tbans contest decide <contest> <accept|deny> <response>", NamedTextColor.RED));
            return true;
        }
        // args[2] is the ticket ID and args[3] is the decision word, passed on without checking.
        // Everything from args[4] onward becomes the response. The status shown comes from the
        // ticket the service returns.
        Optional<TicketRecord> ticket = plugin.service().decideTicket(args[2], args[3], join(args, 4));
        if (ticket.isPresent()) {
            sender.sendMessage(Component.text("Ticket " + ticket.orElseThrow().status().toLowerCase(Locale.ROOT) + '.', NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("Ticket not found.", NamedTextColor.RED));
        }
        return true;
    }

    private boolean evidence(CommandSender sender, String[] args) {
        if (!has(sender, "thunderbans.evidence")) {
            denied(sender);
            return true;
        }
        if (args.length < 4) {
            sender.sendMessage(Component.text("Usage: /tbans evidence <ban> <link|image|video|blockledger|anticheat> <value> [caption]", NamedTextColor.RED));
            return true;
        }
        String type = args[2].toLowerCase(Locale.ROOT);
        String value = args[3];
        // The format check comes first and needs no integration. The existence checks that follow
        // only run when the matching bridge is available.
        if (!ThunderBansWebActionHandler.validEvidence(type, value)) {
            sender.sendMessage(Component.text("Invalid evidence reference.", NamedTextColor.RED));
            return true;
        }
        // BlockLedger references are only looked up when they start with "case-". Other valid
        // blockledger values skip the existence check.
        if (type.equals("blockledger")
                && plugin.blockLedgerBridge().available()
                && value.startsWith("case-")
                && !plugin.blockLedgerBridge().caseExists(value)) {
            sender.sendMessage(Component.text("BlockLedger case was not found.", NamedTextColor.RED));
            return true;
        }
        if (type.equals("anticheat")
                && plugin.stormAntiCheatBridge().available()
                && !plugin.stormAntiCheatBridge().caseExists(value)) {
            sender.sendMessage(Component.text("StormAntiCheat case was not found.", NamedTextColor.RED));
            return true;
        }
        // The caption is all words after the value, or an empty string when none were given.
        String caption = join(args, 4);
        if (type.equals("blockledger") && plugin.blockLedgerBridge().available()) {
            Optional<BlockLedgerEvidenceAssessment> assessment =
                    plugin.blockLedgerBridge().assessCase(value);
            // Any risk level other than "low" triggers the warning. It is printed in red when the
            // assessment reports high risk and in yellow otherwise, and it is also stored in the
            // caption. Example: caption "see grief" becomes "see grief BlockLedger staged/framing
            // review: ..." and an empty caption becomes just the warning.
            if (assessment.isPresent() && !assessment.orElseThrow().riskLevel().equals("low")) {
                String warning = "BlockLedger staged/framing review: "
                        + assessment.orElseThrow().riskLevel()
                        + " (" + assessment.orElseThrow().score() + "/100). "
                        + assessment.orElseThrow().summary();
                sender.sendMessage(Component.text(
                        warning,
                        assessment.orElseThrow().highRisk() ? NamedTextColor.RED : NamedTextColor.YELLOW
                ));
                caption = caption.isBlank() ? warning : caption + " " + warning;
            }
        }
        EvidenceRecord evidence = new EvidenceRecord(type, value, caption, System.currentTimeMillis());
        // args[1] is the ban ID. An empty Optional from addEvidence is reported as a missing ban,
        // and the evidence is not kept anywhere else.
        Optional<BanRecord> ban = plugin.service().addEvidence(args[1], evidence);
        if (ban.isPresent()) {
            sender.sendMessage(Component.text("Attached evidence to " + ban.orElseThrow().id() + '.', NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("Ban not found.", NamedTextColor.RED));
        }
        return true;
    }

    private boolean reload(CommandSender sender) {
        // Reload requires the admin node itself. has also accepts admin, so no other node grants
        // it.
        if (!has(sender, "thunderbans.admin")) {
            denied(sender);
            return true;
        }
        plugin.reloadThunderBans();
        sender.sendMessage(Component.text("ThunderBans reloaded.", NamedTextColor.GREEN));
        return true;
    }

    private boolean has(CommandSender sender, String permission) {
        // thunderbans.admin stands in for every specific node, so admins pass each has check
        // whatever nodes they are given.
        return sender.hasPermission(permission) || sender.hasPermission("thunderbans.admin");
    }

    private static void denied(CommandSender sender) {
        sender.sendMessage(Component.text("You do not have permission.", NamedTextColor.RED));
    }

    /**
     * ClickEvent.suggestCommand puts the text into the player's chat box without running it, so
     * placeholders like <player> can be filled in first.
     */
    private static void action(CommandSender sender, String command, String label) {
        sender.sendMessage(Component.text(label, NamedTextColor.AQUA)
                .append(Component.text(" - " + command, NamedTextColor.GRAY))
                .clickEvent(ClickEvent.suggestCommand(command)));
    }

    private static UUID senderUuid(CommandSender sender) {
        // Console and other non-player senders all get the same all-zero UUID, so their actions
        // are still recorded under the sender name passed next to it.
        return sender instanceof Player player ? player.getUniqueId() : new UUID(0L, 0L);
    }

    @SuppressWarnings("deprecation")
    private static UUID resolveOnlineUuid(String targetName) {
        // getPlayerExact needs a full, exact name match. A partial name does not resolve here.
        Player online = Bukkit.getPlayerExact(targetName);
        if (online != null) {
            return online.getUniqueId();
        }
        return new UUID(0L, 0L);
    }

    @SuppressWarnings("deprecation")
    private static void kickIfOnline(ThunderBansPlugin plugin, BanRecord record) {
        // The UUID lookup comes first. When the record's UUID matches no online player, an
        // exact-name lookup is tried, which covers bans created while the target was offline and
        // who has since joined.
        Player player = Bukkit.getPlayer(record.targetUuid());
        if (player == null) {
            player = Bukkit.getPlayerExact(record.targetName());
        }
        if (player != null) {
            player.kick(Component.text("You are banned from this server.", NamedTextColor.RED)
                    .append(Component.newline())
                    .append(Component.text("Reason: " + record.reason(), NamedTextColor.GRAY))
                    .append(Component.newline())
                    .append(Component.text("Rating: " + record.rating(), NamedTextColor.GRAY))
                    .append(Component.newline())
                    .append(Component.text("Ban ID: " + record.id(), NamedTextColor.DARK_GRAY))
                    .append(Component.newline())
                    .append(Component.text("Contest: " + plugin.settings().web().playerUrl(plugin.service().playerAccessToken(record)), NamedTextColor.AQUA)));
        }
    }

    private static long expiresAt(String raw) {
        // Durations are a positive whole number followed by one unit letter. Example: "2d" gives
        // amount 2 and unit 'd', so the result is now plus 172,800,000 ms.
        String value = raw.toLowerCase(Locale.ROOT);
        if (List.of("perm", "permanent", "forever", "never").contains(value)) {
            // 0 marks a permanent ban, and check displays it as "never".
            return 0L;
        }
        long amount;
        try {
            // The number is everything before the last character. "d" alone leaves an empty string
            // and throws NumberFormatException, and "" gives substring(0, -1), which throws
            // StringIndexOutOfBoundsException. Both cases are reported as "Invalid duration."
            amount = Long.parseLong(value.substring(0, value.length() - 1));
        } catch (NumberFormatException | StringIndexOutOfBoundsException exception) {
            throw new IllegalArgumentException("Invalid duration.");
        }
        // Rejects "0h" and negative amounts such as "-3d", which parse as numbers but would give
        // an expiry at or before now.
        if (amount <= 0L) {
            throw new IllegalArgumentException("Invalid duration.");
        }
        char unit = value.charAt(value.length() - 1);
        Duration duration = switch (unit) {
            case 'm' -> Duration.ofMinutes(amount);
            case 'h' -> Duration.ofHours(amount);
            case 'd' -> Duration.ofDays(amount);
            case 'w' -> Duration.ofDays(amount * 7L);
            default -> throw new IllegalArgumentException("Invalid duration unit.");
        };
        return System.currentTimeMillis() + duration.toMillis();
    }

    private static String join(String[] args, int start) {
        // Returns an empty string instead of calling copyOfRange when no words remain, so optional
        // trailing text such as a caption can be left out.
        if (start >= args.length) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }

    private static List<String> matching(String prefix, List<String> values) {
        // Matching is a case-insensitive prefix test and the results are sorted. An empty prefix
        // returns every value.
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .sorted()
                .toList();
    }

    private static ScopedArguments scopedArguments(String[] args, BanScope fixedScope) {
        // A fixed scope from an alias such as "gban" means args[1] is never read as a scope, so
        // the player is always at index 1.
        if (fixedScope != null) {
            return new ScopedArguments(fixedScope, 1);
        }
        // Example: args [unban, g, Steve] gives fromCommand("g") and offset 2. Args [unban, Steve]
        // fail the scope test and give LOCAL with offset 1.
        if (args.length > 1 && isScope(args[1])) {
            return new ScopedArguments(BanScope.fromCommand(args[1]), 2);
        }
        return new ScopedArguments(BanScope.LOCAL, 1);
    }

    private static boolean isScope(String value) {
        // A null value becomes an empty string, so it is never a scope and no exception is thrown.
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return List.of("local", "l", "server", "global", "g", "network").contains(normalized);
    }

    private static int ratingStart(String[] args, int possibleRatingIndex) {
        // When the expected rating position is past the end, that index is returned, so the reason
        // check in ban sees no reason words.
        if (possibleRatingIndex >= args.length) {
            return possibleRatingIndex;
        }
        String normalized = args[possibleRatingIndex].toLowerCase(Locale.ROOT);
        // A match moves the reason start one word along. The rating word itself is then read back
        // in ban by comparing the result with offset+3.
        return List.of("minor", "low", "standard", "major", "high", "severe", "critical").contains(normalized)
                ? possibleRatingIndex + 1
                : possibleRatingIndex;
    }

    /**
     * offset is the index of the first argument after the subcommand and any scope word: 1 without
     * a scope word and 2 with one.
     */
    private record ScopedArguments(BanScope scope, int offset) {
    }
}
