/*
 * Adds the configured prefix and turns & codes into section-sign codes: & followed by 0-9, a-f,
 * k-o or r in either case is replaced, so "&aHi" gives "§aHi" while "&zHi" stays; null text gives
 * an empty string.
 */
package dev.thunder.minecraftplugins.commandfoundry;

/**
 * Turns the plugin's &amp;-coded texts into legacy section-sign text.
 */
final class MessageFormatter {
    private MessageFormatter() {
    }

    static String message(CommandFoundrySettings settings, String text) {
        return colour(settings.messages().prefix() + (text == null ? "" : text));
    }

    static String colour(String text) {
        return text == null ? "" : text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }
}
