/*
 * Tells Bukkit listeners that a member moved between party roles. It keeps both the old and the
 * new role, so a listener can tell a promotion from a demotion. All values are fixed at
 * construction.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired after a member's party role changes. */
public final class StormPartyRoleChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Party party;
    private final UUID memberId;
    private final PartyRole oldRole;
    /**
     * The test's promote and demote commands move one step along Guest, Member, Officer, so for
     * them newRole differs from oldRole by one rank.
     */
    private final PartyRole newRole;

    public StormPartyRoleChangeEvent(Party party, UUID memberId, PartyRole oldRole, PartyRole newRole) {
        this.party = party;
        this.memberId = memberId;
        this.oldRole = oldRole;
        this.newRole = newRole;
    }

    public Party party() {
        return party;
    }

    public UUID memberId() {
        return memberId;
    }

    public PartyRole oldRole() {
        return oldRole;
    }

    public PartyRole newRole() {
        return newRole;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
