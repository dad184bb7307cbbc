/*
 * Handles the plugin's admin command and its tab completion. onCommand checks the first argument
 * and hands the whole argument array to one handler per subcommand. Each handler first checks the
 * sender's permission node, then validates the later positions and reads or changes data through
 * plugin.service(). Changes are recorded with plugin.auditLogger(), and results are sent as
 * messages built from the templates in plugin.settings(). Every path returns true, so the server
 * never falls back to its own usage text. onTabComplete mirrors the same argument positions and
 * offers matches from fixed word lists or from live server and stored data.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;

/**
 * Serves as both executor and tab completer for one command. The only state it holds is the plugin
 * reference, so every handler reads current settings, data and storage through that reference on
 * each call.
 */
public final class ThunderPermsCommand implements CommandExecutor, TabCompleter {

    /**
     * Number of rows per page for the group, user and audit listings; page() uses it both to count
     * pages and to slice each page.
     */
    private static final int LIST_PAGE_SIZE = 8;

    /**
     * Gives access to settings, the permission service and the audit logger. These are looked up
     * again on each call rather than cached, so a reload is picked up by the next command.
     */
    private final ThunderPermsPlugin plugin;

    public ThunderPermsCommand(ThunderPermsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Dispatches on args[0], ignoring case. Every branch, including unknown subcommands, returns
     * true, so Bukkit never prints the plugin.yml usage line and all feedback comes from these
     * handlers.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // An empty argument list is handled here before args[0] is read, which keeps the switch
        // below from indexing an empty array.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps lowercasing stable whatever the server's default locale is, so a
        // subcommand such as "USER" still matches under a locale with special casing rules.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "user" -> user(sender, args);
            case "group" -> group(sender, args);
            case "list" -> list(sender, args);
            case "check" -> check(sender, args);
            case "why" -> why(sender, args);
            case "effective" -> effective(sender, args);
            case "apply" -> apply(sender, args);
            case "cleanup" -> cleanup(sender);
            case "audit" -> audit(sender, args);
            case "status" -> status(sender);
            case "verify" -> verify(sender);
            case "repair" -> repair(sender, args);
            case "reload" -> reload(sender);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            // Unknown subcommands show the same help text as "help" instead of an error message.
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    /**
     * Returns suggestions for the argument being typed, which is always the last element of args.
     * The checks run in order and the first match wins, so the more specific conditions have to
     * stay ahead of any broader one that would also match.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First position: all subcommand words, filtered by what has been typed so far, ignoring
        // case.
        if (args.length == 1) {
            return filter(List.of(
                    "help",
                    "user",
                    "group",
                    "list",
                    "check",
                    "why",
                    "effective",
                    "apply",
                    "cleanup",
                    "audit",
                    "status",
                    "verify",
                    "repair",
                    "backup",
                    "reload",
                    "save"
            ), args[0]);
        }

        // repair offers preview and confirm, but repair() only tests for confirm; any other second
        // word, or none, gives the preview.
        if (args.length == 2 && args[0].equalsIgnoreCase("repair")) {
            return filter(List.of("preview", "confirm"), args[1]);
        }

        // At the second position audit suggests a page number as well as the filter prefixes;
        // later positions suggest only the prefixes, since auditFilter accepts these tokens in any
        // order.
        if (args.length == 2 && args[0].equalsIgnoreCase("audit")) {
            return filter(List.of("1", "actor:", "action:", "contains:"), args[1]);
        }

        if (args.length >= 3 && args[0].equalsIgnoreCase("audit")) {
            return filter(List.of("actor:", "action:", "contains:"), args[args.length - 1]);
        }

        // apply accepts the literal "all" or a player name, so both are offered together.
        if (args.length == 2 && args[0].equalsIgnoreCase("apply")) {
            List<String> values = new ArrayList<>();
            values.add("all");
            values.addAll(knownPlayers());
            return filter(values, args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("effective")) {
            return filter(knownPlayers(), args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("effective")) {
            return filter(knownWorlds(), args[2]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("list")) {
            return filter(List.of("groups", "users"), args[1]);
        }

        // user, check and why all take a player as their second word, matching the resolveUser
        // calls in their handlers.
        if (args.length == 2 && (args[0].equalsIgnoreCase("user") || args[0].equalsIgnoreCase("check") || args[0].equalsIgnoreCase("why"))) {
            return filter(knownPlayers(), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("group")) {
            return filter(knownGroups(), args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("user")) {
            return filter(List.of("info", "permission", "group"), args[2]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("group")) {
            return filter(List.of("create", "delete", "info", "permission", "parent", "weight"), args[2]);
        }

        // This check does not look at args[0], so it serves both "user <name> permission" and
        // "group <name> permission" (and the parent check below likewise). The short alias "perm"
        // accepted by the handlers gets no suggestions here.
        if (args.length == 4 && args[2].equalsIgnoreCase("permission")) {
            return filter(List.of("set", "unset", "remove"), args[3]);
        }

        if (args.length == 4 && args[2].equalsIgnoreCase("parent")) {
            return filter(List.of("add", "remove"), args[3]);
        }

        // For "group X delete" the fourth word may be a replacement group or the word confirm,
        // which mirrors how groupDelete reads args[3].
        if (args.length == 4 && args[0].equalsIgnoreCase("group") && args[2].equalsIgnoreCase("delete")) {
            List<String> values = new ArrayList<>(knownGroups());
            values.add("confirm");
            return filter(values, args[3]);
        }

        // After a replacement group has been given, the only thing left to type is confirm.
        if (args.length == 5 && args[0].equalsIgnoreCase("group") && args[2].equalsIgnoreCase("delete")) {
            return filter(List.of("confirm"), args[4]);
        }

        // In "user Steve permission set node true", args[5] is the boolean, so only true and false
        // are suggested at that index.
        if (args.length == 6 && args[2].equalsIgnoreCase("permission") && args[3].equalsIgnoreCase("set")) {
            return filter(List.of("true", "false"), args[5]);
        }

        // From index 6 onward, "permission set" takes option tokens, so suggestions mix duration
        // examples with world:<name> tokens for every loaded world. This matches
        // CommandOptions.parse(args, 6, ...) in the set handlers.
        if (args.length >= 7 && args[2].equalsIgnoreCase("permission") && args[3].equalsIgnoreCase("set")) {
            List<String> values = new ArrayList<>(durationExamples());
            values.addAll(knownWorldTokens());
            return filter(values, args[args.length - 1]);
        }

        // unset and remove parse options from index 5, so from the sixth position on only world
        // tokens are offered.
        if (args.length >= 6 && args[2].equalsIgnoreCase("permission") && (args[3].equalsIgnoreCase("unset") || args[3].equalsIgnoreCase("remove"))) {
            return filter(knownWorldTokens(), args[args.length - 1]);
        }

        // "user X group add G" takes option tokens after the group name; only durations are
        // offered here, matching CommandOptions.parse(args, 5, ...) in userGroup.
        if (args.length >= 6 && args[0].equalsIgnoreCase("user") && args[2].equalsIgnoreCase("group") && args[3].equalsIgnoreCase("add")) {
            return filter(durationExamples(), args[args.length - 1]);
        }

        // The permission suggestions for check and why combine permissions registered on the
        // server with nodes already stored on users and groups.
        if (args.length == 3 && (args[0].equalsIgnoreCase("check") || args[0].equalsIgnoreCase("why"))) {
            return filter(knownPermissions(), args[2]);
        }

        if (args.length == 4 && (args[0].equalsIgnoreCase("check") || args[0].equalsIgnoreCase("why"))) {
            return filter(knownWorlds(), args[3]);
        }

        // Returns an empty list, not null, for positions with no suggestions, so Bukkit offers
        // nothing; a null return would make Bukkit suggest player names.
        return List.of();
    }

    /**
     * Handles "user <player> <info|permission|perm|group> ...". The player is looked up once here
     * and the resulting profile is passed to the sub-handler, so those sub-handlers never resolve
     * the name again.
     */
    private boolean user(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "thunderperms.user")) {
            return true;
        }

        if (args.length < 3) {
            sendHelp(sender);
            return true;
        }

        // resolveUser takes the raw typed name; an empty result stops the command with the
        // unknownPlayer message before any sub-action runs.
        Optional<UserProfile> user = plugin.service().resolveUser(args[1]);
        if (user.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownPlayer()));
            return true;
        }

        // orElseThrow cannot throw here because the isEmpty check above has already returned.
        return switch (args[2].toLowerCase(Locale.ROOT)) {
            case "info" -> userInfo(sender, user.orElseThrow());
            case "permission", "perm" -> userPermission(sender, args, user.orElseThrow());
            case "group" -> userGroup(sender, args, user.orElseThrow());
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    /**
     * Sends two lines: the header with the display name, then a line listing memberships and
     * direct permissions, each rendered through describe(). Empty collections show as "-".
     */
    private boolean userInfo(CommandSender sender, UserProfile user) {
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().infoHeader(), Map.of("name", user.displayName())));
        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().infoLine(),
                Map.of("groups", describeGroups(user), "permissions", describePermissions(user.permissions()))
        ));
        return true;
    }

    /**
     * Handles "user <p> permission <set|unset|remove> <node> ...". In the args array, index 3 is
     * the action, index 4 the node, index 5 the boolean for set, and the following indices are
     * options.
     */
    private boolean userPermission(CommandSender sender, String[] args, UserProfile user) {
        if (args.length < 5) {
            sendHelp(sender);
            return true;
        }

        String action = args[3].toLowerCase(Locale.ROOT);
        String permission = args[4];

        // set needs the boolean at args[5] in addition to the five words already checked, so fewer
        // than six arguments shows help instead of failing later.
        if (action.equals("set")) {
            if (args.length < 6) {
                sendHelp(sender);
                return true;
            }

            // Only the words true and false, in any case, are accepted; words like yes or 1 give
            // the invalidBoolean message and nothing changes.
            Optional<Boolean> value = parseBoolean(args[5]);
            if (value.isEmpty()) {
                sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().invalidBoolean()));
                return true;
            }

            // Option tokens from index 6 on are parsed with the current time as reference, and the
            // resulting expiry and world go into the assignment. For example "… set fly.use true
            // 1h" gives an assignment whose expiry is derived from now plus the parsed duration.
            CommandOptions options = CommandOptions.parse(args, 6, System.currentTimeMillis());
            PermissionAssignment assignment = PermissionAssignment.of(permission, value.orElseThrow(), options.expiresAtMillis(), options.world());
            plugin.service().setUserPermission(user, assignment);
            // The audit text uses assignment.describe(), so it records the node in the form the
            // assignment holds rather than the raw typed argument.
            plugin.auditLogger().log(sender, "user-permission-set player=" + user.displayName() + " " + assignment.describe());
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().userPermissionSet(),
                    Map.of("player", user.displayName(), "permission", assignment.describe(), "value", Boolean.toString(value.orElseThrow()))
            ));
            return true;
        }

        // unset and remove are aliases; options start at index 5 because there is no boolean
        // position.
        if (action.equals("unset") || action.equals("remove")) {
            CommandOptions options = CommandOptions.parse(args, 5, System.currentTimeMillis());
            // A blank world calls the overload without a world and a named world calls the
            // world-scoped overload, so "unset node" and "unset node world:nether" are handled
            // differently by the service.
            if (options.world().isBlank()) {
                plugin.service().unsetUserPermission(user, permission);
            } else {
                plugin.service().unsetUserPermission(user, permission, options.world());
            }
            // The audit line and the reply show the normalized node and, when a world was given, a
            // " world:<normalized>" suffix, so both show the same text.
            String normalizedPermission = PermissionNode.normalize(permission);
            String scope = options.world().isBlank() ? "" : " world:" + PermissionAssignment.normalizeWorld(options.world());
            plugin.auditLogger().log(sender, "user-permission-unset player=" + user.displayName() + " permission=" + normalizedPermission + scope);
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().userPermissionUnset(),
                    Map.of("player", user.displayName(), "permission", normalizedPermission + scope)
            ));
            return true;
        }

        sendHelp(sender);
        return true;
    }

    /**
     * Handles "user <p> group <add|remove> <group> [options]". The group name is normalized and
     * must exist for both actions, so removing a membership in a group that has already been
     * deleted is refused with unknownGroup.
     */
    private boolean userGroup(CommandSender sender, String[] args, UserProfile user) {
        if (args.length < 5) {
            sendHelp(sender);
            return true;
        }

        String action = args[3].toLowerCase(Locale.ROOT);
        // Normalizing through ThunderPermsSettings lets the existence check and the stored
        // membership use the same form of the name regardless of how it was typed.
        String groupName = ThunderPermsSettings.normalizeName(args[4]);
        if (plugin.service().data().group(groupName).isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownGroup()));
            return true;
        }

        if (action.equals("add")) {
            // Options after the group name, such as a duration, become the membership's expiry;
            // with no options the expiry is whatever CommandOptions gives for an empty option
            // list.
            CommandOptions options = CommandOptions.parse(args, 5, System.currentTimeMillis());
            GroupMembership membership = new GroupMembership(groupName, options.expiresAtMillis());
            plugin.service().addUserGroup(user, membership);
            plugin.auditLogger().log(sender, "user-group-add player=" + user.displayName() + " group=" + membership.describe());
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().userGroupAdded(),
                    Map.of("player", user.displayName(), "group", membership.describe())
            ));
            return true;
        }

        // remove takes no options and passes only the normalized name to the service.
        if (action.equals("remove")) {
            plugin.service().removeUserGroup(user, groupName);
            plugin.auditLogger().log(sender, "user-group-remove player=" + user.displayName() + " group=" + groupName);
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().userGroupRemoved(),
                    Map.of("player", user.displayName(), "group", groupName)
            ));
            return true;
        }

        sendHelp(sender);
        return true;
    }

    /**
     * Handles "group <name> <action> ...". delete and create are dispatched before the existence
     * check, since create needs the group to be absent and delete runs its own checks; every other
     * action needs an existing group.
     */
    private boolean group(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "thunderperms.group")) {
            return true;
        }

        if (args.length < 3) {
            sendHelp(sender);
            return true;
        }

        // The group name is normalized once here and reused by every branch, including the delete
        // and create paths.
        String groupName = ThunderPermsSettings.normalizeName(args[1]);
        String action = args[2].toLowerCase(Locale.ROOT);

        if (action.equals("delete")) {
            return groupDelete(sender, args, groupName);
        }

        if (action.equals("create")) {
            // Weight is optional for create and defaults to 0. A given weight outside
            // GroupProfile's bounds or not numeric is rejected with a message that prints the
            // allowed range.
            Optional<Integer> weight = args.length >= 4 ? parseWeight(args[3]) : Optional.of(0);
            if (weight.isEmpty()) {
                sender.sendMessage(MessageFormatter.message(
                        plugin.settings(),
                        plugin.settings().messages().invalidWeight(),
                        Map.of("min", Integer.toString(GroupProfile.MIN_WEIGHT), "max", Integer.toString(GroupProfile.MAX_WEIGHT))
                ));
                return true;
            }
            // The audit line and the reply use created.weight() from the returned profile rather
            // than the parsed value.
            GroupProfile created = plugin.service().createGroup(groupName, weight.orElseThrow());
            plugin.auditLogger().log(sender, "group-create group=" + groupName + " weight=" + created.weight());
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().groupCreated(),
                    Map.of("group", groupName, "weight", Integer.toString(created.weight()))
            ));
            return true;
        }

        // Looked up only after delete and create have been handled, so those two actions never
        // reach this unknownGroup check.
        Optional<GroupProfile> group = plugin.service().data().group(groupName);
        if (group.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownGroup()));
            return true;
        }

        return switch (action) {
            case "info" -> groupInfo(sender, group.orElseThrow());
            case "permission", "perm" -> groupPermission(sender, args, group.orElseThrow());
            case "parent" -> groupParent(sender, args, group.orElseThrow());
            case "weight" -> groupWeight(sender, args, group.orElseThrow());
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    /**
     * Deletes a group in two steps: without a trailing confirm it only previews the impact, and
     * with confirm it deletes and moves references to a replacement group. Preview and deletion
     * are both recorded in the audit log.
     */
    private boolean groupDelete(CommandSender sender, String[] args, String groupName) {
        // The configured default group and the group literally named admin cannot be deleted on
        // either the preview or the confirm path.
        if (groupName.equals(plugin.settings().defaultGroup()) || groupName.equals("admin")) {
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().protectedGroup(),
                    Map.of("group", groupName)
            ));
            return true;
        }

        if (plugin.service().data().group(groupName).isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownGroup()));
            return true;
        }

        // confirm counts only as the last word. The replacement is args[3] unless that word is
        // confirm. For example "group vip delete member confirm" deletes vip with replacement
        // member, while "group vip delete confirm" uses the default group as replacement.
        boolean confirmed = args.length >= 4 && args[args.length - 1].equalsIgnoreCase("confirm");
        String replacement = args.length >= 4 && !args[3].equalsIgnoreCase("confirm")
                ? ThunderPermsSettings.normalizeName(args[3])
                : plugin.settings().defaultGroup();
        // The replacement must exist and must differ from the group being deleted; both failures
        // share the unknownGroup message.
        if (replacement.equals(groupName) || plugin.service().data().group(replacement).isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownGroup()));
            return true;
        }

        // The impact is computed even on the confirm path, although there it is used only by the
        // preview branch; the confirmed path reports the change count returned by deleteGroup
        // instead.
        PermissionData.DeleteGroupImpact impact = plugin.service().deleteGroupImpact(groupName);
        // The preview shows user memberships, parent references and total changes, writes a
        // preview record to the audit log and changes no data.
        if (!confirmed) {
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().groupDeletePreview(),
                    Map.of(
                            "group", groupName,
                            "replacement", replacement,
                            "users", Integer.toString(impact.userMemberships()),
                            "parents", Integer.toString(impact.parentReferences()),
                            "changes", Integer.toString(impact.changes())
                    )
            ));
            plugin.auditLogger().record(sender, "group-delete-preview", Map.of(
                    "target", groupName,
                    "result", "preview",
                    "replacement", replacement,
                    "changes", Integer.toString(impact.changes())
            ));
            return true;
        }

        // The reply and the audit record use deleteGroup's own change count, which can differ from
        // the preview if the data changed in between.
        int changes = plugin.service().deleteGroup(groupName, replacement);
        plugin.auditLogger().record(sender, "group-delete", Map.of(
                "target", groupName,
                "result", "success",
                "replacement", replacement,
                "changes", Integer.toString(changes)
        ));
        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().groupDeleted(),
                Map.of("group", groupName, "replacement", replacement, "changes", Integer.toString(changes))
        ));
        return true;
    }

    /**
     * For a group, the groups field of the shared infoLine template holds the parent names joined
     * by commas; unlike describeGroups there is no "-" placeholder when the group has no parents.
     */
    private boolean groupInfo(CommandSender sender, GroupProfile group) {
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().infoHeader(), Map.of("name", group.name())));
        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().infoLine(),
                Map.of("groups", String.join(", ", group.parents()), "permissions", describePermissions(group.permissions()))
        ));
        return true;
    }

    /**
     * Works like userPermission but on a group, with the same argument positions: action at 3,
     * node at 4, boolean at 5 and options from 6 for set or from 5 for unset and remove.
     */
    private boolean groupPermission(CommandSender sender, String[] args, GroupProfile group) {
        if (args.length < 5) {
            sendHelp(sender);
            return true;
        }

        String action = args[3].toLowerCase(Locale.ROOT);
        String permission = args[4];

        if (action.equals("set")) {
            if (args.length < 6) {
                sendHelp(sender);
                return true;
            }

            Optional<Boolean> value = parseBoolean(args[5]);
            if (value.isEmpty()) {
                sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().invalidBoolean()));
                return true;
            }

            CommandOptions options = CommandOptions.parse(args, 6, System.currentTimeMillis());
            PermissionAssignment assignment = PermissionAssignment.of(permission, value.orElseThrow(), options.expiresAtMillis(), options.world());
            plugin.service().setGroupPermission(group, assignment);
            plugin.auditLogger().log(sender, "group-permission-set group=" + group.name() + " " + assignment.describe());
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().groupPermissionSet(),
                    Map.of("group", group.name(), "permission", assignment.describe(), "value", Boolean.toString(value.orElseThrow()))
            ));
            return true;
        }

        if (action.equals("unset") || action.equals("remove")) {
            CommandOptions options = CommandOptions.parse(args, 5, System.currentTimeMillis());
            if (options.world().isBlank()) {
                plugin.service().unsetGroupPermission(group, permission);
            } else {
                plugin.service().unsetGroupPermission(group, permission, options.world());
            }
            String normalizedPermission = PermissionNode.normalize(permission);
            String scope = options.world().isBlank() ? "" : " world:" + PermissionAssignment.normalizeWorld(options.world());
            plugin.auditLogger().log(sender, "group-permission-unset group=" + group.name() + " permission=" + normalizedPermission + scope);
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().groupPermissionUnset(),
                    Map.of("group", group.name(), "permission", normalizedPermission + scope)
            ));
            return true;
        }

        sendHelp(sender);
        return true;
    }

    /**
     * Handles "group <g> parent <add|remove> <parent>". The parent must exist for both actions.
     */
    private boolean groupParent(CommandSender sender, String[] args, GroupProfile group) {
        if (args.length < 5) {
            sendHelp(sender);
            return true;
        }

        String action = args[3].toLowerCase(Locale.ROOT);
        String parent = ThunderPermsSettings.normalizeName(args[4]);
        if (plugin.service().data().group(parent).isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownGroup()));
            return true;
        }

        if (action.equals("add")) {
            // addGroupParent returns false when the link would be rejected, and the reply is the
            // groupParentCycle message; in that case nothing is written to the audit log.
            if (!plugin.service().addGroupParent(group, parent)) {
                sender.sendMessage(MessageFormatter.message(
                        plugin.settings(),
                        plugin.settings().messages().groupParentCycle(),
                        Map.of("group", group.name(), "parent", parent)
                ));
                return true;
            }
            plugin.auditLogger().log(sender, "group-parent-add group=" + group.name() + " parent=" + parent);
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().groupParentAdded(), Map.of("group", group.name(), "parent", parent)));
            return true;
        }

        if (action.equals("remove")) {
            plugin.service().removeGroupParent(group, parent);
            plugin.auditLogger().log(sender, "group-parent-remove group=" + group.name() + " parent=" + parent);
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().groupParentRemoved(), Map.of("group", group.name(), "parent", parent)));
            return true;
        }

        sendHelp(sender);
        return true;
    }

    /**
     * Handles "group <g> weight <n>", validating n with parseWeight before anything changes.
     */
    private boolean groupWeight(CommandSender sender, String[] args, GroupProfile group) {
        if (args.length < 4) {
            sendHelp(sender);
            return true;
        }

        Optional<Integer> weight = parseWeight(args[3]);
        if (weight.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().invalidWeight(),
                    Map.of("min", Integer.toString(GroupProfile.MIN_WEIGHT), "max", Integer.toString(GroupProfile.MAX_WEIGHT))
            ));
            return true;
        }

        plugin.service().setGroupWeight(group, weight.orElseThrow());
        // The logged and displayed weight is read back from the group profile after setGroupWeight
        // returns, not taken from the parsed value.
        plugin.auditLogger().log(sender, "group-weight-set group=" + group.name() + " weight=" + group.weight());
        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().groupWeightSet(),
                Map.of("group", group.name(), "weight", Integer.toString(group.weight()))
        ));
        return true;
    }

    /**
     * Handles "list <groups|users> [page]", accepting singular or plural forms.
     */
    private boolean list(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "thunderperms.list")) {
            return true;
        }

        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }

        // A missing page means page 1. A non-numeric page also falls back to 1, and zero or
        // negative numbers are raised to 1 by parsePositiveInt; page() later clamps values above
        // the last page.
        int requestedPage = args.length >= 3 ? parsePositiveInt(args[2], 1) : 1;
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "groups", "group" -> listGroups(sender, requestedPage);
            case "users", "user" -> listUsers(sender, requestedPage);
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    /**
     * Groups are sorted by name with the default case-sensitive string order, while listUsers
     * below sorts display names ignoring case.
     */
    private boolean listGroups(CommandSender sender, int requestedPage) {
        List<GroupProfile> groups = plugin.service().data().allGroups().stream()
                .sorted(Comparator.comparing(GroupProfile::name))
                .toList();
        // The header shows the clamped page, so asking for page 9 of 3 shows page 3/3 instead of
        // an empty page.
        PageSlice<GroupProfile> page = page(groups, requestedPage);
        sender.sendMessage(Component.text("ThunderPerms groups (page " + page.page() + "/" + page.pages() + ", " + groups.size() + " total):", NamedTextColor.YELLOW));
        for (GroupProfile group : page.values()) {
            sender.sendMessage(Component.text(
                    group.name()
                            + " weight=" + group.weight()
                            + " parents=" + (group.parents().isEmpty() ? "-" : String.join(",", group.parents()))
                            + " permissions=" + group.permissions().size(),
                    NamedTextColor.GRAY
            ));
        }
        return true;
    }

    /**
     * Each user row shows the display name, UUID, memberships through describeGroups, and the
     * count of direct permission assignments only.
     */
    private boolean listUsers(CommandSender sender, int requestedPage) {
        List<UserProfile> users = plugin.service().data().allUsers().stream()
                .sorted(Comparator.comparing(UserProfile::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        PageSlice<UserProfile> page = page(users, requestedPage);
        sender.sendMessage(Component.text("ThunderPerms users (page " + page.page() + "/" + page.pages() + ", " + users.size() + " total):", NamedTextColor.YELLOW));
        for (UserProfile user : page.values()) {
            sender.sendMessage(Component.text(
                    user.displayName()
                            + " uuid=" + user.uuid()
                            + " groups=" + describeGroups(user)
                            + " permissions=" + user.permissions().size(),
                    NamedTextColor.GRAY
            ));
        }
        return true;
    }

    /**
     * Handles "check <player> <node> [world]" and reports a single resolved value: true, false, or
     * "unset" when nothing matches.
     */
    private boolean check(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "thunderperms.check")) {
            return true;
        }

        if (args.length < 3) {
            sendHelp(sender);
            return true;
        }

        Optional<UserProfile> user = plugin.service().resolveUser(args[1]);
        if (user.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownPlayer()));
            return true;
        }

        // The node is normalized before resolving, so the reply shows the normalized form rather
        // than what was typed.
        String permission = PermissionNode.normalize(args[2]);
        // Without a world argument an empty string is passed and the reply labels the scope
        // global; a given world is displayed in its normalized form.
        String worldName = args.length >= 4 ? args[3] : "";
        // Only the boolean of the detailed result is used here; why below shows the same lookup
        // together with its explanation.
        String value = plugin.service().resolveDetailed(user.orElseThrow(), permission, worldName)
                .map(result -> Boolean.toString(result.value()))
                .orElse("unset");
        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().check(),
                Map.of(
                        "player", user.orElseThrow().displayName(),
                        "permission", permission,
                        "world", worldName.isBlank() ? "global" : PermissionAssignment.normalizeWorld(worldName),
                        "value", value
                )
        ));
        return true;
    }

    /**
     * Same arguments and permission node as check, but the reply adds ResolutionResult.describe()
     * as the reason, or a fixed sentence when no node matched.
     */
    private boolean why(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "thunderperms.check")) {
            return true;
        }

        if (args.length < 3) {
            sendHelp(sender);
            return true;
        }

        Optional<UserProfile> user = plugin.service().resolveUser(args[1]);
        if (user.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownPlayer()));
            return true;
        }

        String permission = PermissionNode.normalize(args[2]);
        String worldName = args.length >= 4 ? args[3] : "";
        // A world argument still affects the resolution here even though the why template is given
        // no world placeholder.
        Optional<ResolutionResult> result = plugin.service().resolveDetailed(user.orElseThrow(), permission, worldName);
        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().why(),
                Map.of(
                        "player", user.orElseThrow().displayName(),
                        "permission", permission,
                        "result", result.map(value -> Boolean.toString(value.value())).orElse("unset"),
                        "reason", result.map(ResolutionResult::describe).orElse("No matching user, group, inherited, wildcard, or world-scoped node.")
                )
        ));
        return true;
    }

    /**
     * Handles "effective <player> [world] [filter]": lists resolved permissions for one player,
     * sorted by node and capped at 20 lines.
     */
    private boolean effective(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "thunderperms.effective")) {
            return true;
        }

        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }

        Optional<UserProfile> user = plugin.service().resolveUser(args[1]);
        if (user.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownPlayer()));
            return true;
        }

        // Without a world argument a player sender uses the world they are standing in and the
        // console uses "" (global), so the same command can give different results depending on
        // who runs it.
        String worldName = args.length >= 3 ? args[2] : senderWorld(sender);
        // The filter is lowercased once and then matched as a substring against both the node and
        // its describe() text. For example a filter of "vip" also matches nodes granted through a
        // group whose description mentions vip.
        String filterText = args.length >= 4 ? args[3].toLowerCase(Locale.ROOT) : "";
        // Sorting by key gives a stable alphabetical order, so the first-20 cap below always cuts
        // at the same nodes for the same data.
        List<Map.Entry<String, ResolutionResult>> entries = plugin.service().effectivePermissions(user.orElseThrow().uuid(), worldName).entrySet().stream()
                .filter(entry -> filterText.isBlank()
                        || entry.getKey().toLowerCase(Locale.ROOT).contains(filterText)
                        || entry.getValue().describe().toLowerCase(Locale.ROOT).contains(filterText))
                .sorted(Map.Entry.comparingByKey())
                .toList();

        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().effectiveHeader(),
                Map.of(
                        "player", user.orElseThrow().displayName(),
                        "world", worldName.isBlank() ? "global" : PermissionAssignment.normalizeWorld(worldName),
                        "count", Integer.toString(entries.size())
                )
        ));

        if (entries.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().effectiveEmpty()));
            return true;
        }

        // Only 20 rows are sent, but the header count above is the full filtered total, so the
        // header may show more entries than are listed.
        for (Map.Entry<String, ResolutionResult> entry : entries.stream().limit(20).toList()) {
            sender.sendMessage(Component.text(
                    entry.getKey() + "=" + entry.getValue().value()
                            + " via " + entry.getValue().sourceType() + ":" + entry.getValue().sourceName(),
                    NamedTextColor.GRAY
            ));
        }

        // The hint appears only when the cap actually dropped entries.
        if (entries.size() > 20) {
            sender.sendMessage(Component.text("Showing first 20 entries. Add a filter to narrow the output.", NamedTextColor.DARK_GRAY));
        }
        return true;
    }

    /**
     * Handles "apply all" or "apply <player>", asking the service to refresh permissions on online
     * players.
     */
    private boolean apply(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "thunderperms.apply")) {
            return true;
        }

        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }

        // "all" is matched before resolveUser, so a stored player literally named all cannot be
        // targeted individually with this command.
        if (args[1].equalsIgnoreCase("all")) {
            int refreshed = plugin.service().refreshAll();
            plugin.auditLogger().record(sender, "apply", Map.of(
                    "target", "all",
                    "result", "success",
                    "count", Integer.toString(refreshed)
            ));
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().applyComplete(),
                    Map.of("target", "all online players", "count", Integer.toString(refreshed))
            ));
            return true;
        }

        Optional<UserProfile> user = plugin.service().resolveUser(args[1]);
        if (user.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().unknownPlayer()));
            return true;
        }

        // refreshPlayer returning false is reported as offline in the audit record and as a count
        // of 0 in the reply; it is not treated as an error.
        boolean refreshed = plugin.service().refreshPlayer(user.orElseThrow().uuid());
        plugin.auditLogger().record(sender, "apply", Map.of(
                "target", user.orElseThrow().displayName(),
                "result", refreshed ? "success" : "offline"
        ));
        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().applyComplete(),
                Map.of("target", user.orElseThrow().displayName(), "count", refreshed ? "1" : "0")
        ));
        return true;
    }

    /**
     * Removes expired entries and reports the expired count before and after, plus whether the
     * service reported any change.
     */
    private boolean cleanup(CommandSender sender) {
        if (!requirePermission(sender, "thunderperms.cleanup")) {
            return true;
        }

        // Diagnostics are taken before and after the cleanup so the audit record and reply can
        // compare the two expired counts.
        PermissionDataDiagnostics.Report before = plugin.service().diagnostics();
        boolean changed = plugin.service().cleanupExpired();
        PermissionDataDiagnostics.Report after = plugin.service().diagnostics();
        plugin.auditLogger().record(sender, "cleanup", Map.of(
                "target", "expired",
                "result", changed ? "changed" : "unchanged",
                "before", Integer.toString(before.expiredEntries()),
                "after", Integer.toString(after.expiredEntries())
        ));
        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().cleanupComplete(),
                Map.of(
                        "before", Integer.toString(before.expiredEntries()),
                        "after", Integer.toString(after.expiredEntries()),
                        "changed", Boolean.toString(changed)
                )
        ));
        return true;
    }

    /**
     * Handles "audit [page] [actor:x] [action:y] [contains:z]". Filtering is done by the audit
     * logger and paging is done here with the same page size as the listings.
     */
    private boolean audit(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "thunderperms.audit")) {
            return true;
        }

        AuditLogger.AuditFilter filter = auditFilter(args);
        // The whole filtered list is read before paging, so the count in the header is the total
        // number of matching entries, not the size of one page.
        List<AuditLogger.AuditEntry> entries = plugin.auditLogger().read(filter);
        PageSlice<AuditLogger.AuditEntry> page = page(entries, filter.page());
        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().auditHeader(),
                Map.of("page", Integer.toString(page.page()), "pages", Integer.toString(page.pages()), "count", Integer.toString(entries.size()))
        ));
        // The header is sent first even when nothing matched, then the empty message; page() still
        // reports page 1 of 1 in that case.
        if (entries.isEmpty()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().auditEmpty()));
            return true;
        }
        for (AuditLogger.AuditEntry entry : page.values()) {
            sender.sendMessage(Component.text(entry.summary(), NamedTextColor.GRAY));
        }
        return true;
    }

    /**
     * Fills one placeholder map and renders every configured status line with it, so a status line
     * can use any of these keys in any order.
     */
    private boolean status(CommandSender sender) {
        if (!requirePermission(sender, "thunderperms.status")) {
            return true;
        }

        PermissionData data = plugin.service().data();
        PermissionDataDiagnostics.Report diagnostics = plugin.service().diagnostics();
        // Map.ofEntries allows more than the ten pairs Map.of accepts; the storage-health value is
        // either ok or the service's description of the storage issue.
        Map<String, String> values = Map.ofEntries(
                Map.entry("enabled", Boolean.toString(plugin.settings().enabled())),
                Map.entry("storage", plugin.service().storageDescription()),
                Map.entry("storage-health", plugin.service().storageHealthy() ? "ok" : plugin.service().storageIssue()),
                Map.entry("users", Integer.toString(data.users().size())),
                Map.entry("groups", Integer.toString(data.groups().size())),
                Map.entry("assignments", Integer.toString(permissionCount(data))),
                Map.entry("memberships", Integer.toString(membershipCount(data))),
                Map.entry("problems", Integer.toString(diagnostics.problems())),
                Map.entry("expired", Integer.toString(diagnostics.expiredEntries())),
                Map.entry("default-group", plugin.settings().defaultGroup()),
                Map.entry("op-bypass", Boolean.toString(plugin.settings().opBypass())),
                Map.entry("save-after-command", Boolean.toString(plugin.settings().saveAfterCommand())),
                Map.entry("audit", Boolean.toString(plugin.settings().auditEnabled()))
        );
        // The number of lines sent depends only on the configured status template list, not on the
        // data.
        for (String line : plugin.settings().messages().status()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), line, values));
        }
        return true;
    }

    /**
     * Prints a summary, the raw counts, and then one line for each kind of problem found. An
     * all-clear line replaces the problem lines only when the report is healthy and nothing is
     * expired.
     */
    private boolean verify(CommandSender sender) {
        if (!requirePermission(sender, "thunderperms.verify")) {
            return true;
        }

        PermissionDataDiagnostics.Report report = plugin.service().diagnostics();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().verifySummary(), verifyValues(report)));
        sender.sendMessage(Component.text(
                "Users=" + report.users()
                        + ", groups=" + report.groups()
                        + ", assignments=" + report.assignments()
                        + ", memberships=" + report.memberships(),
                NamedTextColor.GRAY
        ));
        // Expired entries alone are enough to skip the all-clear line, even when the report counts
        // as healthy.
        if (report.healthy() && report.expiredEntries() == 0) {
            sender.sendMessage(Component.text("No integrity problems or expired entries found.", NamedTextColor.GREEN));
            return true;
        }
        if (report.missingDefaultGroup()) {
            sender.sendMessage(Component.text("Problem: default group is missing.", NamedTextColor.RED));
        }
        if (report.danglingMemberships() > 0) {
            sender.sendMessage(Component.text("Problem: " + report.danglingMemberships() + " user membership(s) reference missing groups.", NamedTextColor.RED));
        }
        if (report.danglingParents() > 0) {
            sender.sendMessage(Component.text("Problem: " + report.danglingParents() + " group parent reference(s) are missing.", NamedTextColor.RED));
        }
        if (report.parentCycles() > 0) {
            sender.sendMessage(Component.text("Problem: " + report.parentCycles() + " group parent reference(s) participate in cycles.", NamedTextColor.RED));
        }
        if (report.expiredEntries() > 0) {
            sender.sendMessage(Component.text("Expired entries pending cleanup: " + report.expiredEntries(), NamedTextColor.YELLOW));
        }
        return true;
    }

    /**
     * Repair runs in three stages: nothing to do gives an immediate zero report; without confirm
     * it previews and writes an audit record; with confirm it makes a backup, repairs, and reports
     * the before and after problem counts.
     */
    private boolean repair(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "thunderperms.repair")) {
            return true;
        }

        PermissionDataDiagnostics.Report before = plugin.service().diagnostics();
        // With no problems and no expired entries the command replies with zero counts and skips
        // the preview, backup and audit record, even when confirm was given.
        if (before.problems() == 0 && before.expiredEntries() == 0) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().repairComplete(), Map.of("changes", "0", "before", "0", "after", "0")));
            return true;
        }

        // Only args[1] equal to confirm, ignoring case, commits; the preview word suggested by tab
        // completion and any other text give the preview.
        boolean confirmed = args.length >= 2 && args[1].equalsIgnoreCase("confirm");
        if (!confirmed) {
            sender.sendMessage(MessageFormatter.message(
                    plugin.settings(),
                    plugin.settings().messages().repairPreview(),
                    Map.of("problems", Integer.toString(before.problems()), "expired", Integer.toString(before.expiredEntries()))
            ));
            plugin.auditLogger().record(sender, "repair-preview", Map.of(
                    "target", "data",
                    "result", "preview",
                    "problems", Integer.toString(before.problems()),
                    "expired", Integer.toString(before.expiredEntries())
            ));
            return true;
        }

        // The backup has to succeed before repair runs; if it fails the data is left untouched and
        // only a red error line is sent, with no audit record.
        if (!plugin.service().backup()) {
            sender.sendMessage(Component.text("Repair aborted because a backup could not be created.", NamedTextColor.RED));
            return true;
        }
        // The reported before and after counts come from the repair result itself, not from the
        // diagnostics taken earlier in this method.
        PermissionDataDiagnostics.RepairResult result = plugin.service().repair();
        plugin.auditLogger().record(sender, "repair", Map.of(
                "target", "data",
                "result", "success",
                "changes", Integer.toString(result.changes()),
                "before", Integer.toString(result.before().problems()),
                "after", Integer.toString(result.after().problems())
        ));
        sender.sendMessage(MessageFormatter.message(
                plugin.settings(),
                plugin.settings().messages().repairComplete(),
                Map.of(
                        "changes", Integer.toString(result.changes()),
                        "before", Integer.toString(result.before().problems()),
                        "after", Integer.toString(result.after().problems())
                )
        ));
        return true;
    }

    /**
     * Reloads through the plugin and then confirms. The reply's template is looked up only after
     * the reload has returned.
     */
    private boolean reload(CommandSender sender) {
        if (!requirePermission(sender, "thunderperms.reload")) {
            return true;
        }

        plugin.reloadThunderPerms();
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().reload()));
        return true;
    }

    /**
     * Always attempts the save, then reports from the storage health flag rather than from a
     * return value of save().
     */
    private boolean save(CommandSender sender) {
        if (!requirePermission(sender, "thunderperms.save")) {
            return true;
        }

        plugin.service().save();
        // An unhealthy store after saving gives a red line that includes the service's issue text
        // instead of the configured save message.
        if (plugin.service().storageHealthy()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().save()));
        } else {
            sender.sendMessage(Component.text("ThunderPerms save finished with storage unhealthy: " + plugin.service().storageIssue(), NamedTextColor.RED));
        }
        return true;
    }

    /**
     * Only a successful backup is written to the audit log; a failure is reported to the sender
     * with the storage issue text.
     */
    private boolean backup(CommandSender sender) {
        if (!requirePermission(sender, "thunderperms.backup")) {
            return true;
        }

        if (plugin.service().backup()) {
            plugin.auditLogger().log(sender, "backup-create");
            sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().backup()));
        } else {
            sender.sendMessage(Component.text("ThunderPerms backup failed: " + plugin.service().storageIssue(), NamedTextColor.RED));
        }
        return true;
    }

    /**
     * Passes when the sender has either the specific node or thunderperms.admin, checked through
     * the plugin's own service and not through Bukkit's hasPermission. On failure it sends the
     * noPermission message and returns false; callers then return true so no usage text appears.
     */
    private boolean requirePermission(CommandSender sender, String permission) {
        if (plugin.service().hasPermission(sender, permission) || plugin.service().hasPermission(sender, "thunderperms.admin")) {
            return true;
        }
        sender.sendMessage(MessageFormatter.message(plugin.settings(), plugin.settings().messages().noPermission()));
        return false;
    }

    /**
     * Each configured help line is sent as its own message, in the configured order.
     */
    private void sendHelp(CommandSender sender) {
        for (String line : plugin.settings().messages().help()) {
            sender.sendMessage(MessageFormatter.message(plugin.settings(), line));
        }
    }

    /**
     * Console and other non-player senders get "", which the effective handler treats as the
     * global scope.
     */
    private String senderWorld(CommandSender sender) {
        return sender instanceof Player player ? player.getWorld().getName() : "";
    }

    /**
     * Builds the audit filter from args[1] onward, in any order. Prefix matching ignores case but
     * the value keeps its case. For example "audit 2 ACTOR:Steve" gives page 2 and actor Steve. A
     * later token of the same kind replaces an earlier one.
     */
    private AuditLogger.AuditFilter auditFilter(String[] args) {
        int page = 1;
        String actor = "";
        String action = "";
        String contains = "";
        // Starts at index 1 because args[0] is the audit subcommand itself.
        for (int index = 1; index < args.length; index++) {
            String arg = args[index];
            String lower = arg.toLowerCase(Locale.ROOT);
            if (lower.startsWith("actor:")) {
                actor = arg.substring("actor:".length());
            } else if (lower.startsWith("action:")) {
                action = arg.substring("action:".length());
            } else if (lower.startsWith("contains:")) {
                contains = arg.substring("contains:".length());
            } else {
                // Any token without a known prefix is read as a page; non-numeric text leaves the
                // current page unchanged, so "audit foo" stays on page 1.
                page = parsePositiveInt(arg, page);
            }
        }
        return new AuditLogger.AuditFilter(page, actor, action, contains);
    }

    /**
     * Strict parser: only true or false in any case. An empty Optional, rather than
     * Boolean.parseBoolean's silent false, lets callers reject typos.
     */
    private Optional<Boolean> parseBoolean(String value) {
        if (value.equalsIgnoreCase("true")) {
            return Optional.of(true);
        }
        if (value.equalsIgnoreCase("false")) {
            return Optional.of(false);
        }
        return Optional.empty();
    }

    /**
     * Accepts only integers from GroupProfile.MIN_WEIGHT to MAX_WEIGHT inclusive. Out-of-range and
     * non-numeric input both give empty. The invalidWeight messages print these same bounds.
     */
    private Optional<Integer> parseWeight(String value) {
        try {
            int weight = Integer.parseInt(value);
            if (weight < GroupProfile.MIN_WEIGHT || weight > GroupProfile.MAX_WEIGHT) {
                return Optional.empty();
            }
            return Optional.of(weight);
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Numbers are raised to at least 1, so "-3" and "0" both give 1. Only unparseable text,
     * including values beyond the int range, returns the fallback.
     */
    private int parsePositiveInt(String value, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Counts direct assignments stored on users and on groups; inherited or wildcard results are
     * not counted, so this is the stored total and not an effective total.
     */
    private int permissionCount(PermissionData data) {
        int count = 0;
        for (UserProfile user : data.allUsers()) {
            count += user.permissions().size();
        }
        for (GroupProfile group : data.allGroups()) {
            count += group.permissions().size();
        }
        return count;
    }

    /**
     * Counts only user-to-group memberships; group parent links are not included.
     */
    private int membershipCount(PermissionData data) {
        int count = 0;
        for (UserProfile user : data.allUsers()) {
            count += user.groups().size();
        }
        return count;
    }

    /**
     * Joins each assignment's describe() text in the map's iteration order; an empty map gives "-"
     * so the info line never has a blank field.
     */
    private String describePermissions(Map<String, PermissionAssignment> permissions) {
        if (permissions.isEmpty()) {
            return "-";
        }
        List<String> values = new ArrayList<>();
        for (PermissionAssignment assignment : permissions.values()) {
            values.add(assignment.describe());
        }
        return String.join(", ", values);
    }

    /**
     * Same rendering as describePermissions but for memberships, so expiry details appear if
     * GroupMembership.describe includes them.
     */
    private String describeGroups(UserProfile user) {
        if (user.groups().isEmpty()) {
            return "-";
        }
        List<String> values = new ArrayList<>();
        for (GroupMembership membership : user.groups().values()) {
            values.add(membership.describe());
        }
        return String.join(", ", values);
    }

    /**
     * Names of online players come first, followed by every stored non-blank last known name; a
     * player who is online and stored can therefore appear twice.
     */
    private List<String> knownPlayers() {
        List<String> values = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            values.add(player.getName());
        }
        for (UserProfile user : plugin.service().data().allUsers()) {
            if (!user.lastKnownName().isBlank()) {
                values.add(user.lastKnownName());
            }
        }
        return values;
    }

    /**
     * Returns group names as stored, in the iteration order of allGroups, without sorting.
     */
    private List<String> knownGroups() {
        return plugin.service().data().allGroups().stream().map(GroupProfile::name).toList();
    }

    /**
     * Merges permissions registered with the server and nodes assigned in stored data; distinct()
     * removes repeats while keeping first-seen order.
     */
    private List<String> knownPermissions() {
        List<String> values = new ArrayList<>();
        for (Permission permission : Bukkit.getPluginManager().getPermissions()) {
            values.add(permission.getName());
        }
        for (GroupProfile group : plugin.service().data().allGroups()) {
            group.permissions().values().stream().map(PermissionAssignment::permission).forEach(values::add);
        }
        for (UserProfile user : plugin.service().data().allUsers()) {
            user.permissions().values().stream().map(PermissionAssignment::permission).forEach(values::add);
        }
        return values.stream().distinct().toList();
    }

    /**
     * Plain world names are used for check, why and effective, which take a world as a bare
     * positional argument.
     */
    private List<String> knownWorlds() {
        return Bukkit.getWorlds().stream().map(World::getName).toList();
    }

    /**
     * The world: prefixed form is used where worlds appear among option tokens parsed by
     * CommandOptions.
     */
    private List<String> knownWorldTokens() {
        return Bukkit.getWorlds().stream().map(world -> "world:" + world.getName()).toList();
    }

    /**
     * Fixed samples for completion only; they do not limit which durations CommandOptions accepts.
     */
    private List<String> durationExamples() {
        return List.of("10m", "1h", "1d", "7d");
    }

    /**
     * Case-insensitive prefix match that keeps each value's original case and order. For example
     * the prefix "Gr" matches both group and groups. An empty prefix returns every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String normalizedPrefix = prefix.toLowerCase(Locale.ROOT);
        List<String> completions = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)) {
                completions.add(value);
            }
        }
        return completions;
    }

    /**
     * Placeholder values for the verify summary line; status is ok or problems based only on
     * healthy(), so expired entries do not change it.
     */
    private Map<String, String> verifyValues(PermissionDataDiagnostics.Report report) {
        return Map.of(
                "status", report.healthy() ? "ok" : "problems",
                "problems", Integer.toString(report.problems()),
                "expired", Integer.toString(report.expiredEntries()),
                "users", Integer.toString(report.users()),
                "groups", Integer.toString(report.groups())
        );
    }

    /**
     * Slices a list into a one-based page and clamps the request into range. For 17 values: pages
     * = ceil(17/8) = 3, a request for 5 becomes 3, from = 16 and to = 17, giving a single row.
     */
    private <T> PageSlice<T> page(List<T> values, int requestedPage) {
        // Math.max(1, …) gives an empty list one page, so headers read 1/1 instead of 1/0.
        int pages = Math.max(1, (int) Math.ceil(values.size() / (double) LIST_PAGE_SIZE));
        // The lower bound matters when callers pass a page below 1; the upper bound keeps requests
        // past the end on the last page.
        int page = Math.max(1, Math.min(requestedPage, pages));
        // The Math.min guards keep both indices inside the list, so subList never throws; for an
        // empty list both are 0.
        int from = Math.min(values.size(), (page - 1) * LIST_PAGE_SIZE);
        int to = Math.min(values.size(), from + LIST_PAGE_SIZE);
        return new PageSlice<>(page, pages, values.subList(from, to));
    }

    /**
     * Bundles the clamped page number, the total page count and the rows of that page. The rows
     * are a subList view of the list passed to page().
     */
    private record PageSlice<T>(int page, int pages, List<T> values) {
    }
}
