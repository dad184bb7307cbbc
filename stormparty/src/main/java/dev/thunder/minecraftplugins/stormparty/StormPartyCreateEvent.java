package dev.thunder.minecraftplugins.stormparty;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired after a party is created. */
public final class StormPartyCreateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Party party;

    public StormPartyCreateEvent(Party party) {
        this.party = party;
    }

    public Party party() {
        return party;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
