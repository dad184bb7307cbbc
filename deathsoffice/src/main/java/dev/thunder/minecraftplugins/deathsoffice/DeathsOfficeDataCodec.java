/*
 * Converts DeathOfficeData to and from YAML text using Bukkit's YamlConfiguration. encode writes
 * the schema version, records keyed by id under "records", coffer balances and visited villages
 * keyed by player id, and audits as a list of maps. decode reads the same keys back. Decoding is
 * lenient: unparsable YAML yields empty data with a warning, entries whose ids do not parse are
 * skipped, and absent values fall back to defaults, so one bad entry does not stop the rest
 * loading. The key strings used when writing must match those used when reading, since decode
 * finds each field only by its key.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class DeathsOfficeDataCodec {
    private DeathsOfficeDataCodec() {
    }

    static String encode(DeathOfficeData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", data.schemaVersion());
        for (DeathRecord record : data.records().values()) {
            // Each record becomes a nested section under "records.<id>", so decode can also
            // recover the id from the section key.
            writeRecord(yaml.createSection("records." + record.id()), record);
        }
        data.cofferBalances().forEach((playerId, balance) -> yaml.set("coffers." + playerId, balance));
        // Each set is copied to a list for writing. decode rebuilds it as a LinkedHashSet, keeping
        // the listed order.
        data.visitedVillages().forEach((playerId, villages) -> yaml.set("visited." + playerId, List.copyOf(villages)));
        List<Map<String, Object>> audits = new ArrayList<>();
        for (DeathAuditRecord audit : data.audits()) {
            // A null actor id is stored as an empty string. On decode, uuid maps that empty string
            // back to null.
            audits.add(Map.of(
                    "created-millis", audit.createdMillis(),
                    "actor-id", audit.actorId() == null ? "" : audit.actorId().toString(),
                    "actor-name", audit.actorName(),
                    "action", audit.action(),
                    "target", audit.target(),
                    "detail", audit.detail()));
        }
        yaml.set("audits", audits);
        return yaml.saveToString();
    }

    /**
     * A null or blank payload skips parsing and decodes an empty configuration, which produces
     * fresh data with schema version 1.
     */
    static DeathOfficeData decode(String payload, Logger logger) {
        YamlConfiguration yaml = new YamlConfiguration();
        // A missing or blank payload decodes as an empty configuration.
        if (payload != null && !payload.isBlank()) {
            try {
                yaml.loadFromString(payload);
            } catch (InvalidConfigurationException exception) {
                logger.warning("Death's Office data payload is invalid. Starting with empty data: " + exception.getMessage());
                return new DeathOfficeData();
            }
        }
        // Delegates to the section-level decode, which does the actual field reading.
        return decode(yaml, logger);
    }

    static DeathOfficeData decode(YamlConfiguration yaml, Logger logger) {
        DeathOfficeData data = new DeathOfficeData();
        // Data written without a version number is read as version 1.
        data.setSchemaVersion(yaml.getInt("schema-version", 1));
        ConfigurationSection records = yaml.getConfigurationSection("records");
        if (records != null) {
            // getKeys(false) lists only the direct children, that is one key per record id. A key
            // whose value is not a section becomes null here and readRecord skips it.
            for (String key : records.getKeys(false)) {
                readRecord(key, records.getConfigurationSection(key), logger)
                        .ifPresent(record -> data.records().put(record.id(), record));
            }
        }
        ConfigurationSection coffers = yaml.getConfigurationSection("coffers");
        if (coffers != null) {
            for (String key : coffers.getKeys(false)) {
                // Keys that are not UUIDs are dropped, and negative balances are clamped, so a
                // stored -50 loads as 0.
                uuid(key).ifPresent(playerId -> data.cofferBalances().put(playerId, Math.max(0L, coffers.getLong(key, 0L))));
            }
        }
        ConfigurationSection visited = yaml.getConfigurationSection("visited");
        if (visited != null) {
            for (String key : visited.getKeys(false)) {
                uuid(key).ifPresent(playerId -> data.visitedVillages().put(playerId,
                        new LinkedHashSet<>(visited.getStringList(key))));
            }
        }
        // Audit fields that are missing fall back to 0 or empty strings. An actor id that is empty
        // or does not parse becomes null.
        for (Map<?, ?> audit : yaml.getMapList("audits")) {
            data.audits().add(new DeathAuditRecord(
                    longValue(audit.get("created-millis")),
                    uuid(stringValue(audit, "actor-id", "")).orElse(null),
                    stringValue(audit, "actor-name", ""),
                    stringValue(audit, "action", ""),
                    stringValue(audit, "target", ""),
                    stringValue(audit, "detail", "")));
        }
        return data;
    }

    /**
     * Locations are written as nested sections. Items are written as a list of maps, because a
     * list keeps their order and allows repeated values.
     */
    private static void writeRecord(ConfigurationSection section, DeathRecord record) {
        section.set("id", record.id().toString());
        section.set("player-id", record.playerId().toString());
        section.set("player-name", record.playerName());
        section.set("status", record.status().name());
        writeLocation(section.createSection("death-location"), record.deathLocation());
        writeLocation(section.createSection("grave-location"), record.graveLocation());
        section.set("created-millis", record.createdMillis());
        section.set("grave-expires-millis", record.graveExpiresMillis());
        section.set("stored-experience", record.storedExperience());
        List<Map<String, Object>> items = new ArrayList<>();
        for (DeathItemRecord item : record.items()) {
            items.add(Map.of(
                    "slot", item.slot(),
                    "payload", item.payload(),
                    "material-key", item.materialKey(),
                    "amount", item.amount(),
                    "unit-value-minor", item.unitValueMinor(),
                    "stack-value-minor", item.stackValueMinor()));
        }
        section.set("items", items);
    }

    /**
     * The id falls back to the section key when the "id" field is absent. The record is dropped
     * unless both the id and the player id parse. Missing timestamps default to the current time
     * and missing experience defaults to 0.
     */
    private static Optional<DeathRecord> readRecord(String fallbackId, ConfigurationSection section, Logger logger) {
        if (section == null) {
            return Optional.empty();
        }
        Optional<UUID> id = uuid(section.getString("id", fallbackId));
        Optional<UUID> playerId = uuid(section.getString("player-id", ""));
        if (id.isEmpty() || playerId.isEmpty()) {
            logger.warning("Ignoring Death's Office record with invalid id: " + fallbackId);
            return Optional.empty();
        }
        DeathRecordStatus status;
        try {
            // valueOf is case-sensitive, so a status such as "office" in lower case fails and,
            // like any unknown name, is replaced by OFFICE.
            status = DeathRecordStatus.valueOf(section.getString("status", "OFFICE"));
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid Death's Office status for record " + id.orElseThrow() + ". Using OFFICE.");
            status = DeathRecordStatus.OFFICE;
        }
        return Optional.of(new DeathRecord(
                id.orElseThrow(),
                playerId.orElseThrow(),
                section.getString("player-name", ""),
                status,
                readLocation(section.getConfigurationSection("death-location")),
                readLocation(section.getConfigurationSection("grave-location")),
                section.getLong("created-millis", System.currentTimeMillis()),
                section.getLong("grave-expires-millis", System.currentTimeMillis()),
                section.getInt("stored-experience", 0),
                readItems(section)));
    }

    /**
     * Absent numeric fields become 0 through intValue and longValue. An absent material key
     * becomes "unknown".
     */
    private static List<DeathItemRecord> readItems(ConfigurationSection section) {
        List<DeathItemRecord> items = new ArrayList<>();
        for (Map<?, ?> item : section.getMapList("items")) {
            items.add(new DeathItemRecord(
                    intValue(item.get("slot")),
                    stringValue(item, "payload", ""),
                    stringValue(item, "material-key", "unknown"),
                    intValue(item.get("amount")),
                    longValue(item.get("unit-value-minor")),
                    longValue(item.get("stack-value-minor"))));
        }
        return items;
    }

    private static void writeLocation(ConfigurationSection section, LocationSnapshot location) {
        section.set("world", location.worldName());
        section.set("x", location.x());
        section.set("y", location.y());
        section.set("z", location.z());
        // yaw and pitch are floats widened to double. readLocation reads them with getDouble and
        // casts back to float.
        section.set("yaw", (double) location.yaw());
        section.set("pitch", (double) location.pitch());
    }

    /**
     * A missing section yields a location with an empty world name and all coordinates and angles
     * at zero.
     */
    private static LocationSnapshot readLocation(ConfigurationSection section) {
        if (section == null) {
            return new LocationSnapshot("", 0, 0, 0, 0, 0);
        }
        return new LocationSnapshot(
                section.getString("world", ""),
                section.getDouble("x", 0),
                section.getDouble("y", 0),
                section.getDouble("z", 0),
                (float) section.getDouble("yaw", 0),
                (float) section.getDouble("pitch", 0));
    }

    /**
     * Null and blank input are rejected before UUID.fromString, which would otherwise throw.
     */
    private static Optional<UUID> uuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * YAML can load a number as Integer or Long. Matching on Number accepts either, and any
     * non-number or null becomes 0.
     */
    private static int intValue(Object raw) {
        return raw instanceof Number number ? number.intValue() : 0;
    }

    private static long longValue(Object raw) {
        return raw instanceof Number number ? number.longValue() : 0L;
    }

    /**
     * Non-string values are converted with String.valueOf, so a stored number 5 reads as "5". Only
     * an absent key or null value uses the fallback.
     */
    private static String stringValue(Map<?, ?> map, String key, String fallback) {
        Object value = map.get(key);
        return value == null ? fallback : String.valueOf(value);
    }
}
