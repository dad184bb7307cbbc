package dev.thunder.minecraftplugins.common.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Text payloads by key in one table of the configured database. Each call opens its own connection
 * and creates the table if it is missing, so nothing is held open between calls.
 */
public final class SqlKeyValueStore
{
    private final DatabaseStorageSettings settings;
    private final File dataFolder;
    private final Logger logger;
    private final String table;

    public SqlKeyValueStore(DatabaseStorageSettings settings, File dataFolder, Logger logger, String name)
    {
        this.settings = settings;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.table = settings.tableName(name);
    }

    public Map<String, String> loadAll() throws SQLException
    {
        Map<String, String> rows = new LinkedHashMap<>();
        try(Connection connection = open();
            PreparedStatement statement = connection.prepareStatement("SELECT storage_key, payload FROM " + table + " ORDER BY storage_key");
            ResultSet result = statement.executeQuery())
        {
            while(result.next())
                rows.put(result.getString(1), result.getString(2));
        }
        return rows;
    }

    public Optional<String> load(String key) throws SQLException
    {
        try(Connection connection = open();
            PreparedStatement statement = connection.prepareStatement("SELECT payload FROM " + table + " WHERE storage_key = ?"))
        {
            statement.setString(1, key);
            try(ResultSet result = statement.executeQuery())
            {
                return result.next() ? Optional.ofNullable(result.getString(1)) : Optional.empty();
            }
        }
    }

    /**
     * Inserts or replaces the row of key.
     */
    public void save(String key, String value) throws SQLException
    {
        write(Map.of(key, value), false);
    }

    /**
     * Makes the table hold exactly rows, in one transaction: keys not in rows are deleted.
     */
    public void saveAll(Map<String, String> rows) throws SQLException
    {
        write(rows, true);
    }

    private void write(Map<String, String> rows, boolean replaceAll) throws SQLException
    {
        try(Connection connection = open())
        {
            connection.setAutoCommit(false);
            try
            {
                if(replaceAll)
                {
                    try(Statement statement = connection.createStatement())
                    {
                        statement.executeUpdate("DELETE FROM " + table);
                    }
                }
                else
                {
                    try(PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE storage_key = ?"))
                    {
                        statement.setString(1, rows.keySet().iterator().next());
                        statement.executeUpdate();
                    }
                }
                try(PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + " (storage_key, payload) VALUES (?, ?)"))
                {
                    for(Map.Entry<String, String> row : rows.entrySet())
                    {
                        statement.setString(1, row.getKey());
                        statement.setString(2, row.getValue());
                        statement.addBatch();
                    }
                    statement.executeBatch();
                }
                connection.commit();
            }
            catch(SQLException | RuntimeException exception)
            {
                try
                {
                    connection.rollback();
                }
                catch(SQLException rollbackFailure)
                {
                    logger.log(Level.WARNING, "Could not roll back a write to " + table + ".", rollbackFailure);
                }
                throw exception;
            }
        }
    }

    private Connection open() throws SQLException
    {
        Connection connection = settings.openConnection(dataFolder);
        try(Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (storage_key VARCHAR(191) NOT NULL PRIMARY KEY, payload "
                    + settings.payloadColumnType() + " NOT NULL)");
        }
        catch(SQLException exception)
        {
            connection.close();
            throw exception;
        }
        return connection;
    }
}
