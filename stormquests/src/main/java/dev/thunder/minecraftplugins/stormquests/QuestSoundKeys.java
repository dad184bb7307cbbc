package dev.thunder.minecraftplugins.stormquests;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;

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
     * Converts a Sound constant's name, "ENTITY_PLAYER_LEVELUP", to its key,
     * "minecraft:entity.player.levelup". A value with a namespace or dots keeps its underscores
     * and namespace.
     */
    private static String normalize(String raw) {
        String value = raw.trim();
        if (!value.contains(":") && !value.contains(".")) {
            try {
                return ((Sound) Sound.class.getField(value.toUpperCase(Locale.ROOT)).get(null)).getKey().asString();
            } catch (ReflectiveOperationException | IllegalStateException | ExceptionInInitializerError ignored) {
                // Not a Sound constant's name, or the registry is unavailable: converted below.
            }
        }
        value = value.toLowerCase(Locale.ROOT).replace('-', '.');
        return value.contains(":") ? value : "minecraft:" + value;
    }
}
