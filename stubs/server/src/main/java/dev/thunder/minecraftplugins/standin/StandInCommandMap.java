// Stand-in server: the command map (plug-in commands, aliases, the server's own commands).
package dev.thunder.minecraftplugins.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Labels are the command names and aliases (first registration wins) and {@code prefix:name}.
 * Built in: plugins, stop, op, deop, ban, pardon, pardon-ip.
 */
public final class StandInCommandMap
{
    private final StandInServer server;
    private final Map<String, Command> known = new LinkedHashMap<>();
    /** The ban list: banned names (lower case) with their reason, and banned addresses; !join refuses a banned name. */
    private final Map<String, String> bans = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<String> ipBans = java.util.concurrent.ConcurrentHashMap.newKeySet();

    StandInCommandMap(StandInServer server)
    {
        this.server = server;
        register("minecraft", new ServerCommand("plugins", "bukkit.command.plugins", List.of("pl"))
        {
            @Override
            void run(CommandSender sender, String[] args)
            {
                Plugin[] plugins = server.pluginManager().getPlugins();
                List<String> names = new ArrayList<>();
                for(Plugin plugin : plugins)
                    names.add(plugin.isEnabled() ? plugin.getName() : plugin.getName() + " (disabled)");
                sender.sendMessage("Plugins (" + plugins.length + "): " + String.join(", ", names));
            }
        });
        register("minecraft", new ServerCommand("stop", "minecraft.command.stop", List.of())
        {
            @Override
            void run(CommandSender sender, String[] args)
            {
                sender.sendMessage("Stopping the server");
                server.stop();
            }
        });
        register("minecraft", new ServerCommand("op", "minecraft.command.op", List.of())
        {
            @Override
            void run(CommandSender sender, String[] args)
            {
                OfflinePlayer player = server.getOfflinePlayer(args[0]);
                server.setOp(player.getUniqueId(), true);
                sender.sendMessage("Made " + args[0] + " a server operator");
            }
        });
        register("minecraft", new ServerCommand("deop", "minecraft.command.deop", List.of())
        {
            @Override
            void run(CommandSender sender, String[] args)
            {
                OfflinePlayer player = server.getOfflinePlayer(args[0]);
                server.setOp(player.getUniqueId(), false);
                sender.sendMessage("Made " + args[0] + " no longer a server operator");
            }
        });
        register("minecraft", new ServerCommand("ban", "minecraft.command.ban", List.of())
        {
            @Override
            void run(CommandSender sender, String[] args)
            {
                String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Banned by an operator.";
                bans.put(args[0].toLowerCase(Locale.ROOT), reason);
                org.bukkit.entity.Player online = server.getPlayerExact(args[0]);
                if(online != null)
                    online.kick(net.kyori.adventure.text.Component.text(reason));
                sender.sendMessage("Banned " + args[0] + ": " + reason);
            }
        });
        register("minecraft", new ServerCommand("pardon", "minecraft.command.pardon", List.of())
        {
            @Override
            void run(CommandSender sender, String[] args)
            {
                sender.sendMessage(bans.remove(args[0].toLowerCase(Locale.ROOT)) != null ? "Unbanned " + args[0] : "Nothing changed. The player isn't banned");
            }
        });
        register("minecraft", new ServerCommand("pardon-ip", "minecraft.command.pardon-ip", List.of())
        {
            @Override
            void run(CommandSender sender, String[] args)
            {
                sender.sendMessage(ipBans.remove(args[0]) ? "Unbanned IP " + args[0] : "Nothing changed. That IP isn't banned");
            }
        });
    }

    /** The reason a name is banned for, or null. */
    String banReason(String name)
    {
        return bans.get(name.toLowerCase(Locale.ROOT));
    }

    /** A command of the server itself; op and deop take a player name. */
    private abstract static class ServerCommand extends Command
    {
        ServerCommand(String name, String permission, List<String> aliases)
        {
            super(name, "", "/" + name + (name.matches("(de)?op|pardon|ban") ? " <player>" : name.equals("pardon-ip") ? " <address>" : ""), aliases);
            setPermission(permission);
        }

        abstract void run(CommandSender sender, String[] args);

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args)
        {
            if(!testPermission(sender))
                return true;
            if(getName().matches("(de)?op|pardon(-ip)?") && args.length != 1 || getName().equals("ban") && args.length == 0)
            {
                sender.sendMessage("Usage: " + getUsage());
                return false;
            }
            run(sender, args);
            return true;
        }
    }

    public synchronized boolean register(String fallbackPrefix, Command command)
    {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT);
        boolean registered = claim(name, command);
        known.putIfAbsent(prefix + ":" + name, command);
        for(String alias : command.getAliases())
        {
            claim(alias.toLowerCase(Locale.ROOT), command);
            known.putIfAbsent(prefix + ":" + alias.toLowerCase(Locale.ROOT), command);
        }
        if(!registered)
            command.setLabel(prefix + ":" + name);
        // Unlike Bukkit's SimpleCommandMap, this does not call Command.register, so the command's
        // isRegistered() stays false.
        return registered;
    }

    /** A free label, or one a built-in server command holds, goes to the command (plug-ins override built-ins, as on a server). */
    private boolean claim(String label, Command command)
    {
        Command holder = known.get(label);
        if(holder != null && !(holder instanceof ServerCommand && !(command instanceof ServerCommand)))
            return false;
        known.put(label, command);
        return true;
    }

    public synchronized Command getCommand(String name)
    {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs the line; false when no command has its label. An exception is logged and reported. */
    public boolean dispatch(CommandSender sender, String commandLine)
    {
        String[] parts = commandLine.split(" ");
        if(parts.length == 0)
            return false;
        Command command = getCommand(parts[0]);
        if(command == null)
            return false;
        // Only a CommandException is caught, so any other exception from execute reaches the
        // caller, whereas Bukkit's SimpleCommandMap wraps it in a CommandException.
        try
        {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        catch(CommandException exception)
        {
            server.getLogger().log(Level.SEVERE, exception.getMessage(), exception.getCause() == null ? exception : exception.getCause());
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /**
     * Completions for a partly typed line: the labels the sender may use for the first word,
     * else what the command offers for its arguments.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine)
    {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        List<String> completions = new ArrayList<>();
        if(space < 0)
        {
            String typed = line.toLowerCase(Locale.ROOT);
            synchronized(this)
            {
                known.forEach((label, command) ->
                {
                    if(label.startsWith(typed) && command.testPermissionSilent(sender))
                        completions.add(label);
                });
            }
            // Labels come back in registration order and without a leading slash, whereas Bukkit's
            // SimpleCommandMap sorts them and puts a slash before each one for a player.
            return completions;
        }
        Command command = getCommand(line.substring(0, space));
        if(command == null || !command.testPermissionSilent(sender))
            return completions;
        String[] args = line.substring(space + 1).split(" ", -1);
        List<String> offered = command.tabComplete(sender, line.substring(0, space), args);
        return offered == null ? completions : offered;
    }
}
