/*
 * Mutable in-memory container for all persisted plugin state, keyed by player UUID or by string
 * keys. Every collection is a final, insertion-ordered map, set or list. The accessors hand out
 * the live collections, so callers change state by mutating them directly. Apart from the schema
 * version, nothing has a setter.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CommandFoundryData {
    /**
     * A fresh container starts at version 1. This is the only field that can be replaced
     * wholesale.
     */
    private int schemaVersion = 1;
    private final Map<UUID, PlayerProfile> players = new LinkedHashMap<>();
    private final Map<String, HomeRecord> homes = new LinkedHashMap<>();
    private final Map<String, WarpRecord> warps = new LinkedHashMap<>();
    private final Map<String, SpawnRecord> spawns = new LinkedHashMap<>();
    private final Map<String, KitRecord> kits = new LinkedHashMap<>();
    /**
     * Values are stored as Long per string key. The meaning of each key comes from the code that
     * fills this map.
     */
    private final Map<String, Long> kitCooldowns = new LinkedHashMap<>();
    private final Map<UUID, StoredLocation> backLocations = new LinkedHashMap<>();
    private final List<MailRecord> mail = new ArrayList<>();
    /**
     * Ignore entries are plain strings in a set, so adding a duplicate has no effect and the order
     * of first insertion is kept.
     */
    private final Set<String> ignores = new LinkedHashSet<>();
    /**
     * Punishments and audits are lists, so duplicates are allowed and entries stay in the order
     * they were added.
     */
    private final List<PunishmentRecord> punishments = new ArrayList<>();
    private final Map<String, JailRecord> jails = new LinkedHashMap<>();
    private final List<AuditRecord> audits = new ArrayList<>();

    public int schemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public Map<UUID, PlayerProfile> players() {
        return players;
    }

    public Map<String, HomeRecord> homes() {
        return homes;
    }

    public Map<String, WarpRecord> warps() {
        return warps;
    }

    public Map<String, SpawnRecord> spawns() {
        return spawns;
    }

    public Map<String, KitRecord> kits() {
        return kits;
    }

    public Map<String, Long> kitCooldowns() {
        return kitCooldowns;
    }

    public Map<UUID, StoredLocation> backLocations() {
        return backLocations;
    }

    public List<MailRecord> mail() {
        return mail;
    }

    public Set<String> ignores() {
        return ignores;
    }

    public List<PunishmentRecord> punishments() {
        return punishments;
    }

    public Map<String, JailRecord> jails() {
        return jails;
    }

    public List<AuditRecord> audits() {
        return audits;
    }
}
