/*
 * Picks the storage backend from the configured storage type: YAML goes to the YAML store, and
 * SQLITE, MYSQL and MARIADB share one SQL store.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.io.File;
import java.util.logging.Logger;

public final class DeathsOfficeStorageFactory {
    private DeathsOfficeStorageFactory() {
    }

    public static DeathsOfficeStorage create(DeathsOfficeSettings settings, File dataFolder, Logger logger) {
        return switch (settings.storage().type()) {
            case YAML -> new YamlDeathsOfficeStorage(dataFolder, logger);
            case SQLITE, MYSQL, MARIADB -> new SqlDeathsOfficeStorage(settings.storage(), dataFolder, logger);
        };
    }
}
