package dev.thunder.minecraftplugins.stormparty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Mutable in-memory state. The getters hand out the live maps, kept in insertion order.
 */
public final class StormPartyData {
    private final Map<UUID, Party> parties = new LinkedHashMap<>();
    private final Map<UUID, Long> teleportCooldowns = new LinkedHashMap<>();
    private int schemaVersion = 1;

    public int schemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public Map<UUID, Party> parties() {
        return parties;
    }

    public Map<UUID, Long> teleportCooldowns() {
        return teleportCooldowns;
    }
}
