/*
 * Reports a change to a player's reputation to Bukkit listeners, with the reputation view before
 * and after plus the politics action linked to the change. Listeners compare the two views to see
 * what moved. It does not implement Cancellable, so listeners cannot veto the change through this
 * event.
 */
package dev.thunder.minecraftplugins.villagepolitics.event;

import dev.thunder.minecraftplugins.villagepolitics.PlayerReputationView;
import dev.thunder.minecraftplugins.villagepolitics.PoliticsAction;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillageReputationChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerReputationView oldReputation;
    private final PlayerReputationView newReputation;
    private final PoliticsAction action;

    /**
     * Both reputation arguments have the same type, so their order alone decides which one
     * oldReputation and newReputation return.
     */
    public VillageReputationChangeEvent(
            PlayerReputationView oldReputation,
            PlayerReputationView newReputation,
            PoliticsAction action
    ) {
        this.oldReputation = oldReputation;
        this.newReputation = newReputation;
        this.action = action;
    }

    public PlayerReputationView oldReputation() {
        return oldReputation;
    }

    public PlayerReputationView newReputation() {
        return newReputation;
    }

    public PoliticsAction action() {
        return action;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
