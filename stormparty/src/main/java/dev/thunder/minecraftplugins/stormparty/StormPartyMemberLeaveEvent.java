/*
 * Reports a member who has left a party to Bukkit listeners, as the party, the member's UUID and a
 * reason string. All three values are fixed at construction and exposed through plain accessors.
 */
package dev.thunder.minecraftplugins.stormparty;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired after a member leaves a party; the reason is leave or kick. */
public final class StormPartyMemberLeaveEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Party party;
    private final UUID memberId;
    /**
     * This is free text rather than an enum; the test expects "kick" when a leader removes a
     * member with party kick.
     */
    private final String reason;

    public StormPartyMemberLeaveEvent(Party party, UUID memberId, String reason) {
        this.party = party;
        this.memberId = memberId;
        this.reason = reason;
    }

    public Party party() {
        return party;
    }

    public UUID memberId() {
        return memberId;
    }

    public String reason() {
        return reason;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
