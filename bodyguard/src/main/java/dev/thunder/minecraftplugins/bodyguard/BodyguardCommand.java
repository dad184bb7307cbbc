/*
 * Handles the /bodyguard command and its tab completion. onCommand picks a handler by the first
 * argument, case-insensitively, and every handler returns true in each path, so the server never
 * prints its own usage text. Most handlers check a permission, require a player sender, and
 * resolve one of that player's bodyguards from a selector through the registry. They then pass the
 * action to plugin.service() and report through MessageFormatter using configured message
 * templates. The plugin reference is the only state, and settings are fetched through it on each
 * use rather than cached here.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

public final class BodyguardCommand implements CommandExecutor, TabCompleter {

    /**
     * Every settings, registry, service and persistence call goes through this reference.
     */
    private final BodyguardPlugin plugin;

    public BodyguardCommand(BodyguardPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * No arguments and unknown subcommands both show help; "remove" and "audit" work as aliases
     * for dismiss and stats but are not offered by tab completion.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help" -> {
                sendHelp(sender);
                yield true;
            }
            case "spawn" -> spawn(sender, args);
            case "list" -> list(sender);
            case "info" -> info(sender, args);
            case "dismiss", "remove" -> dismiss(sender, args);
            case "recall" -> recall(sender, args);
            case "mode" -> mode(sender, args);
            case "rename" -> rename(sender, args);
            case "heal" -> heal(sender, args);
            case "restore" -> restore(sender);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            case "status" -> status(sender);
            case "stats", "audit" -> stats(sender);
            case "reload" -> reload(sender);
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    /**
     * Completes the subcommand name for the first argument. For the second it offers the sender's
     * bodyguard selectors, plus "all" for heal, dismiss and recall, and plus mode names for mode.
     * Mode also gets a third-argument list. Matching is a case-insensitive prefix test in filter.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(List.of("help", "spawn", "list", "info", "dismiss", "recall", "mode", "rename", "heal", "restore", "save", "backup", "status", "stats", "reload"), args[0]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("rename"))) {
            return filter(bodyguardSelectors(sender), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("heal")) {
            // bodyguardSelectors returns a new ArrayList, so appending "all" here is allowed; an
            // immutable list would throw UnsupportedOperationException.
            List<String> values = bodyguardSelectors(sender);
            values.add("all");
            return filter(values, args[1]);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("dismiss") || args[0].equalsIgnoreCase("recall"))) {
            List<String> values = bodyguardSelectors(sender);
            values.add("all");
            return filter(values, args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("mode")) {
            List<String> values = bodyguardSelectors(sender);
            // Mode names are offered alongside selectors because "/bodyguard mode <mode>" with a
            // single argument applies to all the player's bodyguards.
            values.addAll(List.of("passive", "defensive", "aggressive", "stay"));
            return filter(values, args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("mode")) {
            return filter(List.of("passive", "defensive", "aggressive", "stay"), args[2]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("spawn")) {
            // Allowed types are lower-cased and sorted, then wrapped in an ArrayList so the two
            // fake-player words can be appended when that feature is enabled.
            List<String> values = new ArrayList<>(plugin.settings().allowedTypes().stream()
                    .map(type -> type.name().toLowerCase(Locale.ROOT))
                    .sorted()
                    .toList());
            if (plugin.settings().fakePlayersEnabled()) {
                values.add("fake_player");
                values.add("player");
            }
            return filter(values, args[1]);
        }
        return List.of();
    }

    private boolean spawn(CommandSender sender, String[] args) {
        // Non-players get the player-only notice even after a permission denial.
        boolean permitted = requirePermission(sender, "bodyguard.spawn");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }

        // Checks run in order: plugin enabled, world allowed, then the per-player limit, and the
        // first failure sends its message and stops.
        BodyguardSettings settings = plugin.settings();
        if (!settings.enabled()) {
            sender.sendMessage(MessageFormatter.message(settings, settings.messages().disabled()));
            return true;
        }
        if (!settings.worldAllowed(player.getWorld().getName())) {
            sender.sendMessage(MessageFormatter.message(settings, settings.messages().worldDisabled()));
            return true;
        }
        // The limit is reached when the owned count equals or exceeds the maximum, e.g. with a
        // maximum of 3 a player owning 3 is refused, and a maximum of 0 refuses every spawn.
        if (plugin.registry().ownedBy(player.getUniqueId()).size() >= settings.maxBodyguardsPerPlayer()) {
            sender.sendMessage(MessageFormatter.message(settings, settings.messages().limitReached()));
            return true;
        }

        BodyguardSpawnRequest request;
        int nameStart;
        // With a type word, the name begins at args[2], so "/bodyguard spawn zombie Big Bob" gives
        // type "zombie" and name "Big Bob". Without one, a MOB request is built from the
        // configured default type and the name would begin at args[1], which here is past the end,
        // so requestedName is "".
        if (args.length >= 2) {
            Optional<BodyguardSpawnRequest> parsed = plugin.service().parseSpawnRequest(args[1]);
            if (parsed.isEmpty()) {
                sender.sendMessage(MessageFormatter.message(settings, settings.messages().unknownType()));
                return true;
            }
            request = parsed.orElseThrow();
            nameStart = 2;
        } else {
            request = new BodyguardSpawnRequest(settings.defaultType(), BodyguardAppearance.MOB, settings.defaultType().name().toLowerCase(Locale.ROOT));
            nameStart = 1;
        }

        String requestedName = join(args, nameStart);

        // Checked before spawning so an unusable fake-player request is refused with its own
        // message instead of reaching the service.
        if (plugin.service().fakePlayerUnavailable(request)) {
            sender.sendMessage(MessageFormatter.message(settings, settings.messages().fakePlayerUnavailable()));
            return true;
        }

        Optional<BodyguardRecord> record = plugin.service().spawn(player, request, requestedName);
        // An empty result from the service is reported with the limit-reached message.
        if (record.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(settings, settings.messages().limitReached()));
            return true;
        }

        sender.sendMessage(MessageFormatter.message(settings, settings.messages().spawned(), Map.of("name", record.orElseThrow().name())));
        // When a fake player was asked for but the created record's appearance is not FAKE_PLAYER,
        // a second message names the bodyguard and the type it was spawned as.
        if (request.fakePlayer() && record.orElseThrow().appearance() != BodyguardAppearance.FAKE_PLAYER) {
            sender.sendMessage(MessageFormatter.message(settings, settings.messages().fakePlayerFallback(), Map.of(
                    "name", record.orElseThrow().name(),
                    "type", record.orElseThrow().displayType()
            )));
        }
        return true;
    }

    private boolean list(CommandSender sender) {
        boolean permitted = requirePermission(sender, "bodyguard.command");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }

        // Only the sender's own bodyguards are listed, one templated line each, with the mode
        // shown in lower case.
        List<BodyguardRecord> records = plugin.registry().ownedBy(player.getUniqueId());
        if (records.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().listEmpty()));
            return true;
        }

        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().listHeader()));
        for (BodyguardRecord record : records) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().listLine(), Map.of(
                    "name", record.name(),
                    "id", record.shortId(),
                    "type", record.displayType(),
                    "mode", record.mode().name().toLowerCase(Locale.ROOT)
            )));
        }
        return true;
    }

    private boolean info(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "bodyguard.command");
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
        // resolveOwned has already told the player why nothing matched, so an empty result just
        // ends the command.
        Optional<BodyguardRecord> resolved = resolveOwned(player, args[1]);
        if (resolved.isEmpty()) {
            return true;
        }

        BodyguardRecord record = resolved.orElseThrow();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().infoHeader(), Map.of("name", record.name())));
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().infoLine(), Map.of(
                "name", record.name(),
                "id", record.shortId(),
                "type", record.displayType(),
                "appearance", record.appearance().name().toLowerCase(Locale.ROOT),
                "mode", record.mode().name().toLowerCase(Locale.ROOT),
                "owner", record.ownerName()
        )));
        // The live line with health, location and target is added only while the registry still
        // maps the record's entity id to a mob.
        plugin.registry().mob(record.entityId()).ifPresent(mob -> sender.sendMessage(Component.text(
                "Health: " + formatDecimal(mob.getHealth()) + "/" + formatDecimal(maxHealth(mob)) +
                        ", Location: " + locationSummary(mob.getLocation()) +
                        ", Target: " + targetSummary(mob),
                NamedTextColor.GRAY)));
        return true;
    }

    private boolean dismiss(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "bodyguard.dismiss");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }

        int dismissed;
        // A second argument other than "all" targets one bodyguard, and the service's boolean
        // becomes a count of 0 or 1. No argument, or "all", dismisses every bodyguard the player
        // owns and reports the count the service returns.
        if (args.length >= 2 && !args[1].equalsIgnoreCase("all")) {
            Optional<BodyguardRecord> resolved = resolveOwned(player, args[1]);
            if (resolved.isEmpty()) {
                return true;
            }
            dismissed = plugin.service().dismiss(player, resolved.orElseThrow()) ? 1 : 0;
        } else {
            dismissed = plugin.service().dismiss(player);
        }
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().dismissed(), Map.of("count", Integer.toString(dismissed))));
        return true;
    }

    private boolean recall(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "bodyguard.recall");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }

        int recalled;
        // Same selector rule as dismiss: one resolved bodyguard counts 0 or 1, while no argument
        // or "all" recalls them all.
        if (args.length >= 2 && !args[1].equalsIgnoreCase("all")) {
            Optional<BodyguardRecord> resolved = resolveOwned(player, args[1]);
            if (resolved.isEmpty()) {
                return true;
            }
            recalled = plugin.service().recall(player, resolved.orElseThrow()) ? 1 : 0;
        } else {
            recalled = plugin.service().recall(player);
        }
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().recalled(), Map.of("count", Integer.toString(recalled))));
        return true;
    }

    private boolean mode(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "bodyguard.mode");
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

        BodyguardRecord target = null;
        String rawMode;
        // Three or more arguments mean "<selector> <mode>", and the selector must resolve before
        // the mode is parsed; any arguments after the third are ignored. Two arguments mean
        // "<mode>" for all of the player's bodyguards.
        if (args.length >= 3) {
            Optional<BodyguardRecord> resolved = resolveOwned(player, args[1]);
            if (resolved.isEmpty()) {
                return true;
            }
            target = resolved.orElseThrow();
            rawMode = args[2];
        } else {
            rawMode = args[1];
        }

        // An unparseable mode shows the help text rather than a specific error.
        Optional<BodyguardMode> mode = BodyguardMode.parse(rawMode);
        if (mode.isEmpty()) {
            sendHelp(sender);
            return true;
        }

        if (target == null) {
            plugin.service().setMode(player, mode.orElseThrow());
        } else {
            plugin.service().setMode(player, target, mode.orElseThrow());
        }
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().modeSet(), Map.of("mode", mode.orElseThrow().name().toLowerCase(Locale.ROOT))));
        return true;
    }

    private boolean rename(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "bodyguard.rename");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }
        // Needs a selector and at least one word of name; all words from args[2] on are joined
        // with single spaces into the new name.
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /bodyguard rename <id|name> <new name>", NamedTextColor.RED));
            return true;
        }
        Optional<BodyguardRecord> resolved = resolveOwned(player, args[1]);
        if (resolved.isEmpty()) {
            return true;
        }
        String name = join(args, 2);
        if (!plugin.service().rename(player, resolved.orElseThrow(), name)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownBodyguard()));
            return true;
        }
        // The reported name is read from the record object that was passed to rename, not from the
        // typed text.
        sender.sendMessage(Component.text("Renamed bodyguard to " + resolved.orElseThrow().name() + ".", NamedTextColor.GREEN));
        return true;
    }

    private boolean heal(CommandSender sender, String[] args) {
        boolean permitted = requirePermission(sender, "bodyguard.heal");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }

        int healed;
        if (args.length >= 2 && !args[1].equalsIgnoreCase("all")) {
            Optional<BodyguardRecord> resolved = resolveOwned(player, args[1]);
            if (resolved.isEmpty()) {
                return true;
            }
            healed = plugin.service().heal(player, resolved.orElseThrow()) ? 1 : 0;
        } else {
            healed = plugin.service().heal(player);
        }
        sender.sendMessage(Component.text("Healed " + healed + " bodyguard(s).", NamedTextColor.GREEN));
        return true;
    }

    /**
     * No player check here, so the console can reload. The confirmation is built from
     * plugin.settings() after the reload, so it uses the reloaded template.
     */
    private boolean reload(CommandSender sender) {
        if (!requirePermission(sender, "bodyguard.reload")) {
            return true;
        }
        plugin.reloadBodyguard();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().reload()));
        return true;
    }

    private boolean restore(CommandSender sender) {
        boolean permitted = requirePermission(sender, "bodyguard.restore");
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().playerOnly()));
            return true;
        }
        if (!permitted) {
            return true;
        }

        // Restores into the sending player and reports the count the plugin returns.
        int restored = plugin.restoreStoredBodyguards(player, false);
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().restored(), Map.of("count", Integer.toString(restored))));
        return true;
    }

    /**
     * Console may run this; on failure a fixed red text is sent instead of a configured template.
     */
    private boolean save(CommandSender sender) {
        if (!requirePermission(sender, "bodyguard.save")) {
            return true;
        }
        if (plugin.savePersistedBodyguards()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().save()));
            return true;
        }
        sender.sendMessage(Component.text("Bodyguard data could not be saved. Check console.", NamedTextColor.RED));
        return true;
    }

    private boolean backup(CommandSender sender) {
        if (!requirePermission(sender, "bodyguard.backup")) {
            return true;
        }
        Optional<File> backup = plugin.backupPersistedBodyguards();
        if (backup.isPresent()) {
            // Only the backup's parent folder and file name are shown, not the full path.
            sender.sendMessage(Component.text("Created Bodyguard backup: " + displayBackupPath(backup.orElseThrow()), NamedTextColor.GREEN));
            return true;
        }
        sender.sendMessage(Component.text("Bodyguard backup could not be created. Check console.", NamedTextColor.RED));
        return true;
    }

    /**
     * "active" counts every record in the registry across all owners, while "saved" comes from
     * persistence. A storage issue line is added in red only when one is present.
     */
    private boolean status(CommandSender sender) {
        if (!requirePermission(sender, "bodyguard.command")) {
            return true;
        }
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().status(), Map.of(
                "active", Integer.toString(plugin.registry().allRecords().size()),
                "saved", Integer.toString(plugin.persistedBodyguardCount()),
                "storage", plugin.storageDescription()
        )));
        plugin.storageIssue().ifPresent(issue -> sender.sendMessage(Component.text("Storage issue: " + issue, NamedTextColor.RED)));
        return true;
    }

    private boolean stats(CommandSender sender) {
        if (!requirePermission(sender, "bodyguard.command")) {
            return true;
        }

        // Counts records per mode and per appearance with EnumMap.merge. getOrDefault below prints
        // 0 for values no record has, e.g. two defensive and one stay record give "passive 0,
        // defensive 2, aggressive 0, stay 1".
        Map<BodyguardMode, Integer> modeCounts = new EnumMap<>(BodyguardMode.class);
        Map<BodyguardAppearance, Integer> appearanceCounts = new EnumMap<>(BodyguardAppearance.class);
        for (BodyguardRecord record : plugin.registry().allRecords()) {
            modeCounts.merge(record.mode(), 1, Integer::sum);
            appearanceCounts.merge(record.appearance(), 1, Integer::sum);
        }

        sender.sendMessage(Component.text("Bodyguard stats:", NamedTextColor.GOLD));
        sender.sendMessage(Component.text(
                "Active: " + plugin.registry().allRecords().size()
                        + ", saved: " + plugin.persistedBodyguardCount()
                        + ", storage healthy: " + plugin.storageHealthy(),
                plugin.storageHealthy() ? NamedTextColor.GRAY : NamedTextColor.RED
        ));
        sender.sendMessage(Component.text(
                "Modes: passive " + modeCounts.getOrDefault(BodyguardMode.PASSIVE, 0)
                        + ", defensive " + modeCounts.getOrDefault(BodyguardMode.DEFENSIVE, 0)
                        + ", aggressive " + modeCounts.getOrDefault(BodyguardMode.AGGRESSIVE, 0)
                        + ", stay " + modeCounts.getOrDefault(BodyguardMode.STAY, 0),
                NamedTextColor.GRAY
        ));
        sender.sendMessage(Component.text(
                "Appearances: mob " + appearanceCounts.getOrDefault(BodyguardAppearance.MOB, 0)
                        + ", fake-player " + appearanceCounts.getOrDefault(BodyguardAppearance.FAKE_PLAYER, 0),
                NamedTextColor.GRAY
        ));
        return true;
    }

    /**
     * Passes with either the specific node or "bodyguard.admin". On failure it sends the
     * no-permission message itself, so callers only need to return.
     */
    private boolean requirePermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission) || sender.hasPermission("bodyguard.admin")) {
            return true;
        }
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().noPermission()));
        return false;
    }

    /**
     * Each configured help line is formatted and sent as its own message.
     */
    private void sendHelp(CommandSender sender) {
        for (String line : plugin.settings().messages().help()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), line));
        }
    }

    /**
     * Searches only the owner's bodyguards. No match sends the unknown-bodyguard message; more
     * than one sends the ambiguous message listing the candidates. Only a single match is
     * returned, so callers never act on a guess.
     */
    private Optional<BodyguardRecord> resolveOwned(Player owner, String selector) {
        List<BodyguardRecord> matches = plugin.registry().matchesOwned(owner.getUniqueId(), selector);
        if (matches.isEmpty()) {
            owner.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownBodyguard()));
            return Optional.empty();
        }
        if (matches.size() > 1) {
            owner.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().ambiguousBodyguard(), Map.of(
                    "matches", describe(matches)
            )));
            return Optional.empty();
        }
        return Optional.of(matches.get(0));
    }

    /**
     * Offers three selector forms per owned record: short id, full entity UUID and name.
     * Non-players get an empty but mutable list so callers can still append to it.
     */
    private List<String> bodyguardSelectors(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return new ArrayList<>();
        }
        List<String> values = new ArrayList<>();
        for (BodyguardRecord record : plugin.registry().ownedBy(player.getUniqueId())) {
            values.add(record.shortId());
            values.add(record.entityId().toString());
            values.add(record.name());
        }
        return values;
    }

    /**
     * Lists at most five matches as "name (shortId)", then a remainder, e.g. seven matches give
     * five labels plus "+2 more".
     */
    private String describe(List<BodyguardRecord> records) {
        List<String> labels = new ArrayList<>();
        for (BodyguardRecord record : records.stream().limit(5).toList()) {
            labels.add(record.name() + " (" + record.shortId() + ")");
        }
        if (records.size() > 5) {
            labels.add("+" + (records.size() - 5) + " more");
        }
        return String.join(", ", labels);
    }

    /**
     * Falls back to current health when the mob has no max-health attribute, so the info line then
     * shows equal values such as 12/12.
     */
    private double maxHealth(Mob mob) {
        AttributeInstance maxHealth = mob.getAttribute(Attribute.MAX_HEALTH);
        return maxHealth == null ? mob.getHealth() : maxHealth.getValue();
    }

    /**
     * Shows the target's entity type and the first eight characters of its UUID string, the first
     * hyphen-separated group of the canonical form.
     */
    private String targetSummary(Mob mob) {
        if (mob.getTarget() == null) {
            return "none";
        }
        return mob.getTarget().getType().name().toLowerCase(Locale.ROOT) + " (" + mob.getTarget().getUniqueId().toString().substring(0, 8) + ")";
    }

    private String locationSummary(Location location) {
        return location.getWorld().getName()
                + " " + formatDecimal(location.getX())
                + " " + formatDecimal(location.getY())
                + " " + formatDecimal(location.getZ());
    }

    /**
     * Whole values print without a decimal point, e.g. 20.0 gives "20". Others keep one decimal in
     * the root locale, e.g. 19.75 gives "19.8".
     */
    private String formatDecimal(double value) {
        if (Math.rint(value) == value) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Keeps only the last folder and the file name, e.g. a/b/c.yml gives "b/c.yml"; a file with no
     * parent shows just its name.
     */
    private String displayBackupPath(File backup) {
        File parent = backup.getParentFile();
        if (parent == null) {
            return backup.getName();
        }
        return parent.getName() + "/" + backup.getName();
    }

    /**
     * Case-insensitive prefix match that keeps each value's original casing; an empty prefix
     * returns every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                matches.add(value);
            }
        }
        return matches;
    }

    /**
     * Joins args from start onward with single spaces, e.g. start 2 over ["rename", "ab12", "Sir",
     * "Guard"] gives "Sir Guard". A start at or past the end gives "".
     */
    private String join(String[] args, int start) {
        if (start >= args.length) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = start; index < args.length; index++) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(args[index]);
        }
        return builder.toString();
    }
}
