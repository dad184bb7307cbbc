/*
 * Turns a mayor's stance text into one of three constants, each carrying a command key and a
 * display name. Null, blank or unmatched text gives an empty Optional.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Locale;
import java.util.Optional;

/**
 * A village's stance towards another village, set by its mayor. Stored by name().
 */
public enum VillageTrustStance {
    TRUSTED("trusted", "Trusted"),
    NEUTRAL("neutral", "Neutral"),
    AVOIDED("avoided", "Avoided");

    private final String key;
    private final String displayName;

    VillageTrustStance(final String key, final String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String key() {
        return key;
    }

    public String displayName() {
        return displayName;
    }

    public static Optional<VillageTrustStance> parse(final String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // Only trimming and lowercasing happen here, so " Trusted " matches but "un-trusted" does
        // not. The name check finds the same stance as the key check, because each key is its
        // constant name lowercased.
        final String normalized = raw.trim().toLowerCase(Locale.ROOT);
        for (final VillageTrustStance stance : values()) {
            if (stance.key.equals(normalized) || stance.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return Optional.of(stance);
            }
        }
        return Optional.empty();
    }
}
