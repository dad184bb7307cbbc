/*
 * Builds chat components from message templates by prepending the configured prefix, substituting
 * {name} placeholders, and parsing ampersand color codes.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageFormatter {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private MessageFormatter() {
    }

    public static Component message(NpcSettings settings, String template) {
        return message(settings, template, Map.of());
    }

    public static Component message(NpcSettings settings, String template, Map<String, String> placeholders) {
        // Placeholders inside the prefix are replaced too, and a null template yields only the
        // prefix.
        String resolved = settings.messages().prefix() + (template == null ? "" : template);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            // Replacement is literal, so {player} mapped to Steve turns &aHi {player} into &aHi
            // Steve.
            resolved = resolved.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return LEGACY.deserialize(resolved);
    }
}
