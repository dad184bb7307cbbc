/*
 * Immutable history row for one published accolade, with the same normalized fields as an
 * announcement plus a unique event id and a timestamp in milliseconds. Rows are built either from
 * raw fields or from an announcement through fromAnnouncement, and every path passes through the
 * validating compact constructor.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.List;
import java.util.UUID;

/** One immutable recorded accolade. */
public record AccoladeHistoryEntry(UUID eventId, long occurredMillis, AccoladeKind kind, AccoladeParticipant actor,
                                   List<AccoladeParticipant> subjects, UUID sourceId, String sourceName,
                                   String sourceType, double value, String detail) {

    /**
     * Event id, kind and actor are required; subjects, text and value get the same cleanup as in
     * announcements, so a null source name is stored as an empty string.
     */
    public AccoladeHistoryEntry {
        if (eventId == null) throw new IllegalArgumentException("An Accolades history entry requires an event id.");
        if (kind == null) throw new IllegalArgumentException("An Accolades history entry requires a kind.");
        if (actor == null) throw new IllegalArgumentException("An Accolades history entry requires an actor.");
        subjects = List.copyOf(subjects == null ? List.of() : subjects);
        sourceName = sourceName == null ? "" : sourceName.trim();
        sourceType = sourceType == null ? "" : sourceType.trim();
        detail = detail == null ? "" : detail.trim();
        if (!Double.isFinite(value) || value < 0.0D) value = 0.0D;
    }

    /** Creates a row with value equal to the subject count and no extra detail. */
    public AccoladeHistoryEntry(UUID eventId, long occurredMillis, AccoladeKind kind, UUID actorId, String actorName,
                                List<AccoladeParticipant> subjects, UUID sourceId, String sourceName,
                                String sourceType) {
        // The value defaults to the subject count, so three subjects give 3.0.
        this(eventId, occurredMillis, kind, new AccoladeParticipant(actorId, actorName), subjects, sourceId,
                sourceName, sourceType, subjects == null ? 0.0D : subjects.size(), "");
    }

    public static AccoladeHistoryEntry fromAnnouncement(AccoladeAnnouncement announcement, long occurredMillis) {
        // A new random id is drawn on each call, so recording the same announcement twice yields
        // two distinct rows; the timestamp is used as given, without checks.
        return new AccoladeHistoryEntry(UUID.randomUUID(), occurredMillis, announcement.kind(), announcement.actor(),
                announcement.subjects(), announcement.sourceId(), announcement.sourceName(),
                announcement.sourceType(), announcement.value(), announcement.detail());
    }

    public UUID actorId() { return actor.id(); }
    public String actorName() { return actor.name(); }

    /** Alias for the actor id. */
    public UUID protectorId() { return actorId(); }

    /** Alias for the actor name. */
    public String protectorName() { return actorName(); }

    /** Alias for the subjects. */
    public List<AccoladeParticipant> victims() { return subjects(); }
    public UUID attackerId() { return sourceId(); }
    public String attackerName() { return sourceName(); }
    public String attackerType() { return sourceType(); }
    /**
     * Counts the subjects directly, so it can differ from value when a value was supplied
     * explicitly.
     */
    public int victimCount() { return subjects.size(); }
}
