/*
 * Names where a template's blocks come from, with a lenient parser for configuration text.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import java.util.Locale;
import java.util.logging.Logger;

public enum TemplateSource {
    VANILLA,
    COPIED,
    MIXED;

    public static TemplateSource parse(String raw, TemplateSource fallback, Logger logger, String path) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        // Trims, turns hyphens into underscores and upper-cases in the root locale, so " mixed "
        // matches MIXED; blank text gives the fallback silently, unknown text gives it with a
        // warning naming the path.
        try {
            return TemplateSource.valueOf(raw.trim().replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid template source for " + path + ": " + raw + ". Using " + fallback + ".");
            return fallback;
        }
    }
}
