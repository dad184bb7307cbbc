/*
 * Normalizes permission nodes and scores how closely an assigned node covers a requested one, for
 * use by the calculator. Higher scores mean more specific matches; -1 means no match.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.Locale;

public final class PermissionNode {
    private PermissionNode() {
    }

    public static String normalize(String permission) {
        return permission == null ? "" : permission.trim().toLowerCase(Locale.ROOT);
    }

    public static int matchSpecificity(String assignedNode, String requestedPermission) {
        String assigned = normalize(assignedNode);
        String requested = normalize(requestedPermission);

        if (assigned.isBlank() || requested.isBlank()) {
            return -1;
        }
        if (assigned.equals(requested)) {
            // An exact match scores above any wildcard: "a.b.c" gives 10_003.
            return 10_000 + segmentCount(requested);
        }
        if (assigned.equals("*")) {
            return 0;
        }
        if (assigned.endsWith(".*")) {
            String prefix = assigned.substring(0, assigned.length() - 2);
            // "a.b.*" covers "a.b" itself and anything under it, scoring 2. "a.bc" does not match,
            // because a dot must follow the prefix.
            if (requested.equals(prefix) || requested.startsWith(prefix + ".")) {
                return segmentCount(prefix);
            }
        }
        return -1;
    }

    /**
     * Counts dots plus one, so "a.b" gives 2.
     */
    private static int segmentCount(String value) {
        if (value.isBlank()) {
            return 0;
        }
        int count = 1;
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) == '.') {
                count++;
            }
        }
        return count;
    }
}
