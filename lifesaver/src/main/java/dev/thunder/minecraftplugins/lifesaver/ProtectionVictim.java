/*
 * Pairs a required victim UUID with a display name; a null or blank name becomes "Unknown", and
 * any other name is trimmed.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.UUID;

public record ProtectionVictim(UUID id, String name) {
    public ProtectionVictim {
        if (id == null) throw new IllegalArgumentException("A protection victim requires a UUID.");
        name = cleanName(name);
    }

    private static String cleanName(String rawName) {
        return rawName == null || rawName.isBlank() ? "Unknown" : rawName.trim();
    }
}
