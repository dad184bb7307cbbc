/*
 * Lists the policies a mayor can set, each with a key, a display name and a fixed list of allowed
 * values. normalizeValue and parse accept loose input by trimming, lowercasing and turning
 * underscores and spaces into hyphens before comparing.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public enum MayorPolicy {
    GROWTH_FOCUS("growth-focus", "Growth focus", List.of(
            "balanced", "housing", "jobs", "roads", "repairs"
    )),
    SECURITY_FOCUS("security-focus", "Security focus", List.of(
            "balanced", "patrols", "guards", "bounties", "repairs"
    )),
    DIPLOMACY_STANCE("diplomacy-stance", "Diplomacy stance", List.of(
            "balanced", "peaceful", "assertive", "isolationist"
    )),
    EVENT_PRIORITY("event-priority", "Event priority", List.of(
            "balanced", "supply-drive", "defense-alert", "trade-caravan",
            "peace-talks", "festival", "sabotage-investigation"
    ));

    private final String key;
    private final String displayName;
    private final List<String> allowedValues;

    MayorPolicy(final String key, final String displayName, final List<String> allowedValues) {
        this.key = key;
        this.displayName = displayName;
        this.allowedValues = allowedValues;
    }

    public String key() {
        return key;
    }

    public String displayName() {
        return displayName;
    }

    public List<String> allowedValues() {
        return allowedValues;
    }

    public String defaultValue() {
        // The first listed value is the default, which is "balanced" for every policy, so
        // "balanced" must stay first if the lists change.
        return allowedValues.getFirst();
    }

    public Optional<String> normalizeValue(final String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // For example, " Peace_Talks " becomes "peace-talks", which EVENT_PRIORITY allows. A value
        // not in this policy's list yields empty.
        final String normalized = raw.trim()
                .toLowerCase(Locale.ROOT)
                .replace('_', '-')
                .replace(' ', '-');
        return allowedValues.contains(normalized) ? Optional.of(normalized) : Optional.empty();
    }

    public static Optional<MayorPolicy> parse(final String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        final String normalized = raw.trim()
                .toLowerCase(Locale.ROOT)
                .replace('_', '-')
                .replace(' ', '-');
        for (final MayorPolicy policy : values()) {
            // A match on either the key or the hyphenated enum name counts, so "security focus"
            // and "SECURITY_FOCUS" both normalize to "security-focus" and give SECURITY_FOCUS.
            if (policy.key.equals(normalized)
                    || policy.name().toLowerCase(Locale.ROOT).replace('_', '-').equals(normalized)) {
                return Optional.of(policy);
            }
        }
        return Optional.empty();
    }
}
