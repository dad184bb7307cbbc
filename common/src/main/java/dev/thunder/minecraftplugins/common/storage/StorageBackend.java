package dev.thunder.minecraftplugins.common.storage;

/**
 * Where a plug-in keeps its data: YAML files in its data folder, or a SQL database.
 */
public enum StorageBackend
{
    YAML(false),
    SQLITE(true),
    MYSQL(true),
    MARIADB(true);

    private final boolean database;

    StorageBackend(boolean database)
    {
        this.database = database;
    }

    public boolean database()
    {
        return database;
    }
}
