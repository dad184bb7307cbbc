/*
 * Read-only query interface for other plugins covering cases, warrants, sentences, jail state and
 * storage health; the plugin registers its service under this type.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface StormCourtsApi {

    Optional<CourtCaseView> courtCase(String caseId);

    Collection<CourtCaseView> activeCases();

    Collection<CourtWarrantView> activeWarrants();

    Collection<CourtSentenceView> activeSentences(UUID playerId);

    boolean cleanRecord(UUID playerId);

    boolean jailed(UUID playerId);

    JailStatusView jailStatus();

    String storageDescription();

    boolean storageHealthy();
}
