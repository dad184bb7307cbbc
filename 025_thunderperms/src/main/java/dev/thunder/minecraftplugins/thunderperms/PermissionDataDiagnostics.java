/*
 * Inspects permission data for problems and can repair them. scan counts users, groups,
 * assignments, memberships, expired entries, memberships and parent links that point to missing
 * groups, parent links on a cycle, and whether the default group is missing. repair changes the
 * data in a fixed order and returns the report from before, a fresh scan afterwards, and a change
 * count. Expired entries are reported but not counted as problems, so data with only expired
 * entries is still healthy.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.HashSet;
import java.util.Set;

public final class PermissionDataDiagnostics {
    private PermissionDataDiagnostics() {
    }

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

            // A parent link counts as a cycle when the parent already reaches this group, so every
            // link on a loop counts: groups a and b that are each other's parent give 2.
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

        // missingDefaultGroup is also true when no default group is configured at all.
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
                parentCycles
        );
    }

    public static RepairResult repair(PermissionData data, String defaultGroup, long nowMillis) {
        Report before = scan(data, defaultGroup, nowMillis);
        int changes = 0;
        String normalizedDefaultGroup = ThunderPermsSettings.normalizeName(defaultGroup);

        // The default group is created first. The later steps then assign a group that exists, and
        // its memberships are not removed as dangling.
        if (!normalizedDefaultGroup.isBlank() && data.group(normalizedDefaultGroup).isEmpty()) {
            data.groupOrCreate(normalizedDefaultGroup, 0);
            changes++;
        }

        // Links to missing groups and cycle links go first, then memberships of missing groups,
        // then users left empty get the default group.
        changes += removeInvalidParents(data);
        changes += removeDanglingMemberships(data);
        changes += ensureUsersHaveGroups(data, normalizedDefaultGroup);
        int beforeExpired = before.expiredPermissions() + before.expiredMemberships();
        // When cleanup changed anything, the expired count from the initial scan is added, not a
        // count of what was actually removed.
        if (data.cleanupExpired(nowMillis, normalizedDefaultGroup)) {
            changes += beforeExpired;
        }
        // Runs again for users whose memberships all expired during cleanup.
        changes += ensureUsersHaveGroups(data, normalizedDefaultGroup);

        return new RepairResult(before, scan(data, defaultGroup, nowMillis), changes);
    }

    private static int removeInvalidParents(PermissionData data) {
        int changes = 0;
        for (GroupProfile group : data.allGroups()) {
            Set<String> parentsToRemove = new HashSet<>();
            // Parents are collected first and removed afterwards, so the set is not changed while
            // it is being iterated.
            for (String parent : group.parents()) {
                // Cycle checks see removals already made for earlier groups, so only one link per
                // loop is cut. For a and b as each other's parent, a loses b; then b's link to a
                // no longer closes a loop and stays.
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

    private static int ensureUsersHaveGroups(PermissionData data, String defaultGroup) {
        // With a blank default group, users may be left without any membership.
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
     * Counts map sizes, so expired assignments are included.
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
            int parentCycles
    ) {
        public boolean healthy() {
            return problems() == 0;
        }

        /**
         * Counts a missing default group once, plus each dangling membership, dangling parent and
         * cycle link. Expired entries are excluded.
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

    public record RepairResult(Report before, Report after, int changes) {
    }
}
