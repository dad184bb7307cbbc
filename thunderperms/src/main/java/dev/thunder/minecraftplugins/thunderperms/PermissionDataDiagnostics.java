/*
 * Checks a PermissionData store for structural problems and risky grants, and can repair the
 * structural problems in place. scan walks every group and user and counts expired entries,
 * parents that name a missing group or that data.wouldCreateParentCycle flags, and memberships
 * that point at missing groups. repair scans, changes the data in a fixed order, then scans again.
 * The security methods run riskReason over granted assignments, visiting groups before users, each
 * sorted by name.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PermissionDataDiagnostics {
    /**
     * Exact command nodes flagged as "operator command". riskReason tests this set before the ".*"
     * and ".op" rules, so "minecraft.command.op" gets this label rather than "operator-like node".
     */
    private static final Set<String> OPERATOR_COMMAND_GRANTS = Set.of(
            "bukkit.command.deop",
            "bukkit.command.op",
            "bukkit.command.reload",
            "bukkit.command.stop",
            "minecraft.command.deop",
            "minecraft.command.op",
            "minecraft.command.reload",
            "minecraft.command.stop");

    private PermissionDataDiagnostics() {
    }

    /**
     * The else-if chains keep each entry in at most one bucket. A missing parent counts as
     * dangling and is never tested for a cycle, and an expired membership is never also counted as
     * dangling.
     */
    public static Report scan(PermissionData data, String defaultGroup, long nowMillis) {
        String normalizedDefaultGroup = ThunderPermsSettings.normalizeName(defaultGroup);
        int expiredPermissions = 0;
        int expiredMemberships = 0;
        int danglingMemberships = 0;
        int danglingParents = 0;
        int parentCycles = 0;
        for (GroupProfile group : data.allGroups()) {
            for (PermissionAssignment assignment : group.permissions().values()) {
                if (assignment.isExpired(nowMillis)) {
                    expiredPermissions++;
                }
            }
            for (String parent : group.parents()) {
                if (data.group(parent).isEmpty()) {
                    danglingParents++;
                } else if (data.wouldCreateParentCycle(group.name(), parent)) {
                    parentCycles++;
                }
            }
        }
        for (UserProfile user : data.allUsers()) {
            for (PermissionAssignment assignment : user.permissions().values()) {
                if (assignment.isExpired(nowMillis)) {
                    expiredPermissions++;
                }
            }
            for (GroupMembership membership : user.groups().values()) {
                if (membership.isExpired(nowMillis)) {
                    expiredMemberships++;
                } else if (data.group(membership.groupName()).isEmpty()) {
                    danglingMemberships++;
                }
            }
        }
        // The default group counts as missing when its normalized name is blank or no group has
        // that name.
        return new Report(
                data.users().size(),
                data.groups().size(),
                countAssignments(data),
                countMemberships(data),
                normalizedDefaultGroup.isBlank() || data.group(normalizedDefaultGroup).isEmpty(),
                expiredPermissions,
                expiredMemberships,
                danglingMemberships,
                danglingParents,
                parentCycles);
    }

    /**
     * Creating the default group first keeps existing memberships in it from being pruned as
     * dangling. It also means memberships added by ensureUsersHaveGroups point at a group that
     * exists.
     */
    public static RepairResult repair(PermissionData data, String defaultGroup, long nowMillis) {
        Report before = scan(data, defaultGroup, nowMillis);
        int changes = 0;
        String normalizedDefaultGroup = ThunderPermsSettings.normalizeName(defaultGroup);
        if (!normalizedDefaultGroup.isBlank() && data.group(normalizedDefaultGroup).isEmpty()) {
            data.groupOrCreate(normalizedDefaultGroup, 0);
            changes++;
        }
        changes += removeInvalidParents(data);
        changes += removeDanglingMemberships(data);
        changes += ensureUsersHaveGroups(data, normalizedDefaultGroup);
        // The expired total comes from the before-scan: with 3 expired permissions and 2 expired
        // memberships, 5 is added, but only when cleanupExpired returns true.
        int beforeExpired = before.expiredPermissions() + before.expiredMemberships();
        if (data.cleanupExpired(nowMillis, normalizedDefaultGroup)) {
            changes += beforeExpired;
        }
        // Runs a second time because dropping expired memberships can leave a user with no groups
        // at all.
        changes += ensureUsersHaveGroups(data, normalizedDefaultGroup);
        return new RepairResult(before, scan(data, defaultGroup, nowMillis), changes);
    }

    /**
     * Gives the same total that securityFindings would list with an unlimited limit; sorting does
     * not change the count.
     */
    public static int securityFindingCount(PermissionData data) {
        int count = 0;
        for (GroupProfile group : sortedGroups(data)) {
            for (PermissionAssignment assignment : group.permissions().values()) {
                if (!riskReason(assignment).isBlank()) {
                    count++;
                }
            }
        }
        for (UserProfile user : sortedUsers(data)) {
            for (PermissionAssignment assignment : user.permissions().values()) {
                if (!riskReason(assignment).isBlank()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Group findings come before user findings, so a small limit can leave out every user finding.
     * The result is an unmodifiable copy.
     */
    public static List<SecurityFinding> securityFindings(PermissionData data, int limit) {
        if (limit <= 0) {
            return List.of();
        }
        List<SecurityFinding> findings = new ArrayList<>();
        for (GroupProfile group : sortedGroups(data)) {
            appendSecurityFindings(findings, limit, "group", group.name(), group.permissions().values());
        }
        for (UserProfile user : sortedUsers(data)) {
            appendSecurityFindings(findings, limit, "user", user.displayName(), user.permissions().values());
        }
        return List.copyOf(findings);
    }

    /**
     * Parents to remove are collected first, so group.parents() is not changed while it is being
     * iterated. Cycle checks for later groups see the removals already made for earlier ones. A
     * change is counted only when remove returns true.
     */
    private static int removeInvalidParents(PermissionData data) {
        int changes = 0;
        for (GroupProfile group : data.allGroups()) {
            Set<String> parentsToRemove = new HashSet<>();
            for (String parent : group.parents()) {
                if (data.group(parent).isEmpty() || data.wouldCreateParentCycle(group.name(), parent)) {
                    parentsToRemove.add(parent);
                }
            }
            for (String parent : parentsToRemove) {
                if (group.parents().remove(parent)) {
                    changes++;
                }
            }
        }
        return changes;
    }

    /**
     * Group names are gathered before removeGroup is called, so the map is not changed during its
     * own iteration. Each name counts as one change.
     */
    private static int removeDanglingMemberships(PermissionData data) {
        int changes = 0;
        for (UserProfile user : data.allUsers()) {
            Set<String> membershipsToRemove = new HashSet<>();
            for (GroupMembership membership : user.groups().values()) {
                if (data.group(membership.groupName()).isEmpty()) {
                    membershipsToRemove.add(membership.groupName());
                }
            }
            for (String groupName : membershipsToRemove) {
                user.removeGroup(groupName);
                changes++;
            }
        }
        return changes;
    }

    /**
     * With a blank default group nothing is added. Otherwise each user with an empty groups map
     * gets one permanent membership, counted as one change.
     */
    private static int ensureUsersHaveGroups(PermissionData data, String defaultGroup) {
        if (defaultGroup.isBlank()) {
            return 0;
        }
        int changes = 0;
        for (UserProfile user : data.allUsers()) {
            if (user.groups().isEmpty()) {
                user.addGroup(GroupMembership.permanent(defaultGroup));
                changes++;
            }
        }
        return changes;
    }

    /**
     * Counts every assignment, expired or not, across users and then groups.
     */
    private static int countAssignments(PermissionData data) {
        int count = 0;
        for (UserProfile user : data.allUsers()) {
            count += user.permissions().size();
        }
        for (GroupProfile group : data.allGroups()) {
            count += group.permissions().size();
        }
        return count;
    }

    private static int countMemberships(PermissionData data) {
        int count = 0;
        for (UserProfile user : data.allUsers()) {
            count += user.groups().size();
        }
        return count;
    }

    /**
     * Sorting by name keeps findings in a stable order, so the limit cuts the list at the same
     * place each time.
     */
    private static List<GroupProfile> sortedGroups(PermissionData data) {
        return data.allGroups().stream()
                .sorted(Comparator.comparing(GroupProfile::name))
                .toList();
    }

    private static List<UserProfile> sortedUsers(PermissionData data) {
        return data.allUsers().stream()
                .sorted(Comparator.comparing(UserProfile::displayName))
                .toList();
    }

    /**
     * The size is checked before each assignment, so the list never grows past limit and later
     * owners return at once. temporary is true when expiresAtMillis is positive.
     */
    private static void appendSecurityFindings(List<SecurityFinding> findings, int limit, String ownerType,
            String ownerName, Iterable<PermissionAssignment> assignments) {
        for (PermissionAssignment assignment : assignments) {
            if (findings.size() >= limit) {
                return;
            }
            String reason = riskReason(assignment);
            if (!reason.isBlank()) {
                findings.add(new SecurityFinding(ownerType, ownerName, assignment.permission(), assignment.world(),
                        reason, assignment.expiresAtMillis() > 0L));
            }
        }
    }

    /**
     * Denied assignments (value false) are never risky. The first matching rule wins, so
     * "essentials.admin.*" is reported as "namespace wildcard", not "admin node". The segment
     * rules match whole dot-separated parts: "ops" or "shop" match none of them, while "kit.op"
     * matches. An empty result means no finding.
     */
    private static String riskReason(PermissionAssignment assignment) {
        if (!assignment.value()) {
            return "";
        }
        String permission = assignment.permission();
        if (permission.equals("*")) {
            return "global wildcard";
        }
        if (OPERATOR_COMMAND_GRANTS.contains(permission)) {
            return "operator command";
        }
        if (permission.endsWith(".*")) {
            return "namespace wildcard";
        }
        if (permission.equals("op") || permission.endsWith(".op") || permission.contains(".op.")) {
            return "operator-like node";
        }
        if (permission.equals("admin") || permission.endsWith(".admin") || permission.contains(".admin.")) {
            return "admin node";
        }
        if (permission.equals("bypass") || permission.endsWith(".bypass") || permission.contains(".bypass.")) {
            return "bypass node";
        }
        return "";
    }

    /**
     * Totals from one scan; expired counts are kept apart from the structural problems.
     */
    public record Report(
            int users,
            int groups,
            int assignments,
            int memberships,
            boolean missingDefaultGroup,
            int expiredPermissions,
            int expiredMemberships,
            int danglingMemberships,
            int danglingParents,
            int parentCycles) {
        public boolean healthy() {
            return problems() == 0;
        }

        /**
         * Expired entries are left out, so a report can be healthy while it still has expired
         * entries. For example, a missing default group plus 2 dangling parents gives 3.
         */
        public int problems() {
            return (missingDefaultGroup ? 1 : 0)
                    + danglingMemberships
                    + danglingParents
                    + parentCycles;
        }

        public int expiredEntries() {
            return expiredPermissions + expiredMemberships;
        }
    }

    /**
     * changes adds up the counts returned by each repair step.
     */
    public record RepairResult(Report before, Report after, int changes) {
    }

    public record SecurityFinding(String ownerType, String ownerName, String permission, String world, String reason,
            boolean temporary) {
        /**
         * A blank world means the assignment applies everywhere, and it is shown as "global".
         */
        public String scope() {
            return world.isBlank() ? "global" : world;
        }
    }
}
