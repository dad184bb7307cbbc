/*
 * Mutable store of one player's permission data: a UUID, the last known name, group memberships
 * keyed by group name, and permission assignments keyed by each assignment's key. Both maps are
 * LinkedHashMaps, so iteration follows insertion order. The getters return the live maps, not
 * copies. cleanupExpired sweeps both maps and reports whether anything was removed.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class UserProfile {

    private final UUID uuid;
    private String lastKnownName;
    private final Map<String, GroupMembership> groups = new LinkedHashMap<>();
    private final Map<String, PermissionAssignment> permissions = new LinkedHashMap<>();

    public UserProfile(UUID uuid, String lastKnownName) {
        this.uuid = uuid;
        this.lastKnownName = lastKnownName == null ? "" : lastKnownName;
    }

    public UUID uuid() {
        return uuid;
    }

    public String lastKnownName() {
        return lastKnownName;
    }

    public void setLastKnownName(String lastKnownName) {
        // Null or blank names are ignored, so an existing name is never wiped by an empty lookup.
        if (lastKnownName != null && !lastKnownName.isBlank()) {
            this.lastKnownName = lastKnownName;
        }
    }

    public Map<String, GroupMembership> groups() {
        return groups;
    }

    public Map<String, PermissionAssignment> permissions() {
        return permissions;
    }

    public String displayName() {
        // Falls back to the UUID string when no name is known, as for a profile created with a
        // null name.
        return lastKnownName == null || lastKnownName.isBlank() ? uuid.toString() : lastKnownName;
    }

    public void setPermission(String permission, boolean value) {
        setPermission(PermissionAssignment.permanent(permission, value));
    }

    public void setPermission(PermissionAssignment assignment) {
        permissions.put(assignment.key(), assignment);
    }

    public void unsetPermission(String permission) {
        String normalized = PermissionNode.normalize(permission);
        // Removes every entry for the node, whatever its world or other key parts, by comparing
        // the normalized permission rather than the map key.
        permissions.entrySet().removeIf(entry -> entry.getValue().permission().equals(normalized));
    }

    public void unsetPermission(String permission, String world) {
        // A temporary assignment is built only to derive the key for this node and world; that key
        // must match the one setPermission stored it under.
        PermissionAssignment assignment = PermissionAssignment.of(permission, true, 0L, world);
        permissions.remove(assignment.key());
    }

    public void addGroup(GroupMembership membership) {
        groups.put(membership.groupName(), membership);
    }

    public void removeGroup(String groupName) {
        // The name is normalized before removal, so 'VIP' removes the 'vip' entry, while addGroup
        // stores the membership's name as given.
        groups.remove(ThunderPermsSettings.normalizeName(groupName));
    }

    public boolean cleanupExpired(long nowMillis) {
        int groupCount = groups.size();
        int permissionCount = permissions.size();
        groups.entrySet().removeIf(entry -> entry.getValue().isExpired(nowMillis));
        permissions.entrySet().removeIf(entry -> entry.getValue().isExpired(nowMillis));
        // Size differences before and after show whether either sweep removed anything.
        return groupCount != groups.size() || permissionCount != permissions.size();
    }
}
