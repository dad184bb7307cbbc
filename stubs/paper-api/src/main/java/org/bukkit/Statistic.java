// Stand-in of the Paper server API.
package org.bukkit;

public enum Statistic
{
    PLAY_ONE_MINUTE,
    TIME_SINCE_REST;
}
