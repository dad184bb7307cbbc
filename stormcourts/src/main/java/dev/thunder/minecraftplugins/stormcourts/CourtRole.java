package dev.thunder.minecraftplugins.stormcourts;

import java.util.Locale;
import java.util.Optional;

/** The court duties a player can opt in to. */
public enum CourtRole {
    JUDGE,
    JUROR,
    PROSECUTOR,
    DEFENCE;

    /** Accepts the tab words (judge, juror, prosecutor, defence) and the stored name, in any case. */
    public static Optional<CourtRole> parse(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String key = raw.trim().toUpperCase(Locale.ROOT);
        for (CourtRole role : values()) {
            if (role.name().equals(key)) {
                return Optional.of(role);
            }
        }
        return Optional.empty();
    }
}
