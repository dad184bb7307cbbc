/*
 * Event carrying a single ledger entry, held as the same reference passed in.
 */
package dev.thunder.minecraftplugins.blockledger;

public final class BlockLedgerRecordEvent extends BlockLedgerEventSupport {
    private final LedgerEntry entry;

    public BlockLedgerRecordEvent(LedgerEntry entry) {
        this.entry = entry;
    }

    public LedgerEntry entry() {
        return entry;
    }
}
