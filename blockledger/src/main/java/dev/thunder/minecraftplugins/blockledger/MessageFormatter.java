/*
 * Turns a configured template into a chat component. The configured prefix goes first, each {key}
 * placeholder is replaced by plain text substitution, and the combined string is then parsed as
 * legacy text with '&' colour codes.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Message templates: the prefix, then the template with each {key} replaced, read with '&' colour
 * codes.
 */
public final class MessageFormatter {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private MessageFormatter() {
    }

    public static Component message(BlockLedgerSettings settings, String template) {
        return message(settings, template, Map.of());
    }

    public static Component message(BlockLedgerSettings settings, String template, Map<String, String> placeholders) {
        // A null template yields the prefix alone, and substitution runs over the prefix as well.
        String resolved = settings.messages().prefix() + (template == null ? "" : template);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            resolved = resolved.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return LEGACY.deserialize(resolved);
    }
}
