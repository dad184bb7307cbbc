/*
 * Patrol modes an NPC can be in; parse accepts a stored name in any case, with surrounding spaces.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.Locale;
import java.util.Optional;

enum PatrolMode {
    NONE,
    LINEAR,
    RADIUS;

    /**
     * Reads the stored name; null or unknown text is empty.
     */
    static Optional<PatrolMode> parse(String text) {
        if (text == null) {
            return Optional.empty();
        }
        // Locale.ROOT keeps upper-casing the same on any server locale.
        String normalized = text.trim().toUpperCase(Locale.ROOT);
        for (PatrolMode mode : values()) {
            if (mode.name().equals(normalized)) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }
}
