/*
 * Immutable record of one protection or save event. The compact constructor copies the victim list
 * and rejects an empty one, and fromAnnouncement stamps a new random event id and the given time.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.List;
import java.util.UUID;

/**
 * One persisted protection or save event.
 */
public record LifesaverHistoryEntry(
        UUID eventId,
        long occurredMillis,
        AnnouncementKind kind,
        UUID protectorId,
        String protectorName,
        List<ProtectionVictim> victims,
        UUID attackerId,
        String attackerName,
        String attackerType
) {
    public LifesaverHistoryEntry {
        // List.copyOf rejects a null list or null elements and makes the stored list unmodifiable;
        // it is copied before the emptiness check so the check sees the stored list.
        victims = List.copyOf(victims);
        if (victims.isEmpty()) {
            throw new IllegalArgumentException("A Lifesaver history entry requires at least one victim.");
        }
    }

    public static LifesaverHistoryEntry fromAnnouncement(
            ProtectionAnnouncement announcement,
            long occurredMillis
    ) {
        // Each call creates a fresh random eventId, so recording the same announcement twice
        // yields two distinct entries.
        return new LifesaverHistoryEntry(
                UUID.randomUUID(),
                occurredMillis,
                announcement.kind(),
                announcement.protectorId(),
                announcement.protectorName(),
                announcement.victims(),
                announcement.attackerId(),
                announcement.attackerName(),
                announcement.attackerType()
        );
    }

    public int victimCount() {
        return victims.size();
    }
}
