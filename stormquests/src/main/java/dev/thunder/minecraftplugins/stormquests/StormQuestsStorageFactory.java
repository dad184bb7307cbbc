/*
 * Chooses the quest storage backend from the configured storage type. YAML gets the YAML store in
 * the data folder, while SQLite, MySQL and MariaDB share the SQL store built from the storage
 * settings.
 */
package dev.thunder.minecraftplugins.stormquests;

import java.io.File;
import java.util.logging.Logger;

/** Selects and constructs the configured StormQuests storage backend. */
public final class StormQuestsStorageFactory {
    private StormQuestsStorageFactory() {
    }

	public static StormQuestsStorage create(StormQuestsSettings settings, File dataFolder, Logger logger) {
		return switch (settings.storage().type()) {
            case YAML -> new YamlStormQuestsStorage(dataFolder, logger);
			case SQLITE, MYSQL, MARIADB -> new SqlStormQuestsStorage(settings.storage(), dataFolder, logger);
        };
    }
}
