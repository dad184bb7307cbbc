// Stand-in of the Paper server API.
package org.bukkit;

public enum Particle
{
    ASH,
    BLOCK,
    BUBBLE,
    CLOUD,
    CRIT,
    ELECTRIC_SPARK,
    ENCHANT,
    END_ROD,
    FIREWORK,
    HAPPY_VILLAGER,
    ITEM,
    POOF,
    PORTAL,
    SMOKE,
    SPLASH,
    TRIAL_SPAWNER_DETECTION_OMINOUS,
    WAX_OFF;
}
