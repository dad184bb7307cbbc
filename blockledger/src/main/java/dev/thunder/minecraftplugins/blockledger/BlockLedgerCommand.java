/*
 * Implements the /blockledger command and its tab completion. onCommand checks the base
 * permission, then sends the first argument to one handler per subcommand. Each handler checks its
 * own permission, calls plugin.service() or another plugin manager, and writes Adventure
 * components back to the sender. Handlers that take query filters follow the same pipeline: parse
 * the arguments with QueryParser, optionally replace the radius with a WorldEdit selection found
 * by reflection, run the query, and drop entries whose action the sender may not view. Lookups
 * longer than one page are stored in the lookup session manager, and the clickable page links run
 * /blockledger page <session> <page> to read them back.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer. Apart from the plugin reference and static
 * constants it holds no state, so paging sessions, inspector toggles and reconstruction sessions
 * all live in the plugin's managers and are reached through the plugin.
 */
public final class BlockLedgerCommand implements CommandExecutor, TabCompleter {
    /**
     * Shared by formatEntry and timeOrDash, so every timestamp this command prints uses the
     * server's default time zone and the same second-precision pattern.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
            .withZone(ZoneId.systemDefault());
    /**
     * In this class the set is used only to build "#tag" suggestions in queryCompletions; which
     * hashtags take effect is decided by each handler calling hasHashtag.
     */
    private static final Set<String> ROLLBACK_HASHTAGS = Set.of("preview", "count", "verbose", "silent");
    /**
     * Gives access to settings, the ledger service, permission bridge, session managers and
     * logger; each handler reads these through it at call time rather than caching them.
     */
    private final BlockLedgerPlugin plugin;

    public BlockLedgerCommand(BlockLedgerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Base gate for every subcommand; a sender without blockledger.command gets the
        // no-permission message before any argument is examined, and the subcommand permissions
        // below are checked on top of this one.
        if (!has(sender, "blockledger.command")) {
            deny(sender);
            return true;
        }
        // A bare /blockledger shows help, which applies its own permission check.
        if (args.length == 0) {
            return help(sender, label);
        }
        // The subcommand is lowercased with Locale.ROOT so aliases match regardless of case. Every
        // branch returns true, which stops Bukkit from printing the plugin.yml usage text, and
        // unknown subcommands fall back to help rather than an error.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help", "?" -> help(sender, label);
            case "inspect", "i" -> inspect(sender);
            case "lookup", "l" -> lookup(sender, args, false);
            case "near" -> lookup(sender, args, true);
            case "rollback", "rb" -> rollback(sender, args, false);
            case "restore", "rs", "undo" -> rollback(sender, args, true);
            case "reconstruct", "reconstruction", "replay" -> reconstruct(sender, args);
            case "purge" -> purge(sender, args);
            case "case" -> caseCommand(sender, args);
            case "report" -> report(sender, args);
            case "alert" -> alert(sender, args);
            case "backup" -> backup(sender);
            case "verify" -> verify(sender);
            case "reindex" -> reindex(sender);
            case "migrate-db" -> migrateDb(sender);
            case "retention" -> retention(sender);
            case "status" -> status(sender);
            case "consumer" -> consumer(sender, args);
            case "flush" -> flush(sender);
            case "page" -> page(sender, args);
            case "reload" -> reload(sender);
            default -> help(sender, label);
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the base permission get no suggestions, which matches onCommand refusing
        // them.
        if (!has(sender, "blockledger.command")) {
            return List.of();
        }
        // The first argument is completed from the primary subcommand names; short aliases such as
        // "l" or "rb" are accepted by onCommand but not suggested.
        if (args.length == 1) {
            return matching(List.of("help", "inspect", "lookup", "near", "rollback", "restore", "reconstruct", "purge", "case",
                    "report", "alert", "backup", "verify", "reindex", "migrate-db", "retention", "status", "consumer",
                    "flush", "reload"), args[0]);
        }
        // Second argument of reconstruct: offers the reconstruction actions that reconstruct
        // dispatches on.
        if (args.length == 2 && args[0].equalsIgnoreCase("reconstruct")) {
            return matching(List.of("start", "preview", "entry", "case", "view", "leave",
                    "play", "pause", "forward", "next", "back", "prev", "restart", "controls", "stop", "status"), args[1]);
        }
        // Actions that operate on an existing session complete their third argument from the ids
        // of the service's current reconstruction sessions.
        if (args.length == 3 && args[0].equalsIgnoreCase("reconstruct")
                && (args[1].equalsIgnoreCase("view") || args[1].equalsIgnoreCase("leave")
                || args[1].equalsIgnoreCase("play") || args[1].equalsIgnoreCase("pause")
                || args[1].equalsIgnoreCase("forward") || args[1].equalsIgnoreCase("next")
                || args[1].equalsIgnoreCase("back") || args[1].equalsIgnoreCase("prev")
                || args[1].equalsIgnoreCase("restart") || args[1].equalsIgnoreCase("controls")
                || args[1].equalsIgnoreCase("stop"))) {
            return matching(plugin.service().reconstructionSessions().stream().map(BlockLedgerReconstructionSession::id).toList(), args[2]);
        }
        // After start or preview, every following argument is a query filter, so only the last
        // argument being typed is completed.
        if (args.length >= 3 && args[0].equalsIgnoreCase("reconstruct")
                && (args[1].equalsIgnoreCase("start") || args[1].equalsIgnoreCase("preview"))) {
            return queryCompletions(sender, args[args.length - 1]);
        }
        // Offers up to 25 open case ids; a database error during completion yields no suggestions
        // instead of propagating out of the completer.
        if (args.length == 3 && args[0].equalsIgnoreCase("reconstruct") && args[1].equalsIgnoreCase("case")) {
            try {
                return matching(plugin.service().cases(CaseStatus.OPEN, 25).stream().map(BlockLedgerCase::id).toList(), args[2]);
            } catch (java.sql.SQLException exception) {
                return List.of();
            }
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("consumer")) {
            return matching(List.of("status", "on", "off", "pause", "resume"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("case")) {
            return matching(List.of("create", "add", "timeline", "suspects", "rollback", "restore", "export", "close", "reopen", "list"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("report")) {
            return matching(List.of("queue", "storage", "activity", "suspects", "partial", "skips", "retention", "top"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("alert")) {
            return matching(List.of("status", "ack", "mute", "test"), args[1]);
        }
        // Any remaining argument position for lookup, near, rollback, restore or purge (and their
        // aliases) is treated as a filter token.
        if (isQueryCommand(args[0])) {
            return queryCompletions(sender, args[args.length - 1]);
        }
        return List.of();
    }

    /**
     * Prints the command reference, using the label the sender typed so an alias is echoed back in
     * the usage lines.
     */
    private boolean help(CommandSender sender, String label) {
        if (!has(sender, "blockledger.help")) {
            deny(sender);
            return true;
        }
        sender.sendMessage(Component.text("BlockLedger commands:", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/" + label + " inspect - toggle block inspector", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " lookup u:<user> t:<time> r:<radius|#world|#global> a:<action> i:<include> e:<exclude> [#count] [page:lines]", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " near - shortcut lookup around you", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " rollback u:<user> t:<time> r:<radius> [#preview]", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " restore u:<user> t:<time> r:<radius> [#preview]", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " reconstruct start|preview <filters> | entry <ids> | case <case> | view|controls|leave <session>", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " purge t:<time> [filters] [#preview|#count] - remove old records", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " case <create|add|timeline|suspects|rollback|restore|export|close|reopen>", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " report <queue|storage|activity|suspects|partial|skips|retention|top>", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " alert <status|ack|mute|test>", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " status | backup | verify | reindex | migrate-db | retention | consumer <on|off|status> | flush | reload", NamedTextColor.YELLOW));
        return true;
    }

    /**
     * Only players can inspect. toggle returns the new state for that player's UUID, and that
     * state picks which of the two configured messages is sent.
     */
    private boolean inspect(CommandSender sender) {
        if (!has(sender, "blockledger.inspect")) {
            deny(sender);
            return true;
        }
        if (sender instanceof Player player) {
            boolean enabled = plugin.inspectorManager().toggle(player.getUniqueId());
            player.sendMessage(message(enabled ? plugin.settings().messages().inspectOn() : plugin.settings().messages().inspectOff()));
            return true;
        }
        sender.sendMessage(message(plugin.settings().messages().playerOnly()));
        return true;
    }

    /**
     * Shared by lookup and near; nearShortcut is passed to the parser so near can build its
     * filters around the player's position without explicit arguments.
     */
    private boolean lookup(CommandSender sender, String[] args, boolean nearShortcut) {
        if (!has(sender, "blockledger.lookup")) {
            deny(sender);
            return true;
        }
        // Console senders have no position, so the parser receives null and must resolve radius
        // filters without a centre.
        Location location = sender instanceof Player player ? player.getLocation() : null;
        // Parsing starts at index 1 to skip the subcommand word. withWorldEditRadius returns empty
        // after it has already messaged the sender, so mapping it to null lets this method stop
        // without sending a second error.
        QueryParameters parameters = withWorldEditRadius(sender, new QueryParser(plugin.settings()).parse(args, 1, location, false, nearShortcut), args)
                .orElse(null);
        if (parameters == null) {
            return true;
        }
        try {
            // With #count only a number is printed, computed by viewableCount so hidden action
            // types are excluded from the total rather than counted and then filtered.
            if (parameters.hasHashtag("count")) {
                sender.sendMessage(Component.text("BlockLedger count: " + viewableCount(sender, parameters), NamedTextColor.YELLOW));
                return true;
            }
            // Rows are fetched first and then filtered per entry by action permission, so the page
            // count shown reflects only entries this sender can see.
            List<LedgerEntry> entries = plugin.service().query(parameters).stream()
                    .filter(entry -> canView(sender, entry))
                    .toList();
            // Passing the session manager and LOOKUP context lets sendLookup store multi-page
            // results so the page links work and page re-checks the lookup permission.
            sendLookup(sender, plugin.settings(), entries, parameters, plugin.lookupSessionManager(), LookupSessionManager.LookupContext.LOOKUP);
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Lookup failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger lookup failed.", exception);
        }
        return true;
    }

    /**
     * Handles both rollback and restore; restore selects both the permission node and the
     * direction passed to the service.
     */
    private boolean rollback(CommandSender sender, String[] args, boolean restore) {
        String permission = restore ? "blockledger.restore" : "blockledger.rollback";
        if (!has(sender, permission)) {
            deny(sender);
            return true;
        }
        Location location = sender instanceof Player player ? player.getLocation() : null;
        // The fourth parser argument is true here but false for lookup, purge and reconstruction
        // queries; this is the only query parse in this class that passes true.
        QueryParameters parameters = withWorldEditRadius(sender, new QueryParser(plugin.settings()).parse(args, 1, location, true, false), args)
                .orElse(null);
        if (parameters == null) {
            return true;
        }
        // The t: check scans the raw arguments (case-insensitively), so a time filter must have
        // been typed explicitly; a #preview run is allowed without one so the scope can be checked
        // first.
        if (plugin.settings().rollback().requireTimeParameter()
                && !containsPrefix(args, "t:")
                && !parameters.hasHashtag("preview")) {
            sender.sendMessage(Component.text("Rollback/restore requires t:<time>. Use #preview first if you are checking scope.", NamedTextColor.RED));
            return true;
        }
        // Preview is forced when either #preview is present or the configuration makes preview the
        // default, so with previewByDefault on a real rollback cannot be triggered from this
        // command.
        boolean preview = parameters.hasHashtag("preview") || plugin.settings().rollback().previewByDefault();
        try {
            // The third argument is true for preview or #count, so both run the service in its
            // non-applying mode; sendRollbackResult is given the same combined flag so the output
            // matches what was done.
            BlockLedgerService.RollbackResult result = plugin.service().rollback(parameters, restore, preview || parameters.hasHashtag("count"));
            // #silent suppresses all chat output, including the preview count; a failure still
            // reports through the catch below.
            if (parameters.hasHashtag("silent")) {
                return true;
            }
            sendRollbackResult(sender, restore, parameters.hasHashtag("count") || preview, result);
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Rollback/restore failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger rollback/restore failed.", exception);
        }
        return true;
    }

    /**
     * Dispatches the reconstruct actions. SQLExceptions from any of the query-based handlers are
     * caught once here, so they only declare the exception rather than handling it.
     */
    private boolean reconstruct(CommandSender sender, String[] args) {
        if (!has(sender, "blockledger.reconstruct")) {
            deny(sender);
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /blockledger reconstruct start|preview|entry|case|view|controls|play|pause|forward|back|restart|leave|stop|status",
                    NamedTextColor.RED));
            return true;
        }
        try {
            return switch (args[1].toLowerCase(Locale.ROOT)) {
                case "start" -> reconstructQuery(sender, args, 2, false);
                case "preview" -> reconstructPreview(sender, args);
                case "entry" -> reconstructEntries(sender, args, false);
                case "case" -> reconstructCase(sender, args, false);
                case "view" -> reconstructView(sender, args);
                case "leave" -> reconstructLeave(sender, args);
                case "play" -> reconstructPlay(sender, args);
                case "pause" -> reconstructPause(sender, args);
                case "forward", "next" -> reconstructStepForward(sender, args);
                case "back", "prev" -> reconstructStepBack(sender, args);
                case "restart" -> reconstructRestart(sender, args);
                case "controls" -> reconstructControls(sender, args);
                case "stop" -> reconstructStop(sender, args);
                case "status" -> reconstructStatus(sender);
                default -> {
                    sender.sendMessage(Component.text("Usage: /blockledger reconstruct start|preview|entry|case|view|controls|play|pause|forward|back|restart|leave|stop|status",
                            NamedTextColor.RED));
                    yield true;
                }
            };
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Reconstruction failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger reconstruction command failed.", exception);
            return true;
        }
    }

    /**
     * Preview accepts "entry <ids>", "case <case>" or plain filters. The first two are rewritten
     * into a three-element argument array because reconstructEntries and reconstructCase read
     * their id from index 2; any arguments after args[3] are dropped.
     */
    private boolean reconstructPreview(CommandSender sender, String[] args) throws SQLException {
        if (args.length >= 4 && args[2].equalsIgnoreCase("entry")) {
            return reconstructEntries(sender, new String[]{"reconstruct", "entry", args[3]}, true);
        }
        if (args.length >= 4 && args[2].equalsIgnoreCase("case")) {
            return reconstructCase(sender, new String[]{"reconstruct", "case", args[3]}, true);
        }
        // Filters for a query preview start at index 2, after "reconstruct preview".
        return reconstructQuery(sender, args, 2, true);
    }

    /**
     * Resolves explicit ledger ids, filters them by view permission, then either previews or
     * starts a session depending on the flag.
     */
    private boolean reconstructEntries(CommandSender sender, String[] args, boolean preview) throws SQLException {
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /blockledger reconstruct entry <id[,id...]>", NamedTextColor.RED));
            return true;
        }
        // For example "12, x,0,7" yields [12, 7]; when every token is rejected the list is empty
        // and the message below is sent instead of calling the service.
        List<Long> ids = parseEntryIds(args[2]);
        if (ids.isEmpty()) {
            sender.sendMessage(Component.text("No valid ledger entry IDs were supplied.", NamedTextColor.RED));
            return true;
        }
        List<LedgerEntry> entries = plugin.service().entriesByIds(ids).stream()
                .filter(entry -> canView(sender, entry))
                .toList();
        sendReconstructionResult(sender, preview ? plugin.service().previewReconstruction(entries) : startReconstruction(sender, entries));
        return true;
    }

    /**
     * The case id is passed as typed; the number of entries read is capped by the reconstruction
     * maxRecords setting, not the lookup limit.
     */
    private boolean reconstructCase(CommandSender sender, String[] args, boolean preview) throws SQLException {
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /blockledger reconstruct case <case>", NamedTextColor.RED));
            return true;
        }
        List<LedgerEntry> entries = plugin.service().caseEntries(args[2], plugin.settings().reconstruction().maxRecords()).stream()
                .filter(entry -> canView(sender, entry))
                .toList();
        sendReconstructionResult(sender, preview ? plugin.service().previewReconstruction(entries) : startReconstruction(sender, entries));
        return true;
    }

    /**
     * startIndex lets callers place the filters after any number of leading words; both start and
     * the filter form of preview use 2.
     */
    private boolean reconstructQuery(CommandSender sender, String[] args, int startIndex, boolean preview) throws SQLException {
        Location location = sender instanceof Player player ? player.getLocation() : null;
        QueryParameters parameters = withWorldEditRadius(sender, new QueryParser(plugin.settings()).parse(args, startIndex, location, false, false), args)
                .orElse(null);
        if (parameters == null) {
            return true;
        }
        List<LedgerEntry> entries = plugin.service().query(parameters).stream()
                .filter(entry -> canView(sender, entry))
                .toList();
        sendReconstructionResult(sender, preview ? plugin.service().previewReconstruction(entries) : startReconstruction(sender, entries));
        return true;
    }

    /**
     * A player starter is attached as the first viewer; a console starter passes an empty list, so
     * the session starts with no viewers until someone runs view.
     */
    private BlockLedgerReconstructionResult startReconstruction(CommandSender sender, List<LedgerEntry> entries) {
        List<Player> viewers = sender instanceof Player player ? List.of(player) : List.of();
        return plugin.service().startReconstruction(entries, viewers);
    }

    /**
     * Stopping requires the separate admin node. Without a session argument an empty id is passed,
     * and the result message from the service is relayed as is.
     */
    private boolean reconstructStop(CommandSender sender, String[] args) {
        if (!has(sender, "blockledger.reconstruct.admin")) {
            deny(sender);
            return true;
        }
        sendReconstructionResult(sender, plugin.service().stopReconstruction(args.length >= 3 ? args[2] : ""));
        return true;
    }

    /**
     * Joining a session needs a player, since the player object is handed to the service to be
     * added as a viewer.
     */
    private boolean reconstructView(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            if (args.length < 3) {
                sender.sendMessage(Component.text("Usage: /blockledger reconstruct view <session>", NamedTextColor.RED));
                return true;
            }
            sendReconstructionResult(sender, plugin.service().viewReconstruction(args[2], player));
            return true;
        }
        sender.sendMessage(message(plugin.settings().messages().playerOnly()));
        return true;
    }

    /**
     * The session argument is optional here; an empty id is passed when it is missing, and the
     * service's result message is shown either way.
     */
    private boolean reconstructLeave(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            sendReconstructionResult(sender, plugin.service().leaveReconstruction(args.length >= 3 ? args[2] : "", player));
            return true;
        }
        sender.sendMessage(message(plugin.settings().messages().playerOnly()));
        return true;
    }

    private boolean reconstructPlay(CommandSender sender, String[] args) {
        return reconstructControl(sender, args, "play");
    }

    private boolean reconstructPause(CommandSender sender, String[] args) {
        return reconstructControl(sender, args, "pause");
    }

    private boolean reconstructStepForward(CommandSender sender, String[] args) {
        return reconstructControl(sender, args, "forward");
    }

    private boolean reconstructStepBack(CommandSender sender, String[] args) {
        return reconstructControl(sender, args, "back");
    }

    private boolean reconstructRestart(CommandSender sender, String[] args) {
        return reconstructControl(sender, args, "restart");
    }

    private boolean reconstructControls(CommandSender sender, String[] args) {
        return reconstructControl(sender, args, "controls");
    }

    /**
     * Common body for the playback actions. Each control name maps to one reconstructionService
     * call with the session id from args[2] and the acting player; the default branch produces a
     * failure result instead of throwing.
     */
    private boolean reconstructControl(CommandSender sender, String[] args, String control) {
        if (sender instanceof Player player) {
            if (args.length < 3) {
                sender.sendMessage(Component.text("Usage: /blockledger reconstruct " + control + " <session>", NamedTextColor.RED));
                return true;
            }
            BlockLedgerReconstructionResult result = switch (control) {
                case "play" -> plugin.reconstructionService().play(args[2], player);
                case "pause" -> plugin.reconstructionService().pause(args[2], player);
                case "forward" -> plugin.reconstructionService().stepForward(args[2], player);
                case "back" -> plugin.reconstructionService().stepBack(args[2], player);
                case "restart" -> plugin.reconstructionService().restart(args[2], player);
                case "controls" -> plugin.reconstructionService().controls(args[2], player);
                default -> BlockLedgerReconstructionResult.failure("Unknown reconstruction control.", List.of());
            };
            sendReconstructionResult(sender, result);
            return true;
        }
        sender.sendMessage(message(plugin.settings().messages().playerOnly()));
        return true;
    }

    /**
     * Lists every reconstruction session the service reports, one line each with its lowercased
     * state, world, entry count and viewer count.
     */
    private boolean reconstructStatus(CommandSender sender) {
        List<BlockLedgerReconstructionSession> sessions = plugin.service().reconstructionSessions();
        if (sessions.isEmpty()) {
            sender.sendMessage(Component.text("No active BlockLedger reconstruction sessions.", NamedTextColor.GRAY));
            return true;
        }
        sender.sendMessage(Component.text("Active BlockLedger reconstruction sessions:", NamedTextColor.GOLD));
        for (var session : sessions) {
            sender.sendMessage(Component.text(
                    session.id() + " state=" + session.state().name().toLowerCase(Locale.ROOT)
                            + " world=" + session.worldName()
                            + " entries=" + session.entryCount()
                            + " viewers=" + session.viewers().size(),
                    NamedTextColor.YELLOW));
        }
        return true;
    }

    /**
     * Colour follows success. The session id is appended only when non-blank, and at most three
     * issue strings are shown so long issue lists do not flood chat.
     */
    private void sendReconstructionResult(CommandSender sender, BlockLedgerReconstructionResult result) {
        sender.sendMessage(Component.text(result.message(), result.success() ? NamedTextColor.GREEN : NamedTextColor.RED));
        sender.sendMessage(Component.text("eligible=" + result.eligibleEntries()
                + ", ineligible=" + result.ineligibleEntries()
                + (result.sessionId().isBlank() ? "" : ", session=" + result.sessionId()), NamedTextColor.GRAY));
        result.issues().stream().limit(3).forEach(issue -> sender.sendMessage(Component.text(issue, NamedTextColor.DARK_GRAY)));
    }

    /**
     * Splits on commas, trims each piece and keeps only positive longs; non-numeric tokens are
     * skipped by the catch and zero or negative ids by the check, so duplicates are kept and order
     * follows the input.
     */
    private List<Long> parseEntryIds(String raw) {
        List<Long> ids = new ArrayList<>();
        for (String piece : raw.split(",")) {
            try {
                long id = Long.parseLong(piece.trim());
                if (id > 0) {
                    ids.add(id);
                }
            } catch (NumberFormatException ignored) {
                // Ignore bad IDs; result message will report no valid IDs if every token is bad.
            }
        }
        return ids;
    }

    /**
     * Preview output shows only the count (plus the batch id when one was assigned). Applied
     * output shows changed and total counts from the configured template, then batch, skipped and
     * partial counts, and at most five issues with details cut to 64 characters.
     */
    private void sendRollbackResult(CommandSender sender, boolean restore, boolean preview, BlockLedgerService.RollbackResult result) {
        if (preview) {
            sender.sendMessage(message(plugin.settings().messages().rollbackPreview(), java.util.Map.of("count", Integer.toString(result.count()))));
            if (!result.batchId().isBlank()) {
                sender.sendMessage(Component.text("Preview batch=" + result.batchId(), NamedTextColor.GRAY));
            }
            return;
        }
        sender.sendMessage(message(restore ? plugin.settings().messages().restoreComplete() : plugin.settings().messages().rollbackComplete(),
                java.util.Map.of("changed", Integer.toString(result.changed()), "count", Integer.toString(result.count()))));
        sender.sendMessage(Component.text("Batch=" + result.batchId()
                + ", skipped=" + result.skipped()
                + ", partial=" + result.partial(), NamedTextColor.GRAY));
        result.issues().stream().limit(5).forEach(issue -> sender.sendMessage(Component.text(" - " + issue.type().name().toLowerCase(Locale.ROOT)
                + " row=" + issue.entryId() + " " + trim(issue.details(), 64), NamedTextColor.DARK_GRAY)));
    }

    /**
     * Purge validation runs in order: permission, filter parsing, an explicit t: argument, a
     * positive start time, then the minimum-age rule for the sender type, and only then the
     * preview or deletion.
     */
    private boolean purge(CommandSender sender, String[] args) {
        if (!has(sender, "blockledger.purge")) {
            deny(sender);
            return true;
        }
        QueryParameters parameters = withWorldEditRadius(sender,
                new QueryParser(plugin.settings()).parse(args, 1, sender instanceof Player player ? player.getLocation() : null, false, false), args)
                .orElse(null);
        if (parameters == null) {
            return true;
        }
        // The raw argument scan requires the time filter to be typed; a default time supplied by
        // the parser would not pass this check.
        if (!containsPrefix(args, "t:")) {
            sender.sendMessage(Component.text("Purge requires t:<time>, for example t:30d.", NamedTextColor.RED));
            return true;
        }
        // A non-positive sinceMillis is treated as an unusable time and rejected before any age
        // arithmetic.
        if (parameters.sinceMillis() <= 0) {
            sender.sendMessage(Component.text("Invalid purge time. Use a duration such as t:30d or t:90d-30d.", NamedTextColor.RED));
            return true;
        }
        // Age is measured from the newest timestamp the purge could reach. For example, if that
        // timestamp is two days ago and the in-game minimum is 7 days, ageMillis is about
        // 172,800,000, below 604,800,000, so the purge is refused.
        long ageMillis = System.currentTimeMillis() - newestPurgeTimestamp(parameters);
        // Console senders use the hour-based setting and everyone else the day-based one; 12
        // console hours gives 12 × 3,600,000 = 43,200,000 ms. The long literals keep the
        // multiplication in long arithmetic.
        long minimumMillis = sender instanceof ConsoleCommandSender
                ? plugin.settings().purge().minimumAgeHoursConsole() * 60L * 60L * 1000L
                : plugin.settings().purge().minimumAgeDaysInGame() * 24L * 60L * 60L * 1000L;
        if (ageMillis < minimumMillis) {
            sender.sendMessage(Component.text("That purge is too recent for this sender. Minimum age is " + durationText(minimumMillis) + ".",
                    NamedTextColor.RED));
            return true;
        }
        try {
            // Both #preview and #count only count; the count uses purgeCountParameters so an
            // open-ended time range is turned into a bounded one first.
            if (parameters.hasHashtag("preview") || parameters.hasHashtag("count")) {
                long count = plugin.service().count(purgeCountParameters(parameters));
                sender.sendMessage(message(plugin.settings().messages().purgePreview(), java.util.Map.of("count", Long.toString(count))));
                return true;
            }
            // The original parameters, not the count variant, go to the service for the actual
            // purge; #silent hides only the success message.
            int purged = plugin.service().purge(parameters);
            if (!parameters.hasHashtag("silent")) {
                sender.sendMessage(message(plugin.settings().messages().purgeComplete(), java.util.Map.of("count", Integer.toString(purged))));
            }
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Purge failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger purge failed.", exception);
        }
        return true;
    }

    /**
     * Dispatches case subcommands. Each one declares SQLException, including export, which wraps
     * its IOException, so this single catch reports all failures.
     */
    private boolean caseCommand(CommandSender sender, String[] args) {
        if (!has(sender, "blockledger.case")) {
            deny(sender);
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /blockledger case <create|add|timeline|suspects|rollback|restore|export|close|reopen|list>", NamedTextColor.RED));
            return true;
        }
        try {
            return switch (args[1].toLowerCase(Locale.ROOT)) {
                case "create" -> caseCreate(sender, args);
                case "add" -> caseAdd(sender, args);
                case "timeline" -> caseTimeline(sender, args);
                case "suspects" -> caseSuspects(sender, args);
                case "rollback" -> caseRollback(sender, args, false);
                case "restore" -> caseRollback(sender, args, true);
                case "export" -> caseExport(sender, args);
                case "close" -> caseStatus(sender, args, CaseStatus.CLOSED);
                case "reopen" -> caseStatus(sender, args, CaseStatus.OPEN);
                case "list" -> caseList(sender);
                default -> {
                    sender.sendMessage(Component.text("Unknown case command.", NamedTextColor.RED));
                    yield true;
                }
            };
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Case command failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger case command failed.", exception);
            return true;
        }
    }

    /**
     * All arguments after "case create" are joined with single spaces to form the title; with
     * none, "Untitled case" is used. The service returns the stored case, whose id is echoed back.
     */
    private boolean caseCreate(CommandSender sender, String[] args) throws SQLException {
        String title = args.length <= 2 ? "Untitled case" : String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        BlockLedgerCase ledgerCase = plugin.service().createCase(title, sender);
        sender.sendMessage(Component.text("Created case " + ledgerCase.id() + ": " + ledgerCase.title(), NamedTextColor.GREEN));
        return true;
    }

    /**
     * Needs at least a case id and one filter token. The case must exist before the query runs, so
     * a typo in the id stops the command without touching the database further.
     */
    private boolean caseAdd(CommandSender sender, String[] args) throws SQLException {
        if (args.length < 4) {
            sender.sendMessage(Component.text("Usage: /blockledger case add <case> <query filters>", NamedTextColor.RED));
            return true;
        }
        // The id is lowercased for both the lookup and the insert, so case ids are matched
        // case-insensitively here while other case subcommands pass args[2] unchanged.
        String caseId = args[2].toLowerCase(Locale.ROOT);
        if (plugin.service().caseById(caseId).isEmpty()) {
            sender.sendMessage(Component.text("Case not found: " + caseId, NamedTextColor.RED));
            return true;
        }
        Location location = sender instanceof Player player ? player.getLocation() : null;
        // Filters begin at index 3, after "case add <case>", and the ids of every returned entry
        // are stored in the case.
        QueryParameters parameters = withWorldEditRadius(sender, new QueryParser(plugin.settings()).parse(args, 3, location, false, false), args)
                .orElse(null);
        if (parameters == null) {
            return true;
        }
        List<Long> ids = plugin.service().query(parameters).stream().map(LedgerEntry::id).toList();
        plugin.service().addEntriesToCase(caseId, ids);
        sender.sendMessage(Component.text("Added " + ids.size() + " record(s) to " + caseId + ".", NamedTextColor.GREEN));
        return true;
    }

    /**
     * Reads up to the lookup maxResults of the case's entries, hides those whose action the sender
     * may not view, and shows them with the normal paged lookup output.
     */
    private boolean caseTimeline(CommandSender sender, String[] args) throws SQLException {
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /blockledger case timeline <case>", NamedTextColor.RED));
            return true;
        }
        List<LedgerEntry> entries = plugin.service().caseEntries(args[2], plugin.settings().lookup().maxResults()).stream()
                .filter(entry -> canView(sender, entry))
                .toList();
        // These parameters are not used to query; they only drive paging and formatting: page 1,
        // the default page size and no hashtags, so verbose detail is never shown in a timeline.
        sendLookup(sender, plugin.settings(), entries, new QueryParameters(
                Set.of(), 0, Long.MAX_VALUE, RadiusFilter.global(), Set.of(), Set.of(), Set.of(), Set.of(), 1,
                plugin.settings().lookup().defaultLinesPerPage()
        ), plugin.lookupSessionManager(), LookupSessionManager.LookupContext.LOOKUP);
        return true;
    }

    /**
     * Counts the case's entries per user name and prints the ten users with the most entries,
     * highest first; equal counts have no defined order.
     */
    private boolean caseSuspects(CommandSender sender, String[] args) throws SQLException {
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /blockledger case suspects <case>", NamedTextColor.RED));
            return true;
        }
        Map<String, Long> counts = plugin.service().caseEntries(args[2], plugin.settings().lookup().maxResults()).stream()
                .collect(Collectors.groupingBy(LedgerEntry::userName, Collectors.counting()));
        sender.sendMessage(Component.text("Case suspects:", NamedTextColor.GOLD));
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(10)
                .forEach(entry -> sender.sendMessage(Component.text(entry.getKey() + ": " + entry.getValue(), NamedTextColor.GRAY)));
        return true;
    }

    /**
     * Rolls back or restores exactly the entries attached to a case. It checks the same permission
     * nodes as the top-level rollback and restore, and honours previewByDefault in the same way.
     */
    private boolean caseRollback(CommandSender sender, String[] args, boolean restore) throws SQLException {
        String permission = restore ? "blockledger.restore" : "blockledger.rollback";
        if (!has(sender, permission)) {
            deny(sender);
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /blockledger case " + (restore ? "restore" : "rollback") + " <case> [#preview]", NamedTextColor.RED));
            return true;
        }
        // #preview is detected by scanning the raw arguments case-insensitively, since these
        // arguments are never passed through QueryParser.
        boolean preview = Arrays.stream(args).anyMatch(arg -> arg.equalsIgnoreCase("#preview")) || plugin.settings().rollback().previewByDefault();
        // Wide-open filters (all time, global radius, no user or action limits) combined with
        // withCaseId leave the case id as the only narrowing filter.
        QueryParameters parameters = new QueryParameters(
                Set.of(), 0, Long.MAX_VALUE, RadiusFilter.global(), Set.of(), Set.of(), Set.of(), Set.of(), 1,
                plugin.settings().lookup().maxLinesPerPage()
        ).withCaseId(args[2]);
        BlockLedgerService.RollbackResult result = plugin.service().rollback(parameters, restore, preview);
        sendRollbackResult(sender, restore, preview, result);
        return true;
    }

    /**
     * Writes the case's entries, capped at lookup maxResults, to a CSV under the plugin data
     * folder's exports directory and reports the absolute path.
     */
    private boolean caseExport(CommandSender sender, String[] args) throws SQLException {
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /blockledger case export <case>", NamedTextColor.RED));
            return true;
        }
        List<LedgerEntry> entries = plugin.service().caseEntries(args[2], plugin.settings().lookup().maxResults());
        File folder = new File(plugin.getDataFolder(), "exports");
        // The file name is the lowercased case id with every character outside a-z, 0-9,
        // underscore and hyphen replaced by a hyphen, plus the current millis: "Case #1" becomes
        // "case--1-<millis>.csv".
        File output = new File(folder, args[2].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-")
                + "-" + System.currentTimeMillis() + ".csv");
        try {
            Files.createDirectories(folder.toPath());
            // The header lists fourteen columns and each row writes the same fourteen values in
            // the same order, every one quoted by csv, so commas, quotes and line breaks in
            // metadata stay inside their field.
            try (FileWriter writer = new FileWriter(output, StandardCharsets.UTF_8)) {
                writer.write("id,timestamp,action,user,world,x,y,z,target,cause,source,batch,metadata,structured_metadata\n");
                for (LedgerEntry entry : entries) {
                    writer.write(csv(entry.id()) + "," + csv(entry.timestampMillis()) + "," + csv(entry.action().name()) + ","
                            + csv(entry.userName()) + "," + csv(entry.worldName()) + "," + csv(entry.x()) + "," + csv(entry.y()) + ","
                            + csv(entry.z()) + "," + csv(entry.targetType()) + "," + csv(entry.causeType()) + "," + csv(entry.sourcePlugin()) + ","
                            + csv(entry.rollbackBatchId()) + "," + csv(entry.metadata()) + "," + csv(entry.structuredMetadata()) + "\n");
                }
            }
        } catch (IOException exception) {
            // Converting to SQLException lets caseCommand's single catch report write failures
            // with the same console logging as database errors.
            throw new SQLException("Unable to export case " + args[2] + ".", exception);
        }
        sender.sendMessage(Component.text("Exported " + entries.size() + " case record(s): " + output.getAbsolutePath(), NamedTextColor.GREEN));
        return true;
    }

    /**
     * Looks up the case, then stores a copy with the new status and the current time; close and
     * reopen share this path and differ only in the target status.
     */
    private boolean caseStatus(CommandSender sender, String[] args, CaseStatus status) throws SQLException {
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /blockledger case " + (status == CaseStatus.CLOSED ? "close" : "reopen") + " <case>", NamedTextColor.RED));
            return true;
        }
        BlockLedgerCase ledgerCase = plugin.service().caseById(args[2]).orElse(null);
        if (ledgerCase == null) {
            sender.sendMessage(Component.text("Case not found: " + args[2], NamedTextColor.RED));
            return true;
        }
        plugin.service().updateCase(ledgerCase.withStatus(status, System.currentTimeMillis()));
        sender.sendMessage(Component.text("Case " + ledgerCase.id() + " is now " + status.name().toLowerCase(Locale.ROOT) + ".", NamedTextColor.GREEN));
        return true;
    }

    /**
     * Shows at most ten open cases with their last update time, or a dash when that time is not
     * positive.
     */
    private boolean caseList(CommandSender sender) throws SQLException {
        sender.sendMessage(Component.text("Open BlockLedger cases:", NamedTextColor.GOLD));
        for (BlockLedgerCase ledgerCase : plugin.service().cases(CaseStatus.OPEN, 10)) {
            sender.sendMessage(Component.text(ledgerCase.id() + " " + ledgerCase.title() + " updated=" + timeOrDash(ledgerCase.updatedAtMillis()),
                    NamedTextColor.GRAY));
        }
        return true;
    }

    /**
     * With no report name the storage report runs, which is the verify output. Storage and
     * retention call handlers that check their own permissions in addition to blockledger.report.
     */
    private boolean report(CommandSender sender, String[] args) {
        if (!has(sender, "blockledger.report")) {
            deny(sender);
            return true;
        }
        // Report names are lowercased, and "top" and "suspects" lead to the same output.
        String report = args.length < 2 ? "storage" : args[1].toLowerCase(Locale.ROOT);
        try {
            return switch (report) {
                case "queue" -> {
                    sender.sendMessage(Component.text("Queue=" + plugin.service().queueSize()
                            + ", consumer=" + (plugin.service().consumerEnabled() ? "on" : "paused")
                            + ", wal_files=" + plugin.service().writeAheadLog().walFiles()
                            + ", wal_bytes=" + plugin.service().writeAheadLog().walBytes(), NamedTextColor.YELLOW));
                    yield true;
                }
                case "storage" -> verify(sender);
                case "activity" -> reportActivity(sender);
                case "suspects", "top" -> reportTop(sender);
                case "partial" -> reportIssues(sender, false);
                case "skips" -> reportIssues(sender, true);
                case "retention" -> retention(sender);
                default -> {
                    sender.sendMessage(Component.text("Unknown report. Use queue, storage, activity, suspects, partial, skips, retention, or top.", NamedTextColor.RED));
                    yield true;
                }
            };
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Report failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger report failed.", exception);
            return true;
        }
    }

    /**
     * Uses the default lookup window counted back from now: with a 3-day default, since is now
     * minus 259,200,000 ms. At most ten action summaries are printed.
     */
    private boolean reportActivity(CommandSender sender) throws SQLException {
        long since = System.currentTimeMillis() - plugin.settings().lookup().defaultLookupTimeMillis();
        sender.sendMessage(Component.text("Activity by action:", NamedTextColor.GOLD));
        for (ActivitySummary summary : plugin.service().activitySummary(since, 10)) {
            sender.sendMessage(Component.text(summary.action().name().toLowerCase(Locale.ROOT) + ": " + summary.count(), NamedTextColor.GRAY));
        }
        return true;
    }

    /**
     * Same time window as the activity report, listing up to ten users with their counts in the
     * order the service returns.
     */
    private boolean reportTop(CommandSender sender) throws SQLException {
        long since = System.currentTimeMillis() - plugin.settings().lookup().defaultLookupTimeMillis();
        sender.sendMessage(Component.text("Top actors:", NamedTextColor.GOLD));
        for (UserActivitySummary summary : plugin.service().topUsers(since, 10)) {
            sender.sendMessage(Component.text(summary.userName() + ": " + summary.count(), NamedTextColor.GRAY));
        }
        return true;
    }

    /**
     * One method serves both partial and skipped rollback issues; the flag picks both the heading
     * and which issues the service returns, at most ten, with details cut to 72 characters.
     */
    private boolean reportIssues(CommandSender sender, boolean skipped) throws SQLException {
        sender.sendMessage(Component.text(skipped ? "Recent rollback skips:" : "Recent rollback partials:", NamedTextColor.GOLD));
        for (RollbackIssue issue : plugin.service().recentRollbackIssues(skipped, 10)) {
            sender.sendMessage(Component.text(issue.batchId() + " row=" + issue.entryId() + " " + issue.type().name().toLowerCase(Locale.ROOT)
                    + " " + trim(issue.details(), 72), NamedTextColor.GRAY));
        }
        return true;
    }

    /**
     * The default subcommand is status. Unknown subcommands print usage, and the method returns
     * true on every path.
     */
    private boolean alert(CommandSender sender, String[] args) {
        if (!has(sender, "blockledger.alert")) {
            deny(sender);
            return true;
        }
        String subcommand = args.length < 2 ? "status" : args[1].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "status" -> {
                sender.sendMessage(Component.text("Alerts muted=" + plugin.service().alertManager().muted(), NamedTextColor.YELLOW));
                // Only the first ten alerts from the manager's list are shown, each tagged "ack"
                // once acknowledged.
                for (BlockLedgerAlert alert : plugin.service().alertManager().alerts().stream().limit(10).toList()) {
                    sender.sendMessage(Component.text(alert.id() + " [" + alert.type() + "] " + alert.message()
                            + (alert.acknowledged() ? " ack" : ""), NamedTextColor.GRAY));
                }
            }
            case "ack" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /blockledger alert ack <id>", NamedTextColor.RED));
                    return true;
                }
                // acknowledge returns an Optional, so an unknown id is reported as not found
                // rather than failing.
                boolean acknowledged = plugin.service().alertManager().acknowledge(args[2]).isPresent();
                sender.sendMessage(Component.text(acknowledged ? "Alert acknowledged." : "Alert not found.",
                        acknowledged ? NamedTextColor.GREEN : NamedTextColor.RED));
            }
            case "mute" -> {
                // With no argument muting turns on; otherwise Boolean.parseBoolean applies, so
                // "true" in any case mutes and every other word, such as "yes", unmutes.
                boolean muted = args.length < 3 || Boolean.parseBoolean(args[2]);
                plugin.service().alertManager().setMuted(muted);
                sender.sendMessage(Component.text("Alerts muted=" + muted, NamedTextColor.YELLOW));
            }
            case "test" -> {
                // The sender's name is passed to the manager, and the id of the created alert is
                // echoed so it can be acknowledged with alert ack.
                BlockLedgerAlert alert = plugin.service().alertManager().testAlert(sender.getName());
                sender.sendMessage(Component.text("Created test alert " + alert.id(), NamedTextColor.GREEN));
            }
            default -> sender.sendMessage(Component.text("Usage: /blockledger alert <status|ack|mute|test>", NamedTextColor.RED));
        }
        return true;
    }

    /**
     * Writes a backup into the plugin data folder's backups directory and reports the file path,
     * row count and byte size from the result.
     */
    private boolean backup(CommandSender sender) {
        if (!has(sender, "blockledger.backup")) {
            deny(sender);
            return true;
        }
        try {
            BackupResult result = plugin.service().backup(new File(plugin.getDataFolder(), "backups"));
            sender.sendMessage(Component.text("Backup written: " + result.file().getAbsolutePath()
                    + " rows=" + result.rows() + " bytes=" + result.bytes(), NamedTextColor.GREEN));
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Backup failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger backup failed.", exception);
        }
        return true;
    }

    /**
     * Either the verify or the status node is enough, which lets report storage reuse this output
     * for senders who hold only the status node.
     */
    private boolean verify(CommandSender sender) {
        if (!has(sender, "blockledger.verify") && !has(sender, "blockledger.status")) {
            deny(sender);
            return true;
        }
        try {
            StorageHealth health = plugin.service().storageHealth();
            sender.sendMessage(Component.text("Storage healthy=" + health.healthy()
                    + ", rows=" + health.rows()
                    + ", rolled_back=" + health.rolledBackRows()
                    + ", queue=" + health.queueSize()
                    + ", wal_files=" + health.walFiles()
                    + ", wal_bytes=" + health.walBytes()
                    + ", database=" + health.description(), NamedTextColor.YELLOW));
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Verify failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger verify failed.", exception);
        }
        return true;
    }

    private boolean reindex(CommandSender sender) {
        if (!has(sender, "blockledger.reindex")) {
            deny(sender);
            return true;
        }
        try {
            plugin.service().reindex();
            sender.sendMessage(Component.text("BlockLedger indexes verified.", NamedTextColor.GREEN));
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Reindex failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger reindex failed.", exception);
        }
        return true;
    }

    /**
     * The console-only rule is checked before the permission, so players are refused even if they
     * hold blockledger.migrate. The check consists of running the reindex routine and then reading
     * storage health for the summary.
     */
    private boolean migrateDb(CommandSender sender) {
        if (!(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage(Component.text("Database migration is console-only.", NamedTextColor.RED));
            return true;
        }
        if (!has(sender, "blockledger.migrate")) {
            deny(sender);
            return true;
        }
        try {
            plugin.service().reindex();
            StorageHealth health = plugin.service().storageHealth();
            sender.sendMessage(Component.text("Migration/schema check complete. rows=" + health.rows()
                    + ", database=" + health.description(), NamedTextColor.GREEN));
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Migration failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger migration failed.", exception);
        }
        return true;
    }

    /**
     * Prints only the configured purge minimum ages; nothing is read from or written to storage.
     */
    private boolean retention(CommandSender sender) {
        if (!has(sender, "blockledger.retention")) {
            deny(sender);
            return true;
        }
        sender.sendMessage(Component.text("Retention safety: in-game purge minimum="
                + plugin.settings().purge().minimumAgeDaysInGame() + " day(s), console minimum="
                + plugin.settings().purge().minimumAgeHoursConsole()
                + " hour(s). Use purge t:<age> #preview first.", NamedTextColor.YELLOW));
        return true;
    }

    /**
     * For #preview and #count on an open-ended range, builds a count covering timestamps from 0 up
     * to sinceMillis − 1, so the count reflects the records older than the start time; page and
     * page size are set to 1. Bounded ranges are counted unchanged.
     */
    private QueryParameters purgeCountParameters(QueryParameters parameters) {
        if (parameters.untilMillis() == Long.MAX_VALUE) {
            return new QueryParameters(parameters.users(), 0, parameters.sinceMillis() - 1, parameters.radius(),
                    parameters.actions(), parameters.include(), parameters.exclude(), parameters.hashtags(), 1, 1,
                    parameters.materials(), parameters.entities(), parameters.items(),
                    parameters.causes(), parameters.sourcePlugins(), parameters.caseIds(), parameters.batchIds(),
                    parameters.sessionIds(), parameters.beforeStates(), parameters.afterStates(), parameters.rolledBackFilter());
        }
        return parameters;
    }

    /**
     * With no upper bound the start time is taken as the newest affected timestamp; otherwise the
     * explicit upper bound is. purge compares the minimum age against this value.
     */
    private long newestPurgeTimestamp(QueryParameters parameters) {
        return parameters.untilMillis() == Long.MAX_VALUE ? parameters.sinceMillis() : parameters.untilMillis();
    }

    /**
     * The configured status template gets eight placeholders; a fixed-format line with rows,
     * rollbacks, time span and consumer state follows, so those values appear even if the template
     * leaves them out.
     */
    private boolean status(CommandSender sender) {
        if (!has(sender, "blockledger.status")) {
            deny(sender);
            return true;
        }
        try {
            LedgerStats stats = plugin.service().stats();
            sender.sendMessage(message(plugin.settings().messages().status(), java.util.Map.of(
                    "status", plugin.settings().enabled() ? "enabled" : "disabled",
                    "queue", Integer.toString(plugin.service().queueSize()),
                    "database", plugin.service().databaseDescription(),
                    "rows", Long.toString(stats.rows()),
                    "rolled-back", Long.toString(stats.rolledBackRows()),
                    "consumer", plugin.service().consumerEnabled() ? "on" : "off",
                    "oldest", timeOrDash(stats.oldestTimestampMillis()),
                    "newest", timeOrDash(stats.newestTimestampMillis())
            )));
            sender.sendMessage(Component.text("Rows: " + stats.rows()
                    + ", rolled_back=" + stats.rolledBackRows()
                    + ", oldest=" + timeOrDash(stats.oldestTimestampMillis())
                    + ", newest=" + timeOrDash(stats.newestTimestampMillis())
                    + ", consumer=" + (plugin.service().consumerEnabled() ? "on" : "off"), NamedTextColor.GRAY));
        } catch (SQLException exception) {
            sender.sendMessage(Component.text("Status failed. Check console for details.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "BlockLedger status failed.", exception);
        }
        return true;
    }

    /**
     * Reports how many queued records flushAll handled alongside the queue size read afterwards,
     * so both numbers come from the same call sequence.
     */
    private boolean flush(CommandSender sender) {
        if (!has(sender, "blockledger.flush")) {
            deny(sender);
            return true;
        }
        int flushed = plugin.service().flushAll();
        sender.sendMessage(message(plugin.settings().messages().flushComplete(), java.util.Map.of(
                "count", Integer.toString(flushed),
                "queue", Integer.toString(plugin.service().queueSize())
        )));
        return true;
    }

    /**
     * Target of the clickable page links. Only players can page, and only through a session they
     * own; an unknown id and another player's session get the same expired message.
     */
    private boolean page(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            if (args.length < 3) {
                sender.sendMessage(Component.text("Usage: /blockledger page <session> <page>", NamedTextColor.RED));
                return true;
            }
            // Sessions are looked up by the id in args[1]; the page number is args[2].
            LookupSessionManager.LookupSession session = plugin.lookupSessionManager().session(args[1]);
            if (session == null || !session.owner().equals(player.getUniqueId())) {
                sender.sendMessage(Component.text("That BlockLedger page has expired.", NamedTextColor.RED));
                return true;
            }
            // The permission matching the session's origin is checked again on every page, so a
            // sender who loses the node mid-session cannot keep paging.
            if (session.context() == LookupSessionManager.LookupContext.INSPECT && !has(sender, "blockledger.inspect")) {
                deny(sender);
                return true;
            }
            if (session.context() == LookupSessionManager.LookupContext.LOOKUP && !has(sender, "blockledger.lookup")) {
                deny(sender);
                return true;
            }
            // A non-numeric page becomes 1, and sendLookupPage clamps out-of-range values: asking
            // for page 99 of a 3-page result shows page 3. The stored entries are reused, so
            // paging never re-queries.
            sendLookupPage(sender, plugin.settings(), session.entries(), session.parameters().withPage(parseInt(args[2], 1)), args[1]);
            return true;
        }
        sender.sendMessage(message(plugin.settings().messages().playerOnly()));
        return true;
    }

    /**
     * With no argument or "status" the current state is shown. on, enable and resume all enable
     * the consumer, and off, disable and pause all disable it.
     */
    private boolean consumer(CommandSender sender, String[] args) {
        if (!has(sender, "blockledger.consumer")) {
            deny(sender);
            return true;
        }
        if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
            sender.sendMessage(Component.text("BlockLedger consumer is " + (plugin.service().consumerEnabled() ? "enabled" : "paused")
                    + ". Queue=" + plugin.service().queueSize(), NamedTextColor.YELLOW));
            return true;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "on", "enable", "resume" -> {
                plugin.service().setConsumerEnabled(true);
                sender.sendMessage(message(plugin.settings().messages().consumerEnabled()));
            }
            case "off", "disable", "pause" -> {
                plugin.service().setConsumerEnabled(false);
                sender.sendMessage(message(plugin.settings().messages().consumerDisabled()));
            }
            default -> sender.sendMessage(Component.text("Usage: /blockledger consumer <on|off|status>", NamedTextColor.RED));
        }
        return true;
    }

    /**
     * Settings are read again after reloadBlockLedger returns, so the confirmation comes from the
     * settings in effect after the reload.
     */
    private boolean reload(CommandSender sender) {
        if (!has(sender, "blockledger.reload")) {
            deny(sender);
            return true;
        }
        plugin.reloadBlockLedger();
        sender.sendMessage(message(plugin.settings().messages().reloaded()));
        return true;
    }

    /**
     * Convenience overload for callers without a session manager. Passing null for both manager
     * and context means no session is created, so output beyond the first page gets no links.
     */
    public static void sendLookup(CommandSender sender, BlockLedgerSettings settings, List<LedgerEntry> entries, QueryParameters parameters) {
        sendLookup(sender, settings, entries, parameters, null, null);
    }

    /**
     * Creates a paging session only when there is more than one page, the sender is a player, and
     * both manager and context are given; otherwise the id is empty and just the page requested in
     * parameters is printed.
     */
    public static void sendLookup(CommandSender sender, BlockLedgerSettings settings, List<LedgerEntry> entries, QueryParameters parameters,
            LookupSessionManager sessionManager, LookupSessionManager.LookupContext context) {
        if (entries.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(settings, settings.messages().noResults()));
            return;
        }
        // Page size is at least 1, so a zero or negative setting cannot divide by zero. For
        // example 25 entries at 10 lines gives ceil(2.5) = 3 pages.
        int lines = Math.max(1, parameters.linesPerPage());
        int pages = Math.max(1, (int) Math.ceil((double) entries.size() / lines));
        String sessionId = pages > 1 && sessionManager != null && context != null && sender instanceof Player player
                ? sessionManager.create(player.getUniqueId(), context, entries, parameters)
                : "";
        sendLookupPage(sender, settings, entries, parameters, sessionId);
    }

    /**
     * Prints the header and one page of entries. Values are recomputed from parameters here, so
     * stored sessions can re-render any page just by changing the page number.
     */
    private static void sendLookupPage(CommandSender sender, BlockLedgerSettings settings, List<LedgerEntry> entries, QueryParameters parameters, String sessionId) {
        int lines = Math.max(1, parameters.linesPerPage());
        int pages = Math.max(1, (int) Math.ceil((double) entries.size() / lines));
        // The requested page is clamped to 1..pages. With 25 entries, 10 lines and page 3, from =
        // 20 and to = 25; the min on from protects against an empty list.
        int page = Math.max(1, Math.min(parameters.page(), pages));
        int from = Math.min(entries.size(), (page - 1) * lines);
        int to = Math.min(entries.size(), from + lines);
        Component header = MessageFormatter.message(settings, settings.messages().lookupHeader(), java.util.Map.of(
                "page", Integer.toString(page),
                "pages", Integer.toString(pages),
                "count", Integer.toString(entries.size())
        ));
        // Link controls are appended only when a session id exists, the result spans several pages
        // and the sender is a player, since consoles cannot click.
        if (pages > 1 && sessionId != null && !sessionId.isBlank() && sender instanceof Player) {
            header = header.append(Component.space()).append(pageControls(sessionId, page, pages));
        }
        sender.sendMessage(header);
        for (LedgerEntry entry : entries.subList(from, to)) {
            sender.sendMessage(formatEntry(entry, parameters.hasHashtag("verbose")));
        }
    }

    /**
     * Builds the clickable pager: previous arrow, a window of up to three pages either side of the
     * current one, first and last page links with ellipses where pages are skipped, then next
     * arrow. For page 7 of 20 it yields <, 1, ..., 4 5 6 [7] 8 9 10, ..., 20, >.
     */
    static Component pageControls(String sessionId, int page, int pages) {
        Component controls = Component.text("Pages: ", NamedTextColor.DARK_GRAY);
        if (page > 1) {
            controls = controls.append(pageLink(sessionId, page - 1, "<"));
        }
        // The window is clipped to valid pages; at page 2 of 4 it runs 1 to 4 and neither the
        // first-page link nor an ellipsis is added.
        int start = Math.max(1, page - 3);
        int end = Math.min(pages, page + 3);
        if (start > 1) {
            controls = controls.append(pageLink(sessionId, 1, "1"));
            if (start > 2) {
                controls = controls.append(Component.text(" ... ", NamedTextColor.DARK_GRAY));
            }
        }
        for (int index = start; index <= end; index++) {
            if (index > start) {
                controls = controls.append(Component.space());
            }
            controls = controls.append(index == page
                    ? Component.text("[" + index + "]", NamedTextColor.GOLD, TextDecoration.BOLD)
                    : pageLink(sessionId, index, Integer.toString(index)));
        }
        // When only the last page lies beyond the window a single space separates it; when more
        // lie between, an ellipsis is shown before the last page link.
        if (end < pages) {
            if (end < pages - 1) {
                controls = controls.append(Component.text(" ... ", NamedTextColor.DARK_GRAY));
            } else {
                controls = controls.append(Component.space());
            }
            controls = controls.append(pageLink(sessionId, pages, Integer.toString(pages)));
        }
        if (page < pages) {
            controls = controls.append(Component.space()).append(pageLink(sessionId, page + 1, ">"));
        }
        return controls;
    }

    /**
     * Each link runs /blockledger page with the session id and target page when clicked, and shows
     * a hover hint naming the page.
     */
    private static Component pageLink(String sessionId, int page, String text) {
        return Component.text("[" + text + "]", NamedTextColor.AQUA)
                .clickEvent(ClickEvent.runCommand("/blockledger page " + sessionId + " " + page))
                .hoverEvent(HoverEvent.showText(Component.text("Open BlockLedger page " + page, NamedTextColor.YELLOW)));
    }

    /**
     * One chat line per entry: time, lowercased action, user, target, world and coordinates, then
     * the forensic summary, metadata and rolled-back marker. Verbose mode adds before/after block
     * data and the longer forensic summary. Each optional part carries its own leading space or is
     * empty, so pieces concatenate directly.
     */
    private static Component formatEntry(LedgerEntry entry, boolean verbose) {
        String rolledBack = entry.rolledBack() ? " [rolled back]" : "";
        String metadata = entry.metadata().isBlank() ? "" : " (" + trim(entry.metadata(), 64) + ")";
        String forensic = trim(ForensicMetadata.inspectorSummary(entry), 140);
        String targetData = entry.targetData().isBlank() ? "" : " " + trim(entry.targetData(), 48);
        String blockData = verbose && (!entry.beforeData().isBlank() || !entry.afterData().isBlank())
                ? " before=" + trim(entry.beforeData(), 48) + " after=" + trim(entry.afterData(), 48)
                : "";
        // verboseSummary is computed twice, once to test for blank and once for output, so it must
        // return the same text on repeated calls.
        String verboseForensics = verbose && !ForensicMetadata.verboseSummary(entry).isBlank()
                ? " forensics=" + trim(ForensicMetadata.verboseSummary(entry), 220)
                : "";
        return Component.text(TIME_FORMAT.format(Instant.ofEpochMilli(entry.timestampMillis())) + " "
                + entry.action().name().toLowerCase(Locale.ROOT)
                + " " + entry.userName() + " " + entry.targetType() + targetData + " @ " + entry.worldName()
                + " " + entry.x() + "," + entry.y() + "," + entry.z() + forensic + metadata + blockData + verboseForensics + rolledBack, NamedTextColor.GRAY);
    }

    /**
     * Cuts long text to exactly maxLength characters including the "...": a 100-character value
     * with maxLength 64 becomes 61 characters plus "...". For maxLength below 3 the result is just
     * "...".
     */
    private static String trim(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    /**
     * Always quotes the field and doubles embedded quotes, so a"b is written as "a""b"; null
     * becomes an empty quoted field.
     */
    private static String csv(Object value) {
        String text = value == null ? "" : value.toString();
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    /**
     * Per-entry visibility depends only on the entry's action type, via permissionFor.
     */
    private boolean canView(CommandSender sender, LedgerEntry entry) {
        return canViewAction(sender, entry.action());
    }

    private boolean canViewAction(CommandSender sender, ActionType action) {
        return has(sender, permissionFor(action));
    }

    /**
     * Narrows the action filter to actions the sender may view before counting: with no action
     * filter it starts from every ActionType, and if nothing is viewable it returns 0 without
     * querying. The copied parameters keep every other filter unchanged.
     */
    private long viewableCount(CommandSender sender, QueryParameters parameters) throws SQLException {
        Set<ActionType> actions = (parameters.actions().isEmpty()
                ? java.util.Arrays.stream(ActionType.values())
                : parameters.actions().stream())
                .filter(action -> canViewAction(sender, action))
                .collect(java.util.stream.Collectors.toCollection(() -> EnumSet.noneOf(ActionType.class)));
        if (actions.isEmpty()) {
            return 0;
        }
        return plugin.service().count(new QueryParameters(parameters.users(), parameters.sinceMillis(), parameters.untilMillis(),
                parameters.radius(), actions, parameters.include(), parameters.exclude(), parameters.hashtags(),
                parameters.page(), parameters.linesPerPage(), parameters.materials(), parameters.entities(), parameters.items(),
                parameters.causes(), parameters.sourcePlugins(), parameters.caseIds(), parameters.batchIds(),
                parameters.sessionIds(), parameters.beforeStates(), parameters.afterStates(), parameters.rolledBackFilter()));
    }

    /**
     * Maps each action type to the lookup sub-permission that hides or shows it; several related
     * actions share one node, such as container add and remove.
     */
    private String permissionFor(ActionType action) {
        return switch (action) {
            case CHAT -> "blockledger.lookup.chat";
            case COMMAND -> "blockledger.lookup.command";
            case BLOCK_INTERACT -> "blockledger.lookup.click";
            case CONTAINER_ADD, CONTAINER_REMOVE -> "blockledger.lookup.container";
            case INVENTORY_ADD, INVENTORY_REMOVE -> "blockledger.lookup.inventory";
            case ITEM_DROP, ITEM_PICKUP, CRAFT, TRADE -> "blockledger.lookup.item";
            case ENTITY_KILL, DEATH -> "blockledger.lookup.kill";
            case SESSION_LOGIN, SESSION_LOGOUT -> "blockledger.lookup.session";
            case SIGN_CHANGE -> "blockledger.lookup.sign";
            case USERNAME -> "blockledger.lookup.username";
            case TNT_PRIME -> "blockledger.lookup.block";
            // Any action without its own case needs the block node if it can be rolled back as a
            // block, and the base lookup node otherwise.
            default -> action.blockRollbackCapable() ? "blockledger.lookup.block" : "blockledger.lookup";
        };
    }

    /**
     * Suggests static filter prefixes and examples, every rollback hashtag, and online player
     * names for u: values, then narrows them to the typed prefix.
     */
    private List<String> queryCompletions(CommandSender sender, String prefix) {
        List<String> completions = new ArrayList<>();
        completions.addAll(List.of("u:", "t:1h", "t:1d", "r:10", "r:#world", "r:#global", "r:#worldedit",
                "a:block", "a:container", "a:projectile", "m:", "entity:", "item:", "cause:",
                "cause:tnt", "cause:lava", "cause:fire", "cause:projectile", "cause:dispenser",
                "plugin:", "case:", "batch:", "session:", "before:", "after:", "rolledback:false", "i:", "e:"));
        completions.addAll(ROLLBACK_HASHTAGS.stream().map(tag -> "#" + tag).toList());
        completions.addAll(Bukkit.getOnlinePlayers().stream()
                .filter(player -> has(sender, "blockledger.lookup"))
                .map(Player::getName)
                .toList());
        return matching(completions, prefix);
    }

    /**
     * Mirrors the aliases onCommand routes to lookup, rollback, restore and purge, so tab
     * completion offers filter tokens for exactly those forms.
     */
    private boolean isQueryCommand(String command) {
        return switch (command.toLowerCase(Locale.ROOT)) {
            case "lookup", "l", "near", "rollback", "rb", "restore", "rs", "undo", "purge" -> true;
            default -> false;
        };
    }

    /**
     * Comparison lowercases each argument, so "T:1d" satisfies a "t:" check; the whole array,
     * including the subcommand word, is scanned.
     */
    private boolean containsPrefix(String[] args, String prefix) {
        return Arrays.stream(args).anyMatch(arg -> arg.toLowerCase(Locale.ROOT).startsWith(prefix));
    }

    /**
     * Leaves parameters untouched unless r:#worldedit or r:#we was typed. Then only a player with
     * a usable selection gets a bounds filter; in every failure case a message is sent and empty
     * is returned so callers stop.
     */
    private Optional<QueryParameters> withWorldEditRadius(CommandSender sender, QueryParameters parameters, String[] args) {
        if (!usesWorldEditRadius(args)) {
            return Optional.of(parameters);
        }
        if (sender instanceof Player player) {
            Optional<RadiusFilter> selection = worldEditSelection(player);
            if (selection.isEmpty()) {
                sender.sendMessage(Component.text("No usable WorldEdit selection found. Use r:<radius>, r:#world, or r:#global.", NamedTextColor.RED));
                return Optional.empty();
            }
            return Optional.of(parameters.withRadius(selection.orElseThrow()));
        }
        sender.sendMessage(Component.text("WorldEdit selection radius requires a player sender.", NamedTextColor.RED));
        return Optional.empty();
    }

    /**
     * WorldEdit is reached only through reflection, so this class runs without it on the
     * classpath. The chain adapts the player, fetches its session and selection, and reads the
     * block coordinates of the minimum and maximum points into a bounds filter for the player's
     * current world.
     */
    private Optional<RadiusFilter> worldEditSelection(Player player) {
        try {
            Class<?> worldEditClass = Class.forName("com.sk89q.worldedit.WorldEdit");
            Class<?> bukkitAdapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Object actor = bukkitAdapterClass.getMethod("adapt", Player.class).invoke(null, player);
            Object worldEdit = worldEditClass.getMethod("getInstance").invoke(null);
            Object sessionManager = worldEditClass.getMethod("getSessionManager").invoke(worldEdit);
            Object session = worldEditSession(sessionManager, actor);
            Object region = session.getClass().getMethod("getSelection").invoke(session);
            Object min = region.getClass().getMethod("getMinimumPoint").invoke(region);
            Object max = region.getClass().getMethod("getMaximumPoint").invoke(region);
            int minX = ((Number) min.getClass().getMethod("getBlockX").invoke(min)).intValue();
            int minY = ((Number) min.getClass().getMethod("getBlockY").invoke(min)).intValue();
            int minZ = ((Number) min.getClass().getMethod("getBlockZ").invoke(min)).intValue();
            int maxX = ((Number) max.getClass().getMethod("getBlockX").invoke(max)).intValue();
            int maxY = ((Number) max.getClass().getMethod("getBlockY").invoke(max)).intValue();
            int maxZ = ((Number) max.getClass().getMethod("getBlockZ").invoke(max)).intValue();
            return Optional.of(RadiusFilter.bounds(player.getWorld().getName(), minX, minY, minZ, maxX, maxY, maxZ));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * Searches the session manager's public one-argument get methods for one whose parameter type
     * accepts the adapted actor, so the match is made on the actor's runtime type instead of
     * naming the type. No match throws, which the caller turns into empty.
     */
    private Object worldEditSession(Object sessionManager, Object actor) throws ReflectiveOperationException {
        for (Method method : sessionManager.getClass().getMethods()) {
            if (!method.getName().equals("get") || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameter = method.getParameterTypes()[0];
            if (parameter.isInstance(actor)) {
                return method.invoke(sessionManager, actor);
            }
        }
        throw new NoSuchMethodException("WorldEdit session manager get(actor)");
    }

    /**
     * Case-insensitive exact match on either spelling; a selection radius written any other way is
     * left to QueryParser.
     */
    private boolean usesWorldEditRadius(String[] args) {
        return Arrays.stream(args)
                .map(arg -> arg.toLowerCase(Locale.ROOT))
                .anyMatch(arg -> arg.equals("r:#worldedit") || arg.equals("r:#we"));
    }

    /**
     * The admin node and the blockledger.* node each satisfy any permission checked here, in
     * addition to the specific node, all resolved through the plugin's permission bridge.
     */
    private boolean has(CommandSender sender, String permission) {
        return plugin.permissionBridge().has(sender, permission)
                || plugin.permissionBridge().has(sender, "blockledger.admin")
                || plugin.permissionBridge().has(sender, "blockledger.*");
    }

    /**
     * Sends the configured no-permission message; callers still return true so Bukkit shows
     * nothing else.
     */
    private void deny(CommandSender sender) {
        sender.sendMessage(message(plugin.settings().messages().noPermission()));
    }

    /**
     * Formats a configured template with the plugin's current settings and no placeholders.
     */
    private Component message(String template) {
        return MessageFormatter.message(plugin.settings(), template);
    }

    /**
     * Same as the single-argument form but substitutes the given placeholder values, such as count
     * or queue, into the template.
     */
    private Component message(String template, java.util.Map<String, String> placeholders) {
        return MessageFormatter.message(plugin.settings(), template, placeholders);
    }

    /**
     * Keeps options whose lowercase form starts with the lowercased prefix, then sorts them in
     * natural String order, so the empty prefix returns every option sorted.
     */
    private List<String> matching(List<String> options, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(normalized))
                .sorted(Comparator.naturalOrder())
                .toList();
    }

    /**
     * Returns the fallback for any text that is not a valid int, including values out of int
     * range.
     */
    private int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Whole hours below 24 are shown as hours, otherwise whole days with the remainder dropped: 36
     * hours gives "1 day(s)" and 23 hours gives "23 hour(s)".
     */
    private String durationText(long millis) {
        long hours = millis / (60L * 60L * 1000L);
        if (hours >= 24) {
            return (hours / 24) + " day(s)";
        }
        return hours + " hour(s)";
    }

    /**
     * Zero or negative timestamps, such as stats on an empty table, print as "-" instead of the
     * epoch date.
     */
    private String timeOrDash(long timestampMillis) {
        return timestampMillis <= 0 ? "-" : TIME_FORMAT.format(Instant.ofEpochMilli(timestampMillis));
    }
}
