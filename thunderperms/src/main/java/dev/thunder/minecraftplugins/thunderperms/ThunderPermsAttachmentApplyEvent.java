/*
 * Bukkit event reporting a player's UUID and name and the number of permissions applied to their
 * attachment. A null name is stored as "". Bukkit finds listeners through the static HandlerList,
 * which getHandlers and getHandlerList both return.
 */
package dev.thunder.minecraftplugins.thunderperms;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Carries the player and the number of permissions applied to their attachment.
 */
public final class ThunderPermsAttachmentApplyEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final String playerName;
    /**
     * Count supplied by the code that fires the event; it is not checked here.
     */
    private final int appliedPermissions;

    public ThunderPermsAttachmentApplyEvent(UUID playerId, String playerName, int appliedPermissions) {
        this.playerId = playerId;
        this.playerName = playerName == null ? "" : playerName;
        this.appliedPermissions = appliedPermissions;
    }

    public UUID playerId() {
        return playerId;
    }

    public String playerName() {
        return playerName;
    }

    public int appliedPermissions() {
        return appliedPermissions;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
