/*
 * Bukkit event for a change to a player's group membership, carrying the player's UUID, the
 * GroupMembership involved and an operation text. The membership object is stored as given, while
 * a null operation is replaced by "". Listeners register through the static HandlerList.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Describes a change to a user's group membership.
 */
public final class ThunderPermsGroupMembershipChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final GroupMembership membership;
    private final String operation;

    public ThunderPermsGroupMembershipChangeEvent(UUID playerId, GroupMembership membership, String operation) {
        this.playerId = playerId;
        this.membership = membership;
        this.operation = operation == null ? "" : operation;
    }

    public UUID playerId() {
        return playerId;
    }

    public GroupMembership membership() {
        return membership;
    }

    public String operation() {
        return operation;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
