// Stand-in of the Paper server API.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityFactory;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the server that the stand-in server installs. */
public final class Bukkit
{
    private static Server server;

    private Bukkit()
    {
    }

    public static Server getServer()
    {
        return server;
    }

    public static void setServer(Server server)
    {
        // Passing null clears the server here, so another one can be installed; Bukkit refuses any
        // second call.
        if(server != null && Bukkit.server != null)
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        Bukkit.server = server;
    }

    public static String getName()
    {
        return server.getName();
    }

    public static String getVersion()
    {
        return server.getVersion();
    }

    public static Logger getLogger()
    {
        return server.getLogger();
    }

    public static boolean getOnlineMode()
    {
        return server.getOnlineMode();
    }

    public static File getWorldContainer()
    {
        return server.getWorldContainer();
    }

    public static double[] getTPS()
    {
        return server.getTPS();
    }

    public static PluginManager getPluginManager()
    {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager()
    {
        return server.getServicesManager();
    }

    public static BukkitScheduler getScheduler()
    {
        return server.getScheduler();
    }

    public static boolean isPrimaryThread()
    {
        return server.isPrimaryThread();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler()
    {
        return server.getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler()
    {
        return server.getRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler()
    {
        return server.getAsyncScheduler();
    }

    public static PluginCommand getPluginCommand(String name)
    {
        return server.getPluginCommand(name);
    }

    public static ConsoleCommandSender getConsoleSender()
    {
        return server.getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        return server.dispatchCommand(sender, commandLine);
    }

    public static int broadcast(Component message)
    {
        return server.broadcast(message);
    }

    public static Collection<? extends Player> getOnlinePlayers()
    {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(String name)
    {
        return server.getPlayer(name);
    }

    public static Player getPlayer(UUID id)
    {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name)
    {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(String name)
    {
        return server.getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id)
    {
        return server.getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name)
    {
        return server.getOfflinePlayerIfCached(name);
    }

    public static Entity getEntity(UUID id)
    {
        return server.getEntity(id);
    }

    public static List<Entity> selectEntities(CommandSender sender, String selector)
    {
        return server.selectEntities(sender, selector);
    }

    public static EntityFactory getEntityFactory()
    {
        return server.getEntityFactory();
    }

    public static World getWorld(String name)
    {
        return server.getWorld(name);
    }

    public static World getWorld(UUID id)
    {
        return server.getWorld(id);
    }

    public static List<World> getWorlds()
    {
        return server.getWorlds();
    }

    public static World createWorld(WorldCreator creator)
    {
        return server.createWorld(creator);
    }

    public static BlockData createBlockData(Material material)
    {
        return server.createBlockData(material);
    }

    public static BlockData createBlockData(String data)
    {
        return server.createBlockData(data);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title)
    {
        return server.createInventory(owner, size, title);
    }

    public static Merchant createMerchant()
    {
        return server.createMerchant();
    }

    public static ItemFactory getItemFactory()
    {
        return server.getItemFactory();
    }

    public static List<Recipe> getRecipesFor(ItemStack result)
    {
        return server.getRecipesFor(result);
    }
}
