/*
 * Immutable copy of a ContractProgress's player, contract id, progress values and tracked time.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.Map;
import java.util.UUID;

public record ContractProgressSnapshot(UUID playerId, String contractId, Map<String, Double> progress, long trackedMillis) {
    public static ContractProgressSnapshot fromProgress(ContractProgress progress) {
        // Map.copyOf detaches the values from later edits, rejects null keys or values, and does
        // not keep the source map's order.
        return new ContractProgressSnapshot(progress.playerId(), progress.contractId(), Map.copyOf(progress.progress()), progress.trackedMillis());
    }
}
