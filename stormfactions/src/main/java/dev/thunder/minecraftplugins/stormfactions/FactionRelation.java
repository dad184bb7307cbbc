package dev.thunder.minecraftplugins.stormfactions;

import java.util.Locale;
import java.util.Optional;

public enum FactionRelation {
    ALLY,
    TRUCE,
    NEUTRAL,
    ENEMY;

    // Accepts any case and surrounding spaces; null, blank or unknown names give empty.
    public static Optional<FactionRelation> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(FactionRelation.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
