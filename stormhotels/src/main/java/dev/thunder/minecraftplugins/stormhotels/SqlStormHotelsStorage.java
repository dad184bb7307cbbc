/*
 * Persists the whole hotel dataset as one YAML document stored under a single key in a SQL
 * key-value table, using YamlStormHotelsStorage's converters in both directions. load and save
 * each reset the health state before they start, so healthy() and lastFailureMessage() describe
 * the latest load or save. backup only changes that state when it fails. Failures are logged and
 * reported through return values and the health flag rather than thrown.
 */
package dev.thunder.minecraftplugins.stormhotels;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class SqlStormHotelsStorage implements StormHotelsStorage {

	/**
	 * The one key under which the entire serialized dataset is stored.
	 */
	private static final String DATA_KEY = "stormhotels";

	private final DatabaseStorageSettings settings;

	private final File dataFolder;

	private final Logger logger;

	private final SqlKeyValueStore store;

	/**
	 * Set to false by recordFailure and back to true at the start of each load or save.
	 */
	private boolean healthy = true;

	private String lastFailureMessage = "";

	public SqlStormHotelsStorage(final DatabaseStorageSettings settings, final File dataFolder, final Logger logger) {
		this.settings = settings;
		this.dataFolder = dataFolder;
		this.logger = logger;
		// Table name passed to the shared key-value store; the data key above selects the row
		// within it.
		this.store = new SqlKeyValueStore(settings, dataFolder, logger, "stormhotels_state");
	}

	@Override
	public StormHotelsData load() {
		this.healthy = true;
		this.lastFailureMessage = "";
		try {
			final String payload = this.store.load(DATA_KEY).orElse("");
			// A missing or blank row means nothing has been saved yet, so empty data is returned
			// without recording a failure.
			if (payload.isBlank()) {
				return new StormHotelsData();
			}
			final YamlConfiguration yaml = new YamlConfiguration();
			yaml.loadFromString(payload);
			return YamlStormHotelsStorage.fromYaml(yaml, this.logger);
		} catch (final SQLException | InvalidConfigurationException | RuntimeException exception) {
			recordFailure("Database StormHotels load failed: " + exception.getMessage(), exception);
			return new StormHotelsData();
		}
	}

	@Override
	public boolean save(final StormHotelsData data) {
		this.healthy = true;
		this.lastFailureMessage = "";
		try {
			// The whole dataset is written again on every save. Only SQLException is caught, so a
			// runtime error while building the YAML reaches the caller.
			this.store.saveAll(Map.of(DATA_KEY, YamlStormHotelsStorage.toYaml(data).saveToString()));
			return true;
		} catch (final SQLException exception) {
			recordFailure("Database StormHotels save failed: " + exception.getMessage(), exception);
			return false;
		}
	}

	@Override
	public boolean backup(final StormHotelsData data) {
		// The backup is written to a timestamped YAML file in the data folder's backups directory,
		// independent of the database. A successful backup does not clear an earlier failure.
		try {
			final File backupFolder = new File(this.dataFolder, "backups");
			Files.createDirectories(backupFolder.toPath());
			YamlStormHotelsStorage.toYaml(data)
					.save(new File(backupFolder, "stormhotels-sql-" + System.currentTimeMillis() + ".yml"));
			return true;
		} catch (final IOException exception) {
			recordFailure("Database StormHotels backup failed: " + exception.getMessage(), exception);
			return false;
		}
	}

	@Override
	public String description() {
		return this.settings.description(this.dataFolder);
	}

	@Override
	public boolean healthy() {
		return this.healthy;
	}

	@Override
	public String lastFailureMessage() {
		return this.lastFailureMessage;
	}

	/**
	 * Marks storage unhealthy, keeps the message for lastFailureMessage() and logs it with its
	 * stack trace as a warning.
	 */
	private void recordFailure(final String message, final Exception exception) {
		this.healthy = false;
		this.lastFailureMessage = message;
		this.logger.log(Level.WARNING, message, exception);
	}

}
