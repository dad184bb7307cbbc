/*
 * Holds one permission grant or denial with an optional expiry (0 means permanent) and an optional
 * world (blank means global). Node and world are trimmed and lower-cased on construction, so other
 * code can compare them with plain equals.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

public record PermissionAssignment(String permission, boolean value, long expiresAtMillis, String world) {
    public PermissionAssignment {
        permission = PermissionNode.normalize(permission);
        world = normalizeWorld(world);
        // Checked after normalization, so null or whitespace-only nodes throw.
        if (permission.isBlank()) {
            throw new IllegalArgumentException("Permission cannot be blank.");
        }
        if (expiresAtMillis < 0) {
            expiresAtMillis = 0;
        }
    }

    public static PermissionAssignment permanent(String permission, boolean value) {
        return new PermissionAssignment(permission, value, 0, "");
    }

    public static PermissionAssignment of(
            String permission,
            boolean value,
            long expiresAtMillis,
            String world
    ) {
        return new PermissionAssignment(permission, value, expiresAtMillis, world);
    }

    public boolean isExpired(long nowMillis) {
        return expiresAtMillis > 0 && expiresAtMillis <= nowMillis;
    }

    public boolean appliesInWorld(String targetWorld) {
        // A global assignment applies in every world; a world-specific one applies only where the
        // normalized names match.
        return world.isBlank() || world.equals(normalizeWorld(targetWorld));
    }

    public Optional<Instant> expiryInstant() {
        return expiresAtMillis <= 0 ? Optional.empty() : Optional.of(Instant.ofEpochMilli(expiresAtMillis));
    }

    public String key() {
        // Gives "fly.use" for a global assignment and "fly.use world:nether" for one bound to a
        // world, so the two are separate map entries.
        return world.isBlank() ? permission : permission + " world:" + world;
    }

    public int worldSpecificity(String currentWorld) {
        // Returns 1 only for a world-specific assignment in its own world. In the calculator this
        // lets it beat an otherwise equal global assignment.
        return !world.isBlank() && world.equals(normalizeWorld(currentWorld)) ? 1 : 0;
    }

    public String describe() {
        StringBuilder builder = new StringBuilder(permission).append('=').append(value);
        if (!world.isBlank()) {
            builder.append(" world:").append(world);
        }
        if (expiresAtMillis > 0) {
            builder.append(" until:").append(Instant.ofEpochMilli(expiresAtMillis));
        }
        return builder.toString();
    }

    public static String normalizeWorld(String world) {
        return world == null ? "" : world.trim().toLowerCase(Locale.ROOT);
    }
}
