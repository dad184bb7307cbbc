/*
 * Event reporting a rollback preview, carrying the query, the restore flag and the computed
 * RollbackResult. Its fields match the apply event exactly, so listeners tell a preview from an
 * applied rollback only by event class.
 */
package dev.thunder.minecraftplugins.blockledger;

public final class BlockLedgerRollbackPreviewEvent extends BlockLedgerEventSupport {
    private final QueryParameters parameters;
    private final boolean restore;
    private final BlockLedgerService.RollbackResult result;

    public BlockLedgerRollbackPreviewEvent(QueryParameters parameters, boolean restore, BlockLedgerService.RollbackResult result) {
        this.parameters = parameters;
        this.restore = restore;
        this.result = result;
    }

    public QueryParameters parameters() {
        return parameters;
    }

    public boolean restore() {
        return restore;
    }

    public BlockLedgerService.RollbackResult result() {
        return result;
    }
}
