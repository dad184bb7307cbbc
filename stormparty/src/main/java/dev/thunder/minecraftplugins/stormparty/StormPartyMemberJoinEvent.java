/*
 * Carries a party and its newly joined member to Bukkit listeners once the join has happened.
 * Every instance of this class shares one static handler list.
 */
package dev.thunder.minecraftplugins.stormparty;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired after a player joins a party. */
public final class StormPartyMemberJoinEvent extends Event {
    /**
     * Bukkit finds listeners through the static getHandlerList, so getHandlers must return this
     * same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Party party;
    private final PartyMember member;

    public StormPartyMemberJoinEvent(Party party, PartyMember member) {
        this.party = party;
        this.member = member;
    }

    public Party party() {
        return party;
    }

    public PartyMember member() {
        return member;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
