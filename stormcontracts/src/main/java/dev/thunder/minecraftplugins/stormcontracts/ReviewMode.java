package dev.thunder.minecraftplugins.stormcontracts;

import java.util.Locale;
import java.util.Optional;

/**
 * AUTO pays on submit; CREATOR holds the claim for the contract's creator to approve or reject.
 */
public enum ReviewMode {
    AUTO,
    CREATOR;

    public static Optional<ReviewMode> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        for (ReviewMode mode : values()) {
            if (mode.name().equals(normalized)) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }
}
