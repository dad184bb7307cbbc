/*
 * Tells whether a player may accept a quest, with a reason for display. Factories for available,
 * active and completed supply fixed reasons, while cooldown and locked take the caller's reason.
 * Only AVAILABLE counts as acceptable.
 */
package dev.thunder.minecraftplugins.stormquests;

public record QuestAvailability(QuestAvailabilityStatus status, String reason) {
    public QuestAvailability {
        // A null status becomes LOCKED and a null reason becomes empty, so readers need no null
        // checks.
        status = status == null ? QuestAvailabilityStatus.LOCKED : status;
        reason = reason == null ? "" : reason.trim();
    }

    public static QuestAvailability available() {
        return new QuestAvailability(QuestAvailabilityStatus.AVAILABLE, "Ready to accept.");
    }

    public static QuestAvailability active() {
        return new QuestAvailability(QuestAvailabilityStatus.ACTIVE, "Already active.");
    }

    public static QuestAvailability completed() {
        return new QuestAvailability(QuestAvailabilityStatus.COMPLETED, "Already completed.");
    }

    public static QuestAvailability cooldown(String reason) {
        return new QuestAvailability(QuestAvailabilityStatus.COOLDOWN, reason);
    }

    public static QuestAvailability locked(String reason) {
        return new QuestAvailability(QuestAvailabilityStatus.LOCKED, reason);
    }

    public boolean acceptable() {
        return status == QuestAvailabilityStatus.AVAILABLE;
    }
}
