/*
 * Chooses between two XP curves from configuration text and computes the XP needed to leave a
 * level.
 */
package dev.thunder.minecraftplugins.stormmmo;

import java.util.Locale;
import java.util.logging.Logger;

public enum ProgressionFormula {
    RETRO,
    STANDARD;

    /**
     * Null input becomes "", which valueOf rejects, so null, empty and unknown values all log a
     * warning and fall back to RETRO.
     */
    public static ProgressionFormula parse(String raw, Logger logger) {
        String normalized = raw == null
            ? ""
            : raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            return ProgressionFormula.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid progression.formula value '" + raw + "'. Using RETRO.");
            return RETRO;
        }
    }

    public double xpForNextLevel(int currentLevel) {
        // Negative levels are treated as 0; at level 10, RETRO gives 1220 and STANDARD gives 150 +
        // 800 + 450 = 1400.
        int level = Math.max(0, currentLevel);
        return switch (this) {
            case RETRO -> 1020.0 + (level * 20.0);
            case STANDARD -> 150.0 + (level * level * 8.0) + (level * 45.0);
        };
    }
}
