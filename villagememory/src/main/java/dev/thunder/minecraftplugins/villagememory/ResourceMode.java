/*
 * Resource modes read from configuration, with lowercase keys from key().
 */
package dev.thunder.minecraftplugins.villagememory;

import java.util.Locale;
import java.util.logging.Logger;

public enum ResourceMode {
    INFINITE,
    PARTIAL,
    PLAYER;

    /**
     * Trims, uppercases and turns '-' into '_', so ' Partial ' matches PARTIAL; null or unknown
     * values log a warning naming the path and return the fallback.
     */
    public static ResourceMode parse(String rawValue, ResourceMode fallback, Logger logger, String path) {
        String normalized = rawValue == null ? "" : rawValue.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid " + path + " value '" + rawValue + "'. Using "
                    + fallback.name().toLowerCase(Locale.ROOT) + ".");
            return fallback;
        }
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
