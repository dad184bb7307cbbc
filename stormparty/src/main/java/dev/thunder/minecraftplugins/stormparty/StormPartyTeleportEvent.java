/*
 * A Bukkit event carrying the party, the requesting player and the target player of a party
 * teleport, with read-only accessors. It does not implement Cancellable.
 */
package dev.thunder.minecraftplugins.stormparty;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** StormParty teleport event. */
public final class StormPartyTeleportEvent extends Event {
    /**
     * Bukkit requires this one static list to be returned by both getHandlers and the static
     * getHandlerList in order to register listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Party party;
    private final Player requester;
    private final Player target;

    public StormPartyTeleportEvent(Party party, Player requester, Player target) {
        this.party = party;
        this.requester = requester;
        this.target = target;
    }

    public Party party() {
        return party;
    }

    public Player requester() {
        return requester;
    }

    public Player target() {
        return target;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
