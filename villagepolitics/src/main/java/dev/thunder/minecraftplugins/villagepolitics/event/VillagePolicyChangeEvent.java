/*
 * Reports a change to one mayor policy in a village to Bukkit listeners: which policy it is, its
 * value before and after as strings, and the mayor behind the change. Null old and new values and
 * a null mayor name become empty strings, so those getters never return null. The village id,
 * policy and mayor UUID are stored without checks.
 */
package dev.thunder.minecraftplugins.villagepolitics.event;

import dev.thunder.minecraftplugins.villagepolitics.MayorPolicy;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillagePolicyChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String villageId;
    private final MayorPolicy policy;
    private final String oldValue;
    private final String newValue;
    private final UUID mayorId;
    private final String mayorName;

    public VillagePolicyChangeEvent(
            String villageId,
            MayorPolicy policy,
            String oldValue,
            String newValue,
            UUID mayorId,
            String mayorName
    ) {
        this.villageId = villageId;
        this.policy = policy;
        // A null old value is exposed as "", so listeners cannot tell it apart from an old value
        // that really was the empty string.
        this.oldValue = oldValue == null ? "" : oldValue;
        this.newValue = newValue == null ? "" : newValue;
        this.mayorId = mayorId;
        this.mayorName = mayorName == null ? "" : mayorName;
    }

    public String villageId() {
        return villageId;
    }

    public MayorPolicy policy() {
        return policy;
    }

    public String oldValue() {
        return oldValue;
    }

    public String newValue() {
        return newValue;
    }

    public UUID mayorId() {
        return mayorId;
    }

    public String mayorName() {
        return mayorName;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
