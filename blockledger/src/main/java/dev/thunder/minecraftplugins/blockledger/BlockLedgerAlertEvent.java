/*
 * Fired through the server plugin manager whenever the alert manager raises an alert.
 */
package dev.thunder.minecraftplugins.blockledger;

public final class BlockLedgerAlertEvent extends BlockLedgerEventSupport {
    private final BlockLedgerAlert alert;

    public BlockLedgerAlertEvent(BlockLedgerAlert alert) {
        this.alert = alert;
    }

    public BlockLedgerAlert alert() {
        return alert;
    }
}
