/*
 * Immutable set of query criteria for a transaction listing. The compact constructor normalises
 * every input: limit is clamped to 1–100, page to at least 1, and null text becomes trimmed empty
 * strings.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.Locale;

public record TransactionFilter(
        int limit,
        int page,
        String playerRef,
        String bankRef,
        TransactionType type,
        Boolean success,
        String reasonContains
) {

    public TransactionFilter {
        // A limit of 0 becomes 1 and a limit of 250 becomes 100.
        limit = Math.max(1, Math.min(100, limit));
        page = Math.max(1, page);
        playerRef = safe(playerRef);
        bankRef = safe(bankRef);
        // The search text is lower-cased with the root locale, so the stored value does not depend
        // on the server's default locale.
        reasonContains = safe(reasonContains).toLowerCase(Locale.ROOT);
    }

    public static TransactionFilter recent(int limit) {
        return new TransactionFilter(limit, 1, "", "", null, null, "");
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
