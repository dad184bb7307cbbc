package dev.thunder.minecraftplugins.stormmmo;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * Sets whether the listed worlds are the ones excluded or the only ones included.
 */
public enum WorldListMode {
    BLACKLIST,
    WHITELIST;

    /**
     * Trimmed, any case, hyphens for underscores. Null or unknown values log a warning and fall
     * back to BLACKLIST.
     */
    public static WorldListMode parse(String raw, Logger logger) {
        String normalized = raw == null
            ? ""
            : raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return WorldListMode.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid worlds.mode value '" + raw + "'. Using BLACKLIST.");
            return BLACKLIST;
        }
    }
}
