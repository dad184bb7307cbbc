/*
 * Holds the politics state as a schema version plus six insertion-ordered maps: villages,
 * relationships, reputations, events, elections and trade routes. Accessors return the live maps,
 * so callers edit state in place. The copy constructor builds a detached copy that can change
 * without affecting the source.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class VillagePoliticsData {
    /**
     * A new instance starts at 1, while the copy constructor carries over the source's value
     * instead.
     */
    private int schemaVersion = 1;
    private final Map<String, PoliticsVillageState> villages = new LinkedHashMap<>();
    private final Map<String, VillageRelationship> relationships = new LinkedHashMap<>();
    private final Map<String, PlayerVillageReputation> reputations = new LinkedHashMap<>();
    private final Map<UUID, PoliticsEvent> events = new LinkedHashMap<>();
    private final Map<UUID, VillageElection> elections = new LinkedHashMap<>();
    private final Map<UUID, VillageTradeRoute> tradeRoutes = new LinkedHashMap<>();

    public VillagePoliticsData() {
    }

    public VillagePoliticsData(VillagePoliticsData source) {
        this.schemaVersion = source.schemaVersion;
        // Each value is copied through its own copy constructor into this instance's map, in the
        // source's iteration order. Keys are shared, which is harmless because Strings and UUIDs
        // are immutable.
        source.villages.forEach((key, value) -> villages.put(key, new PoliticsVillageState(value)));
        source.relationships.forEach((key, value) -> relationships.put(key, new VillageRelationship(value)));
        source.reputations.forEach((key, value) -> reputations.put(key, new PlayerVillageReputation(value)));
        source.events.forEach((key, value) -> events.put(key, new PoliticsEvent(value)));
        source.elections.forEach((key, value) -> elections.put(key, new VillageElection(value)));
        source.tradeRoutes.forEach((key, value) -> tradeRoutes.put(key, new VillageTradeRoute(value)));
    }

    public int schemaVersion() { return schemaVersion; }
    public void setSchemaVersion(int schemaVersion) { this.schemaVersion = schemaVersion; }
    public Map<String, PoliticsVillageState> villages() { return villages; }
    public Map<String, VillageRelationship> relationships() { return relationships; }
    public Map<String, PlayerVillageReputation> reputations() { return reputations; }
    public Map<UUID, PoliticsEvent> events() { return events; }
    public Map<UUID, VillageElection> elections() { return elections; }
    public Map<UUID, VillageTradeRoute> tradeRoutes() { return tradeRoutes; }
}
