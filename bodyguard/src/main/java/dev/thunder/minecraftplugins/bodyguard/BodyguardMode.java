package dev.thunder.minecraftplugins.bodyguard;

import java.util.Locale;
import java.util.Optional;

/**
 * How a guard fights. The name is stored in entity data tags and YAML.
 */
public enum BodyguardMode {
    PASSIVE,
    DEFENSIVE,
    AGGRESSIVE,
    STAY;

    /**
     * Reads "defensive", " Aggressive " and stored names alike; '-' counts as '_'. Null, blank or
     * unknown text gives empty.
     */
    public static Optional<BodyguardMode> parse(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        String normalized = text.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (BodyguardMode mode : values()) {
            if (mode.name().equals(normalized)) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }
}
