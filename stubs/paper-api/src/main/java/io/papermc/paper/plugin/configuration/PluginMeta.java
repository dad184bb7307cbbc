// Stand-in of the Paper server API.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta
{
    String getName();

    String getVersion();
}
