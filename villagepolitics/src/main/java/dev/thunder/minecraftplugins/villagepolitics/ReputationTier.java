/*
 * Divides a reputation score into six named bands from ENEMY to HERO, each with a display name and
 * an inclusive score range. fromScore converts a number to a tier and parse converts text.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Locale;
import java.util.Optional;

public enum ReputationTier {
    ENEMY("Enemy", -100, -61),
    HOSTILE("Hostile", -60, -31),
    SUSPICIOUS("Suspicious", -30, -1),
    NEUTRAL("Neutral", 0, 24),
    TRUSTED("Trusted", 25, 74),
    HERO("Hero", 75, 100);

    private final String displayName;
    private final int minimumScore;
    private final int maximumScore;

    ReputationTier(String displayName, int minimumScore, int maximumScore) {
        this.displayName = displayName;
        this.minimumScore = minimumScore;
        this.maximumScore = maximumScore;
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

    /**
     * The bands cover -100..100 without gaps, so 24 is NEUTRAL and 25 is TRUSTED. Scores below
     * -100 give ENEMY and anything above 100 gives HERO.
     */
    public static ReputationTier fromScore(int score) {
        for (ReputationTier tier : values()) {
            if (score >= tier.minimumScore && score <= tier.maximumScore) {
                return tier;
            }
        }
        return score < ENEMY.minimumScore ? ENEMY : HERO;
    }

    public static Optional<ReputationTier> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // Compares the normalized text against the constant name and the display name, so "Hero"
        // and "hero" both match HERO. Null, blank or unknown input yields an empty Optional.
        String normalized = normalize(raw);
        for (ReputationTier value : values()) {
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
