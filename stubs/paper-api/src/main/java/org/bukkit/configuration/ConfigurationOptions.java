// Stand-in of the Paper server API.
package org.bukkit.configuration;

/**
 * Options of a configuration: whether its defaults count as its own keys and values.
 */
public class ConfigurationOptions
{
    private boolean copyDefaults;

    public boolean copyDefaults()
    {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value)
    {
        copyDefaults = value;
        return this;
    }
}
