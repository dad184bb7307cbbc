package dev.thunder.minecraftplugins.blockledger;

import java.util.List;

/**
 * One step of a replay: a single row, or every row of one explosion.
 */
record ReconstructionPlaybackFrame(List<LedgerEntry> entries, boolean explosion) {
    LedgerEntry primary() {
        return entries.getFirst();
    }

    int size() {
        return entries.size();
    }
}
