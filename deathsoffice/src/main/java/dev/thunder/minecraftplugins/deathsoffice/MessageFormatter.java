/*
 * Turns config texts with & colour codes into Adventure components; prefixed puts the configured
 * prefix in front of a message.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class MessageFormatter {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private MessageFormatter() {
    }

    static Component component(String text) {
        // A null text becomes an empty component.
        return LEGACY.deserialize(text == null ? "" : text);
    }

    static Component prefixed(DeathsOfficeSettings settings, String text) {
        // The prefix is joined before parsing, so its colour codes carry into the message unless
        // the prefix ends with a reset such as &r.
        return component(settings.messages().prefix() + text);
    }
}
