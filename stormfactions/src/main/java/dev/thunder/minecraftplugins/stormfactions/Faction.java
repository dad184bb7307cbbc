/*
 * Holds the mutable state of one faction: its identity and text fields, leader, home, upkeep
 * state, and insertion-ordered maps of members, invites, bans, relations, pending relation
 * requests and warps. The maps are returned live, so callers add and remove entries directly. Such
 * edits do not move updatedMillis unless the caller calls touch. Description, message of the day
 * and bank name are never null after the constructor or their setters run, because null is
 * replaced with an empty string.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class Faction {
    private final UUID id;
    private final String name;
    private String displayName;
    private String tag;
    private String description;
    private String motd;
    private UUID leaderId;
    private String bankName;

    private FactionLocation home;
    /**
     * LinkedHashMap keeps insertion order, so iterating members or warps yields them in the order
     * they were added.
     */
    private final Map<UUID, FactionMember> members = new LinkedHashMap<>();
    private final Map<UUID, FactionInvite> invites = new LinkedHashMap<>();
    private final Map<UUID, FactionBan> bans = new LinkedHashMap<>();
    private final Map<UUID, FactionRelation> relations = new LinkedHashMap<>();
    private final Map<UUID, FactionRelation> pendingRelationRequests = new LinkedHashMap<>();
    /**
     * Keyed by String; this class applies no normalization to keys, so a lookup matches only the
     * exact key used on insert.
     */
    private final Map<String, FactionWarp> warps = new LinkedHashMap<>();
    private final FactionUpkeepState upkeepState;

    private final long createdMillis;
    private long updatedMillis;

    /**
     * The maps start empty; the constructor takes no entries, so loading code fills them after
     * construction through the accessors.
     */
    public Faction(
            UUID id,
            String name,
            String displayName,
            String tag,
            String description,
            String motd,
            UUID leaderId,
            String bankName,
            FactionLocation home,
            FactionUpkeepState upkeepState,
            long createdMillis,
            long updatedMillis) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.tag = tag;
        this.description = description == null ? "" : description;
        this.motd = motd == null ? "" : motd;
        this.leaderId = leaderId;
        this.bankName = bankName == null ? "" : bankName;
        this.home = home;
        this.upkeepState = upkeepState;
        this.createdMillis = createdMillis;
        this.updatedMillis = updatedMillis;
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public String displayName() { return displayName; }
    /**
     * Each setter calls touch, so updatedMillis changes on every set, even when the new value
     * equals the old one.
     */
    public void setDisplayName(String displayName) { this.displayName = displayName; touch(); }

    public String tag() { return tag; }
    public void setTag(String tag) { this.tag = tag; touch(); }

    public String description() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; touch(); }

    public String motd() { return motd; }
    public void setMotd(String motd) { this.motd = motd == null ? "" : motd; touch(); }

    public UUID leaderId() { return leaderId; }
    public void setLeaderId(UUID leaderId) { this.leaderId = leaderId; touch(); }

    public String bankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName == null ? "" : bankName; touch(); }

    public FactionLocation home() { return home; }
    public void setHome(FactionLocation home) { this.home = home; touch(); }

    public Map<UUID, FactionMember> members() { return members; }
    public Map<UUID, FactionInvite> invites() { return invites; }
    public Map<UUID, FactionBan> bans() { return bans; }
    public Map<UUID, FactionRelation> relations() { return relations; }
    public Map<UUID, FactionRelation> pendingRelationRequests() { return pendingRelationRequests; }
    public Map<String, FactionWarp> warps() { return warps; }
    public FactionUpkeepState upkeepState() { return upkeepState; }

    public long createdMillis() { return createdMillis; }
    public long updatedMillis() { return updatedMillis; }

    /**
     * Returns empty when the id has no entry, including for a null id, since LinkedHashMap allows
     * null lookups.
     */
    public Optional<FactionMember> member(UUID uuid) {
        return Optional.ofNullable(members.get(uuid));
    }

    public boolean hasMember(UUID uuid) {
        return members.containsKey(uuid);
    }

    /**
     * Uses wall-clock time; createdMillis is final and never updated.
     */
    public void touch() {
        updatedMillis = System.currentTimeMillis();
    }
}
