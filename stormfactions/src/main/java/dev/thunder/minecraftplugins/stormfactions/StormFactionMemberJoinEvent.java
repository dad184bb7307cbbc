/*
 * Bukkit event carrying a faction and the FactionMember entry for a joining player, both as the
 * references passed in.
 */
package dev.thunder.minecraftplugins.stormfactions;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionMemberJoinEvent extends Event {
    /**
     * Shared static list; Bukkit reaches it through getHandlerList when registering listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Faction faction;
    private final FactionMember member;

    public StormFactionMemberJoinEvent(Faction faction, FactionMember member) {
        this.faction = faction;
        this.member = member;
    }

    public Faction faction() { return faction; }
    public FactionMember member() { return member; }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
