/*
 * Bukkit event naming a player by UUID and the kit record tied to that claim; it is read-only and
 * not cancellable, so listeners can observe but not block the claim.
 */
package dev.thunder.minecraftplugins.commandfoundry.event;

import dev.thunder.minecraftplugins.commandfoundry.KitRecord;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class CommandFoundryKitClaimEvent extends Event {
    /**
     * Bukkit registers listeners against the list from the static getHandlerList, so getHandlers
     * returns this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final KitRecord kit;

    public CommandFoundryKitClaimEvent(UUID playerId, KitRecord kit) {
        this.playerId = playerId;
        this.kit = kit;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public UUID playerId() {
        return playerId;
    }

    public KitRecord kit() {
        return kit;
    }
}
