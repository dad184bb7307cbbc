/*
 * Shares MMO XP gains with nearby party members. For each gain not produced by sharing, it asks
 * the party service for the bonus and for eligible targets within the configured range. It then
 * grants the bonus to each online target through the StormMmoApi service and reports each grant of
 * more than zero back to the service. Granted XP is tagged with the source prefix, so the event it
 * raises is skipped when it reaches this listener.
 */
package dev.thunder.minecraftplugins.stormparty;

import dev.thunder.minecraftplugins.stormmmo.StormMmoApi;
import dev.thunder.minecraftplugins.stormmmo.StormMmoService;
import dev.thunder.minecraftplugins.stormmmo.StormMmoXpGainEvent;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormMmoPartyShareListener implements Listener {
    private final StormPartyPlugin plugin;

    public StormMmoPartyShareListener(final StormPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onXpGain(final StormMmoXpGainEvent event) {
        final String source = event.source() == null ? "" : event.source();
        // Gains produced by party sharing carry the source prefix and are not shared again
        if (!plugin.settings().sharingEnabled() || source.startsWith(plugin.settings().sourcePrefix())) {
            return;
        }
        final double bonus = plugin.service().xpShareAmount(event.amount());
        if (bonus <= 0D) {
            return;
        }
        // The StormMmo API is looked up from Bukkit's services manager on every event; if no
        // provider is registered, nothing is shared.
        final RegisteredServiceProvider<StormMmoApi> registration = Bukkit.getServicesManager().getRegistration(StormMmoApi.class);
        if (registration == null) {
            return;
        }
        final StormMmoApi stormMmo = registration.getProvider();
        final List<UUID> targets = plugin.service().eligibleNearbyShareTargets(event.player().getUniqueId(), plugin.settings().sharingRangeBlocks());
        // The bonus is divided by the global multiplier before addXp: a multiplier of 2 turns a
        // bonus of 10 into a request of 5. The 0.000001 floor stops a zero or negative multiplier
        // from causing a division by zero or a sign flip.
        final double multiplier = Math.max(0.000001D, stormMmo.globalXpMultiplier());
        for (UUID targetId : targets) {
            final Player target = Bukkit.getPlayer(targetId);
            if (target == null || !target.isOnline()) {
                continue;
            }
            final StormMmoService.XpGainResult result = stormMmo.addXp(target, event.skill(), bonus / multiplier, plugin.settings().sourcePrefix() + "xp-share:" + source);
            if (result.amount() > 0D) {
                plugin.service().partyOf(event.player().getUniqueId())
                        .ifPresent(party -> plugin.service().emitXpShare(party, event.player().getUniqueId(), targetId, result.amount()));
            }
        }
    }
}
