/*
 * Bukkit event describing a change to a group, carrying its name, an operation and a detail text.
 * The name is passed through ThunderPermsSettings.normalizeName, so listeners see the normalized
 * form, and a null operation or detail becomes "". The static HandlerList serves both handler
 * accessors.
 */
package dev.thunder.minecraftplugins.thunderperms;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Describes a change to a group, with its normalized name, the operation and a detail text.
 */
public final class ThunderPermsGroupChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String groupName;
    private final String operation;
    private final String detail;

    public ThunderPermsGroupChangeEvent(String groupName, String operation, String detail) {
        this.groupName = ThunderPermsSettings.normalizeName(groupName);
        this.operation = operation == null ? "" : operation;
        this.detail = detail == null ? "" : detail;
    }

    public String groupName() {
        return groupName;
    }

    public String operation() {
        return operation;
    }

    public String detail() {
        return detail;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
