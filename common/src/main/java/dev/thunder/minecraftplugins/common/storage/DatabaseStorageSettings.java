package dev.thunder.minecraftplugins.common.storage;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The storage section of a plug-in's config: the backend, the SQLite file inside the data folder,
 * the table prefix and the MySQL/MariaDB connection settings.
 */
public record DatabaseStorageSettings(
        StorageBackend type,
        String sqliteFile,
        String tablePrefix,
        String mysqlJdbcUrl,
        String mysqlUsername,
        String mysqlPassword,
        String mariadbJdbcUrl,
        String mariadbUsername,
        String mariadbPassword)
{
    /**
     * The prefix is concatenated into SQL, so only letters, digits and '_' pass.
     */
    private static final String TABLE_PREFIX_PATTERN = "[A-Za-z0-9_]{0,48}";

    /**
     * Reads path.type (yaml, sqlite, mysql, mariadb), path.sqlite-file, path.table-prefix and
     * path.mysql/mariadb.jdbc-url, username and password. A bad value is logged and replaced by its
     * default.
     */
    public static DatabaseStorageSettings fromConfig(FileConfiguration config, Logger logger, String path,
            String defaultSqliteFile, String defaultTablePrefix, String defaultDatabaseName)
    {
        String rawType = config.getString(path + ".type", "yaml");
        StorageBackend type;
        try
        {
            type = StorageBackend.valueOf((rawType == null ? "" : rawType).trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        }
        catch(IllegalArgumentException exception)
        {
            logger.warning("Invalid " + path + ".type value '" + rawType + "'. Using YAML.");
            type = StorageBackend.YAML;
        }
        String sqliteFile = config.getString(path + ".sqlite-file");
        if(sqliteFile == null || sqliteFile.isBlank())
        {
            sqliteFile = defaultSqliteFile;
        }
        else
        {
            Path file = Path.of(sqliteFile.trim()).normalize();
            if(file.isAbsolute() || file.startsWith(".."))
            {
                logger.warning("Ignoring " + path + ".sqlite-file outside the plugin data folder. Using " + defaultSqliteFile + ".");
                sqliteFile = defaultSqliteFile;
            }
        }
        String tablePrefix = config.getString(path + ".table-prefix");
        tablePrefix = tablePrefix == null ? defaultTablePrefix : tablePrefix.trim();
        if(!tablePrefix.matches(TABLE_PREFIX_PATTERN))
        {
            logger.warning("Invalid " + path + ".table-prefix value. Using " + defaultTablePrefix + ".");
            tablePrefix = defaultTablePrefix;
        }
        String mysqlJdbcUrl = config.getString(path + ".mysql.jdbc-url", "jdbc:mysql://localhost:3306/" + defaultDatabaseName);
        String mariadbJdbcUrl = config.getString(path + ".mariadb.jdbc-url", "jdbc:mariadb://localhost:3306/" + defaultDatabaseName);
        if(type == StorageBackend.MYSQL)
            checkUrl(mysqlJdbcUrl, logger, path + ".mysql.jdbc-url", "MySQL");
        if(type == StorageBackend.MARIADB)
            checkUrl(mariadbJdbcUrl, logger, path + ".mariadb.jdbc-url", "MariaDB");
        return new DatabaseStorageSettings(type, sqliteFile, tablePrefix,
                mysqlJdbcUrl, config.getString(path + ".mysql.username", ""), config.getString(path + ".mysql.password", ""),
                mariadbJdbcUrl, config.getString(path + ".mariadb.username", ""), config.getString(path + ".mariadb.password", ""));
    }

    public static DatabaseStorageSettings yaml()
    {
        return new DatabaseStorageSettings(StorageBackend.YAML, "data.db", "", "", "", "", "", "", "");
    }

    public DatabaseStorageSettings withType(StorageBackend newType)
    {
        return new DatabaseStorageSettings(newType, sqliteFile, tablePrefix, mysqlJdbcUrl, mysqlUsername, mysqlPassword,
                mariadbJdbcUrl, mariadbUsername, mariadbPassword);
    }

    /**
     * Where the data lives, for status lines and logs. Remote URLs are redacted and no password is
     * shown.
     */
    public String description(File dataFolder)
    {
        return switch(type)
        {
            case YAML -> "YAML:" + dataFolder.getAbsolutePath();
            case SQLITE -> "SQLite:" + new File(dataFolder, sqliteFile).getAbsolutePath();
            case MYSQL -> "MySQL:" + redactJdbcUrl(mysqlJdbcUrl);
            case MARIADB -> "MariaDB:" + redactJdbcUrl(mariadbJdbcUrl);
        };
    }

    /**
     * A new connection: the SQLite file in the data folder, else the MySQL or MariaDB URL.
     */
    public Connection openConnection(File dataFolder) throws SQLException
    {
        return switch(type)
        {
            case YAML -> throw new SQLException("YAML storage has no database connection.");
            case SQLITE ->
            {
                File file = new File(dataFolder, sqliteFile).getAbsoluteFile();
                file.getParentFile().mkdirs();
                yield DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
            }
            case MYSQL -> openRemoteConnection(mysqlJdbcUrl, mysqlUsername, mysqlPassword);
            case MARIADB -> openRemoteConnection(mariadbJdbcUrl, mariadbUsername, mariadbPassword);
        };
    }

    public String tableName(String base)
    {
        return tablePrefix + base;
    }

    /**
     * A column type for long text payloads.
     */
    public String payloadColumnType()
    {
        return switch(type)
        {
            case YAML, SQLITE -> "TEXT";
            case MYSQL, MARIADB -> "LONGTEXT";
        };
    }

    /**
     * Warns when the URL carries a password (which would show wherever the URL is shown) or turns
     * TLS off. The URL is kept either way.
     */
    public static void warnIfInsecureUrl(String url, Logger logger, String label)
    {
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT).replace(" ", "");
        if(lower.contains("password=") || lower.matches("jdbc:[a-z]+://[^/@?]*:[^/@?]*@.*"))
            logger.warning(label + " JDBC URL contains a password. Use the password setting instead.");
        if(lower.contains("usessl=false") || lower.contains("sslmode=disable") || lower.contains("requiressl=false"))
            logger.warning(label + " JDBC URL disables TLS. The connection and its password are not encrypted.");
    }

    /**
     * The URL with any password in its user part or parameters replaced by ***.
     */
    public static String redactJdbcUrl(String url)
    {
        if(url == null)
            return "";
        return url.replaceAll("(//[^/@?:]*:)[^/@?]*@", "$1***@")
                .replaceAll("(?i)((?:password|pwd)=)[^&;]*", "$1***");
    }

    public static Connection openRemoteConnection(String url, String user, String password) throws SQLException
    {
        return DriverManager.getConnection(url, user, password);
    }

    private static void checkUrl(String url, Logger logger, String key, String label)
    {
        if(url == null || url.isBlank())
            logger.warning(key + " is empty while " + label + " storage is enabled.");
        else
            warnIfInsecureUrl(url, logger, label);
    }
}
