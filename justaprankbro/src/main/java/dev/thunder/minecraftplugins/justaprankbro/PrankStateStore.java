/*
 * Saves opt-outs, per-prank cooldowns and active sessions to one YAML file and reads them back.
 * save builds a fresh configuration each time, so the written file holds only what is passed in.
 * It writes opt-outs as a sorted list, cooldowns under cooldowns.<prank>.<player>, and each
 * session under active-sessions.<session id>. load parses the three sections, skipping bad UUIDs
 * and incomplete sessions with warnings, and returns them in an immutable State keyed by victim id
 * for sessions.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

final class PrankStateStore {
    private final File file;
    private final Logger logger;

    PrankStateStore(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    State load() {
        // Each absent section comes back as an empty list or a null section, and the helpers below
        // turn that into an empty result.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        Set<UUID> optOuts = uuidSet(yaml.getStringList("opt-outs"));
        Map<String, Map<UUID, Long>> cooldowns = cooldowns(yaml.getConfigurationSection("cooldowns"));
        Map<UUID, PrankSession> sessions = sessions(yaml.getConfigurationSection("active-sessions"));
        return new State(optOuts, cooldowns, sessions);
    }

    void save(Set<UUID> optOuts, Map<String, Map<UUID, Long>> cooldowns, Iterable<PrankSession> sessions) {
        YamlConfiguration yaml = new YamlConfiguration();
        // Sorting the UUID strings keeps the saved list in the same order between saves of the
        // same set.
        yaml.set("opt-outs", optOuts.stream().map(UUID::toString).sorted().toList());
        cooldowns.forEach((prankId, prankCooldowns) -> prankCooldowns.forEach((playerId, untilMillis) ->
            yaml.set("cooldowns." + prankId + "." + playerId, untilMillis)
        ));
        // Each session goes under its own session id; the same fields are read back by session()
        // below.
        for (PrankSession session : sessions) {
            writeSession(yaml, "active-sessions." + session.id(), session);
        }
        try {
            yaml.save(file);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save JustAPrankBro state.", exception);
        }
    }

    private Map<String, Map<UUID, Long>> cooldowns(ConfigurationSection section) {
        if (section == null) {
            return Map.of();
        }
        Map<String, Map<UUID, Long>> parsed = new HashMap<>();
        for (String key : section.getKeys(false)) {
            // A top-level key that parses as a UUID is a player id with its end time directly
            // below, and its value is filed under the kidnap prank. The quiet parse is used
            // because most keys here are prank names.
            Optional<UUID> legacyPlayerId = parseUuidQuietly(key);
            if (legacyPlayerId.isPresent()) {
                parsed.computeIfAbsent(PrankCooldowns.KIDNAP, ignored -> new HashMap<>())
                    .put(legacyPlayerId.orElseThrow(), section.getLong(key));
                continue;
            }
            ConfigurationSection prankSection = section.getConfigurationSection(key);
            // A non-UUID key that is not a section has no player entries and is skipped.
            if (prankSection == null) {
                continue;
            }
            Map<UUID, Long> prankCooldowns = new HashMap<>();
            for (String rawPlayerId : prankSection.getKeys(false)) {
                // Bad player keys are logged and skipped; a non-numeric value reads as 0, which
                // replaceWith in PrankCooldowns later drops as expired.
                parseUuid(rawPlayerId).ifPresent(playerId ->
                    prankCooldowns.put(playerId, prankSection.getLong(rawPlayerId))
                );
            }
            // Pranks with no valid players are left out, and the result is made immutable.
            if (!prankCooldowns.isEmpty()) {
                parsed.put(key, Map.copyOf(prankCooldowns));
            }
        }
        return Map.copyOf(parsed);
    }

    private Map<UUID, PrankSession> sessions(ConfigurationSection section) {
        if (section == null) {
            return Map.of();
        }
        Map<UUID, PrankSession> parsed = new HashMap<>();
        for (String rawSessionId : section.getKeys(false)) {
            UUID sessionId = parseUuid(rawSessionId).orElse(null);
            if (sessionId == null) {
                continue;
            }
            Optional<PrankSession> session = session(section.getConfigurationSection(rawSessionId), sessionId);
            // Sessions are keyed by victim, so if two saved sessions name the same victim, only
            // the one read last is kept.
            session.ifPresent(value -> parsed.put(value.victimId(), value));
        }
        return Map.copyOf(parsed);
    }

    private Optional<PrankSession> session(ConfigurationSection section, UUID sessionId) {
        if (section == null) {
            return Optional.empty();
        }
        // A missing or malformed id yields null here, and the check below then discards the whole
        // session with a warning.
        UUID actorId = parseUuid(section.getString("actor-id", "")).orElse(null);
        UUID victimId = parseUuid(section.getString("victim-id", "")).orElse(null);
        // An empty Optional from ReturnPoint.fromSection becomes null, which also rejects the
        // session.
        ReturnPoint returnPoint = ReturnPoint.fromSection(section.getConfigurationSection("return")).orElse(null);
        if (actorId == null || victimId == null || returnPoint == null) {
            logger.warning("Ignoring incomplete JustAPrankBro active session " + sessionId + ".");
            return Optional.empty();
        }
        List<EntityType> mobs = new ArrayList<>();
        for (String rawMob : section.getStringList("mobs")) {
            MobTypeParser.parse(rawMob).ifPresent(mobs::add);
        }
        // If no listed mob name parses, a single zombie is used so the session never has an empty
        // mob list.
        if (mobs.isEmpty()) {
            mobs.add(EntityType.ZOMBIE);
        }
        PrankPhase phase;
        try {
            // A missing phase defaults to RECOVERY_WAITING; valueOf only accepts an exact enum
            // constant name, so any other text throws.
            phase = PrankPhase.valueOf(section.getString("phase", PrankPhase.RECOVERY_WAITING.name()));
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid JustAPrankBro phase for session " + sessionId + ". Marking it for recovery.");
            return Optional.of(new PrankSession(
                sessionId,
                section.getString("prank-id", PrankCooldowns.KIDNAP),
                actorId,
                section.getString("actor-name", "unknown"),
                victimId,
                section.getString("victim-name", "unknown"),
                mobs,
                returnPoint,
                RoomBounds.fromSection(section.getConfigurationSection("room")).orElse(null),
                section.getLong("created-at-millis", System.currentTimeMillis()),
                PrankPhase.RECOVERY_WAITING
            ));
        }
        // A missing prank id falls back to kidnap, missing names to "unknown", a missing room to
        // null, and a missing creation time to the system time rather than the injected clock. A
        // saved RETURNED phase also becomes RECOVERY_WAITING, while every other valid phase is
        // kept.
        return Optional.of(new PrankSession(
            sessionId,
            section.getString("prank-id", PrankCooldowns.KIDNAP),
            actorId,
            section.getString("actor-name", "unknown"),
            victimId,
            section.getString("victim-name", "unknown"),
            mobs,
            returnPoint,
            RoomBounds.fromSection(section.getConfigurationSection("room")).orElse(null),
            section.getLong("created-at-millis", System.currentTimeMillis()),
            phase == PrankPhase.RETURNED ? PrankPhase.RECOVERY_WAITING : phase
        ));
    }

    /**
     * Invalid entries are logged and dropped, duplicates collapse in the set, and the result is
     * immutable.
     */
    private Set<UUID> uuidSet(List<String> values) {
        Set<UUID> parsed = new HashSet<>();
        for (String value : values) {
            parseUuid(value).ifPresent(parsed::add);
        }
        return Set.copyOf(parsed);
    }

    /**
     * Logs each rejected value; used where a UUID is expected, unlike parseUuidQuietly below,
     * which stays silent for keys that are often not UUIDs.
     */
    private Optional<UUID> parseUuid(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            logger.warning("Ignoring invalid JustAPrankBro UUID: " + value + ".");
            return Optional.empty();
        }
    }

    private static Optional<UUID> parseUuidQuietly(String value) {
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Writes the keys that session() reads. Mob types are stored by enum name and read back
     * through MobTypeParser. The room block is written only when bounds exist, so a null room
     * reloads as null.
     */
    private static void writeSession(YamlConfiguration yaml, String path, PrankSession session) {
        yaml.set(path + ".actor-id", session.actorId().toString());
        yaml.set(path + ".prank-id", session.prankId());
        yaml.set(path + ".actor-name", session.actorName());
        yaml.set(path + ".victim-id", session.victimId().toString());
        yaml.set(path + ".victim-name", session.victimName());
        yaml.set(path + ".phase", session.phase().name());
        yaml.set(path + ".created-at-millis", session.createdAtMillis());
        yaml.set(path + ".mobs", session.mobTypes().stream().map(Enum::name).toList());
        writeReturn(yaml, path + ".return", session.returnPoint());
        if (session.roomBounds() != null) {
            writeRoom(yaml, path + ".room", session.roomBounds());
        }
    }

    /**
     * The return point is stored as a world name plus x, y, z, yaw and pitch.
     */
    private static void writeReturn(YamlConfiguration yaml, String path, ReturnPoint point) {
        yaml.set(path + ".world", point.worldName());
        yaml.set(path + ".x", point.x());
        yaml.set(path + ".y", point.y());
        yaml.set(path + ".z", point.z());
        yaml.set(path + ".yaw", point.yaw());
        yaml.set(path + ".pitch", point.pitch());
    }

    /**
     * The room is stored as a world name and its min and max corner coordinates.
     */
    private static void writeRoom(YamlConfiguration yaml, String path, RoomBounds bounds) {
        yaml.set(path + ".world", bounds.worldName());
        yaml.set(path + ".min-x", bounds.minX());
        yaml.set(path + ".min-y", bounds.minY());
        yaml.set(path + ".min-z", bounds.minZ());
        yaml.set(path + ".max-x", bounds.maxX());
        yaml.set(path + ".max-y", bounds.maxY());
        yaml.set(path + ".max-z", bounds.maxZ());
    }

    /**
     * Immutable bundle handed back by load; each of its maps and the set is built with copyOf.
     */
    record State(Set<UUID> optOuts, Map<String, Map<UUID, Long>> cooldowns, Map<UUID, PrankSession> sessions) {
    }
}
