/*
 * Implements every StormMMO slash command and its tab completion, routing each one by the
 * registered command's name to a private handler that checks permissions, parses arguments,
 * resolves a target profile and prints plain-text results. Player lookups go through
 * `resolveProfile` (online name, then UUID, then stored name) or `senderProfile`, and all data
 * reads and changes are delegated to the plugin's service, storage, integration and ability
 * objects. Each handler returns true, so Bukkit never falls back to the plugin.yml usage text, and
 * every error is reported as a message instead.
 */
package dev.thunder.minecraftplugins.stormmmo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StormMmoCommand implements CommandExecutor, TabCompleter {
    /**
     * Formats XP with grouping and at most one decimal, so 1234.56 prints as "1,234.6" and 1500.0
     * as "1,500".
     */
    private static final DecimalFormat XP_FORMAT = new DecimalFormat("#,##0.#");

    private final StormMmoPlugin plugin;

    public StormMmoCommand(StormMmoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Dispatches on the command's registered name, not the typed label, so aliases reach the
        // same handler; "stormmmo" and any unlisted name fall through to the admin/help root.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "stormstats" -> stats(sender, args);
            case "stormskill" -> skill(sender, args);
            case "stormtop" -> top(sender, args);
            case "stormrank" -> rank(sender, args);
            case "storminspect" -> inspect(sender, args);
            case "stormability" -> ability(sender, args);
            case "stormcooldowns" -> cooldowns(sender);
            case "stormxp" -> addXp(sender, args);
            case "stormlevel" -> setLevel(sender, args);
            default -> root(sender, args);
        };
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Only the first argument gets suggestions, except stormxp and stormlevel where the skill
        // is the second argument; every other position gets an empty list, meaning no suggestions.
        String root = command.getName().toLowerCase(Locale.ROOT);
        if (root.equals("stormmmo")) {
            // The stormmmo subcommand list is offered without an argument-count check, filtered by
            // whatever the last typed argument is.
            return complete(args, List.of("help", "status", "integrations", "audit", "storage", "backup", "save", "reload"));
        }
        if (root.equals("stormskill") && args.length == 1) {
            return complete(args, MmoSkill.keys());
        }
        if (root.equals("stormtop") && args.length == 1) {
            List<String> values = new ArrayList<>();
            values.add("power");
            values.addAll(MmoSkill.keys());
            return complete(args, values);
        }
        if (root.equals("stormability") && args.length == 1) {
            List<String> values = new ArrayList<>(List.of("on", "off", "toggle"));
            // Ability keys are offered alongside on/off/toggle because the first argument of
            // stormability may be either a mode or an ability to ready.
            Arrays.stream(AbilityType.values()).map(AbilityType::key).forEach(values::add);
            return complete(args, values);
        }
        if ((root.equals("stormxp") || root.equals("stormlevel")) && args.length == 2) {
            return complete(args, MmoSkill.keys());
        }
        return Collections.emptyList();
    }

    private boolean root(CommandSender sender, String[] args) {
        // No arguments and "help" both print the command summary.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sender.sendMessage("StormMMO commands: /stormstats, /stormskill, /stormtop, /stormrank, /stormability, /stormcooldowns.");
            sender.sendMessage("Admin: /stormmmo status|integrations|audit|storage|backup|save|reload, /stormxp, /stormlevel.");
            return true;
        }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> {
                sender.sendMessage("StormMMO: " + (plugin.settings().enabled() ? "enabled" : "disabled")
                        + ", profiles=" + plugin.service().profiles().size()
                        + ", storage=" + plugin.storage().description());
                yield true;
            }
            case "integrations" -> {
                // Integrations are refreshed before reporting, so the listed statuses reflect the
                // server at the moment the command runs.
                plugin.integrationManager().refresh();
                sender.sendMessage("ThunderPerms service: " + (plugin.integrationManager().thunderPermsAvailable() ? "available" : "not available"));
                for (Map.Entry<String, Boolean> entry : plugin.integrationManager().pluginStatuses().entrySet()) {
                    sender.sendMessage(entry.getKey() + ": " + (entry.getValue() ? "enabled" : "not loaded"));
                }
                yield true;
            }
            // "audit" and "storage" are two names for the same report, which does its own
            // permission check.
            case "audit", "storage" -> audit(sender);
            case "backup" -> {
                if (!require(sender, "stormmmo.commands.admin.backup")) {
                    yield true;
                }
                // A false result from backup is explained with the storage's last recorded failure
                // message.
                sender.sendMessage(plugin.service().backup() ? "StormMMO backup created." : "StormMMO backup failed: " + plugin.storage().lastFailureMessage());
                yield true;
            }
            case "save" -> {
                if (!require(sender, "stormmmo.commands.admin.save")) {
                    yield true;
                }
                sender.sendMessage(plugin.service().saveAll() ? "StormMMO profiles saved." : "StormMMO save failed: " + plugin.storage().lastFailureMessage());
                yield true;
            }
            case "reload" -> {
                if (!require(sender, "stormmmo.commands.admin.reload")) {
                    yield true;
                }
                plugin.reloadStormMmo();
                sender.sendMessage("StormMMO reloaded.");
                yield true;
            }
            default -> {
                sender.sendMessage("Unknown StormMMO subcommand. Use /stormmmo help.");
                yield true;
            }
        };
    }

    private boolean audit(CommandSender sender) {
        if (!require(sender, "stormmmo.commands.admin.audit")) {
            return true;
        }
        sender.sendMessage("Storage: " + plugin.storage().description());
        sender.sendMessage("Storage health: " + (plugin.storage().healthy() ? "healthy" : plugin.storage().lastFailureMessage()));
        sender.sendMessage("Profiles loaded: " + plugin.service().profiles().size());
        sender.sendMessage("Tracked placed blocks: " + plugin.antiExploitTracker().placedBlockCount());
        sender.sendMessage("Party module: external/future plugin; not bundled in StormMMO.");
        return true;
    }

    /**
     * Shows power level plus one progress line per skill; with an argument it looks up that
     * player, otherwise it uses the sender, so console without an argument gets "Profile not
     * found.".
     */
    private boolean stats(CommandSender sender, String[] args) {
        Optional<PlayerProfile> profile = args.length > 0 ? resolveProfile(args[0]) : senderProfile(sender);
        if (profile.isEmpty()) {
            sender.sendMessage("Profile not found.");
            return true;
        }
        PlayerProfile target = profile.get();
        sender.sendMessage("StormMMO stats for " + displayName(target) + " - Power " + target.powerLevel());
        for (MmoSkill skill : MmoSkill.values()) {
            sender.sendMessage(skill.displayName() + ": "
                    + skillProgressSummary(target, skill, plugin.settings().progressionFormula(), plugin.settings().maxLevel()));
        }
        return true;
    }

    private boolean skill(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("Usage: /stormskill <skill> [player]");
            return true;
        }
        Optional<MmoSkill> skill = MmoSkill.parse(args[0]);
        if (skill.isEmpty()) {
            sender.sendMessage("Unknown skill: " + args[0]);
            return true;
        }
        // The skill comes first and the player is optional second, the reverse of
        // stormxp/stormlevel ordering.
        Optional<PlayerProfile> profile = args.length > 1 ? resolveProfile(args[1]) : senderProfile(sender);
        if (profile.isEmpty()) {
            sender.sendMessage("Profile not found.");
            return true;
        }
        sender.sendMessage(skill.get().displayName() + " for " + displayName(profile.get()) + ": "
                + skillProgressSummary(profile.get(), skill.get(), plugin.settings().progressionFormula(), plugin.settings().maxLevel()));
        sender.sendMessage("Category: " + skill.get().category().displayName()
                + ", tool: " + skill.get().primaryTool()
                + (skill.get().childSkill() ? ", child skill" : ""));
        return true;
    }

    private boolean top(CommandSender sender, String[] args) {
        // An unparseable page falls back to 1; pages are ten entries each.
        int page = args.length > 1 ? parseInt(args[1], 1) : 1;
        // Page 3 gives offset 20 (rows 21 to 30); page 0 or negative gives (page-1)*10 below zero,
        // clamped to 0; the long math and upper clamp keep offset + 10 from overflowing int on
        // huge pages.
        int offset = (int) Math.min(Math.max(0, ((long) page - 1) * 10), Integer.MAX_VALUE - 10);
        List<PlayerProfile> profiles;
        String label;
        // With no arguments or "power" the power leaderboard is used; otherwise the first argument
        // must parse as a skill.
        if (args.length == 0 || args[0].equalsIgnoreCase("power")) {
            profiles = plugin.service().powerLeaderboard();
            label = "Power";
        } else {
            Optional<MmoSkill> skill = MmoSkill.parse(args[0]);
            if (skill.isEmpty()) {
                sender.sendMessage("Unknown skill: " + args[0]);
                return true;
            }
            profiles = plugin.service().leaderboard(skill.get());
            label = skill.get().displayName();
        }
        sender.sendMessage("StormMMO top " + label + " page " + page);
        // Rows past the end of the leaderboard are simply not printed, so a page beyond the data
        // shows only the header.
        for (int i = offset; i < Math.min(offset + 10, profiles.size()); i++) {
            PlayerProfile profile = profiles.get(i);
            // The shown value is chosen by comparing the label text with "Power" and, for skills,
            // by parsing the display name back into a skill, defaulting to 0 if that parse fails.
            int value = label.equals("Power") ? profile.powerLevel()
                    : MmoSkill.parse(label).map(profile::effectiveLevel).orElse(0);
            sender.sendMessage((i + 1) + ". " + displayName(profile) + " - " + value);
        }
        return true;
    }

    private boolean rank(CommandSender sender, String[] args) {
        Optional<PlayerProfile> profile = args.length > 0 ? resolveProfile(args[0]) : senderProfile(sender);
        if (profile.isEmpty()) {
            sender.sendMessage("Profile not found.");
            return true;
        }
        PlayerProfile target = profile.get();
        sender.sendMessage("StormMMO ranks for " + displayName(target) + ": power #" + plugin.service().powerRank(target));
        for (MmoSkill skill : MmoSkill.values()) {
            sender.sendMessage(skill.displayName() + ": #" + plugin.service().rank(target, skill));
        }
        return true;
    }

    private boolean inspect(CommandSender sender, String[] args) {
        // Inspect adds a permission check and a mandatory player argument, then reuses the stats
        // output.
        if (!require(sender, "stormmmo.commands.inspect")) {
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage("Usage: /storminspect <player>");
            return true;
        }
        return stats(sender, args);
    }

    private boolean ability(CommandSender sender, String[] args) {
        // Abilities belong to a live player, so console and other non-player senders are rejected.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use ability commands.");
            return true;
        }
        PlayerProfile profile = plugin.service().profile(player);
        // No argument or "toggle" flips the readying flag; "on"/"off" set it explicitly.
        if (args.length == 0 || args[0].equalsIgnoreCase("toggle")) {
            profile.setAbilityReadyingEnabled(!profile.abilityReadyingEnabled());
            sender.sendMessage("StormMMO ability readying: " + (profile.abilityReadyingEnabled() ? "on" : "off"));
            return true;
        }
        if (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off")) {
            profile.setAbilityReadyingEnabled(args[0].equalsIgnoreCase("on"));
            sender.sendMessage("StormMMO ability readying: " + (profile.abilityReadyingEnabled() ? "on" : "off"));
            return true;
        }
        Optional<AbilityType> type = AbilityType.parse(args[0]);
        if (type.isEmpty()) {
            sender.sendMessage("Unknown ability: " + args[0]);
            return true;
        }
        // Any other argument must name an ability, which is readied directly; no confirmation
        // message is sent from here.
        plugin.abilityManager().ready(player, type.get());
        return true;
    }

    private boolean cooldowns(CommandSender sender) {
        Optional<PlayerProfile> profile = senderProfile(sender);
        if (profile.isEmpty()) {
            sender.sendMessage("Only players with profiles can view cooldowns.");
            return true;
        }
        long now = System.currentTimeMillis();
        // Expired entries are cleared first, using the same timestamp as the display below.
        profile.get().clearExpiredCooldowns(now);
        sender.sendMessage("StormMMO cooldowns:");
        for (AbilityType type : AbilityType.values()) {
            long expiresAt = profile.get().cooldown(type.key()).orElse(0L);
            // A missing cooldown defaults to 0 and reads "ready"; otherwise 2500 ms left gives
            // ceil(2.5) = 3.0, printed as "3.0s".
            String remaining = expiresAt <= now ? "ready" : Math.ceil((expiresAt - now) / 1000.0) + "s";
            sender.sendMessage(type.displayName() + ": " + remaining);
        }
        return true;
    }

    private boolean addXp(CommandSender sender, String[] args) {
        if (!require(sender, "stormmmo.commands.admin.xp")) {
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage("Usage: /stormxp <player> <skill> <amount>");
            return true;
        }
        Optional<MmoSkill> skill = MmoSkill.parse(args[1]);
        if (skill.isEmpty()) {
            sender.sendMessage("Skill not found.");
            return true;
        }
        // -1 is the fallback so unparseable input fails the positive check below.
        double amount = parseDouble(args[2], -1.0D);
        // Double.parseDouble accepts "NaN" and "Infinity", so finiteness is checked as well as
        // sign; zero is rejected too.
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            sender.sendMessage("Amount must be a finite positive number.");
            return true;
        }
        // Online players receive XP through the live-player path; offline targets need a stored
        // profile and go through the admin path on that profile.
        Player online = Bukkit.getPlayerExact(args[0]);
        String target;
        if (online != null) {
            plugin.service().addXp(online, skill.get(), amount, "admin");
            target = online.getName();
        } else {
            Optional<PlayerProfile> profile = resolveProfile(args[0]);
            if (profile.isEmpty()) {
                sender.sendMessage("Player profile or online player not found.");
                return true;
            }
            plugin.service().addAdminXp(profile.get(), skill.get(), amount, "admin");
            target = displayName(profile.get());
        }
        sender.sendMessage("Added " + XP_FORMAT.format(amount) + " " + skill.get().displayName() + " XP to " + target + ".");
        return true;
    }

    private boolean setLevel(CommandSender sender, String[] args) {
        if (!require(sender, "stormmmo.commands.admin.level")) {
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage("Usage: /stormlevel <player> <skill> <level>");
            return true;
        }
        Optional<MmoSkill> skill = MmoSkill.parse(args[1]);
        if (skill.isEmpty()) {
            sender.sendMessage("Skill not found.");
            return true;
        }
        // Unparseable or out-of-int-range input becomes -1 and is rejected with the negative
        // check.
        int level = parseInt(args[2], -1);
        if (level < 0) {
            sender.sendMessage("Level must be zero or greater.");
            return true;
        }
        Player online = Bukkit.getPlayerExact(args[0]);
        PlayerProfile profile;
        if (online != null) {
            profile = plugin.service().profile(online);
        } else {
            Optional<PlayerProfile> resolved = resolveProfile(args[0]);
            if (resolved.isEmpty()) {
                sender.sendMessage("Player profile or online player not found.");
                return true;
            }
            profile = resolved.get();
        }
        plugin.service().setLevel(profile, skill.get(), level);
        // Reports the effective level read back after the change rather than echoing the requested
        // number.
        sender.sendMessage("Set " + displayName(profile) + "'s " + skill.get().displayName() + " to " + profile.effectiveLevel(skill.get()) + ".");
        return true;
    }

    private Optional<PlayerProfile> senderProfile(CommandSender sender) {
        if (sender instanceof Player player) {
            return Optional.of(plugin.service().profile(player));
        }
        return Optional.empty();
    }

    /**
     * Tries an exact online name first, then a UUID string, then a stored-name lookup.
     */
    private Optional<PlayerProfile> resolveProfile(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return Optional.of(plugin.service().profile(online));
        }
        try {
            // A valid UUID returns the result of the UUID lookup as-is, even if empty; only a
            // string that is not a UUID falls through to name lookup.
            return plugin.service().profile(UUID.fromString(name));
        } catch (IllegalArgumentException ignored) {
            return plugin.service().profileByName(name);
        }
    }

    private boolean require(CommandSender sender, String permission) {
        // Either the specific node or the blanket stormmmo.admin node grants access; on denial the
        // missing node is named to the sender.
        if (sender.hasPermission(permission) || sender.hasPermission("stormmmo.admin")) {
            return true;
        }
        sender.sendMessage("You do not have permission: " + permission);
        return false;
    }

    private static String displayName(PlayerProfile profile) {
        // Profiles with a blank stored name are shown by UUID.
        return profile.name().isBlank() ? profile.uuid().toString() : profile.name();
    }

    /**
     * Builds one progress line for a skill, shared by the stats and skill commands.
     */
    static String skillProgressSummary(
            PlayerProfile profile,
            MmoSkill skill,
            ProgressionFormula formula,
            int maxLevel
    ) {
        // The configured maximum passes through the progression cap, and that capped value is what
        // the display compares against and prints.
        int safeMaxLevel = StormMmoProgression.capConfiguredMaxLevel(maxLevel);
        SkillProgress progress = profile.progress(skill);
        int level = profile.effectiveLevel(skill);
        // At or above the cap there is no next level, so the stored XP is shown as overflow with
        // no target.
        if (level >= safeMaxLevel) {
            return "level " + level + "/" + safeMaxLevel
                    + ", overflow XP " + XP_FORMAT.format(progress.xp())
                    + ", lifetime XP " + XP_FORMAT.format(progress.totalXp());
        }
        // The next-level requirement uses the stored progress level while the printed level is the
        // effective level; e.g. level 5, cap 100, 120 XP and a formula result of 250 print "level
        // 5/100, current XP 120/250, ...".
        double needed = formula.xpForNextLevel(progress.level());
        return "level " + level + "/" + safeMaxLevel
                + ", current XP " + XP_FORMAT.format(progress.xp()) + "/" + XP_FORMAT.format(needed)
                + ", lifetime XP " + XP_FORMAT.format(progress.totalXp());
    }

    /**
     * Overflowing input such as "99999999999" also throws NumberFormatException and yields the
     * fallback.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static double parseDouble(String raw, double fallback) {
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Filters case-insensitively on the last argument as a prefix; no arguments means an empty
     * prefix, which keeps every value, and "po" keeps "power".
     */
    private static List<String> complete(String[] args, List<String> values) {
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
