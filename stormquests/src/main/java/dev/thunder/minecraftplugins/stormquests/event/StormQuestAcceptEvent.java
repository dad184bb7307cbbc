/*
 * Signals that a player accepted a quest, holding both as final fields fixed at construction. The
 * no-argument Event constructor makes it synchronous, and it is not Cancellable, so listeners can
 * only observe.
 */
package dev.thunder.minecraftplugins.stormquests.event;

import dev.thunder.minecraftplugins.stormquests.QuestDefinition;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormQuestAcceptEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final QuestDefinition quest;

    public StormQuestAcceptEvent(Player player, QuestDefinition quest) {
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

    /**
     * Bukkit looks up this static method when it registers listeners, and it must return the same
     * list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
