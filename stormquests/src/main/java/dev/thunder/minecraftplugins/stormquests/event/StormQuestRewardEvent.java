/*
 * Reports rewards tied to a player and a quest, carrying the player, the quest definition and the
 * reward bundle as final fields fixed at construction. It is synchronous and not Cancellable.
 */
package dev.thunder.minecraftplugins.stormquests.event;

import dev.thunder.minecraftplugins.stormquests.QuestDefinition;
import dev.thunder.minecraftplugins.stormquests.QuestRewards;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class StormQuestRewardEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final QuestDefinition quest;
    /**
     * Kept as a reference separate from quest; the class does not derive it from the definition.
     */
    private final QuestRewards rewards;

    public StormQuestRewardEvent(Player player, QuestDefinition quest, QuestRewards rewards) {
        this.player = player;
        this.quest = quest;
        this.rewards = rewards;
    }

    public Player player() {
        return player;
    }

    public QuestDefinition quest() {
        return quest;
    }

    public QuestRewards rewards() {
        return rewards;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
