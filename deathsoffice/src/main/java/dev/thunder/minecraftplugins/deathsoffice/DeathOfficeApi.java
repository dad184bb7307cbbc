/*
 * Query-only access to death records, coffer balances and storage status, looked up by player or
 * record UUID.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface DeathOfficeApi {
    Collection<DeathRecord> activeGraves(UUID playerId);

    Collection<DeathRecord> officeRecords(UUID playerId);

    Optional<DeathRecord> record(UUID recordId);

    long cofferBalance(UUID playerId);

    String storageDescription();

    boolean storageHealthy();
}
