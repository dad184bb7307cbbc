/*
 * Contract for submitting announcements with caller-chosen cooldown subjects, reading recent
 * history, per-player stats, and storage description and health.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface LifesaverApi {
    boolean announceExternalProtection(ProtectionAnnouncement announcement, Collection<UUID> cooldownSubjects);

    List<LifesaverHistoryEntry> recentHistory(int limit);

    Optional<LifesaverPlayerStats> statsFor(String playerName);

    int historySize();

    String storageDescription();

    boolean storageHealthy();
}
