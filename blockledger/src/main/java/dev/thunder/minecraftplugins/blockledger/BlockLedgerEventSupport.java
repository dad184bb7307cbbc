package dev.thunder.minecraftplugins.blockledger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Base of the BlockLedger events, which share one handler list. An event fired off the main
 * thread (record() runs on the caller's thread) is marked async.
 */
public abstract class BlockLedgerEventSupport extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    protected BlockLedgerEventSupport() {
        super(!Bukkit.isPrimaryThread());
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
