/*
 * Turns ledger entries into playback frames in list order: each non-explosion entry becomes its
 * own frame. A run of adjacent explosion entries that match the run's first entry becomes one
 * frame flagged true. Matching uses an explosion_group tag in the semicolon-separated metadata
 * when either entry has one. Otherwise entries must share the same destroyed_by value, fall within
 * one second of both the first and the latest entry, and lie within 16 blocks of the first. Only
 * adjacent entries are joined, so input order decides grouping.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Groups raw ledger mutations into stable playback frames.
 *
 * <p>Consecutive explosion mutations that belong together are merged into a
 * single frame.</p>
 */
final class ReconstructionPlaybackPlanner
{
    /**
     * The time window is checked against both the run's first entry and its latest entry.
     */
    private static final long FALLBACK_EXPLOSION_GROUP_MILLIS = 1_000L;
    /**
     * Kept squared so the 16-block radius can be compared without a square root.
     */
    private static final int FALLBACK_EXPLOSION_GROUP_RADIUS_SQUARED = 16 * 16;

    private ReconstructionPlaybackPlanner()
    {
    }

    /**
     * For example, entries [BREAK, EXPLOSION, EXPLOSION, PLACE], where both explosions match, give
     * three frames.
     */
    static List<ReconstructionPlaybackFrame> frames(List<LedgerEntry> entries)
    {
        List<ReconstructionPlaybackFrame> frames = new ArrayList<>();
        int index = 0;
        while (index < entries.size())
        {
            LedgerEntry entry = entries.get(index);
            if (entry.action() != ActionType.EXPLOSION)
            {
                frames.add(new ReconstructionPlaybackFrame(List.of(entry), false));
                index++;
                continue;
            }

            List<LedgerEntry> explosion = new ArrayList<>();
            explosion.add(entry);
            index++;
            // The first non-matching entry ends the run and is handled by the next loop pass.
            while (index < entries.size()
                    && sameExplosionFrame(explosion.getFirst(), explosion.getLast(), entries.get(index)))
            {
                explosion.add(entries.get(index));
                index++;
            }
            frames.add(new ReconstructionPlaybackFrame(explosion, true));
        }
        // The returned list is unmodifiable.
        return List.copyOf(frames);
    }

    private static boolean sameExplosionFrame(
            LedgerEntry first,
            LedgerEntry previous,
            LedgerEntry candidate
    )
    {
        // A non-explosion entry, or a world different from the run's first entry, always ends the
        // run.
        if (candidate.action() != ActionType.EXPLOSION
                || !first.worldName().equals(candidate.worldName()))
            return false;

        String firstGroup = metadataValue(first.metadata(), "explosion_group");
        String candidateGroup = metadataValue(candidate.metadata(), "explosion_group");
        // If either entry is tagged, both must carry the same non-blank tag, so a tagged entry
        // never joins an untagged one. For example, first "g1" with candidate "" gives false.
        if (!firstGroup.isBlank() || !candidateGroup.isBlank())
            return !firstGroup.isBlank() && firstGroup.equals(candidateGroup);

        if (!metadataValue(first.metadata(), "destroyed_by").equals(
                metadataValue(candidate.metadata(), "destroyed_by")))
            return false;
        // The first-entry check caps the whole run at one second. Entries 600 ms apart therefore
        // stop at the third, which is 1200 ms from the first.
        if (Math.abs(candidate.timestampMillis() - first.timestampMillis())
                > FALLBACK_EXPLOSION_GROUP_MILLIS
                || Math.abs(candidate.timestampMillis() - previous.timestampMillis())
                > FALLBACK_EXPLOSION_GROUP_MILLIS)
            return false;

        // Distance is measured from the first entry, not the previous one, so the group cannot
        // drift away step by step.
        return distanceSquared(first, candidate) <= FALLBACK_EXPLOSION_GROUP_RADIUS_SQUARED;
    }

    /**
     * Parses "k=v;k2=v2" text with case-insensitive, trimmed keys, and the first match wins.
     * Tokens with no '=' or an empty key are skipped. For example, " Explosion_Group = g1 ; x=2"
     * with key explosion_group gives "g1", and a missing key gives "".
     */
    static String metadataValue(String metadata, String key)
    {
        if (metadata == null || metadata.isBlank() || key == null || key.isBlank())
            return "";
        String normalizedKey = key.toLowerCase(java.util.Locale.ROOT);
        for (String token : metadata.split(";"))
        {
            String trimmed = token.trim();
            int index = trimmed.indexOf('=');
            if (index <= 0)
                continue;
            String tokenKey = trimmed.substring(0, index).trim()
                    .toLowerCase(java.util.Locale.ROOT);
            if (tokenKey.equals(normalizedKey))
                return trimmed.substring(index + 1).trim();
        }
        return "";
    }

    private static int distanceSquared(LedgerEntry first, LedgerEntry second)
    {
        // Widening to long keeps the squares from overflowing, and the sum is clamped to
        // Integer.MAX_VALUE.
        long x = (long) first.x() - second.x();
        long y = (long) first.y() - second.y();
        long z = (long) first.z() - second.z();
        return (int) Math.min(x * x + y * y + z * z, Integer.MAX_VALUE);
    }
}
