// Stand-in of ThreatMeter, another project's plug-in.
package com.thunder.threatmeter;

public enum ThreatLevel
{
    SAFE,
    LOW,
    MODERATE,
    HIGH,
    EXTREME
}
