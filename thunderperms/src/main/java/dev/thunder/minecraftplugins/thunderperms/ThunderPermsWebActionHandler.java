/*
 * Runs permission-management actions submitted from the web panel against plugin.service(), and
 * records each returned result in the audit log. execute wraps executeChecked. It turns an
 * IllegalArgumentException into a failure carrying that exception's message, and any other runtime
 * exception into a logged, generic failure. Every path then goes through audit. executeChecked
 * normalizes the type, re-checks the actor's current permissions except for BROADCAST_VERSION, and
 * dispatches to one handler per type. Each handler validates its fields, calls the service and
 * returns an ok or fail result. Permission grants that riskReason flags also pass through
 * validateRisk, which needs explicit confirmation and a security permission.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

final class ThunderPermsWebActionHandler {
    /**
     * Exact normalized nodes that riskReason reports as "operator command". They are tested before
     * the ".*" wildcard test and the segment tests, so "minecraft.command.op" gets this reason
     * rather than "operator-like node".
     */
    private static final Set<String> OPERATOR_COMMAND_GRANTS = Set.of(
        "bukkit.command.deop", "bukkit.command.op", "bukkit.command.reload", "bukkit.command.stop",
        "minecraft.command.deop", "minecraft.command.op", "minecraft.command.reload", "minecraft.command.stop");

    private final ThunderPermsPlugin plugin;

    ThunderPermsWebActionHandler(ThunderPermsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Failures are audited too, because all three paths return through audit. An
     * IllegalArgumentException's message reaches the caller unchanged. Other runtime exceptions
     * are logged with their stack trace, and the caller only sees a generic message.
     */
    ThunderPermsWebActionResult execute(ThunderPermsWebAction action) {
        ThunderPermsWebActionResult result;
        try {
            result = executeChecked(action);
        } catch (IllegalArgumentException exception) {
            return audit(action, ThunderPermsWebActionResult.fail(action, exception.getMessage()));
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING,
                "ThunderPerms web action failed: " + action.id() + " " + action.type(), exception);
            return audit(action, ThunderPermsWebActionResult.fail(action, "Action failed on the server."));
        }
        return audit(action, result);
    }

    /**
     * Checks run in a fixed order: id, then type, then actor permissions. A blank id therefore
     * fails before the type is even read. Type matching ignores case and treats '-' as '_', so "
     * group-create" dispatches as GROUP_CREATE.
     */
    private ThunderPermsWebActionResult executeChecked(ThunderPermsWebAction action) {
        if (action.id().isBlank()) {
            return ThunderPermsWebActionResult.fail(action, "Missing action id.");
        }
        String type = normalizeType(action.type());
        if (type.isBlank()) {
            return ThunderPermsWebActionResult.fail(action, "Missing action type.");
        }
        // BROADCAST_VERSION skips both actor checks, even though requiredPermission maps it to
        // thunderperms.web.manage.
        if (!type.equals("BROADCAST_VERSION")) {
            // Permissions are resolved at execution time, not when the action was submitted. An
            // actor who lost access in between is refused here.
            if (!hasActorPermission(action.actorId(), "thunderperms.web.manage")) {
                return ThunderPermsWebActionResult.fail(action, "Actor no longer has thunderperms.web.manage.");
            }
            String required = requiredPermission(type);
            // For unrecognized types requiredPermission returns "", so only the manage check
            // applies. Such an action then reaches the default branch below and fails as
            // unsupported.
            if (!required.isBlank() && !hasActorPermission(action.actorId(), required)) {
                return ThunderPermsWebActionResult.fail(action, "Actor no longer has " + required + ".");
            }
        }
        return switch (type) {
            case "GROUP_CREATE" -> groupCreate(action);
            case "GROUP_DELETE_PREVIEW" -> groupDeletePreview(action);
            case "GROUP_DELETE" -> groupDelete(action);
            case "GROUP_WEIGHT" -> groupWeight(action);
            case "GROUP_PARENT_ADD" -> groupParentAdd(action);
            case "GROUP_PARENT_REMOVE" -> groupParentRemove(action);
            case "GROUP_PERMISSION_SET" -> groupPermissionSet(action);
            case "GROUP_PERMISSION_UNSET" -> groupPermissionUnset(action);
            case "USER_PERMISSION_SET" -> userPermissionSet(action);
            case "USER_PERMISSION_UNSET" -> userPermissionUnset(action);
            case "USER_GROUP_ADD" -> userGroupAdd(action);
            case "USER_GROUP_REMOVE" -> userGroupRemove(action);
            case "CLEANUP" -> cleanup(action);
            case "REPAIR_PREVIEW" -> repairPreview(action);
            case "REPAIR_CONFIRM" -> repairConfirm(action);
            case "BACKUP" -> backup(action);
            case "APPLY_USER" -> applyUser(action);
            case "APPLY_ALL" -> applyAll(action);
            case "BROADCAST_VERSION" -> broadcastVersion(action);
            default -> ThunderPermsWebActionResult.fail(action, "Unsupported action type: " + type + ".");
        };
    }

    /**
     * The group name is normalized before use, and a missing weight becomes 0. The reply uses the
     * name of the profile returned by createGroup.
     */
    private ThunderPermsWebActionResult groupCreate(ThunderPermsWebAction action) {
        String groupName = groupName(action.value("group"));
        if (groupName.isBlank()) {
            return ThunderPermsWebActionResult.fail(action, "Group is required.");
        }
        GroupProfile group = plugin.service().createGroup(groupName, action.intValue("weight", 0));
        return ThunderPermsWebActionResult.ok(action, "Group " + group.name() + " is ready.");
    }

    /**
     * Runs the same validation as groupDelete, then only reports the counts from
     * deleteGroupImpact. It needs no confirm flag and makes no change through the service.
     */
    private ThunderPermsWebActionResult groupDeletePreview(ThunderPermsWebAction action) {
        String groupName = groupName(action.value("group"));
        String replacement = replacementGroup(action);
        ThunderPermsWebActionResult protectedResult = validateGroupDelete(action, groupName, replacement);
        if (protectedResult != null) {
            return protectedResult;
        }
        PermissionData.DeleteGroupImpact impact = plugin.service().deleteGroupImpact(groupName);
        return ThunderPermsWebActionResult.ok(action, "Preview: users=" + impact.userMemberships()
            + " parents=" + impact.parentReferences() + " changes=" + impact.changes() + ".");
    }

    /**
     * Validation runs before the confirm check, so an invalid request fails with its validation
     * message even when confirm=true. The replacement passed to deleteGroup falls back to the
     * default group when blank. The count deleteGroup returns is echoed back.
     */
    private ThunderPermsWebActionResult groupDelete(ThunderPermsWebAction action) {
        String groupName = groupName(action.value("group"));
        String replacement = replacementGroup(action);
        ThunderPermsWebActionResult protectedResult = validateGroupDelete(action, groupName, replacement);
        if (protectedResult != null) {
            return protectedResult;
        }
        if (!action.booleanValue("confirm")) {
            return ThunderPermsWebActionResult.fail(action, "Group deletion requires confirm=true.");
        }
        int changes = plugin.service().deleteGroup(groupName, replacement);
        return ThunderPermsWebActionResult.ok(action, "Deleted group " + groupName + "; changes=" + changes + ".");
    }

    private ThunderPermsWebActionResult groupWeight(ThunderPermsWebAction action) {
        Optional<GroupProfile> group = plugin.service().data().group(action.value("group"));
        if (group.isEmpty()) {
            return ThunderPermsWebActionResult.fail(action, "Unknown group.");
        }
        // An absent or unparseable weight field sets the weight to 0, not leaving it unchanged.
        plugin.service().setGroupWeight(group.orElseThrow(), action.intValue("weight", 0));
        return ThunderPermsWebActionResult.ok(action, "Updated group weight.");
    }

    private ThunderPermsWebActionResult groupParentAdd(ThunderPermsWebAction action) {
        Optional<GroupProfile> group = plugin.service().data().group(action.value("group"));
        String parent = groupName(action.value("parent"));
        // The parent name is normalized first, and both the group and the parent must already
        // exist.
        if (group.isEmpty() || plugin.service().data().group(parent).isEmpty()) {
            return ThunderPermsWebActionResult.fail(action, "Unknown group or parent.");
        }
        // A false return from addGroupParent is reported as an inheritance cycle.
        if (!plugin.service().addGroupParent(group.orElseThrow(), parent)) {
            return ThunderPermsWebActionResult.fail(action, "Parent would create an inheritance cycle.");
        }
        return ThunderPermsWebActionResult.ok(action, "Added parent.");
    }

    private ThunderPermsWebActionResult groupParentRemove(ThunderPermsWebAction action) {
        Optional<GroupProfile> group = plugin.service().data().group(action.value("group"));
        if (group.isEmpty()) {
            return ThunderPermsWebActionResult.fail(action, "Unknown group.");
        }
        // Only the group must exist. The parent value is passed through unchecked, and the result
        // is ok whatever the service does with it.
        plugin.service().removeGroupParent(group.orElseThrow(), action.value("parent"));
        return ThunderPermsWebActionResult.ok(action, "Removed parent.");
    }

    private ThunderPermsWebActionResult groupPermissionSet(ThunderPermsWebAction action) {
        Optional<GroupProfile> group = plugin.service().data().group(action.value("group"));
        if (group.isEmpty()) {
            return ThunderPermsWebActionResult.fail(action, "Unknown group.");
        }
        // The assignment is risk-checked before any write, so an unconfirmed risky grant leaves
        // the group unchanged.
        PermissionAssignment assignment = assignment(action);
        ThunderPermsWebActionResult risk = validateRisk(action, assignment);
        if (risk != null) {
            return risk;
        }
        plugin.service().setGroupPermission(group.orElseThrow(), assignment);
        return ThunderPermsWebActionResult.ok(action, "Set group permission.");
    }

    private ThunderPermsWebActionResult groupPermissionUnset(ThunderPermsWebAction action) {
        Optional<GroupProfile> group = plugin.service().data().group(action.value("group"));
        if (group.isEmpty()) {
            return ThunderPermsWebActionResult.fail(action, "Unknown group.");
        }
        String permission = action.value("permission");
        String world = action.value("world");
        // A blank world calls the two-argument overload. Otherwise the world is passed as a third
        // argument.
        if (world.isBlank()) {
            plugin.service().unsetGroupPermission(group.orElseThrow(), permission);
        } else {
            plugin.service().unsetGroupPermission(group.orElseThrow(), permission, world);
        }
        return ThunderPermsWebActionResult.ok(action, "Unset group permission.");
    }

    private ThunderPermsWebActionResult userPermissionSet(ThunderPermsWebAction action) {
        UUID playerId = ThunderPermsWebSnapshot.parseUuid(action.value("player_uuid"));
        if (playerId.getMostSignificantBits() == 0L && playerId.getLeastSignificantBits() == 0L) {
            return ThunderPermsWebActionResult.fail(action, "Valid player UUID is required.");
        }
        PermissionAssignment assignment = assignment(action);
        ThunderPermsWebActionResult risk = validateRisk(action, assignment);
        if (risk != null) {
            return risk;
        }
        // userOrCreate is reached only after the UUID and risk checks pass, so a rejected request
        // never calls it.
        UserProfile user = plugin.service().userOrCreate(playerId, action.value("player_name"));
        plugin.service().setUserPermission(user, assignment);
        return ThunderPermsWebActionResult.ok(action, "Set user permission.");
    }

    /**
     * Unlike the set path, unset requires an existing profile and never calls userOrCreate. The
     * world field chooses the overload the same way as for groups.
     */
    private ThunderPermsWebActionResult userPermissionUnset(ThunderPermsWebAction action) {
        UUID playerId = ThunderPermsWebSnapshot.parseUuid(action.value("player_uuid"));
        Optional<UserProfile> user = plugin.service().data().user(playerId);
        if (user.isEmpty()) {
            return ThunderPermsWebActionResult.fail(action, "Unknown user.");
        }
        String world = action.value("world");
        if (world.isBlank()) {
            plugin.service().unsetUserPermission(user.orElseThrow(), action.value("permission"));
        } else {
            plugin.service().unsetUserPermission(user.orElseThrow(), action.value("permission"), world);
        }
        return ThunderPermsWebActionResult.ok(action, "Unset user permission.");
    }

    private ThunderPermsWebActionResult userGroupAdd(ThunderPermsWebAction action) {
        UUID playerId = ThunderPermsWebSnapshot.parseUuid(action.value("player_uuid"));
        if (playerId.getMostSignificantBits() == 0L && playerId.getLeastSignificantBits() == 0L) {
            return ThunderPermsWebActionResult.fail(action, "Valid player UUID is required.");
        }
        // The group name is normalized and must exist before the user profile is fetched or
        // created.
        String group = groupName(action.value("group"));
        if (plugin.service().data().group(group).isEmpty()) {
            return ThunderPermsWebActionResult.fail(action, "Unknown group.");
        }
        UserProfile user = plugin.service().userOrCreate(playerId, action.value("player_name"));
        // expires_at_millis is passed to GroupMembership as given, with no range check here.
        plugin.service().addUserGroup(user, new GroupMembership(group, action.longValue("expires_at_millis")));
        return ThunderPermsWebActionResult.ok(action, "Added user group.");
    }

    /**
     * Only the user must exist. The group value goes to removeUserGroup without normalization or
     * an existence check.
     */
    private ThunderPermsWebActionResult userGroupRemove(ThunderPermsWebAction action) {
        UUID playerId = ThunderPermsWebSnapshot.parseUuid(action.value("player_uuid"));
        Optional<UserProfile> user = plugin.service().data().user(playerId);
        if (user.isEmpty()) {
            return ThunderPermsWebActionResult.fail(action, "Unknown user.");
        }
        plugin.service().removeUserGroup(user.orElseThrow(), action.value("group"));
        return ThunderPermsWebActionResult.ok(action, "Removed user group.");
    }

    private ThunderPermsWebActionResult cleanup(ThunderPermsWebAction action) {
        // Reports the number returned by cleanupExpired.
        return ThunderPermsWebActionResult.ok(action, "Cleanup changed=" + plugin.service().cleanupExpired() + ".");
    }

    private ThunderPermsWebActionResult repairPreview(ThunderPermsWebAction action) {
        // Read-only: reports the diagnostics counts without calling repair.
        PermissionDataDiagnostics.Report report = plugin.service().diagnostics();
        return ThunderPermsWebActionResult.ok(action, "Repair preview: problems=" + report.problems()
            + " expired=" + report.expiredEntries() + ".");
    }

    /**
     * Repair runs only after a successful backup. If backup returns false, repair is never called.
     */
    private ThunderPermsWebActionResult repairConfirm(ThunderPermsWebAction action) {
        if (!plugin.service().backup()) {
            return ThunderPermsWebActionResult.fail(action, "Backup failed; repair aborted.");
        }
        PermissionDataDiagnostics.RepairResult result = plugin.service().repair();
        return ThunderPermsWebActionResult.ok(action, "Repair complete: changes=" + result.changes() + ".");
    }

    private ThunderPermsWebActionResult backup(ThunderPermsWebAction action) {
        return plugin.service().backup()
            ? ThunderPermsWebActionResult.ok(action, "Backup created.")
            : ThunderPermsWebActionResult.fail(action, "Backup failed: " + plugin.service().storageIssue());
    }

    private ThunderPermsWebActionResult applyUser(ThunderPermsWebAction action) {
        UUID playerId = ThunderPermsWebSnapshot.parseUuid(action.value("player_uuid"));
        // A false return from refreshPlayer is reported as the player being offline.
        return plugin.service().refreshPlayer(playerId)
            ? ThunderPermsWebActionResult.ok(action, "Refreshed player.")
            : ThunderPermsWebActionResult.fail(action, "Player is not online.");
    }

    private ThunderPermsWebActionResult applyAll(ThunderPermsWebAction action) {
        // Reports the count returned by refreshAll.
        return ThunderPermsWebActionResult.ok(action, "Refreshed players=" + plugin.service().refreshAll() + ".");
    }

    /**
     * A blank version falls back to the plugin's own metadata version. A blank message falls back
     * to a default built from that version. For example, version "2.1" with no message gives
     * "ThunderPerms 2.1 is available.".
     */
    private ThunderPermsWebActionResult broadcastVersion(ThunderPermsWebAction action) {
        String version = action.value("version").isBlank()
            ? plugin.getPluginMeta().getVersion()
            : action.value("version");
        String downloadUrl = action.value("download_url");
        String message = action.value("message").isBlank()
            ? "ThunderPerms " + version + " is available."
            : action.value("message");
        // The clickable " Download" text is appended only when download_url is non-blank.
        // Otherwise an empty component is appended.
        Component download = downloadUrl.isBlank()
            ? Component.empty()
            : Component.text(" Download", NamedTextColor.GREEN).clickEvent(ClickEvent.openUrl(downloadUrl));
        Component component = Component.text("[ThunderPerms] ", NamedTextColor.AQUA)
            .append(Component.text(message, NamedTextColor.YELLOW))
            .append(download);
        // Counts only online players who hold thunderperms.web or thunderperms.admin, or are
        // operators. The console below always receives the message but is not counted in sent.
        int sent = 0;
        for (org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("thunderperms.web")
                || player.hasPermission("thunderperms.admin")
                || player.isOp()) {
                player.sendMessage(component);
                sent++;
            }
        }
        org.bukkit.Bukkit.getConsoleSender().sendMessage(component);
        return ThunderPermsWebActionResult.ok(action, "Broadcasted version message to staff=" + sent + ".");
    }

    /**
     * Returns null when deletion may proceed, otherwise the failure to return. The name checks
     * come before the existence checks, so "admin" and the configured default group are refused
     * even if they do not exist. The replacement must exist too. For example, a blank replacement
     * falls back to the default group, which must then be present.
     */
    private ThunderPermsWebActionResult validateGroupDelete(ThunderPermsWebAction action, String groupName,
            String replacement) {
        if (groupName.isBlank()) {
            return ThunderPermsWebActionResult.fail(action, "Group is required.");
        }
        if (groupName.equals(plugin.settings().defaultGroup()) || groupName.equals("admin")) {
            return ThunderPermsWebActionResult.fail(action, "Protected group cannot be deleted.");
        }
        if (plugin.service().data().group(groupName).isEmpty()
            || plugin.service().data().group(replacement).isEmpty()) {
            return ThunderPermsWebActionResult.fail(action, "Unknown group or replacement.");
        }
        return null;
    }

    /**
     * Returns null to proceed. Assignments riskReason does not flag pass at once, including every
     * false-valued one. Flagged ones need risk_confirmed=true first, then
     * thunderperms.web.security, which thunderperms.admin also satisfies through
     * hasActorPermission.
     */
    private ThunderPermsWebActionResult validateRisk(ThunderPermsWebAction action, PermissionAssignment assignment) {
        String reason = riskReason(assignment.permission(), assignment.value());
        if (reason.isBlank()) {
            return null;
        }
        if (!action.booleanValue("risk_confirmed")) {
            return ThunderPermsWebActionResult.fail(action, "Risk confirmation required for " + reason + ".");
        }
        if (!hasActorPermission(action.actorId(), "thunderperms.web.security")) {
            return ThunderPermsWebActionResult.fail(action, "Actor no longer has thunderperms.web.security.");
        }
        return null;
    }

    private PermissionAssignment assignment(ThunderPermsWebAction action) {
        // Builds the assignment from the permission, value, expires_at_millis and world fields,
        // the same fields for users and groups.
        return PermissionAssignment.of(action.value("permission"), action.booleanValue("value"),
            action.longValue("expires_at_millis"), action.value("world"));
    }

    /**
     * The actor is denied when the id is null, when all its bits are zero, or when it has no
     * stored profile. thunderperms.admin grants every check. An empty resolution counts as denied
     * in both lookups.
     */
    private boolean hasActorPermission(UUID actorId, String permission) {
        if (actorId == null || actorId.getMostSignificantBits() == 0L && actorId.getLeastSignificantBits() == 0L) {
            return false;
        }
        Optional<UserProfile> user = plugin.service().data().user(actorId);
        if (user.isEmpty()) {
            return false;
        }
        if (plugin.service().resolveDetailed(user.orElseThrow(), "thunderperms.admin", "")
                .map(ResolutionResult::value).orElse(false)) {
            return true;
        }
        return plugin.service().resolveDetailed(user.orElseThrow(), permission, "")
            .map(ResolutionResult::value).orElse(false);
    }

    /**
     * Maps types by prefix first, so each GROUP_ type, including GROUP_DELETE_PREVIEW, needs
     * thunderperms.group. Each USER_ type needs thunderperms.user. Unmatched types yield "".
     */
    private String requiredPermission(String type) {
        if (type.startsWith("GROUP_")) {
            return "thunderperms.group";
        }
        if (type.startsWith("USER_")) {
            return "thunderperms.user";
        }
        return switch (type) {
            case "CLEANUP" -> "thunderperms.cleanup";
            case "REPAIR_PREVIEW", "REPAIR_CONFIRM" -> "thunderperms.repair";
            case "BACKUP" -> "thunderperms.backup";
            case "APPLY_USER", "APPLY_ALL" -> "thunderperms.apply";
            case "BROADCAST_VERSION" -> "thunderperms.web.manage";
            default -> "";
        };
    }

    /**
     * Audits even malformed actions. The action name is "web-" plus the lowercased normalized
     * type, so "group-create" is recorded as "web-group_create".
     */
    private ThunderPermsWebActionResult audit(ThunderPermsWebAction action, ThunderPermsWebActionResult result) {
        plugin.auditLogger().record(
            action.actorName(),
            action.actorId(),
            "web-" + normalizeType(action.type()).toLowerCase(Locale.ROOT),
            Map.of("target", target(action), "result", result.success() ? "success" : "failure", "detail", result.message()));
        return result;
    }

    /**
     * Target precedence is group, then player_name, then player_uuid, and finally the raw,
     * unnormalized type.
     */
    private String target(ThunderPermsWebAction action) {
        if (!action.value("group").isBlank()) {
            return action.value("group");
        }
        if (!action.value("player_name").isBlank()) {
            return action.value("player_name");
        }
        if (!action.value("player_uuid").isBlank()) {
            return action.value("player_uuid");
        }
        return action.type();
    }

    /**
     * A blank replacement field falls back to the configured default group.
     */
    private String replacementGroup(ThunderPermsWebAction action) {
        String replacement = groupName(action.value("replacement"));
        return replacement.isBlank() ? plugin.settings().defaultGroup() : replacement;
    }

    private static String groupName(String value) {
        return ThunderPermsSettings.normalizeName(value);
    }

    /**
     * Maps null to "", trims, uppercases and turns '-' into '_', so " apply-all " becomes
     * "APPLY_ALL".
     */
    private static String normalizeType(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * Only grants can be risky, since value=false always returns "". Checks run most specific
     * first: "*", then the operator command set, then any ".*" suffix. The last three checks match
     * op, admin or bypass only as a whole dot-separated segment. So "essentials.admin.give" is an
     * "admin node", "bukkit.command.*" is a "namespace wildcard", and "sethome.administrator" is
     * not flagged.
     */
    static String riskReason(String permission, boolean value) {
        if (!value) {
            return "";
        }
        String node = PermissionNode.normalize(permission);
        if (node.equals("*")) {
            return "global wildcard";
        }
        if (OPERATOR_COMMAND_GRANTS.contains(node)) {
            return "operator command";
        }
        if (node.endsWith(".*")) {
            return "namespace wildcard";
        }
        if (node.equals("op") || node.endsWith(".op") || node.contains(".op.")) {
            return "operator-like node";
        }
        if (node.equals("admin") || node.endsWith(".admin") || node.contains(".admin.")) {
            return "admin node";
        }
        if (node.equals("bypass") || node.endsWith(".bypass") || node.contains(".bypass.")) {
            return "bypass node";
        }
        return "";
    }
}
