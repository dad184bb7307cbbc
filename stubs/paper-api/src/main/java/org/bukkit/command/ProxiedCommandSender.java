// Stand-in of the Paper server API.
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender
{
    CommandSender getCallee();
}
