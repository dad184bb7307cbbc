/*
 * Defines the election phases and reads them back from text. parse trims the input and matches a
 * constant name in any case, so " voting " gives VOTING, while null, blank or unknown text gives
 * an empty Optional.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Optional;

/**
 * Stored by name(). NOMINATION and VOTING are the active phases.
 */
public enum ElectionPhase {
    NOMINATION,
    VOTING,
    COMPLETED,
    CANCELLED;

    public boolean active() {
        return this == NOMINATION || this == VOTING;
    }

    public static Optional<ElectionPhase> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        for (ElectionPhase phase : values()) {
            if (phase.name().equalsIgnoreCase(raw.trim())) {
                return Optional.of(phase);
            }
        }
        return Optional.empty();
    }
}
