/*
 * Maps the configured storage type to a backend: YAML gets the YAML store; SQLite, MySQL and
 * MariaDB share the SQL store.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.io.File;
import java.util.logging.Logger;

public final class CommandFoundryStorageFactory {

    private CommandFoundryStorageFactory() {
    }

    public static CommandFoundryStorage create(CommandFoundrySettings settings, File dataFolder, Logger logger) {
        // The switch expression has no default, so a new storage type will not compile until it
        // gets a case here.
        return switch (settings.storage().type()) {
            case YAML -> new YamlCommandFoundryStorage(dataFolder, logger);
            case SQLITE, MYSQL, MARIADB -> new SqlCommandFoundryStorage(settings.storage(), dataFolder, logger);
        };
    }
}
