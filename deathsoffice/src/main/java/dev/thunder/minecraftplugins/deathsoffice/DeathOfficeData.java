/*
 * Mutable in-memory state: death records by id, coffer balances and visited village names per
 * player, and an ordered audit list. The accessors return the live collections, so callers change
 * state by mutating them directly. copy() builds a snapshot whose maps, village sets and records
 * can change without affecting this instance.
 */
package dev.thunder.minecraftplugins.deathsoffice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class DeathOfficeData {
    private int schemaVersion = 1;
    private final Map<UUID, DeathRecord> records = new LinkedHashMap<>();
    private final Map<UUID, Long> cofferBalances = new LinkedHashMap<>();
    private final Map<UUID, Set<String>> visitedVillages = new LinkedHashMap<>();
    private final List<DeathAuditRecord> audits = new ArrayList<>();

    public int schemaVersion() { return schemaVersion; }
    /**
     * Versions below 1 are raised to 1.
     */
    public void setSchemaVersion(int schemaVersion) { this.schemaVersion = Math.max(1, schemaVersion); }
    public Map<UUID, DeathRecord> records() { return records; }
    public Map<UUID, Long> cofferBalances() { return cofferBalances; }
    public Map<UUID, Set<String>> visitedVillages() { return visitedVillages; }
    public List<DeathAuditRecord> audits() { return audits; }
    public DeathOfficeData copy() {
        DeathOfficeData copy = new DeathOfficeData();
        copy.setSchemaVersion(schemaVersion);
        // Records are mutable, so each one is copied. Balances are Long values and audit entries
        // are records, so copying the references is enough.
        records.forEach((id, record) -> copy.records().put(id, record.copy()));
        copy.cofferBalances().putAll(cofferBalances);
        visitedVillages.forEach((playerId, villages) -> copy.visitedVillages().put(playerId, new LinkedHashSet<>(villages)));
        copy.audits().addAll(audits);
        return copy;
    }
}
