/*
 * Reports that a player's progress on one quest objective moved from one amount to another. The
 * objective, its type and a target string are passed in separately alongside the quest. The
 * amounts are doubles, so fractional progress is kept. The event is synchronous and not
 * Cancellable.
 */
package dev.thunder.minecraftplugins.stormquests.event;

import dev.thunder.minecraftplugins.stormquests.ObjectiveType;
import dev.thunder.minecraftplugins.stormquests.QuestDefinition;
import dev.thunder.minecraftplugins.stormquests.QuestObjective;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormQuestProgressEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final QuestDefinition quest;
    private final QuestObjective objective;
    private final ObjectiveType type;
    /**
     * Held apart from the objective; the class does not check that it matches anything inside the
     * objective.
     */
    private final String target;
    /**
     * Both totals are kept instead of a step, so a listener works out the step itself: 3.0 before
     * and 4.5 after gives 1.5.
     */
    private final double previousAmount;
    private final double newAmount;

    public StormQuestProgressEvent(Player player, QuestDefinition quest, QuestObjective objective, ObjectiveType type,
                                   String target, double previousAmount, double newAmount) {
        this.player = player;
        this.quest = quest;
        this.objective = objective;
        this.type = type;
        this.target = target;
        this.previousAmount = previousAmount;
        this.newAmount = newAmount;
    }

    public Player player() {
        return player;
    }

    public QuestDefinition quest() {
        return quest;
    }

    public QuestObjective objective() {
        return objective;
    }

    public ObjectiveType type() {
        return type;
    }

    public String target() {
        return target;
    }

    public double previousAmount() {
        return previousAmount;
    }

    public double newAmount() {
        return newAmount;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
