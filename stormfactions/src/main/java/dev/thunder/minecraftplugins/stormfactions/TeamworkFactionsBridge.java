/*
 * Turns faction activity into Teamwork credit. A bank deposit with a positive amount, or a rise in
 * a player's power, records a faction-support activity for that player. The faction's other
 * members are passed as the teammates. The Teamwork API is looked up on every event, and nothing
 * happens when it is not registered.
 */
package dev.thunder.minecraftplugins.stormfactions;

import dev.thunder.minecraftplugins.teamwork.TeamworkActivity;
import dev.thunder.minecraftplugins.teamwork.TeamworkApi;

import java.util.List;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class TeamworkFactionsBridge implements Listener {
    private final StormFactionsPlugin plugin;

    public TeamworkFactionsBridge(StormFactionsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBank(StormFactionBankEvent event) {
        // The setting is re-checked on each event because reload can switch it off while this
        // listener stays registered.
        if (!plugin.settings().teamworkIntegration()) return;
        if (!"deposit".equalsIgnoreCase(event.action()) || event.amountMinor() <= 0) return;
        recordFactionSupport(event.actorId(), event.faction());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPowerChange(StormFactionPowerChangeEvent event) {
        if (!plugin.settings().teamworkIntegration() || event.factionId() == null) return;
        // Only strict gains count; equal or lower power is ignored.
        if (event.newPower() <= event.oldPower()) return;
        plugin.service().faction(event.factionId()).ifPresent(faction -> recordFactionSupport(event.playerId(), faction));
    }

    private void recordFactionSupport(UUID actorId, Faction faction) {
        if (actorId == null) return;
        RegisteredServiceProvider<TeamworkApi> registration = plugin.getServer().getServicesManager().getRegistration(TeamworkApi.class);
        if (registration == null) return;
        // The actor is removed from the teammate list. If the actor is the only member, the list
        // is empty, but the activity is still recorded.
        List<UUID> teammates = faction.members().keySet().stream()
                .filter(memberId -> !actorId.equals(memberId))
                .toList();
        registration.getProvider().recordExternalActivity(actorId, teammates, TeamworkActivity.FACTION_SUPPORT);
    }
}
