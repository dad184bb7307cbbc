// Stand-in of ThreatMeter, another project's plug-in.
package com.thunder.threatmeter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the ThreatMeterApi service; a player's snapshot holds the score last given for them.
 */
public final class ThreatMeterPlugin extends JavaPlugin implements ThreatMeterApi
{
    private final Map<UUID, Double> scores = new HashMap<>();

    @Override
    public void onEnable()
    {
        getServer().getServicesManager().register(ThreatMeterApi.class, this, this, ServicePriority.Normal);
    }

    @Override
    public Optional<ThreatSnapshot> snapshot(Player player)
    {
        Double score = scores.get(player.getUniqueId());
        return score == null ? Optional.empty() : Optional.of(new ThreatSnapshot(player.getUniqueId(), score));
    }

    public void setScore(UUID playerId, double score)
    {
        scores.put(playerId, score);
    }
}
