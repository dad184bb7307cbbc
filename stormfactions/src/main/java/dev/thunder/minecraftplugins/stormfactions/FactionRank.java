/*
 * Ordered faction ranks, each with a numeric power used for comparisons and a display label. It
 * also provides one-step promotion and demotion, and lenient parsing from text.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.Locale;
import java.util.Optional;

public enum FactionRank {
    LEADER(4, "Leader"),
    CO_LEADER(3, "Co-Leader"),
    OFFICER(2, "Officer"),
    MEMBER(1, "Member"),
    RECRUIT(0, "Recruit");

    private final int power;
    private final String displayName;

    FactionRank(int power, String displayName) {
        this.power = power;
        this.displayName = displayName;
    }

    public int power() {
        return power;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Inclusive comparison: OFFICER.atLeast(OFFICER) is true, while OFFICER.outranks(OFFICER) is
     * false.
     */
    public boolean atLeast(FactionRank other) {
        return power >= other.power;
    }

    public boolean outranks(FactionRank other) {
        return power > other.power;
    }

    /**
     * Promotion stops at CO_LEADER. A lower rank never promotes into LEADER, and LEADER and
     * CO_LEADER map to themselves.
     */
    public FactionRank promoted() {
        return switch (this) {
            case LEADER -> LEADER;
            case CO_LEADER -> CO_LEADER;
            case OFFICER -> CO_LEADER;
            case MEMBER -> OFFICER;
            case RECRUIT -> MEMBER;
        };
    }

    /**
     * LEADER is never demoted and RECRUIT is the floor; both return themselves.
     */
    public FactionRank demoted() {
        return switch (this) {
            case LEADER -> LEADER;
            case CO_LEADER -> OFFICER;
            case OFFICER -> MEMBER;
            case MEMBER -> RECRUIT;
            case RECRUIT -> RECRUIT;
        };
    }

    public static Optional<FactionRank> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            // Trims, turns hyphens into underscores and uppercases, so " co-leader " parses to
            // CO_LEADER. An unknown name gives empty instead of throwing.
            return Optional.of(FactionRank.valueOf(raw.trim().replace('-', '_').toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
