/*
 * Declares the operations that other plugins reach through the Bukkit services manager, where the
 * plugin registers its service as the implementation. They cover recording entries, querying and
 * counting them, previewing or applying rollbacks, managing cases, checking inspector mode, and
 * reporting statistics and storage health.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface BlockLedgerApi {
    /**
     * Unlike the storage-backed methods below, this declares no checked exception, so callers
     * recording an entry need no SQL handling.
     */
    void record(LedgerEntry entry);

    List<LedgerEntry> lookup(QueryParameters query) throws SQLException;

    long count(QueryParameters query) throws SQLException;

    BlockLedgerService.RollbackResult previewRollback(QueryParameters query, boolean restore) throws SQLException;

    BlockLedgerService.RollbackResult applyRollback(QueryParameters query, boolean restore) throws SQLException;

    BlockLedgerCase createCase(String title, CommandSender actor) throws SQLException;

    Optional<BlockLedgerCase> caseById(String caseId) throws SQLException;

    void addEntriesToCase(String caseId, Collection<Long> entryIds) throws SQLException;

    List<LedgerEntry> caseEntries(String caseId, int limit) throws SQLException;

    boolean inspectorEnabled(UUID playerId);

    LedgerStats stats() throws SQLException;

    StorageHealth storageHealth() throws SQLException;
}
