package dev.thunder.minecraftplugins.accolades;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Handles /accolades.
 */
public final class AccoladesCommand implements CommandExecutor, TabCompleter {
    private static final String ADMIN_PERMISSION = "accolades.admin";
    private static final String RELOAD_PERMISSION = "accolades.reload";
    private static final String HISTORY_PERMISSION = "accolades.history";
    private static final String STATS_PERMISSION = "accolades.stats";
    private static final String SAVE_PERMISSION = "accolades.save";
    private static final String BACKUP_PERMISSION = "accolades.backup";
    private static final String PRUNE_PERMISSION = "accolades.prune";

    /**
     * Times are shown in the server's default zone, not the viewer's.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private final AccoladesPlugin plugin;

    public AccoladesCommand(AccoladesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args
    ) {
        // A bare command shows the status summary.
        if (args.length == 0) {
            status(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender);
            case "audit", "storage" -> audit(sender);
            case "reload" -> reload(sender);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            case "prune" -> prune(sender, args);
            case "history", "recent" -> history(sender, args);
            case "top" -> top(sender, args);
            case "stats" -> stats(sender, args);
            default -> sender.sendMessage(Component.text(
                    "Usage: /" + label + " [status|audit|stats|top|history|backup|prune <age>|save|reload]",
                    NamedTextColor.RED
            ));
        }
        // Always returns true, so Bukkit never prints the plugin.yml usage. Unknown subcommands
        // get the usage message sent above instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String[] args
    ) {
        if (args.length == 1) {
            return filter(List.of(
                    "status",
                    "audit",
                    "storage",
                    "stats",
                    "top",
                    "history",
                    "backup",
                    "prune",
                    "save",
                    "reload"
            ), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("top")) {
            return filter(Stream.concat(Stream.of("all"), Stream.of(AccoladeKind.values()).map(kind -> kind.name().toLowerCase(Locale.ROOT))).toList(), args[1]);
        }
        // Only suggests day values, though the parser also accepts s, m and h.
        if (args.length == 2 && args[0].equalsIgnoreCase("prune")) {
            return filter(List.of("7d", "14d", "30d", "90d", "180d", "365d"), args[1]);
        }
        // Names come from recorded history only, so players who never protected anyone are not
        // suggested. The full stats are rebuilt on every completion request.
        if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
            return plugin.historyService().stats().stream()
                    .map(AccoladePlayerStats::playerName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .limit(20)
                    .toList();
        }
        return List.of();
    }

    /**
     * No permission check: anyone who can run the command sees the summary. Every kind's total is
     * present because totalsByKind seeds each kind with zero.
     */
    private void status(CommandSender sender) {
        Map<AccoladeKind, Integer> totals = plugin.historyService().totalsByKind();
        sender.sendMessage(Component.text(
                "Accolades " + plugin.getPluginMeta().getVersion()
                        + " - tracking " + plugin.trackedAttackers()
                        + " attacker(s), history " + plugin.historyService().size()
                        + " entries, " + formatTotals(totals)
                        + ", storage " + plugin.historyService().storageDescription() + ".",
                plugin.historyService().storageHealthy() ? NamedTextColor.GOLD : NamedTextColor.RED
        ));
        plugin.historyService().storageIssue().ifPresent(issue ->
                sender.sendMessage(Component.text("Storage issue: " + issue, NamedTextColor.RED))
        );
    }

    /**
     * Uses the stats permission, not a separate one.
     */
    private void audit(CommandSender sender) {
        if (!has(sender, STATS_PERMISSION)) {
            sender.sendMessage(Component.text("You do not have permission to view Accolades diagnostics.", NamedTextColor.RED));
            return;
        }

        Map<AccoladeKind, Integer> totals = plugin.historyService().totalsByKind();
        sender.sendMessage(Component.text("Accolades audit:", NamedTextColor.GOLD));
        sender.sendMessage(Component.text(
                "Tracking: " + plugin.trackedAttackers() + " attacker(s), "
                        + plugin.trackedVictims() + " victim record(s), "
                        + plugin.pendingKillCredits() + " pending kill credit(s).",
                NamedTextColor.GRAY
        ));
        sender.sendMessage(Component.text(
                "Cooldowns: " + plugin.activeAnnouncementCooldowns() + " announcement, "
                        + plugin.activeRewardCooldowns() + " reward. History dirty: "
                        + plugin.historyService().dirty() + ".",
                NamedTextColor.GRAY
        ));
        sender.sendMessage(Component.text(
                "History: " + plugin.historyService().size() + "/" + plugin.settings().historyMaxEntries()
                        + " entries, " + formatTotals(totals) + ".",
                NamedTextColor.GRAY
        ));
        sender.sendMessage(Component.text(
                "Storage: " + plugin.historyService().storageDescription()
                        + ", healthy: " + plugin.historyService().storageHealthy() + ".",
                plugin.historyService().storageHealthy() ? NamedTextColor.GREEN : NamedTextColor.RED
        ));
        plugin.historyService().storageIssue().ifPresent(issue ->
                sender.sendMessage(Component.text("Storage issue: " + issue, NamedTextColor.RED))
        );
    }

    private void reload(CommandSender sender) {
        if (!has(sender, RELOAD_PERMISSION)) {
            sender.sendMessage(Component.text("You do not have permission to reload Accolades.", NamedTextColor.RED));
            return;
        }
        plugin.reloadAccolades();
        sender.sendMessage(Component.text("Accolades configuration reloaded.", NamedTextColor.GREEN));
    }

    private void save(CommandSender sender) {
        if (!has(sender, SAVE_PERMISSION)) {
            sender.sendMessage(Component.text("You do not have permission to save Accolades history.", NamedTextColor.RED));
            return;
        }
        if (plugin.historyService().save()) {
            sender.sendMessage(Component.text("Accolades history saved.", NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("Accolades history could not be saved. Check console.", NamedTextColor.RED));
        }
    }

    private void backup(CommandSender sender) {
        if (!has(sender, BACKUP_PERMISSION)) {
            sender.sendMessage(Component.text("You do not have permission to back up Accolades history.", NamedTextColor.RED));
            return;
        }

        Optional<File> backup = plugin.historyService().backup();
        if (backup.isPresent()) {
            sender.sendMessage(Component.text(
                    "Created Accolades backup: " + displayBackupPath(backup.orElseThrow()),
                    NamedTextColor.GREEN
            ));
        } else {
            sender.sendMessage(Component.text(
                    "Accolades history backup could not be created. Check console.",
                    NamedTextColor.RED
            ));
        }
    }

    /**
     * Requires the prune permission or admin. The order is fixed: parse the age, write a safety
     * backup, then remove entries, then save. If the backup cannot be made, nothing is removed.
     */
    private void prune(CommandSender sender, String[] args) {
        if (!has(sender, PRUNE_PERMISSION)) {
            sender.sendMessage(Component.text("You do not have permission to prune Accolades history.", NamedTextColor.RED));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /accolades prune <age, e.g. 30d|12h|90m>", NamedTextColor.RED));
            return;
        }

        Optional<Long> ageMillis = parseDurationMillis(args[1]);
        if (ageMillis.isEmpty()) {
            sender.sendMessage(Component.text(
                    "Invalid age. Use values like 30d, 12h, 90m, or 3600s.",
                    NamedTextColor.RED
            ));
            return;
        }

        // The backup is taken from the in-memory entries before pruning, so the removed entries
        // can be recovered from it.
        Optional<File> backup = plugin.historyService().backup();
        if (backup.isEmpty()) {
            sender.sendMessage(Component.text(
                    "Prune aborted because a safety backup could not be created.",
                    NamedTextColor.RED
            ));
            return;
        }

        // Entries strictly older than now minus the age are removed. For "30d", the cutoff is now
        // minus 2_592_000_000 ms. The age is capped at Long.MAX_VALUE, so the subtraction cannot
        // go below Long.MIN_VALUE.
        long cutoffMillis = System.currentTimeMillis() - ageMillis.orElseThrow();
        int removed = plugin.historyService().pruneOlderThan(cutoffMillis);
        // If the save fails, the removal still stands in memory and the history stays dirty. The
        // message reports it in yellow instead of returning early.
        boolean saved = plugin.historyService().save();
        sender.sendMessage(Component.text(
                "Pruned " + removed + " Accolades history entr"
                        + (removed == 1 ? "y" : "ies")
                        + " older than " + args[1]
                        + ". Backup: " + displayBackupPath(backup.orElseThrow())
                        + (saved ? "." : " (save failed)."),
                saved ? NamedTextColor.GREEN : NamedTextColor.YELLOW
        ));
    }

    /**
     * Reads an optional count in the second argument: 5 by default, clamped to 1–20, newest first.
     */
    private void history(CommandSender sender, String[] args) {
        if (!has(sender, HISTORY_PERMISSION)) {
            sender.sendMessage(Component.text("You do not have permission to view Accolades history.", NamedTextColor.RED));
            return;
        }

        int limit = parseLimit(args, 1, 5, 1, 20);
        List<AccoladeHistoryEntry> recent = plugin.historyService().recent(limit);
        if (recent.isEmpty()) {
            sender.sendMessage(Component.text("No Accolades history recorded yet.", NamedTextColor.GRAY));
            return;
        }

        sender.sendMessage(Component.text("Recent Accolades events:", NamedTextColor.GOLD));
        for (AccoladeHistoryEntry entry : recent) {
            sender.sendMessage(Component.text(formatHistory(entry), NamedTextColor.GRAY));
        }
    }

    /**
     * The kind comes from the second argument and the limit from the third, e.g. "top hot-streak 10".
     * For "top 10", "10" is read as the kind and falls back to total ranking, with the default
     * limit of 5.
     */
    private void top(CommandSender sender, String[] args) {
        if (!has(sender, STATS_PERMISSION)) {
            sender.sendMessage(Component.text("You do not have permission to view Accolades stats.", NamedTextColor.RED));
            return;
        }

        // "all" and any unrecognised word both give an empty kind, which ranks by total.
        Optional<AccoladeKind> kind = parseKind(args.length >= 2 ? args[1] : "all");
        int limit = parseLimit(args, 2, 5, 1, 20);
        List<AccoladePlayerStats> top = plugin.historyService().top(kind, limit);
        if (top.isEmpty()) {
            sender.sendMessage(Component.text("No Accolades stats recorded yet.", NamedTextColor.GRAY));
            return;
        }

        sender.sendMessage(Component.text("Top Accolades:", NamedTextColor.GOLD));
        int rank = 1;
        for (AccoladePlayerStats stats : top) {
            sender.sendMessage(Component.text(rank++ + ". " + formatStats(stats), NamedTextColor.GRAY));
        }
    }

    private void stats(CommandSender sender, String[] args) {
        if (!has(sender, STATS_PERMISSION)) {
            sender.sendMessage(Component.text("You do not have permission to view Accolades stats.", NamedTextColor.RED));
            return;
        }

        // Console senders must name a player, while players default to their own UUID. The
        // selector also matches names, full UUIDs and UUID prefixes.
        String selector;
        if (args.length >= 2) {
            selector = args[1];
        } else if (sender instanceof Player player) {
            selector = player.getUniqueId().toString();
        } else {
            sender.sendMessage(Component.text("Usage: /accolades stats <player|uuid>", NamedTextColor.RED));
            return;
        }

        Optional<AccoladePlayerStats> stats = plugin.historyService().statsFor(selector);
        if (stats.isEmpty()) {
            sender.sendMessage(Component.text(
                    "No Accolades stats found for " + selector + ".",
                    NamedTextColor.GRAY
            ));
            return;
        }

        sender.sendMessage(Component.text(formatStats(stats.orElseThrow()), NamedTextColor.GOLD));
    }

    /**
     * An entry with no subjects (HOT_STREAK) and no source shows only what it has.
     */
    private String formatHistory(AccoladeHistoryEntry entry) {
        String time = TIME_FORMAT.format(Instant.ofEpochMilli(entry.occurredMillis()));
        String line = time + " - " + entry.actorName() + " " + entry.kind().name().toLowerCase(Locale.ROOT);
        if (!entry.subjects().isEmpty()) {
            line += " " + VictimListFormatter.format(entry.subjects().stream().map(AccoladeParticipant::name).toList(), 3);
        }
        if (!entry.sourceName().isEmpty()) {
            line += " from " + entry.sourceName() + " (" + entry.sourceType() + ")";
        }
        return entry.detail().isEmpty() ? line : line + " - " + entry.detail();
    }

    private String formatStats(AccoladePlayerStats stats) {
        return stats.playerName()
                + " - total " + stats.total()
                + ", protections " + stats.protections()
                + ", saves " + stats.saves()
                + ", sharpshooter " + stats.sharpshooter()
                + ", shutdowns " + stats.shutdowns()
                + ", hot streaks " + stats.hotStreaks()
                + ", avengers " + stats.avengers()
                + ", subjects " + stats.subjectsRecognized();
    }

    private String formatTotals(Map<AccoladeKind, Integer> totals) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<AccoladeKind, Integer> total : totals.entrySet()) {
            text.append(text.isEmpty() ? "" : ", ").append(total.getKey().name().toLowerCase(Locale.ROOT)).append(' ').append(total.getValue());
        }
        return text.toString();
    }

    /**
     * Accepts a kind name in any case, with '-' for '_' and a plural 's', e.g. "hot-streaks".
     */
    private Optional<AccoladeKind> parseKind(String rawKind) {
        String normalized = rawKind == null ? "" : rawKind.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (AccoladeKind kind : AccoladeKind.values()) {
            if (normalized.equals(kind.name()) || normalized.equals(kind.name() + "S")) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }

    /**
     * Parses "<positive number>[s|m|h|d]" into milliseconds, and empty means invalid. A bare
     * number counts as days, so "30" equals "30d". Here "m" means minutes, e.g. "90m" becomes
     * 5_400_000. Any other letter, a missing number ("d"), zero, a negative value or an
     * overflowing product are all rejected.
     */
    private Optional<Long> parseDurationMillis(String rawDuration) {
        if (rawDuration == null || rawDuration.isBlank()) {
            return Optional.empty();
        }

        String normalized = rawDuration.trim().toLowerCase(Locale.ROOT);
        char unit = normalized.charAt(normalized.length() - 1);
        String numberText = Character.isLetter(unit)
                ? normalized.substring(0, normalized.length() - 1)
                : normalized;
        try {
            long amount = Long.parseLong(numberText);
            if (amount <= 0) {
                return Optional.empty();
            }

            long multiplier = switch (unit) {
                case 's' -> 1_000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                case 'd' -> 86_400_000L;
                default -> Character.isLetter(unit) ? -1L : 86_400_000L;
            };
            // This rejects an unknown unit letter and any amount whose product would exceed
            // Long.MAX_VALUE. For example, 106_751_991_167_301d overflows the day multiplier.
            if (multiplier <= 0 || amount > Long.MAX_VALUE / multiplier) {
                return Optional.empty();
            }
            return Optional.of(amount * multiplier);
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    /**
     * Reads an optional integer at the given index. A missing or non-numeric value gives the
     * fallback, and a number is clamped to the range, e.g. 50 becomes 20 and 0 becomes 1.
     */
    private int parseLimit(String[] args, int index, int fallback, int minimum, int maximum) {
        if (args.length <= index) {
            return fallback;
        }
        try {
            int value = Integer.parseInt(args[index]);
            return Math.max(minimum, Math.min(maximum, value));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * The admin permission grants every subcommand that checks a permission.
     */
    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Shows only the parent directory and file name, so the full server path stays out of chat.
     */
    private String displayBackupPath(File backupFile) {
        File parent = backupFile.getParentFile();
        if (parent == null) {
            return backupFile.getName();
        }
        return parent.getName() + "/" + backupFile.getName();
    }

    /**
     * Case-insensitive prefix match; an empty prefix returns every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String normalizedPrefix = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix))
                .toList();
    }
}
