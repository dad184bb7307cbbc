/*
 * Maps the configured storage type to a backend: YAML gets YamlStormHotelsStorage, while SQLite,
 * MySQL and MariaDB share SqlStormHotelsStorage, which receives the full storage settings.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.io.File;
import java.util.logging.Logger;

public final class StormHotelsStorageFactory {

    private StormHotelsStorageFactory() {
    }

    public static StormHotelsStorage create(StormHotelsSettings settings, File dataFolder, Logger logger) {
        // The switch lists every type it handles with no default branch.
        return switch (settings.storage().type()) {
            case YAML -> new YamlStormHotelsStorage(dataFolder, logger);
            case SQLITE, MYSQL, MARIADB -> new SqlStormHotelsStorage(settings.storage(), dataFolder, logger);
        };
    }
}
