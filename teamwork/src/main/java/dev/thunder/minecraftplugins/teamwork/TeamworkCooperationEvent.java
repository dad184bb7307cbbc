/*
 * A custom Bukkit event that carries a player, a fixed list of trusted teammate ids and a buff.
 * One static handler list is returned by both getHandlers and getHandlerList, as Bukkit's event
 * system requires of every event class.
 */
package dev.thunder.minecraftplugins.teamwork;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class TeamworkCooperationEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final List<UUID> trustedTeammateIds;
    private final TeamworkBuff buff;

    public TeamworkCooperationEvent(Player player, List<UUID> trustedTeammateIds, TeamworkBuff buff) {
        this.player = player;
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list never
        // show through, and it throws NullPointerException on a null list or null element.
        this.trustedTeammateIds = List.copyOf(trustedTeammateIds);
        this.buff = buff;
    }

    public Player player() {
        return player;
    }

    public List<UUID> trustedTeammateIds() {
        return trustedTeammateIds;
    }

    public TeamworkBuff buff() {
        return buff;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
