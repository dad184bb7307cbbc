/*
 * Bukkit event carrying a faction, the leaving member's id and a free-text reason. It holds an id
 * rather than a FactionMember, since the entry may already be gone.
 */
package dev.thunder.minecraftplugins.stormfactions;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormFactionMemberLeaveEvent extends Event {
    /**
     * One static list shared by every instance and returned by both handler methods.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Faction faction;
    private final UUID memberId;
    /**
     * An arbitrary string; no fixed set of values is enforced here.
     */
    private final String reason;

    public StormFactionMemberLeaveEvent(Faction faction, UUID memberId, String reason) {
        this.faction = faction;
        this.memberId = memberId;
        this.reason = reason;
    }

    public Faction faction() { return faction; }
    public UUID memberId() { return memberId; }
    public String reason() { return reason; }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
