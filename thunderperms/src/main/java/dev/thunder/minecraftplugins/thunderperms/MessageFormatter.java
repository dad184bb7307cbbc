/*
 * Builds chat components by prepending the configured prefix, replacing each {key} with its value,
 * and reading & color codes with Adventure's legacy serializer.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageFormatter {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private MessageFormatter() {
    }

    public static Component message(ThunderPermsSettings settings, String template) {
        return message(settings, template, Map.of());
    }

    public static Component message(ThunderPermsSettings settings, String template, Map<String, String> placeholders) {
        // The prefix is added before replacement, so placeholders inside it are filled too. A null
        // template gives only the prefix.
        String resolved = settings.messages().prefix() + (template == null ? "" : template);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            resolved = resolved.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        // Color codes inside placeholder values are parsed as well, because deserialization
        // happens after replacement.
        return LEGACY.deserialize(resolved);
    }
}
