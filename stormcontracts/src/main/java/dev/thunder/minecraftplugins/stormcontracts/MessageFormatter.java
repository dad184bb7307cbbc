/*
 * Builds one-color Adventure text components for replies: gray for information, green for success
 * and red for errors. Every caller gets the same styling from one place.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Command replies: information in gray, success in green, errors in red.
 */
final class MessageFormatter {
    private MessageFormatter() {
    }

    static Component info(String text) {
        return Component.text(text, NamedTextColor.GRAY);
    }

    static Component success(String text) {
        return Component.text(text, NamedTextColor.GREEN);
    }

    static Component error(String text) {
        return Component.text(text, NamedTextColor.RED);
    }
}
