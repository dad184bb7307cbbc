// Stand-in of the Paper server API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command
{
    private final String name;
    private String label;
    private List<String> aliases;
    private String description;
    private String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name)
    {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases)
    {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Without a completer the server offers the names of online players that start with the last word. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args)
    {
        List<String> names = new ArrayList<>();
        if(args.length == 0)
            return names;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Unlike Bukkit, which skips players a player sender cannot see and sorts the names
        // case-insensitively, this lists every matching online player in iteration order.
        for(Player player : Bukkit.getOnlinePlayers())
        {
            if(player.getName().toLowerCase(Locale.ROOT).startsWith(last))
                names.add(player.getName());
        }
        return names;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean setLabel(String label)
    {
        // Always takes the label and returns true; Bukkit refuses a new label while the command is
        // registered.
        this.label = label;
        return true;
    }

    public String getPermission()
    {
        return permission;
    }

    public void setPermission(String permission)
    {
        this.permission = permission;
    }

    public boolean testPermissionSilent(CommandSender target)
    {
        if(permission == null || permission.isEmpty())
            return true;
        for(String node : permission.split(";"))
        {
            if(target.hasPermission(node))
                return true;
        }
        return false;
    }

    public boolean testPermission(CommandSender target)
    {
        if(testPermissionSilent(target))
            return true;
        // A custom message is sent whole here, whereas Bukkit splits it at newlines and sends each
        // line.
        if(permissionMessage == null)
            target.sendMessage("I'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is a mistake.");
        else if(!permissionMessage.isEmpty())
            target.sendMessage(permissionMessage.replace("<permission>", permission));
        return false;
    }

    public List<String> getAliases()
    {
        return aliases;
    }

    public Command setAliases(List<String> aliases)
    {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public Command setDescription(String description)
    {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getPermissionMessage()
    {
        return permissionMessage;
    }

    public Command setPermissionMessage(String permissionMessage)
    {
        this.permissionMessage = permissionMessage;
        return this;
    }

    public String getUsage()
    {
        return usageMessage;
    }

    public Command setUsage(String usage)
    {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    @Override
    public String toString()
    {
        return getClass().getName() + "(" + name + ")";
    }
}
