/*
 * Pairs a required UUID with a display name; a null or blank name becomes "Unknown" and any other
 * name is trimmed.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.UUID;

public record AccoladeParticipant(UUID id, String name) {
    public AccoladeParticipant {
        if (id == null) throw new IllegalArgumentException("An accolade participant requires a UUID.");
        name = cleanName(name);
    }

    private static String cleanName(String rawName) {
        return rawName == null || rawName.isBlank() ? "Unknown" : rawName.trim();
    }
}
