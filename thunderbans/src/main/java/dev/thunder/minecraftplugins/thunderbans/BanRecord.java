/*
 * Holds one ban as an immutable record, with checks for whether it has expired or applies to a
 * given player, and copy methods that each replace a single field. Scope and rating are stored as
 * strings and parsed on demand through BanScope and BanRating.
 */
package dev.thunder.minecraftplugins.thunderbans;

import java.util.List;
import java.util.UUID;

public record BanRecord(
        String id,
        UUID targetUuid,
        String targetName,
        UUID actorUuid,
        String actorName,
        String reason,
        String rating,
        String scope,
        long createdMillis,
        long expiresAtMillis,
        boolean active,
        String source,
        String playerAccessHash,
        List<EvidenceRecord> evidence
) {
    /**
     * An expiry of zero or less means the ban never expires. Otherwise the ban counts as expired
     * once now reaches expiresAtMillis; for example, an expiry of 1000 is already expired at now
     * 1000.
     */
    public boolean expired(long nowMillis) {
        return expiresAtMillis > 0 && expiresAtMillis <= nowMillis;
    }

    public boolean appliesTo(UUID uuid, String name, long nowMillis) {
        if (!active || expired(nowMillis)) {
            return false;
        }
        // A UUID match counts only when the caller supplied a UUID and the stored target UUID has
        // nonzero high bits. Otherwise, or when the UUIDs differ, the name comparison below
        // decides.
        if (uuid != null && targetUuid.getMostSignificantBits() != 0L && targetUuid.equals(uuid)) {
            return true;
        }
        return ThunderBansNames.sameName(targetName, name);
    }

    public BanScope banScope() {
        return BanScope.from(scope);
    }

    public BanRating banRating() {
        return BanRating.from(rating);
    }

    public BanRecord withActive(boolean newActive) {
        return new BanRecord(
                id,
                targetUuid,
                targetName,
                actorUuid,
                actorName,
                reason,
                rating,
                scope,
                createdMillis,
                expiresAtMillis,
                newActive,
                source,
                playerAccessHash,
                evidence
        );
    }

    /**
     * List.copyOf means later changes to the caller's list do not reach the record. It throws on a
     * null list or a null element.
     */
    public BanRecord withEvidence(List<EvidenceRecord> newEvidence) {
        return new BanRecord(
                id,
                targetUuid,
                targetName,
                actorUuid,
                actorName,
                reason,
                rating,
                scope,
                createdMillis,
                expiresAtMillis,
                active,
                source,
                playerAccessHash,
                List.copyOf(newEvidence)
        );
    }

    public BanRecord withPlayerAccessHash(String newPlayerAccessHash) {
        return new BanRecord(
                id,
                targetUuid,
                targetName,
                actorUuid,
                actorName,
                reason,
                rating,
                scope,
                createdMillis,
                expiresAtMillis,
                active,
                source,
                newPlayerAccessHash,
                evidence
        );
    }
}
