/*
 * Mutable in-memory holder for everything the storage backends load and save. The accessors hand
 * out the live maps and lists, so callers edit them in place and no setter is needed.
 * LinkedHashMap keeps insertion order, so iteration and serialized order follow the order in which
 * entries were added.
 */
package dev.thunder.minecraftplugins.stormcontracts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StormContractsData {
    private int schemaVersion = 1;
    private final Map<String, ContractListing> contracts = new LinkedHashMap<>();
    private final Map<String, ContractProgress> progress = new LinkedHashMap<>();
    private final Map<UUID, ContractClaim> claims = new LinkedHashMap<>();
    private final List<ClaimBoxEntry> claimBox = new ArrayList<>();
    private final List<ContractAuditRecord> audits = new ArrayList<>();

    public int schemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        // Clamped to at least 1, e.g. a stored 0 or -3 becomes 1.
        this.schemaVersion = Math.max(1, schemaVersion);
    }

    public Map<String, ContractListing> contracts() {
        return contracts;
    }

    public Map<String, ContractProgress> progress() {
        return progress;
    }

    public Map<UUID, ContractClaim> claims() {
        return claims;
    }

    public List<ClaimBoxEntry> claimBox() {
        return claimBox;
    }

    public List<ContractAuditRecord> audits() {
        return audits;
    }
}
