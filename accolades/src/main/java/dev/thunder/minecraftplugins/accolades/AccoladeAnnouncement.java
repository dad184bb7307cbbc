/*
 * Immutable value describing one accolade: its kind, the actor who earned it, the subjects it
 * concerns, an optional source, a numeric value and free-form detail. Every constructor and the
 * combat factory end in the compact constructor, which normalizes each field. The protector,
 * victim and attacker accessors are alternate names that read the same actor, subject and source
 * fields.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.List;
import java.util.UUID;

/** Announcement of one accolade earned by an actor, optionally naming subjects and a source. */
public record AccoladeAnnouncement(AccoladeKind kind, AccoladeParticipant actor, List<AccoladeParticipant> subjects,
                                   UUID sourceId, String sourceName, String sourceType, double value, String detail) {
    /**
     * Kind and actor are required, and subjects becomes an immutable copy that is empty when null.
     * Text fields become trimmed or empty, and a NaN, infinite or negative value becomes 0, so
     * -3.0 is stored as 0.0.
     */
    public AccoladeAnnouncement {
        if (kind == null) throw new IllegalArgumentException("An accolade announcement requires a kind.");
        if (actor == null) throw new IllegalArgumentException("An accolade announcement requires an actor.");
        subjects = List.copyOf(subjects == null ? List.of() : subjects);
        sourceName = cleanText(sourceName);
        sourceType = cleanText(sourceType);
        detail = cleanText(detail);
        if (!Double.isFinite(value) || value < 0.0D) value = 0.0D;
    }

    /** Creates an announcement whose value is the subject count and which has no extra detail. */
    public AccoladeAnnouncement(AccoladeKind kind, UUID actorId, String actorName, List<AccoladeParticipant> subjects,
                                UUID sourceId, String sourceName, String sourceType) {
        // The value is the subject count before normalization, so two subjects give 2.0, while
        // null subjects give 0.0 and then an empty list.
        this(kind, new AccoladeParticipant(actorId, actorName), subjects, sourceId, sourceName, sourceType,
                subjects == null ? 0.0D : subjects.size(), "");
    }

    public static AccoladeAnnouncement combat(AccoladeKind kind, UUID protectorId, String protectorName, List<AccoladeParticipant> victims,
                                              UUID attackerId, String attackerName, String attackerType) {
        // Only the two protection kinds are accepted and at least one victim is required; the
        // attacker fills the source fields.
        if (kind != AccoladeKind.PROTECTION && kind != AccoladeKind.SAVE)
            throw new IllegalArgumentException("Combat protection announcements must be PROTECTION or SAVE.");
        if (victims == null || victims.isEmpty()) throw new IllegalArgumentException("A protection announcement requires at least one victim.");
        return new AccoladeAnnouncement(kind, new AccoladeParticipant(protectorId, protectorName), victims, attackerId,
                attackerName, attackerType, victims.size(), "");
    }

    public UUID actorId() { return actor.id(); }
    public String actorName() { return actor.name(); }
    /**
     * Built fresh from the subjects on each call, in subject order.
     */
    public List<UUID> subjectIds() { return subjects.stream().map(AccoladeParticipant::id).toList(); }
    public List<String> subjectNames() { return subjects.stream().map(AccoladeParticipant::name).toList(); }

    /** Alias for the actor id. */
    public UUID protectorId() { return actorId(); }

    /** Alias for the actor name. */
    public String protectorName() { return actorName(); }

    /** Alias for the subjects. */
    public List<AccoladeParticipant> victims() { return subjects(); }

    /** Alias for the subject ids. */
    public List<UUID> victimIds() { return subjectIds(); }

    /** Alias for the subject names. */
    public List<String> victimNames() { return subjectNames(); }
    public UUID attackerId() { return sourceId(); }
    public String attackerName() { return sourceName(); }
    public String attackerType() { return sourceType(); }

    /**
     * Unlike participant names, a blank result stays empty rather than becoming a placeholder
     * name.
     */
    private static String cleanText(String rawText) { return rawText == null ? "" : rawText.trim(); }
}
