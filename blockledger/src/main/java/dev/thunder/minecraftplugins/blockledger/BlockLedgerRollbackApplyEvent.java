/*
 * Event reporting an applied rollback, bundling the query that selected the entries, the restore
 * flag and the resulting RollbackResult. It has the same fields as the preview event, so listeners
 * tell the two apart only by event class.
 */
package dev.thunder.minecraftplugins.blockledger;

public final class BlockLedgerRollbackApplyEvent extends BlockLedgerEventSupport {
    private final QueryParameters parameters;
    private final boolean restore;
    private final BlockLedgerService.RollbackResult result;

    public BlockLedgerRollbackApplyEvent(QueryParameters parameters, boolean restore, BlockLedgerService.RollbackResult result) {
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
