/*
 * Builds bank names for villages and holds a fixed owner UUID, made name-based from a constant
 * string so that it is the same on every run.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

final class VillageBankNames {
    static final UUID OWNER_ID = UUID.nameUUIDFromBytes("villagepolitics:bank-owner".getBytes(StandardCharsets.UTF_8));

    private static final int MAX_BANK_NAME_LENGTH = 32;

    private VillageBankNames() {
    }

    static String bankName(String villageId) {
        // Example: "Old Town!" lowercases to "old town!", each run of other characters becomes "_"
        // to give "old_town_", and trimEdges then leaves "old_town".
        String safe = villageId == null ? "village" : villageId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("_+", "_");
        safe = trimEdges(safe);
        if (safe.isBlank()) {
            safe = "village";
        }
        // The suffix hashes the raw id, so ids that sanitize alike still usually differ; a null id
        // hashes "" to 0, giving "vp_village_0".
        String suffix = "_" + Integer.toUnsignedString((villageId == null ? "" : villageId).hashCode(), 36);
        // An unsigned int in base 36 has at most 7 digits, so available is at least 21 and the
        // name never exceeds 32 characters.
        int available = Math.max(1, MAX_BANK_NAME_LENGTH - "vp_".length() - suffix.length());
        if (safe.length() > available) {
            safe = safe.substring(0, available);
        }
        // Trimming again drops an underscore left at the cut point.
        return "vp_" + trimEdges(safe) + suffix;
    }

    private static String trimEdges(String value) {
        String result = value;
        while (result.startsWith("_")) {
            result = result.substring(1);
        }
        while (result.endsWith("_")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
