/*
 * Forwards StormParty reward shares to the Teamwork plugin, recording the earner and the single
 * recipient as a PARTY_REWARD_SHARE activity.
 */
package dev.thunder.minecraftplugins.stormparty;

import dev.thunder.minecraftplugins.teamwork.TeamworkActivity;
import dev.thunder.minecraftplugins.teamwork.TeamworkApi;

import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class TeamworkPartyBridge implements Listener {
    private final StormPartyPlugin plugin;

    public TeamworkPartyBridge(StormPartyPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority observes the share after the other handlers have run. Self-shares are
     * ignored, and the settings flag is checked again because a reload can switch the integration
     * off while this listener stays registered.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRewardShare(StormPartyRewardShareEvent event) {
        if (!plugin.settings().teamworkIntegration() || event.earnerId().equals(event.recipientId())) {
            return;
        }
        // The Teamwork service is looked up on every event, and a missing registration simply
        // skips recording.
        RegisteredServiceProvider<TeamworkApi> registration = plugin.getServer().getServicesManager().getRegistration(TeamworkApi.class);
        if (registration == null) {
            return;
        }
        registration.getProvider().recordExternalActivity(
                event.earnerId(),
                List.of(event.recipientId()),
                TeamworkActivity.PARTY_REWARD_SHARE
        );
    }
}
