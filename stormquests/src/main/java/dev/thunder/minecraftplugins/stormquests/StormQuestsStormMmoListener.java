/*
 * Forwards StormMMO XP gains and level-ups to the quest service, using the skill key as the
 * objective target.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.stormmmo.StormMmoLevelUpEvent;
import dev.thunder.minecraftplugins.stormmmo.StormMmoXpGainEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Feeds StormMMO XP gains and level-ups into quest objectives. */
public final class StormQuestsStormMmoListener implements Listener {
    private final StormQuestsPlugin plugin;

    public StormQuestsStormMmoListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onXpGain(StormMmoXpGainEvent event) {
        // The event's XP amount is passed on unchanged as progress.
        plugin.service().credit(event.player(), ObjectiveType.STORMMMO_XP_GAIN,
                event.skill().key(), event.amount());
    }

    @EventHandler
    public void onLevelUp(StormMmoLevelUpEvent event) {
        // The amount passed is the new level itself, not the step, so reaching level 12 credits
        // 12.
        plugin.service().credit(event.player(), ObjectiveType.STORMMMO_LEVEL_REACH,
                event.skill().key(), event.newLevel());
    }
}
