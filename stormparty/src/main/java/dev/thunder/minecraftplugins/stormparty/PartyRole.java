/*
 * Ranks party roles by a numeric power from LEADER at 3 down to GUEST at 0, with comparisons,
 * one-step promotion and demotion, and lenient parsing from text.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.util.Locale;
import java.util.Optional;

public enum PartyRole {
    LEADER(3, "Leader"),
    OFFICER(2, "Officer"),
    MEMBER(1, "Member"),
    GUEST(0, "Guest");

    private final int power;
    private final String displayName;

    PartyRole(final int power, final String displayName) {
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
     * atLeast is inclusive, so OFFICER.atLeast(OFFICER) is true, while outranks is strict and
     * returns false for equal roles.
     */
    public boolean atLeast(PartyRole other) {
        return power >= other.power;
    }

    public boolean outranks(PartyRole other) {
        return power > other.power;
    }

    /**
     * Promotion stops at OFFICER: MEMBER becomes OFFICER but OFFICER stays OFFICER, so LEADER is
     * never reached this way; demotion likewise leaves LEADER unchanged.
     */
    public PartyRole promoted() {
        return switch (this) {
            case LEADER, OFFICER -> this;
            case MEMBER -> OFFICER;
            case GUEST -> MEMBER;
        };
    }

    public PartyRole demoted() {
        return switch (this) {
            case LEADER, GUEST -> this;
            case OFFICER -> MEMBER;
            case MEMBER -> GUEST;
        };
    }

    public static Optional<PartyRole> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            // Input is trimmed and upper-cased with Locale.ROOT, so " officer " parses to OFFICER;
            // an unknown name returns empty instead of throwing.
            return Optional.of(valueOf(raw.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
