// Stand-in of StormDisguises, another project's plug-in.
package dev.thunder.minecraftplugins.stormdisguises;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import dev.thunder.minecraftplugins.stormdisguises.event.StormDisguiseChangeEvent;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the StormDisguisesApi service.
 */
public final class StormDisguisesPlugin extends JavaPlugin implements StormDisguisesApi
{
    @Override
    public void onEnable()
    {
        getServer().getServicesManager().register(StormDisguisesApi.class, this, this, ServicePriority.Normal);
    }

    /** The disguise each player wears: kind and name, e.g. block and hay_block, or profile and its id. */
    private final Map<UUID, String[]> disguises = new HashMap<>();

    /**
     * `disguise <player> <block|item|entity|profile> <name>` applies a disguise, `undisguise <player>` clears it;
     * each fires StormDisguiseChangeEvent.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        Player player = args.length > 0 ? Bukkit.getPlayerExact(args[0]) : null;
        if(player == null || command.getName().equals("disguise") && args.length != 3)
        {
            return false;
        }
        String[] disguise = command.getName().equals("disguise")
                ? new String[] {args[1].toLowerCase(Locale.ROOT), args[2].toLowerCase(Locale.ROOT)} : disguises.remove(player.getUniqueId());
        if(disguise == null)
        {
            sender.sendMessage(player.getName() + " wears no disguise.");
            return true;
        }
        String kind = disguise[0];
        String name = disguise[1];
        List<String> targets;
        if(command.getName().equals("disguise"))
        {
            disguises.put(player.getUniqueId(), disguise);
            targets = kind.equals("profile") ? List.of("apply", "profile:" + name) : List.of("apply", "apply:" + kind, "apply:" + kind + ":" + name);
        }
        else
        {
            targets = kind.equals("profile") ? List.of("clear", "clear:profile:" + name) : List.of("clear", "clear:" + kind, "clear:" + kind + ":" + name);
        }
        getServer().getPluginManager().callEvent(new StormDisguiseChangeEvent(player.getUniqueId(), targets));
        sender.sendMessage(player.getName() + " disguise change: " + String.join(", ", targets));
        return true;
    }
}
