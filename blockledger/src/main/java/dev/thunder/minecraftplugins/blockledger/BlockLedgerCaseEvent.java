/*
 * Event carrying a case plus a free-form operation string that names what happened to it; nothing
 * here limits that string's values.
 */
package dev.thunder.minecraftplugins.blockledger;

public final class BlockLedgerCaseEvent extends BlockLedgerEventSupport {
    private final BlockLedgerCase ledgerCase;
    private final String operation;

    public BlockLedgerCaseEvent(BlockLedgerCase ledgerCase, String operation) {
        this.ledgerCase = ledgerCase;
        this.operation = operation;
    }

    public BlockLedgerCase ledgerCase() {
        return ledgerCase;
    }

    public String operation() {
        return operation;
    }
}
