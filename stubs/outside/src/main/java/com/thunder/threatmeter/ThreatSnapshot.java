// Stand-in of ThreatMeter, another project's plug-in.
package com.thunder.threatmeter;

import java.util.UUID;

public record ThreatSnapshot(UUID playerId, double score)
{
}
