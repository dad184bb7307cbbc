package dev.thunder.minecraftplugins.accolades;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Public entry point for recording accolades and reading their history and stats. */
public interface AccoladesApi {
    /**
     * The cooldownSubjects are the ids checked for cooldown on this accolade.
     */
    boolean recordExternalAccolade(AccoladeAnnouncement announcement, Collection<UUID> cooldownSubjects);

    List<AccoladeHistoryEntry> recentHistory(int limit);

    /**
     * Empty when there are no stats for that name.
     */
    Optional<AccoladePlayerStats> statsFor(String playerName);

    int historySize();
    String storageDescription();
    boolean storageHealthy();
}
