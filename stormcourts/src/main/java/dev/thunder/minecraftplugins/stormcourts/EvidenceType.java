package dev.thunder.minecraftplugins.stormcourts;

import java.util.Optional;

/**
 * Evidence source categories.
 */
enum EvidenceType {
    /** Written account. */
    STATEMENT,
    /** Attached BlockLedger case data. */
    BLOCK_LEDGER_CASE,
    /** Attached BlockLedger entry data. */
    BLOCK_LEDGER_ENTRY,
    /** Attached CoreProtect lookup data. */
    CORE_PROTECT_LOOKUP;

    /**
     * Parses an evidence type.
     *
     * @param raw raw value
     * @return evidence type when recognized
     */
    static Optional<EvidenceType> parse(String raw) {
        // Matching rules, including null handling, are left to CourtEnumParser; this enum adds
        // none of its own.
        return CourtEnumParser.parseOptional(EvidenceType.class, raw);
    }
}
