/*
 * Handles the two plugin commands listed in COMMAND_NAMES and their tab completion. onCommand
 * picks a branch by the command's registered name. The player branch opens the office, graves,
 * coffer or exit screens, or runs an exit directly. The admin branch reports on and drives the
 * plugin's service. Each handler first checks its permission through allowed, which also sends the
 * denial message, and every handler returns true, so false reaches the server only for an
 * unrecognised command name. Service results are wrapped by MessageFormatter.prefixed, coloured
 * green on success and red on failure.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class DeathsOfficeCommand implements CommandExecutor, TabCompleter {
    /**
     * Used only for tab completion, so the aliases "graves" and "spawn" that the handlers also
     * accept are never suggested.
     */
    private static final List<String> PLAYER_SUBCOMMANDS = List.of("grave", "exit", "coffer");
    private static final List<String> ADMIN_SUBCOMMANDS = List.of(
            "status", "storage", "save", "backup", "reload", "rebuild", "expire", "restore", "audit");
    /**
     * The zone is required because an Instant has no calendar fields of its own. With the system
     * default zone, audit times print in the server's local time.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    /**
     * These names must match the case labels in onCommand and onTabComplete, or a registered
     * command falls through to the default branch.
     */
    public static final List<String> COMMAND_NAMES = List.of("deathoffice", "deathofficeadmin");

    private final DeathsOfficePlugin plugin;

    public DeathsOfficeCommand(DeathsOfficePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switching on getName() rather than on label means any alias of a command reaches the
        // same branch.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "deathoffice" -> playerCommand(sender, args);
            case "deathofficeadmin" -> adminCommand(sender, args);
            default -> false;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 0) {
            return List.of();
        }
        // A name that is neither command skips both blocks and gets an empty list.
        String root = command.getName().toLowerCase(Locale.ROOT);
        if (root.equals("deathoffice")) {
            if (args.length == 1) {
                return filter(PLAYER_SUBCOMMANDS, args[0]);
            }
            // Only "exit" has a completed second word. Village ids for a third word are not
            // suggested.
            if (args.length == 2 && args[0].equalsIgnoreCase("exit")) {
                return filter(List.of("bed", "world", "village"), args[1]);
            }
        }
        if (root.equals("deathofficeadmin")) {
            if (args.length == 1) {
                return filter(ADMIN_SUBCOMMANDS, args[0]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("restore")) {
                // Suggests the id of every record the service holds, so the list grows with the
                // stored data. filter then narrows and sorts it.
                return filter(plugin.service().records().stream().map(record -> record.id().toString()).toList(), args[1]);
            }
        }
        return List.of();
    }

    private boolean playerCommand(CommandSender sender, String[] args) {
        // The permission is checked before the sender type, so a console without permission sees
        // the no-permission message rather than the player-only one.
        if (!allowed(sender, "deathoffice.use")) {
            return true;
        }
        Optional<Player> player = requirePlayer(sender);
        if (player.isEmpty()) {
            return true;
        }
        if (args.length == 0) {
            plugin.gui().openOffice(player.orElseThrow());
            return true;
        }
        // An unrecognised subcommand opens the office screen instead of reporting an error.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "grave", "graves" -> plugin.gui().openGraves(player.orElseThrow());
            case "coffer" -> {
                // The coffer needs its own permission on top of deathoffice.use. A refusal still
                // returns true after allowed has sent the message.
                if (allowed(sender, "deathoffice.coffer")) {
                    plugin.gui().openCoffer(player.orElseThrow());
                }
            }
            case "exit" -> playerExit(player.orElseThrow(), args);
            default -> plugin.gui().openOffice(player.orElseThrow());
        }
        return true;
    }

    private void playerExit(Player player, String[] args) {
        if (args.length < 2) {
            plugin.gui().openExit(player);
            return;
        }
        // For example, "/deathoffice exit village north" calls exitToVillage(player, "north").
        // Without the third word, a usage failure is built instead, and any unknown destination
        // becomes a failure message.
        OperationResult result = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "bed" -> plugin.service().exitToBedSpawn(player);
            case "world", "spawn" -> plugin.service().exitToWorldSpawn(player);
            case "village" -> args.length >= 3
                    ? plugin.service().exitToVillage(player, args[2])
                    : OperationResult.failure("Usage: /deathoffice exit village <id>");
            default -> OperationResult.failure("Unknown exit destination.");
        };
        player.sendMessage(MessageFormatter.prefixed(plugin.settings(), result.success()
                ? "&a" + result.message() : "&c" + result.message()));
    }

    private boolean adminCommand(CommandSender sender, String[] args) {
        if (!allowed(sender, "deathoffice.admin.command")) {
            return true;
        }
        // A bare admin command shows status, which still requires the status permission.
        if (args.length == 0) {
            return adminStatus(sender);
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> adminStatus(sender);
            case "storage" -> adminStorage(sender);
            case "save" -> adminSave(sender);
            case "backup" -> adminBackup(sender);
            case "reload" -> adminReload(sender);
            case "rebuild" -> adminRebuild(sender);
            case "expire" -> adminExpire(sender);
            case "restore" -> adminRestore(sender, args);
            case "audit" -> adminAudit(sender, args);
            // Unknown subcommands print help and return true, so the server's own usage text is
            // not shown.
            default -> {
                sendAdminHelp(sender);
                yield true;
            }
        };
    }

    private boolean adminStatus(CommandSender sender) {
        if (!allowed(sender, "deathoffice.admin.status")) {
            return true;
        }
        // Counts records by status. Records in any other status are counted in the total but in
        // neither figure.
        long active = plugin.service().records().stream()
                .filter(record -> record.status() == DeathRecordStatus.ACTIVE_GRAVE)
                .count();
        long office = plugin.service().records().stream()
                .filter(record -> record.status() == DeathRecordStatus.OFFICE)
                .count();
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), "&7Death's Office: records=&f"
                + plugin.service().records().size() + " &7active=&f" + active + " &7office=&f" + office
                + " &7storage=&f" + plugin.service().storageDescription()
                + " &7healthy=&f" + plugin.service().storageHealthy()));
        return true;
    }

    private boolean adminStorage(CommandSender sender) {
        if (!allowed(sender, "deathoffice.admin.storage")) {
            return true;
        }
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), "&7Storage: &f"
                + plugin.service().storageDescription() + " &7healthy=&f"
                + plugin.service().storageHealthy() + " &7issue=&f"
                + plugin.service().storageIssue()));
        return true;
    }

    private boolean adminSave(CommandSender sender) {
        if (!allowed(sender, "deathoffice.admin.save")) {
            return true;
        }
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                plugin.service().save() ? "&aDeath's Office saved." : "&cDeath's Office save failed."));
        return true;
    }

    private boolean adminBackup(CommandSender sender) {
        if (!allowed(sender, "deathoffice.admin.backup")) {
            return true;
        }
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                plugin.service().backup() ? "&aDeath's Office backup created." : "&cDeath's Office backup failed."));
        return true;
    }

    private boolean adminReload(CommandSender sender) {
        if (!allowed(sender, "deathoffice.admin.reload")) {
            return true;
        }
        // A false return means the current data could not be saved. The reloaded message is then
        // not sent.
        if (!plugin.reloadDeathsOffice()) {
            sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), "&cDeath's Office reload aborted: current data could not be saved."));
            return true;
        }
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), plugin.settings().messages().reloaded()));
        return true;
    }

    private boolean adminRebuild(CommandSender sender) {
        if (!allowed(sender, "deathoffice.admin.rebuild")) {
            return true;
        }
        // The office world is rebuilt first and the NPC check runs afterwards.
        plugin.service().officeWorld().rebuild();
        plugin.service().ensureDeathNpc();
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), "&aDeath's Office domain rebuilt."));
        return true;
    }

    private boolean adminExpire(CommandSender sender) {
        if (!allowed(sender, "deathoffice.admin.expire")) {
            return true;
        }
        // A false return from forceExpire is reported as a notice that there was nothing to
        // expire, not as an error.
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                plugin.service().forceExpire()
                        ? "&aForced active graves into Death's Office."
                        : "&eNo active graves needed expiry."));
        return true;
    }

    private boolean adminRestore(CommandSender sender, String[] args) {
        if (!allowed(sender, "deathoffice.admin.restore")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), "&cUsage: /deathofficeadmin restore <record-id>"));
            return true;
        }
        // A malformed id is rejected here, so the service is only asked about a well-formed UUID.
        Optional<UUID> id = uuid(args[1]);
        if (id.isEmpty()) {
            sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), "&cInvalid record id."));
            return true;
        }
        OperationResult result = plugin.service().restoreRecordToOwner(id.orElseThrow());
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), result.success()
                ? "&a" + result.message() : "&c" + result.message()));
        return true;
    }

    private boolean adminAudit(CommandSender sender, String[] args) {
        if (!allowed(sender, "deathoffice.admin.audit")) {
            return true;
        }
        // The limit defaults to 10 when missing or not an integer, and is raised to at least 1.
        // "audit 0" gives 1, "audit abc" gives 10, and "audit 25" gives 25.
        int limit = args.length >= 2 ? parsePositiveInt(args[1], 10) : 10;
        for (DeathAuditRecord audit : plugin.service().audits(limit)) {
            String line = "&7" + TIME_FORMAT.format(Instant.ofEpochMilli(audit.createdMillis())) + " &f"
                    + audit.actorName() + " &d" + audit.action() + " &7" + audit.target()
                    + " &8- &f" + audit.detail();
            sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), line));
        }
        return true;
    }

    private void sendAdminHelp(CommandSender sender) {
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                "&7/deathofficeadmin status|storage|save|backup|reload"));
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(),
                "&7/deathofficeadmin rebuild|expire|restore <record>|audit [limit]"));
    }

    /**
     * Sends the configured no-permission message on denial, so callers only need to return.
     */
    private boolean allowed(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), plugin.settings().messages().noPermission()));
        return false;
    }

    /**
     * Sends the player-only message when the sender is not a player, for example the console.
     */
    private Optional<Player> requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return Optional.of(player);
        }
        sender.sendMessage(MessageFormatter.prefixed(plugin.settings(), plugin.settings().messages().playerOnly()));
        return Optional.empty();
    }

    /**
     * Matching is a case-insensitive prefix test and the matches are sorted. For example, the
     * token "Re" against the admin list yields rebuild, reload, restore.
     */
    private static List<String> filter(Collection<String> options, String token) {
        String lower = token.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower))
                .sorted()
                .toList();
    }

    /**
     * A malformed string becomes an empty Optional instead of an exception.
     */
    private static Optional<UUID> uuid(String raw) {
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Values below 1 are raised to 1. Text that is not an int, including a number too large for
     * int such as "99999999999", returns the fallback.
     */
    private static int parsePositiveInt(String raw, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
