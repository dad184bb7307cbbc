/*
 * Reports a change to a quest definition made by a command sender, pairing that sender, the
 * affected definition and a label for the kind of change. Like the other quest events, it is
 * synchronous and not Cancellable.
 */
package dev.thunder.minecraftplugins.stormquests.event;

import dev.thunder.minecraftplugins.stormquests.QuestDefinition;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormQuestDefinitionUpdateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * A CommandSender, so it may be the console rather than a player.
     */
    private final CommandSender actor;
    private final QuestDefinition quest;
    /**
     * Free-form text that the class does not limit to a fixed set of values.
     */
    private final String action;

    public StormQuestDefinitionUpdateEvent(CommandSender actor, QuestDefinition quest, String action) {
        this.actor = actor;
        this.quest = quest;
        this.action = action;
    }

    public CommandSender actor() {
        return actor;
    }

    public QuestDefinition quest() {
        return quest;
    }

    public String action() {
        return action;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
