/*
 * Builds chat messages from ampersand colour-coded text: placeholders in a template are replaced,
 * the configured prefix is put in front, and the whole string is parsed into an Adventure
 * component for the sender.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

final class PrankMessages {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private PrankMessages() {}

    static void send(CommandSender sender, PrankSettings settings, String template) {
        send(sender, settings, template, Map.of());
    }

    static void send(CommandSender sender, PrankSettings settings, String template, Map<String, String> placeholders) {
        // Only the template goes through placeholder replacement; the prefix is joined afterwards
        // and parsed together with it, so its colour codes carry into the message.
        sender.sendMessage(component(settings.messages().prefix() + apply(template, placeholders)));
    }

    static Component component(String legacyText) {
        return LEGACY.deserialize(legacyText);
    }

    /**
     * Replaces each literal "{key}" with its value, one entry at a time in map iteration order,
     * leaving unknown placeholders unchanged; "{victim} got pranked" with victim=Steve becomes
     * "Steve got pranked".
     */
    static String apply(String template, Map<String, String> placeholders) {
        String text = template;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return text;
    }
}
