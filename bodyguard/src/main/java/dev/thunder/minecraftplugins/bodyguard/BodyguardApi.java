/*
 * Read-only view of bodyguards: lookup by entity id or owner, the active set, and the count,
 * description and health of persisted storage.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface BodyguardApi {
    Optional<BodyguardRecord> bodyguard(UUID entityId);

    List<BodyguardRecord> bodyguardsOwnedBy(UUID owner);

    Collection<BodyguardRecord> activeBodyguards();

    int persistedBodyguardCount();

    String storageDescription();

    boolean storageHealthy();
}
