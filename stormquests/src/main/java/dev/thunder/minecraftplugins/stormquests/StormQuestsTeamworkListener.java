/*
 * Turns each teamwork cooperation event into progress on TEAMWORK_COOPERATION objectives for the
 * event's player, using the target "*" and crediting one unit per trusted teammate.
 */
package dev.thunder.minecraftplugins.stormquests;

import dev.thunder.minecraftplugins.teamwork.TeamworkCooperationEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class StormQuestsTeamworkListener implements Listener {

    private final StormQuestsPlugin plugin;

    public StormQuestsTeamworkListener(StormQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCooperation(TeamworkCooperationEvent event) {
        plugin.service().credit(
                event.player(),
                ObjectiveType.TEAMWORK_COOPERATION,
                "*",
                Math.max(1, event.buff().trustedTeammates())
        );
    }
}
