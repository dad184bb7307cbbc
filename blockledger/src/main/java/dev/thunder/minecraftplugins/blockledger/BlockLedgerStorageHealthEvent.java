/*
 * Event that hands listeners the StorageHealth result of one storage health check through
 * health().
 */
package dev.thunder.minecraftplugins.blockledger;

/**
 * Fired with each storage health check.
 */
public final class BlockLedgerStorageHealthEvent extends BlockLedgerEventSupport {
    private final StorageHealth health;

    public BlockLedgerStorageHealthEvent(StorageHealth health) {
        this.health = health;
    }

    public StorageHealth health() {
        return health;
    }
}
