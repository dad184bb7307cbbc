/*
 * Stores a group's normalized name, its clamped weight, its parent names and its permission
 * assignments keyed by assignment key. The parent set and permission map are returned live and
 * changed directly by PermissionData and the diagnostics. Both keep insertion order.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class GroupProfile {
    public static final int MIN_WEIGHT = -1_000_000;
    public static final int MAX_WEIGHT = 1_000_000;

    private final String name;
    private int weight;
    private final Set<String> parents = new LinkedHashSet<>();
    private final Map<String, PermissionAssignment> permissions = new LinkedHashMap<>();

    public GroupProfile(String name, int weight) {
        this.name = ThunderPermsSettings.normalizeName(name);
        // Weight is clamped to the range -1_000_000 to 1_000_000, e.g. 5_000_000 is stored as
        // 1_000_000.
        this.weight = sanitizeWeight(weight);
    }

    public String name() {
        return name;
    }

    public int weight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = sanitizeWeight(weight);
    }

    public Set<String> parents() {
        return parents;
    }

    public Map<String, PermissionAssignment> permissions() {
        return permissions;
    }

    public void setPermission(String permission, boolean value) {
        setPermission(PermissionAssignment.permanent(permission, value));
    }

    public void setPermission(PermissionAssignment assignment) {
        // Keys combine node and world, so one node can hold a global value and several per-world
        // values. A new assignment with the same node and world replaces the old one.
        permissions.put(assignment.key(), assignment);
    }

    public void unsetPermission(String permission) {
        String normalized = PermissionNode.normalize(permission);
        // Removes the node in every world, not only the global entry.
        permissions.entrySet().removeIf(entry -> entry.getValue().permission().equals(normalized));
    }

    public void unsetPermission(String permission, String world) {
        // Builds a throwaway assignment only to get the same normalized key; value and expiry do
        // not affect the key. A blank permission throws from the constructor.
        PermissionAssignment assignment = PermissionAssignment.of(permission, true, 0, world);
        permissions.remove(assignment.key());
    }

    public boolean cleanupExpired(long nowMillis) {
        int before = permissions.size();
        permissions.entrySet().removeIf(entry -> entry.getValue().isExpired(nowMillis));
        // Reports whether anything was removed by comparing map sizes.
        return before != permissions.size();
    }

    private int sanitizeWeight(int value) {
        return Math.max(MIN_WEIGHT, Math.min(MAX_WEIGHT, value));
    }
}
