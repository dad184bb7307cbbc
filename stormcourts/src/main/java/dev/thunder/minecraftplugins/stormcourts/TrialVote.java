/*
 * Jury verdict choices; parse delegates raw text to the shared enum parser and returns an
 * Optional.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.Optional;

enum TrialVote {
    GUILTY,
    NOT_GUILTY;

    static Optional<TrialVote> parse(String raw) {
        return CourtEnumParser.parseOptional(TrialVote.class, raw);
    }
}
