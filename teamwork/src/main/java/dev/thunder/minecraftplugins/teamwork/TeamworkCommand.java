/*
 * Handles a plugin command and its tab completion for a system that tracks trust between pairs of
 * players and grants buffs to trusted nearby teammates. onCommand picks a private handler from the
 * number of arguments and the first word, matched case-insensitively. Each handler checks its own
 * permission (or the admin one) before reading or changing data through the TeamworkPlugin
 * reference, then builds its replies as coloured Adventure text components. Reset and prune change
 * pair data first and only then try a persistent save through saveAfterMaintenance. Shared
 * formatting helpers turn UUIDs, durations, pair states and backup paths into short readable
 * strings.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class TeamworkCommand implements CommandExecutor, TabCompleter {
    /**
     * Pattern "0.#" prints at most one decimal and drops a zero fraction, so a 0.15 reduction
     * times 100 prints "15" and 0.125 prints "12.5" or "12.6" depending on the rounding mode. The
     * decimal separator comes from the JVM default locale.
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.#");
    /**
     * Checked alongside every specific permission in has(), so a holder of this node passes every
     * gate in this class.
     */
    private static final String ADMIN_PERMISSION = "teamwork.admin";
    private static final String USE_PERMISSION = "teamwork.use";
    private static final String RELOAD_PERMISSION = "teamwork.reload";
    private static final String STATUS_PERMISSION = "teamwork.status";
    private static final String TRUST_PERMISSION = "teamwork.trust";
    private static final String DEBUG_PERMISSION = "teamwork.debug";
    private static final String SAVE_PERMISSION = "teamwork.save";
    private static final String BACKUP_PERMISSION = "teamwork.backup";
    private static final String TOP_PERMISSION = "teamwork.top";
    private static final String PAIR_PERMISSION = "teamwork.pair";
    private static final String RESET_PERMISSION = "teamwork.reset";
    private static final String PRUNE_PERMISSION = "teamwork.prune";
    private static final String STATUS_SUBCOMMAND = "status";
    private static final String TRUST_SUBCOMMAND = "trust";
    private static final String RELOAD_SUBCOMMAND = "reload";
    private static final String DEBUG_SUBCOMMAND = "debug";
    private static final String SAVE_SUBCOMMAND = "save";
    private static final String BACKUP_SUBCOMMAND = "backup";
    private static final String TOP_SUBCOMMAND = "top";
    private static final String LEADERBOARD_SUBCOMMAND = "leaderboard";
    private static final String PAIR_SUBCOMMAND = "pair";
    private static final String RESET_SUBCOMMAND = "reset";
    private static final String PRUNE_SUBCOMMAND = "prune";
    /**
     * Rows per page for top. Because parsePage caps pages at 100, top never asks the plugin for
     * more than 100 * 5 + 1 = 501 pairs.
     */
    private static final int TOP_PAGE_SIZE = 5;

    /**
     * The only state this class keeps. Counts, settings and persistence status are read from the
     * plugin on each call, so replies reflect the state after a reload.
     */
    private final TeamworkPlugin plugin;

    public TeamworkCommand(TeamworkPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, even for bad input, so Bukkit never prints the usage text from the
     * command's registration; this method sends its own usage line instead. The teamwork.use gate
     * runs before any subcommand, so a sender without it cannot reach even a subcommand they hold
     * a permission for.
     */
    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args) {
        if (!has(sender, USE_PERMISSION)) {
            sender.sendMessage(Component.text("You do not have permission to use Teamwork.", NamedTextColor.RED));
            return true;
        }

        // No arguments, or just "status", shows status. Extra words after status fall through to
        // the usage message.
        if (args.length == 0 || (args.length == 1 && STATUS_SUBCOMMAND.equalsIgnoreCase(args[0]))) {
            status(sender);
            return true;
        }

        if (args.length == 2 && TRUST_SUBCOMMAND.equalsIgnoreCase(args[0])) {
            trust(sender, args[1]);
            return true;
        }

        // "top" and "leaderboard" are aliases. Without a page argument the text "1" is passed, so
        // it goes through the same parsing and range check as a typed page.
        if ((args.length == 1 || args.length == 2) && isTopSubcommand(args[0])) {
            top(sender, args.length == 2 ? args[1] : "1");
            return true;
        }

        if (args.length == 3 && PAIR_SUBCOMMAND.equalsIgnoreCase(args[0])) {
            pair(sender, args[1], args[2]);
            return true;
        }

        if (args.length == 3 && RESET_SUBCOMMAND.equalsIgnoreCase(args[0])) {
            reset(sender, args[1], args[2]);
            return true;
        }

        if (args.length == 1 && PRUNE_SUBCOMMAND.equalsIgnoreCase(args[0])) {
            prune(sender);
            return true;
        }

        if (args.length == 1 && RELOAD_SUBCOMMAND.equalsIgnoreCase(args[0])) {
            reload(sender);
            return true;
        }

        if (args.length == 1 && DEBUG_SUBCOMMAND.equalsIgnoreCase(args[0])) {
            debug(sender);
            return true;
        }

        if (args.length == 1 && SAVE_SUBCOMMAND.equalsIgnoreCase(args[0])) {
            save(sender);
            return true;
        }

        if (args.length == 1 && BACKUP_SUBCOMMAND.equalsIgnoreCase(args[0])) {
            backup(sender);
            return true;
        }

        // Reached for unknown words and for known subcommands with the wrong argument count, such
        // as "trust" with no player name.
        sender.sendMessage(Component.text(
                "Usage: /" + label + " [status|trust <player>|top [page]|pair <player|uuid> <player|uuid>|debug|save|backup|prune|reset <player|uuid> <player|uuid>|reload]",
                NamedTextColor.RED));
        return true;
    }

    /**
     * Applies the same teamwork.use gate as onCommand. The second argument of trust, and the
     * second and third arguments of pair and reset, complete to online player names. The first
     * argument completes to subcommand names that the sender may run.
     */
    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String[] args) {
        if (!has(sender, USE_PERMISSION)) {
            return List.of();
        }

        if (args.length == 2 && TRUST_SUBCOMMAND.equalsIgnoreCase(args[0])) {
            // Lowercased with Locale.ROOT so prefix matching does not depend on the server locale.
            // onlinePlayerNameCompletions lowercases candidate names the same way.
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return onlinePlayerNameCompletions(sender, prefix);
        }

        if (args.length == 2
                && (PAIR_SUBCOMMAND.equalsIgnoreCase(args[0])
                        || RESET_SUBCOMMAND.equalsIgnoreCase(args[0]))) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return onlinePlayerNameCompletions(sender, prefix);
        }

        if (args.length == 3
                && (PAIR_SUBCOMMAND.equalsIgnoreCase(args[0])
                        || RESET_SUBCOMMAND.equalsIgnoreCase(args[0]))) {
            String prefix = args[2].toLowerCase(Locale.ROOT);
            return onlinePlayerNameCompletions(sender, prefix);
        }

        // Any other shape, such as the page number of top, gets no suggestions.
        if (args.length != 1) {
            return List.of();
        }

        // An empty prefix matches every subcommand, because startsWith("") is true. In that case
        // every permitted name is listed, in the order of the checks below.
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> completions = new ArrayList<>();
        if (has(sender, RELOAD_PERMISSION) && RELOAD_SUBCOMMAND.startsWith(prefix)) {
            completions.add(RELOAD_SUBCOMMAND);
        }
        if (has(sender, STATUS_PERMISSION) && STATUS_SUBCOMMAND.startsWith(prefix)) {
            completions.add(STATUS_SUBCOMMAND);
        }
        if (has(sender, TOP_PERMISSION) && TOP_SUBCOMMAND.startsWith(prefix)) {
            completions.add(TOP_SUBCOMMAND);
        }
        if (has(sender, TOP_PERMISSION) && LEADERBOARD_SUBCOMMAND.startsWith(prefix)) {
            completions.add(LEADERBOARD_SUBCOMMAND);
        }
        if (has(sender, PAIR_PERMISSION) && PAIR_SUBCOMMAND.startsWith(prefix)) {
            completions.add(PAIR_SUBCOMMAND);
        }
        // trust and debug are offered only to players, because their handlers reject console
        // senders.
        if (sender instanceof Player && has(sender, TRUST_PERMISSION) && TRUST_SUBCOMMAND.startsWith(prefix)) {
            completions.add(TRUST_SUBCOMMAND);
        }
        if (sender instanceof Player && has(sender, DEBUG_PERMISSION) && DEBUG_SUBCOMMAND.startsWith(prefix)) {
            completions.add(DEBUG_SUBCOMMAND);
        }
        if (has(sender, SAVE_PERMISSION) && SAVE_SUBCOMMAND.startsWith(prefix)) {
            completions.add(SAVE_SUBCOMMAND);
        }
        if (has(sender, BACKUP_PERMISSION) && BACKUP_SUBCOMMAND.startsWith(prefix)) {
            completions.add(BACKUP_SUBCOMMAND);
        }
        if (has(sender, PRUNE_PERMISSION) && PRUNE_SUBCOMMAND.startsWith(prefix)) {
            completions.add(PRUNE_SUBCOMMAND);
        }
        if (has(sender, RESET_PERMISSION) && RESET_SUBCOMMAND.startsWith(prefix)) {
            completions.add(RESET_SUBCOMMAND);
        }
        return completions;
    }

    /**
     * Players get their own buff line, and pair and persistence details only when the
     * statusShowsTrustedTeammates setting is on. Console senders always get the version, counts,
     * scan settings and persistence line.
     */
    private void status(CommandSender sender) {
        if (!has(sender, STATUS_PERMISSION)) {
            sender.sendMessage(Component.text(
                    "You do not have permission to view Teamwork status.",
                    NamedTextColor.RED));
            return;
        }

        // Computed once so both branches colour the persistence line the same way: green when
        // healthy, red otherwise.
        NamedTextColor persistenceColor = plugin.persistenceHealthy() ? NamedTextColor.GREEN : NamedTextColor.RED;
        if (sender instanceof Player player) {
            TeamworkBuff buff = plugin.activeBuff(player.getUniqueId());
            // damageReduction is scaled by 100 for display, so a value of 0.2 reads as "20% damage
            // reduction".
            sender.sendMessage(Component.text(
                    "Teamwork: " + buff.trustedTeammates() + " trusted nearby teammate(s), "
                            + PERCENT_FORMAT.format(buff.damageReduction() * 100.0)
                            + "% damage reduction.",
                    NamedTextColor.AQUA));
            if (plugin.settings().statusShowsTrustedTeammates()) {
                sender.sendMessage(Component.text(
                        "Tracked pairs: " + plugin.trackedPairCount()
                                + ", active buffs: " + plugin.activeBuffCount(),
                        NamedTextColor.GRAY));
                sender.sendMessage(Component.text(
                        "Persistence: " + plugin.persistenceDescription(),
                        persistenceColor));
            }
            // Shown to players whether or not the detail setting is on, so a storage problem is
            // never hidden by configuration.
            plugin.persistenceIssue().ifPresent(issue ->
                    sender.sendMessage(Component.text("Persistence issue: " + issue, NamedTextColor.RED)));
            return;
        }

        sender.sendMessage(Component.text(
                "Teamwork " + plugin.getPluginMeta().getVersion(),
                NamedTextColor.AQUA));
        sender.sendMessage(Component.text(
                "Tracked pairs: " + plugin.trackedPairCount()
                        + ", active buffs: " + plugin.activeBuffCount(),
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "Scan: every " + plugin.settings().scanIntervalTicks()
                        + " ticks, radius " + PERCENT_FORMAT.format(plugin.settings().radiusBlocks())
                        + ", events " + (plugin.settings().emitIntegrationEvents() ? "enabled" : "disabled"),
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "Persistence: " + plugin.persistenceDescription(),
                persistenceColor));
        plugin.persistenceIssue().ifPresent(issue ->
                sender.sendMessage(Component.text("Persistence issue: " + issue, NamedTextColor.RED)));
    }

    /**
     * Only the boolean from reloadTeamwork is used. A false result is reported as an aborted
     * reload with a pointer to the console, and a true result as success.
     */
    private void reload(CommandSender sender) {
        if (!has(sender, RELOAD_PERMISSION)) {
            sender.sendMessage(Component.text(
                    "You do not have permission to reload Teamwork.",
                    NamedTextColor.RED));
            return;
        }

        if (!plugin.reloadTeamwork()) {
            sender.sendMessage(Component.text(
                    "Teamwork reload aborted because persistent data could not be saved. Check console.",
                    NamedTextColor.RED));
            return;
        }

        sender.sendMessage(Component.text(
                "Teamwork configuration reloaded.",
                NamedTextColor.GREEN));
    }

    /**
     * When persistence is not enabled, the sender gets a notice instead of a save attempt. The
     * pair count in the success message is read after the save returns.
     */
    private void save(CommandSender sender) {
        if (!has(sender, SAVE_PERMISSION)) {
            sender.sendMessage(Component.text(
                    "You do not have permission to save Teamwork data.",
                    NamedTextColor.RED));
            return;
        }

        if (!plugin.persistenceEnabled()) {
            sender.sendMessage(Component.text(
                    "Teamwork persistence is MEMORY_ONLY; no persistent save is configured.",
                    NamedTextColor.YELLOW));
            return;
        }

        if (plugin.savePersistentDataNow()) {
            sender.sendMessage(Component.text(
                    "Saved " + plugin.trackedPairCount() + " Teamwork pair(s).",
                    NamedTextColor.GREEN));
            return;
        }

        sender.sendMessage(Component.text(
                "Teamwork pair data could not be saved. Check console.",
                NamedTextColor.RED));
    }

    /**
     * An empty Optional from backupPairData is treated as failure. On success only the file name
     * and its parent folder are shown, through displayBackupPath.
     */
    private void backup(CommandSender sender) {
        if (!has(sender, BACKUP_PERMISSION)) {
            sender.sendMessage(Component.text(
                    "You do not have permission to back up Teamwork data.",
                    NamedTextColor.RED));
            return;
        }

        Optional<File> backupFile = plugin.backupPairData();
        if (backupFile.isPresent()) {
            sender.sendMessage(Component.text(
                    "Created Teamwork backup: " + displayBackupPath(backupFile.orElseThrow()),
                    NamedTextColor.GREEN));
            return;
        }

        sender.sendMessage(Component.text(
                "Teamwork backup could not be created. Check console.",
                NamedTextColor.RED));
    }

    /**
     * Worked example for page 2: startIndex is 5 and the plugin is asked for 11 pairs, rows 6 to
     * 10 are printed, and the extra eleventh pair, if present, only triggers the "more" hint. An
     * empty list means no pairs at all, while a start past the end means the page is beyond the
     * data.
     */
    private void top(CommandSender sender, String pageText) {
        if (!has(sender, TOP_PERMISSION)) {
            sender.sendMessage(Component.text(
                    "You do not have permission to view Teamwork top pairs.",
                    NamedTextColor.RED));
            return;
        }

        Optional<Integer> parsedPage = parsePage(pageText);
        if (parsedPage.isEmpty()) {
            sender.sendMessage(Component.text(
                    "Page must be a number between 1 and 100.",
                    NamedTextColor.RED));
            return;
        }

        int page = parsedPage.orElseThrow();
        // page is at most 100 here, so neither this product nor the request size below can
        // overflow.
        int startIndex = (page - 1) * TOP_PAGE_SIZE;
        List<TeamworkPairView> pairs = plugin.topPairs(page * TOP_PAGE_SIZE + 1);
        if (pairs.isEmpty()) {
            sender.sendMessage(Component.text(
                    "No Teamwork pairs have earned trust yet.",
                    NamedTextColor.YELLOW));
            return;
        }
        if (startIndex >= pairs.size()) {
            sender.sendMessage(Component.text(
                    "No Teamwork pairs on page " + page + ".",
                    NamedTextColor.YELLOW));
            return;
        }

        int endIndex = Math.min(startIndex + TOP_PAGE_SIZE, pairs.size());
        sender.sendMessage(Component.text("Top Teamwork pairs (page " + page + "):", NamedTextColor.GOLD));
        // Rank numbers use the index in the full list plus one, so page 2 starts at rank 6, not 1.
        // Rows for conflict-locked pairs are red.
        for (int index = startIndex; index < endIndex; index++) {
            TeamworkPairView pair = pairs.get(index);
            sender.sendMessage(Component.text(
                    (index + 1) + ". "
                            + displayPlayer(pair.firstPlayerId())
                            + " + "
                            + displayPlayer(pair.secondPlayerId())
                            + " - " + pair.trustScore() + "/"
                            + plugin.settings().tuning().maxTrustScore()
                            + " (" + statusLabel(pair) + ")",
                    pair.conflictBlocked() ? NamedTextColor.RED : NamedTextColor.AQUA));
        }
        // True only when the one extra pair requested above came back, so the hint never points to
        // an empty page.
        if (pairs.size() > endIndex) {
            sender.sendMessage(Component.text(
                    "Use /teamwork top " + (page + 1) + " for more.",
                    NamedTextColor.GRAY));
        }
    }

    /**
     * Each argument resolves to an exact online name or a UUID string. Rejecting the same player
     * twice is left to sendPairReport.
     */
    private void pair(CommandSender sender, String firstText, String secondText) {
        if (!has(sender, PAIR_PERMISSION)) {
            sender.sendMessage(Component.text(
                    "You do not have permission to inspect Teamwork pairs.",
                    NamedTextColor.RED));
            return;
        }

        Optional<UUID> firstPlayerId = resolvePlayerId(firstText);
        Optional<UUID> secondPlayerId = resolvePlayerId(secondText);
        if (firstPlayerId.isEmpty() || secondPlayerId.isEmpty()) {
            sender.sendMessage(Component.text(
                    "Use online player names or UUIDs for pair inspection.",
                    NamedTextColor.RED));
            return;
        }

        sendPairReport(sender, firstPlayerId.orElseThrow(), secondPlayerId.orElseThrow());
    }

    /**
     * Unlike pair, this checks for the same player twice here, because resetPair is called
     * directly rather than through sendPairReport. A save is attempted only when a pair was
     * actually removed. If that save fails, the reply ends in " in memory." and is yellow, after
     * the red warning from saveAfterMaintenance.
     */
    private void reset(CommandSender sender, String firstText, String secondText) {
        if (!has(sender, RESET_PERMISSION)) {
            sender.sendMessage(Component.text(
                    "You do not have permission to reset Teamwork pairs.",
                    NamedTextColor.RED));
            return;
        }

        Optional<UUID> firstPlayerId = resolvePlayerId(firstText);
        Optional<UUID> secondPlayerId = resolvePlayerId(secondText);
        if (firstPlayerId.isEmpty() || secondPlayerId.isEmpty()) {
            sender.sendMessage(Component.text(
                    "Use online player names or UUIDs for pair reset.",
                    NamedTextColor.RED));
            return;
        }
        if (firstPlayerId.orElseThrow().equals(secondPlayerId.orElseThrow())) {
            sender.sendMessage(Component.text(
                    "A Teamwork pair requires two different players.",
                    NamedTextColor.RED));
            return;
        }

        boolean removed = plugin.resetPair(firstPlayerId.orElseThrow(), secondPlayerId.orElseThrow());
        if (!removed) {
            sender.sendMessage(Component.text(
                    "That Teamwork pair is not currently tracked.",
                    NamedTextColor.YELLOW));
            return;
        }

        boolean saved = saveAfterMaintenance(sender);
        sender.sendMessage(Component.text(
                "Reset Teamwork pair "
                        + displayPlayer(firstPlayerId.orElseThrow())
                        + " + "
                        + displayPlayer(secondPlayerId.orElseThrow())
                        + (saved ? "." : " in memory."),
                saved ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
    }

    private void prune(CommandSender sender) {
        if (!has(sender, PRUNE_PERMISSION)) {
            sender.sendMessage(Component.text(
                    "You do not have permission to prune Teamwork data.",
                    NamedTextColor.RED));
            return;
        }

        // Short-circuit: when nothing was removed, no save is attempted and the result counts as
        // saved. For example, 12 -> 12 with 0 removed prints a green line ending in ".". With 3
        // removed and a failed save, the line ends in "(persistent save failed)." and is yellow.
        TeamworkPruneResult result = plugin.prunePairs();
        boolean saved = result.removedPairs() == 0 || saveAfterMaintenance(sender);
        sender.sendMessage(Component.text(
                "Pruned " + result.removedPairs()
                        + " Teamwork pair(s). Tracked pairs: "
                        + result.beforePairs()
                        + " -> "
                        + result.afterPairs()
                        + (saved ? "." : " (persistent save failed)."),
                saved ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
    }

    /**
     * Only players can use this, because the pair is the sender plus the target. A target the
     * sender cannot see gets the same "not online" reply as an absent one, so hidden players are
     * not revealed. The self check gives a clearer message before sendPairReport repeats it.
     */
    private void trust(CommandSender sender, String targetName) {
        if (!has(sender, TRUST_PERMISSION)) {
            sender.sendMessage(Component.text(
                    "You do not have permission to check Teamwork trust.",
                    NamedTextColor.RED));
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text(
                    "Only players can check pair trust.",
                    NamedTextColor.RED));
            return;
        }

        Player target = plugin.getServer().getPlayerExact(targetName);
        if (target == null || !player.canSee(target)) {
            sender.sendMessage(Component.text("That player is not online.", NamedTextColor.RED));
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            sender.sendMessage(Component.text(
                    "You cannot form teamwork trust with yourself.",
                    NamedTextColor.RED));
            return;
        }

        sendPairReport(sender, player.getUniqueId(), target.getUniqueId());
    }

    /**
     * Reports the sender's own live buff, trusted nearby teammates, eligibility, world permission
     * and persistence state, so only players are accepted.
     */
    private void debug(CommandSender sender) {
        if (!has(sender, DEBUG_PERMISSION)) {
            sender.sendMessage(Component.text(
                    "You do not have permission to debug Teamwork.",
                    NamedTextColor.RED));
            return;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text(
                    "Only players can debug local Teamwork state.",
                    NamedTextColor.RED));
            return;
        }

        TeamworkBuff buff = plugin.activeBuff(player.getUniqueId());
        List<UUID> teammates = plugin.currentTrustedTeammates(player);
        sender.sendMessage(Component.text("Teamwork debug:", NamedTextColor.GOLD));
        sender.sendMessage(Component.text(
                "Eligible: " + plugin.isEligibleParticipant(player),
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "Trusted nearby teammates: " + teammates.size(),
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "Damage reduction: " + PERCENT_FORMAT.format(buff.damageReduction() * 100.0) + "%",
                NamedTextColor.GRAY));
        // The potion amplifier starts at zero, so amplifier 0 shows as level 1 and amplifier 1 as
        // level 2. 0 means no haste.
        sender.sendMessage(Component.text(
                "Haste level: " + (buff.hasHaste() ? buff.hasteAmplifier() + 1 : 0),
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "Tracked pairs: " + plugin.trackedPairCount(),
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "World allowed: " + plugin.settings().worldAllowed(player.getWorld().getName()),
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "Persistence: " + plugin.persistenceDescription(),
                plugin.persistenceHealthy() ? NamedTextColor.GREEN : NamedTextColor.RED));
    }

    /**
     * An untracked pair is reported with trust 0 and names in argument order. A tracked pair shows
     * names in the order held by the returned view, which may differ from the argument order.
     */
    private void sendPairReport(CommandSender sender, UUID firstPlayerId, UUID secondPlayerId) {
        if (firstPlayerId.equals(secondPlayerId)) {
            sender.sendMessage(Component.text(
                    "A Teamwork pair requires two different players.",
                    NamedTextColor.RED));
            return;
        }

        Optional<TeamworkPairView> pairView = plugin.pairView(firstPlayerId, secondPlayerId);
        if (pairView.isEmpty()) {
            sender.sendMessage(Component.text(
                    "Teamwork pair "
                            + displayPlayer(firstPlayerId)
                            + " + "
                            + displayPlayer(secondPlayerId)
                            + " is not tracked yet. Trust: 0/"
                            + plugin.settings().tuning().maxTrustScore()
                            + ".",
                    NamedTextColor.YELLOW));
            return;
        }

        TeamworkPairView pair = pairView.orElseThrow();
        sender.sendMessage(Component.text(
                "Teamwork pair: "
                        + displayPlayer(pair.firstPlayerId())
                        + " + "
                        + displayPlayer(pair.secondPlayerId()),
                NamedTextColor.GOLD));
        sender.sendMessage(Component.text(
                "Trust: " + pair.trustScore() + "/"
                        + plugin.settings().tuning().maxTrustScore()
                        + " (threshold " + plugin.settings().tuning().trustThreshold()
                        + "), " + statusLabel(pair),
                pair.conflictBlocked() ? NamedTextColor.RED : NamedTextColor.AQUA));
        // Durations go through formatDuration, so negative values print as "never" and values
        // under a second print as "<1s".
        sender.sendMessage(Component.text(
                "Nearby: " + (pair.recentlyNearby() ? "recent" : "stale")
                        + ", qualified: " + pair.qualifiedNearby()
                        + ", together for: " + formatDuration(pair.nearbyForMillis())
                        + ", last seen: " + formatDuration(pair.staleForMillis()) + " ago.",
                NamedTextColor.GRAY));
        // The per-minute gain is shown against the configured cap, for example "Gain this minute:
        // 3/10".
        sender.sendMessage(Component.text(
                "Activity ages: "
                        + displayPlayer(pair.firstPlayerId())
                        + " " + formatDuration(pair.firstActivityAgeMillis())
                        + ", "
                        + displayPlayer(pair.secondPlayerId())
                        + " " + formatDuration(pair.secondActivityAgeMillis())
                        + ". Gain this minute: "
                        + pair.gainThisWindow()
                        + "/"
                        + plugin.settings().tuning().maxGainPerPairPerMinute()
                        + ".",
                NamedTextColor.GRAY));
    }

    /**
     * Checks run in priority order: a PvP lockout wins even for a fully trusted pair, then live
     * nearby trust, then a score at or above the threshold, then any positive score. A pair with
     * score 0 and none of those states is just "tracked".
     */
    private String statusLabel(TeamworkPairView pair) {
        if (pair.conflictBlocked()) {
            return "PvP locked for " + formatDuration(pair.conflictLockoutRemainingMillis());
        }
        if (pair.trustedNearby()) {
            return "trusted nearby";
        }
        if (pair.trustScore() >= plugin.settings().tuning().trustThreshold()) {
            return "trusted but not currently qualified nearby";
        }
        if (pair.trustScore() > 0) {
            return "building trust";
        }
        return "tracked";
    }

    /**
     * Returns true when persistence is disabled, since there is nothing to write, so callers show
     * success. On a failed save it sends its own red warning, telling the sender to retry with
     * /teamwork save, and returns false.
     */
    private boolean saveAfterMaintenance(CommandSender sender) {
        if (!plugin.persistenceEnabled()) {
            return true;
        }
        if (plugin.savePersistentDataNow()) {
            return true;
        }
        sender.sendMessage(Component.text(
                "The change was applied in memory, but Teamwork could not save persistent pair data. "
                        + "Check storage settings and run /teamwork save.",
                NamedTextColor.RED));
        return false;
    }

    /**
     * Exact online names are tried first, so offline players can only be given by UUID. Text that
     * is neither an online name nor a valid UUID makes UUID.fromString throw
     * IllegalArgumentException, which becomes an empty result. No visibility check is made here,
     * unlike in trust.
     */
    private Optional<UUID> resolvePlayerId(String playerText) {
        Player player = plugin.getServer().getPlayerExact(playerText);
        if (player != null) {
            return Optional.of(player.getUniqueId());
        }

        try {
            return Optional.of(UUID.fromString(playerText));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Console senders see every online player. A player sees only those they can see, so
     * completion does not reveal hidden players. Matches are sorted case-insensitively and
     * returned as an unmodifiable list from toList.
     */
    private List<String> onlinePlayerNameCompletions(CommandSender sender, String prefix) {
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(candidate -> !(sender instanceof Player player) || player.canSee(candidate))
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Accepts 1 to 100 inclusive. Values such as "0", "101", "abc" and numbers too large for an
     * int all give an empty result, because Integer.parseInt throws NumberFormatException on the
     * last two.
     */
    private Optional<Integer> parsePage(String pageText) {
        try {
            int page = Integer.parseInt(pageText);
            if (page < 1 || page > 100) {
                return Optional.empty();
            }
            return Optional.of(page);
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private boolean isTopSubcommand(String subcommand) {
        return TOP_SUBCOMMAND.equalsIgnoreCase(subcommand)
                || LEADERBOARD_SUBCOMMAND.equalsIgnoreCase(subcommand);
    }

    /**
     * An online player shows as a bare name. An offline player with a known, non-blank name shows
     * as the name plus a short UUID, and anyone else as the short UUID alone. The short UUID tells
     * apart offline players whose names may have changed.
     */
    private String displayPlayer(UUID playerId) {
        Player player = plugin.getServer().getPlayer(playerId);
        if (player != null) {
            return player.getName();
        }

        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerId);
        String name = offlinePlayer.getName();
        if (name != null && !name.isBlank()) {
            return name + " (" + shortUuid(playerId) + ")";
        }
        return shortUuid(playerId);
    }

    /**
     * The first 8 characters of the canonical UUID string, which form its whole first
     * hyphen-separated group.
     */
    private String shortUuid(UUID playerId) {
        return playerId.toString().substring(0, 8);
    }

    /**
     * Units are chosen by size, and the smaller remainder is kept only at the minute scale. For
     * example, 61,500 ms prints "1m 1s", and 3,725,000 ms is 3725 s or 62 min, printing "1h 2m"
     * with the seconds dropped.
     */
    private String formatDuration(long millis) {
        if (millis < 0L) {
            return "never";
        }
        if (millis < 1000L) {
            return "<1s";
        }

        long seconds = millis / 1000L;
        if (seconds < 60L) {
            return seconds + "s";
        }

        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m " + (seconds % 60L) + "s";
        }

        long hours = minutes / 60L;
        return hours + "h " + (minutes % 60L) + "m";
    }

    /**
     * Every permission check in this class goes through here, so the admin node stands in for any
     * specific node.
     */
    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission(ADMIN_PERMISSION);
    }

    private String displayBackupPath(File backupFile) {
        File parent = backupFile.getParentFile();
        if (parent == null) {
            return backupFile.getName();
        }
        return parent.getName() + "/" + backupFile.getName();
    }
}
