package dev.thunder.minecraftplugins.stormquests;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

final class QuestSoundKeys {
    private QuestSoundKeys() {
    }

    /**
     * Returns a namespaced sound key only when it parses and, if the registry is reachable, names
     * a registered sound.
     */
    static Optional<String> playableSoundKey(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        String normalized = normalize(raw);
        try {
            NamespacedKey key = NamespacedKey.fromString(normalized);
            if (key == null) return Optional.empty();
            try {
                if (Registry.SOUNDS.get(key) == null) return Optional.empty();
            } catch (IllegalStateException | ExceptionInInitializerError ignored) {
                // Registry unavailable: accept the key without checking it.
            }
            return Optional.of(key.asString());
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Converts "ENTITY_PLAYER_LEVELUP" to "minecraft:entity.player.levelup". A value with a
     * namespace keeps it.
     */
    private static String normalize(String raw) {
        String value = raw.trim().toLowerCase(Locale.ROOT)
                .replace('_', '.')
                .replace('-', '.');
        return value.contains(":") ? value : "minecraft:" + value;
    }
}
