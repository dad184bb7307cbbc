/*
 * A Bukkit event that wraps a ProtectionAnnouncement; its accessors delegate to the wrapped
 * record, so listeners can read the kind, protector, victims and attacker directly.
 */
package dev.thunder.minecraftplugins.lifesaver;

import java.util.List;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class LifesaverProtectionEvent extends Event {
    /**
     * Bukkit finds listeners through the static getHandlerList, so getHandlers and getHandlerList
     * must both return this one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ProtectionAnnouncement announcement;

    public LifesaverProtectionEvent(ProtectionAnnouncement announcement) {
        this.announcement = announcement;
    }

    public ProtectionAnnouncement announcement() {
        return announcement;
    }

    public AnnouncementKind kind() {
        return announcement.kind();
    }

    public UUID protectorId() {
        return announcement.protectorId();
    }

    public String protectorName() {
        return announcement.protectorName();
    }

    public List<ProtectionVictim> victims() {
        return announcement.victims();
    }

    public UUID attackerId() {
        return announcement.attackerId();
    }

    public String attackerName() {
        return announcement.attackerName();
    }

    public String attackerType() {
        return announcement.attackerType();
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
