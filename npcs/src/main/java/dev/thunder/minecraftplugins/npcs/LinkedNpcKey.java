/*
 * Pairs a UUID with a namespace that is trimmed, lowercased, and empty when null.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.Locale;
import java.util.UUID;

public record LinkedNpcKey(String namespace, UUID key) {
    public LinkedNpcKey {
        namespace = namespace == null ? "" : namespace.trim().toLowerCase(Locale.ROOT);
    }
}
