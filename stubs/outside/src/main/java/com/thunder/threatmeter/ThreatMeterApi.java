// Stand-in of ThreatMeter, another project's plug-in.
package com.thunder.threatmeter;

import java.util.Optional;

import org.bukkit.entity.Player;

public interface ThreatMeterApi
{
    Optional<ThreatSnapshot> snapshot(Player player);
}
