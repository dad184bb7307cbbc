/*
 * Defines four ban severity levels, each with a lowercase key, and maps free-form text to one of
 * them.
 */
package dev.thunder.minecraftplugins.thunderbans;

import java.util.Locale;

enum BanRating {
    MINOR("minor"),
    STANDARD("standard"),
    MAJOR("major"),
    SEVERE("severe");

    private final String key;

    BanRating(final String key) {
        this.key = key;
    }

    String key() {
        return key;
    }

    /**
     * Null or unrecognised text falls back to STANDARD; for example " High " is trimmed and
     * lowercased to "high", which gives MAJOR.
     */
    static BanRating from(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "minor", "low" -> MINOR;
            case "major", "high" -> MAJOR;
            case "severe", "critical" -> SEVERE;
            default -> STANDARD;
        };
    }
}
