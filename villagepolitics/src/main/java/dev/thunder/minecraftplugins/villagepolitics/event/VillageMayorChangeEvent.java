/*
 * Reports a village's mayor change to Bukkit listeners: the village id, the old and new mayor as
 * id and name pairs, and a reason text. The constructor turns null names and a null reason into
 * empty strings, so those getters never return null. The village id and both UUIDs are kept as
 * passed and may still be null.
 */
package dev.thunder.minecraftplugins.villagepolitics.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillageMayorChangeEvent extends Event {

    /**
     * Shared by every instance; getHandlers and getHandlerList both return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String villageId;
    private final UUID oldMayorId;
    private final String oldMayorName;
    private final UUID newMayorId;
    private final String newMayorName;
    private final String reason;

    public VillageMayorChangeEvent(
            String villageId,
            UUID oldMayorId,
            String oldMayorName,
            UUID newMayorId,
            String newMayorName,
            String reason
    ) {
        this.villageId = villageId;
        this.oldMayorId = oldMayorId;
        this.oldMayorName = oldMayorName == null ? "" : oldMayorName;
        this.newMayorId = newMayorId;
        this.newMayorName = newMayorName == null ? "" : newMayorName;
        // For example, passing null as the reason makes reason() return "", the same as passing an
        // empty reason.
        this.reason = reason == null ? "" : reason;
    }

    public String villageId() {
        return villageId;
    }

    public UUID oldMayorId() {
        return oldMayorId;
    }

    public String oldMayorName() {
        return oldMayorName;
    }

    public UUID newMayorId() {
        return newMayorId;
    }

    public String newMayorName() {
        return newMayorName;
    }

    public String reason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
