/*
 * Mutable in-memory holder for all faction state: factions, claims keyed by ClaimKey, player power
 * profiles, per-faction member power profiles and an audit list. The getters hand out the live
 * collections, so callers change state by editing them directly. LinkedHashMap keeps insertion
 * order, so iteration over each map is stable.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StormFactionsData {
    private final Map<UUID, Faction> factions = new LinkedHashMap<>();
    private final Map<ClaimKey, FactionClaim> claims = new LinkedHashMap<>();
    private final Map<UUID, PlayerPowerProfile> powerProfiles = new LinkedHashMap<>();
    private final Map<FactionMemberPowerKey, FactionMemberPowerProfile> memberPowerProfiles = new LinkedHashMap<>();
    private final List<FactionAuditRecord> auditRecords = new ArrayList<>();
    private int schemaVersion = 1;

    public Map<UUID, Faction> factions() {
        return factions;
    }

    public Map<ClaimKey, FactionClaim> claims() {
        return claims;
    }

    public Map<UUID, PlayerPowerProfile> powerProfiles() {
        return powerProfiles;
    }

    public Map<FactionMemberPowerKey, FactionMemberPowerProfile> memberPowerProfiles() {
        return memberPowerProfiles;
    }

    public List<FactionAuditRecord> auditRecords() {
        return auditRecords;
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        // Values below 1 are raised to 1, so 0 or -3 are stored as 1, and the schema version is
        // never less than 1.
        this.schemaVersion = Math.max(1, schemaVersion);
    }
}
