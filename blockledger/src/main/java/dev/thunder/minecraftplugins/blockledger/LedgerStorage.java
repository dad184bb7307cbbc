/*
 * Contract for the ledger's persistent store. It covers batch insertion and filtered querying of
 * LedgerEntry rows, purging, rollback marking, cases with their linked entries, rollback issues,
 * activity summaries, and maintenance such as reindex, backup and health reporting. Every method
 * except description() can throw SQLException. close() narrows AutoCloseable's Exception to
 * SQLException, so try-with-resources callers handle only that type.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.io.File;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface LedgerStorage extends AutoCloseable {

    void initialize() throws SQLException;

    /**
     * LedgerWriteAheadLog.replay passes every entry it parsed from its log in a single call, each
     * carrying id 0.
     */
    void insertBatch(Collection<LedgerEntry> entries) throws SQLException;

    List<LedgerEntry> query(QueryParameters parameters, int limit) throws SQLException;

    List<LedgerEntry> entriesByIds(Collection<Long> ids, int limit) throws SQLException;

    long count(QueryParameters parameters) throws SQLException;

    int purge(QueryParameters parameters) throws SQLException;

    /**
     * Unlike purge, this selects by an explicit cutoff time, an optional world and a collection of
     * action names instead of QueryParameters.
     */
    int purgeOlderThan(long cutoffMillis, Optional<String> worldName, Collection<String> actions) throws SQLException;

    Optional<String> latestUsername(UUID userId) throws SQLException;

    void markRolledBack(Collection<Long> ids, boolean rolledBack) throws SQLException;

    void markRolledBack(Collection<Long> ids, boolean rolledBack, String batchId) throws SQLException;

    void addCase(BlockLedgerCase blockLedgerCase) throws SQLException;

    void updateCase(BlockLedgerCase blockLedgerCase) throws SQLException;

    Optional<BlockLedgerCase> caseById(String caseId) throws SQLException;

    List<BlockLedgerCase> cases(CaseStatus status, int limit) throws SQLException;

    void addCaseEntries(String caseId, Collection<Long> entryIds) throws SQLException;

    List<LedgerEntry> caseEntries(String caseId, int limit) throws SQLException;

    void addRollbackIssues(String batchId, Collection<RollbackIssue> issues) throws SQLException;

    List<RollbackIssue> rollbackIssues(String batchId, int limit) throws SQLException;

    List<RollbackIssue> recentRollbackIssues(boolean unresolvedOnly, int limit) throws SQLException;

    List<ActivitySummary> activitySummary(long sinceMillis, int limit) throws SQLException;

    List<UserActivitySummary> topUsers(long sinceMillis, int limit) throws SQLException;

    StorageHealth storageHealth() throws SQLException;

    void reindex() throws SQLException;

    BackupResult backup(File targetFile) throws SQLException;

    long countRows() throws SQLException;

    LedgerStats stats() throws SQLException;

    String description();

    @Override
    void close() throws SQLException;
}
