// Stand-in of ThreatMeter, another project's plug-in.
package com.thunder.threatmeter;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when the threat level held for a player changes. */
public final class PlayerThreatLevelChangeEvent extends Event
{
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;

    private final ThreatLevel newLevel;

    public PlayerThreatLevelChangeEvent(Player player, ThreatLevel newLevel)
    {
        this.player = player;
        this.newLevel = newLevel;
    }

    public Player player()
    {
        return player;
    }

    public ThreatLevel newLevel()
    {
        return newLevel;
    }

    @Override
    public HandlerList getHandlers()
    {
        return HANDLERS;
    }

    public static HandlerList getHandlerList()
    {
        return HANDLERS;
    }
}
