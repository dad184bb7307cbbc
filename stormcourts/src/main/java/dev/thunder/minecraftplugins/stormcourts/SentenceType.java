/*
 * Lists the kinds of penalty a sentence can carry; parse turns loose user text into one of them.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.Locale;
import java.util.Optional;

enum SentenceType {
    JAIL,
    FINE,
    RESTITUTION,
    MUTE,
    FREEZE,
    PERMISSION_RESTRICTION,
    COMMUNITY_SERVICE,
    INVENTORY_SEIZURE,
    REPUTATION,
    EXILE,
    BAN;

    static Optional<SentenceType> parse(String raw) {
        // Null becomes "", then the text is trimmed, upper-cased in the root locale and has dashes
        // turned into underscores, so "community-service" gives COMMUNITY_SERVICE. The short
        // aliases listed are matched before falling back to CourtEnumParser.
        String normalized = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        return switch (normalized) {
            case "PERM", "PERMISSION" -> Optional.of(PERMISSION_RESTRICTION);
            case "SERVICE", "COMMUNITY" -> Optional.of(COMMUNITY_SERVICE);
            case "SEIZE", "SEIZURE", "INVENTORY" -> Optional.of(INVENTORY_SEIZURE);
            default -> CourtEnumParser.parseOptional(SentenceType.class, normalized);
        };
    }
}
