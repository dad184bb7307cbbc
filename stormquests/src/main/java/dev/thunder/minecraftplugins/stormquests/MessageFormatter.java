package dev.thunder.minecraftplugins.stormquests;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class MessageFormatter {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private MessageFormatter() {
    }

    /**
     * Turns '&' colour codes into a component. Null text is treated as an empty message.
     */
    static Component component(String text) {
        return LEGACY.deserialize(text == null ? "" : text);
    }
}
