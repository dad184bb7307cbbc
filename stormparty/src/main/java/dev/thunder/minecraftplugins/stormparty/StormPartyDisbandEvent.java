package dev.thunder.minecraftplugins.stormparty;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired after a party is disbanded. */
public final class StormPartyDisbandEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Party party;
    private final UUID actorId;

    public StormPartyDisbandEvent(Party party, UUID actorId) {
        this.party = party;
        this.actorId = actorId;
    }

    public Party party() {
        return party;
    }

    public UUID actorId() {
        return actorId;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
