// Stand-in of the Paper server API.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command named in a plugin.yml, run by the plug-in's executor. */
public final class PluginCommand extends Command
{
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner)
    {
        super(name);
        this.executor = owner;
        this.owningPlugin = owner;
        setUsage("");
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args)
    {
        if(!owningPlugin.isEnabled())
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        if(!testPermission(sender))
            return true;
        boolean success;
        try
        {
            success = executor.onCommand(sender, this, commandLabel, args);
        }
        catch(Throwable exception)
        {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + owningPlugin.getName(), exception);
        }
        if(!success && !getUsage().isEmpty())
        {
            for(String line : getUsage().replace("<command>", commandLabel).split("\n"))
                sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
    {
        // Unlike Bukkit, the executor is not asked when a set completer returns null, and a
        // completer's exception is not wrapped in a CommandException; a null result still falls
        // back to player names.
        List<String> completions = null;
        if(completer != null)
            completions = completer.onTabComplete(sender, this, alias, args);
        else if(executor instanceof TabCompleter tabCompleter)
            completions = tabCompleter.onTabComplete(sender, this, alias, args);
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public void setExecutor(CommandExecutor executor)
    {
        this.executor = executor == null ? owningPlugin : executor;
    }

    public CommandExecutor getExecutor()
    {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer)
    {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter()
    {
        return completer;
    }

    public Plugin getPlugin()
    {
        return owningPlugin;
    }
}
