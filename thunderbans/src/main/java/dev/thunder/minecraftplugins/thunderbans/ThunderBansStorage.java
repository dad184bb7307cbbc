/*
 * Persists bans and tickets to one YAML file in the plugin data folder, whose name comes from the
 * current settings. load reads the file into an immutable Snapshot and fills absent fields with
 * defaults. save rebuilds the whole document from the given records and overwrites the file, so
 * anything not passed to save is dropped. Both methods resolve the filename through
 * plugin.settings() at call time, so changing that setting between a save and a load points them
 * at different files. Unparsable UUIDs and numbers fall back to defaults instead of throwing, and
 * save failures are only logged.
 */
package dev.thunder.minecraftplugins.thunderbans;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class ThunderBansStorage {

    /**
     * Supplies the data folder, the current settings and the logger.
     */
    private final ThunderBansPlugin plugin;

    ThunderBansStorage(ThunderBansPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A missing file is not an error and yields an empty snapshot. Each direct child of "bans" and
     * "tickets" is one record keyed by its id. Children that are plain values rather than sections
     * are skipped.
     */
    Snapshot load() {
        File file = storageFile();
        if (!file.isFile()) {
            return new Snapshot(List.of(), List.of());
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        List<BanRecord> bans = new ArrayList<>();
        ConfigurationSection banSection = yaml.getConfigurationSection("bans");
        if (banSection != null) {
            for (String id : banSection.getKeys(false)) {
                ConfigurationSection section = banSection.getConfigurationSection(id);
                if (section != null) {
                    bans.add(readBan(id, section));
                }
            }
        }
        List<TicketRecord> tickets = new ArrayList<>();
        ConfigurationSection ticketSection = yaml.getConfigurationSection("tickets");
        if (ticketSection != null) {
            for (String id : ticketSection.getKeys(false)) {
                ConfigurationSection section = ticketSection.getConfigurationSection(id);
                if (section != null) {
                    tickets.add(readTicket(id, section));
                }
            }
        }
        // The copies stop callers from changing the snapshot's lists.
        return new Snapshot(List.copyOf(bans), List.copyOf(tickets));
    }

    /**
     * Starts from a fresh document instead of editing the loaded one, so records absent from the
     * arguments disappear from disk after this call.
     */
    void save(Iterable<BanRecord> bans, Iterable<TicketRecord> tickets) {
        YamlConfiguration yaml = new YamlConfiguration();
        for (BanRecord ban : bans) {
            String path = "bans." + ban.id();
            // targetUuid and actorUuid must be non-null here, because toString is called on them
            // directly.
            yaml.set(path + ".target-uuid", ban.targetUuid().toString());
            yaml.set(path + ".target-name", ban.targetName());
            yaml.set(path + ".actor-uuid", ban.actorUuid().toString());
            yaml.set(path + ".actor-name", ban.actorName());
            yaml.set(path + ".reason", ban.reason());
            yaml.set(path + ".rating", ban.rating());
            yaml.set(path + ".scope", ban.scope());
            yaml.set(path + ".created-millis", ban.createdMillis());
            yaml.set(path + ".expires-at-millis", ban.expiresAtMillis());
            yaml.set(path + ".active", ban.active());
            yaml.set(path + ".source", ban.source());
            yaml.set(path + ".player-access-hash", ban.playerAccessHash());
            // Evidence is written as a list of small maps under the same four keys that
            // readEvidence looks up when loading.
            List<Map<String, Object>> evidence = new ArrayList<>();
            for (EvidenceRecord record : ban.evidence()) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("type", record.type());
                values.put("value", record.value());
                values.put("caption", record.caption());
                values.put("added-millis", record.addedMillis());
                evidence.add(values);
            }
            yaml.set(path + ".evidence", evidence);
        }
        for (TicketRecord ticket : tickets) {
            String path = "tickets." + ticket.id();
            yaml.set(path + ".ban-id", ticket.banId());
            yaml.set(path + ".player-name", ticket.playerName());
            yaml.set(path + ".type", ticket.type());
            yaml.set(path + ".body", ticket.body());
            yaml.set(path + ".status", ticket.status());
            yaml.set(path + ".response", ticket.response());
            yaml.set(path + ".created-millis", ticket.createdMillis());
            yaml.set(path + ".updated-millis", ticket.updatedMillis());
        }
        File file = storageFile();
        File parent = file.getParentFile();
        // If the folder is missing and cannot be created, the save is abandoned with a warning and
        // nothing is written.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            plugin.getLogger().warning("Could not create ThunderBans data folder.");
            return;
        }
        // I/O errors are logged rather than thrown, so the caller cannot tell whether the save
        // succeeded.
        try {
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save ThunderBans data.", exception);
        }
    }

    /**
     * Resolved from the live settings on every call rather than cached.
     */
    private File storageFile() {
        return new File(plugin.getDataFolder(), plugin.settings().storageFile());
    }

    /**
     * Rating and scope pass through BanRating.from and BanScope.from and are kept as their key
     * strings. Missing creation and expiry times read as 0, and a ban without the active flag
     * counts as active.
     */
    private static BanRecord readBan(String id, ConfigurationSection section) {
        return new BanRecord(
                id,
                parseUuid(section.getString("target-uuid", "")),
                section.getString("target-name", ""),
                parseUuid(section.getString("actor-uuid", "")),
                section.getString("actor-name", "unknown"),
                section.getString("reason", "No reason provided."),
                BanRating.from(section.getString("rating", "standard")).key(),
                BanScope.from(section.getString("scope", "local")).key(),
                section.getLong("created-millis"),
                section.getLong("expires-at-millis"),
                section.getBoolean("active", true),
                section.getString("source", "local"),
                section.getString("player-access-hash", ""),
                readEvidence(section.getMapList("evidence"))
        );
    }

    /**
     * Type is matched case-insensitively and stored as exactly "ESCALATION" or "CONTEST", so
     * "escalation" becomes "ESCALATION" and any other value becomes "CONTEST". Status is kept as
     * stored, with no check.
     */
    private static TicketRecord readTicket(String id, ConfigurationSection section) {
        return new TicketRecord(
                id,
                section.getString("ban-id", ""),
                section.getString("player-name", ""),
                section.getString("type", "CONTEST").equalsIgnoreCase("ESCALATION") ? "ESCALATION" : "CONTEST",
                section.getString("body", ""),
                section.getString("status", "OPEN"),
                section.getString("response", ""),
                section.getLong("created-millis"),
                section.getLong("updated-millis")
        );
    }

    /**
     * Each map becomes one record. Missing keys fall back to type "link", empty value and caption
     * text, and an added time of 0.
     */
    private static List<EvidenceRecord> readEvidence(List<Map<?, ?>> maps) {
        List<EvidenceRecord> evidence = new ArrayList<>();
        for (Map<?, ?> map : maps) {
            evidence.add(new EvidenceRecord(
                    mapString(map, "type", "link"),
                    mapString(map, "value", ""),
                    mapString(map, "caption", ""),
                    longValue(map.get("added-millis"))
            ));
        }
        return List.copyOf(evidence);
    }

    /**
     * Non-string values are turned into text with String.valueOf, so a stored number 5 becomes
     * "5".
     */
    private static String mapString(Map<?, ?> map, String key, String fallback) {
        Object value = map.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    /**
     * Numbers are used directly and numeric strings such as "1700" are parsed. null becomes the
     * text "null", fails to parse and gives 0, as does any other non-numeric value.
     */
    private static long longValue(Object value) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return 0L;
        }
    }

    /**
     * A null, empty or malformed string returns a fixed fallback UUID instead of throwing, so one
     * bad entry cannot abort the whole load.
     */
    static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value == null ? "" : value);
        } catch (IllegalArgumentException exception) {
            return new UUID(0L, 0L);
        }
    }

    /**
     * The immutable pair that load returns; both lists are copies made with List.copyOf.
     */
    record Snapshot(List<BanRecord> bans, List<TicketRecord> tickets) {
    }
}
