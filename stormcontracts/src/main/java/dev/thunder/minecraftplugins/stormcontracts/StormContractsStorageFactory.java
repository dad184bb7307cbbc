/*
 * Selects the storage backend from the configured type: YAML files for YAML, and one shared SQL
 * implementation for SQLite, MySQL and MariaDB.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.io.File;
import java.util.logging.Logger;

public final class StormContractsStorageFactory {
    private StormContractsStorageFactory() {
    }

    public static StormContractsStorage create(StormContractsSettings settings, File dataFolder, Logger logger) {
        // Switch expression over the storage type enum.
        return switch (settings.storage().type()) {
            case YAML -> new YamlStormContractsStorage(dataFolder, logger);
            case SQLITE, MYSQL, MARIADB -> new SqlStormContractsStorage(settings.storage(), dataFolder, logger);
        };
    }
}
