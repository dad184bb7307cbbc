// Stand-in of the Paper server API.
package org.bukkit.event.player;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event
{
    private static final HandlerList HANDLERS = new HandlerList();
    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId)
    {
        super(true);
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName()
    {
        return name;
    }

    public UUID getUniqueId()
    {
        return uniqueId;
    }

    public Result getLoginResult()
    {
        return result;
    }

    public Component kickMessage()
    {
        return kickMessage;
    }

    public void disallow(Result result, Component message)
    {
        this.result = result;
        this.kickMessage = message;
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

    /**
     * Only two of Bukkit's login results exist here.
     */
    public enum Result
    {
        ALLOWED,
        KICK_BANNED
    }
}
