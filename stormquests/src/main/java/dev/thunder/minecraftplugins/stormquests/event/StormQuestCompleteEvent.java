/*
 * Signals that a player completed a quest, holding the player and quest definition given to the
 * constructor. It is synchronous and not Cancellable, so handlers see the completion but cannot
 * undo it through this event.
 */
package dev.thunder.minecraftplugins.stormquests.event;

import dev.thunder.minecraftplugins.stormquests.QuestDefinition;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormQuestCompleteEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final QuestDefinition quest;

    /**
     * Both arguments are stored as given, with no null checks.
     */
    public StormQuestCompleteEvent(Player player, QuestDefinition quest) {
        this.player = player;
        this.quest = quest;
    }

    public Player player() {
        return player;
    }

    public QuestDefinition quest() {
        return quest;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
