// Stand-in of ThreatMeter, another project's plug-in.
package com.thunder.threatmeter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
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

    private final Map<UUID, ThreatLevel> levels = new HashMap<>();

    /** Holds the player's level; a change fires PlayerThreatLevelChangeEvent. */
    public void setLevel(Player player, ThreatLevel level)
    {
        if(levels.put(player.getUniqueId(), level) != level)
        {
            getServer().getPluginManager().callEvent(new PlayerThreatLevelChangeEvent(player, level));
        }
    }

    /** `threatmeter <player> <safe|low|moderate|high|extreme>` sets the level from the console. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        Player player = args.length == 2 ? Bukkit.getPlayerExact(args[0]) : null;
        if(player == null)
        {
            return false;
        }
        ThreatLevel level = ThreatLevel.valueOf(args[1].toUpperCase(java.util.Locale.ROOT));
        setLevel(player, level);
        sender.sendMessage(player.getName() + "'s threat level is " + level + ".");
        return true;
    }
}
