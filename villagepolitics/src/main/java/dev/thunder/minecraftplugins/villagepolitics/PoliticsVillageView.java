/*
 * Immutable record of a village's location, stats, treasury, flags and mayor fields, built by
 * PoliticsVillageState.view().
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.UUID;

public record PoliticsVillageView(
        String id,
        String name,
        String worldName,
        int centerX,
        int centerY,
        int centerZ,
        int radius,
        int verticalRadius,
        int influence,
        int security,
        int wealth,
        int unrest,
        int wariness,
        long treasuryMinor,
        String bankName,
        boolean rentalsEnabled,
        boolean paused,
        boolean memoryPaused,
        long lastSeenMillis,
        UUID mayorId,
        String mayorName,
        long mayorTermStartMillis,
        long mayorTermEndMillis,
        String notice
) {
    /**
     * Replaces a null bank name, mayor name or notice with an empty string before the fields are
     * assigned; mayorId stays nullable.
     */
    public PoliticsVillageView {
        bankName = bankName == null ? "" : bankName;
        mayorName = mayorName == null ? "" : mayorName;
        notice = notice == null ? "" : notice;
    }
}
