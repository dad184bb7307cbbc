/*
 * Bukkit event carrying a faction, the member whose rank changed, and the ranks before and after
 * the change.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionRankChangeEvent extends Event {
    /**
     * One static list shared by every instance and returned by both handler methods.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Faction faction;
    private final UUID memberId;
    private final FactionRank oldRank;
    /**
     * Both ranks are stored as passed. newRank.outranks(oldRank) is true for a promotion and false
     * for a demotion or an unchanged rank.
     */
    private final FactionRank newRank;

    public StormFactionRankChangeEvent(Faction faction, UUID memberId, FactionRank oldRank, FactionRank newRank) {
        this.faction = faction;
        this.memberId = memberId;
        this.oldRank = oldRank;
        this.newRank = newRank;
    }

    public Faction faction() { return faction; }
    public UUID memberId() { return memberId; }
    public FactionRank oldRank() { return oldRank; }
    public FactionRank newRank() { return newRank; }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
