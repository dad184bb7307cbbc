/*
 * Bukkit event pairing one ClaimBoxEntry with a boolean flag. Both values of deposit() share this
 * single event type and handler list, so listeners must check the flag themselves.
 */
package dev.thunder.minecraftplugins.stormcontracts.event;

import dev.thunder.minecraftplugins.stormcontracts.ClaimBoxEntry;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormContractClaimBoxEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ClaimBoxEntry entry;
    /**
     * Primitive, so it is always true or false. A listener that cares about only one case must
     * filter on it.
     */
    private final boolean deposit;

    public StormContractClaimBoxEvent(ClaimBoxEntry entry, boolean deposit) {
        this.entry = entry;
        this.deposit = deposit;
    }

    public ClaimBoxEntry entry() {
        return entry;
    }

    public boolean deposit() {
        return deposit;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
