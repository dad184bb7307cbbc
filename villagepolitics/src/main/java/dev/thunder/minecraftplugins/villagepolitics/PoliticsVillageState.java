/*
 * Holds the mutable political record for one village: its location and bounds, percentage stats,
 * treasury and bank, bed rental pricing, pause flags, event cooldowns, mayor and term, policies,
 * trust toward other villages, daily budget tracking and recall signatures. Setters normalize
 * input as they store it: percentage stats are clamped to 0..100, money and times are floored, and
 * names and notices get defaults when null or blank. The copy constructor gives an instance with
 * its own collections, and view() and mayorView(...) build record views from a subset of the
 * fields. The collection accessors return the live collections, so changes made through them land
 * in this state.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PoliticsVillageState {
    private final String id;
    private String name;
    private String worldName;
    private int centerX;
    private int centerY;
    private int centerZ;
    private int radius;
    private int verticalRadius;
    /**
     * The five stats influence, security, wealth, unrest and wariness start at 50, 50, 50, 0 and
     * 0, and each of their setters keeps them within 0..100 through clampPercent.
     */
    private int influence;
    private int security;
    private int wealth;
    private int unrest;
    private int wariness;
    private long treasuryMinor;
    /**
     * setBankName stores this trimmed and lower-cased; it stays empty until set.
     */
    private String bankName = "";
    private boolean legacyTreasuryMigrated;
    private boolean rentalsEnabled = true;
    /**
     * By default a stay costs 100 minor units and lasts 24 h (86,400,000 ms), and a lease costs
     * 500 and lasts 7 days (604,800,000 ms). The setters keep each price at least 1 and each
     * duration at least 1000 ms.
     */
    private long bedRentMinor = 100L;
    private long bedLeaseMinor = 500L;
    private long bedStayMillis = 24L * 60L * 60L * 1000L;
    private long bedLeaseMillis = 7L * 24L * 60L * 60L * 1000L;
    private boolean paused;
    private boolean memoryPaused;
    private long discoveredMillis;
    private long lastSeenMillis;
    /**
     * This class never reads or writes the values itself; callers work on the map through
     * eventCooldowns(). The EnumMap keeps keys in declaration order.
     */
    private final Map<PoliticsEventType, Long> eventCooldowns = new EnumMap<>(PoliticsEventType.class);
    /**
     * A null mayorId with an empty mayorName and zero term times is the no-mayor state, which is
     * also what clearMayor restores.
     */
    private UUID mayorId;
    private String mayorName = "";
    private long mayorTermStartMillis;
    private long mayorTermEndMillis;
    private String notice = "";
    private final Map<MayorPolicy, String> policies = new EnumMap<>(MayorPolicy.class);
    /**
     * Holds only stances other than NEUTRAL. LinkedHashMap iterates them in insertion order.
     */
    private final Map<String, VillageTrustStance> trustStances = new LinkedHashMap<>();
    /**
     * Start of the current daily spending window and the amount spent in it; both setters floor at
     * zero. The limit is not stored here but passed into mayorView by the caller.
     */
    private long dailyBudgetWindowStartMillis;
    private long dailyBudgetSpentMinor;
    /**
     * Being a set, it counts each signer once; mayorView receives only its size.
     */
    private final Set<UUID> recallSignatures = new LinkedHashSet<>();
    private long lastElectionMillis;

    /**
     * Name and world are stored as given here, without the blank fallback that setName,
     * setWorldName and refreshLocation apply.
     */
    public PoliticsVillageState(String id,
                                String name,
                                String worldName,
                                int centerX,
                                int centerY,
                                int centerZ,
                                int radius,
                                int verticalRadius,
                                long now) {
        this.id = id;
        this.name = name;
        this.worldName = worldName;
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
        this.radius = radius;
        this.verticalRadius = verticalRadius;
        influence = 50;
        security = 50;
        wealth = 50;
        unrest = 0;
        wariness = 0;
        // Both timestamps start at the creation time. refreshLocation advances lastSeenMillis,
        // while discoveredMillis changes only through setDiscoveredMillis.
        discoveredMillis = now;
        lastSeenMillis = now;
    }

    /**
     * Copies the scalar fields and fills this instance's own maps and set from the source, so
     * later puts or removals on either side stay separate. The map values and set elements
     * themselves are shared, not copied.
     */
    public PoliticsVillageState(PoliticsVillageState other) {
        id = other.id;
        name = other.name;
        worldName = other.worldName;
        centerX = other.centerX;
        centerY = other.centerY;
        centerZ = other.centerZ;
        radius = other.radius;
        verticalRadius = other.verticalRadius;
        influence = other.influence;
        security = other.security;
        wealth = other.wealth;
        unrest = other.unrest;
        wariness = other.wariness;
        treasuryMinor = other.treasuryMinor;
        bankName = other.bankName;
        legacyTreasuryMigrated = other.legacyTreasuryMigrated;
        rentalsEnabled = other.rentalsEnabled;
        bedRentMinor = other.bedRentMinor;
        bedLeaseMinor = other.bedLeaseMinor;
        bedStayMillis = other.bedStayMillis;
        bedLeaseMillis = other.bedLeaseMillis;
        paused = other.paused;
        memoryPaused = other.memoryPaused;
        discoveredMillis = other.discoveredMillis;
        lastSeenMillis = other.lastSeenMillis;
        eventCooldowns.putAll(other.eventCooldowns);
        mayorId = other.mayorId;
        mayorName = other.mayorName;
        mayorTermStartMillis = other.mayorTermStartMillis;
        mayorTermEndMillis = other.mayorTermEndMillis;
        notice = other.notice;
        policies.putAll(other.policies);
        trustStances.putAll(other.trustStances);
        dailyBudgetWindowStartMillis = other.dailyBudgetWindowStartMillis;
        dailyBudgetSpentMinor = other.dailyBudgetSpentMinor;
        recallSignatures.addAll(other.recallSignatures);
        lastElectionMillis = other.lastElectionMillis;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        // A null or blank name falls back to the village id, so setName("  ") leaves name equal to
        // id().
        this.name = safe(name, id);
    }

    public String worldName() {
        return worldName;
    }

    public void setWorldName(String worldName) {
        // A null or blank world name becomes "unknown".
        this.worldName = safe(worldName, "unknown");
    }

    public int centerX() {
        return centerX;
    }

    public int centerY() {
        return centerY;
    }

    public int centerZ() {
        return centerZ;
    }

    public int radius() {
        return radius;
    }

    public int verticalRadius() {
        return verticalRadius;
    }

    public int influence() {
        return influence;
    }

    public void setInfluence(int influence) {
        this.influence = clampPercent(influence);
    }

    public int security() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = clampPercent(security);
    }

    public int wealth() {
        return wealth;
    }

    public void setWealth(int wealth) {
        this.wealth = clampPercent(wealth);
    }

    public int unrest() {
        return unrest;
    }

    public void setUnrest(int unrest) {
        this.unrest = clampPercent(unrest);
    }

    public int wariness() {
        return wariness;
    }

    public void setWariness(int wariness) {
        this.wariness = clampPercent(wariness);
    }

    public long treasuryMinor() {
        return treasuryMinor;
    }

    public void setTreasuryMinor(long treasuryMinor) {
        // Negative amounts are stored as 0, so -50 becomes 0; there is no upper bound.
        this.treasuryMinor = Math.max(0L, treasuryMinor);
    }

    public String bankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        // For example "  North Bank " is stored as "north bank", and null becomes empty.
        this.bankName = bankName == null ? "" : bankName.trim().toLowerCase(Locale.ROOT);
    }

    public boolean legacyTreasuryMigrated() {
        return legacyTreasuryMigrated;
    }

    public void setLegacyTreasuryMigrated(boolean legacyTreasuryMigrated) {
        this.legacyTreasuryMigrated = legacyTreasuryMigrated;
    }

    public boolean rentalsEnabled() {
        return rentalsEnabled;
    }

    public void setRentalsEnabled(boolean rentalsEnabled) {
        this.rentalsEnabled = rentalsEnabled;
    }

    public long bedRentMinor() {
        return bedRentMinor;
    }

    public void setBedRentMinor(long bedRentMinor) {
        this.bedRentMinor = Math.max(1L, bedRentMinor);
    }

    public long bedLeaseMinor() {
        return bedLeaseMinor;
    }

    public void setBedLeaseMinor(long bedLeaseMinor) {
        this.bedLeaseMinor = Math.max(1L, bedLeaseMinor);
    }

    public long bedStayMillis() {
        return bedStayMillis;
    }

    public void setBedStayMillis(long bedStayMillis) {
        this.bedStayMillis = Math.max(1000L, bedStayMillis);
    }

    public long bedLeaseMillis() {
        return bedLeaseMillis;
    }

    public void setBedLeaseMillis(long bedLeaseMillis) {
        this.bedLeaseMillis = Math.max(1000L, bedLeaseMillis);
    }

    public boolean paused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean memoryPaused() {
        return memoryPaused;
    }

    public void setMemoryPaused(boolean memoryPaused) {
        this.memoryPaused = memoryPaused;
    }

    public long discoveredMillis() {
        return discoveredMillis;
    }

    public void setDiscoveredMillis(long discoveredMillis) {
        this.discoveredMillis = discoveredMillis;
    }

    public long lastSeenMillis() {
        return lastSeenMillis;
    }

    /**
     * Overwrites the name, world, centre, bounds and memoryPaused from fresh village data and
     * stamps lastSeenMillis. Stats, money, mayor, policies and the rest of the state are left
     * untouched, and name and world use the same blank fallbacks as their setters.
     */
    public void refreshLocation(String villageName,
                                String villageWorldName,
                                int villageCenterX,
                                int villageCenterY,
                                int villageCenterZ,
                                int villageRadius,
                                int villageVerticalRadius,
                                boolean villageMemoryPaused,
                                long now) {
        name = safe(villageName, id);
        worldName = safe(villageWorldName, "unknown");
        centerX = villageCenterX;
        centerY = villageCenterY;
        centerZ = villageCenterZ;
        radius = villageRadius;
        verticalRadius = villageVerticalRadius;
        memoryPaused = villageMemoryPaused;
        lastSeenMillis = now;
    }

    /**
     * Returns the live map, so cooldowns added or cleared by callers stay in this state.
     */
    public Map<PoliticsEventType, Long> eventCooldowns() {
        return eventCooldowns;
    }

    public UUID mayorId() {
        return mayorId;
    }

    public String mayorName() {
        return mayorName;
    }

    public long mayorTermStartMillis() {
        return mayorTermStartMillis;
    }

    public long mayorTermEndMillis() {
        return mayorTermEndMillis;
    }

    /**
     * Term times are clamped to zero or more, and a null or blank name becomes empty; mayorId is
     * stored as given, even when null.
     */
    public void setMayor(UUID mayorId, String mayorName, long termStartMillis, long termEndMillis) {
        this.mayorId = mayorId;
        this.mayorName = safe(mayorName, "");
        this.mayorTermStartMillis = Math.max(0L, termStartMillis);
        this.mayorTermEndMillis = Math.max(0L, termEndMillis);
    }

    public void clearMayor() {
        mayorId = null;
        mayorName = "";
        mayorTermStartMillis = 0L;
        mayorTermEndMillis = 0L;
    }

    public String notice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice == null ? "" : notice.trim();
    }

    public Map<MayorPolicy, String> policies() {
        return policies;
    }

    public String policy(MayorPolicy policy) {
        // A missing entry falls back to the policy's own defaultValue(), and reading an unset
        // policy does not add it to the map.
        return policies.getOrDefault(policy, policy.defaultValue());
    }

    public void setPolicy(MayorPolicy policy, String value) {
        policies.put(policy, value);
    }

    public Map<String, VillageTrustStance> trustStances() {
        return trustStances;
    }

    public VillageTrustStance trustStance(String otherVillageId) {
        return trustStances.getOrDefault(otherVillageId, VillageTrustStance.NEUTRAL);
    }

    public void setTrustStance(String otherVillageId, VillageTrustStance stance) {
        // Null, blank or self ids are ignored, so a village never records a stance toward itself.
        if (otherVillageId == null || otherVillageId.isBlank() || otherVillageId.equals(id)) {
            return;
        }
        // NEUTRAL is stored by removing the entry, which keeps the map to non-default stances;
        // trustStance still reports NEUTRAL for any missing id.
        if (stance == VillageTrustStance.NEUTRAL) {
            trustStances.remove(otherVillageId);
        } else {
            trustStances.put(otherVillageId, stance);
        }
    }

    public long dailyBudgetWindowStartMillis() {
        return dailyBudgetWindowStartMillis;
    }

    public void setDailyBudgetWindowStartMillis(long dailyBudgetWindowStartMillis) {
        this.dailyBudgetWindowStartMillis = Math.max(0L, dailyBudgetWindowStartMillis);
    }

    public long dailyBudgetSpentMinor() {
        return dailyBudgetSpentMinor;
    }

    public void setDailyBudgetSpentMinor(long dailyBudgetSpentMinor) {
        this.dailyBudgetSpentMinor = Math.max(0L, dailyBudgetSpentMinor);
    }

    public Set<UUID> recallSignatures() {
        return recallSignatures;
    }

    public long lastElectionMillis() {
        return lastElectionMillis;
    }

    public void setLastElectionMillis(long lastElectionMillis) {
        this.lastElectionMillis = Math.max(0L, lastElectionMillis);
    }

    /**
     * The daily limit comes from the caller. The view gets the policies map itself and only the
     * number of recall signatures, not who signed.
     */
    public MayorView mayorView(long dailyBudgetLimitMinor) {
        return new MayorView(
                id,
                mayorId,
                mayorName,
                mayorTermStartMillis,
                mayorTermEndMillis,
                notice,
                policies,
                dailyBudgetWindowStartMillis,
                dailyBudgetSpentMinor,
                dailyBudgetLimitMinor,
                recallSignatures.size());
    }

    /**
     * Omits the rental prices and durations, cooldowns, policies, trust stances, budget and recall
     * data, the migration flag, and the discovery and election times.
     */
    public PoliticsVillageView view() {
        return new PoliticsVillageView(
                id,
                name,
                worldName,
                centerX,
                centerY,
                centerZ,
                radius,
                verticalRadius,
                influence,
                security,
                wealth,
                unrest,
                wariness,
                treasuryMinor,
                bankName,
                rentalsEnabled,
                paused,
                memoryPaused,
                lastSeenMillis,
                mayorId,
                mayorName,
                mayorTermStartMillis,
                mayorTermEndMillis,
                notice);
    }

    /**
     * Clamps to 0..100, so 130 gives 100 and -5 gives 0.
     */
    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Returns the fallback for null or whitespace-only input and otherwise the value unchanged,
     * without trimming.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
