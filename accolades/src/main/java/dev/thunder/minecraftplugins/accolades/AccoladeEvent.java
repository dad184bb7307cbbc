/*
 * Wraps an announcement as a Bukkit event that other plugins can listen for. Every accessor
 * delegates to the wrapped announcement, including the protector, victim and attacker aliases.
 */
package dev.thunder.minecraftplugins.accolades;

import java.util.List;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Synchronous Bukkit event emitted for an accolade that passed cooldown. */
public final class AccoladeEvent extends Event {
    /**
     * Shared by every instance, because Bukkit finds listeners through the static getHandlerList,
     * which must return the same list as getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final AccoladeAnnouncement announcement;

    /**
     * The announcement is not checked here, yet every accessor dereferences it, so callers must
     * pass a non-null one.
     */
    public AccoladeEvent(AccoladeAnnouncement announcement) { this.announcement = announcement; }
    public AccoladeAnnouncement announcement() { return announcement; }
    public AccoladeKind kind() { return announcement.kind(); }
    public UUID actorId() { return announcement.actorId(); }
    public String actorName() { return announcement.actorName(); }
    public List<AccoladeParticipant> subjects() { return announcement.subjects(); }

    /** Alias for the actor id. */
    public UUID protectorId() { return announcement.protectorId(); }

    /** Alias for the actor name. */
    public String protectorName() { return announcement.protectorName(); }

    /** Alias for the subjects. */
    public List<AccoladeParticipant> victims() { return announcement.victims(); }
    public UUID attackerId() { return announcement.attackerId(); }
    public String attackerName() { return announcement.attackerName(); }
    public String attackerType() { return announcement.attackerType(); }

    @Override public @NotNull HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
