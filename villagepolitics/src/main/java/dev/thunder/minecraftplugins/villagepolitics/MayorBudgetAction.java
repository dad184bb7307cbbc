/*
 * Names the seven things a mayor can spend the village bank on, each with a command key and a
 * display name. parse turns user text into one of them, or into an empty Optional for null, blank
 * or unmatched text.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.Locale;
import java.util.Optional;

/**
 * What a mayor can spend the village bank on: the key is what /mayor budget takes.
 */
public enum MayorBudgetAction {
    IMPROVE_SECURITY("improve-security", "Improve security"),
    IMPROVE_WEALTH("improve-wealth", "Improve wealth"),
    BOOST_INFLUENCE("boost-influence", "Boost influence"),
    REDUCE_UNREST("reduce-unrest", "Reduce unrest"),
    REDUCE_WARINESS("reduce-wariness", "Reduce wariness"),
    SPONSOR_EVENT("sponsor-event", "Sponsor event"),
    SPONSOR_CONTRACT("sponsor-contract", "Sponsor contract");

    private final String key;
    private final String displayName;

    MayorBudgetAction(final String key, final String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String key() {
        return key;
    }

    public String displayName() {
        return displayName;
    }

    public static Optional<MayorBudgetAction> parse(final String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // Lowercases the text and turns underscores and spaces into dashes, so "Improve Security",
        // "IMPROVE_SECURITY" and "improve-security" all become "improve-security". Locale.ROOT
        // keeps the lowercasing the same whatever the server's default locale is.
        final String normalized = raw.trim()
                .toLowerCase(Locale.ROOT)
                .replace('_', '-')
                .replace(' ', '-');
        for (final MayorBudgetAction action : values()) {
            // The second test matches the constant name in the same dashed form. Every key here
            // already equals that form, so it finds the same action as the key test.
            if (action.key.equals(normalized)
                    || action.name().toLowerCase(Locale.ROOT).replace('_', '-').equals(normalized)) {
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }
}
