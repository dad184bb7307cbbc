/*
 * Config-driven choice between REMOVE and ALLOW, read from text with lenient spelling.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Locale;
import java.util.logging.Logger;

public enum SupportDropPolicy {
    REMOVE,
    ALLOW;

    /**
     * Trims, turns hyphens into underscores and upper-cases, so " allow " becomes ALLOW. Blank
     * input returns fallback silently; unknown text logs the path and the raw value.
     */
    public static SupportDropPolicy parse(String raw, SupportDropPolicy fallback, Logger logger, String path) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return SupportDropPolicy.valueOf(raw.trim().replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid support drop policy for " + path + ": " + raw
                    + ". Using " + fallback + ".");
            return fallback;
        }
    }
}
