/*
 * Declares the public operations for recording, querying and rolling back ledger entries, managing
 * investigation cases and running block reconstructions shown to players. Most calls that touch
 * storage declare SQLException. record, inspectorEnabled and the reconstruction calls other than
 * the query-based start do not.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public interface BlockLedgerApi {

    void record(LedgerEntry entry);

    List<LedgerEntry> lookup(QueryParameters parameters) throws SQLException;

    List<LedgerEntry> entriesByIds(Collection<Long> ids) throws SQLException;

    long count(QueryParameters parameters) throws SQLException;

    /**
     * Takes the same parameters and restore flag as applyRollback, so a caller can preview exactly
     * what a later apply call would receive.
     */
    BlockLedgerService.RollbackResult previewRollback(QueryParameters parameters, boolean restore) throws SQLException;

    BlockLedgerService.RollbackResult applyRollback(QueryParameters parameters, boolean restore) throws SQLException;

    BlockLedgerCase createCase(String title, CommandSender creator) throws SQLException;

    Optional<BlockLedgerCase> caseById(String caseId) throws SQLException;

    void addEntriesToCase(String caseId, Collection<Long> entryIds) throws SQLException;

    List<LedgerEntry> caseEntries(String caseId, int limit) throws SQLException;

    /**
     * Reviews a case's rows for signs of staged evidence or of framing someone.
     */
    BlockLedgerEvidenceAssessment assessCaseEvidence(String caseId) throws SQLException;

    boolean inspectorEnabled(UUID playerId);

    LedgerStats stats() throws SQLException;

    StorageHealth storageHealth() throws SQLException;

    BlockLedgerReconstructionResult previewReconstruction(Collection<LedgerEntry> entries);

    BlockLedgerReconstructionResult startReconstruction(Collection<LedgerEntry> entries, Collection<Player> viewers);

    /**
     * Overload that selects entries by query instead of taking them directly, which is why it
     * alone among the start calls declares SQLException.
     */
    BlockLedgerReconstructionResult startReconstruction(QueryParameters parameters, Collection<Player> viewers)
            throws SQLException;

    BlockLedgerReconstructionResult viewReconstruction(String sessionId, Player player);

    BlockLedgerReconstructionResult leaveReconstruction(String sessionId, Player player);

    BlockLedgerReconstructionResult stopReconstruction(String sessionId);

    List<BlockLedgerReconstructionSession> reconstructionSessions();
}
