/*
 * Holds all groups, keyed by normalized name, and all users, keyed by UUID, in insertion-ordered
 * maps. It provides lookup, creation, expiry cleanup, deletion and cycle checks over them. The
 * maps are returned live, so the calculator, the diagnostics and callers all read and change the
 * same state. Group names go through ThunderPermsSettings.normalizeName on each lookup, so any
 * spelling that normalizes to the same key finds the same group.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class PermissionData {
    private final Map<String, GroupProfile> groups = new LinkedHashMap<>();
    private final Map<UUID, UserProfile> users = new LinkedHashMap<>();

    public Map<String, GroupProfile> groups() {
        return groups;
    }

    public Map<UUID, UserProfile> users() {
        return users;
    }

    public GroupProfile groupOrCreate(String groupName, int defaultWeight) {
        String normalized = ThunderPermsSettings.normalizeName(groupName);
        // An existing group is returned as is; defaultWeight only applies when the group is
        // created here.
        return groups.computeIfAbsent(normalized, name -> new GroupProfile(name, defaultWeight));
    }

    public Optional<GroupProfile> group(String groupName) {
        return Optional.ofNullable(groups.get(ThunderPermsSettings.normalizeName(groupName)));
    }

    /**
     * The stored name is refreshed on every call. The default group is added only when the user
     * has no memberships at all, so existing memberships are kept.
     */
    public UserProfile userOrCreate(UUID uuid, String name, String defaultGroup) {
        UserProfile profile = users.computeIfAbsent(uuid, id -> new UserProfile(id, name));
        profile.setLastKnownName(name);
        if (profile.groups().isEmpty() && defaultGroup != null && !defaultGroup.isBlank()) {
            profile.addGroup(GroupMembership.permanent(defaultGroup));
        }
        return profile;
    }

    public Optional<UserProfile> user(UUID uuid) {
        return Optional.ofNullable(users.get(uuid));
    }

    /**
     * Scans all users linearly and compares names case-insensitively after trimming the query.
     * With duplicate names, the earliest inserted user wins.
     */
    public Optional<UserProfile> userByName(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }

        return users.values().stream()
                .filter(profile -> profile.lastKnownName().equalsIgnoreCase(name.trim()))
                .findFirst();
    }

    public Collection<UserProfile> allUsers() {
        return users.values();
    }

    public Collection<GroupProfile> allGroups() {
        return groups.values();
    }

    /**
     * True if making parentName a parent of groupName would close a loop: either they are the same
     * group, or the parent already reaches the group through its own parents. Example: with b as a
     * parent of a, checking group b with parent a walks from a, finds b and returns true.
     */
    public boolean wouldCreateParentCycle(String groupName, String parentName) {
        String normalizedGroup = ThunderPermsSettings.normalizeName(groupName);
        String normalizedParent = ThunderPermsSettings.normalizeName(parentName);
        if (normalizedGroup.equals(normalizedParent)) {
            return true;
        }
        return reachesGroup(normalizedParent, normalizedGroup, new HashSet<>());
    }

    /**
     * Users left without memberships get the default group at once, so a true result can come from
     * removals or from those additions.
     */
    public boolean cleanupExpired(long nowMillis, String defaultGroup) {
        boolean changed = false;

        for (GroupProfile group : groups.values()) {
            changed |= group.cleanupExpired(nowMillis);
        }

        for (UserProfile user : users.values()) {
            changed |= user.cleanupExpired(nowMillis);
            if (user.groups().isEmpty() && defaultGroup != null && !defaultGroup.isBlank()) {
                user.addGroup(GroupMembership.permanent(defaultGroup));
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Returns 0 if the group does not exist. Otherwise returns 1, plus 1 for each parent link and
     * each user membership removed. Affected users get a permanent membership in the replacement
     * unless it is blank; the replacement group itself is not created.
     */
    public int deleteGroup(String groupName, String replacementGroup) {
        String normalizedGroup = ThunderPermsSettings.normalizeName(groupName);
        String normalizedReplacement = ThunderPermsSettings.normalizeName(replacementGroup);

        if (groups.remove(normalizedGroup) == null) {
            return 0;
        }

        int changes = 1;
        for (GroupProfile group : groups.values()) {
            if (group.parents().remove(normalizedGroup)) {
                changes++;
            }
        }

        for (UserProfile user : users.values()) {
            if (user.groups().remove(normalizedGroup) != null) {
                changes++;
                if (!normalizedReplacement.isBlank()) {
                    user.addGroup(GroupMembership.permanent(normalizedReplacement));
                }
            }
        }

        return changes;
    }

    /**
     * Depth-first walk over parent links. The visited set ends the walk on existing cycles, and
     * unknown groups are dead ends.
     */
    private boolean reachesGroup(String currentGroup, String targetGroup, Set<String> visited) {
        if (!visited.add(currentGroup)) {
            return false;
        }

        GroupProfile group = groups.get(currentGroup);
        if (group == null) {
            return false;
        }

        for (String parent : group.parents()) {
            if (parent.equals(targetGroup) || reachesGroup(parent, targetGroup, visited)) {
                return true;
            }
        }
        return false;
    }
}
