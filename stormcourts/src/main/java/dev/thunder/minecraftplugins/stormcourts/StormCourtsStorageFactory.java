/*
 * Picks the storage backend from the configured storage type. YAML gets the YAML implementation,
 * while SQLite, MySQL and MariaDB share the SQL implementation built from the storage settings.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.io.File;
import java.util.logging.Logger;

public final class StormCourtsStorageFactory {
    private StormCourtsStorageFactory() {
    }

    public static StormCourtsStorage create(StormCourtsSettings settings, File dataFolder, Logger logger) {
        return switch (settings.storage().type()) {
            case YAML -> new YamlStormCourtsStorage(dataFolder, logger);
            case SQLITE, MYSQL, MARIADB -> new SqlStormCourtsStorage(settings.storage(), dataFolder, logger);
        };
    }
}
