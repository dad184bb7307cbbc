/*
 * Credits one unit of THREATMETER_LEVEL_REACH progress to a player each time their threat level
 * changes. The objective target is the new level's enum constant name, lowercased with Locale.ROOT
 * so the result does not depend on the server's locale.
 */
package dev.thunder.minecraftplugins.stormquests;

import com.thunder.threatmeter.PlayerThreatLevelChangeEvent;

import java.util.Locale;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class StormQuestsThreatMeterListener implements Listener {

    private final StormQuestsPlugin plugin;

    public StormQuestsThreatMeterListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onThreatLevelChange(PlayerThreatLevelChangeEvent event) {
        plugin.service().credit(
                event.player(),
                ObjectiveType.THREATMETER_LEVEL_REACH,
                event.newLevel().name().toLowerCase(Locale.ROOT),
                1.0D
        );
    }
}
