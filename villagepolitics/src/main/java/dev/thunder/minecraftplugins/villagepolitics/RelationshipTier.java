/*
 * Divides a relationship score into six named bands from WAR to ALLY, each with a display name, an
 * inclusive score range and a default score inside that range. fromScore maps a number to its
 * band, and parse maps text to a tier.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Locale;
import java.util.Optional;

public enum RelationshipTier {
    WAR("War", -100, -61, -80),
    RIVAL("Rival", -60, -31, -45),
    TENSE("Tense", -30, -1, -15),
    NEUTRAL("Neutral", 0, 20, 0),
    FRIENDLY("Friendly", 21, 60, 40),
    ALLY("Ally", 61, 100, 80);

    private final String displayName;
    private final int minimumScore;
    private final int maximumScore;
    private final int defaultScore;

    RelationshipTier(String displayName, int minimumScore, int maximumScore, int defaultScore) {
        this.displayName = displayName;
        this.minimumScore = minimumScore;
        this.maximumScore = maximumScore;
        this.defaultScore = defaultScore;
    }

    public String displayName() {
        return displayName;
    }

    public int minimumScore() {
        return minimumScore;
    }

    public int maximumScore() {
        return maximumScore;
    }

    public int defaultScore() {
        return defaultScore;
    }

    /**
     * The ranges run from -100 to 100 with no gaps, so the loop finds a band for any score in that
     * span: -61 is WAR and -60 is RIVAL. Only out-of-range scores reach the last line, where -150
     * gives WAR and 150 gives ALLY.
     */
    public static RelationshipTier fromScore(int score) {
        for (RelationshipTier tier : values()) {
            if (score >= tier.minimumScore && score <= tier.maximumScore) {
                return tier;
            }
        }
        return score < WAR.minimumScore ? WAR : ALLY;
    }

    public static Optional<RelationshipTier> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // Matches the enum name or the display name after normalization, so "ally" and "ALLY" both
        // work; null or blank input gives empty.
        String normalized = normalize(raw);
        for (RelationshipTier value : values()) {
            if (normalize(value.name()).equals(normalized) || normalize(value.displayName).equals(normalized)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    private static String normalize(String raw) {
        return raw.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }
}
