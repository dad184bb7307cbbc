/*
 * Passes StormEconomy reward payouts to the party service for sharing, running at MONITOR priority
 * after other handlers of the event.
 */
package dev.thunder.minecraftplugins.stormparty;

import dev.thunder.minecraftplugins.stormeconomy.StormEconomyRewardEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class StormEconomyPartyShareListener implements Listener {
    private final StormPartyPlugin plugin;

    public StormEconomyPartyShareListener(final StormPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onReward(final StormEconomyRewardEvent event) {
        // A null reward key becomes the empty string, so neither the prefix check nor
        // shareMoneyReward receives null.
        final String rewardKey = event.rewardKey() == null ? "" : event.rewardKey();
        // Rewards carrying our own source prefix are not shared again
        if (!plugin.settings().sharingEnabled() || rewardKey.startsWith(plugin.settings().sourcePrefix())) {
            return;
        }
        plugin.service().shareMoneyReward(event.playerId(), event.amountMinor(), rewardKey);
    }
}
