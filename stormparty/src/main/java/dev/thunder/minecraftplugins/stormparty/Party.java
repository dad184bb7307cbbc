/*
 * Holds the in-memory state of one party: identity, leader, members and pending invites keyed by
 * player UUID, a friendly-fire flag and a linked bank name. Each of the four setters calls touch,
 * so updatedMillis records the last change to display name, leader, friendly fire or bank name.
 * Edits made through the returned member and invite maps do not call touch. Both maps are
 * LinkedHashMaps, so iteration follows insertion order.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class Party {
    private final UUID id;
    private final String name;
    private String displayName;
    private UUID leaderId;
    /**
     * members() hands out this live map rather than a copy, so adding or removing entries through
     * it changes the party directly without updating updatedMillis.
     */
    private final Map<UUID, PartyMember> members = new LinkedHashMap<>();
    private final Map<UUID, PartyInvite> invites = new LinkedHashMap<>();
    private boolean friendlyFire;
    private String bankName;
    private final long createdMillis;
    private long updatedMillis;

    public Party(UUID id, String name, String displayName, UUID leaderId, boolean friendlyFire, String bankName, long createdMillis, long updatedMillis) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.leaderId = leaderId;
        this.friendlyFire = friendlyFire;
        // A null bank name is stored as the empty string here and in setBankName, so bankName()
        // never returns null.
        this.bankName = bankName == null ? "" : bankName;
        this.createdMillis = createdMillis;
        this.updatedMillis = updatedMillis;
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String displayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        touch();
    }

    public UUID leaderId() {
        return leaderId;
    }

    public void setLeaderId(UUID leaderId) {
        this.leaderId = leaderId;
        touch();
    }

    public Map<UUID, PartyMember> members() {
        return members;
    }

    public Map<UUID, PartyInvite> invites() {
        return invites;
    }

    public boolean friendlyFire() {
        return friendlyFire;
    }

    public void setFriendlyFire(boolean friendlyFire) {
        this.friendlyFire = friendlyFire;
        touch();
    }

    public String bankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName == null ? "" : bankName;
        touch();
    }

    public long createdMillis() {
        return createdMillis;
    }

    public long updatedMillis() {
        return updatedMillis;
    }

    public Optional<PartyMember> member(UUID uuid) {
        return Optional.ofNullable(members.get(uuid));
    }

    public boolean hasMember(UUID uuid) {
        return members.containsKey(uuid);
    }

    /**
     * It is public, so code that edits the members or invites maps can call it itself to stamp the
     * current wall-clock time.
     */
    public void touch() {
        updatedMillis = System.currentTimeMillis();
    }
}
