/*
 * Maps scope text to LOCAL or GLOBAL in two ways: lenient parsing for stored values and strict
 * parsing for command input.
 */
package dev.thunder.minecraftplugins.thunderbans;

import java.util.Locale;

enum BanScope {
    LOCAL("local"),
    GLOBAL("global");

    private final String key;

    BanScope(final String key) {
        this.key = key;
    }

    String key() {
        return key;
    }

    static BanScope from(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("global") ? GLOBAL : LOCAL;
    }

    /**
     * Accepts aliases such as "g" or "server" and throws IllegalArgumentException on anything
     * else. By contrast, from treats any text other than "global" as LOCAL.
     */
    static BanScope fromCommand(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "global", "g", "network" -> GLOBAL;
            case "local", "l", "server" -> LOCAL;
            default -> throw new IllegalArgumentException("Use local or global ban scope.");
        };
    }
}
