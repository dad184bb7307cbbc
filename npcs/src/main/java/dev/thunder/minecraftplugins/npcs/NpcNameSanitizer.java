/*
 * Turns a requested name into a short profile name of letters, digits and underscores, with a
 * UUID-based fallback, and fills display-name templates with a UUID fragment.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.Locale;
import java.util.UUID;

/**
 * Builds sanitized profile names and default display names for NPCs.
 */
public final class NpcNameSanitizer {
    public String profileName(String requestedName, int maxLength, UUID uuid) {
        String fallback = "NPC_" + uuid.toString().substring(0, 8);
        String source = requestedName == null || requestedName.isBlank() ? fallback : requestedName;
        StringBuilder sanitized = new StringBuilder();
        // Stops once maxLength characters are kept; other punctuation is dropped, so "a-b c!"
        // becomes "a_b_c".
        for (int index = 0; index < source.length() && sanitized.length() < maxLength; index++) {
            char character = source.charAt(index);
            if (Character.isLetterOrDigit(character) || character == '_') {
                sanitized.append(character);
            } else if (Character.isWhitespace(character) || character == '-') {
                sanitized.append('_');
            }
        }
        // Collapses runs of underscores and trims one at each end; if fewer than three characters
        // remain, the UUID fallback below is used.
        String result = sanitized.toString().replaceAll("_+", "_").replaceAll("^_|_$", "");
        if (result.length() >= 3) {
            return result;
        }
        String compactId = uuid.toString().replace("-", "").toUpperCase(Locale.ROOT);
        // Caps the result at 16 characters even when maxLength is larger.
        return ("NPC_" + compactId).substring(0, Math.min(maxLength, 16));
    }

    public String requestedOrDefault(String requestedName, String defaultName, UUID uuid) {
        String base = requestedName == null || requestedName.isBlank() ? defaultName : requestedName.strip();
        return base.replace("{random}", uuid.toString().substring(0, 6));
    }
}
