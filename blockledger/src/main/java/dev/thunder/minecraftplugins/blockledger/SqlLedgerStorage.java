/*
 * Persists block-ledger entries, investigation cases, case-to-entry links and rollback issues in
 * SQLite or in a remote MySQL/MariaDB database reached over JDBC. One lazily opened connection is
 * shared by every public method, and all of them except description are synchronized, so only one
 * statement sequence runs at a time. Each data method first calls ensureConnected, which runs
 * initialize to open the connection, create or migrate the schema and build the indexes. Lookup,
 * count and purge build their WHERE clauses in the same append helpers, which add SQL text and
 * bound values in lockstep before bindValues sets them in order. Dialect differences are decided
 * per call from the configured storage type: id column syntax, index creation, chunk flooring and
 * text concatenation.
 */
package dev.thunder.minecraftplugins.blockledger;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Implements LedgerStorage over plain JDBC. Table and index names come from the configured prefix,
 * and all user-supplied filter values go through bound parameters.
 */
public final class SqlLedgerStorage implements LedgerStorage {
	private static final String DEFAULT_SQLITE_FILE = "blockledger.db";
	private static final String BASE_TABLE_NAME = "entries";
	private static final String BASE_CASES_TABLE_NAME = "cases";
	private static final String BASE_CASE_ENTRIES_TABLE_NAME = "case_entries";
	private static final String BASE_ROLLBACK_ISSUES_TABLE_NAME = "rollback_issues";

	/**
	 * Storage configuration; its type() selects the SQL dialect in nearly every helper below.
	 */
	private final BlockLedgerSettings.StorageSettings settings;
	/**
	 * Plugin data folder; the SQLite file must resolve inside it, as enforced by sqliteFile.
	 */
	private final File dataFolder;
	private final Logger logger;
	/**
	 * Prefixed name of the main entries table, computed once in the constructor and spliced
	 * directly into SQL text.
	 */
	private final String tableName;
	private final String casesTableName;
	private final String caseEntriesTableName;
	private final String rollbackIssuesTableName;
	/**
	 * Single shared connection. It is null before initialize and after close, and is reopened on
	 * demand by ensureConnected.
	 */
	private Connection connection;

	/**
	 * Builds names only and opens nothing; the connection is created on the first initialize or on
	 * any data call.
	 */
	public SqlLedgerStorage(BlockLedgerSettings.StorageSettings settings, File dataFolder, Logger logger) {
		this.settings = settings;
		this.dataFolder = dataFolder;
		this.logger = logger;
		this.tableName = tableName(BASE_TABLE_NAME);
		this.casesTableName = tableName(BASE_CASES_TABLE_NAME);
		this.caseEntriesTableName = tableName(BASE_CASE_ENTRIES_TABLE_NAME);
		this.rollbackIssuesTableName = tableName(BASE_ROLLBACK_ISSUES_TABLE_NAME);
	}

	/**
	 * Opens the connection and prepares the schema. It returns immediately while an open
	 * connection exists, so repeated calls and the reentrant calls from ensureConnected are cheap.
	 */
	@Override
	public synchronized void initialize() throws SQLException {
		if (this.connection != null && !this.connection.isClosed()) {
			return;
		}

		// The folder that holds the database file is created before the driver opens the file.
		if (this.settings.type() == StorageType.SQLITE) {
			ensureSqliteParentDirectory();
		}
		this.connection = openConnection();
		if (this.settings.type() == StorageType.SQLITE) {
			try (Statement statement = this.connection.createStatement()) {
				statement.execute("PRAGMA journal_mode=WAL");
				statement.execute("PRAGMA synchronous=NORMAL");
				statement.execute("PRAGMA foreign_keys=ON");
			}
		}
		createSchema();
	}

	/**
	 * Inserts all entries in one transaction. Either every row is stored or none is, and an empty
	 * collection returns without connecting.
	 */
	@Override
	public synchronized void insertBatch(Collection<LedgerEntry> entries) throws SQLException {
		if (entries.isEmpty()) {
			return;
		}

		ensureConnected();
		// The 35 columns here must stay in the exact order that bindEntry binds them. The id
		// column is left out so the database assigns it.
		String sql = """
INSERT INTO %s (
  timestamp_millis, action, user_id, user_name, world_name, x, y, z,
  target_type, target_data, before_data, after_data, metadata, rolled_back,
  actor_type, cause_type, source_plugin, world_uuid, chunk_x, chunk_z,
  material_key, entity_key, item_key, session_id, case_id, rollback_batch_id,
  reversible, redacted, structured_metadata, reconstruction_version,
  reconstruction_exact, reconstruction_before_data, reconstruction_after_data,
  reconstruction_actor_data, reconstruction_playback_hints
) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
""".formatted(this.tableName);

		// The caller's auto-commit mode is saved and restored in finally, so the shared connection
		// returns to its prior state whether the batch succeeds or fails.
		boolean oldAutoCommit = this.connection.getAutoCommit();
		this.connection.setAutoCommit(false);
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			for (LedgerEntry entry : entries) {
				bindEntry(statement, entry);
				statement.addBatch();
			}
			statement.executeBatch();
			this.connection.commit();
		} catch (SQLException exception) {
			// Undoes any rows already applied from the batch before the original exception is
			// rethrown.
			this.connection.rollback();
			throw exception;
		} finally {
			this.connection.setAutoCommit(oldAutoCommit);
		}
	}

	/**
	 * Returns the newest matching entries first, with id breaking timestamp ties. maxResults is
	 * bound as given to LIMIT.
	 */
	@Override
	public synchronized List<LedgerEntry> query(QueryParameters parameters, int maxResults) throws SQLException {
		ensureConnected();
		// appendLookupFilters always opens with WHERE, which the AND clauses from the later
		// helpers depend on.
		StringBuilder sql = new StringBuilder("SELECT * FROM " + this.tableName);
		List<Object> values = new ArrayList<>();
		appendLookupFilters(sql, values, parameters);
		// The LIMIT value is appended last, so it is bound after every filter value and its
		// placeholder stays last.
		sql.append(" ORDER BY timestamp_millis DESC, id DESC LIMIT ?");
		values.add(maxResults);

		List<LedgerEntry> entries = new ArrayList<>();
		try (PreparedStatement statement = this.connection.prepareStatement(sql.toString())) {
			bindValues(statement, values);
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					entries.add(readEntry(resultSet));
				}
			}
		}

		return entries;
	}

	/**
	 * Loads specific entries in chronological order. For ids [5, null, 5, -2, 9] with maxResults
	 * 10, the request becomes [5, 9]; with maxResults 0 the limit is raised to 1, giving [5].
	 */
	@Override
	public synchronized List<LedgerEntry> entriesByIds(Collection<Long> ids, int maxResults) throws SQLException {
		ensureConnected();
		List<Long> requested = ids.stream()
			.filter(id -> id != null && id > 0L)
			.distinct()
			.limit(Math.max(1, maxResults))
			.toList();
		// Returns here when no valid id remains, which also keeps the IN list from being empty.
		if (requested.isEmpty()) {
			return List.of();
		}

		// One placeholder per requested id. Ids with no row are simply missing from the result.
		String sql = "SELECT * FROM " + this.tableName + " WHERE id IN (" + placeholders(requested.size()) + ") ORDER BY timestamp_millis ASC, id ASC";
		List<LedgerEntry> entries = new ArrayList<>();
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			for (int index = 0; index < requested.size(); index++) {
				statement.setLong(index + 1, requested.get(index));
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					entries.add(readEntry(resultSet));
				}
			}
		}
		return entries;
	}

	/**
	 * Uses the same lookup filters as query, without ORDER BY or LIMIT, so the count matches what
	 * an unlimited query would return.
	 */
	@Override
	public synchronized long count(QueryParameters parameters) throws SQLException {
		ensureConnected();
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM " + this.tableName);
		List<Object> values = new ArrayList<>();
		appendLookupFilters(sql, values, parameters);

		try (PreparedStatement statement = this.connection.prepareStatement(sql.toString())) {
			bindValues(statement, values);
			try (ResultSet resultSet = statement.executeQuery()) {
				// COUNT(*) yields one row even for an empty table; 0 is a fallback when no row
				// comes back.
				return resultSet.next() ? resultSet.getLong(1) : 0L;
			}
		}
	}

	/**
	 * Deletes matching entries and returns the deleted row count. The time window follows
	 * appendPurgeFilters rather than the lookup rules.
	 */
	@Override
	public synchronized int purge(QueryParameters parameters) throws SQLException {
		ensureConnected();
		StringBuilder sql = new StringBuilder("DELETE FROM " + this.tableName);
		List<Object> values = new ArrayList<>();
		appendPurgeFilters(sql, values, parameters);

		try (PreparedStatement statement = this.connection.prepareStatement(sql.toString())) {
			bindValues(statement, values);
			int purged = statement.executeUpdate();
			// Called after the delete has run. A VACUUM failure is only logged, so the delete
			// count is still returned.
			vacuumSqliteAfterPurge();
			return purged;
		}
	}

	/**
	 * Deletes entries strictly older than the cutoff. The optional world and target-type filters
	 * compare case-insensitively, because both sides are lowercased.
	 */
	@Override
	public synchronized int purgeOlderThan(long cutoffMillis, Optional<String> worldName, Collection<String> includeTargets) throws SQLException {
		ensureConnected();
		StringBuilder sql = new StringBuilder("DELETE FROM " + this.tableName + " WHERE timestamp_millis < ?");
		List<Object> values = new ArrayList<>();
		values.add(cutoffMillis);

		worldName.ifPresent(world -> {
			sql.append(" AND lower(world_name) = ?");
			values.add(world.toLowerCase(Locale.ROOT));
		});

		// An empty target collection means no target filter, so every type older than the cutoff
		// is deleted.
		if (!includeTargets.isEmpty()) {
			sql.append(" AND lower(target_type) IN (").append(placeholders(includeTargets.size())).append(')');
			includeTargets.forEach(target -> values.add(target.toLowerCase(Locale.ROOT)));
		}

		try (PreparedStatement statement = this.connection.prepareStatement(sql.toString())) {
			bindValues(statement, values);
			int purged = statement.executeUpdate();
			vacuumSqliteAfterPurge();
			return purged;
		}
	}

	/**
	 * Finds the most recent non-empty name recorded for a player UUID, comparing against the
	 * UUID's string form as stored by bindEntry.
	 */
	@Override
	public synchronized Optional<String> latestUsername(UUID playerId) throws SQLException {
		ensureConnected();
		String sql = """
SELECT user_name FROM %s
WHERE user_id = ? AND user_name IS NOT NULL AND user_name != ''
ORDER BY timestamp_millis DESC, id DESC LIMIT 1
""".formatted(this.tableName);

		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			statement.setString(1, playerId.toString());
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					return Optional.ofNullable(resultSet.getString("user_name"));
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Delegates with an empty batch id, so the stored rollback_batch_id becomes "".
	 */
	@Override
	public synchronized void markRolledBack(Collection<Long> ids, boolean rolledBack) throws SQLException {
		markRolledBack(ids, rolledBack, "");
	}

	@Override
	public synchronized void markRolledBack(Collection<Long> ids, boolean rolledBack, String rollbackBatchId) throws SQLException {
		if (ids.isEmpty()) {
			return;
		}

		ensureConnected();
		try (PreparedStatement statement = this.connection.prepareStatement(
			"UPDATE " + this.tableName + " SET rolled_back = ?, rollback_batch_id = ? WHERE id = ?"
		)) {
			for (long id : ids) {
				statement.setBoolean(1, rolledBack);
				statement.setString(2, rollbackBatchId == null ? "" : rollbackBatchId);
				statement.setLong(3, id);
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}

	/**
	 * Inserts a new case row. A case id that already exists fails on the primary key and the
	 * SQLException propagates.
	 */
	@Override
	public synchronized void addCase(BlockLedgerCase ledgerCase) throws SQLException {
		ensureConnected();
		String sql = """
INSERT INTO %s (id, title, status, creator_id, creator_name, created_at_millis, updated_at_millis, notes)
VALUES (?, ?, ?, ?, ?, ?, ?, ?)
""".formatted(this.casesTableName);
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			bindCase(statement, ledgerCase);
			statement.executeUpdate();
		}
	}

	@Override
	public synchronized void updateCase(BlockLedgerCase ledgerCase) throws SQLException {
		ensureConnected();
		// The id is bound last, at parameter 8, because it appears in the WHERE clause after the
		// seven SET columns. No row changes if the id is absent.
		String sql = """
UPDATE %s
SET title = ?, status = ?, creator_id = ?, creator_name = ?, created_at_millis = ?, updated_at_millis = ?, notes = ?
WHERE id = ?
""".formatted(this.casesTableName);
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			statement.setString(1, ledgerCase.title());
			statement.setString(2, ledgerCase.status().name());
			setUuid(statement, 3, ledgerCase.creatorId());
			statement.setString(4, ledgerCase.creatorName());
			statement.setLong(5, ledgerCase.createdAtMillis());
			statement.setLong(6, ledgerCase.updatedAtMillis());
			statement.setString(7, ledgerCase.notes());
			statement.setString(8, ledgerCase.id());
			statement.executeUpdate();
		}
	}

	/**
	 * Lowercases the given id before the lookup, as addCaseEntries and caseEntries do for their
	 * case ids.
	 */
	@Override
	public synchronized Optional<BlockLedgerCase> caseById(String caseId) throws SQLException {
		ensureConnected();
		String sql = "SELECT * FROM " + this.casesTableName + " WHERE id = ?";
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			statement.setString(1, caseId.toLowerCase(Locale.ROOT));
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? Optional.of(readCase(resultSet)) : Optional.empty();
			}
		}
	}

	/**
	 * A null status lists cases of every status. Results are newest-updated first, and the limit
	 * is raised to at least 1.
	 */
	@Override
	public synchronized List<BlockLedgerCase> cases(CaseStatus status, int limit) throws SQLException {
		ensureConnected();
		StringBuilder sql = new StringBuilder("SELECT * FROM " + this.casesTableName);
		List<Object> values = new ArrayList<>();
		if (status != null) {
			sql.append(" WHERE status = ?");
			values.add(status.name());
		}
		sql.append(" ORDER BY updated_at_millis DESC LIMIT ?");
		values.add(Math.max(1, limit));

		List<BlockLedgerCase> cases = new ArrayList<>();
		try (PreparedStatement statement = this.connection.prepareStatement(sql.toString())) {
			bindValues(statement, values);
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					cases.add(readCase(resultSet));
				}
			}
		}
		return cases;
	}

	/**
	 * Links entries to a case and tags the entries themselves. An empty collection returns before
	 * connecting.
	 */
	@Override
	public synchronized void addCaseEntries(String caseId, Collection<Long> entryIds) throws SQLException {
		if (entryIds.isEmpty()) {
			return;
		}
		ensureConnected();
		String sql = """
INSERT INTO %s (case_id, entry_id, added_at_millis)
VALUES (?, ?, ?)
""".formatted(this.caseEntriesTableName);
		// All links added in this call share one timestamp.
		long now = System.currentTimeMillis();
		// Each link is executed on its own rather than batched, so a duplicate (case_id, entry_id)
		// primary key failure on one pair can be skipped while the others are still inserted.
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			for (long entryId : entryIds) {
				statement.setString(1, caseId.toLowerCase(Locale.ROOT));
				statement.setLong(2, entryId);
				statement.setLong(3, now);
				try {
					statement.executeUpdate();
				} catch (SQLException exception) {
					// Only duplicate-key errors are swallowed; any other failure aborts the loop
					// and propagates.
					if (!isDuplicateIndexError(exception)) {
						throw exception;
					}
				}
			}
		}

		// Sets case_id only on entries that have none yet. An entry already tagged with another
		// case keeps that tag, but still gains a link row for this case.
		try (PreparedStatement update = this.connection.prepareStatement(
			"UPDATE " + this.tableName + " SET case_id = ? WHERE id = ? AND (case_id IS NULL OR case_id = '')"
		)) {
			for (long entryId : entryIds) {
				update.setString(1, caseId.toLowerCase(Locale.ROOT));
				update.setLong(2, entryId);
				update.addBatch();
			}
			update.executeBatch();
		}
	}

	/**
	 * Returns entries linked to the case through the link table, newest first. The limit is
	 * clamped to at least 1.
	 */
	@Override
	public synchronized List<LedgerEntry> caseEntries(String caseId, int maxResults) throws SQLException {
		ensureConnected();
		String sql = """
SELECT e.* FROM %s e
JOIN %s ce ON ce.entry_id = e.id
WHERE ce.case_id = ?
ORDER BY e.timestamp_millis DESC, e.id DESC
LIMIT ?
""".formatted(this.tableName, this.caseEntriesTableName);
		List<LedgerEntry> entries = new ArrayList<>();
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			statement.setString(1, caseId.toLowerCase(Locale.ROOT));
			statement.setInt(2, Math.max(1, maxResults));
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					entries.add(readEntry(resultSet));
				}
			}
		}
		return entries;
	}

	/**
	 * Stores rollback problems in one batch. A null or blank batchId argument falls back to each
	 * issue's own batch id.
	 */
	@Override
	public synchronized void addRollbackIssues(String batchId, Collection<RollbackIssue> issues) throws SQLException {
		if (issues.isEmpty()) {
			return;
		}
		ensureConnected();
		String sql = """
INSERT INTO %s (batch_id, entry_id, action, world_name, x, y, z, issue_type, details, skipped, timestamp_millis)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
""".formatted(this.rollbackIssuesTableName);
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			for (RollbackIssue issue : issues) {
				statement.setString(1, batchId == null || batchId.isBlank() ? issue.batchId() : batchId);
				statement.setLong(2, issue.entryId());
				statement.setString(3, issue.action().name());
				statement.setString(4, issue.worldName());
				statement.setInt(5, issue.x());
				statement.setInt(6, issue.y());
				statement.setInt(7, issue.z());
				statement.setString(8, issue.type().name());
				statement.setString(9, issue.details());
				statement.setBoolean(10, issue.skipped());
				statement.setLong(11, issue.timestampMillis());
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}

	/**
	 * Lists a batch's issues newest first, with id breaking timestamp ties. The batch id is
	 * matched as given, without lowercasing.
	 */
	@Override
	public synchronized List<RollbackIssue> rollbackIssues(String batchId, int maxResults) throws SQLException {
		ensureConnected();
		String sql = """
SELECT * FROM %s
WHERE batch_id = ?
ORDER BY timestamp_millis DESC, id DESC LIMIT ?
""".formatted(this.rollbackIssuesTableName);
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			statement.setString(1, batchId);
			statement.setInt(2, Math.max(1, maxResults));
			return readIssues(statement);
		}
	}

	/**
	 * Lists recent issues that were either skipped or not, chosen by the flag.
	 */
	@Override
	public synchronized List<RollbackIssue> recentRollbackIssues(boolean skipped, int maxResults) throws SQLException {
		ensureConnected();
		String sql = """
SELECT * FROM %s
WHERE skipped = ?
ORDER BY timestamp_millis DESC, id DESC LIMIT ?
""".formatted(this.rollbackIssuesTableName);
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			statement.setBoolean(1, skipped);
			statement.setInt(2, Math.max(1, maxResults));
			return readIssues(statement);
		}
	}

	/**
	 * Counts entries per action since the given time, largest count first.
	 */
	@Override
	public synchronized List<ActivitySummary> activitySummary(long sinceMillis, int maxResults) throws SQLException {
		ensureConnected();
		String sql = """
SELECT action, COUNT(*) AS action_count
FROM %s
WHERE timestamp_millis >= ?
GROUP BY action
ORDER BY action_count DESC
LIMIT ?
""".formatted(this.tableName);
		List<ActivitySummary> summaries = new ArrayList<>();
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			statement.setLong(1, sinceMillis);
			statement.setInt(2, Math.max(1, maxResults));
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					// valueOf throws IllegalArgumentException if a stored action is not an
					// ActionType constant name; insertBatch always writes name().
					summaries.add(new ActivitySummary(
						ActionType.valueOf(resultSet.getString("action")),
						resultSet.getLong("action_count")
					));
				}
			}
		}
		return summaries;
	}

	/**
	 * Groups by user_name rather than user_id, so one player recorded under two names appears as
	 * two rows. Blank and null names are excluded.
	 */
	@Override
	public synchronized List<UserActivitySummary> topUsers(long sinceMillis, int maxResults) throws SQLException {
		ensureConnected();
		String sql = """
SELECT user_name, COUNT(*) AS user_count
FROM %s
WHERE timestamp_millis >= ? AND user_name IS NOT NULL AND user_name != ''
GROUP BY user_name
ORDER BY user_count DESC
LIMIT ?
""".formatted(this.tableName);
		List<UserActivitySummary> summaries = new ArrayList<>();
		try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
			statement.setLong(1, sinceMillis);
			statement.setInt(2, Math.max(1, maxResults));
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					summaries.add(new UserActivitySummary(
						resultSet.getString("user_name"),
						resultSet.getLong("user_count")
					));
				}
			}
		}
		return summaries;
	}

	/**
	 * Built from stats(). It passes true and zeros for the last three fields and runs no separate
	 * connection check.
	 */
	@Override
	public synchronized StorageHealth storageHealth() throws SQLException {
		LedgerStats stats = stats();
		return new StorageHealth(true, description(), stats.rows(), stats.rolledBackRows(), 0, 0, 0);
	}

	/**
	 * Re-issues the same main-table index statements as createSchema. On SQLite, IF NOT EXISTS
	 * leaves existing indexes untouched, and the auxiliary-table indexes are not included.
	 */
	@Override
	public synchronized void reindex() throws SQLException {
		ensureConnected();
		createIndex(indexName("time"), "timestamp_millis");
		createIndex(indexName("user"), "user_name");
		createIndex(indexName("user_id"), "user_id");
		createIndex(indexName("action"), "action");
		createIndex(indexName("location"), "world_name, x, y, z");
		createIndex(indexName("target"), "target_type");
		createIndex(indexName("chunk"), "world_name, chunk_x, chunk_z");
		createIndex(indexName("material"), "material_key");
		createIndex(indexName("entity"), "entity_key");
		createIndex(indexName("item"), "item_key");
		createIndex(indexName("cause"), "cause_type");
		createIndex(indexName("source_plugin"), "source_plugin");
		createIndex(indexName("case"), "case_id");
		createIndex(indexName("rollback_batch"), "rollback_batch_id");
	}

	/**
	 * Writes a subset of the entry columns to a new CSV file named with the current epoch millis,
	 * in ascending id order. Every field goes through csv().
	 */
	@Override
	public synchronized BackupResult backup(File destinationDirectory) throws SQLException {
		ensureConnected();
		try {
			// Creates the destination folder and any missing parents, so a fresh path works.
			Files.createDirectories(destinationDirectory.toPath());
			File output = new File(destinationDirectory, "blockledger-backup-" + System.currentTimeMillis() + ".csv");
			long rows = 0L;
			try (FileWriter writer = new FileWriter(output, StandardCharsets.UTF_8);
				 Statement statement = this.connection.createStatement();
				 ResultSet resultSet = statement.executeQuery("SELECT * FROM " + this.tableName + " ORDER BY id ASC")) {
				writer.write("id,timestamp,action,user,world,x,y,z,target,rolled_back,cause,source,case,batch,structured_metadata,reconstruction_version,reconstruction_exact\n");
				while (resultSet.next()) {
					writer.write(csv(resultSet.getLong("id")) + ","
						+ csv(resultSet.getLong("timestamp_millis")) + ","
						+ csv(resultSet.getString("action")) + ","
						+ csv(resultSet.getString("user_name")) + ","
						+ csv(resultSet.getString("world_name")) + ","
						+ csv(resultSet.getInt("x")) + ","
						+ csv(resultSet.getInt("y")) + ","
						+ csv(resultSet.getInt("z")) + ","
						+ csv(resultSet.getString("target_type")) + ","
						+ csv(resultSet.getBoolean("rolled_back")) + ","
						+ csv(resultSet.getString("cause_type")) + ","
						+ csv(resultSet.getString("source_plugin")) + ","
						+ csv(resultSet.getString("case_id")) + ","
						+ csv(resultSet.getString("rollback_batch_id")) + ","
						+ csv(resultSet.getString("structured_metadata")) + ","
						+ csv(resultSet.getInt("reconstruction_version")) + ","
						+ csv(resultSet.getBoolean("reconstruction_exact")) + "\n");
					rows++;
				}
			}
			// Runs after try-with-resources has closed the writer, so output.length() reflects the
			// flushed file size.
			return new BackupResult(output, rows, output.length());
		} catch (IOException exception) {
			// File errors are wrapped so callers handle a single exception type.
			throw new SQLException("Unable to create BlockLedger backup.", exception);
		}
	}

	@Override
	public synchronized long countRows() throws SQLException {
		ensureConnected();
		try (Statement statement = this.connection.createStatement();
			 ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + this.tableName)) {
			return resultSet.next() ? resultSet.getLong(1) : 0L;
		}
	}

	/**
	 * Gathers the row count, rolled-back count and timestamp range in one aggregate query.
	 */
	@Override
	public synchronized LedgerStats stats() throws SQLException {
		ensureConnected();
		try (Statement statement = this.connection.createStatement();
			 ResultSet resultSet = statement.executeQuery("""
SELECT COUNT(*) AS row_count,
       SUM(CASE WHEN rolled_back THEN 1 ELSE 0 END) AS rolled_back_rows,
       COALESCE(MIN(timestamp_millis), 0) AS oldest_timestamp_millis,
       COALESCE(MAX(timestamp_millis), 0) AS newest_timestamp_millis
FROM %s
""".formatted(this.tableName))) {
			if (!resultSet.next()) {
				return new LedgerStats(0L, 0L, 0L, 0L);
			}
			return new LedgerStats(
				resultSet.getLong("row_count"),
				resultSet.getLong("rolled_back_rows"),
				resultSet.getLong("oldest_timestamp_millis"),
				resultSet.getLong("newest_timestamp_millis")
			);
		}
	}

	/**
	 * Not synchronized, since it reads only settings. Remote URLs pass through redactJdbcUrl
	 * before display.
	 */
	@Override
	public String description() {
		return this.settings.type() == StorageType.SQLITE
			? "SQLite:" + sqliteFile().getAbsolutePath()
			: DatabaseStorageSettings.redactJdbcUrl(remoteJdbcUrl());
	}

	/**
	 * Nulls the field after closing, so a later data call reopens the connection through
	 * ensureConnected.
	 */
	@Override
	public synchronized void close() throws SQLException {
		if (this.connection != null) {
			this.connection.close();
			this.connection = null;
		}
	}

	/**
	 * Creates the entries table with the current column set. CREATE TABLE IF NOT EXISTS leaves an
	 * existing older table unchanged, which is why the column migration follows.
	 */
	private void createSchema() throws SQLException {
		String idColumn = this.settings.type() == StorageType.SQLITE
			? "INTEGER PRIMARY KEY AUTOINCREMENT"
			: "BIGINT PRIMARY KEY AUTO_INCREMENT";

		try (Statement statement = this.connection.createStatement()) {
			statement.execute("""
CREATE TABLE IF NOT EXISTS %s (
  id %s,
  timestamp_millis BIGINT NOT NULL,
  action VARCHAR(64) NOT NULL,
  user_id VARCHAR(36),
  user_name VARCHAR(64),
  world_name VARCHAR(128) NOT NULL,
  x INT NOT NULL,
  y INT NOT NULL,
  z INT NOT NULL,
  target_type VARCHAR(128) NOT NULL,
  target_data TEXT,
  before_data TEXT,
  after_data TEXT,
  metadata TEXT,
  rolled_back BOOLEAN NOT NULL DEFAULT FALSE,
  actor_type VARCHAR(32) NOT NULL DEFAULT 'system',
  cause_type VARCHAR(64) NOT NULL DEFAULT 'environment',
  source_plugin VARCHAR(64) NOT NULL DEFAULT 'minecraft',
  world_uuid VARCHAR(36),
  chunk_x INT NOT NULL DEFAULT 0,
  chunk_z INT NOT NULL DEFAULT 0,
  material_key VARCHAR(128),
  entity_key VARCHAR(128),
  item_key VARCHAR(128),
  session_id VARCHAR(64),
  case_id VARCHAR(64),
  rollback_batch_id VARCHAR(64),
  reversible BOOLEAN NOT NULL DEFAULT TRUE,
  redacted BOOLEAN NOT NULL DEFAULT FALSE,
  structured_metadata TEXT,
  reconstruction_version INT NOT NULL DEFAULT 0,
  reconstruction_exact BOOLEAN NOT NULL DEFAULT FALSE,
  reconstruction_before_data TEXT,
  reconstruction_after_data TEXT,
  reconstruction_actor_data TEXT,
  reconstruction_playback_hints TEXT
)
""".formatted(this.tableName, idColumn));
		}

		// Must run before the index creation below, because a table from an older layout may lack
		// indexed columns such as chunk_x or case_id.
		migrateEntriesSchema();
		createAuxiliarySchema();

		createIndex(indexName("time"), "timestamp_millis");
		createIndex(indexName("user"), "user_name");
		createIndex(indexName("user_id"), "user_id");
		createIndex(indexName("action"), "action");
		createIndex(indexName("location"), "world_name, x, y, z");
		createIndex(indexName("target"), "target_type");
		createIndex(indexName("chunk"), "world_name, chunk_x, chunk_z");
		createIndex(indexName("material"), "material_key");
		createIndex(indexName("entity"), "entity_key");
		createIndex(indexName("item"), "item_key");
		createIndex(indexName("cause"), "cause_type");
		createIndex(indexName("source_plugin"), "source_plugin");
		createIndex(indexName("case"), "case_id");
		createIndex(indexName("rollback_batch"), "rollback_batch_id");
	}

	/**
	 * Adds each newer column with the same definition used in CREATE TABLE, so old and new
	 * databases end with matching layouts.
	 */
	private void migrateEntriesSchema() throws SQLException {
		addColumnIfMissing("actor_type", "VARCHAR(32) NOT NULL DEFAULT 'system'");
		addColumnIfMissing("cause_type", "VARCHAR(64) NOT NULL DEFAULT 'environment'");
		addColumnIfMissing("source_plugin", "VARCHAR(64) NOT NULL DEFAULT 'minecraft'");
		addColumnIfMissing("world_uuid", "VARCHAR(36)");
		addColumnIfMissing("chunk_x", "INT NOT NULL DEFAULT 0");
		addColumnIfMissing("chunk_z", "INT NOT NULL DEFAULT 0");
		addColumnIfMissing("material_key", "VARCHAR(128)");
		addColumnIfMissing("entity_key", "VARCHAR(128)");
		addColumnIfMissing("item_key", "VARCHAR(128)");
		addColumnIfMissing("session_id", "VARCHAR(64)");
		addColumnIfMissing("case_id", "VARCHAR(64)");
		addColumnIfMissing("rollback_batch_id", "VARCHAR(64)");
		addColumnIfMissing("reversible", "BOOLEAN NOT NULL DEFAULT TRUE");
		addColumnIfMissing("redacted", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("structured_metadata", "TEXT");
		addColumnIfMissing("reconstruction_version", "INT NOT NULL DEFAULT 0");
		addColumnIfMissing("reconstruction_exact", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("reconstruction_before_data", "TEXT");
		addColumnIfMissing("reconstruction_after_data", "TEXT");
		addColumnIfMissing("reconstruction_actor_data", "TEXT");
		addColumnIfMissing("reconstruction_playback_hints", "TEXT");

		// Backfills chunk coordinates only for rows still at the default 0 with a nonzero block
		// coordinate. Rows whose chunk really is 0 match again on each run but get the same value.
		try (Statement statement = this.connection.createStatement()) {
			statement.executeUpdate("UPDATE " + this.tableName + " SET chunk_x = " + floorChunk("x") + " WHERE chunk_x = 0 AND x != 0");
			statement.executeUpdate("UPDATE " + this.tableName + " SET chunk_z = " + floorChunk("z") + " WHERE chunk_z = 0 AND z != 0");
		}
	}

	/**
	 * For x = 17, SQLite gives 17 / 16 = 1. For x = -1, it gives (-1 - 15) / 16 = -1. For x = -17,
	 * it gives -32 / 16 = -2. Plain truncation would have put -1 in chunk 0.
	 */
	private String floorChunk(String column) {
		// Floor division by 16, so negative block coordinates map to negative chunks.
		return this.settings.type() == StorageType.SQLITE
			? "(CASE WHEN " + column + " >= 0 THEN " + column + " / 16 ELSE (" + column + " - 15) / 16 END)"
			: "FLOOR(" + column + " / 16)";
	}

	/**
	 * Creates the case, link and rollback-issue tables along with their indexes. The link table's
	 * composite primary key makes each case-entry pair unique.
	 */
	private void createAuxiliarySchema() throws SQLException {
		try (Statement statement = this.connection.createStatement()) {
			statement.execute("""
CREATE TABLE IF NOT EXISTS %s (
  id VARCHAR(64) PRIMARY KEY,
  title VARCHAR(160) NOT NULL,
  status VARCHAR(16) NOT NULL,
  creator_id VARCHAR(36),
  creator_name VARCHAR(64) NOT NULL,
  created_at_millis BIGINT NOT NULL,
  updated_at_millis BIGINT NOT NULL,
  notes TEXT
)
""".formatted(this.casesTableName));
			statement.execute("""
CREATE TABLE IF NOT EXISTS %s (
  case_id VARCHAR(64) NOT NULL,
  entry_id BIGINT NOT NULL,
  added_at_millis BIGINT NOT NULL,
  PRIMARY KEY (case_id, entry_id)
)
""".formatted(this.caseEntriesTableName));
			statement.execute("""
CREATE TABLE IF NOT EXISTS %s (
  id %s,
  batch_id VARCHAR(64) NOT NULL,
  entry_id BIGINT NOT NULL,
  action VARCHAR(64) NOT NULL,
  world_name VARCHAR(128) NOT NULL,
  x INT NOT NULL,
  y INT NOT NULL,
  z INT NOT NULL,
  issue_type VARCHAR(64) NOT NULL,
  details TEXT,
  skipped BOOLEAN NOT NULL,
  timestamp_millis BIGINT NOT NULL
)
""".formatted(this.rollbackIssuesTableName, this.settings.type() == StorageType.SQLITE ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGINT PRIMARY KEY AUTO_INCREMENT"));
		}
		createIndex(indexName("case_status"), this.casesTableName, "status, updated_at_millis");
		createIndex(indexName("case_entry_entry"), this.caseEntriesTableName, "entry_id");
		createIndex(indexName("issue_batch"), this.rollbackIssuesTableName, "batch_id");
		createIndex(indexName("issue_time"), this.rollbackIssuesTableName, "timestamp_millis");
		createIndex(indexName("issue_skipped"), this.rollbackIssuesTableName, "skipped");
	}

	/**
	 * Shortcut for indexes on the main entries table.
	 */
	private void createIndex(String name, String columns) throws SQLException {
		createIndex(name, this.tableName, columns);
	}

	/**
	 * Only the SQLite form carries IF NOT EXISTS. For remote databases, an existing index raises
	 * an error that is ignored when isDuplicateIndexError matches it.
	 */
	private void createIndex(String name, String targetTableName, String columns) throws SQLException {
		String sql = this.settings.type() == StorageType.SQLITE
			? "CREATE INDEX IF NOT EXISTS " + name + " ON " + targetTableName + "(" + columns + ")"
			: "CREATE INDEX " + name + " ON " + targetTableName + "(" + columns + ")";
		try (Statement statement = this.connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException exception) {
			if (this.settings.type() != StorageType.SQLITE && isDuplicateIndexError(exception)) {
				return;
			}
			throw exception;
		}
	}

	/**
	 * If ALTER TABLE fails, the column is checked again. A column that now exists, for example one
	 * added by a concurrent process, counts as success.
	 */
	private void addColumnIfMissing(String columnName, String columnDefinition) throws SQLException {
		if (columnExists(this.tableName, columnName)) {
			return;
		}
		try (Statement statement = this.connection.createStatement()) {
			statement.execute("ALTER TABLE " + this.tableName + " ADD COLUMN " + columnName + " " + columnDefinition);
		} catch (SQLException exception) {
			if (!columnExists(this.tableName, columnName)) {
				throw exception;
			}
		}
	}

	private boolean columnExists(String targetTableName, String columnName) throws SQLException {
		try (ResultSet columns = this.connection.getMetaData().getColumns(null, null, targetTableName, columnName)) {
			if (columns.next()) {
				return true;
			}
		}

		if (this.settings.type() == StorageType.SQLITE) {
			try (Statement statement = this.connection.createStatement();
				 ResultSet resultSet = statement.executeQuery("PRAGMA table_info(" + targetTableName + ")")) {
				while (resultSet.next()) {
					if (columnName.equalsIgnoreCase(resultSet.getString("name"))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isDuplicateIndexError(SQLException exception) {
		String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase(Locale.ROOT);
		// 42S11 is the SQLSTATE for an index that already exists. The message checks also catch
		// duplicate-key errors, SQLite's "UNIQUE constraint failed" among them, which is why
		// addCaseEntries reuses this test.
		return "42S11".equals(exception.getSQLState())
			|| message.contains("duplicate")
			|| message.contains("already exists")
			|| message.contains("unique constraint");
	}

	/**
	 * Parameter indexes 1 to 35 follow the column list in insertBatch. A null userId becomes SQL
	 * NULL; other strings are passed as they are.
	 */
	private void bindEntry(PreparedStatement statement, LedgerEntry entry) throws SQLException {
		statement.setLong(1, entry.timestampMillis());
		statement.setString(2, entry.action().name());
		if (entry.userId() == null) {
			statement.setNull(3, Types.VARCHAR);
		} else {
			statement.setString(3, entry.userId().toString());
		}
		statement.setString(4, entry.userName());
		statement.setString(5, entry.worldName());
		statement.setInt(6, entry.x());
		statement.setInt(7, entry.y());
		statement.setInt(8, entry.z());
		statement.setString(9, entry.targetType());
		statement.setString(10, entry.targetData());
		statement.setString(11, entry.beforeData());
		statement.setString(12, entry.afterData());
		statement.setString(13, entry.metadata());
		statement.setBoolean(14, entry.rolledBack());
		statement.setString(15, entry.actorType());
		statement.setString(16, entry.causeType());
		statement.setString(17, entry.sourcePlugin());
		statement.setString(18, entry.worldUuid());
		statement.setInt(19, entry.chunkX());
		statement.setInt(20, entry.chunkZ());
		statement.setString(21, entry.materialKey());
		statement.setString(22, entry.entityKey());
		statement.setString(23, entry.itemKey());
		statement.setString(24, entry.sessionId());
		statement.setString(25, entry.caseId());
		statement.setString(26, entry.rollbackBatchId());
		statement.setBoolean(27, entry.reversible());
		statement.setBoolean(28, entry.redacted());
		statement.setString(29, entry.structuredMetadata());
		statement.setInt(30, entry.reconstructionVersion());
		statement.setBoolean(31, entry.reconstructionExact());
		statement.setString(32, entry.reconstructionBeforeData());
		statement.setString(33, entry.reconstructionAfterData());
		statement.setString(34, entry.reconstructionActorData());
		statement.setString(35, entry.reconstructionPlaybackHints());
	}

	/**
	 * Rebuilds an entry including its generated id. A null user_id gives a null UUID, while
	 * malformed UUID text makes UUID.fromString throw.
	 */
	private LedgerEntry readEntry(ResultSet resultSet) throws SQLException {
		String userIdText = resultSet.getString("user_id");
		return new LedgerEntry(
			resultSet.getLong("id"),
			resultSet.getLong("timestamp_millis"),
			ActionType.valueOf(resultSet.getString("action")),
			userIdText == null ? null : UUID.fromString(userIdText),
			resultSet.getString("user_name"),
			resultSet.getString("world_name"),
			resultSet.getInt("x"),
			resultSet.getInt("y"),
			resultSet.getInt("z"),
			resultSet.getString("target_type"),
			resultSet.getString("target_data"),
			resultSet.getString("before_data"),
			resultSet.getString("after_data"),
			resultSet.getString("metadata"),
			resultSet.getBoolean("rolled_back"),
			resultSet.getString("actor_type"),
			resultSet.getString("cause_type"),
			resultSet.getString("source_plugin"),
			resultSet.getString("world_uuid"),
			resultSet.getInt("chunk_x"),
			resultSet.getInt("chunk_z"),
			resultSet.getString("material_key"),
			resultSet.getString("entity_key"),
			resultSet.getString("item_key"),
			resultSet.getString("session_id"),
			resultSet.getString("case_id"),
			resultSet.getString("rollback_batch_id"),
			resultSet.getBoolean("reversible"),
			resultSet.getBoolean("redacted"),
			resultSet.getString("structured_metadata"),
			resultSet.getInt("reconstruction_version"),
			resultSet.getBoolean("reconstruction_exact"),
			resultSet.getString("reconstruction_before_data"),
			resultSet.getString("reconstruction_after_data"),
			resultSet.getString("reconstruction_actor_data"),
			resultSet.getString("reconstruction_playback_hints")
		);
	}

	/**
	 * Parameter order follows the INSERT column list in addCase, with the id first.
	 */
	private void bindCase(PreparedStatement statement, BlockLedgerCase ledgerCase) throws SQLException {
		statement.setString(1, ledgerCase.id());
		statement.setString(2, ledgerCase.title());
		statement.setString(3, ledgerCase.status().name());
		setUuid(statement, 4, ledgerCase.creatorId());
		statement.setString(5, ledgerCase.creatorName());
		statement.setLong(6, ledgerCase.createdAtMillis());
		statement.setLong(7, ledgerCase.updatedAtMillis());
		statement.setString(8, ledgerCase.notes());
	}

	/**
	 * A blank or null creator_id maps to a null UUID.
	 */
	private BlockLedgerCase readCase(ResultSet resultSet) throws SQLException {
		String creatorId = resultSet.getString("creator_id");
		return new BlockLedgerCase(
			resultSet.getString("id"),
			resultSet.getString("title"),
			CaseStatus.valueOf(resultSet.getString("status")),
			creatorId == null || creatorId.isBlank() ? null : UUID.fromString(creatorId),
			resultSet.getString("creator_name"),
			resultSet.getLong("created_at_millis"),
			resultSet.getLong("updated_at_millis"),
			resultSet.getString("notes")
		);
	}

	/**
	 * Executes the already-bound statement and maps every row. Shared by both rollback-issue
	 * queries.
	 */
	private List<RollbackIssue> readIssues(PreparedStatement statement) throws SQLException {
		List<RollbackIssue> issues = new ArrayList<>();
		try (ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				issues.add(new RollbackIssue(
					resultSet.getString("batch_id"),
					resultSet.getLong("entry_id"),
					ActionType.valueOf(resultSet.getString("action")),
					resultSet.getString("world_name"),
					resultSet.getInt("x"),
					resultSet.getInt("y"),
					resultSet.getInt("z"),
					RollbackIssueType.valueOf(resultSet.getString("issue_type")),
					resultSet.getString("details"),
					resultSet.getBoolean("skipped"),
					resultSet.getLong("timestamp_millis")
				));
			}
		}
		return issues;
	}

	/**
	 * Writes SQL NULL for a missing UUID and its string form otherwise.
	 */
	private void setUuid(PreparedStatement statement, int index, UUID uuid) throws SQLException {
		if (uuid == null) {
			statement.setNull(index, Types.VARCHAR);
		} else {
			statement.setString(index, uuid.toString());
		}
	}

	/**
	 * Include terms are ORed inside one group, and each exclude adds its own AND. For include
	 * [stone, dirt] and exclude [torch], the SQL is AND (e LIKE ? OR e LIKE ?) AND e NOT LIKE ?,
	 * bound as %stone%, %dirt%, %torch%.
	 */
	private void appendSearchFilters(StringBuilder sql, List<Object> values, QueryParameters parameters) {
		String searchable = searchableExpression();
		if (!parameters.include().isEmpty()) {
			sql.append(" AND (");
			int index = 0;
			for (String include : parameters.include()) {
				if (index++ > 0) {
					sql.append(" OR ");
				}
				// '!' is the LIKE escape character, matching the escaping done by escapeLike.
				sql.append(searchable).append(" LIKE ? ESCAPE '!'");
				values.add("%" + escapeLike(include) + "%");
			}
			sql.append(')');
		}

		for (String exclude : parameters.exclude()) {
			sql.append(" AND ").append(searchable).append(" NOT LIKE ? ESCAPE '!'");
			values.add("%" + escapeLike(exclude) + "%");
		}
	}

	/**
	 * Opens the WHERE clause with an inclusive lower time bound. The upper bound is added only
	 * when untilMillis is not the Long.MAX_VALUE sentinel.
	 */
	private void appendLookupFilters(StringBuilder sql, List<Object> values, QueryParameters parameters) {
		sql.append(" WHERE timestamp_millis >= ?");
		values.add(parameters.sinceMillis());
		if (parameters.untilMillis() != Long.MAX_VALUE) {
			sql.append(" AND timestamp_millis <= ?");
			values.add(parameters.untilMillis());
		}
		appendCommonFilters(sql, values, parameters);
	}

	/**
	 * With no upper bound, sinceMillis acts as a cutoff and rows strictly older than it are
	 * deleted. With both bounds, the inclusive range is deleted. The same since value therefore
	 * selects opposite sides in purge and query.
	 */
	private void appendPurgeFilters(StringBuilder sql, List<Object> values, QueryParameters parameters) {
		if (parameters.untilMillis() == Long.MAX_VALUE) {
			sql.append(" WHERE timestamp_millis < ?");
			values.add(parameters.sinceMillis());
		} else {
			sql.append(" WHERE timestamp_millis >= ? AND timestamp_millis <= ?");
			values.add(parameters.sinceMillis());
			values.add(parameters.untilMillis());
		}
		appendCommonFilters(sql, values, parameters);
	}

	/**
	 * Every clause here starts with AND, so the caller must already have opened the WHERE. Values
	 * are appended in exactly the order their placeholders appear.
	 */
	private void appendCommonFilters(StringBuilder sql, List<Object> values, QueryParameters parameters) {
		if (!parameters.users().isEmpty()) {
			// One user list is matched against both names and UUID strings, so its values are
			// added twice, first for the name placeholders and then for the id placeholders.
			sql.append(" AND (lower(user_name) IN (")
				.append(placeholders(parameters.users().size()))
				.append(") OR lower(user_id) IN (")
				.append(placeholders(parameters.users().size()))
				.append("))");
			values.addAll(parameters.users());
			values.addAll(parameters.users());
		}

		if (!parameters.actions().isEmpty()) {
			sql.append(" AND action IN (").append(placeholders(parameters.actions().size())).append(')');
			parameters.actions().forEach(action -> values.add(action.name()));
		}

		switch (parameters.radius().mode()) {
			case WORLD -> {
				sql.append(" AND lower(world_name) = ?");
				values.add(parameters.radius().worldName().toLowerCase(Locale.ROOT));
			}
			// Selects an axis-aligned cube, not a sphere. Center (100, 64, -20) with radius 5
			// gives x 95..105, y 59..69 and z -25..-15, all inclusive.
			case NEARBY -> {
				RadiusFilter radius = parameters.radius();
				sql.append(" AND lower(world_name) = ? AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ?");
				values.add(radius.worldName().toLowerCase(Locale.ROOT));
				values.add(radius.centerX() - radius.radius());
				values.add(radius.centerX() + radius.radius());
				values.add(radius.centerY() - radius.radius());
				values.add(radius.centerY() + radius.radius());
				values.add(radius.centerZ() - radius.radius());
				values.add(radius.centerZ() + radius.radius());
			}
			case BOUNDS -> {
				RadiusFilter radius = parameters.radius();
				sql.append(" AND lower(world_name) = ? AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ?");
				values.add(radius.worldName().toLowerCase(Locale.ROOT));
				values.add(radius.minX());
				values.add(radius.maxX());
				values.add(radius.minY());
				values.add(radius.maxY());
				values.add(radius.minZ());
				values.add(radius.maxZ());
			}
			// Any other radius mode adds no location constraint.
			default -> {
			}
		}

		appendInFilter(sql, values, "material_key", parameters.materials());
		appendInFilter(sql, values, "entity_key", parameters.entities());
		appendInFilter(sql, values, "item_key", parameters.items());
		appendInFilter(sql, values, "cause_type", parameters.causes());
		appendInFilter(sql, values, "source_plugin", parameters.sourcePlugins());
		appendInFilter(sql, values, "case_id", parameters.caseIds());
		appendInFilter(sql, values, "rollback_batch_id", parameters.batchIds());
		appendInFilter(sql, values, "session_id", parameters.sessionIds());
		appendStateFilters(sql, values, "before_data", parameters.beforeStates());
		appendStateFilters(sql, values, "after_data", parameters.afterStates());

		parameters.rolledBackFilter().ifPresent(rolledBack -> {
			sql.append(" AND rolled_back = ?");
			values.add(rolledBack);
		});
		appendSearchFilters(sql, values, parameters);
	}

	/**
	 * Null columns are treated as '' and compared in lowercase against the supplied values. An
	 * empty collection adds nothing.
	 */
	private void appendInFilter(StringBuilder sql, List<Object> values, String column, Collection<String> filterValues) {
		if (filterValues.isEmpty()) {
			return;
		}
		sql.append(" AND lower(coalesce(").append(column).append(", '')) IN (")
			.append(placeholders(filterValues.size()))
			.append(')');
		values.addAll(filterValues);
	}

	/**
	 * Each state value must appear as a substring of the column. Several values are ANDed, so all
	 * of them must match.
	 */
	private void appendStateFilters(StringBuilder sql, List<Object> values, String column, Collection<String> filterValues) {
		for (String value : filterValues) {
			sql.append(" AND lower(coalesce(").append(column).append(", '')) LIKE ? ESCAPE '!'");
			values.add("%" + escapeLike(value) + "%");
		}
	}

	/**
	 * VACUUM rewrites the SQLite file to release space freed by the delete. Remote databases skip
	 * it.
	 */
	private void vacuumSqliteAfterPurge() {
		if (this.settings.type() != StorageType.SQLITE) {
			return;
		}
		try (Statement vacuum = this.connection.createStatement()) {
			vacuum.execute("VACUUM");
		} catch (SQLException exception) {
			this.logger.warning("SQLite VACUUM failed after purge: " + exception.getMessage());
		}
	}

	/**
	 * Binds by runtime type, with placeholders numbered from 1. Booleans and other types fall
	 * through to setObject.
	 */
	private void bindValues(PreparedStatement statement, List<Object> values) throws SQLException {
		for (int index = 0; index < values.size(); index++) {
			Object value = values.get(index);
			switch (value) {
				case String string -> statement.setString(index + 1, string);
				case Integer integer -> statement.setInt(index + 1, integer);
				case Long longValue -> statement.setLong(index + 1, longValue);
				default -> statement.setObject(index + 1, value);
			}
		}
	}

	/**
	 * count 3 gives "?,?,?". Callers check for non-empty collections first, because 0 would
	 * produce an empty IN list.
	 */
	private String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

	/**
	 * Quotes every field and doubles embedded quotes: He said "hi" becomes "He said ""hi""". Null
	 * becomes an empty quoted field.
	 */
	private String csv(Object value) {
		String text = value == null ? "" : value.toString();
		return '"' + text.replace("\"", "\"\"") + '"';
	}

	/**
	 * Builds one lowercased text from the searchable columns. SQLite needs coalesce on each part
	 * because || with NULL yields NULL, while concat_ws skips NULL arguments.
	 */
	private String searchableExpression() {
		if (this.settings.type() == StorageType.SQLITE) {
			return "lower(coalesce(target_type, '') || ' ' || coalesce(target_data, '') || ' ' || coalesce(metadata, '') || ' ' || coalesce(user_name, '') || ' ' || coalesce(material_key, '') || ' ' || coalesce(entity_key, '') || ' ' || coalesce(item_key, '') || ' ' || coalesce(cause_type, '') || ' ' || coalesce(source_plugin, '') || ' ' || coalesce(structured_metadata, ''))";
		}
		return "lower(concat_ws(' ', target_type, target_data, metadata, user_name, material_key, entity_key, item_key, cause_type, source_plugin, structured_metadata))";
	}

	/**
	 * '!' must be doubled first, or the escapes added for % and _ would be doubled too. Input
	 * 50%_a! becomes 50!%!_a!!.
	 */
	private String escapeLike(String value) {
		return value
			.replace("!", "!!")
			.replace("%", "!%")
			.replace("_", "!_");
	}

	/**
	 * With prefix bl_, the base name entries becomes bl_entries. Characters outside letters,
	 * digits and underscore in the base name become underscores.
	 */
	private String tableName(String baseName) {
		return this.settings.tablePrefix() + baseName.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/**
	 * With prefix bl_, the suffix time becomes idx_bl_time. The prefix keeps index names distinct
	 * for each table set.
	 */
	private String indexName(String suffix) {
		return "idx_" + this.settings.tablePrefix() + suffix.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/**
	 * Lazily (re)connects. Every caller is synchronized on this object, so the nested synchronized
	 * initialize reenters the same monitor.
	 */
	private void ensureConnected() throws SQLException {
		if (this.connection == null || this.connection.isClosed()) {
			initialize();
		}
	}

	/**
	 * SQLite connects straight from the file URL. Remote types use the shared helper with the
	 * credentials chosen by type.
	 */
	private Connection openConnection() throws SQLException {
		if (this.settings.type() == StorageType.SQLITE) {
			return DriverManager.getConnection(jdbcUrl());
		}
		return DatabaseStorageSettings.openRemoteConnection(remoteJdbcUrl(), username(), password());
	}

	private String jdbcUrl() {
		if (this.settings.type() == StorageType.SQLITE) {
			return "jdbc:sqlite:" + sqliteFile().getAbsolutePath();
		}
		return remoteJdbcUrl();
	}

	/**
	 * The switch covers all three StorageType constants. SQLite needs no credentials and gets an
	 * empty string.
	 */
	private String username() {
		return switch (this.settings.type()) {
			case SQLITE -> "";
			case MYSQL -> this.settings.mysqlUsername();
			case MARIADB -> this.settings.mariadbUsername();
		};
	}

	private String password() {
		return switch (this.settings.type()) {
			case SQLITE -> "";
			case MYSQL -> this.settings.mysqlPassword();
			case MARIADB -> this.settings.mariadbPassword();
		};
	}

	/**
	 * Any type other than MariaDB uses the MySQL URL.
	 */
	private String remoteJdbcUrl() {
		return this.settings.type() == StorageType.MARIADB ? this.settings.mariadbJdbcUrl() : this.settings.mysqlJdbcUrl();
	}

	/**
	 * Resolves the database file inside the data folder. A blank name uses the default, and an
	 * absolute path or one whose canonical form leaves the folder (for example ../x.db) falls back
	 * to blockledger.db in the folder.
	 */
	private File sqliteFile() {
		String configuredFile = this.settings.sqliteFile() == null || this.settings.sqliteFile().isBlank()
			? DEFAULT_SQLITE_FILE
			: this.settings.sqliteFile();

		try {
			File root = this.dataFolder.getCanonicalFile();
			if (new File(configuredFile).isAbsolute()) {
				this.logger.warning("Ignoring absolute storage.sqlite-file path. SQLite data must stay inside the plugin data folder.");
				return new File(root, DEFAULT_SQLITE_FILE);
			}

			File candidate = new File(root, configuredFile).getCanonicalFile();
			// Compares canonical paths, so ".." segments and symbolic links are resolved before
			// the containment check.
			if (candidate.toPath().startsWith(root.toPath())) {
				return candidate;
			}

			this.logger.warning("Ignoring storage.sqlite-file path outside the plugin data folder.");
			return new File(root, DEFAULT_SQLITE_FILE);
		} catch (IOException exception) {
			this.logger.warning("Unable to resolve storage.sqlite-file safely. Using blockledger.db.");
			return new File(this.dataFolder, DEFAULT_SQLITE_FILE).getAbsoluteFile();
		}
	}

	/**
	 * Creates the file's parent folders if needed. A directory failure is wrapped as SQLException
	 * so initialize reports it like a connection error.
	 */
	private void ensureSqliteParentDirectory() throws SQLException {
		File parent = sqliteFile().getParentFile();
		if (parent == null) {
			return;
		}

		try {
			Files.createDirectories(parent.toPath());
		} catch (IOException exception) {
			throw new SQLException("Unable to create SQLite data directory.", exception);
		}
	}

}
