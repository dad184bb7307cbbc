/*
 * Records a user's membership in a group by normalized name, with an optional expiry in epoch
 * milliseconds where 0 means permanent.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.time.Instant;
import java.util.Optional;

public record GroupMembership(String groupName, long expiresAtMillis) {
    public GroupMembership {
        groupName = ThunderPermsSettings.normalizeName(groupName);
        if (groupName.isBlank()) {
            throw new IllegalArgumentException("Group name cannot be blank.");
        }
        if (expiresAtMillis < 0) {
            // A negative expiry is clamped to 0 and so becomes permanent.
            expiresAtMillis = 0;
        }
    }

    public static GroupMembership permanent(String groupName) {
        return new GroupMembership(groupName, 0);
    }

    public boolean isExpired(long nowMillis) {
        // An expiry equal to nowMillis already counts as expired.
        return expiresAtMillis > 0 && expiresAtMillis <= nowMillis;
    }

    public Optional<Instant> expiryInstant() {
        return expiresAtMillis <= 0 ? Optional.empty() : Optional.of(Instant.ofEpochMilli(expiresAtMillis));
    }

    public String describe() {
        if (expiresAtMillis <= 0) {
            return groupName;
        }
        // The expiry prints as an ISO-8601 UTC instant.
        return groupName + " until:" + Instant.ofEpochMilli(expiresAtMillis);
    }
}
