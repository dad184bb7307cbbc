/*
 * Snapshot of one reconstruction session. A null id or world becomes empty, a null state becomes
 * FINISHED, and viewers are copied into an unmodifiable list.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.List;
import java.util.UUID;

public record BlockLedgerReconstructionSession(
        String id,
        String worldName,
        BlockLedgerReconstructionState state,
        long startedAtMillis,
        int entryCount,
        List<UUID> viewers
) {

    public BlockLedgerReconstructionSession {
        id = id == null ? "" : id.trim();
        worldName = worldName == null ? "" : worldName.trim();
        state = state == null ? BlockLedgerReconstructionState.FINISHED : state;
        viewers = viewers == null ? List.of() : List.copyOf(viewers);
    }
}
