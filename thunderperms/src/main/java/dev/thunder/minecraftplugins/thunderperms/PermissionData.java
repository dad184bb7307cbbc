/*
 * Holds the in-memory permission model: groups keyed by normalized name and users keyed by UUID,
 * both in insertion-ordered maps that callers can read and change directly through the accessors.
 * Group names pass through ThunderPermsSettings.normalizeName before every lookup, so two
 * spellings that normalize alike share one entry. Expiry cleanup and group deletion walk every
 * group and user and report what they changed. deleteGroupImpact counts the same references as
 * deleteGroup without changing anything, so it can preview a deletion.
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

    /**
     * The weight is used only when the group is new; an existing group is returned with the weight
     * it already has.
     */
    public GroupProfile groupOrCreate(String name, int weight) {
        String normalized = ThunderPermsSettings.normalizeName(name);
        return groups.computeIfAbsent(normalized, key -> new GroupProfile(key, weight));
    }

    public Optional<GroupProfile> group(String name) {
        return Optional.ofNullable(groups.get(ThunderPermsSettings.normalizeName(name)));
    }

    /**
     * The name is passed to setLastKnownName on every call, not only on creation. The default
     * group is added only when the user has no groups and the default is non-blank, and it is
     * stored exactly as given.
     */
    public UserProfile userOrCreate(UUID uuid, String name, String defaultGroup) {
        UserProfile profile = users.computeIfAbsent(uuid, key -> new UserProfile(key, name));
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
     * This is a linear scan that compares names case-insensitively against the trimmed query.
     * Because the map keeps insertion order, the earliest-added user wins when two users share a
     * name.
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
     * Making P a parent of G closes a loop if P is G or if G can already be reached from P by
     * following parent links. For example, if B lists A as a parent, adding B as A's parent calls
     * reachesGroup("b", "a"), which finds "a" among B's parents and returns true.
     */
    public boolean wouldCreateParentCycle(String groupName, String parentName) {
        String normalizedGroup = ThunderPermsSettings.normalizeName(groupName);
        String normalizedParent = ThunderPermsSettings.normalizeName(parentName);
        return normalizedGroup.equals(normalizedParent)
                || reachesGroup(normalizedParent, normalizedGroup, new HashSet<>());
    }

    /**
     * The |= keeps evaluating cleanup for every entry instead of stopping at the first change.
     * Users left with no groups after expiry get the default group, which also counts as a change.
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
     * Returns 0 if the group does not exist. Otherwise it returns 1 for the group, plus one per
     * group that listed it as a parent, plus one per user who held it. Only those users receive
     * the replacement, and a blank replacement leaves them without that membership.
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
     * Example: a group listed as a parent by 2 groups and held by 3 users yields (1, 2, 3).
     * changes() is then 6, the same count deleteGroup would return.
     */
    public DeleteGroupImpact deleteGroupImpact(String groupName) {
        String normalizedGroup = ThunderPermsSettings.normalizeName(groupName);
        if (!groups.containsKey(normalizedGroup)) {
            return new DeleteGroupImpact(0, 0, 0);
        }
        int parentReferences = 0;
        int userMemberships = 0;
        for (GroupProfile group : groups.values()) {
            if (group.parents().contains(normalizedGroup)) {
                parentReferences++;
            }
        }
        for (UserProfile user : users.values()) {
            if (user.groups().containsKey(normalizedGroup)) {
                userMemberships++;
            }
        }
        return new DeleteGroupImpact(1, parentReferences, userMemberships);
    }

    /**
     * This is a depth-first search. The visited set stops infinite recursion on cycles already
     * stored in the data and avoids revisiting shared ancestors. Parent names with no matching
     * group are treated as dead ends.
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

    public record DeleteGroupImpact(int removedGroups, int parentReferences, int userMemberships) {
        public int changes() {
            return removedGroups + parentReferences + userMemberships;
        }
    }
}
