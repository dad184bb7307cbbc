/*
 * Bukkit event that records a change to a material's worth: the material, its old and new values
 * and the UUID of whoever made the change, all fixed at construction. Bukkit needs the shared
 * static handler list and both accessors to register and dispatch listeners for it.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormEconomyWorthChangeEvent extends Event {

    /**
     * One list for the whole class, returned by both the instance and the static accessor, so
     * every listener of this event type is held in the same place.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Material material;
    private final long oldWorthMinor;
    private final long newWorthMinor;
    private final UUID actorId;

    public StormEconomyWorthChangeEvent(Material material, long oldWorthMinor, long newWorthMinor, UUID actorId) {
        this.material = material;
        this.oldWorthMinor = oldWorthMinor;
        this.newWorthMinor = newWorthMinor;
        this.actorId = actorId;
    }

    public Material material() {
        return material;
    }

    public long oldWorthMinor() {
        return oldWorthMinor;
    }

    public long newWorthMinor() {
        return newWorthMinor;
    }

    public UUID actorId() {
        return actorId;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
